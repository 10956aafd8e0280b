package welbetor;

/**
 * One entry of SoundPlayer's queue: 16-bit PCM with the presentation time of its first frame (µs), or, with a null
 * buffer, a format marker carrying trackInfo.
 */
class SoundPlayerBuffer
{
	byte[] buffer;
	long timeStamp;
	NewTrackInfo trackInfo=null;
	
	SoundPlayerBuffer(byte[] buffer,long timeStamp)
	{
		this.buffer=buffer;
		this.timeStamp=timeStamp;
	}
}
