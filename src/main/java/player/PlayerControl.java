package player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

/**
 * The playback of other apps' media while the app is in front: when the app comes to the front it asks them to
 * pause by taking the audio focus, and when it goes to the back it lets them resume by giving the focus up
 */
public final class PlayerControl {

	private static AudioFocusRequest focusRequest;

	private PlayerControl() {
	}

	/**
	 * Whether the device takes audio focus requests (Android 8 on)
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * Whether a call or a ringing phone holds the audio, so that the focus is not to be taken
	 */
	public static boolean isLocked() {
		return audioManager().getMode() != AudioManager.MODE_NORMAL;
	}

	/**
	 * Lets other players resume: gives the audio focus up
	 */
	public static void resume() {
		if (focusRequest != null) {
			audioManager().abandonAudioFocusRequest(focusRequest);
		}
	}

	/**
	 * Asks other players to pause: takes the audio focus for a while
	 */
	public static void pause() {
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
					.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
							.build())
					.build();
		}
		audioManager().requestAudioFocus(focusRequest);
	}

	/**
	 * Where focus requests are not taken or a call holds the audio: lets other players play, giving up any
	 * focus the app holds, or, outside a call, asks them to pause through the older focus call
	 */
	@SuppressWarnings("deprecation")
	public static void setPlaying(boolean othersPlaying) {
		AudioManager audioManager = audioManager();
		if (othersPlaying) {
			if (isSupported()) {
				resume();
			}
			audioManager.abandonAudioFocus(null);
		} else if (!isLocked()) {
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
	}

	private static AudioManager audioManager() {
		return (AudioManager) EyeGuideCFApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
	}
}
