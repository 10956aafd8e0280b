package welbetor;

/**
 * Plain callbacks of P2PSMgr and P2PSPlayer. They are called from Runnables on the caller's Handler (or, where a
 * method says so, on a service thread), so none of them declares a checked exception.
 */
public class Interfaces {
    public interface OnServiceReadyListener {
        void onServiceReady();
    }

    public interface OnFileListChangedListener {
        void onChanged(String vsid);
    }

    public interface OnFileDownloadProgressListener {
        void onProgress(String vsid, int percent);
    }

    public interface OnFileDownloadFinishedListener {
        void onDownloadFinished(String vsid);
    }

    public interface OnFileDownloadCreatedListener {
        void onCreated(String vsid);
    }

    public interface OnFileDownloadFailedListener {
        void onFailed(String vsid);
    }

    /**
     * One whole response: errorOccur with null data, or the body.
     */
    public interface OnHttpResponse {
        void onData(boolean errorOccur, boolean notFoundByRTMFPGet, byte[] data);
    }

    /**
     * A streamed response: the header once, the body in chunks, then the end. Returning false from either of the
     * first two stops the read.
     */
    public interface OnHttpProgressResponse {
        boolean onResponseHeader(int code, Headers headers, long contentLength, int contentRangeStart, String contentType);
        boolean onProgress(byte[] data, int dataLength);
        void onResponseEnd(boolean completed);
    }

    public interface OnErrorListener {
        void onError(Exception e, String msg);
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(int percent);
    }
}
