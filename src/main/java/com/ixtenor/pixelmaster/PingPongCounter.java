/*
 * Steps a value by one each time a counter, grown by speed on every call, reaches the threshold.
 * Range, speed, threshold and mode come with each call, while direction persists between calls.
 * The return value reports whether the value had to be wrapped or clamped.
 */
package com.ixtenor.pixelmaster;

//base counter class.
// counts up to a declared maximum (set on method call), then depending on mode
// wraps back to the minimum (0), bounces between min and max (1) or stops at the maximum (2)

public final class PingPongCounter {
   public int counter;
   public int value;
   public int x;
   public int y;
   int changed;
   int direction;

   public PingPongCounter() {
      this.direction = 1;
   }

   public final int advance(int p_advance_min, int p_advance_max, int p_advance_speed, int p_advance_threshold, int p_advance_mode) {
      // A value left out of range by a call with other bounds restarts at the minimum, except in
      // mode 2, where the clamp below handles it.
      if ((this.value > p_advance_max || this.value < p_advance_min) && p_advance_mode != 2) {
         this.value = p_advance_min;
      }

      this.counter += p_advance_speed;
      // Example: with speed 1 and threshold 4 the value steps on every fourth call, and with speed
      // 4 it steps on every call.
      if (this.counter >= p_advance_threshold) {
         if (p_advance_mode == 0) {
            this.counter = 0;
            ++this.value;
         }

         // At the maximum the counter is not reset, so it keeps growing by speed while the value
         // holds.
         if (p_advance_mode == 2 && this.value < p_advance_max) {
            this.counter = 0;
            ++this.value;
         }

         if (p_advance_mode == 1) {
            this.value += this.direction;
            // Example with min 0 and max 2: the value goes 0, 1, 2 and direction flips to -1, then
            // 1, 0 and it flips back to +1.
            if (this.value == p_advance_max && this.direction > 0) {
               this.direction = -this.direction;
            }

            if (this.value == p_advance_min && this.direction < 0) {
               this.direction = -this.direction;
            }

            this.counter = 0;
         }
      }

      this.changed = 0;
      // Example in mode 0 with max 3: a step from 3 to 4 wraps to 0 and returns 1.
      if (this.value > p_advance_max || this.value < p_advance_min) {
         if (p_advance_mode == 0) {
            this.value = p_advance_min;
            this.changed = 1;
         }

         if (p_advance_mode == 1) {
            if (this.value > p_advance_max) {
               this.value = p_advance_max;
            }

            if (this.value < p_advance_min) {
               this.value = p_advance_min;
            }

            this.changed = 1;
         }

         if (p_advance_mode == 2 && this.value > p_advance_max) {
            this.value = p_advance_max;
            this.changed = 1;
         }
      }

      return this.changed;
   }
}
