/*
 * Plays one MIDI track at a time from the app's resources through the single static player. Each
 * play method stops the current track, builds a new player with createPlayer, starts it and sets a
 * volume when the device offers a VolumeControl. Any exception is swallowed, so a missing resource
 * just leaves no music. init must run first, since createPlayer uses the stored MIDlet and
 * attaches the shared listener, which closes each player once it stops or finishes. soundEnabled
 * gates only the play methods.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class MusicPlayer
implements PlayerListener
{
	/**
	 * The track now playing, or null once its player has stopped or ended.
	 */
	private static Player player = null;
	private static MIDlet midlet;
	private static MusicPlayer listener;
	private static boolean soundEnabled = true;

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		// Disabling stops the current track; enabling starts nothing by itself.
		if (!(enabled))
			if (player != null)
				try {
					player.stop();
				}
		catch (Exception e) {
		}
	}

	public static void init(MIDlet midlet)
	{
		MusicPlayer.midlet = midlet;
		listener = new MusicPlayer();
	}

	public static Player createPlayer(String name) throws Exception {
		// The resource path is resolved through the MIDlet's class and decoded as audio/midi.
		Player player = Manager.createPlayer(MusicPlayer.midlet.getClass().getResourceAsStream(name), "audio/midi");
		player.addPlayerListener(listener);
		return player;
	}

	public static void noOpGoto() {
	}

	public static void noOpTry() {
	}

	public static void playCrash() {
		if (soundEnabled)
			try {
				// Stopping the old player lets the listener close it when its STOPPED event
				// arrives.
				Player current = player;
				if (current != null) {
					current.stop();
				}
				player = createPlayer("crash.mid");
				// The crash track plays 40 times in total.
				player.setLoopCount(40);
				player.start();
				VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
				if (control != null)
					control.setLevel(60);
			}
		catch (Exception e) {
		}
	}

	public static void playDrive()
	{
		if (soundEnabled)
			try {
				Player current = player;
				if (current != null) {
					current.stop();
				}
				player = createPlayer("drive.mid");
				// A loop count of -1 repeats until stopped.
				player.setLoopCount(-1);
				player.start();
				VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
				if (control != null)
					control.setLevel(60);
			}
		catch (Exception e) {
		}
	}

	public static void noOpNew() {
	}

	public static void noOpDo() {
	}

	public static void playLoser() {
		if (soundEnabled)
			try {
				Player current = player;
				if (current != null) {
					current.stop();
				}
				player = createPlayer("loser.mid");
				// No loop count is set, so this track plays once.
				player.start();
				VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
				if (control != null)
					control.setLevel(80);
			} catch (Exception e) {
			}
	}

	public static void noOpChar() {
	}

	public static void playTitle() {
		if (soundEnabled)
			try {
				Player current = player;
				if (current != null) {
					current.stop();
				}
				player = createPlayer("title.mid");
				player.setLoopCount(-1);
				player.start();
				VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
				if (control != null)
					control.setLevel(80);
			} catch (Exception e) {
			}
	}

	public static void playWinner() {
		if (soundEnabled)
			try {
				Player current = player;
				if (current != null) {
					current.stop();
				}
				player = createPlayer("winner.mid");
				player.start();
				VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
				if (control != null)
					control.setLevel(80);
			}
		catch (Exception e) {
		}
	}

	/**
	 * The MMAPI callback for every attached player; events are matched by reference against the
	 * PlayerListener constants.
	 */
	public void playerUpdate(Player player, String event, Object data) {
		handlePlayerEvent(player, event, data);
	}

	public static void stopMusic() {
		if (player != null)
			try {
				player.stop();
			}
		catch (Exception e) {
		}
	}

	public static void stopPlayback()
	{
		stopMusic();
	}

	private void handlePlayerEvent(Player player, String event, Object data) {
		// The stopped player is closed; the static is cleared only if it still refers to it, so a
		// replacement track that is already started is left alone.
		if (((event == PlayerListener.END_OF_MEDIA) && (player.getState() != Player.STARTED))
				|| (event == PlayerListener.STOPPED)) {
			if (player == MusicPlayer.player)
				MusicPlayer.player = null;
			player.close();
		}
	}
}
