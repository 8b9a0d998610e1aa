/*
 * Tests UtcTypes conversions between text and numbers for timestamps of three precisions, days,
 * weeks, months, times of day and calendar days. It covers round trips at the range ends, leap
 * days and the 1582 calendar switch, and an input form with slashes, a decimal comma and a 12-hour
 * clock. Malformed or out-of-range input must throw ConversionException. One test parses and
 * prints the same week from 16 threads at once.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sap.conn.jco.ConversionException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class UtcTypesTest {

	/** JUnit runs this test first, so the threads grow the shared week-53 cache together */
	@Test
	public void weeksConvertedConcurrentlyWhileTheCacheGrows() throws Exception {
		final int threads = 16;
		// Every thread waits here so the parse calls start together; a thread not released within
		// five seconds fails its future.
		final CyclicBarrier start = new CyclicBarrier(threads);
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		List<Future<String>> results = new ArrayList<Future<String>>();
		for (int i = 0; i < threads; i++)
			results.add(pool.submit(() -> {
				start.await(5, TimeUnit.SECONDS);
				return UtcTypes.DtWeek.toString(UtcTypes.DtWeek.parse("9999-W52"));
			}));
		for (Future<String> result : results)
			assertEquals("9999-W52", result.get(5, TimeUnit.SECONDS));
		pool.shutdown();
	}

	@Test
	public void parseAndToStringAgree() {
		for (String s : new String[] {"0001-01-01T00:00:00.0000000", "2023-06-15T13:45:30.1234567", "9999-12-31T23:59:59.9999999"})
			assertEquals(s, UtcTypes.UtcLong.toString(UtcTypes.UtcLong.parse(s)));
		// The earliest instant parses to 1, not 0.
		assertEquals(1, UtcTypes.UtcLong.parse("0001-01-01T00:00:00.0000000"));
		// Slashes, a decimal comma and 03:45 PM must give the same value as 15:45 in the standard
		// form.
		assertEquals(UtcTypes.UtcLong.parse("2023-06-15T15:45:30.1234567"), UtcTypes.UtcLong.parse("2023/06/15 03:45:30,1234567 PM"));
		for (String s : new String[] {"2000-02-29T12:00:01", "9999-12-31T23:59:59"})
			assertEquals(s, UtcTypes.UtcSecond.toString(UtcTypes.UtcSecond.parse(s)));
		assertEquals("2000-02-29T12:01", UtcTypes.UtcMinute.toString(UtcTypes.UtcMinute.parse("2000-02-29T12:01")));
		for (String s : new String[] {"0001-01-01", "1582-10-04", "1582-10-15", "2024-02-29", "9999-12-31"})
			assertEquals(s, UtcTypes.DtDay.toString(UtcTypes.DtDay.parse(s)));
		// the ten days dropped in October 1582 take no place
		assertEquals(UtcTypes.DtDay.parse("1582-10-04") + 1, UtcTypes.DtDay.parse("1582-10-15"));
		// W53 round-trips in years that have one, such as 2020 and 0000, while 2021-W53 is
		// rejected in the next test.
		for (String s : new String[] {"0000-W53", "0001-W01", "2020-W53", "2021-W01", "9999-W52"})
			assertEquals(s, UtcTypes.DtWeek.toString(UtcTypes.DtWeek.parse(s)));
		assertEquals("2024-12", UtcTypes.DtMonth.toString(UtcTypes.DtMonth.parse("2024-12")));
		// 24:00 is valid for TSecond and TMinute, while UtcMinute rejects it in a timestamp.
		for (String s : new String[] {"00:00:00", "13:05:09", "24:00:00"})
			assertEquals(s, UtcTypes.TSecond.toString(UtcTypes.TSecond.parse(s)));
		assertEquals("24:00", UtcTypes.TMinute.toString(UtcTypes.TMinute.parse("24:00")));
		for (String s : new String[] {"01-01", "02-29", "12-31"})
			assertEquals(s, UtcTypes.Cday.toString(UtcTypes.Cday.parse(s)));
		// A blank day parses to 0.
		assertEquals(0, UtcTypes.DtDay.parse(" "));
	}

	@Test
	public void malformedOrOutOfRangeValuesAreRejected() {
		// Rejected: a timestamp without the seven fraction digits, a moment after 24:00, the
		// unknown suffix XM, and AM with hour 13.
		for (final String s : new String[] {"2023-06-15T13:45:30", "2023-06-15T24:00:00.0000001", "2023-06-15T13:45:30.1234567 XM", "2023-06-15T13:45:30.1234567 AM"})
			assertThrows(s, ConversionException.class, () -> UtcTypes.UtcLong.parse(s));
		// 2023 is not a leap year.
		assertThrows(ConversionException.class, () -> UtcTypes.UtcSecond.parse("2023-02-29T00:00:00"));
		assertThrows(ConversionException.class, () -> UtcTypes.UtcMinute.parse("2023-01-01T24:00"));
		// A date inside the ten dropped days of October 1582.
		assertThrows(ConversionException.class, () -> UtcTypes.DtDay.parse("1582-10-10"));
		assertThrows(ConversionException.class, () -> UtcTypes.DtWeek.parse("2021-W53"));
		assertThrows(ConversionException.class, () -> UtcTypes.DtMonth.parse("2024-13"));
		assertThrows(ConversionException.class, () -> UtcTypes.TSecond.parse("24:00:01"));
		assertThrows(ConversionException.class, () -> UtcTypes.TMinute.parse("12:60"));
		// April has 30 days.
		assertThrows(ConversionException.class, () -> UtcTypes.Cday.parse("04-31"));
		// Out-of-range values fail on output as well as on input.
		assertThrows(ConversionException.class, () -> UtcTypes.DtDay.toString(3652062));
		assertThrows(ConversionException.class, () -> UtcTypes.checkRange(-1, 51));
		assertThrows(ConversionException.class, () -> UtcTypes.checkRange(0, 50));
	}
}
