import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A cut-scene: timed layers played on the game thread's clock.
 */
final class Scene {
	public boolean active;
	public int x;
	public int y;
	/**
	 * Milliseconds since the scene started.
	 */
	public int time;

	private Layer[] layers;

	/**
	 * Reads an unsigned byte count of layers, then for each a type byte (0 actor, 1 text, 2
	 * scrolling text) followed by that layer's own records.
	 */
	Scene(DataInputStream in) throws IOException {
		layers=new Layer[in.readUnsignedByte()];
		for (int i=0;i<layers.length;i++) {
			int type=in.readUnsignedByte();
			// Any type other than 0 or 1 gives a scrolling text layer.
			layers[i]=type==0 ? new AnimatedActorLayer() : type==1 ? (Layer)new TextLayer() : new ScrollingTextLayer();
			// Each layer reads its own records in turn, so later layers depend on earlier ones
			// reading exactly their own bytes.
			layers[i].load(this,in);
		}
	}

	void reset() {
		for (int i=0;i<layers.length;i++) layers[i].reset();
	}

	void update() {
		for (int i=0;i<layers.length;i++) layers[i].update(time);
	}

	void paint(Graphics g) {
		// Layers draw in file order, so later ones are on top.
		for (int i=0;i<layers.length;i++) layers[i].paint(g,0,0);
	}
}
