import org.microemu.app.Headless;

/**
 * Starts the MIDlet once for all tests, in this class loader as MicroEmulator runs it, and waits
 * for its scene.
 */
final class Game {
	static synchronized void start() throws InterruptedException {
		// The system class loader lets the tests and the MIDlet share MathUtil's statics.
		if (MathUtil.midlet==null) Headless.main(new String[] {"--usesystemclassloader","COD6"});
		// Waits up to 5 s (250 × 20 ms) and does not fail on its own.
		for (int i=0;i<250 && MathUtil.state!=102;i++) Thread.sleep(20);
	}

	// Waits for the key or layout action under way to end
	static void idle() throws InterruptedException {
		for (int i=0;i<250 && MathUtil.busy;i++) Thread.sleep(20);
	}
}
