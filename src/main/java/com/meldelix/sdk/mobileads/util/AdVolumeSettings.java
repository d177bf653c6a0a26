package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Sets the music volume while an ad plays and puts the previous volume back afterwards.
 */
public class AdVolumeSettings
{
	/** The audio manager, null when there is none. */
	private final AudioManager mAudioManager;

	/** The volume before setDesiredVolume, or -1 when there is none to restore. */
	private int mPreviousVolume = -1;

	public AdVolumeSettings(Context context)
	{
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Set the music volume.
	 *
	 * @param volume The volume, 0 to 1 of the stream's maximum.
	 */
	public void setDesiredVolume(float volume)
	{
		if(mAudioManager == null)
			return;
		if(mPreviousVolume < 0)
			mPreviousVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float clampedVolume = Math.max(0f, Math.min(1f, volume));
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(clampedVolume * max), 0);
	}

	/**
	 * Put back the volume from before setDesiredVolume, once.
	 */
	public void restoreVolume()
	{
		if((mAudioManager == null) || (mPreviousVolume < 0))
			return;
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mPreviousVolume, 0);
		mPreviousVolume = -1;
	}
}
