import static org.junit.Assert.assertEquals;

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
		Player player=(Player)Proxy.newProxyInstance(Player.class.getClassLoader(),new Class[] {Player.class},(p,m,a) -> {
			calls.append(m.getName()).append(' ');
			return null;
		});
		SoundManager.play(MathUtil.MUSIC,loop);
		new SoundManager().playerUpdate(player,PlayerListener.END_OF_MEDIA,null);
		return calls.toString();
	}

	@Test
	public void endOfMediaRestartsALoopAndStopsAPlayOnce() {
		try {
			assertEquals("stop start ",endOfMedia(true));
			assertEquals("stop ",endOfMedia(false));
		} finally {
			SoundManager.stopAll();
		}
	}

	@Test
	public void volumeIsClamped() {
		int volume=SoundManager.volumeLevel;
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
			SoundManager.prefetchSound(MathUtil.MUSIC);
			assertEquals(loaded+1,MathUtil.soundsLoaded);
			SoundManager.releaseAll();
			SoundManager.prefetchSound(MathUtil.MUSIC);
			assertEquals(loaded+2,MathUtil.soundsLoaded);
			SoundManager.releaseAll();
		} finally {
			SoundManager.cacheDisabled=true;
		}
	}
}
