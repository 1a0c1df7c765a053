import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game core: the start, the midlet's actions, the game thread, input, screens and pause, and
 * the scene's texts, animation tables and images. An instance wraps one image part's Image.
 */
public final class MathUtil {

	public static COD6 midlet;
	public static Display display;
	public static GameCanvas canvas;
	public static OutlinedText textRenderer;
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * 0 before the start, 102 the scene playing, 3 the Help or About text.
	 */
	public static int state;

	// The action that COD6.run handles next, its arguments by action, and the runs under way
	public static int pendingAction;
	/**
	 * Holds nine argument slots, one array shared by every posted action.
	 */
	public static Object[] pendingArgs=new Object[9];
	public static int nestingDepth;
	/**
	 * True while a key press is handled; further presses are dropped.
	 */
	public static volatile boolean busy;
	public static int pendingEvent;

	public static volatile boolean paused;
	public static boolean needsRedraw;
	public static boolean ignoreFocus;
	public static boolean soundMuted;
	public static int soundsLoaded;

	// The scene's music: 11 in bits 24 to 28 makes SoundManager play it as MIDI
	static final int MUSIC=0x0B000001;

	private static boolean started;
	static Scene scene;
	static Command helpCommand;
	static Command aboutCommand;
	static Command backCommand;
	static Command exitCommand;
	// The Help or About text, its wrapped lines and how far it is scrolled, in pixels
	private static String text;
	private static char[][] textLines;
	private static int textScroll;

	/**
	 * Makes the game canvas with its commands, and the text renderer for its size.
	 */
	public static GameCanvas createCanvas() {
		display=Display.getDisplay(midlet);
		canvas=new GameCanvas();
		helpCommand=new Command("Help",Command.HELP,1);
		aboutCommand=new Command("About",Command.SCREEN,2);
		backCommand=new Command("Back",Command.BACK,1);
		exitCommand=new Command("Exit",Command.EXIT,3);
		canvas.addCommand(helpCommand);
		canvas.addCommand(aboutCommand);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(canvas);
		screenWidth=canvas.getWidth();
		screenHeight=canvas.getHeight();
		// Green text in a dark green outline
		textRenderer=new OutlinedText(0x59c6150000L);
		return canvas;
	}

	/**
	 * Has COD6.run handle action on a thread of its own, off the UI thread; actions run one at a
	 * time, each with its own code in pendingAction.
	 */
	public static void post(final int action) {
		new Thread() {
			public void run() {
				// Holding the class lock from setting pendingAction through run means a later post
				// cannot overwrite the code before run reads it, so actions run one at a time.
				synchronized (MathUtil.class) {
					pendingAction=action;
					midlet.run();
				}
			}
		}.start();
	}

	public static void startGame() {
		// The game thread starts before action 7 is posted; FIRE in the scene posts the same
		// action.
		new Thread(canvas).start();
		post(7);
	}

	/**
	 * Loads the scene from /scene and plays it from its start, with its music.
	 */
	public static void load(boolean play) {
		try {
			// The scene is built and reset before it is stored in scene, so the game thread never
			// updates one that is half loaded.
			Scene loaded=new Scene(open("/scene"));
			loaded.reset();
			loaded.active=play;
			scene=loaded;
			showScene();
			// While paused no music starts; resume starts it.
			if (!paused) SoundManager.play(MUSIC,true);
		} catch (IOException e) {
			// On a read failure the previous scene stays in place.
			e.printStackTrace();
		}
	}

	private static void showScene() {
		state=102;
		canvas.removeCommand(backCommand);
		canvas.addCommand(helpCommand);
		canvas.addCommand(aboutCommand);
		// The scene does not play in landscape
		if (!canResume()) setPaused(true);
	}

	/**
	 * The game thread: moves the scene on by the real time elapsed unless paused, and redraws.
	 */
	public static void runLoop() {
		long last=System.currentTimeMillis();
		for (;;) {
			long now=System.currentTimeMillis();
			if (state==102 && !paused) {
				// The elapsed time goes into an int of milliseconds.
				scene.time+=(int)(now-last);
				scene.update();
			}
			// last moves on even while paused or in the text, so a resume adds no paused time to
			// the scene.
			last=now;
			canvas.repaint();
			// The frame is drawn before the scene changes again
			canvas.serviceRepaints();
			// A 40 ms sleep after each drawn frame allows at most 25 frames a second.
			sleep(40L);
		}
	}

