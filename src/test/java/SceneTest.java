/*
 * Checks the shipped scene's picture at a set time, Layer's keyframe search and its 22.10
 * progress, and AnimationPlayer's timing, reverse, skipping, bounds, tag search and mirroring
 * against set 0. The helpers read painted pixels in row-major order and ignore alpha.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		// The players below read MathUtil's tables for set 0 directly, so these must be loaded
		// first; a later call returns early.
		MathUtil.loadAnimation(0,0);
	}

	static int[] pixels(Image image) {
		int[] rgb=new int[image.getWidth()*image.getHeight()];
		image.getRGB(rgb,0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
		return rgb;
	}

	/**
	 * Scans the half-open box from x0, y0 up to x1, y1 for the colour with its alpha masked off.
	 */
	static boolean colourIn(int[] rgb, int width, int colour, int x0, int y0, int x1, int y1) {
		for (int y=y0;y<y1;y++) for (int x=x0;x<x1;x++) if ((rgb[y*width+x]&0xffffff)==colour) return true;
		return false;
	}

	@Test
	public void theShippedScenePlaysItsActorAndText() throws Exception {
		// Paused, runLoop cannot move the time set by hand below; resume in the finally restarts
		// it.
		MathUtil.setPaused(true);
		try {
			MathUtil.load(true);
			// Half way between the actor's (30, 120) and (146, 120); two thirds into the text's move
			// from (10, 10) to (20, 30)
			MathUtil.scene.time=2000;
			MathUtil.scene.update();
			Image image=Image.createImage(176,220);
			MathUtil.paintFrame(image.getGraphics());
			int[] rgb=pixels(image);
			// The red body sits 12 px above the actor's feet, 2 px right of its left edge
			assertEquals(0xE03020,rgb[114*176+88]&0xffffff);
			// Green in this box but none in the top 20 rows shows the text has left its start at
			// (10, 10).
			assertTrue(colourIn(rgb,176,0x59c615,16,23,120,45));
			assertFalse(colourIn(rgb,176,0x59c615,0,0,176,20));
		} finally {
			MathUtil.resume();
		}
	}

	static Keyframe at(int time) {
		Keyframe k=new Keyframe();
		k.time=time;
		return k;
	}

	@Test
	public void keyframeSearchAndProgress() {
		Keyframe[] k= {at(100),at(200),at(200)};
		// Before the first keyframe there is no previous one, and the next is the first.
		Layer.findSurrounding(50,k);
		assertNull(Layer.prev);
		assertSame(k[0],Layer.next);
		Layer.findSurrounding(150,k);
		assertSame(k[0],Layer.prev);
		assertSame(k[1],Layer.next);
		// 150 lies half way from 100 to 200, which gives 512 in 22.10 fixed point, where 1024 is
		// the whole step.
		assertEquals(512,Layer.getProgress(150,k[0],k[1]));
		Layer.findSurrounding(200,k);
		assertEquals(1024,Layer.getProgress(200,Layer.prev,Layer.next));
		// Past the last keyframe, prev and next are both that last one.
		Layer.findSurrounding(250,k);
		assertSame(k[2],Layer.prev);
		assertSame(k[2],Layer.next);
		// Equal times give no progress instead of a division by zero
		assertEquals(0,Layer.getProgress(200,k[1],k[2]));
	}

	// The shipped set's sequence 0 has frames of 200, 100 and 200 ms: frame 1 has an arm on the
	// right, frame 2 on the left
	static AnimationPlayer player(boolean looping, int flags) {
		AnimationPlayer p=new AnimationPlayer();
		p.setSequence(0,looping,flags);
		return p;
	}

	static int frame(AnimationPlayer p) {
		p.computeBounds();
		// Frame 2's arm pushes the left edge to -12 and frame 1's pushes the right edge to 12;
		// otherwise the frame is frame 0.
		return p.bounds[0]==-12 ? 2 : p.bounds[2]==12 ? 1 : 0;
	}

	@Test
	public void advanceCrossesFramesWrapsAndClamps() {
		AnimationPlayer p=player(false,0);
		// 350 ms is 200 in frame 0, 100 in frame 1 and 50 into frame 2, so the sequence has not
		// ended.
		assertFalse(p.advance(350));
		assertEquals(2,frame(p));
		assertFalse(p.isFinished());
		// 1000 ms more passes the 500 ms end; a non-looping player stops on its last frame and
		// returns true.
		assertTrue(p.advance(1000));
		assertTrue(p.isFinished());
		assertEquals(2,frame(p));

		p=player(true,0);
		// Looping, 520 ms wraps 20 ms into frame 0; 190 more makes 210, inside frame 1.
		assertFalse(p.advance(520));
		assertEquals(0,frame(p));
		p.advance(190);
		assertEquals(1,frame(p));
		assertFalse(p.isFinished());
	}

	@Test
	public void reverseTurnsBackWhereItStands() {
		AnimationPlayer p=player(false,0);
		p.advance(350);
		// From 50 ms into frame 2, 100 ms backwards ends 50 ms from the end of frame 1; 300 more
		// runs past the start of frame 0 and finishes there.
		p.reverse();
		p.advance(100);
		assertEquals(1,frame(p));
		assertTrue(p.advance(300));
		assertEquals(0,frame(p));
		assertTrue(p.isFinished());
	}

	@Test
	public void skipFramesGoesToTheFrame() {
		AnimationPlayer p=player(false,0);
		p.skipFrames(2);
		assertEquals(2,frame(p));
		// The argument names the frame to go to, so after frame 2 a call with 1 lands on frame 1.
		p.skipFrames(1);
		assertEquals(1,frame(p));
	}

	@Test
	public void boundsHitsAndMirror() {
		AnimationPlayer p=player(false,0);
		p.computeBounds();
		// Left, top, right, bottom, width and height: a box 16 wide and 28 high above the origin.
		assertArrayEquals(new int[] {-8,-28,8,0,16,28},p.bounds);
		// Painting counts the end pixel too
		p.paintBounds(Image.createImage(10,10).getGraphics(),true);
		assertArrayEquals(new int[] {-8,-28,8,0,17,29},p.bounds);

		MathUtil.searchTag=7;
		assertTrue(p.hitTest());
		// The part tagged 7 spans the same box as the bounds.
		assertArrayEquals(new int[] {-8,-28,16,28},new int[] {MathUtil.foundX,MathUtil.foundY,MathUtil.foundWidth,MathUtil.foundHeight});
		MathUtil.searchTag=9;
		assertFalse(p.hitTest());

		// Mirrored, frame 1's arm moves from the right to the left
		p=player(false,2);
		p.skipFrames(1);
		p.computeBounds();
		assertEquals(-12,p.bounds[0]);
		assertEquals(8,p.bounds[2]);
	}
}
