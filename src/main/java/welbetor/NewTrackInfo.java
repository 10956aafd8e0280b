package welbetor;

/**
 * The PCM format SoundPlayer builds its AudioTrack for: channel mask, sample rate and channel count.
 */
class NewTrackInfo
{
	int chnlCfg;
	int sampleRate;
	int chnls;
}
