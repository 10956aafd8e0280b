/*
 * Sends a single callback, onFailed with one string, across a Binder using the same scheme as the
 * created listener under its own DESCRIPTOR. The Proxy writes the token and the string and sends
 * code 1. The Stub checks the token, reads the string, calls onFailed and replies with no
 * exception.
 */
package welbetor.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service refused or dropped a createDownload request.
 * Binder listener in the style of IP2PSRemote: the client creates a Stub and hands it to the service, which
 * calls it back through asInterface (the Stub itself in the same process, a Proxy otherwise).
 */
public interface OnFileDownloadFailedListener extends IInterface {
   String DESCRIPTOR = "welbetor.aidl.OnFileDownloadFailedListener";

   void onFailed(String vsid) throws RemoteException;

   public static abstract class Stub extends Binder implements OnFileDownloadFailedListener {
      static final int TRANSACTION_onFailed = 1;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static OnFileDownloadFailedListener asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // The in-process Stub is returned directly, so a local call skips parcelling. A binder
            // from another process, or one attached under another descriptor, is wrapped in a
            // Proxy.
            return local != null && local instanceof OnFileDownloadFailedListener?(OnFileDownloadFailedListener)local:new OnFileDownloadFailedListener.Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // The token check runs only for codes in the user call range. System codes such as the
         // interface query below skip it.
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
            this.onFailed(_vsid);
            reply.writeNoException();
            return true;
         }
         default:
            // Codes other than 1 fall to Binder's default handling, which deals with the
            // framework's own codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements OnFileDownloadFailedListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public void onFailed(String vsid) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(vsid);
               // The string must be written after the token and read in that order by the Stub,
               // since the Parcel holds values by position.
               this.mRemote.transact(1, data, reply, 0);
               reply.readException();
            } finally {
               // Both parcels go back to the pool even when transact or readException throws.
               reply.recycle();
               data.recycle();
            }
         }
      }
   }
}
