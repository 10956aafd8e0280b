/*
 * Sends a single callback, onCreated with one string, across a Binder. The Proxy writes the
 * interface token and the string into a Parcel and sends transaction code 1. The Stub's onTransact
 * checks the token, reads the string back in the same order, calls the local implementation and
 * writes an empty no-exception reply for the Proxy to read.
 */
package welbetor.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service accepted a createDownload request.
 * Binder listener in the style of IP2PSRemote: the client creates a Stub and hands it to the service, which
 * calls it back through asInterface (the Stub itself in the same process, a Proxy otherwise).
 */
public interface OnFileDownloadCreatedListener extends IInterface {
   String DESCRIPTOR = "welbetor.aidl.OnFileDownloadCreatedListener";

   void onCreated(String vsid) throws RemoteException;

   public static abstract class Stub extends Binder implements OnFileDownloadCreatedListener {
      static final int TRANSACTION_onCreated = 1;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static OnFileDownloadCreatedListener asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface returns the Stub itself only when the binder lives in this
            // process and the constructor attached it under this same DESCRIPTOR; in every other
            // case, calls go out through a new Proxy around the binder.
            return local != null && local instanceof OnFileDownloadCreatedListener?(OnFileDownloadCreatedListener)local:new OnFileDownloadCreatedListener.Stub.Proxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Codes 1 to 16777215 are the user call range. For these, enforceInterface throws a
         // SecurityException when the token the caller wrote does not match DESCRIPTOR.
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
            this.onCreated(_vsid);
            reply.writeNoException();
            return true;
         }
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements OnFileDownloadCreatedListener {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public void onCreated(String vsid) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(vsid);
               // Flag 0 makes this a blocking call that waits for the other side's onTransact to
               // finish. readException rethrows any exception that side wrote into the reply.
               this.mRemote.transact(1, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }
         }
      }
   }
}
