/*
 * Starts the game as a MIDlet. On construction it reads key=value settings from the /conf.txt
 * resource into the shared settings table once, then asks MathUtil for the game canvas and keeps
 * it as the screen to show. Lifecycle calls go to MathUtil, and startApp puts the kept screen
 * back, resuming only when that screen is the game canvas. run carries out the step named by
 * MathUtil.pendingAction, so that field must be set before run is called.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point

public class COD6 extends MIDlet implements Runnable {

	/**
	 * Settings from /conf.txt
	 */
	public static Hashtable settings=new Hashtable();
	/**
	 * Starts true and is cleared after the first load, so settings are read once per class load
	 * even if the MIDlet is constructed again.
	 */
	private static boolean configLoaded=true;

	public static String aboutKey="ABOUT";
	public static String helpKey="HELP";

	private static GameCanvas gameCanvas;

	private static Displayable currentDisplayable;

	public COD6() {
		// Set before any other MathUtil call in the constructor.
		MathUtil.midlet=this;

		if (configLoaded) {
			loadConfig();
			configLoaded=false;
		}

		currentDisplayable=gameCanvas=MathUtil.createCanvas();
	}

	private void loadConfig() {
		InputStream in=null;
		ByteArrayOutputStream b=null;
		try {
			// A missing resource throws here and is caught below, which leaves settings empty.
			if ((in=getClass().getResourceAsStream("/conf.txt"))==null) throw new IllegalArgumentException();
            b=new ByteArrayOutputStream();
            int ch;
            while((ch=in.read())!=-1) {
            	b.write(ch);
            }
			String c=(new String(b.toByteArray(),"UTF-8")).trim();

			int k=0;
			int k2;

			// Only CR LF pairs end an entry, and lines without '=' are skipped. Example: 'title =
			// Hi\nthere' stores key TITLE with the value Hi, a newline, there.
			while((k2=c.indexOf("\r\n",k))>=0) {
				String line=c.substring(k,k2);
				k=k2+"\r\n".length();

				int k3;
				if ((k3=line.indexOf('='))==-1) continue;

				String varName=line.substring(0,k3).trim().toUpperCase();
				String value=replace(line.substring(k3+1),"\\n","\n").trim();
				settings.put(varName,value);
			}
			// The text after the last CR LF has no terminator, so it is parsed here on its own.
			int k3;
			if ((k3=c.indexOf('=',k))!=-1) {
				String varName=c.substring(k,k3).trim().toUpperCase();
				String value=replace(c.substring(k3+1),"\\n","\n").trim();
				settings.put(varName,value);
			}

		} catch (Exception e) {
			e.printStackTrace();
        } finally {
            if (b!=null) try { b.close(); } catch(Exception e){}
            if (in!=null) try { in.close(); } catch(Exception e){}
        }
	}

	private static String replace(String data, String from, String to) {
		if (from.length()>data.length() || to.equals(from)) return data;
		// Non-overlapping matches number at most length/from.length, so the array cannot overflow.
		// Example: a\nb with the two-char from \n gives 3 slots and one match at index 1, rebuilt
		// as a, newline, b.
		int mark[]=new int[data.length()/from.length()+1];
		int c=0;
		int k;
		int startIndex=0;
		while((k=data.indexOf(from,startIndex))>=0) {
			mark[c++]=k;
			startIndex=k+from.length();
		}
		char chars[]=data.toCharArray();
		StringBuffer b=new StringBuffer(data.length());
		startIndex=0;
		for(int i=0;i<c;i++) {
			b.append(chars,startIndex,mark[i]-startIndex).append(to);
			startIndex=mark[i]+from.length();
		}
		b.append(chars,startIndex,chars.length-startIndex);
		return b.toString();
	}

	/**
	 * MIDlet run method
	 */
	public void run() {
        MathUtil.nestingDepth++;

        try {
			switch(MathUtil.pendingAction) {
			case 0:
				MathUtil.startGame();
				break;
			case 2:
				platformRequest(null);
				MathUtil.sleep(100L);
				notifyDestroyed();
				break;
			case 4:
				MathUtil.refresh();
				break;
			case 3:
				notifyDestroyed();
				break;
			case 6:
				MathUtil.handleEvent(MathUtil.pendingEvent);
				MathUtil.flushEvents();
				MathUtil.busy=false;
				break;

			case 7:
				MathUtil.load(true);
				MathUtil.busy=false;
				break;

			case 8:
				MathUtil.refresh();
				MathUtil.busy=false;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        // The depth is lowered after the catch, so it is restored even when the action throws.
        MathUtil.nestingDepth--;
		// Clears the argument slot of the action just handled.
		MathUtil.pendingArgs[MathUtil.pendingAction]=null;
	}

	/**
	 * Read app property
	 */
	public final String getPropertyOrDefault(String property, String defaultValue) {
		String value=getAppProperty(property);
		if (value==null) return defaultValue;
		else return value.trim();
	}

	/**
	 * MIDlet exit method.
	 */
	public final void quit() {
		notifyDestroyed();
	}

	/**
	 * MIDlet destroy method.
	 */
	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Application pause method. Here we pause the game.
	 */
	public void pauseApp() {
		MathUtil.setPaused(true);
	}

	/**
	 * Application resume method.
	 */
	public void startApp() {
		if (currentDisplayable!=null) {
			if (MathUtil.display.getCurrent()!=currentDisplayable) {
				MathUtil.display.setCurrent(currentDisplayable);
			}
		}
		// Other screens are shown again without resuming the game.
		if (COD6.currentDisplayable==gameCanvas) MathUtil.resume();
	}
}
