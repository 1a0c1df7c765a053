/*
 * Animates a text string within a scene. load reads keyframes from the stream, update finds the
 * keyframes around the time and interpolates position and the count of shown characters, and paint
 * draws either that prefix or the whole string. update must run before paint, since paint uses the
 * state it sets; nothing is drawn while the scene is inactive or before the first keyframe.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextLayer extends Layer {
   private TextKeyframe[] keyframes;
   private TextKeyframe current;
   private int offsetX;
   private int offsetY;
   private int charIndex;
   private boolean visible;

   public final void load(Scene scene, DataInputStream stream) throws IOException {
      this.scene = scene;
      
      this.current = null;
      // Each record holds an int time, two signed shorts for position, an unsigned short character
      // count, a visibility byte and a text id byte.
      int count = stream.readUnsignedShort();
      this.keyframes = new TextKeyframe[count];

      for(int i = 0; i < count; ++i) {
         this.keyframes[i] = new TextKeyframe();
         this.keyframes[i].time = stream.readInt();
         this.keyframes[i].x = stream.readShort();
         this.keyframes[i].y = stream.readShort();
         this.keyframes[i].visibleChars = stream.readUnsignedShort();
         this.keyframes[i].visible = stream.readUnsignedByte() != 0;
         this.keyframes[i].textId = stream.readUnsignedByte();
      }
   }

   public final void reset() {
   }

   public final void update(int time) {
      int progress;
      if (!this.scene.active) {
         this.current = null;
      } else {
         findSurrounding(time, this.keyframes);
         TextKeyframe start = (TextKeyframe)prev;
         TextKeyframe end = (TextKeyframe)next;
         // Before the first keyframe prev is null, so current is cleared and paint draws nothing.
         if (prev == null) {
            this.current = null;
         } else {
            this.current = start;
            // Visibility is not interpolated; it comes from the earlier keyframe.
            this.visible = start.visible;
            progress = getProgress(time, start, end);
            // interpolation runs in fixed point with 10 fractional bits
            this.offsetX = MathUtil.interpolate(start.x << 10, end.x << 10, progress);
            this.offsetY = MathUtil.interpolate(start.y << 10, end.y << 10, progress);
            this.offsetX >>= 10;
            this.offsetY >>= 10;
            this.charIndex = MathUtil.interpolate(start.visibleChars << 10, end.visibleChars << 10, progress);
            this.charIndex >>= 10;
         }
      }
   }

   public final void paint(Graphics g, int x, int y) {
      if (this.current != null && this.visible) {
         int textId = this.current.textId;
         String text = MathUtil.getString(textId + 570360134);
         // Once every character is shown, the full string is drawn by a different renderer call,
         // shifted 20 right and 5 up.
         if (this.charIndex < text.length()) {
            MathUtil.textRenderer.drawOutlinedChars(g, text.toCharArray(), 0, this.charIndex, this.scene.x + x + this.offsetX, this.scene.y + y + this.offsetY, Graphics.TOP | Graphics.LEFT);
         } else {
            MathUtil.textRenderer.drawText(g, text, this.scene.x + x + this.offsetX + 20, this.scene.y + y + this.offsetY - 5);
         }
      }

   }
}
