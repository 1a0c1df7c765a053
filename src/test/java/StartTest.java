/*
 * Starts the game, checks that the HELP setting holds several lines, and checks that the scene's
 * time grows over 300 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsReadsSettingsAndPlaysTheScene() throws Exception {
		Game.start();
		assertTrue(((String)COD6.settings.get("HELP")).indexOf('\n')>0);
		assertEquals(102,MathUtil.state);
		int time=MathUtil.scene.time;
		Thread.sleep(300);
		assertTrue(MathUtil.scene.time>time);
	}
}
