package welbetor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

import p2pproxy.P2PSClient;

/**
 * Decodes the audio frames P2PSMediaPlayer pushes with a MediaCodec on its own thread and hands the PCM to a
 * SoundPlayer, whose clock is the player's sync time.
 */
class AudioTrackPlayer extends TrackPlayer implements SoundPlayer.OnAudioFeed
{
	private SoundPlayer _sound;
	private volatile long _lastPostedPts=-1;
	
	AudioTrackPlayer(IAVPlayerCtl ctl,int latency)
	{
		super(ctl);
		_sound=new SoundPlayer(this,latency);
	}
	
	SoundPlayer getSoundPlayer()
	{
		return _sound;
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
	
	@Override
	void close()
	{
		super.close();
		_sound.release();
	}
	
	@Override
	public void onAudioFeed()
	{
		_ctl.notifySyncTimeChanged();
	}
	
	@Override
	protected void _doRun()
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
					if(queueFrame(item,0))
						busy=true;
				}else if(_endPushed&&!_eof)
				{
					if(_codec==null)
					{
						// no audio at all: the video drives the clock
						_sound.setAudioEnd();
						_eof=true;
					}else
						queueEndOfStream();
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
