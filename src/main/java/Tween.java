/**
 * Moves a 22.10 fixed-point value towards a target; tweens can be chained via next.
 */
public final class Tween {
   /**
    * current, start and target are 22.10 fixed point. step is added per time unit in those same
    * units, so a step of 512 moves half a unit.
    */
   private int current;
   private int start;
   public int target;
   private int step;
   /**
    * The hold after reaching the target before time passes on to next.
    */
   private int duration;
   private int elapsed;
   public Tween next;

   public Tween() {
      this.current = 0;
      this.start = 0;
      this.target = 0;
      this.step = 0;
      this.elapsed = 0;
      this.duration = 0;
      this.next = null;
   }

   public final void start(int from, int to, int speed, int delay) {
      this.duration = delay;
      this.elapsed = 0;
      // A negative speed swaps the ends and moves by its magnitude: start(0, 10, -5, 0) runs from
      // 10 to 0.
      if(speed > 0) {
         this.start = from << 10;
         this.target = to << 10;
      } else {
         this.start = to << 10;
         this.target = from << 10;
         speed = -speed;
      }

      this.step = speed;
      this.current = this.start;
   }

   public final int getValue() {
      // Once this tween has arrived, the chain reports the next tween's value.
      if(this.next != null && this.current == this.target) {
         return this.next.getValue();
      } else {
         return this.current >> 10;
      }
   }

   public final boolean isDone() {
      if(this.current == this.target && this.elapsed >= this.duration) {
         if(this.next != null) {
            return this.next.isDone();
         }
         return true;
      }

      return false;
   }

   public final void advance(int time) {
      if(this.current == this.target) {
         // Time counts towards the hold only after arrival. When the hold ends, the whole step
         // goes on to next, not just the remainder.
         this.elapsed += time;
         if(this.elapsed < this.duration) {
            return;
         }
      }

      if(this.next != null && this.current == this.target) {
         this.next.advance(time);
         return;
      }

      // Moves by time * step, clamped at the target: current 0, target 10240, step 4000 and time 3
      // give 12000, which is clamped to 10240.
      int delta = time * this.step;
      int end = this.target;
      this.current = this.current < end
            ? (this.current + delta > end ? end : this.current + delta)
            : this.current > end
                  ? (this.current - delta < end ? end : this.current - delta)
                  : this.current;
   }

   // Overshoots the target, swings back past it and settles; an optional leading tween holds for initialDelay
   public static void animateSplit(Tween[] tweens, int from, int to, int speed, int initialDelay, int endDelay) {
      int overshoot;
      // The overshoot is a fiftieth of the distance, halved when it is above 10 in size. Going
      // from 0 to 1000 gives 20, halved to 10, so the value goes to 1010, back to 990, then
      // settles at 1000.
      if((overshoot = (to - from) / 50) > 10 || overshoot < -10) {
         overshoot /= 2;
      }

      int beyond = to + overshoot;
      int before = to - overshoot;
      int first = 0;
      if(initialDelay != 0) {
         first = 1;
      }

      // Uses three tweens, or four with an initial delay, so the array needs that many.
      tweens[first].start(from, beyond, speed, 0);
      tweens[first + 1].start(beyond, before, speed / 3, 0);
      tweens[first + 2].start(before, to, speed / 4, endDelay);
      tweens[first].next = tweens[first + 1];
      tweens[first + 1].next = tweens[first + 2];
      tweens[first + 2].next = null;
      if(initialDelay != 0) {
         // A speed of 0 makes the leading tween arrive at once, so it only holds for initialDelay
         // while getValue already reports tweens[1].
         tweens[0].start(tweens[1].start, tweens[1].start, 0, 0);
         tweens[0].duration = initialDelay;
         tweens[0].next = tweens[1];
      }

   }

   // Pulls back a little from the start before moving to the target
   public static void animateSimple(Tween[] tweens, int from, int to, int speed, int initialDelay, int endDelay) {
      int windUp;
      // The wind-up is a twentieth of the distance, halved when it is above 10 in size: going from
      // 0 to 100 first moves to -5 at a quarter of the speed, then to 100.
      if((windUp = (to - from) / 20) > 10 || windUp < -10) {
         windUp /= 2;
      }

      int back = from - windUp;
      int first = 0;
      if(initialDelay != 0) {
         first = 1;
      }

      tweens[first].start(from, back, speed / 4, 0);
      tweens[first + 1].start(back, to, speed, 0);
      tweens[first].next = tweens[first + 1];
      tweens[first + 1].next = null;
      if(initialDelay != 0) {
         tweens[0].start(tweens[1].start, tweens[1].start, 0, 0);
         tweens[0].duration = initialDelay;
         tweens[0].next = tweens[1];
      }

   }
}
