/*
 * Passes a video width and height across Binder as two ints. The Proxy writes the interface token,
 * then the width, then the height, and sends transaction 1 synchronously. The Stub checks the
 * token, reads the two ints in that same order and calls onVideoSizeChanged. Swapping the read or
 * write order would swap width and height with no error, since both are plain ints.
 */
package welbetor.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Size of the decoded video, sent by the service.
 * Binder listener in the style of IP2PSRemote: the client creates a Stub and hands it to the service, which
 * calls it back through asInterface (the Stub itself in the same process, a Proxy otherwise).
 */
public interface OnVideoSizeChangedListener extends IInterface {
   String DESCRIPTOR = "welbetor.aidl.OnVideoSizeChangedListener";

   void onVideoSizeChanged(int width, int height) throws RemoteException;

   /**
    * Implementations subclass this. The constructor ties the object to the descriptor, so
    * asInterface returns it unwrapped within the same process.
    */
   public static abstract class Stub extends Binder implements OnVideoSizeChangedListener {
      static final int TRANSACTION_onVideoSizeChanged = 1;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static OnVideoSizeChangedListener asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local != null && local instanceof OnVideoSizeChangedListener?(OnVideoSizeChangedListener)local:new OnVideoSizeChangedListener.Stub.Proxy(binder);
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
            int _width = data.readInt();
            int _height = data.readInt();
            this.onVideoSizeChanged(_width, _height);
            reply.writeNoException();
            return true;
         }
         default:
            // Unknown codes go to Binder's own handling instead of being treated as a size call.
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements OnVideoSizeChangedListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public void onVideoSizeChanged(int width, int height) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(width);
               data.writeInt(height);
               this.mRemote.transact(1, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               // Parcels come from a shared pool through obtain, so both go back through recycle
               // even when transact or readException throws.
               data.recycle();
            }
         }
      }
   }
}
