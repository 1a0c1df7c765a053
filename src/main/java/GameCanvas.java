/*
 * Full-screen canvas that passes keys, commands, focus changes, resizes and painting to MathUtil.
 * It tracks landscape by comparing width with height. While the screen is landscape and
 * MathUtil.state is not 3, key presses, commands and game painting are blocked, and a black screen
 * with a wrapped text message is shown instead. The message is wrapped once and kept in a static
 * array for later paints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	public static boolean landscape = false;

	private static char[][] wrappedLines = null;

	public GameCanvas() {
		setFullScreenMode(true);
		if(getWidth() > getHeight()) {
			landscape = true;
		} else {
			landscape = false;
		}
	}

	public final void hideNotify() {
		if (!MathUtil.ignoreFocus) MathUtil.setPaused(true);
	}

	public final void showNotify() {
		if (!MathUtil.ignoreFocus) {
			MathUtil.resume();
		}
	}

	// Keys handling
	public final void keyPressed(int code) {
		if(landscape && MathUtil.state != 3) return;
		MathUtil.handleKey(code,true);
	}

	/**
	 * Unlike presses, releases are forwarded in every orientation.
	 */
	public final void keyReleased(int code) {
		MathUtil.handleKey(code,false);
	}

	public static void openUrl(javax.microedition.midlet.MIDlet midlet, String url) {
		try {
			try {
				midlet.platformRequest(url);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The MIDlet is ended whether or not the request succeeded.
			midlet.notifyDestroyed();
		} catch (Exception e) {
			midlet.notifyDestroyed();
		}
	}

	public final void run() {
		MathUtil.runLoop();
	}


	// Draw
	public final void paint(Graphics g) {
		if(landscape && MathUtil.state != 3) {

			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());

			if (MathUtil.textRenderer != null) {
				if (wrappedLines == null) {
					try {
						String text = MathUtil.getString(570360304);
						// wrapText returns the characters in row 0, each line's start offset in
						// row 1 and its length in row 2, and each line is copied into its own
						// array.
						char[][] wrapVec=MathUtil.textRenderer.wrapText(text,getWidth()-20);

						wrappedLines=new char[wrapVec[1].length][];
						for(int k=0;k<wrappedLines.length;k++) {
							wrappedLines[k]=new char[wrapVec[2][k]];
							System.arraycopy(wrapVec[0],wrapVec[1][k],wrappedLines[k],0,wrapVec[2][k]);
						}
						// The first landscape paint only builds the lines and shows the black
						// fill, so the text appears from the next paint.
						return;
					} catch(Exception e) {e.printStackTrace();}
				} else {

					try {
						int offsetX = getWidth() >> 1;
						// Shift binds looser than minus, so the spare height is halved. Example:
						// height 240, 3 lines and line height 15 give (240-60)>>1 = 90.
						int offsetY = (getHeight() - wrappedLines.length * (5+MathUtil.textRenderer.getLineHeight()) >> 1);
						for(int i=0; i < wrappedLines.length ; i++) {
							MathUtil.textRenderer.drawChars(g,wrappedLines[i],offsetX,offsetY);
							offsetY += 5+MathUtil.textRenderer.getLineHeight();
						}
						return;
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}

			return;
		}
		MathUtil.paintFrame(g);
	}

	// Commands
	public final void commandAction(Command c, Displayable d) {
		if(landscape && MathUtil.state != 3) return;
		MathUtil.handleCommand(c);
	}

	// Resize
	public final void sizeChanged(int w, int h) {
		if(w > h) {
			landscape = true;
		} else {
			landscape = false;
		}

		if (MathUtil.state==3) {
			MathUtil.resize(w,h);
			return;
		}

		if (landscape) {// Switch to landscape mode

			// If resume is impossible, pause
			if (MathUtil.state==102 && !MathUtil.canResume()) {
				MathUtil.setPaused(true);
				return;
			}

		} else {
			// In portrait the game is resized, then resumed only when MathUtil reports that a
			// redraw is needed.
			MathUtil.resize(w,h);

			if (MathUtil.needsRedraw) {
				MathUtil.resume();
			}
		}
	}


	// PointerEvents
	public final void pointerDragged(int x, int y) {
		if(landscape && MathUtil.state != 3) return;
		if (MathUtil.state!=102) return;
	}

	public final void pointerPressed(int x, int y) {
		if(landscape && MathUtil.state != 3) return;
	}

	public final void pointerReleased(int x, int y) {
	}

}
