/*
 * Checks Tween's motion by stepping it one unit at a time and reading every value: the split
 * motion's overshoot and settling hold, an initial delay, the simple motion's wind-up below its
 * start, and a negative speed that runs from the target back to the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TweenTest {
	static Tween[] tweens(int count) {
		Tween[] t=new Tween[count];
		for (int i=0;i<count;i++) t[i]=new Tween();
		return t;
	}

	// Advances by 1 until done, at most 5000 times, and gives the values seen
	static int[] run(Tween t) {
		int[] seen=new int[5000];
		int n=0;
		while (n<seen.length && !t.isDone()) {
			t.advance(1);
			seen[n++]=t.getValue();
		}
		int[] values=new int[n];
		System.arraycopy(seen,0,values,0,n);
		return values;
	}

	// The index of the value farthest in sign's direction from the index from on
	static int extreme(int[] values, int sign, int from) {
		int at=from;
		// The strict comparison keeps the earliest index on ties, and a sign of -1 finds the
		// minimum.
		for (int i=from;i<values.length;i++) if (sign*values[i]>sign*values[at]) at=i;
		return at;
	}

	@Test
	public void splitOvershootsAndSettlesAfterItsHold() {
		Tween[] t=tweens(3);
		Tween.animateSplit(t,0,1000,10240,0,50);
		int[] v=run(t[0]);
		int top=extreme(v,1,0);
		assertEquals(1010,v[top]);
		// The low point is searched only after the peak, so it finds the swing back to 990.
		assertEquals(990,v[extreme(v,-1,top)]);
		// Done 50 steps after it comes to rest at 1000
		assertEquals(1000,v[v.length-51]);
		assertNotEquals(1000,v[v.length-52]);
	}

	@Test
	public void initialDelayHoldsTheStart() {
		Tween[] t=tweens(4);
		Tween.animateSplit(t,100,1000,10240,30,0);
		int[] v=run(t[0]);
		// v[i] is the value after step i + 1, so with a delay of 30 the first 29 steps still read
		// 100.
		for (int i=0;i<29;i++) assertEquals(100,v[i]);
		assertTrue(v[31]>100);
	}

	@Test
	public void simpleWindsUpFirst() {
		Tween[] t=tweens(2);
		Tween.animateSimple(t,0,100,1024,0,0);
		int[] v=run(t[0]);
		assertEquals(-5,v[extreme(v,-1,0)]);
		assertEquals(100,v[v.length-1]);
	}

	@Test
	public void negativeSpeedRunsFromTheTarget() {
		Tween t=new Tween();
		t.start(0,100,-1024,0);
		// A negative speed places the value at the target before any step, and each step then
		// moves it back toward 0.
		assertEquals(100,t.getValue());
		int[] v=run(t);
		assertEquals(99,v[0]);
		assertEquals(0,v[v.length-1]);
	}
}
