/*
 * Carries one string across Binder to report a finished download. The Proxy writes the interface
 * token and the string into a parcel and sends transaction 1. The Stub's onTransact checks the
 * token, reads the string back in the same order and calls onDownloadFinished on the
 * implementation. Both sides must agree on the descriptor and the field order, or the token check
 * fails or the field is misread.
 */
package welbetor.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A download reached 100 percent.
 * Binder listener in the style of IP2PSRemote: the client creates a Stub and hands it to the service, which
 * calls it back through asInterface (the Stub itself in the same process, a Proxy otherwise).
 */
public interface OnFileDownloadFinishedListener extends IInterface {
   /**
    * The Proxy writes this as the interface token and the Stub checks it. It is also the key for
    * attachInterface and queryLocalInterface, so a change must reach both processes.
    */
   String DESCRIPTOR = "welbetor.aidl.OnFileDownloadFinishedListener";

   void onDownloadFinished(String vsid) throws RemoteException;

   public static abstract class Stub extends Binder implements OnFileDownloadFinishedListener {
      static final int TRANSACTION_onDownloadFinished = 1;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static OnFileDownloadFinishedListener asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            // A non-null local interface means the binder lives in this process, so calls go
            // straight to the object with no parcel round trip.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local != null && local instanceof OnFileDownloadFinishedListener?(OnFileDownloadFinishedListener)local:new OnFileDownloadFinishedListener.Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Codes 1 through 16777215 are the range Binder leaves to user calls. System codes such
         // as the descriptor query below skip the token check.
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
            String _vsid = data.readString();
            this.onDownloadFinished(_vsid);
            reply.writeNoException();
            return true;
         }
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements OnFileDownloadFinishedListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public void onDownloadFinished(String vsid) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(vsid);
               this.mRemote.transact(1, data, reply, 0);
               // Rethrows on this side any exception the reply reports. The finally block recycles
               // both parcels either way.
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }
         }
      }
   }
}
