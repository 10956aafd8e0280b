/*
 * Streams an HTTP-style response across Binder in three kinds of transaction. Transaction 1
 * carries the status code, headers, length, range start and type; transaction 2 carries each chunk
 * of body bytes; transaction 3 marks the end. The Proxy packs each call into a parcel and waits
 * for the reply. The Stub's onTransact checks the interface token, unpacks the fields in the order
 * they were written and calls the matching method. The two boolean results travel back as an int
 * after the no-exception marker, which is how the sending side learns whether to keep reading.
 */
package welbetor.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import welbetor.Headers;

/**
 * Streaming result of a ranged read: the header once, then the body chunk by chunk, then the end. The two
 * boolean calls are answered by the caller, and false asks the service to stop reading.
 * Binder listener in the style of IP2PSRemote: the client creates a Stub and hands it to the service, which
 * calls it back through asInterface (the Stub itself in the same process, a Proxy otherwise).
 */
public interface OnHttpProgressResponse extends IInterface {
   String DESCRIPTOR = "welbetor.aidl.OnHttpProgressResponse";

   boolean onResponseHeader(int code, Headers headers, long contentLength, int contentRangeStart, String contentType) throws RemoteException;

   boolean onProgress(byte[] pbData, int dataLength) throws RemoteException;

   void onResponseEnd(boolean completed) throws RemoteException;

   public static abstract class Stub extends Binder implements OnHttpProgressResponse {
      /**
       * Codes 1 to 3 must match the literals used in the Proxy's transact calls and in the Stub's
       * switch cases.
       */
      static final int TRANSACTION_onResponseHeader = 1;
      static final int TRANSACTION_onProgress = 2;
      static final int TRANSACTION_onResponseEnd = 3;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static OnHttpProgressResponse asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local != null && local instanceof OnHttpProgressResponse?(OnHttpProgressResponse)local:new OnHttpProgressResponse.Stub.Proxy(binder);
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
            int _code = data.readInt();
            // A leading int flags whether a Headers object follows. A value of 0 means null; any
            // other value means Headers.CREATOR reads the object from the next bytes.
            Headers _headers = data.readInt() != 0?Headers.CREATOR.createFromParcel(data):null;
            long _contentLength = data.readLong();
            int _contentRangeStart = data.readInt();
            String _contentType = data.readString();
            boolean result = this.onResponseHeader(_code, _headers, _contentLength, _contentRangeStart, _contentType);
            reply.writeNoException();
            // true is sent as 1 and false as 0; the Proxy turns any non-zero int back into true.
            reply.writeInt(result?1:0);
            return true;
         }
         case 2: {
            // createByteArray returns a new array holding what writeByteArray wrote, and that
            // array may be null. dataLength arrives as a separate int, and nothing here checks it
            // against the array's length.
            byte[] _data = data.createByteArray();
            int _dataLength = data.readInt();
            boolean result = this.onProgress(_data, _dataLength);
            reply.writeNoException();
            reply.writeInt(result?1:0);
            return true;
         }
         case 3: {
            // Booleans cross as ints. For example, completed=true is written as 1 and read back as
            // 1 != 0, which gives true.
            boolean _completed = data.readInt() != 0;
            this.onResponseEnd(_completed);
            reply.writeNoException();
            return true;
         }
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements OnHttpProgressResponse {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public boolean onResponseHeader(int code, Headers headers, long contentLength, int contentRangeStart, String contentType) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(code);
               // The 1 or 0 written here is the flag the Stub reads before it decides whether to
               // call Headers.CREATOR.
               if(headers != null) {
                  data.writeInt(1);
                  headers.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }
               data.writeLong(contentLength);
               data.writeInt(contentRangeStart);
               data.writeString(contentType);
               this.mRemote.transact(1, data, reply, 0);
               reply.readException();
               // Read only after readException, because the Stub writes the no-exception marker
               // before the result.
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public boolean onProgress(byte[] pbData, int dataLength) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               // The whole array is copied into the parcel whatever dataLength says. A large
               // buffer with a small dataLength therefore still sends every byte.
               data.writeByteArray(pbData);
               data.writeInt(dataLength);
               this.mRemote.transact(2, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public void onResponseEnd(boolean completed) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(completed?1:0);
               this.mRemote.transact(3, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }
         }
      }
   }
}
