/*
 * Drives the running game through its canvas as a user would: key presses, the Help and Back
 * commands, hiding and showing, and a turn to landscape, and it also checks line wrapping. Every
 * test shares the one game that Game.start launches and reads MathUtil's static state, so a test
 * sees whatever scene and settings earlier tests left behind. Whether the scene plays is judged by
 * sampling scene.time across a sleep.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ControlsTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		canvas=MathUtil.canvas;
	}

	/**
	 * runLoop adds the elapsed milliseconds to scene.time every 40 ms, but only in state 102 and
	 * unpaused, so 200 ms is enough to see it grow.
	 */
	static void assertTimeMoves(boolean moves) throws InterruptedException {
		int time=MathUtil.scene.time;
		Thread.sleep(200);
		assertEquals(moves,MathUtil.scene.time>time);
	}

	@Test
	public void keyPressesReachTheGame() throws Exception {
		int volume=SoundManager.volumeLevel=50;
		canvas.keyPressed(Canvas.KEY_POUND);
		// The press is handled on a posted thread as action 6, so the check waits until busy
		// clears.
		Game.idle();
		assertEquals(volume+10,SoundManager.volumeLevel);
		// A press while one is handled is dropped
		MathUtil.busy=true;
		// handleKey returns at once while busy is set, so nothing is posted and the volume stays
		// at 60.
		canvas.keyPressed(Canvas.KEY_POUND);
		MathUtil.busy=false;
		assertEquals(volume+10,SoundManager.volumeLevel);

		Scene scene=MathUtil.scene;
		// In state 102, FIRE posts action 7, which replays the scene; the replay shows as a
		// different Scene object, which the loop waits for for up to 2 s.
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		for (int i=0;i<100 && MathUtil.scene==scene;i++) Thread.sleep(20);
		assertNotSame(scene,MathUtil.scene);
	}

	@Test
	public void helpShowsItsTextAndBackReturns() throws Exception {
		canvas.commandAction(MathUtil.helpCommand,canvas);
		assertEquals(3,MathUtil.state);
		// The text starts at y 10 with no scroll, so its outline green must appear within the top
		// 30 rows.
		Image image=Image.createImage(canvas.getWidth(),canvas.getHeight());
		canvas.paint(image.getGraphics());
		assertTrue(SceneTest.colourIn(SceneTest.pixels(image),image.getWidth(),0x59c615,0,0,image.getWidth(),30));
		// State 3 is not 102, so runLoop leaves the scene's time alone while the text shows.
		assertTimeMoves(false);
		canvas.commandAction(MathUtil.backCommand,canvas);
		assertEquals(102,MathUtil.state);
		assertTimeMoves(true);
	}

	@Test
	public void hideAndShowPauseAndResume() throws Exception {
		canvas.hideNotify();
		assertTimeMoves(false);
		canvas.showNotify();
		assertTimeMoves(true);
	}

	@Test
	public void landscapeShowsTheMessageAndPauses() throws Exception {
		// The finally restores 176 by 220 so that later tests run in portrait, where canResume
		// allows play.
		canvas.sizeChanged(320,240);
		try {
			assertTimeMoves(false);
			Image image=Image.createImage(canvas.getWidth(),canvas.getHeight());
			// The first paint wraps the message, the next draws it
			canvas.paint(image.getGraphics());
			canvas.paint(image.getGraphics());
			int[] rgb=SceneTest.pixels(image);
			assertEquals(0,rgb[0]&0xffffff);
			assertTrue(SceneTest.colourIn(rgb,image.getWidth(),0x59c615,0,0,image.getWidth(),image.getHeight()));
		} finally {
			canvas.sizeChanged(176,220);
		}
		// resize sets busy and posts action 8, so this waits for that layout to finish before time
		// is checked.
		Game.idle();
		assertTimeMoves(true);
	}

	/**
	 * wrapText gives the characters, the line starts and the line lengths, which is how paintFrame
	 * indexes textLines; only the starts and lengths are kept here.
	 */
	static char[][] lines(String text, int width) {
		char[][] w=MathUtil.textRenderer.wrapText(text,width);
		return new char[][] {w[1],w[2]};
	}

	@Test
	public void wrapTextRules() {
		OutlinedText t=MathUtil.textRenderer;
		// For "ab\ncd" the first line starts at 0 with length 2, and the newline is skipped so the
		// second line starts at 3.
		assertArrayEquals(new char[][] {{0,3},{2,2}},lines("ab\ncd",1000));
		// A word wider than the line is split hard
		assertArrayEquals(new char[][] {{0,4,8},{4,4,2}},lines("aaaaaaaaaa",t.measureWidth("aaaa")+1));
		// The space at a break starts no line
		assertArrayEquals(new char[][] {{0,3},{2,2}},lines("ab cd",t.measureWidth("ab c")));
	}
}
