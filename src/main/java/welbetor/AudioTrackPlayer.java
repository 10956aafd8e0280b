package welbetor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import p2pproxy.P2PSClient;

/**
 * Decodes the audio frames P2PSMediaPlayer pushes with a MediaCodec on its own thread and hands the PCM to a
 * SoundPlayer, whose clock is the player's sync time.
 */
class AudioTrackPlayer implements SoundPlayer.OnAudioFeed
{
	private IAVPlayerCtl _ctl;
	private SoundPlayer _sound;
	private LinkedList<P2PSClient.DataItem> _frames=new LinkedList<P2PSClient.DataItem>();
	private MediaCodec _codec=null;
	private MediaFormat _codecFormat=null;
	private Thread _thread=null;
	private volatile boolean _quit=false;
	private volatile boolean _endPushed=false;
	private volatile boolean _eof=false;
	private boolean _endQueued=false;
	private volatile long _lastQueuedPts=-1;
	private volatile long _lastPostedPts=-1;
	private final Object _wake=new Object();
	
	AudioTrackPlayer(IAVPlayerCtl ctl,int latency)
	{
		_ctl=ctl;
		_sound=new SoundPlayer(this,latency);
	}
	
	SoundPlayer getSoundPlayer()
	{
		return _sound;
	}
	
	void start()
	{
		_thread=new Thread("AudioTrackPlayer")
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
	
	void pause(boolean pause)
	{
		if(pause)
			_sound.pause();
		else
			_sound.resume();
	}
	
	/** The audio clock, µs, or -1. */
	long getTime()
	{
		return _sound.getTimeStamp();
	}
	
	/** Audio queued ahead of the clock, compressed and decoded, ms. */
	long getBufferLength()
	{
		long len=_sound.getPendingDuration();
		synchronized(_frames)
		{
			if(!_frames.isEmpty()&&_lastQueuedPts>=0)
			{
				long from=_lastPostedPts>=0?_lastPostedPts:_frames.getFirst().ptsUs;
				long t=(_lastQueuedPts-from)/1000;
				if(t>0)
					len+=t;
			}
		}
		return len;
	}
	
	/** Every frame decoded and played out. */
	boolean eof()
	{
		return _eof&&_sound.empty();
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
		_sound.release();
		synchronized(_frames)
		{
			for(P2PSClient.DataItem item:_frames)
				_ctl.freeFrame(item);
			_frames.clear();
		}
	}
	
	@Override
	public void onAudioFeed()
	{
		_ctl.notifySyncTimeChanged();
	}
	
	private void wake()
	{
		synchronized(_wake)
		{
			_wake.notifyAll();
		}
	}
	
	private void sleep(long ms)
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
	
	private void releaseCodec()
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
	
	private void _doRun()
	{
		MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
		try
		{
			while(!_quit)
			{
				boolean busy=false;
				
				P2PSClient.DataItem item=null;
				synchronized(_frames)
				{
					if(!_frames.isEmpty())
						item=_frames.getFirst();
				}
				if(item!=null)
				{
					if(_codecFormat!=item.format)
					{
						releaseCodec();
						_codec=MediaCodec.createDecoderByType(item.format.getString(MediaFormat.KEY_MIME));
						_codec.configure(item.format,null,null,0);
						_codec.start();
						_codecFormat=item.format;
						_endQueued=false;
					}
					int idx=_codec.dequeueInputBuffer(0);
					if(idx>=0)
					{
						ByteBuffer in=_codec.getInputBuffer(idx);
						in.clear();
						in.put(item.data,0,item.size);
						_codec.queueInputBuffer(idx,0,item.size,item.ptsUs,0);
						synchronized(_frames)
						{
							_frames.removeFirst();
							_lastQueuedPts=item.ptsUs;
						}
						_ctl.freeFrame(item);
						busy=true;
					}
				}else if(_endPushed&&!_eof)
				{
					if(_codec==null)
					{
						// no audio at all: the video drives the clock
						_sound.setAudioEnd();
						_eof=true;
					}else if(!_endQueued)
					{
						int idx=_codec.dequeueInputBuffer(0);
						if(idx>=0)
						{
							_codec.queueInputBuffer(idx,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							_endQueued=true;
						}
					}
				}
				
				// hold back while the sound queue is full
				if(_codec!=null&&!_sound.full())
				{
					int idx=_codec.dequeueOutputBuffer(info,busy?0:5000);
					if(idx==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
					{
						MediaFormat f=_codec.getOutputFormat();
						_sound.rebuild(f);
						_ctl.notifyAudioInfo(f.getInteger(MediaFormat.KEY_CHANNEL_COUNT),f.getInteger(MediaFormat.KEY_SAMPLE_RATE));
						busy=true;
					}else if(idx>=0)
					{
						if(info.size>0)
						{
							ByteBuffer out=_codec.getOutputBuffer(idx);
							byte[] pcm=new byte[info.size];
							out.position(info.offset);
							out.get(pcm,0,info.size);
							_sound.postBuffer(new SoundPlayerBuffer(pcm,info.presentationTimeUs));
							_lastPostedPts=info.presentationTimeUs;
						}
						_codec.releaseOutputBuffer(idx,false);
						if((info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)
						{
							_sound.setAudioEnd();
							_eof=true;
						}
						busy=true;
					}
				}
				
				if(!busy)
					sleep(5);
			}
		}catch(Exception e)
		{
			Log.e("AudioTrackPlayer","decode failed: "+e);
			_sound.setAudioEnd();
			_eof=true;
		}finally
		{
			releaseCodec();
		}
	}
}