	public static void paintFrame(Graphics g) {
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(state==3 ? 0 : 0x204060);
		g.fillRect(0,0,screenWidth,screenHeight);
		if (state==102) scene.paint(g);
		else if (state==3) {
			// textLines[0] is the text's chars, [1] the line starts and [2] the line lengths:
			// "ab\ncd" gives starts {0, 3} and lengths {2, 2}. Lines start 10 px down, moved up by
			// the scroll.
			int y=10-textScroll;
			for (int i=0;i<textLines[1].length;i++) {
				textRenderer.drawOutlinedChars(g,textLines[0],textLines[1][i],textLines[2][i],10,y,Graphics.TOP|Graphics.LEFT);
				y+=textRenderer.getLineHeight();
			}
		}
	}

	/**
	 * An interrupt is swallowed, so the sleep may end early.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Hands a press to the midlet thread as action 6; releases need nothing.
	 */
	public static void handleKey(int code, boolean pressed) {
		if (!pressed || busy) return;
		// busy is set before the post, so a press that arrives before this one is handled is lost,
		// not queued.
		busy=true;
		pendingEvent=code;
		post(6);
	}

	/**
	 * Star and hash turn the volume down and up, zero mutes and unmutes; fire replays the scene,
	 * and in the text up and down scroll and fire goes back.
	 */
	public static void handleEvent(int code) {
		int action=canvas.getGameAction(code);
		// A pound press raises the volume by 10 and a star press lowers it, clamped to 0 to 100.
		if (code==Canvas.KEY_STAR || code==Canvas.KEY_POUND) SoundManager.adjustVolume(code==Canvas.KEY_POUND);
		else if (code==Canvas.KEY_NUM0) {
			soundMuted=!soundMuted;
			// A muted play stops the music and starts none
			SoundManager.play(MUSIC,true);
		}
		// Full screen hides the commands, so the soft keys give them: the left one Back or Exit,
		// the right one Help, and in the text About and Help in turn
		else if (code==-6) handleCommand(state==3 ? backCommand : exitCommand);
		else if (code==-7) handleCommand(state==3 && text.equals(COD6.settings.get(COD6.helpKey)) ? aboutCommand : helpCommand);
		else if (state==102 && action==Canvas.FIRE) post(7);
		else if (state==3 && action==Canvas.FIRE) showScene();
		else if (state==3 && (action==Canvas.UP || action==Canvas.DOWN)) {
			int step=action==Canvas.UP ? -textRenderer.getLineHeight() : textRenderer.getLineHeight();
			// Each press scrolls one line. The scroll stays between 0 and the full text height: 5
			// lines of 12 px allow 0 to 60.
			textScroll=Math.max(0,Math.min(textScroll+step,textLines[1].length*textRenderer.getLineHeight()));
		}
	}

	public static void flushEvents() {
		pendingEvent=0;
		canvas.repaint();
	}

	public static void handleCommand(Command c) {
		if (c==helpCommand || c==aboutCommand) {
			text=(String)COD6.settings.get(c==helpCommand ? COD6.helpKey : COD6.aboutKey);
			textScroll=0;
			// state is set before refresh, because refresh wraps the text only in state 3, and
			// paintFrame needs textLines there.
			state=3;
			canvas.removeCommand(helpCommand);
			canvas.removeCommand(aboutCommand);
			canvas.addCommand(backCommand);
			refresh();
		} else if (c==backCommand) {
			showScene();
			// showScene does not repaint, so the repaint comes here.
			canvas.repaint();
		} else if (c==exitCommand) post(3);
	}

	/**
	 * Pausing stops the scene's time and its sound until resume.
	 */
	public static void setPaused(boolean p) {
		if (p) {
			// Sound stops before paused is set. needsRedraw stays set until resume clears it.
			SoundManager.stopAll();
			needsRedraw=true;
		}
		paused=p;
	}

	/**
	 * The first call starts the game; later ones go on where it stopped, when it can.
	 */
	public static void resume() {
		if (!started) {
			started=true;
			// Action 0 is posted only by the first call; later calls never post it again.
			post(0);
		} else if (canResume()) {
			// The music restarts only when it was paused, so one already playing is not restarted.
			if (paused) SoundManager.play(MUSIC,true);
			paused=false;
			needsRedraw=false;
			post(4);
		}
	}

	// Landscape shows only the message, except for the text
	public static boolean canResume() {
		return !GameCanvas.landscape || state==3;
	}

	public static void resize(int w, int h) {
		screenWidth=w;
		screenHeight=h;
		// Key presses are dropped until action 8 has laid the screen out again.
		busy=true;
		post(8);
	}

	/**
	 * Lays the screen out again for its size and redraws it.
	 */
	public static void refresh() {
		// A 10 px margin on each side, matching the x of 10 in paintFrame.
		if (state==3) textLines=textRenderer.wrapText(text,screenWidth-20);
		canvas.repaint();
	}

