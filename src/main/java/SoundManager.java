/*
 * Plays one clip at a time. Clips loaded by load are mapped from game events through eventSound to
 * slots, and each slot holds bytes, a loop count and a Player created on first use. playEvent
 * offsets the event by slotOffset, stops any other active clip, then creates or reuses the Player
 * and starts it. A clip whose Player cannot be created or started has its data dropped, so later
 * requests skip it. load must run first, because it allocates every array the other methods index.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
	/**
	 * Volume options 1 to 3 map to these levels; option 0 turns sound off.
	 */
	public static final byte[] volumeLevels = { 15, 35, 70 };

	private static final String[] mimeSubtypes = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf",
			"amr", "amr-wb" };

	/**
	 * Starts above every level, so getVolumeIndex returns 0 until setSoundOption picks one.
	 */
	private static int volume = 100;

	public static boolean enabled = true;

	public static int slotOffset;

	private static int[] eventSound;

	private static int[] loopCounts;

	private static Object[] soundData;

	private static Player[] players;

	private static int[] slotState;

	private static int currentSound = -1;

	public static final int getVolumeIndex() {
		if (!enabled)
			return 0;
		// Returns the first option whose level is at least the volume; 35 gives option 2.
		for (int i = 0; i < volumeLevels.length; i++) {
			if (volume <= volumeLevels[i])
				return i + 1;
		}
		return 0;
	}

	public static final void setSoundOption(int option) {
		if (option == 0) {
			if (enabled) {
				enabled = false;
				stopCurrent();
			}
			return;
		}
		enabled = true;
		volume = volumeLevels[option - 1];
		if (currentSound >= 0)
			applyVolume(currentSound, volume);
	}

	public static final boolean isPlaying(int event) {
		if (currentSound >= 0 && eventSound[event] == currentSound)
			return true;
		else
			return false;
	}

	public static final void playEvent(int sound) {
		if (!enabled) {
			return;
		}
		// The event is offset by slotOffset here but not in isPlaying.
		sound += slotOffset;
		sound = eventSound[sound];
		if (soundData[sound] == null)
			return;
		if (currentSound >= 0 && sound != currentSound)
			stopCurrent();
		Player newPlayer;
		if ((newPlayer = createPlayer(sound)) == null) {
			soundData[sound] = null;
			return;
		}
		// Pauses 150 ms before and after starting; stopCurrent pauses the same length.
		try {
			Thread.sleep(150L);
		} catch (Exception e) {
		}
		applyVolume(sound, volume);
		try {
			newPlayer.prefetch();
		} catch (Exception e2) {
		}
		try {
			newPlayer.start();
		} catch (Exception e3) {
			releasePlayer(sound);
			soundData[sound] = null;
			return;
		}
		currentSound = sound;
		try {
			Thread.sleep(150L);
		} catch (Exception e4) {
		}
	}

	private static Player createPlayer(int sound) {
		if (players[sound] != null)
			return players[sound];
		Player newPlayer = null;
		byte[] data = (byte[]) soundData[sound];
		try {
			// The last byte of each clip picks the MIME subtype and is left out of the stream.
			newPlayer = Manager.createPlayer(new ByteArrayInputStream(data, 0, data.length - 1),
					new StringBuffer().append("audio/").append(mimeSubtypes[data[data.length - 1]]).toString());
			newPlayer.realize();
			newPlayer.setLoopCount(loopCounts[sound]);
			players[sound] = newPlayer;
			applyVolume(sound, volume);
		} catch (Exception m) {
			if (newPlayer != null) {
				try {
					newPlayer.close();
				} catch (Exception E) {
				}
				newPlayer = null;
			}
		}
		return newPlayer;
	}

	public static final void stopCurrent() {
		if (currentSound < 0) {
			return;
		}
		releasePlayer(currentSound);
		currentSound = -1;
		try {
			Thread.sleep(150L);
		} catch (Exception e) {
		}
	}

	private static void releasePlayer(int sound) {
		Player p;
		if ((p = players[sound]) == null)
			return;
		// Each step is guarded separately, so a failing stop still lets deallocate and close run.
		try {
			p.stop();
		} catch (Exception e) {
		}
		try {
			p.deallocate();
		} catch (Exception e2) {
		}
		try {
			p.close();
		} catch (Exception ex) {
		}
		players[sound] = null;
		slotState[sound] = -1;
	}

	private static void applyVolume(int sound, int level) {
		Player p = players[sound];
		VolumeControl vc;
		if ((vc = (VolumeControl) p.getControl("VolumeControl")) != null)
			vc.setLevel(level);
	}

	public final void playerUpdate(Player arg0, String arg1, Object arg2) {
	}

	public static final void load(DataInputStream dis) throws IOException {
		eventSound = new int[8];
		short n;
		soundData = new Object[(n = dis.readShort()) + 1];
		loopCounts = new int[n + 1];
		slotState = new int[n + 1];
		players = new Player[n + 1];
		for (int i = 1; i <= n; i++) {
			dis.readByte();
			// One extra byte per clip holds the type read by createPlayer.
			byte[] data = new byte[dis.readShort() + 1];
			dis.readFully(data);
			soundData[i] = data;
			loopCounts[i] = 1;
			slotState[i] = -1;
			int eventCount = dis.readShort();
			while (eventCount-- > 0) {
				byte eventId = dis.readByte();
				eventSound[eventId] = i;
				// Events 0 to 5 make the clip loop forever (-1); others play it once.
				loopCounts[i] = (eventId < 0 || eventId > 5) ? 1 : -1;
			}
			dis.readShort();
		}
	}
}
