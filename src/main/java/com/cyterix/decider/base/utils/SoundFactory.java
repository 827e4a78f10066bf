/*
 * Keeps one MediaPlayer per string key, built from a resource id, and lets callers start, pause,
 * seek, set the volume of and release players by that key. Mute is checked before a player is
 * created or started. A null child id reads an app-wide flag in shared preferences; otherwise
 * StorageManager decides for that child. A key must go through preparePlayer before playAudio,
 * replay, seekTo or setVolume have any effect, and release frees the player and forgets the key.
 */
package com.cyterix.decider.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.cyterix.decider.base.config.StorageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that keeps media players by key.
 */
public class SoundFactory {

	private SoundFactory(Context context) {
		mContext = context;
	}

	/**
	 * creates the singleton on first call and returns it afterwards
	 */
	public static SoundFactory getInstance(Context context) {
		// Only the first caller's context is stored; contexts passed on later calls are ignored.
		if (instance == null) {
			instance = new SoundFactory(context);
		}
		return instance;
	}

	public boolean isMute(String childId) {
		boolean result = false;
		// A null child id selects the app-wide flag, which is false when it was never set.
		if (childId == null) {
			SharedPreferences spSoundFactory = mContext
					.getSharedPreferences("pref.sound.factory",
							Context.MODE_PRIVATE);
			result = spSoundFactory.getBoolean("isMute", false);
		} else {
			result = StorageManager.getInstance(mContext).isMute(childId);
		}
		return result;
	}

	public void setIsMute(boolean isMute) {
		SharedPreferences spSoundFactory = mContext.getSharedPreferences(
				"pref.sound.factory", Context.MODE_PRIVATE);
		SharedPreferences.Editor spSoundFactoryEditor = spSoundFactory.edit();
		// Writes only the app-wide flag and leaves per-child mute in StorageManager as it is;
		// commit writes at once.
		spSoundFactoryEditor.putBoolean("isMute", isMute);
		spSoundFactoryEditor.commit();
	}

	/**
	 * prepares the player, sets listener to decide whether player needs to be
	 * started or not, when it becomes prepared. reuses if already same data is
	 * prepared
	 */
	public synchronized void preparePlayer(String strDataPath,
			int nDrawableResId, boolean autoPlayOnPrepared, String childId) {
		MediaPlayer player = mapPlayers.get(strDataPath);
		// When muted, nothing is created or stored, so later playAudio calls for this key find no
		// player.
		if (this.isMute(childId)) {
			return;
		}
		// An existing player for the key is reused, so a different resource id passed for the same
		// key is ignored.
		if (player == null) {
			// MediaPlayer.create returns a player that is already prepared, so it can be started
			// right away.
			player = MediaPlayer.create(mContext, nDrawableResId);
			player.setOnPreparedListener(new MediaPreparedListener(
					autoPlayOnPrepared, strDataPath, childId));
			if (autoPlayOnPrepared) {
				player.start();
			}
		}
		mapPlayers.put(strDataPath, player);
	}

	/**
	 * same as {@link #preparePlayer(String, int, boolean, String)} without invoking
	 * player
	 */
	public synchronized void preparePlayer(String strDataPath,
			int nDrawableResId, String childId) {
		preparePlayer(strDataPath, nDrawableResId, false, childId);
	}

	public void playAudio(String strDataPath, String childId) {
		if (this.isMute(childId)) {
			return;
		}
		MediaPlayer player = mapPlayers.get(strDataPath);
		if (player != null)
			player.start();
	}

	public void pause(String strDataPath) {
		MediaPlayer player = mapPlayers.get(strDataPath);
		if (player != null)
			if (player.isPlaying())
				player.pause();
	}

	public void pauseAllAudios() {
		for (Map.Entry<String, MediaPlayer> entry : mapPlayers.entrySet()) {
			if (entry.getValue() != null && entry.getValue().isPlaying())
				entry.getValue().pause();
		}
	}

	public void replay(String strDataPath, String childId) {
		if (this.isMute(childId)) {
			return;
		}
		MediaPlayer player = mapPlayers.get(strDataPath);
		if (player != null) {
			// A playing clip restarts from the beginning; one that is not playing simply starts
			// from its current position.
			if (player.isPlaying()) {
				player.pause();
				player.seekTo(0);
				player.start();
			} else {
				player.start();
			}

		}
	}

	public boolean isPlaying(String strDataPath) {
		MediaPlayer player = mapPlayers.get(strDataPath);
		if (player != null) {
			return player.isPlaying();
		}
		return false;
	}

	public void seekTo(String strDataPath, int nNewPosition) {
		MediaPlayer player = mapPlayers.get(strDataPath);
		if (player != null) {
			player.seekTo(nNewPosition);
		}
	}

	public void setVolumetoAll(float nVol) {
		// The same value is set for the left and right channels; MediaPlayer volumes run from 0.0
		// to 1.0.
		for (Map.Entry<String, MediaPlayer> entry : mapPlayers.entrySet()) {
			if (entry.getValue() != null)
				entry.getValue().setVolume(nVol, nVol);
		}
	}

	public void setVolume(String strDataPath, float nVol) {
		MediaPlayer player = mapPlayers.get(strDataPath);
		if (player != null) {
			player.setVolume(nVol, nVol);
		}
	}

	/**
	 * The key is removed after release, so the next preparePlayer for it builds a new player.
	 */
	public void release(String strDataPath) {
		MediaPlayer player = mapPlayers.get(strDataPath);
		if (player != null) {
			player.release();
		}
		mapPlayers.remove(strDataPath);
	}

	private class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
		private boolean autoPlayOnPrepared = false;
		private String key;
		private String childId;

		public MediaPreparedListener(boolean autoPlayOnPrepared, String key,
				String childId) {
			this.autoPlayOnPrepared = autoPlayOnPrepared;
			this.key = key;
			this.childId = childId;
		}

		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			// Goes through playAudio, so mute is checked again at the moment the callback fires.
			if (autoPlayOnPrepared) {
				SoundFactory.this.playAudio(key, childId);
			}
		}
	}

	public interface SoundFactoryCallBack {
		void onPrepareComplete(String strDataPath);
	}

	private HashMap<String, MediaPlayer> mapPlayers = new HashMap<String, MediaPlayer>();
	private Context mContext;
	private static SoundFactory instance;
	private MediaPlayer.OnPreparedListener onMediaPrepare = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {

		}

	};

}
