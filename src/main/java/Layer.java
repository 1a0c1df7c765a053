/*
 * Base class for timed scene layers: subclasses read their data, update to a time and paint. The
 * static helpers find the keyframes around a time and the progress between them, sharing results
 * through the static prev and next fields, which callers read right after findSurrounding.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class Layer {
   public static Keyframe prev;
   public static Keyframe next;
   protected Scene scene;

   public void load(Scene scene, DataInputStream stream) throws IOException {
      this.scene = scene;
   }

   public void reset() {
   }

   public void update(int time) {
   }

   public void paint(Graphics g, int x, int y) {
   }

   protected static void findSurrounding(int time, Keyframe[] keyframes) {
      prev = null;
      next = null;

      for(int i = 0; i < keyframes.length; ++i) {
         Keyframe kf = keyframes[i];
         if (kf.time >= time) {
            // A first keyframe already at or after the time leaves prev null.
            if (i > 0) {
               prev = keyframes[i - 1];
            }

            next = kf;
            return;
         }
      }

      // Past the last keyframe, prev and next are both the last one, so getProgress returns zero
      // and the final state holds.
      next = prev = keyframes[keyframes.length - 1];
   }

   public static int getProgress(int time, Keyframe a, Keyframe b) {
      int duration = b.time - a.time;
      return duration == 0 ? 0 : MathUtil.divide(time - a.time, duration);
   }
}
