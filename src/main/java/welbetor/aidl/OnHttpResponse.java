/*
 * Delivers a whole response in one Binder call that carries two flags and the body bytes. The
 * Proxy writes the interface token, then each flag as an int (1 or 0), then the byte array, and
 * sends transaction 1. The Stub checks the token, reads the two ints back as booleans and then the
 * array, in the same order, and calls onData.
 */
package welbetor.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The whole result of one readHttpRtmfpFile request: either an error, or the body.
 * Binder listener in the style of IP2PSRemote: the client creates a Stub and hands it to the service, which
 * calls it back through asInterface (the Stub itself in the same process, a Proxy otherwise).
 */
public interface OnHttpResponse extends IInterface {
   String DESCRIPTOR = "welbetor.aidl.OnHttpResponse";

   /**
    * Nothing here ties the flags to the bytes: each flag and the array are sent as written, and a
    * null array arrives as null.
    */
   void onData(boolean errorOccur, boolean notFoundByRTMFPGet, byte[] pbData) throws RemoteException;

   public static abstract class Stub extends Binder implements OnHttpResponse {
      static final int TRANSACTION_onData = 1;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static OnHttpResponse asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local != null && local instanceof OnHttpResponse?(OnHttpResponse)local:new OnHttpResponse.Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         if(code >= 1 && code <= 16777215) {
            data.enforceInterface(DESCRIPTOR);
         }

         // INTERFACE_TRANSACTION
         if(code == 1598968902) {
            reply.writeString(DESCRIPTOR);
            return true;
         }

         switch(code) {
         case 1: {
            // Each flag is true for any non-zero int, so the 1 the Proxy writes for true reads
            // back as true and the 0 reads back as false.
            boolean _errorOccur = data.readInt() != 0;
            boolean _notFoundByRTMFPGet = data.readInt() != 0;
            byte[] _data = data.createByteArray();
            this.onData(_errorOccur, _notFoundByRTMFPGet, _data);
            reply.writeNoException();
            return true;
         }
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements OnHttpResponse {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public void onData(boolean errorOccur, boolean notFoundByRTMFPGet, byte[] pbData) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(errorOccur?1:0);
               data.writeInt(notFoundByRTMFPGet?1:0);
               // writeByteArray stores the length before the bytes, which lets createByteArray on
               // the Stub side rebuild an array of the same size.
               data.writeByteArray(pbData);
               this.mRemote.transact(1, data, reply, 0);
               // An exception reported in the reply is rethrown here, and the finally block still
               // recycles both parcels afterwards.
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }
         }
      }
   }
}
