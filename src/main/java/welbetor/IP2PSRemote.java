/*
 * Carries calls on the IP2PSRemote interface between processes over Android binder. A caller gets
 * an IP2PSRemote from Stub.asInterface. In the same process that is the service object itself;
 * elsewhere it is a Proxy that writes each call into a Parcel, sends it with a numeric code and
 * decodes the reply. On the service side, Stub.onTransact switches on that code, reads the
 * arguments back in the order they were written, calls the concrete method and writes a status
 * header and the result. _Parcel adds a presence marker so nullable objects can cross, and Default
 * answers every method with a zero, false or null value and no side effects.
 */
package welbetor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

import p2pproxy.FileTimeInfo;

import welbetor.aidl.OnBufferingUpdateListener;
import welbetor.aidl.OnFileDownloadCreatedListener;
import welbetor.aidl.OnFileDownloadFailedListener;
import welbetor.aidl.OnFileDownloadFinishedListener;
import welbetor.aidl.OnFileDownloadProgressListener;
import welbetor.aidl.OnFileListChangedListener;
import welbetor.aidl.OnHttpProgressResponse;
import welbetor.aidl.OnHttpResponse;
import welbetor.aidl.OnVideoSizeChangedListener;

/**
 * Every method declares RemoteException because a call through Proxy can fail in the binder layer,
 * or rethrow an exception that the service side put in its reply. Booleans cross the wire as ints,
 * 1 or 0, and are read back as nonzero means true. Strings, ints, longs and doubles cross with
 * their own Parcel writers, and objects cross behind a presence marker.
 */
public interface IP2PSRemote extends IInterface {
   /**
    * Proxy writes this string as the first field of every request, and enforceInterface in
    * onTransact checks it. It is also the key that attachInterface and queryLocalInterface use to
    * find a same-process object, and the answer sent back for an INTERFACE_TRANSACTION query. Both
    * ends must hold the identical string, or onTransact rejects every call in the user code range.
    */
   String DESCRIPTOR = "welbetor.IP2PSRemote";

   boolean addCacheRoot(String root, boolean flag) throws RemoteException;

   /**
    * Crosses as three strings followed by four ints, in parameter order. The reply's int is tested
    * for nonzero to form the boolean.
    */
   boolean addFile(String url, String streamer, String opts, int start, int duration, int index, int type) throws RemoteException;

   void allowDownload(int type, boolean background) throws RemoteException;

   boolean beginPlay(String vsid) throws RemoteException;

   boolean bufferring() throws RemoteException;

   boolean cacheSpaceTooSmall() throws RemoteException;

   void clear() throws RemoteException;

   /**
    * Both listeners cross as binder references written after the five plain values, which lets the
    * service call back into the caller's process later. The boolean comes back in the same reply.
    */
   boolean createDownload(String fileId, String url, String extra, int policy, int downloadPolicy, OnFileDownloadCreatedListener createdListener, OnFileDownloadFailedListener failedListener) throws RemoteException;

   int duration() throws RemoteException;

   boolean enableLocalStorage(boolean enable, boolean inApp) throws RemoteException;

   void endPlay() throws RemoteException;

   boolean error() throws RemoteException;

   boolean existsFile(String fileId) throws RemoteException;

   int fileCount() throws RemoteException;

   boolean fileReady(int index) throws RemoteException;

   int getAllowDownload() throws RemoteException;

   boolean getAllowDownloadBackground() throws RemoteException;

   boolean getAllowP2P() throws RemoteException;

   String getCacheRoots() throws RemoteException;

   String getCurrentPlayVsid() throws RemoteException;

   String getFileInfo(String fileId) throws RemoteException;

   /**
    * The result can be null. The reply puts a presence marker before the object, and Proxy decodes
    * a 0 marker as null.
    */
   FileTimeInfo getFileTimeInfo(int index) throws RemoteException;

   String getFiles() throws RemoteException;

   int getMaxDownloads() throws RemoteException;

   /**
    * Int in, int out. The Parcel does no conversion, so the service's value reaches the caller
    * exactly as computed.
    */
   int getOutSidePlayerStreamTime(int time) throws RemoteException;

   /**
    * Int in, double out. The double is written with writeDouble and read with readDouble, so it
    * keeps full precision across the call.
    */
   double getOutSidePlayerTimeCode(int time) throws RemoteException;

   int getProxyPort() throws RemoteException;

   long getRawBufferLength() throws RemoteException;

   int getRawTime() throws RemoteException;

   String getStatus() throws RemoteException;

   String getSupportedVideoCodecList() throws RemoteException;

   int inTimeShiftMode() throws RemoteException;

   boolean isCurrentAllowDownload() throws RemoteException;

   boolean isEof() throws RemoteException;

   boolean isLive() throws RemoteException;

   boolean noSignal() throws RemoteException;

   void pause() throws RemoteException;

   void play() throws RemoteException;

   int port() throws RemoteException;

   boolean rawBufferring() throws RemoteException;

   /**
    * Returns nothing directly. Headers may be null because _Parcel marks whether it is present,
    * and ranges cross as a typed array prefixed with its length.
    */
   void readHttpRanges(String root, String urlOrPath, Headers headers, Range[] ranges, OnHttpProgressResponse response) throws RemoteException;

   void readHttpRtmfpFile(String root, String method, String pathOrUrl, OnHttpResponse response) throws RemoteException;

   /**
    * Has the same layout as readHttpRanges, with timeoutMs placed between the range array and the
    * callback binder. Both ends must keep timeoutMs in that position.
    */
   void readRtmfpRanges(String root, String urlOrPath, Headers headers, Range[] ranges, int timeoutMs, OnHttpProgressResponse response) throws RemoteException;

   boolean ready() throws RemoteException;

   boolean removeCacheRoot(String root, boolean flag) throws RemoteException;

   boolean removeFile(int index) throws RemoteException;

   boolean removeFileByID(String fileId) throws RemoteException;

   boolean seek(int position) throws RemoteException;

   boolean seekByTimeCode(double timeCode, boolean realtime, boolean live, boolean init) throws RemoteException;

   boolean seekToKeyFrame(int position) throws RemoteException;

   void setAllowP2P(boolean allow) throws RemoteException;

   void setAllowRtmfpGet(boolean allow) throws RemoteException;

   void setBackground(boolean background) throws RemoteException;

   boolean setDownloadType(String fileId, int type, boolean persist) throws RemoteException;

   void setMaxDownload(int max) throws RemoteException;