	/**
	 * Linear interpolation in 22.10 fixed point: progress 1024 gives to.
	 */
	public static int interpolate(int from, int to, int progress) {
		// The long product keeps (to - from) * progress from overflowing. interpolate(30, 146,
		// 512) gives 88. The shift rounds down, also for negatives.
		return from+(int)((long)(to-from)*progress>>10);
	}

	/**
	 * a / b in 22.10 fixed point: 1 / 2 gives 512.
	 */
	public static int divide(int a, int b) {
		// A b of 0 throws ArithmeticException. The shift is done in long so a large a keeps its
		// high bits: divide(3, 4) gives 768.
		return (int)(((long)a<<10)/b);
	}

	private static DataInputStream open(String name) {
		return new DataInputStream(MathUtil.class.getResourceAsStream(name));
	}

	private static Hashtable strings=new Hashtable();

	/**
	 * The text resource /id, UTF-8, kept until released.
	 */
	public static String getString(int id) {
		// The key is the id. A read failure throws before anything is cached.
		Integer key=new Integer(id);
		String s=(String)strings.get(key);
		if (s==null) {
			InputStream in=open("/"+id);
			try {
				ByteArrayOutputStream b=new ByteArrayOutputStream();
				int ch;
				while ((ch=in.read())!=-1) b.write(ch);
				in.close();
				s=new String(b.toByteArray(),"UTF-8");
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
			strings.put(key,s);
		}
		return s;
	}

	public static void releaseString(int id) {
		// The next getString for this id reads the resource again.
		strings.remove(new Integer(id));
	}

	public static DataInputStream openSound(int id) {
		return open("/"+id);
	}

	/**
	 * Counts the players that SoundManager.prefetchSound has made.
	 */
	public static void notifySoundLoaded(int id) {
		soundsLoaded++;
	}

	// Animation tables by set: sequences of frames with their durations, frames of modules at
	// packed offsets, modules of parts at packed offsets, and each variant's replacement table
	public static int[][][] frameDurations=new int[128][][];
	public static short[][][] sequenceFrames=new short[128][][];
	public static byte[][] frameModuleCounts=new byte[128][];
	public static short[][][] frameModules=new short[128][][];
	public static int[][][] frameModuleOffsets=new int[128][][];
	public static byte[][] modulePartCounts=new byte[128][];
	public static short[][][] moduleParts=new short[128][][];
	public static int[][][] modulePartOffsets=new int[128][][];
	public static byte[][] variantIndices=new byte[128][];
	public static short[][] variantParts;
	// Parts: images below 1315, rectangles from 1315 on
	public static int[] rectWidths;
	public static int[] rectHeights;
	public static int[] rectColors;
	public static int[] rectTags;
	private static int[] partTransforms;
	private static boolean[] collidable;
	private static MathUtil[] images;

	// Set by AnimationPlayer while it draws or searches
	public static boolean recordLastPart;
	public static int lastPartX;
	public static int lastPartWidth;
	public static int searchTag;
	public static boolean tagFound;
	public static int foundX;
	public static int foundY;
	public static int foundWidth;
	public static int foundHeight;

	/**
	 * Loads the set's tables from /anim followed by the set, once; its variants are all in it.
	 * Big-endian, counts unsigned bytes unless told:
	 * image parts: ushort count, each a transform byte and a collidable byte;
	 * rect parts: ushort count, each short width, short height, int colour (-1 unfilled), int
	 * tag and a collidable byte;
	 * sequences: count, each a frame count and per frame short frame id and int duration;
	 * frames: count, each a module count and per module short module and int offset;
	 * modules: count, each a part count, a part id count (the parts and then one block per
	 * variant), the short part ids and the parts' int offsets;
	 * variants: count, each a signed byte replacement table (-1 none);
	 * replacement tables: count, each a length and short part ids.
	 * An offset packs x in its high 16 bits and y in its low 16 bits.
	 */
	public static void loadAnimation(int set, int variant) {
		// Loaded once per set. The part tables (transforms, rects, collidable, images,
		// variantParts) are shared by all sets, so loading another set replaces them.
		if (frameDurations[set]!=null) return;
		DataInputStream in=open("/anim"+set);
		try {
			int n=in.readUnsignedShort();
			partTransforms=new int[n];
			images=new MathUtil[n];
			boolean[] imageCollidable=new boolean[n];
			for (int i=0;i<n;i++) {
				partTransforms[i]=in.readUnsignedByte();
				imageCollidable[i]=in.readBoolean();
			}
			int rects=in.readUnsignedShort();
			rectWidths=new int[rects];
			rectHeights=new int[rects];
			rectColors=new int[rects];
			rectTags=new int[rects];
			// Indexed by part id: images from 0, rect i at 1315 + i. Ids between the last image
			// and 1315 stay false.
			collidable=new boolean[1315+rects];
			System.arraycopy(imageCollidable,0,collidable,0,n);
			for (int i=0;i<rects;i++) {
				rectWidths[i]=in.readShort();
				rectHeights[i]=in.readShort();
				rectColors[i]=in.readInt();
				rectTags[i]=in.readInt();
				collidable[1315+i]=in.readBoolean();
			}
			n=in.readUnsignedByte();
			int[][] durations=frameDurations[set]=new int[n][];
			sequenceFrames[set]=new short[n][];
			for (int i=0;i<n;i++) {
				int count=in.readUnsignedByte();
				durations[i]=new int[count];
				sequenceFrames[set][i]=new short[count];
				for (int j=0;j<count;j++) {
					sequenceFrames[set][i][j]=in.readShort();
					durations[i][j]=in.readInt();
				}
			}
			n=in.readUnsignedByte();
			frameModuleCounts[set]=new byte[n];
			frameModules[set]=new short[n][];
			frameModuleOffsets[set]=new int[n][];
			for (int i=0;i<n;i++) {
				int count=frameModuleCounts[set][i]=in.readByte();
				frameModules[set][i]=new short[count];
				frameModuleOffsets[set][i]=new int[count];
				for (int j=0;j<count;j++) {
					frameModules[set][i][j]=in.readShort();
					frameModuleOffsets[set][i][j]=in.readInt();
				}
			}
			n=in.readUnsignedByte();
			modulePartCounts[set]=new byte[n];
			moduleParts[set]=new short[n][];
			modulePartOffsets[set]=new int[n][];
			for (int i=0;i<n;i++) {
				int count=modulePartCounts[set][i]=in.readByte();
				// The id array can be longer than count because variant blocks follow the parts,
				// but offsets exist only for the count parts.
				moduleParts[set][i]=new short[in.readUnsignedByte()];
				modulePartOffsets[set][i]=new int[count];
				for (int j=0;j<moduleParts[set][i].length;j++) moduleParts[set][i][j]=in.readShort();
				for (int j=0;j<count;j++) modulePartOffsets[set][i][j]=in.readInt();
			}
			variantIndices[set]=new byte[in.readUnsignedByte()];
			in.readFully(variantIndices[set]);
			variantParts=new short[in.readUnsignedByte()][];
			for (int i=0;i<variantParts.length;i++) {
				variantParts[i]=new short[in.readUnsignedByte()];
				for (int j=0;j<variantParts[i].length;j++) variantParts[i][j]=in.readShort();
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static boolean isImagePart(int part) {
		return part<1315;
	}

	public static boolean isCollidable(int part) {
		return collidable[part];
	}

	public static int getPartTransform(int part) {
		return partTransforms[part];
	}

	/**
	 * The image part's Image from /part followed by the part and .png, loaded once.
	 */
	public static MathUtil getImage(int part, boolean flag) {
		if (images[part]==null) {
			try {
				// Kept until the next loadAnimation replaces the images array.
				images[part]=new MathUtil(Image.createImage("/part"+part+".png"));
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
		}
		return images[part];
	}

	/**
	 * The MIDP transform of a part drawn with transform and then with flags: bit 4 swaps the axes
	 * after bit 2 mirrors x and bit 1 mirrors y. Moving the part's swap ahead of the flags'
	 * mirrors turns a mirror of x into one of y.
	 */
	public static int combineTransform(int flags, int transform) {
		// A swapping transform moves the flags' mirror bits: flags 2 with transform 4 becomes
		// flags 1, which gives 5.
		if ((transform&4)!=0) flags=(flags&4)|(flags&2)>>1|(flags&1)<<1;
		return flags^transform;
	}

	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	private static int savedColor;
	private static Font savedFont;

	/**
	 * One saved state held in statics: a second save overwrites the first.
	 */
	public static void saveGraphicsState(Graphics g) {
		savedClipX=g.getClipX();
		savedClipY=g.getClipY();
		savedClipWidth=g.getClipWidth();
		savedClipHeight=g.getClipHeight();
		savedColor=g.getColor();
		savedFont=g.getFont();
	}

	public static void restoreGraphicsState(Graphics g) {
		g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
		g.setColor(savedColor);
		g.setFont(savedFont);
	}

	private final Image image;

	private MathUtil(Image image) {
		this.image=image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void draw(Graphics g, int x, int y, int transform) {
		// The whole image is drawn with the transform, its top left corner at x, y.
		g.drawRegion(image,0,0,image.getWidth(),image.getHeight(),transform,x,y,Graphics.TOP|Graphics.LEFT);
	}
}
