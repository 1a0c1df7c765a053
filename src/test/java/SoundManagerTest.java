import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundManagerTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	// The host never ends a sound here, so END_OF_MEDIA comes from a player of the test's own
	// that writes down the calls it gets
	static String endOfMedia(boolean loop) {
		final StringBuffer calls=new StringBuffer();
		// The proxy records each method name and returns null, which suits Player's void methods.
		Player player=(Player)Proxy.newProxyInstance(Player.class.getClassLoader(),new Class[] {Player.class},(p,m,a) -> {
			calls.append(m.getName()).append(' ');
			return null;
		});
		// play sets the looping state that playerUpdate reads.
		SoundManager.play(MathUtil.MUSIC,loop);
		new SoundManager().playerUpdate(player,PlayerListener.END_OF_MEDIA,null);
		return calls.toString();
	}

	// SoundManager keeps its players and their state to itself
	static Object field(String name) throws Exception {
		Field f=SoundManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void endOfMediaRestartsALoopAndStopsAPlayOnce() throws Exception {
		try {
			assertEquals("stop start ",endOfMedia(true));
			assertEquals("stop ",endOfMedia(false));
			// resumeAll restarts nothing while a callback runs
			assertFalse(((Boolean)field("updating")).booleanValue());
			// A player that is not in the cache follows the current sound's state
			SoundManager.cacheDisabled=false;
			SoundManager.prefetchSound(MathUtil.MUSIC);
			assertEquals("stop ",endOfMedia(false));
		} finally {
			SoundManager.stopAll();
			SoundManager.releaseAll();
			SoundManager.cacheDisabled=true;
		}
	}

	@Test
	public void playersNotFromTheCacheAreClosedWhenStopped() throws Exception {
		SoundManager.cacheDisabled=false;
		try {
			// A missing sound makes no player, and the cache goes on without it
			SoundManager.prefetchSound(1);
			SoundManager.play(MathUtil.MUSIC,true);
			Player first=(Player)field("currentPlayer");
			SoundManager.play(MathUtil.MUSIC,true);
			Player second=(Player)field("currentPlayer");
			SoundManager.stopAll();
			// Both players are closed, not only the current one.
			assertEquals(Player.CLOSED,first.getState());
			assertEquals(Player.CLOSED,second.getState());
		} finally {
			SoundManager.releaseAll();
			SoundManager.cacheDisabled=true;
		}
	}

	@Test
	public void volumeIsClamped() {
		int volume=SoundManager.volumeLevel;
		// 95 plus 10 clamps to 100, and 5 minus 10 clamps to 0.
		SoundManager.volumeLevel=95;
		SoundManager.adjustVolume(true);
		assertEquals(100,SoundManager.volumeLevel);
		SoundManager.volumeLevel=5;
		SoundManager.adjustVolume(false);
		assertEquals(0,SoundManager.volumeLevel);
		SoundManager.volumeLevel=volume;
	}

	@Test
	public void cachingKeepsOnePlayerPerSoundUntilReleased() {
		SoundManager.cacheDisabled=false;
		try {
			int loaded=MathUtil.soundsLoaded;
			SoundManager.prefetchSound(MathUtil.MUSIC);
			// A second prefetch of the same sound reuses its player.
			SoundManager.prefetchSound(MathUtil.MUSIC);
			assertEquals(loaded+1,MathUtil.soundsLoaded);
			SoundManager.releaseAll();
			// After releaseAll a new player is made.
			SoundManager.prefetchSound(MathUtil.MUSIC);
			assertEquals(loaded+2,MathUtil.soundsLoaded);
			SoundManager.releaseAll();
		} finally {
			SoundManager.cacheDisabled=true;
		}
	}
}
