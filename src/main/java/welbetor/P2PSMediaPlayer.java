/*
 * Plays a stream pulled from a P2PSClient by splitting its data items between a VideoTrackPlayer
 * and an AudioTrackPlayer. start() tears down any earlier pipeline, builds both players and
 * launches a PlayThread that runs _doRun. _doRun waits for the client, buffers until 100 items are
 * queued or the stream stops, then delivers items and paces further pulls by how much media the
 * players hold. Progress goes to the caller's Handler as MSG_BUFFER_UPDATE and MSG_BUFFERR_FINISH
 * messages. Through IAVPlayerCtl the track players hand items back for release, read or set the
 * audio clock kept by SoundPlayer, and report format changes.
 */
package welbetor;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.util.LinkedList;
import java.util.List;

import p2pproxy.P2PSClient;
import p2pproxy.P2PSManager;

public class P2PSMediaPlayer implements IAVPlayerCtl{
	static final public int MSG_VIDEO_SIZE=100;
	static final public int MSG_AUDIO_INFO=102;
	static final private int MSG_BUFFER_UPDATE=101;
	static final private int MSG_BUFFERR_FINISH=103;
	
	/**
	 * Skips encoders and software decoders whose names start with "OMX.google.", then returns true
	 * on the first decoder that lists exactly this MIME type.
	 */
	public static boolean hasHardwareCodecForType(String mime)
	{
		MediaCodecList mcl=new MediaCodecList(MediaCodecList.ALL_CODECS);
		MediaCodecInfo[] infos=mcl.getCodecInfos();
		
		for(MediaCodecInfo info:infos)
		{
			if(info.isEncoder())
				continue;
			
			String name=info.getName();
			
			if(name.startsWith("OMX.google."))
				continue;
			
			String[] types=info.getSupportedTypes();
			
			if(types==null||types.length==0)
				continue;
			
			for(int ti=0;ti<types.length;ti++)
			{
				if(types[ti].equals(mime))
					return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Builds a comma-separated token list from every decoder's video types, mapping avc, hevc,
	 * mp4v-es and 3gpp to fixed token groups and dropping other types. Nothing is deduplicated, so
	 * two AVC decoders add "h264,avc ,avc1" twice; with excludeGoogleF265 set, only the decoder
	 * named OMX.google.hevc.decoder is skipped.
	 */
	public static String getSupportedVideoCodecList(boolean excludeGoogleF265)
	{
		String list="";
		MediaCodecList mcl=new MediaCodecList(MediaCodecList.ALL_CODECS);
		MediaCodecInfo[] infos=mcl.getCodecInfos();
		
		for(MediaCodecInfo info:infos)
		{
			if(info.isEncoder())
				continue;
			
			Log.v("P2PSService","codec name: "+info.getName());
			
			String[] types=info.getSupportedTypes();
			String typeList="";
			for(int ti=0;(types!=null)&&(ti<types.length);ti++)
			{
				typeList+=types[ti];
				typeList+=",";
			}
			
			String name=info.getName();
			if(excludeGoogleF265&&name.equals("OMX.google.hevc.decoder"))
				continue;
			
			if(info.isEncoder())
			{
				Log.v("P2PSService","encoder types: "+typeList);
				continue;
			}
			
			//decoder
			Log.v("P2PSService","decoder types: "+typeList);
			
			if(types==null||types.length==0)
				continue;
			
			for(int ti=0;ti<types.length;ti++)
			{
				if(!types[ti].startsWith("video/"))
					continue;
				
				if(types[ti].endsWith("/avc"))
				{
					// A separator goes only between groups, so the result never starts with a
					// comma.
					if(list.length()!=0)
						list+=",";
					list+="h264,avc ,avc1";
				}else if(types[ti].endsWith("/hevc"))
				{
					if(list.length()!=0)
						list+=",";
					list+="h265,hevc";
				}else if(types[ti].endsWith("/mp4v-es"))
				{
					if(list.length()!=0)
						list+=",";
					list+="mp4v";
				}else if(types[ti].endsWith("/3gpp"))
				{
					if(list.length()!=0)
						list+=",";
					list+="h263 ";
				}
					
			}
		}
		return list;
	}
	
	
	private P2PSClient _client=null;
	private VideoTrackPlayer _vPlayer=null;
	private AudioTrackPlayer _aPlayer=null;
	private Thread _playThread=null;
	/**
	 * These flags are written by the caller's thread and read by the play thread, hence volatile.
	 */
	private volatile boolean _quit=false;
	private volatile boolean _paused=false;
	private volatile boolean _bufferring=false;
	private Handler _handler=null;
	
	private Surface _surface=null;
	private boolean _noVideo=false;
	/**
	 * Audio output latency in microseconds, or -1 when neither lookup supplied it; start() passes
	 * it unchanged to AudioTrackPlayer.
	 */
	private int _latency=0;
	
	public int getWidth()
	{
		if(_vPlayer==null)
			return 0;
		return _vPlayer.getWidth();
	}
	public int getHeight()
	{
		if(_vPlayer==null)
			return 0;
		return _vPlayer.getHeight();
	}
	
	public void setNoVideo(boolean noVideo)
	{
		_noVideo=noVideo;
	}
	public boolean getNoVideo()
	{
		return _noVideo;
	}
	public P2PSMediaPlayer(Context context,P2PSClient client,Surface surface,Handler handler)
	{
		this._client=client;
		this._handler=handler;
		this._surface=surface;
		AudioManager am=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		try
		{
			 // getOutputLatency is reached by reflection and its result is scaled by 1000, so 40
			 // becomes 40000.
			 _latency=(Integer)am.getClass().getMethod("getOutputLatency",int.class).invoke(am,AudioManager.STREAM_MUSIC)*1000;
		}catch(Throwable e)
		{
			// Fallback when the reflective call throws; a -1 result is kept unscaled so it still
			// marks an unknown latency.
			_latency=P2PSManager.getAudioOutputLatency(AudioManager.STREAM_MUSIC);
			if(_latency!=-1)
				_latency*=1000;
			e.printStackTrace();
		}
		Log.v("P2PSMediaPlayer","Latency: "+_latency);
	}
	
	public void start()
	{
		// Stopping first joins any running play thread and closes the old players, so a second
		// start does not leave two pipelines running.
		stop();
		_quit=false;
		_paused=false;
		// Starting in buffering mode makes _doRun hold frames back until enough items arrive.
		_bufferring=true;
		_aPlayer=new AudioTrackPlayer(this,_latency);
		_aPlayer.start();
		_vPlayer=new VideoTrackPlayer(this);
		_vPlayer.setSurface(_surface);
		_vPlayer.start();
		_playThread=new PlayThread(this);
		_playThread.start();
	}
	
	protected void _doRun()
	{
		// The limit passed to getRaw: -1 on the first pull, later derived from how far the
		// players' buffers are from the 30000000 target.
		int pbytes=-1;
		boolean filling=false;
		boolean eofPushed=false;
		List<P2PSClient.DataItem> list=new LinkedList<P2PSClient.DataItem>();
		
		// Polls every 5 ms until the client is ready; stop() can end the wait through _quit.
		while(!_client.ready()&&!_quit)
		{
			try
			{
				Thread.sleep(5);
			}catch(InterruptedException e)
			{
				
			}
		}
		
		while(!_quit)
		{
			boolean streamStopped=false;
			
			if(!filling)
			{
				// The size before the pull lets the buffering branch send an update only when new
				// items arrived.
				int size=list.size();
				_client.getRaw(list,pbytes);
				// End of stream means the pull returned nothing and the client reports stopped;
				// the null frames tell both players, and eofPushed keeps them from being sent
				// twice.
				streamStopped=(list.isEmpty()&&_client.stopped());
				if(streamStopped&&!eofPushed)
				{
					_vPlayer.pushFrame(null);
					_aPlayer.pushFrame(null);
					eofPushed=true;
				}
				// While buffering, fewer than 100 queued items on a live stream keep the loop
				// waiting; the items stay in the list and are delivered together once the
				// threshold is met.
				if(!(_bufferring&&(list.size()<100)&&(!streamStopped)))
				{
					//buffer meet needs or stream stopped
				}else
				{
					if(size!=list.size())
					{
						Message msg=new Message();
						msg.what=MSG_BUFFER_UPDATE;
						msg.arg1=list.size();
						_handler.sendMessage(msg);
					}
					try
					{
						Thread.sleep(5);
					}catch(InterruptedException e)
					{
						
					}
					continue;
				}
			}
			// Every pulled item is handed off in arrival order; noFrames records whether this
			// round had any.
			boolean noFrames=list.isEmpty();
			while(!list.isEmpty())
			{
				P2PSClient.DataItem item=list.get(0);
				list.remove(0);
				deliverFrame(item);
			}
			
			// For example, a bufferLen of 10000000 sets the next pull limit to
			// (30000000-10000000)/1000 = 20000; at 30000000 or more, filling skips pulls and the
			// loop sleeps 1000 ms instead of 5.
			long bufferLen=getBufferLength();
			pbytes=1000;
			if(bufferLen<30000000)
			{
				int t=(int)((30000000-bufferLen)/1000);
				if(t>0)
					pbytes=t;
				filling=false;
			}else
			{
				filling=true;
			}
			
			// The first pass after buffering ends it and sends MSG_BUFFERR_FINISH; afterwards a
			// buffer length under 100 before end of stream restarts buffering with an update whose
			// arg1 is 0.
			if(_bufferring)
			{
				_bufferring=false;
				_handler.sendEmptyMessage(MSG_BUFFERR_FINISH);
			}else if(bufferLen<100&&!eofPushed)//only suitable for stream media
			{
				_bufferring=true;
				Message msg=new Message();
				msg.what=MSG_BUFFER_UPDATE;
				msg.arg1=0;
				_handler.sendMessage(msg);
				filling=false;
				continue;
			}
			
			// After delivering frames while not filling, the loop pulls again at once without
			// sleeping.
			if(!noFrames&&!filling)
				continue;
			if(!_quit)
			{
				try
				{
					if(!filling)
					{
						Thread.sleep(5);
					}else
					{
						Thread.sleep(1000);
					}
				}catch(InterruptedException e)
				{
				}
			}
		}
	}
	
	/**
	 * Stores the surface for the next start() and forwards it to the live video player, if any.
	 */
	public void setSurface(Surface surface)
	{
		synchronized(this)
		{
			_surface=surface;
			if(_vPlayer!=null)
				_vPlayer.setSurface(_surface);
		}
	}
	
	public boolean bufferring()
	{
		return _bufferring;
	}
	
	public void pause()
	{
		if(_vPlayer!=null)
		{
			_vPlayer.pause(true);
			_aPlayer.pause(true);
		}
		_paused=true;
	}
	
	/**
	 * Uses the later of the video and audio clocks; 0 is returned before start or while the larger
	 * value is still -1.
	 */
	public long getTime()
	{
		if(_vPlayer==null)
			return 0;
		long time=_vPlayer.getTime();
		long audioTime=_aPlayer.getTime();
		if(audioTime>time)
			time=audioTime;
		if(time==-1)
			return 0;
		return time;
	}
	
	/**
	 * Returns the larger of the two players' buffer lengths multiplied by 1000, or 0 before start;
	 * _doRun compares it against 30000000 and 100.
	 */
	public long getBufferLength()
	{
		if(_vPlayer==null)
			return 0;
		long videoLength=_vPlayer.getBufferLength()*1000L;
		long audioLength=_aPlayer.getBufferLength()*1000L;
		if(videoLength>audioLength)
			return videoLength;
		return audioLength;
	}
	
	/**
	 * Without live players, as before any start or after stop(), resume begins a fresh pipeline.
	 */
	public void resume()
	{
		_paused=false;
		if(_vPlayer!=null)
		{
			_vPlayer.pause(false);
			_aPlayer.pause(false);
		}else
		{
			start();
		}
	}
	
	public boolean eof()
	{
		if(_vPlayer==null)
			return false;
		return (_vPlayer.eof()&&_aPlayer.eof());
	}
	
	public void stop()
	{
		// The thread is interrupted and joined before the players are closed, so _doRun cannot
		// push frames into a closed player.
		_quit=true;
		if(_playThread!=null)
		{
			_playThread.interrupt();
			try
			{
				_playThread.join();
			}catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			_playThread=null;
		}
		if(_vPlayer!=null)
		{
			_vPlayer.close();
		}
		if(_aPlayer!=null)
		{
			_aPlayer.close();
		}
		_vPlayer=null;
		_aPlayer=null;
		_bufferring=false;
	}
	
	static class PlayThread extends Thread
	{
		private P2PSMediaPlayer _player;
		
		PlayThread(P2PSMediaPlayer player)
		{
			_player=player;
		}
		
		@Override
		public void run()
		{
			try
			{
				// A failure to raise priority is ignored and playback still runs.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			}catch(Throwable e)
			{
				
			}
			
			_player._doRun();
			_player=null;
			super.run();
			try
			{
				finalize();
			}catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Video items are released at once when _noVideo is set; items pushed to a player are not
	 * released here, while the type 8 end marker and unknown types are released after any
	 * end-of-stream notice.
	 */
	private void deliverFrame(P2PSClient.DataItem item)
	{
		// video frame types
		if(item.type==0||item.type==2||item.type==4)
		{
			if(_noVideo)
			{
				_client.releaseDataItem(item);
				return ;
			}
			_vPlayer.pushFrame(item);
			return ;
		}
		
		// audio frame types
		if(item.type==1||item.type==3||item.type==5)
		{
			_aPlayer.pushFrame(item);
			return ;
		}
		
		// end of stream
		if(item.type==8)
		{
			_aPlayer.pushFrame(null);
			_vPlayer.pushFrame(null);
		}
		_client.releaseDataItem(item);
	}

	@Override
	public long getSyncTime()
	{
		// The shared clock comes from SoundPlayer, which extrapolates its last timestamp by
		// elapsed time.
		return _aPlayer.getSoundPlayer().getTimeStamp();
	}
	
	@Override
	public boolean setSyncTime(long time)
	{
		// SoundPlayer returns false and ignores the time while its audio track is in use.
		return _aPlayer.getSoundPlayer().setTimeStamp(time);
	}

	/**
	 * Items handed to the track players return to the client's pool through this method.
	 */
	@Override
	public void freeFrame(P2PSClient.DataItem item)
	{
		_client.releaseDataItem(item);
	}

	@Override
	public void notifyVideoInfo(int width, int height, int darw,
			int dash)
	{
		// Only the message code is sent, with no dimensions attached; the receiver reads them
		// through getWidth and getHeight.
		_handler.sendEmptyMessage(MSG_VIDEO_SIZE);
	}

	@Override
	public void notifyAudioInfo(int chnls, int sampleRate)
	{
		_handler.sendEmptyMessage(MSG_AUDIO_INFO);
	}
	
	@Override
	public void notifySyncTimeChanged()
	{
		_vPlayer.notifySyncTimeChanged();
	}
}
