/*
 * Checks that TimeFormatter.format takes milliseconds, drops the part below a second, and shows
 * hours only from 3600000 on.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
	@Test
	public void showsHoursOnlyFromOneHourOn() {
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
