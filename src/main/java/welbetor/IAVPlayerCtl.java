package welbetor;

import p2pproxy.P2PSClient;

/**
 * What a track player may ask of the player that feeds it (P2PSMediaPlayer): the shared clock, the return of
 * frames to the source, and reports about the decoded streams.
 */
public interface IAVPlayerCtl
{
	/**
	 * The playback clock in microseconds (the audio clock), or -1 before it runs.
	 */
	long getSyncTime();
	/**
	 * Sets the clock; refused (false) while an audio track drives it.
	 */
	boolean setSyncTime(long time);
	void freeFrame(P2PSClient.DataItem item);
	void notifyVideoInfo(int width,int height,int darw,int dash);
	void notifyAudioInfo(int chnls,int sampleRate);
	void notifySyncTimeChanged();
}
