package welbetor;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import p2pproxy.P2PSClient;

/**
 * What the audio and the video track players share: the queue of frames P2PSMediaPlayer pushes, the decoding thread,
 * and feeding the MediaCodec from the queue.
 */
abstract class TrackPlayer
{
	protected IAVPlayerCtl _ctl;
	protected LinkedList<P2PSClient.DataItem> _frames=new LinkedList<P2PSClient.DataItem>();
	protected MediaCodec _codec=null;
	protected MediaFormat _codecFormat=null;
	private Thread _thread=null;
	protected volatile boolean _quit=false;
	protected volatile boolean _endPushed=false;
	protected volatile boolean _eof=false;
	protected boolean _endQueued=false;
	protected volatile long _lastQueuedPts=-1;
	private final Object _wake=new Object();
	
	TrackPlayer(IAVPlayerCtl ctl)
	{
		_ctl=ctl;
	}
	
	/** The decoding loop, on the player's own thread. */
	protected abstract void _doRun();
	
	void start()
	{
		_thread=new Thread(getClass().getSimpleName())
		{
			@Override
			public void run()
			{
				_doRun();
			}
		};
		_thread.start();
	}
	
	/**
	 * null marks the end of the stream.
	 */
	void pushFrame(P2PSClient.DataItem item)
	{
		synchronized(_frames)
		{
			if(item==null)
				_endPushed=true;
			else
				_frames.add(item);
		}
		wake();
	}
	
	void close()
	{
		_quit=true;
		wake();
		if(_thread!=null)
		{
			_thread.interrupt();
			try
			{
				_thread.join();
			}catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			_thread=null;
		}
		synchronized(_frames)
		{
			for(P2PSClient.DataItem item:_frames)
				_ctl.freeFrame(item);
			_frames.clear();
		}
	}
	
	protected void wake()
	{
		synchronized(_wake)
		{
			_wake.notifyAll();
		}
	}
	
	protected void sleep(long ms)
	{
		synchronized(_wake)
		{
			try
			{
				_wake.wait(ms);
			}catch(InterruptedException e)
			{
				
			}
		}
	}
	
	protected void releaseCodec()
	{
		if(_codec==null)
			return;
		try
		{
			_codec.stop();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		_codec.release();
		_codec=null;
		_codecFormat=null;
	}
	
	/**
	 * Hands the first queued frame to the codec when it has an input buffer free, and frees it.
	 * @return whether the frame went in
	 */
	protected boolean queueFrame(P2PSClient.DataItem item,int flags)
	{
		int idx=_codec.dequeueInputBuffer(0);
		if(idx<0)
			return false;
		ByteBuffer in=_codec.getInputBuffer(idx);
		in.clear();
		in.put(item.data,0,item.size);
		_codec.queueInputBuffer(idx,0,item.size,item.ptsUs,flags);
		synchronized(_frames)
		{
			_frames.removeFirst();
			_lastQueuedPts=item.ptsUs;
		}
		_ctl.freeFrame(item);
		return true;
	}
	
	/** Tells the codec, once, that no more input comes. */
	protected void queueEndOfStream()
	{
		if(_endQueued)
			return;
		int idx=_codec.dequeueInputBuffer(0);
		if(idx>=0)
		{
			_codec.queueInputBuffer(idx,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			_endQueued=true;
		}
	}
}
