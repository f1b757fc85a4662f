/*
 * Loads four sync sounds into a SoundPool and plays the one that matches a SyncEvent's status and
 * outcome. toSoundKey packs each pair into one integer, and the same key is used to fill the map
 * in the constructor and to look it up in play. Pairs without a loaded sound are skipped silently.
 * release frees the pool and nulls it, so play must not be called afterwards.
 */
package app.sound;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import app.galnezo.MeasurementStatus;
import app.galnezo.SyncEvent;
import app.galnezo.SyncEvent.SyncOutcome;
import app.resources.SyncStatusResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;

public class SoundPlayer {
	private SoundPool soundPool = null;
	
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> soundIds = new HashMap<>();
	
	private final Logger logger = LoggerFactory.getLogger(SoundPlayer.class);
	
	public SoundPlayer(Context context) {
		// At most two sounds play at once, on the music stream.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		
		soundIds.put(toSoundKey(MeasurementStatus.FOUND, SyncOutcome.IN_PROGRESS), soundPool.load(context, SyncStatusResources.logger_found, 1));
		soundIds.put(toSoundKey(MeasurementStatus.LOGGER_FINISHED, SyncOutcome.NOT_FOUND), soundPool.load(context, SyncStatusResources.logger_not_found, 1));
		soundIds.put(toSoundKey(MeasurementStatus.LOGGER_FINISHED, SyncOutcome.SUCCESSFUL), soundPool.load(context, SyncStatusResources.sync_completed, 1));
		soundIds.put(toSoundKey(MeasurementStatus.LOGGER_FINISHED, SyncOutcome.ERROR_WHILE_SYNCHRONIZING), soundPool.load(context, SyncStatusResources.sync_failed, 1));
		
	}
	
	// Packs progress and result ordinals into a single map key
	private Integer toSoundKey(MeasurementStatus syncProgress, SyncOutcome syncResult) {
		// If either half is null there is no key, and play returns silently.
		if (syncProgress == null || syncResult == null) {
			return null;
		}
		
		if (syncProgress.ordinal() > 0xffff) {
			logger.error("wrong syncProgress ordinal {}", syncProgress.ordinal());
		}
		
		if (syncResult.ordinal() > 0xffff) {
			logger.error("wrong syncResult ordinal {}", syncResult.ordinal());
		}
		
		// The key is 0xffff*status + outcome, so ordinals 3 and 1 give 196605 + 1 = 196606; the
		// range checks above only log.
		return 0xffff * syncProgress.ordinal() + syncResult.ordinal();
	}
	
	public void play(SyncEvent event) {
		final Integer syncEventHashCode = toSoundKey(event.getStatus(), event.getOutcome());
		
		if (syncEventHashCode == null) {
			return;
		}
		
		final Integer sampleId = soundIds.get(syncEventHashCode);
		
		if (sampleId == null) {
			return;
		}
		
		// The key is logged in hexadecimal.
		logger.info("playing sound for hash code {}", String.format("%X", syncEventHashCode));
		
		// Plays at 0.99 volume on both channels, priority 0, no loop and normal rate.
		soundPool.play(sampleId, 0.99f, 0.99f, 0, 0, 1);
	}
	
	public void release() {
		soundPool.release();
		soundPool = null;
	}
}
