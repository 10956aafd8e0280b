/*
 * Plays 16-bit PCM through an AudioTrack on its own thread and keeps a media clock from what the
 * track has actually played. Producers queue buffers with postBuffer or postBuffers and mark
 * format changes with rebuild, which queues a data-less buffer carrying the new track parameters.
 * The thread drains the queue in order, recreating the track at each marker and writing data in
 * chunks whose start timestamps go into a TimePosQueue. onPeriodicNotification maps the playback
 * head back to a timestamp that getTimeStamp extrapolates with System.nanoTime. The _buffers lock
 * guards the queue and input format; the instance lock guards the track, position queue and clock.
 */
package welbetor;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class SoundPlayer implements AudioTrack.OnPlaybackPositionUpdateListener
{
	/**
	 * Format of the most recently queued data, which can run ahead of what the track plays;
	 * getPendingDuration divides by it.
	 */
	NewTrackInfo _currentInputInfo=null;
	/**
	 * Microseconds, paired with the System.nanoTime reading in _timeStampSetTime; -1 in either
	 * means no clock yet.
	 */
	private long _timeStamp=-1;
	private long _timeStampSetTime=-1;
	/**
	 * Counts bytes of queued data buffers only; format markers add nothing.
	 */
	private int _queueBytes=0;
	private AudioTrack _audioTrack=null;
	/**
	 * While true, setTimeStamp is refused; setAudioEnd or a failed track build clears it.
	 */
	private boolean _usingTrack;
	/**
	 * full() compares against this; it starts at 512 KiB and becomes 50 times the track's minimum
	 * buffer size once a track is built.
	 */
	private int _maxSize=512*1024;
	private int _latency=0;
	private int _bufferLatency=0;
	
	public static interface OnAudioFeed
	{
		void onAudioFeed();
	}
	
	private List<SoundPlayerBuffer> _buffers=new LinkedList<SoundPlayerBuffer>();
	private int _minSize= 1024*16 ;
	private Thread _playThread=null;
	private volatile boolean _quit=false;
	private volatile boolean _paused=false;
	
	/**
	 * Joins the play thread before dropping the queue, so the thread has already released its
	 * track.
	 */
	void release()
	{
		_quit=true;
		try
		{
			_playThread.interrupt();
		}catch(Exception e){e.printStackTrace();}
		try
		{
			_playThread.join();
		}catch(Exception e){e.printStackTrace();}
		synchronized(this)
		{
			_playThread=null;
		}
		_buffers.clear();
		_audioTrack=null;
		_onAudioFeed=null;
	}
	
	static class PlayThread extends Thread
	{
		private SoundPlayer _player;
		
		PlayThread(SoundPlayer player)
		{
			_player=player;
		}
		
		@Override
		public void run()
		{
			_player._doRun();
			_player=null;
			super.run();
			try
			{
				finalize();
			}catch(Throwable e){e.printStackTrace();}
		}
	}
	
	private OnAudioFeed _onAudioFeed=null;
	
	public SoundPlayer(OnAudioFeed onAudioFeed,int latency)
	{
		_onAudioFeed=onAudioFeed;
		_latency=latency;
		_playThread=new PlayThread(this);
		_playThread.start();
	}
	
	static class TimePosQueue
	{
		static class TimePosNode
		{
			public long timestamp;
			public int pos;
			public int end;
		}
		
		private List<TimePosNode> _times=new LinkedList<TimePosNode>();
		private int _pos=0;
		private int _sampleRate=0;
		
		TimePosQueue(int sampleRate)
		{
			_sampleRate=sampleRate;
		}
		
		/**
		 * Positions count frames written since this queue was made, matching the playback head of
		 * the track created alongside it; each node covers one written chunk from pos to end.
		 */
		public void add(long timestamp,int cnt)
		{
			TimePosNode node=new TimePosNode();
			node.timestamp=timestamp;
			node.pos=_pos;
			_pos+=cnt;
			node.end=_pos;
			_times.add(node);
		}
		
		// difference-based compare, tolerant of position wrap-around
		static int cmp(int a,int b)
		{
			return a-b;
		}
		
		/**
		 * Interpolates inside the node holding pos: at 48000 Hz, 480 frames past its start give
		 * timestamp + 10000 microseconds. Nodes wholly before pos are counted from -1 and removed,
		 * so two passed nodes give tailPos 1 and two removals; a pos before the first node returns
		 * -1 and removes nothing.
		 */
		public long pop(int pos)
		{
			int tailPos=-1;
			long time=-1;
			
			for(TimePosNode node:_times)
			{
				if(cmp(pos,node.pos)<0)
					break;
				
				if(cmp(pos,node.end)>0)
				{
					tailPos++;
					continue;
				}
					
				time=node.timestamp+(long)(pos-node.pos)*1000000/_sampleRate;
				break;
			}
			
			while(tailPos>=0)
			{
				_times.remove(0);
				tailPos--;
			}
			
			return time;
		}
		
		/**
		 * Used when latency is unknown: keeps only the newest chunk and returns its start
		 * timestamp, or -1 when nothing was written.
		 */
		public long popToLast()
		{
			while(_times.size()>1)
			{
				_times.remove(0);
			}
			if(_times.size()==1)
				return _times.get(0).timestamp;
			return -1;
		}
	}
	
	private TimePosQueue _times=null;
	
	/**
	 * A channel mask in the format wins; otherwise the channel count picks one, and unlisted
	 * counts use the default configuration. The marker buffer has no data, so _queueBytes is
	 * unchanged and the play thread takes it as a request to rebuild the track.
	 */
	void rebuild(MediaFormat format)
	{
		int sampleRate=format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channels=format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		int chnlCfg=0;
		try
		{
			
			if(format.containsKey(MediaFormat.KEY_CHANNEL_MASK))
			{
				chnlCfg=format.getInteger(MediaFormat.KEY_CHANNEL_MASK);
			}
		}catch(Error e)
		{
			// An Error here leaves chnlCfg at 0, falling through to the count-based choice.
			e.printStackTrace();
		}
		
		if(chnlCfg==0)
		{
			if(channels==1)
			{
				chnlCfg=AudioFormat.CHANNEL_OUT_MONO;
			}else if(channels==2)
			{
				chnlCfg=AudioFormat.CHANNEL_OUT_STEREO;
			}else if(channels==3)
			{
				chnlCfg=44;
			}else if(channels==4)
			{
				chnlCfg=AudioFormat.CHANNEL_OUT_QUAD;
			}else if(channels==5)
			{
				chnlCfg=236;
			}else if(channels==6)
			{
				chnlCfg=AudioFormat.CHANNEL_OUT_5POINT1;
			}else if(channels==8)
			{
				chnlCfg=AudioFormat.CHANNEL_OUT_7POINT1;
			}else
			{
				chnlCfg=AudioFormat.CHANNEL_OUT_DEFAULT;
			}
		}
		
		NewTrackInfo info=new NewTrackInfo();
		info.chnlCfg=chnlCfg;
		info.sampleRate=sampleRate;
		info.chnls=channels;
		SoundPlayerBuffer buffer=new SoundPlayerBuffer(null,0);
		buffer.trackInfo=info;
		_usingTrack=true;
		synchronized(_buffers)
		{
			_currentInputInfo=info;
			_buffers.add(buffer);
		}
	}
	
	void postBuffer(SoundPlayerBuffer buffer)
	{
		synchronized(_buffers)
		{
			_buffers.add(buffer);
			_queueBytes+=buffer.buffer.length;
		}
	}
	
	void postBuffers(SoundPlayerBuffer[] buffers)
	{
		synchronized(_buffers)
		{
			for(int i=0;i<buffers.length;i++)
			{
				// A null entry ends the batch, so callers can pass a partly filled array.
				if(buffers[i]==null)
					break;
				_buffers.add(buffers[i]);
				_queueBytes+=buffers[i].buffer.length;
			}
		}
	}
	
	int getPendingBytes()
	{
		return _queueBytes;
	}
	
	int getPendingDuration()
	{
		synchronized(_buffers)
		{
			if(_currentInputInfo==null)
				return 0;
			// Assumes 2 bytes per sample: 192000 queued bytes of stereo at 48000 Hz give
			// 192000*1000/(2*2*48000) = 1000 ms.
			return (int)(((long)_queueBytes)*1000/(2*_currentInputInfo.chnls*_currentInputInfo.sampleRate));
		}
	}
	
	boolean setTimeStamp(long timeStamp)
	{
		if(_usingTrack)
			return false;
		synchronized(this)
		{
			_timeStamp=timeStamp;
			_timeStampSetTime=System.nanoTime();
		}
		return true;
	}
	
	void setAudioEnd()
	{
		_usingTrack=false;
	}
	
	long getFrameTimeStamp()
	{
		return _timeStamp;
	}
	
	long getTimeStamp()
	{
		synchronized(this)
		{
			if(_timeStamp==-1)
				return -1;
			
			if(_timeStampSetTime==-1)
				return -1;
			
			// With _timeStamp 1000000 set 20 ms ago, 20000000 ns / 1000 adds 20000, giving
			// 1020000.
			return (System.nanoTime()-_timeStampSetTime)/1000+_timeStamp;
		}
	}
	
	boolean full()
	{
		return _queueBytes>_maxSize;
	}
	
	void pause()
	{
		synchronized(this)
		{
			// The interrupt wakes the play thread from a 5 ms sleep; it then idles in its pause
			// loop after finishing the current buffer.
			_paused=true;
			if(_playThread!=null)
				_playThread.interrupt();
			if(_audioTrack!=null)
			{
				try
				{
					_audioTrack.pause();
				}catch(Error e){e.printStackTrace();}catch(Exception e){e.printStackTrace();}
			}
		}
	}
	
	void resume()
	{
		synchronized(this)
		{
			_paused=false;
			if(_playThread!=null)
				_playThread.interrupt();
			if(_audioTrack!=null)
			{
				try
				{
					_audioTrack.play();
				}catch(Error e){e.printStackTrace();}catch(Exception e){e.printStackTrace();}
			}
		}
	}
	
	boolean empty()
	{
		synchronized(_buffers)
		{
			return _buffers.isEmpty();
		}
	}
	
	static class SoundPlayerTrack extends AudioTrack
	{
		public SoundPlayerTrack(int streamType, int sampleRateInHz,
				int channelConfig, int audioFormat, int bufferSizeInBytes,
				int mode)
		{
			super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes,
					mode);
		}
		
		public  int getHardwareFrameCount()
		{
			return this.getNativeFrameCount();
		}
	}

	private void _doRun()
	{
		try
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		}catch(Exception e){e.printStackTrace();}
		
		SoundPlayerTrack track=null;
		NewTrackInfo lastInfo=null;
		TimePosQueue times=null;
		
		while(!_quit)
		{
			SoundPlayerBuffer buffer=null;
			
			synchronized(_buffers)
			{
				if(!_buffers.isEmpty())
				{
					buffer=_buffers.get(0);
					_buffers.remove(0);
					if(buffer.buffer!=null)
						_queueBytes-=buffer.buffer.length;
				}
			}
			
			// A buffer with no data but with trackInfo is a marker from rebuild; the old track is
			// flushed, stopped and released first.
			if(buffer!=null&&buffer.buffer==null&&buffer.trackInfo!=null) //rebuild audio track
			{
				if(track!=null)
				{
					try
					{
						track.flush();
						track.stop();
					}catch(Exception e){e.printStackTrace();}
					try
					{
						track.release();
					}catch(Error e){e.printStackTrace();}
					track=null;
				}
				
				lastInfo=buffer.trackInfo;
				
				 // The platform minimum for this format sizes the track buffer and also sets the
				 // write chunk and _maxSize.
				 _minSize= AudioTrack.getMinBufferSize(buffer.trackInfo.sampleRate, buffer.trackInfo.chnlCfg, AudioFormat.ENCODING_PCM_16BIT);
				Log.v("SoundPlayer", "minsize="+_minSize);
				try
				{
					track=new SoundPlayerTrack(AudioManager.STREAM_MUSIC, buffer.trackInfo.sampleRate, buffer.trackInfo.chnlCfg,
							AudioFormat.ENCODING_PCM_16BIT, _minSize, AudioTrack.MODE_STREAM);
					track.play();
					// Hardware buffer delay in microseconds, used when _latency is -1: 960 native
					// frames at 48000 Hz give 20000.
					_bufferLatency=(int)(1000000L*track.getHardwareFrameCount()/buffer.trackInfo.sampleRate);
					_maxSize=_minSize*50;
					
					times=new TimePosQueue(buffer.trackInfo.sampleRate);
					
					_usingTrack=true;
				}catch(Error e){e.printStackTrace();}catch(Exception e)
				{
					// a format the device refuses, or a track that failed to initialize
					e.printStackTrace();
					if(track!=null)
						track.release();
					track=null;
				}
				
				synchronized(this)
				{
					// Published together so onPeriodicNotification accepts callbacks only for this
					// track and its matching position queue.
					_audioTrack=track;
					_times=times;
				}
				// If construction threw, or play threw an Exception, _usingTrack is cleared and data
				// buffers are dequeued without being written until the next format marker.
				if(track==null)
					_usingTrack=false;
			}
			
			if(track==null||buffer==null||buffer.buffer==null)
			{
				
			}else
			{
				//write
				int irest=buffer.buffer.length;
				// packetSize starts as bytes per frame and becomes bytes per chunk: stereo with a
				// _minSize of 7680 gives 4-byte frames and 1920-frame chunks, or 256-frame
				// 1024-byte chunks when _latency is -1.
				int packetSize=2*lastInfo.chnls;
				int secFrames=_minSize/packetSize;
				if(_latency==-1&&secFrames>256)
					secFrames=256;
				packetSize*=secFrames;
				int npacket=irest/packetSize;
				long timeStamp=buffer.timeStamp;
				int offset=0;
				
				for(int i=0;i<npacket&&(!_quit);i++)
				{
					synchronized(this)
					{
						// The chunk's start time is registered before the blocking write so the
						// playback head can be mapped to it.
						_times.add(timeStamp,secFrames);
					}
					long t0=System.nanoTime();
					track.write(buffer.buffer,offset,packetSize);
					offset+=packetSize;
					// Computed from the buffer start rather than summed, so rounding does not
					// accumulate; 256 frames at 48000 Hz advance each chunk by 5333 microseconds.
					timeStamp=buffer.timeStamp+(long)(i+1)*secFrames*1000000/lastInfo.sampleRate;
					// With a known latency the clock is refreshed after every write; otherwise
					// only after a write that blocked over 1 ms.
					if(_latency!=-1)
					{
						onPeriodicNotification(track);
					}else
					{
						if((System.nanoTime()-t0)>1000000)
						{
							onPeriodicNotification(track);
						}
					}
				}
				
				// Leftover bytes are written as whole frames only; a trailing partial frame is
				// dropped.
				int irem=irest-offset;
				int remNFrames=irem/(packetSize/secFrames);
				if(remNFrames!=0&& (!_quit) )
				{
					synchronized(this)
					{
						_times.add(timeStamp,remNFrames);
					}
					long t0=System.nanoTime();
					track.write(buffer.buffer,offset,remNFrames*(packetSize/secFrames));
					if(_latency!=-1)
					{
						onPeriodicNotification(track);
					}else
					{
						if((System.nanoTime()-t0)>1000000)
						{
							onPeriodicNotification(track);
						}
					}
				}
			}
			
			// Holds the thread after the current buffer, so queued data stays queued until resume
			// or quit.
			while(_paused&&(!_quit))
			{
				try
				{
					Thread.sleep(5);
				}catch(InterruptedException e)
				{
					
				}
			}
			
			if(buffer==null&&!_quit)
			{
				try
				{
					Thread.sleep(5);
				}catch(InterruptedException e)
				{
					
				}
			}
		}
		
		synchronized(this)
		{
			// Clearing _audioTrack first makes late notifications for this track return early.
			_audioTrack=null;
		}
		
		if(track!=null)
		{
			try
			{
				track.flush();
				track.stop();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				track.release();
			}catch(Error e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPeriodicNotification(AudioTrack track)
	{
		boolean update=false;
		
		synchronized(this)
		{
			// Ignores callbacks from a replaced or released track, or before any track exists.
			if(track!=_audioTrack||_times==null)
				return ;
			
			long time;
			if(_latency!=-1)
			{
				time=_times.pop(track.getPlaybackHeadPosition());
			}else
			{
				time=_times.popToLast();
			}
			
			if(time!=-1)
			{
				update=true;
				
				long now=System.nanoTime();
				
				// The anchor moves at most every 5 ms, and getTimeStamp extrapolates between
				// updates; a head time of 2000000 with 40000 latency stores 1960000.
				if(_timeStampSetTime==-1||((now-_timeStampSetTime)>=5*1000000))
				{
					_timeStamp=time-((_latency!=-1)?_latency:_bufferLatency);
					_timeStampSetTime=now;
				}
			}else
			{
				update=false;
			}
		}
		
		// The feed callback runs outside the lock and only when a timestamp was found.
		if(update&&_onAudioFeed!=null)
			_onAudioFeed.onAudioFeed();
	}

	@Override
	public void onMarkerReached(AudioTrack track)
	{
		
	}
}
