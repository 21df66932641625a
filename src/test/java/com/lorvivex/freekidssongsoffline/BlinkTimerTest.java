/*
 * Checks that BlinkTimer runs its callback every 500 ms on the main looper, that a second start
 * adds no second run, and that stop ends the ticks.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
	private int ticks;

	@Test
	public void ticksEveryHalfSecondUntilStopped() {
		BlinkTimer timer = new BlinkTimer(() -> ticks++);
		timer.start();
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// 1500 ms at one tick per 500 ms gives 3; two running timers would give 6.
		assertEquals(3, ticks);

		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(3, ticks);
	}
}
