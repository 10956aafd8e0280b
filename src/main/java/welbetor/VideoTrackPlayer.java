package welbetor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import p2pproxy.P2PSClient;

/**
 * Decodes the video frames P2PSMediaPlayer pushes with a MediaCodec on its own thread, and shows each decoded frame
 * on the Surface when the shared clock reaches it (late frames are dropped). Without an audio track it sets the clock
 * itself from the first frame.
 */
class VideoTrackPlayer extends TrackPlayer
{
	/** A frame more than this late is dropped, µs. */
	static final private long LATE_DROP=100000;
	
	private Surface _surface=null;
	private boolean _surfaceChanged=false;
	private volatile boolean _paused=false;
	private volatile long _time=-1;
	private volatile int _width=0;
	private volatile int _height=0;
	
	VideoTrackPlayer(IAVPlayerCtl ctl)
	{
		super(ctl);
	}
	
	void setSurface(Surface surface)
	{
		synchronized(_frames)
		{
			_surface=surface;
			_surfaceChanged=true;
		}
		wake();
	}
	
	void pause(boolean pause)
	{
		_paused=pause;
		wake();
	}
	
	/** Presentation time of the last shown frame, µs, or -1. */
	long getTime()
	{
		return _time;
	}
	
	/** Queued video ahead of the shown frame, ms. */
	long getBufferLength()
	{
		synchronized(_frames)
		{
			if(_frames.isEmpty()||_lastQueuedPts<0)
				return 0;
			long from=_time>=0?_time:_frames.getFirst().ptsUs;
			long len=(_lastQueuedPts-from)/1000;
			return len<0?0:len;
		}
	}
	
	boolean eof()
	{
		return _eof;
	}
	
	int getWidth()
	{
		return _width;
	}
	
	int getHeight()
	{
		return _height;
	}
	
	void notifySyncTimeChanged()
	{
		wake();
	}
	
	/**
	 * A new codec for the frame's format, or for a new surface.
	 */
	private boolean ensureCodec(P2PSClient.DataItem item) throws Exception
	{
		Surface surface;
		boolean changed;
		synchronized(_frames)
		{
			surface=_surface;
			changed=_surfaceChanged;
			_surfaceChanged=false;
		}
		if(_codec!=null&&_codecFormat==item.format&&!changed)
			return true;
		// A new format or output needs a key frame to start from.
		if(!item.keyFrame&&_codec!=null)
		{
			// keep decoding into the old output until the next key frame
			if(changed)
			{
				synchronized(_frames)
				{
					_surfaceChanged=true;
				}
			}
			return _codecFormat==item.format;
		}
		releaseCodec();
		String mime=item.format.getString(MediaFormat.KEY_MIME);
		_codec=MediaCodec.createDecoderByType(mime);
		_codec.configure(item.format,(surface!=null&&surface.isValid())?surface:null,null,0);
		_codec.start();
		_codecFormat=item.format;
		_endQueued=false;
		return true;
	}
	
	@Override
	protected void _doRun()
	{
		MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
		int held=-1;
		long heldPts=0;
		try
		{
			while(!_quit)
			{
				boolean busy=false;
				
				// feed
				P2PSClient.DataItem item=null;
				synchronized(_frames)
				{
					if(!_frames.isEmpty())
						item=_frames.getFirst();
				}
				if(item!=null)
				{
					if(!ensureCodec(item))
					{
						// frame of an old stream before a key frame: skip it
						synchronized(_frames)
						{
							_frames.removeFirst();
						}
						_ctl.freeFrame(item);
						continue;
					}
					if(queueFrame(item,item.keyFrame?MediaCodec.BUFFER_FLAG_KEY_FRAME:0))
						busy=true;
				}else if(_endPushed&&!_eof)
				{
					if(_codec==null)
					{
						// no video at all
						_eof=true;
					}else
						queueEndOfStream();
				}
				
				// drain
				if(_codec!=null&&held<0)
				{
					int idx=_codec.dequeueOutputBuffer(info,busy?0:5000);
					if(idx==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
					{
						outputFormatChanged(_codec.getOutputFormat());
						busy=true;
					}else if(idx>=0)
					{
						if((info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)
						{
							_codec.releaseOutputBuffer(idx,false);
							_eof=true;
						}else
						{
							held=idx;
							heldPts=info.presentationTimeUs;
						}
						busy=true;
					}
				}
				
				// show
				if(held>=0&&!_paused)
				{
					long sync=_ctl.getSyncTime();
					if(sync==-1&&_ctl.setSyncTime(heldPts))
						sync=heldPts;
					if(sync!=-1)
					{
						if(heldPts<=sync)
						{
							boolean render=(sync-heldPts)<LATE_DROP;
							_codec.releaseOutputBuffer(held,render);
							_time=heldPts;
							held=-1;
							busy=true;
						}
					}
				}
				
				if(!busy)
					sleep(5);
			}
		}catch(Exception e)
		{
			Log.e("VideoTrackPlayer","decode failed: "+e);
			_eof=true;
		}finally
		{
			releaseCodec();
		}
	}
	
	private void outputFormatChanged(MediaFormat f)
	{
		int w=f.containsKey(MediaFormat.KEY_WIDTH)?f.getInteger(MediaFormat.KEY_WIDTH):0;
		int h=f.containsKey(MediaFormat.KEY_HEIGHT)?f.getInteger(MediaFormat.KEY_HEIGHT):0;
		if(f.containsKey("crop-right")&&f.containsKey("crop-left"))
			w=f.getInteger("crop-right")-f.getInteger("crop-left")+1;
		if(f.containsKey("crop-bottom")&&f.containsKey("crop-top"))
			h=f.getInteger("crop-bottom")-f.getInteger("crop-top")+1;
		// display aspect: the stored size scaled by the sample aspect ratio when the stream gives one
		int darw=w;
		int dash=h;
		if(f.containsKey("sar-width")&&f.containsKey("sar-height"))
		{
			darw=w*f.getInteger("sar-width");
			dash=h*f.getInteger("sar-height");
		}
		_width=w;
		_height=h;
		_ctl.notifyVideoInfo(w,h,darw,dash);
	}
}
