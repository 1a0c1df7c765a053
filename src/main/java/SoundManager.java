/*
 * Plays sounds through Mobile Media API players, with one current player at a time. When
 * cacheDisabled is false, prefetchSound keeps prepared players in playersById keyed by Integer
 * resource id. stateById then holds one of three marker objects (stopped, looping, play once),
 * compared by identity, and currentPlayer and currentState hold the same for the sound playing
 * now. play stops the current sound, reuses a cached player or creates one, records its state and
 * starts it. Each player's listener restarts looping sounds at end of media, and resumeAll
 * restarts any sound marked as playing.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
	public static boolean soundEnabled=true;
	public static boolean vibrateEnabled=true;//Enable phone vibration

	private static final Object stoppedToken=new Object();
	private static final Object loopToken=new Object();
	private static final Object playOnceToken=new Object();
	private static Hashtable stateById=null;
	private static Hashtable playersById=null;
	private static Player currentPlayer=null;
	private static Object currentState=null;

	/**
	 * Set while playerUpdate runs, so resumeAll does not start players the listener is handling.
	 */
	private static volatile boolean updating=false;

	private static long lastPlayTime;

	/**
	 * Sound volume: 0..100 or -1 if not supported.
	 */
	public static int volumeLevel=70;

	/**
	 * Sound caching can be enabled if player is reused without new resource
	 * opening/closing.
	 */
	public static boolean cacheDisabled=true;

	/**
	 * Stop all sounds.
	 */
	public static void stopAll() {
		if (playersById!=null) {
			Enumeration e=playersById.keys();
			while(e.hasMoreElements()) {
				Object id=e.nextElement();
				stopPlayer(id,(Player)playersById.get(id));
			}
		}
		// The current player may be one that is not in the cache; this also clears it
		stopCurrent();
	}

	private static Object findIdOf(Player player) {
		// contains checks values, so a player outside the cache returns null without a key scan.
		if (player==null || playersById==null || !playersById.contains(player)) return null;

		Enumeration e=playersById.keys();
		Object id=null;
		while(e.hasMoreElements()) {
			id=e.nextElement();
			if (playersById.get(id)==player) break;
		}

		return id;
	}

	private static void stopPlayer(Object id, Player player) {
		if (player==null) return;

		try {
			player.stop();
		} catch (Exception e) {
		}
		// With caching off, or outside the cache, a stopped player is never reused, so its
		// resources are released at once.
		if (cacheDisabled || findIdOf(player)==null) player.close();
		if (id!=null) stateById.put(id,stoppedToken);
	}

	private static void setStateFor(int sound, Object state) {
		if (playersById==null) return;
		Integer id=new Integer(sound);
		// Records a state even for an id with no cached player, while resumeAll only walks ids
		// that have a player.
		stateById.put(id,state);
	}

	/**
	 * Vibrate phone. Can be disabled using SoundManager.vibrateEnabled=false
	 */
	public static void vibrate() {
		if (!vibrateEnabled) return;
		MathUtil.display.vibrate(800);
	}

	/**
	 * Release all player resources.
	 */
	public static void releaseAll() {
		// The current player is forgotten here but not stopped or closed.
		currentPlayer=null;
		if (cacheDisabled) return;
		if (playersById==null) return;

		Enumeration e=playersById.keys();
		while(e.hasMoreElements()) {
			Integer id=(Integer)e.nextElement();
			if (id.intValue()==0) continue;

			stateById.remove(id);
			Player player=(Player)playersById.remove(id);
			if (player!=null) player.close();
		}

		playersById=null;
		stateById=null;
	}

	public static void resumeAll() {
		if (updating) return;
		// Runs at most once per two seconds: if the last run was at 0 ms, a call at 1500 ms
		// returns and one at 2100 ms proceeds. Only this method updates lastPlayTime.
		if (System.currentTimeMillis()-lastPlayTime<2000) return;

		if (playersById!=null) {
			Enumeration e=playersById.keys();
			while(e.hasMoreElements()) {
				Object id=e.nextElement();
				Object state=stateById.get(id);
				Player player;
				if ((player=(Player)playersById.get(id))!=null && (state==playOnceToken || state==loopToken) && player.getState()!=Player.STARTED) {
					try {
						player.start();
					} catch (Exception e2) {
					}
				}
			}
		} else {
			// Without a cache only the current player can be restarted.
			if (currentPlayer!=null && (currentState==loopToken || currentState==playOnceToken) && currentPlayer.getState()!=Player.STARTED) {
				try {
					currentPlayer.start();
				} catch (Exception e2) {
				}
			}
		}

		lastPlayTime=System.currentTimeMillis();
	}

	public static void prefetchSound(int resource) {
		if (cacheDisabled) return;
		if (resource==0) return;
		if (playersById==null) {
			playersById=new Hashtable();
			stateById=new Hashtable();
		}
		Integer id=new Integer(resource);
		// An id already cached is skipped, so MathUtil hears of each sound once.
		if (playersById.get(id)==null) {
			Player player=createPlayer(resource);
			// A sound that cannot be opened has no player to keep
			if (player==null) return;
			try {
				player.prefetch();
			} catch (Exception e) {
			}
			playersById.put(id,player);
			stateById.put(id,stoppedToken);
			MathUtil.notifySoundLoaded(resource);
		}
	}

	private static Player createPlayer(int resource) {
		DataInputStream soundStream=null;
		Player player=null;
		String mime;
		// The masked high bits pick the type: 0x0B000005 masks to 11<<24 and opens as MIDI, 10<<24
		// opens as MPEG, and anything else opens as WAV.
		int kind=resource&0x1f000000;
		if (kind==(11<<24)) {
			mime="audio/midi";
		} else if (kind==(10<<24)) {
			mime="audio/mpeg";
		} else {
			mime="audio/x-wav";
		}

		try {
			soundStream=MathUtil.openSound(resource);
			player=Manager.createPlayer(soundStream,mime);
			// One listener a player, however often it is played
			player.addPlayerListener(new SoundManager());
			// Controls are only available once a player is realized, so it is realized before the
			// VolumeControl lookup, and a level of -1 skips this step.
			if (volumeLevel>-1) {
				player.realize();
				VolumeControl volumeControl=(VolumeControl)player.getControl("VolumeControl");
				if (volumeControl!=null) volumeControl.setLevel(volumeLevel);
			}
		} catch (Exception e) {
		}

		return player;
	}

	/**
	 * Play sound.
	 */
	public static void play(int resource, boolean loop) {
		if (!soundEnabled || resource==0) return;

		// Stopping first keeps at most one sound current.
		stopCurrent();
		Player player=null;
		if (!cacheDisabled && playersById!=null) {
			Integer id=new Integer(resource);
			player=(Player)playersById.get(id);
		}

		if (player==null) {
			player=createPlayer(resource);
		}

		if (MathUtil.soundMuted) {
			// A muted sound is stopped at once, an uncached player is also closed, and the current
			// fields stay cleared.
			stopPlayer(null,player);
			return;
		}

		currentPlayer=player;
		try {
			// The state is stored before start, so an end-of-media event finds it.
			if (loop) {
				setStateFor(resource,loopToken);
				currentState=loopToken;
			} else {
				setStateFor(resource,playOnceToken);
				currentState=playOnceToken;
			}

			player.start();
		} catch (Exception e) {
		}
	}

	public final void playerUpdate(Player player, String event, Object obj) {
		updating=true;
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			try {
				player.stop();
				// A player outside the cache follows the current sound's state
				Object id=findIdOf(player);
				if (id!=null) {
					// Example: a cached loop sound reaching its end keeps loopToken and falls
					// through to start again, while a play-once sound is marked stopped.
					if (stateById.get(id)!=loopToken) {// Play once
						stateById.put(id,stoppedToken);
						if (player==currentPlayer) currentState=stoppedToken;
						updating=false;
						return;
					}
				} else if (currentState!=loopToken) {// Play once
					currentState=stoppedToken;
					updating=false;
					return;
				}

				player.start();
			}catch (Exception e) {
			}
		}
		updating=false;
	}

	public static void adjustVolume(boolean louder) {
		if (volumeLevel<=-1) return;
		if (louder) {
			// Steps of 10 are clamped to 0..100, so 95 louder gives 100 and 5 softer gives 0.
			volumeLevel+=10;
			if (volumeLevel>100) volumeLevel=100;
		} else {
			volumeLevel-=10;
			if (volumeLevel<0) volumeLevel=0;
		}

		try {
			VolumeControl volumeControl;
			// Only the current player changes now, and others get the level when createPlayer
			// builds them.
			if (currentPlayer!=null && (volumeControl=(VolumeControl)currentPlayer.getControl("VolumeControl"))!=null) {
				volumeControl.setLevel(volumeLevel);
			}
		} catch (Exception e) {
		}
	}

	public static void stopCurrent() {
		// With caching on, a cached player is stopped but kept for reuse with its entry marked
		// stopped, while an uncached one is also closed.
		stopPlayer(findIdOf(currentPlayer),currentPlayer);
		currentState=null;
		currentPlayer=null;
	}
}