   void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) throws RemoteException;

   void setOnFileDownloadFinishedListener(OnFileDownloadFinishedListener listener) throws RemoteException;

   void setOnFileDownloadProgressListener(OnFileDownloadProgressListener listener) throws RemoteException;

   void setOnFileListChangedListener(OnFileListChangedListener listener) throws RemoteException;

   void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) throws RemoteException;

   /**
    * The Surface crosses by value through its Parcelable form behind a presence marker, so passing
    * null sends a single 0.
    */
   void setSurface(Surface surface) throws RemoteException;

   void setVMSCrossToken(String token) throws RemoteException;

   void setVMSReferer(String referer) throws RemoteException;

   void startPullEvents() throws RemoteException;

   void stopPullEvents() throws RemoteException;

   boolean stopped() throws RemoteException;

   boolean usingRaw() throws RemoteException;

   /**
    * Service-side base class. A concrete service extends Stub, implements the interface methods
    * and, being a Binder, receives transactions that onTransact decodes. Stub itself only
    * dispatches and implements none of the service methods, which is why it stays abstract.
    */
   public static abstract class Stub extends Binder implements IP2PSRemote {
      /**
       * These codes are the wire identity of each method, and caller and service must agree on
       * them. Proxy passes these constants to transact, and onTransact switches on them, so
       * renumbering a method means changing its constant only. The codes run from 1 to 67 with
       * no gaps or repeats. A new method needs an unused code no higher than 16777215, or the
       * token check in onTransact skips it.
       */
      static final int TRANSACTION_addCacheRoot = 47;
      static final int TRANSACTION_addFile = 9;
      static final int TRANSACTION_allowDownload = 52;
      static final int TRANSACTION_beginPlay = 1;
      static final int TRANSACTION_bufferring = 31;
      static final int TRANSACTION_cacheSpaceTooSmall = 48;
      static final int TRANSACTION_clear = 12;
      static final int TRANSACTION_createDownload = 56;
      static final int TRANSACTION_duration = 24;
      static final int TRANSACTION_enableLocalStorage = 58;
      static final int TRANSACTION_endPlay = 35;
      static final int TRANSACTION_error = 14;
      static final int TRANSACTION_existsFile = 39;
      static final int TRANSACTION_fileCount = 11;
      static final int TRANSACTION_fileReady = 13;
      static final int TRANSACTION_getAllowDownload = 53;
      static final int TRANSACTION_getAllowDownloadBackground = 54;
      static final int TRANSACTION_getAllowP2P = 37;
      static final int TRANSACTION_getCacheRoots = 45;
      static final int TRANSACTION_getCurrentPlayVsid = 34;
      static final int TRANSACTION_getFileInfo = 49;
      static final int TRANSACTION_getFileTimeInfo = 22;
      static final int TRANSACTION_getFiles = 44;
      static final int TRANSACTION_getMaxDownloads = 51;
      static final int TRANSACTION_getOutSidePlayerStreamTime = 28;
      static final int TRANSACTION_getOutSidePlayerTimeCode = 29;
      static final int TRANSACTION_getProxyPort = 65;
      static final int TRANSACTION_getRawBufferLength = 7;
      static final int TRANSACTION_getRawTime = 5;
      static final int TRANSACTION_getStatus = 27;
      static final int TRANSACTION_getSupportedVideoCodecList = 8;
      static final int TRANSACTION_inTimeShiftMode = 30;
      static final int TRANSACTION_isCurrentAllowDownload = 55;
      static final int TRANSACTION_isEof = 4;
      static final int TRANSACTION_isLive = 25;
      static final int TRANSACTION_noSignal = 26;
      static final int TRANSACTION_pause = 18;
      static final int TRANSACTION_play = 17;
      static final int TRANSACTION_port = 16;
      static final int TRANSACTION_rawBufferring = 6;
      static final int TRANSACTION_readHttpRanges = 63;
      static final int TRANSACTION_readHttpRtmfpFile = 62;
      static final int TRANSACTION_readRtmfpRanges = 64;
      static final int TRANSACTION_ready = 15;
      static final int TRANSACTION_removeCacheRoot = 46;
      static final int TRANSACTION_removeFile = 10;
      static final int TRANSACTION_removeFileByID = 40;
      static final int TRANSACTION_seek = 19;
      static final int TRANSACTION_seekByTimeCode = 21;
      static final int TRANSACTION_seekToKeyFrame = 20;
      static final int TRANSACTION_setAllowP2P = 36;
      static final int TRANSACTION_setAllowRtmfpGet = 38;
      static final int TRANSACTION_setBackground = 59;
      static final int TRANSACTION_setDownloadType = 57;
      static final int TRANSACTION_setMaxDownload = 50;
      static final int TRANSACTION_setOnBufferingUpdateListener = 33;
      static final int TRANSACTION_setOnFileDownloadFinishedListener = 43;
      static final int TRANSACTION_setOnFileDownloadProgressListener = 42;
      static final int TRANSACTION_setOnFileListChangedListener = 41;
      static final int TRANSACTION_setOnVideoSizeChangedListener = 32;
      static final int TRANSACTION_setSurface = 3;
      static final int TRANSACTION_setVMSCrossToken = 66;
      static final int TRANSACTION_setVMSReferer = 67;
      static final int TRANSACTION_startPullEvents = 60;
      static final int TRANSACTION_stopPullEvents = 61;
      static final int TRANSACTION_stopped = 23;
      static final int TRANSACTION_usingRaw = 2;

      /**
       * Registers this object under DESCRIPTOR so that queryLocalInterface returns it. Without
       * this step, asInterface would wrap even a same-process Stub in a Proxy, and every local
       * call would pay for parceling.
       */
      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Chooses between direct and remote access. A null binder gives null. A binder whose
       * queryLocalInterface yields an IP2PSRemote is returned as that object, so calls run
       * directly on the service. Any other binder gets a new Proxy on every call. The instanceof
       * test keeps a local object that shares the descriptor but has another type from being cast.
       */
      public static IP2PSRemote asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local != null && local instanceof IP2PSRemote?(IP2PSRemote)local:new IP2PSRemote.Stub.Proxy(binder);
         }
      }

      /**
       * A Stub is its own Binder, so this returns the same object that receives the transactions.
       */
      public IBinder asBinder() {
         return this;
      }

      /**
       * Runs on the service side once for each incoming transaction. Each case must read fields in
       * exactly the order and types its Proxy method wrote them, because a Parcel holds no field
       * names and one wrong read shifts every later one. Each case writes the no-exception status
       * before any result, which gives Proxy's readException a header to consume. Returning true
       * tells the binder layer the code was handled.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Only user call codes, from FIRST_CALL_TRANSACTION through LAST_CALL_TRANSACTION, carry
         // the interface token. enforceInterface reads the token and throws SecurityException if
         // it differs from DESCRIPTOR. Reading it also moves the read position past the token, so
         // the argument reads below start at the first argument.
         if(code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
         }

         // INTERFACE_TRANSACTION lies outside the call range, so no token was read for it. The
         // reply is just the descriptor string, which lets a peer ask which interface this binder
         // implements.
         if(code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
         } else {
            // Holds the result of every boolean-returning case. Each result is sent as 1 or 0 and
            // decoded by Proxy with a nonzero test.
            boolean result;
            switch(code) {
            case TRANSACTION_beginPlay:
               // Code 1 takes one string and returns one boolean. A null vsid written by Proxy
               // arrives here as null, because Parcel strings carry their own null marker.
               result = this.beginPlay(data.readString());
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_usingRaw:
               // Reads nothing after the token. The reply holds the status header followed by the
               // flag as 1 or 0.
               result = this.usingRaw();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_setSurface:
               // readTypedObject reads the presence marker first. A 0 gives null; any other value
               // builds the Surface with Surface.CREATOR. This mirrors the writeTypedObject call
               // in Proxy.setSurface.
               this.setSurface(_Parcel.readTypedObject(data, Surface.CREATOR));
               reply.writeNoException();
               return true;
            case TRANSACTION_isEof:
               result = this.isEof();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_getRawTime:
               // The int result is written with writeInt, and Proxy.getRawTime reads it with
               // readInt.
               int rawTime = this.getRawTime();
               reply.writeNoException();
               reply.writeInt(rawTime);
               return true;
            case TRANSACTION_rawBufferring:
               result = this.rawBufferring();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_getRawBufferLength:
               // The value is written with writeLong, and Proxy reads it with readLong. The pair
               // must stay matched: an int read would take only part of the value and leave the
               // rest in the reply.
               long rawBufferLength = this.getRawBufferLength();
               reply.writeNoException();
               reply.writeLong(rawBufferLength);
               return true;
            case TRANSACTION_getSupportedVideoCodecList:
               // The reply string may be null, since writeString encodes null and readString in
               // Proxy restores it.
               String codecList = this.getSupportedVideoCodecList();
               reply.writeNoException();
               reply.writeString(codecList);
               return true;
            case TRANSACTION_addFile:
               // Java evaluates the seven read calls left to right, so they consume url, streamer,
               // opts, start, duration, index and type in the order Proxy.addFile wrote them.
               // Reordering parameters on one side only would silently shuffle the values.
               boolean added = this.addFile(data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
               reply.writeNoException();
               reply.writeInt(added?1:0);
               return true;
            case TRANSACTION_removeFile:
               // Nothing here checks the index range, so whatever int the caller sent, negatives
               // included, reaches the implementation.
               result = this.removeFile(data.readInt());
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_fileCount:
               // The count is sent as a plain int. Zero is an ordinary value here, not an error
               // signal.
               int fileCount = this.fileCount();
               reply.writeNoException();
               reply.writeInt(fileCount);
               return true;
            case TRANSACTION_clear:
               // A void call still gets a reply holding the no-exception status. That is what lets
               // Proxy.clear wait for the service to finish and surface any error it reports.
               this.clear();
               reply.writeNoException();
               return true;
            case TRANSACTION_fileReady:
               // The int index is read before the call, and the ready flag goes back as 1 or 0.
               result = this.fileReady(data.readInt());
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_error:
               result = this.error();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_ready:
               result = this.ready();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_port:
               int port = this.port();
               reply.writeNoException();
               reply.writeInt(port);
               return true;
            case TRANSACTION_play:
               // Takes no arguments and returns nothing but the status, so the caller only learns
               // whether the call threw.
               this.play();
               reply.writeNoException();
               return true;
            case TRANSACTION_pause:
               this.pause();
               reply.writeNoException();
               return true;
            case TRANSACTION_seek:
               // One int position in, boolean out. No range check happens at this layer.
               result = this.seek(data.readInt());
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_seekToKeyFrame:
               // Same wire shape as seek, one int in and a 1 or 0 out, but on its own code, so the
               // two can never be confused at dispatch.
               result = this.seekToKeyFrame(data.readInt());
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_seekByTimeCode:
               // readDouble must match the writeDouble in Proxy.seekByTimeCode, because the double
               // takes eight bytes and every boolean read after it depends on its width.
               double timeCode = data.readDouble();
               // Three booleans follow the double, in the order realtime, live, init. Any nonzero
               // int counts as true.
               boolean realtime = data.readInt() != 0;
               boolean live = data.readInt() != 0;
               boolean init = data.readInt() != 0;

               // For example, seekByTimeCode(12.5, true, false, true) makes Proxy send 12.5, 1, 0,
               // 1, so this call receives realtime true, live false and init true.
               result = this.seekByTimeCode(timeCode, realtime, live, init);
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_getFileTimeInfo:
               // The index is read before the call. The result is written only after the status
               // header, since Proxy reads readException before the object.
               FileTimeInfo fileTimeInfo = this.getFileTimeInfo(data.readInt());
               reply.writeNoException();
               // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value rather than an
               // argument. A null FileTimeInfo is sent as a lone 0 marker.
               _Parcel.writeTypedObject(reply, fileTimeInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
               return true;
            case TRANSACTION_stopped:
               result = this.stopped();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_duration:
               // Sent as a raw int. This layer neither attaches units to the value nor checks its
               // range.
               int duration = this.duration();
               reply.writeNoException();
               reply.writeInt(duration);
               return true;
            case TRANSACTION_isLive:
               result = this.isLive();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_noSignal:
               result = this.noSignal();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_getStatus:
               // The status string is returned unchanged and may be null.
               String status = this.getStatus();
               reply.writeNoException();
               reply.writeString(status);
               return true;
            case TRANSACTION_getOutSidePlayerStreamTime:
               // Reads one int, passes it to the implementation and writes the int result.
               int streamTime = this.getOutSidePlayerStreamTime(data.readInt());
               reply.writeNoException();
               reply.writeInt(streamTime);
               return true;
            case TRANSACTION_getOutSidePlayerTimeCode:
               // The result leaves as writeDouble, pairing with readDouble in
               // Proxy.getOutSidePlayerTimeCode.
               double playerTimeCode = this.getOutSidePlayerTimeCode(data.readInt());
               reply.writeNoException();
               reply.writeDouble(playerTimeCode);
               return true;
            case TRANSACTION_inTimeShiftMode:
               // Returned as an int rather than a boolean, so every value the implementation
               // produces reaches the caller unchanged, not just 1 or 0.
               int timeShiftMode = this.inTimeShiftMode();
               reply.writeNoException();
               reply.writeInt(timeShiftMode);
               return true;
            case TRANSACTION_bufferring:
               result = this.bufferring();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_setOnVideoSizeChangedListener:
               // readStrongBinder returns the binder that Proxy wrote with writeStrongInterface.
               // The listener's Stub.asInterface then turns it into an object the service can call
               // back through.
               this.setOnVideoSizeChangedListener(OnVideoSizeChangedListener.Stub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            case TRANSACTION_setOnBufferingUpdateListener:
               // Follows the same pattern as the other listener setters: one binder reference in,
               // only the status out.
               this.setOnBufferingUpdateListener(OnBufferingUpdateListener.Stub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            case TRANSACTION_getCurrentPlayVsid:
               // The play identifier string goes back as is, null included.
               String currentPlayVsid = this.getCurrentPlayVsid();
               reply.writeNoException();
               reply.writeString(currentPlayVsid);
               return true;
            case TRANSACTION_endPlay:
               this.endPlay();
               reply.writeNoException();
               return true;
            case TRANSACTION_setAllowP2P:
               // Any nonzero int counts as true, matching the 1 or 0 that Proxy.setAllowP2P
               // writes.
               this.setAllowP2P(data.readInt() != 0);
               reply.writeNoException();
               return true;
            case TRANSACTION_getAllowP2P:
               result = this.getAllowP2P();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_setAllowRtmfpGet:
               // Decoded with the same nonzero test as setAllowP2P, but on its own code.
               this.setAllowRtmfpGet(data.readInt() != 0);
               reply.writeNoException();
               return true;
            case TRANSACTION_existsFile:
               // The file id string is read before the call, and the existence flag is returned as
               // 1 or 0.
               result = this.existsFile(data.readString());
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_removeFileByID:
               // Removal by id string, unlike removeFile, which takes an int index. Both return
               // the implementation's boolean.
               result = this.removeFileByID(data.readString());
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_setOnFileListChangedListener:
               // The binder is turned into a listener before the call, so the implementation
               // receives an object it can invoke from the service process.
               this.setOnFileListChangedListener(OnFileListChangedListener.Stub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            case TRANSACTION_setOnFileDownloadProgressListener:
               this.setOnFileDownloadProgressListener(OnFileDownloadProgressListener.Stub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            case TRANSACTION_setOnFileDownloadFinishedListener:
               this.setOnFileDownloadFinishedListener(OnFileDownloadFinishedListener.Stub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            case TRANSACTION_getFiles:
               // The whole file list crosses as one string. Any structure inside it is left to the
               // two ends.
               String files = this.getFiles();
               reply.writeNoException();
               reply.writeString(files);
               return true;
            case TRANSACTION_getCacheRoots:
               String cacheRoots = this.getCacheRoots();
               reply.writeNoException();
               reply.writeString(cacheRoots);
               return true;
            case TRANSACTION_removeCacheRoot:
               // The root string is read before the flag int, the same order in which
               // Proxy.removeCacheRoot writes them.
               String removedRoot = data.readString();
               boolean removeFlag = data.readInt() != 0;

               result = this.removeCacheRoot(removedRoot, removeFlag);
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_addCacheRoot:
               // Mirrors removeCacheRoot: root string first, then the flag decoded with a nonzero
               // test.
               String addedRoot = data.readString();
               boolean addFlag = data.readInt() != 0;

               result = this.addCacheRoot(addedRoot, addFlag);
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_cacheSpaceTooSmall:
               // No arguments. The reply carries the flag as 1 or 0 after the status.
               result = this.cacheSpaceTooSmall();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_getFileInfo:
               // One string in, one string out. Either may be null on the wire.
               String fileInfo = this.getFileInfo(data.readString());
               reply.writeNoException();
               reply.writeString(fileInfo);
               return true;
            case TRANSACTION_setMaxDownload:
               // The int is passed through untouched. Nothing here rejects zero or negative
               // values.
               this.setMaxDownload(data.readInt());
               reply.writeNoException();
               return true;
            case TRANSACTION_getMaxDownloads:
               int maxDownloads = this.getMaxDownloads();
               reply.writeNoException();
               reply.writeInt(maxDownloads);
               return true;
            case TRANSACTION_allowDownload:
               // The type int is read before the background flag, matching Proxy.allowDownload.
               int downloadType = data.readInt();
               boolean background = data.readInt() != 0;

               this.allowDownload(downloadType, background);
               reply.writeNoException();
               return true;
            case TRANSACTION_getAllowDownload:
               // Unlike the boolean getters, this writes the raw int, so the caller sees the
               // implementation's exact value.
               int allowDownload = this.getAllowDownload();
               reply.writeNoException();
               reply.writeInt(allowDownload);
               return true;
            case TRANSACTION_getAllowDownloadBackground:
               result = this.getAllowDownloadBackground();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_isCurrentAllowDownload:
               result = this.isCurrentAllowDownload();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_createDownload:
               // The five plain values come first and the two binders last, the created listener
               // before the failed one. Swapping the two readStrongBinder calls would pair each
               // binder with the wrong listener type.
               String createFileId = data.readString();
               String createUrl = data.readString();
               String createExtra = data.readString();
               int createPolicy = data.readInt();
               int createDownloadPolicy = data.readInt();
               OnFileDownloadCreatedListener createdListener = OnFileDownloadCreatedListener.Stub.asInterface(data.readStrongBinder());
               OnFileDownloadFailedListener failedListener = OnFileDownloadFailedListener.Stub.asInterface(data.readStrongBinder());
               boolean created = this.createDownload(createFileId, createUrl, createExtra, createPolicy, createDownloadPolicy, createdListener, failedListener);
               reply.writeNoException();
               reply.writeInt(created?1:0);
               return true;
            case TRANSACTION_setDownloadType:
               // The order is the file id string, then the type int, then the persist flag int.
               String typeFileId = data.readString();
               int type = data.readInt();
               boolean persist = data.readInt() != 0;

               result = this.setDownloadType(typeFileId, type, persist);
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_enableLocalStorage:
               // The enable flag is read first and the inApp flag after it. Swapping the two
               // reads would silently swap their meanings.
               boolean enable = data.readInt() != 0;
               boolean inApp = data.readInt() != 0;

               result = this.enableLocalStorage(enable, inApp);
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case TRANSACTION_setBackground:
               this.setBackground(data.readInt() != 0);
               reply.writeNoException();
               return true;
            case TRANSACTION_startPullEvents:
               this.startPullEvents();
               reply.writeNoException();
               return true;
            case TRANSACTION_stopPullEvents:
               this.stopPullEvents();
               reply.writeNoException();
               return true;
            case TRANSACTION_readHttpRtmfpFile:
               // Three strings arrive in the order root, method, pathOrUrl, followed by the
               // response binder. The reply holds no result, so any output reaches the caller only
               // through that binder.
               String root = data.readString();
               String method = data.readString();
               String pathOrUrl = data.readString();
               OnHttpResponse httpResponse = OnHttpResponse.Stub.asInterface(data.readStrongBinder());
               this.readHttpRtmfpFile(root, method, pathOrUrl, httpResponse);
               reply.writeNoException();
               return true;
            case TRANSACTION_readHttpRanges:
               String httpRoot = data.readString();
               String httpUrlOrPath = data.readString();
               // Headers crosses behind a presence marker, so a null argument arrives as null
               // without Headers.CREATOR being called.
               Headers httpHeaders = _Parcel.readTypedObject(data, Headers.CREATOR);
               // createTypedArray reads the length that writeTypedArray wrote and builds each
               // element with Range.CREATOR. A length of -1 yields a null array.
               Range[] httpRanges = data.createTypedArray(Range.CREATOR);
               OnHttpProgressResponse httpProgress = OnHttpProgressResponse.Stub.asInterface(data.readStrongBinder());
               this.readHttpRanges(httpRoot, httpUrlOrPath, httpHeaders, httpRanges, httpProgress);
               reply.writeNoException();
               return true;
            case TRANSACTION_readRtmfpRanges:
               String rtmfpRoot = data.readString();
               String rtmfpUrlOrPath = data.readString();
               Headers rtmfpHeaders = _Parcel.readTypedObject(data, Headers.CREATOR);
               Range[] rtmfpRanges = data.createTypedArray(Range.CREATOR);
               // timeoutMs is read between the range array and the callback binder. This is the
               // only place where this layout differs from readHttpRanges.
               int rtmfpTimeoutMs = data.readInt();
               OnHttpProgressResponse rtmfpProgress = OnHttpProgressResponse.Stub.asInterface(data.readStrongBinder());
               this.readRtmfpRanges(rtmfpRoot, rtmfpUrlOrPath, rtmfpHeaders, rtmfpRanges, rtmfpTimeoutMs, rtmfpProgress);
               reply.writeNoException();
               return true;
            case TRANSACTION_getProxyPort:
               // The port is sent as a plain int and reaches the caller unchanged.
               int proxyPort = this.getProxyPort();
               reply.writeNoException();
               reply.writeInt(proxyPort);
               return true;
            case TRANSACTION_setVMSCrossToken:
               // A single string crosses in each direction's request. The reply carries only the
               // status.
               this.setVMSCrossToken(data.readString());
               reply.writeNoException();
               return true;
            case TRANSACTION_setVMSReferer:
               this.setVMSReferer(data.readString());
               reply.writeNoException();
               return true;
            default:
               // Codes this switch does not list go to Binder.onTransact, which handles the
               // standard framework codes and returns false for any other code, marking the
               // transaction as not handled.
               return super.onTransact(code, data, reply, flags);
            }
         }
      }

      private static class Proxy implements IP2PSRemote {
         /**
          * The service's binder, set once in the constructor. Every method sends through it, and
          * asBinder returns it.
          */
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         /**
          * Code 47. Writes root, then flag as 1 or 0. Stub reads them in that order and answers
          * with an int that is turned back into a boolean here.
          */
         public boolean addCacheRoot(String root, boolean flag) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(root);
               data.writeInt(flag?1:0);
               // Flags 0 makes the call two-way. transact waits for the service's reply, which is
               // why the reply can be read immediately afterwards.
               this.mRemote.transact(TRANSACTION_addCacheRoot, data, reply, 0);
               // readException consumes the status header. If the service side stored an exception
               // there it is rethrown here, and the result read is skipped.
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               // Recycling in finally returns both Parcels to the pool whether the call succeeds
               // or throws.
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 9. Sends three strings, then four ints, in parameter order. For example,
          * addFile(u, s, o, 0, 30, 2, 1) puts u, s, o, 0, 30, 2, 1 on the wire, and Stub's
          * left-to-right reads hand them back in that order.
          */
         public boolean addFile(String url, String streamer, String opts, int start, int duration, int index, int type) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(url);
               data.writeString(streamer);
               data.writeString(opts);
               data.writeInt(start);
               data.writeInt(duration);
               data.writeInt(index);
               data.writeInt(type);
               this.mRemote.transact(TRANSACTION_addFile, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 52. Writes the type int, then background as 1 or 0. The reply carries only the
          * exception status.
          */
         public void allowDownload(int type, boolean background) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(type);
               data.writeInt(background?1:0);
               this.mRemote.transact(TRANSACTION_allowDownload, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Returns the remote binder, not this Proxy, so passing this interface to another process
          * sends the service's own binder.
          */
         public IBinder asBinder() {
            return this.mRemote;
         }

         /**
          * Code 1. Writes a single string, and the boolean result is a nonzero test on the reply
          * int.
          */
         public boolean beginPlay(String vsid) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(vsid);
               this.mRemote.transact(TRANSACTION_beginPlay, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 31. Sends only the token; the result is the reply int tested for nonzero.
          */
         public boolean bufferring() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_bufferring, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 48. Sends no arguments, and the boolean is decoded from the 1 or 0 Stub writes.
          */
         public boolean cacheSpaceTooSmall() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_cacheSpaceTooSmall, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 12. Although void, the call is two-way: the reply carries only the status header,
          * so a failure in the service surfaces here as an exception.
          */
         public void clear() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_clear, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 56. writeStrongInterface writes each listener's binder so Stub can rebuild a
          * callable reference. The listeners go last, created before failed, matching the reads in
          * onTransact.
          */
         public boolean createDownload(String fileId, String url, String extra, int policy, int downloadPolicy, OnFileDownloadCreatedListener createdListener, OnFileDownloadFailedListener failedListener) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(fileId);
               data.writeString(url);
               data.writeString(extra);
               data.writeInt(policy);
               data.writeInt(downloadPolicy);
               data.writeStrongInterface(createdListener);
               data.writeStrongInterface(failedListener);
               this.mRemote.transact(TRANSACTION_createDownload, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 24. The int result is passed through unchanged, and nothing at this layer gives it
          * units.
          */
         public int duration() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_duration, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 58. Writes enable, then inApp, each as 1 or 0.
          */
         public boolean enableLocalStorage(boolean enable, boolean inApp) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(enable?1:0);
               data.writeInt(inApp?1:0);
               this.mRemote.transact(TRANSACTION_enableLocalStorage, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 35. A two-way void call: it returns once the service has replied, or throws what
          * the service reported.
          */
         public void endPlay() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_endPlay, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 14. The error flag comes back as a nonzero test on the reply int.
          */
         public boolean error() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_error, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 39. The id string is sent as is, null included, and the answer is decoded from 1
          * or 0.
          */
         public boolean existsFile(String fileId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(fileId);
               this.mRemote.transact(TRANSACTION_existsFile, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 11. Returns the reply int unchanged.
          */
         public int fileCount() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_fileCount, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 13. Writes the index int, and the ready flag comes back as 1 or 0.
          */
         public boolean fileReady(int index) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(index);
               this.mRemote.transact(TRANSACTION_fileReady, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 53. Returns the int the service wrote, unlike the boolean getters, which reduce
          * the reply to a nonzero test.
          */
         public int getAllowDownload() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getAllowDownload, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 54. Sends no arguments, and the boolean is decoded from the reply int.
          */
         public boolean getAllowDownloadBackground() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getAllowDownloadBackground, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 37. Reads back the flag that setAllowP2P sends on code 36.
          */
         public boolean getAllowP2P() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getAllowP2P, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 45. Returns one string, which may be null because readString restores a null that
          * the service wrote.
          */
         public String getCacheRoots() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getCacheRoots, data, reply, 0);
               reply.readException();
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 34. Sends no arguments, and the string result may be null.
          */
         public String getCurrentPlayVsid() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getCurrentPlayVsid, data, reply, 0);
               reply.readException();
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 49. One string in, one string out, with null allowed either way.
          */
         public String getFileInfo(String fileId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(fileId);
               this.mRemote.transact(TRANSACTION_getFileInfo, data, reply, 0);
               reply.readException();
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 22. Sends the index as an int and decodes the result object behind its presence
          * marker.
          */
         public FileTimeInfo getFileTimeInfo(int index) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            FileTimeInfo result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(index);
               this.mRemote.transact(TRANSACTION_getFileTimeInfo, data, reply, 0);
               reply.readException();
               // A 0 marker gives null without touching FileTimeInfo.CREATOR. Any other value
               // builds the object from the bytes that follow in the reply.
               result = _Parcel.readTypedObject(reply, FileTimeInfo.CREATOR);
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 44. Returns the service's list string without parsing it.
          */
         public String getFiles() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getFiles, data, reply, 0);
               reply.readException();
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 51. Reads back the int that setMaxDownload sends on code 50.
          */
         public int getMaxDownloads() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getMaxDownloads, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 28. Writes the time int and returns the reply int unchanged.
          */
         public int getOutSidePlayerStreamTime(int time) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(time);
               this.mRemote.transact(TRANSACTION_getOutSidePlayerStreamTime, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 29. Writes the time int and reads the reply with readDouble, pairing with
          * writeDouble in onTransact.
          */
         public double getOutSidePlayerTimeCode(int time) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            double result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(time);
               this.mRemote.transact(TRANSACTION_getOutSidePlayerTimeCode, data, reply, 0);
               reply.readException();
               result = reply.readDouble();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 65. Returns the port int exactly as the service wrote it.
          */
         public int getProxyPort() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getProxyPort, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 7. Reads eight bytes with readLong, matching writeLong on the service side.
          */
         public long getRawBufferLength() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            long result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getRawBufferLength, data, reply, 0);
               reply.readException();
               result = reply.readLong();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 5. Returns the reply int unchanged.
          */
         public int getRawTime() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getRawTime, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 27. The status string may be null.
          */
         public String getStatus() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getStatus, data, reply, 0);
               reply.readException();
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 8. Returns the codec list as one string, without parsing it.
          */
         public String getSupportedVideoCodecList() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_getSupportedVideoCodecList, data, reply, 0);
               reply.readException();
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 30. Returns the raw int; it is not reduced to a boolean.
          */
         public int inTimeShiftMode() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_inTimeShiftMode, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Answers locally with DESCRIPTOR, without any transaction to the service.
          */
         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }

         /**
          * Code 55. Sends no arguments, and the boolean is decoded from the reply int.
          */
         public boolean isCurrentAllowDownload() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_isCurrentAllowDownload, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 4. The end-of-stream flag comes back as 1 or 0.
          */
         public boolean isEof() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_isEof, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 25. Sends no arguments and returns a nonzero test on the reply int.
          */
         public boolean isLive() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_isLive, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 26. Sends no arguments and returns a nonzero test on the reply int.
          */
         public boolean noSignal() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_noSignal, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 18. A two-way void call with no arguments after the token.
          */
         public void pause() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_pause, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 17. Same shape as pause, on its own code.
          */
         public void play() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_play, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 16. A separate code from getProxyPort's 65. Each returns the int its own service
          * method produces.
          */
         public int port() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_port, data, reply, 0);
               reply.readException();
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 6. Sends no arguments and returns the flag from the reply int.
          */
         public boolean rawBufferring() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_rawBufferring, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 63. Writes root and urlOrPath, headers with a presence marker, the range array with its
          * length, and then the callback binder. The reply holds only the exception status, so
          * anything produced reaches the caller through response.
          */
         public void readHttpRanges(String root, String urlOrPath, Headers headers, Range[] ranges, OnHttpProgressResponse response) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(root);
               data.writeString(urlOrPath);
               // Headers goes through _Parcel with flags 0: a 1 marker followed by its body, or a
               // lone 0 for null.
               _Parcel.writeTypedObject(data, headers, 0);
               // writeTypedArray writes the array length, or -1 for a null array, then each
               // element behind its own presence marker.
               data.writeTypedArray(ranges, 0);
               data.writeStrongInterface(response);
               this.mRemote.transact(TRANSACTION_readHttpRanges, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 62. Sends three strings, then the response binder. The reply holds only the
          * status, so results arrive later through response.
          */
         public void readHttpRtmfpFile(String root, String method, String pathOrUrl, OnHttpResponse response) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(root);
               data.writeString(method);
               data.writeString(pathOrUrl);
               data.writeStrongInterface(response);
               this.mRemote.transact(TRANSACTION_readHttpRtmfpFile, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 64. Same layout as readHttpRanges, plus timeoutMs written after the range array
          * and before the response binder.
          */
         public void readRtmfpRanges(String root, String urlOrPath, Headers headers, Range[] ranges, int timeoutMs, OnHttpProgressResponse response) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(root);
               data.writeString(urlOrPath);
               _Parcel.writeTypedObject(data, headers, 0);
               data.writeTypedArray(ranges, 0);
               data.writeInt(timeoutMs);
               data.writeStrongInterface(response);
               this.mRemote.transact(TRANSACTION_readRtmfpRanges, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 15. Sends no arguments and returns the ready flag.
          */
         public boolean ready() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_ready, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 46. Same layout as addCacheRoot: root string, then flag as 1 or 0.
          */
         public boolean removeCacheRoot(String root, boolean flag) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(root);
               data.writeInt(flag?1:0);
               this.mRemote.transact(TRANSACTION_removeCacheRoot, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 10. Writes the index int, and the removal result comes back as 1 or 0.
          */
         public boolean removeFile(int index) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(index);
               this.mRemote.transact(TRANSACTION_removeFile, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 40. Removes by id string rather than by index; the answer is decoded from 1 or 0.
          */
         public boolean removeFileByID(String fileId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(fileId);
               this.mRemote.transact(TRANSACTION_removeFileByID, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 19. Writes one int position and decodes the boolean from the reply int.
          */
         public boolean seek(int position) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(position);
               this.mRemote.transact(TRANSACTION_seek, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 21. Writes a double, then three flag ints in the order realtime, live, init.
          */
         public boolean seekByTimeCode(double timeCode, boolean realtime, boolean live, boolean init) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeDouble(timeCode);
               data.writeInt(realtime?1:0);
               data.writeInt(live?1:0);
               data.writeInt(init?1:0);
               this.mRemote.transact(TRANSACTION_seekByTimeCode, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 20. Same layout as seek, on its own code.
          */
         public boolean seekToKeyFrame(int position) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(position);
               this.mRemote.transact(TRANSACTION_seekToKeyFrame, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 36. Writes allow as 1 or 0; the reply carries only the status.
          */
         public void setAllowP2P(boolean allow) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(allow?1:0);
               this.mRemote.transact(TRANSACTION_setAllowP2P, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 38. Writes allow as 1 or 0; the reply carries only the status.
          */
         public void setAllowRtmfpGet(boolean allow) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(allow?1:0);
               this.mRemote.transact(TRANSACTION_setAllowRtmfpGet, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 59. Writes background as 1 or 0; the reply carries only the status.
          */
         public void setBackground(boolean background) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(background?1:0);
               this.mRemote.transact(TRANSACTION_setBackground, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 57. Writes the file id, then the type int, then persist as 1 or 0.
          */
         public boolean setDownloadType(String fileId, int type, boolean persist) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(fileId);
               data.writeInt(type);
               data.writeInt(persist?1:0);
               this.mRemote.transact(TRANSACTION_setDownloadType, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 50. Writes the int without checking it; the reply carries only the status.
          */
         public void setMaxDownload(int max) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeInt(max);
               this.mRemote.transact(TRANSACTION_setMaxDownload, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 33. Writes the listener's binder, which lets the service call back into this
          * process.
          */
         public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(listener);
               this.mRemote.transact(TRANSACTION_setOnBufferingUpdateListener, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 43. Sends the listener as a binder reference; the reply carries only the status.
          */
         public void setOnFileDownloadFinishedListener(OnFileDownloadFinishedListener listener) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(listener);
               this.mRemote.transact(TRANSACTION_setOnFileDownloadFinishedListener, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 42. Sends the listener as a binder reference; the reply carries only the status.
          */
         public void setOnFileDownloadProgressListener(OnFileDownloadProgressListener listener) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(listener);
               this.mRemote.transact(TRANSACTION_setOnFileDownloadProgressListener, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 41. Sends the listener as a binder reference; the reply carries only the status.
          */
         public void setOnFileListChangedListener(OnFileListChangedListener listener) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(listener);
               this.mRemote.transact(TRANSACTION_setOnFileListChangedListener, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 32. Sends the listener as a binder reference; the reply carries only the status.
          */
         public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeStrongInterface(listener);
               this.mRemote.transact(TRANSACTION_setOnVideoSizeChangedListener, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 3. Writes the Surface behind a presence marker with flags 0, matching
          * readTypedObject in onTransact.
          */
         public void setSurface(Surface surface) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               _Parcel.writeTypedObject(data, surface, 0);
               this.mRemote.transact(TRANSACTION_setSurface, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 66. Writes one string, which may be null; the reply carries only the status.
          */
         public void setVMSCrossToken(String token) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(token);
               this.mRemote.transact(TRANSACTION_setVMSCrossToken, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 67. Writes one string, which may be null; the reply carries only the status.
          */
         public void setVMSReferer(String referer) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(referer);
               this.mRemote.transact(TRANSACTION_setVMSReferer, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 60. A two-way void call with no arguments.
          */
         public void startPullEvents() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_startPullEvents, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 61. The counterpart of startPullEvents, with the same empty layout on its own
          * code.
          */
         public void stopPullEvents() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_stopPullEvents, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Code 23. Sends no arguments and returns the reply int tested for nonzero.
          */
         public boolean stopped() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_stopped, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         /**
          * Code 2. Sends no arguments and returns the reply int tested for nonzero.
          */
         public boolean usingRaw() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               this.mRemote.transact(TRANSACTION_usingRaw, data, reply, 0);
               reply.readException();
               result = reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }
      }
   }

   /**
    * Helpers for nullable Parcelable values, shared by Stub and Proxy. Every object is preceded by
    * an int marker, 1 when present and 0 when null, so both reader and writer must go through this
    * pair. Reading a value written without the marker would take its first field as the marker.
    */
   public static class _Parcel {
      /**
       * Reads the marker, then builds the object with creator only when the marker is nonzero. For
       * example, a reply holding 0 gives null and consumes four bytes; a reply holding 1 followed
       * by a FileTimeInfo body returns that object and leaves the read position just after the
       * body.
       */
      private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
         T value;
         if(parcel.readInt() != 0) {
            value = creator.createFromParcel(parcel);
         } else {
            value = null;
         }

         return value;
      }

      /**
       * flags passes straight to writeToParcel. Stub passes PARCELABLE_WRITE_RETURN_VALUE for
       * results, and Proxy passes 0 for arguments.
       */
      private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flags) {
         if(value != null) {
            parcel.writeInt(1);
            value.writeToParcel(parcel, flags);
         } else {
            parcel.writeInt(0);
         }

      }
   }

   /**
    * An implementation with no effect. Value methods return false, 0, 0.0, 0L or null, and void
    * methods do nothing. It never throws, even though every method declares RemoteException.
    */
   public static class Default implements IP2PSRemote {
      public boolean addCacheRoot(String root, boolean flag) throws RemoteException {
         return false;
      }

      public boolean addFile(String url, String streamer, String opts, int start, int duration, int index, int type) throws RemoteException {
         return false;
      }

      public void allowDownload(int type, boolean background) throws RemoteException {
      }

      /**
       * Returns null because no binder stands behind this object, so it has no binder to hand
       * across processes.
       */
      public IBinder asBinder() {
         return null;
      }

      public boolean beginPlay(String vsid) throws RemoteException {
         return false;
      }

      public boolean bufferring() throws RemoteException {
         return false;
      }

      public boolean cacheSpaceTooSmall() throws RemoteException {
         return false;
      }

      public void clear() throws RemoteException {
      }

      public boolean createDownload(String fileId, String url, String extra, int policy, int downloadPolicy, OnFileDownloadCreatedListener createdListener, OnFileDownloadFailedListener failedListener) throws RemoteException {
         return false;
      }

      public int duration() throws RemoteException {
         return 0;
      }

      public boolean enableLocalStorage(boolean enable, boolean inApp) throws RemoteException {
         return false;
      }

      public void endPlay() throws RemoteException {
      }

      public boolean error() throws RemoteException {
         return false;
      }

      public boolean existsFile(String fileId) throws RemoteException {
         return false;
      }

      public int fileCount() throws RemoteException {
         return 0;
      }

      public boolean fileReady(int index) throws RemoteException {
         return false;
      }

      public int getAllowDownload() throws RemoteException {
         return 0;
      }

      public boolean getAllowDownloadBackground() throws RemoteException {
         return false;
      }

      public boolean getAllowP2P() throws RemoteException {
         return false;
      }

      /**
       * Returns null, so a caller must handle a missing string the same way it would handle a null
       * from the service.
       */
      public String getCacheRoots() throws RemoteException {
         return null;
      }

      public String getCurrentPlayVsid() throws RemoteException {
         return null;
      }

      public String getFileInfo(String fileId) throws RemoteException {
         return null;
      }

      /**
       * Returns null, the same value a Proxy gets when the service sends a 0 marker.
       */
      public FileTimeInfo getFileTimeInfo(int index) throws RemoteException {
         return null;
      }

      public String getFiles() throws RemoteException {
         return null;
      }

      public int getMaxDownloads() throws RemoteException {
         return 0;
      }

      public int getOutSidePlayerStreamTime(int time) throws RemoteException {
         return 0;
      }

      public double getOutSidePlayerTimeCode(int time) throws RemoteException {
         return 0.0;
      }

      public int getProxyPort() throws RemoteException {
         return 0;
      }

      public long getRawBufferLength() throws RemoteException {
         return 0L;
      }

      public int getRawTime() throws RemoteException {
         return 0;
      }

      public String getStatus() throws RemoteException {
         return null;
      }

      public String getSupportedVideoCodecList() throws RemoteException {
         return null;
      }

      public int inTimeShiftMode() throws RemoteException {
         return 0;
      }

      public boolean isCurrentAllowDownload() throws RemoteException {
         return false;
      }

      public boolean isEof() throws RemoteException {
         return false;
      }

      public boolean isLive() throws RemoteException {
         return false;
      }

      public boolean noSignal() throws RemoteException {
         return false;
      }

      public void pause() throws RemoteException {
      }

      public void play() throws RemoteException {
      }

      public int port() throws RemoteException {
         return 0;
      }

      public boolean rawBufferring() throws RemoteException {
         return false;
      }

      /**
       * Ignores response entirely, so a caller waiting on that callback is never called.
       */
      public void readHttpRanges(String root, String urlOrPath, Headers headers, Range[] ranges, OnHttpProgressResponse response) throws RemoteException {
      }

      public void readHttpRtmfpFile(String root, String method, String pathOrUrl, OnHttpResponse response) throws RemoteException {
      }

      public void readRtmfpRanges(String root, String urlOrPath, Headers headers, Range[] ranges, int timeoutMs, OnHttpProgressResponse response) throws RemoteException {
      }

      public boolean ready() throws RemoteException {
         return false;
      }

      public boolean removeCacheRoot(String root, boolean flag) throws RemoteException {
         return false;
      }

      public boolean removeFile(int index) throws RemoteException {
         return false;
      }

      public boolean removeFileByID(String fileId) throws RemoteException {
         return false;
      }

      public boolean seek(int position) throws RemoteException {
         return false;
      }

      public boolean seekByTimeCode(double timeCode, boolean realtime, boolean live, boolean init) throws RemoteException {
         return false;
      }

      public boolean seekToKeyFrame(int position) throws RemoteException {
         return false;
      }

      public void setAllowP2P(boolean allow) throws RemoteException {
      }

      public void setAllowRtmfpGet(boolean allow) throws RemoteException {
      }

      public void setBackground(boolean background) throws RemoteException {
      }

      public boolean setDownloadType(String fileId, int type, boolean persist) throws RemoteException {
         return false;
      }

      public void setMaxDownload(int max) throws RemoteException {
      }

      /**
       * Drops the listener, so no callback ever reaches it through this object.
       */
      public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) throws RemoteException {
      }

      public void setOnFileDownloadFinishedListener(OnFileDownloadFinishedListener listener) throws RemoteException {
      }

      public void setOnFileDownloadProgressListener(OnFileDownloadProgressListener listener) throws RemoteException {
      }

      public void setOnFileListChangedListener(OnFileListChangedListener listener) throws RemoteException {
      }

      public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) throws RemoteException {
      }

      /**
       * Accepts any Surface, null included, and keeps no reference to it.
       */
      public void setSurface(Surface surface) throws RemoteException {
      }

      public void setVMSCrossToken(String token) throws RemoteException {
      }

      public void setVMSReferer(String referer) throws RemoteException {
      }

      public void startPullEvents() throws RemoteException {
      }

      public void stopPullEvents() throws RemoteException {
      }

      /**
       * Returns false, the same as every other boolean method in Default.
       */
      public boolean stopped() throws RemoteException {
         return false;
      }

      /**
       * Returns false, so Default never reports that raw mode is in use.
       */
      public boolean usingRaw() throws RemoteException {
         return false;
      }
   }
}
