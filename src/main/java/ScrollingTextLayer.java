/*
 * Shows text from keyframes as lines scrolling up through a black box that spans the screen.
 * update wraps the keyframe's string when it becomes visible, sizes the box and interpolates the
 * scroll position between the surrounding keyframes. paint fills the box and draws each wrapped
 * line that fits wholly inside it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ScrollingTextLayer extends Layer {
    private TextKeyframe[] items;
    private TextKeyframe current;
    private boolean wasVisible;
    private int scrollPos;
    private int top;
    private int height;
    private String text;
    private char[][] lines;

    public final void load(final Scene scene, final DataInputStream dataInputStream) throws IOException {
        // Stores the scene itself instead of calling the base load, then reads a count and five
        // fields for each item.
        this.scene = scene;
        this.current = null;
        this.items = new TextKeyframe[dataInputStream.readUnsignedShort()];
        for (int i = 0; i < this.items.length; ++i) {
            (this.items[i] = new TextKeyframe()).time = dataInputStream.readInt();
            // variant is the box height in lines, loop puts the box at the top of the screen, and
            // id selects the string.
            this.items[i].variant = dataInputStream.readUnsignedShort();
            this.items[i].loop = (dataInputStream.readUnsignedByte() != 0);
            this.items[i].visible = (dataInputStream.readUnsignedByte() != 0);
            this.items[i].id = dataInputStream.readUnsignedByte();
        }
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void update(final int currentTime) {
        if (!this.scene.active) {
            this.current = null;
            return;
        }
        findSurrounding(currentTime, this.items);
        final TextKeyframe keyframe = (TextKeyframe)Layer.prev;
        final TextKeyframe nextKeyframe = (TextKeyframe)Layer.next;
        if (keyframe == null) {
            this.current = null;
        }
        else {
            this.current = keyframe;
            // Lines are wrapped only on the hidden-to-shown edge, so a visible keyframe that
            // follows another visible one keeps the earlier lines.
            if (!this.wasVisible && keyframe.visible) {
                this.text = MathUtil.getString(keyframe.id + 570360134);
                this.lines = MathUtil.textRenderer.wrapText(this.text, MathUtil.screenWidth - 30);
                this.text = null;
                MathUtil.releaseString(keyframe.id + 570360134);
            }
            else if (this.wasVisible && !keyframe.visible) {
                this.text = null;
                this.lines = null;
            }
            this.wasVisible = keyframe.visible;
            // Successive lines are placed lineStep apart, which is 10 less than the renderer's
            // line height.
            final int lineStep = MathUtil.textRenderer.getLineHeight() - 10;
            if (this.current.loop) {
                this.top = 0;
                this.height = MathUtil.textRenderer.getLineHeight() * this.current.variant;
            }
            else {
                // A non-looping box is placed by the lines it spans: 4 lines with lineStep 13 on a
                // 320-pixel screen give a top of 268.
                this.top = MathUtil.screenHeight - lineStep * this.current.variant;
                this.height = MathUtil.textRenderer.getLineHeight() * this.current.variant;
            }
            if (this.wasVisible) {
                // Scroll from just below the box until the last line has passed its top
                final int progress = getProgress(currentTime, keyframe, nextKeyframe);
                // + binds before <<, so both sums are shifted to 22.10 as a whole. With top 0,
                // height 92, lineStep 13 and 5 lines, the position runs from 92 down to -65.
                this.scrollPos = MathUtil.interpolate(this.top + this.height << 10, this.top - lineStep * this.lines[1].length << 10, progress);
                this.scrollPos >>= 10;
            }
        }
    }

    @Override
    public final void paint(final Graphics graphics, final int dx, final int dy) {
        if (this.current != null && this.wasVisible) {
            MathUtil.getString(this.current.id + 570360134);
            final int lineStep = MathUtil.textRenderer.getLineHeight() - 10;
            graphics.setColor(0);
            graphics.fillRect(0, this.top, MathUtil.screenWidth, this.height);
            graphics.setColor(0xffffff);
            final char[] chars = this.lines[0];
            final char[] offsets = this.lines[1];
            final char[] lengths = this.lines[2];
            int scrollPos = this.scrollPos;
            for (int i = 0; i < offsets.length; ++i) {
                final char offset = offsets[i];
                final char length = lengths[i];
                // Only lines lying fully inside the box are drawn, with strict edges, yet every
                // line still moves the position on.
                if (scrollPos + MathUtil.textRenderer.getLineHeight() < this.height + this.top && scrollPos > this.top) {
                    // Centred on the screen
                    MathUtil.textRenderer.drawOutlinedChars(graphics, chars, offset, length, MathUtil.screenWidth >> 1, scrollPos, Graphics.HCENTER | Graphics.TOP);
                }
                scrollPos += lineStep;
            }
        }
    }
}
