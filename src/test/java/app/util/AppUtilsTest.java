/*
 * Tests of the static helpers in AppUtils, run under Robolectric so that cursors, bitmaps,
 * resources, the connectivity service and toasts are real. They cover round trips between dates
 * and several text formats, all-day and range formatting, and the shift between UTC and the
 * event's time zone. They also cover size and colour formatting, case-insensitive cursor lookups,
 * icon choice from flag bits, a bitmap cache keyed by path and the offline check. Many expected
 * strings are built from the same helpers, so only layout and rules are compared, not locale
 * output.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.event.model.Event;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import model.PersonRecord;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
	/**
	 * The Robolectric application, used for the cache directory, system services and string
	 * resources.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a local-time Date in a fixed month with seconds and milliseconds at zero. clear() is
	 * needed because Calendar.getInstance starts at the current instant, whose seconds and
	 * milliseconds would otherwise break equality checks.
	 */
	private static Date local(int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2026, Calendar.MARCH, day, hour, minute);
		return calendar.getTime();
	}

	@Test
	public void isoAndRfc1123DatesAreReadAndWritten() {
		Date date = AppUtils.parseIsoDate("2026-03-02T08:15:30Z");
		assertEquals("2026-03-02T08:15:30Z", AppUtils.formatIso8601Utc(date));
		assertEquals(date, AppUtils.parseFlexibleDate("2026-03-02T09:15:30+01:00"));
		assertEquals(date, AppUtils.parseFlexibleDate("2026-03-02T08:15:30.000Z"));
		assertEquals(date, AppUtils.parseFlexibleDate(AppUtils.formatRfc1123(date)));
		assertNull(AppUtils.parseIsoDate("next monday"));
	}

	@Test
	public void compactAndMinuteDatesAreReadAndWritten() throws Exception {
		Date date = local(2, 8, 15);
		assertEquals("20260302081500", AppUtils.formatTimestamp(date));
		assertEquals(date.getTime(), AppUtils.parseCompactToMillis(" 20260302081500 "));
		assertEquals(0, AppUtils.parseCompactToMillis("yesterday"));
		assertEquals("2026-03-02 08:15", AppUtils.formatMinuteDate(date));
		assertEquals(date, AppUtils.parseMinuteDate("2026-03-02 08:15"));
		Date utc = AppUtils.parseIsoDate("2026-03-02T08:15:00Z");
		assertEquals("2026-03-0208:15:00", AppUtils.formatUtcDefault(utc));
		assertEquals(utc, AppUtils.parseCompactDate("2026-03-0208:15:00"));
	}

	@Test
	public void dateRangesFollowTheAllDayRules() {
		String day = AppUtils.formatLocalDate(local(2, 0, 0));
		String nextDay = AppUtils.formatLocalDate(local(3, 0, 0));
		String ten = AppUtils.formatTimeOnly(local(2, 10, 0));
		String eleven = AppUtils.formatTimeOnly(local(2, 11, 0));

		// Midnight to 23:59 on one day counts as all day, while midnight to the next midnight
		// shows two dates. With the third argument false, formatDateRangeOpt leaves the date out
		// and gives only all day.
		assertEquals(day + " all day", AppUtils.formatDateRange(local(2, 0, 0), local(2, 23, 59)));
		assertEquals(day + " - " + nextDay, AppUtils.formatDateRange(local(2, 0, 0), local(3, 0, 0)));
		assertEquals("all day", AppUtils.formatDateRangeOpt(local(2, 0, 0), local(2, 23, 59), false));
		// Equal start and end give the date, Full day and the time. A same-day range has two
		// spaces after the date and one time pair. A range over two days repeats the second date
		// before the end time.
		assertEquals(day + " Full day " + ten, AppUtils.formatDateRange(local(2, 10, 0), local(2, 10, 0)));
		assertEquals(day + "  " + ten + " - " + eleven, AppUtils.formatDateRange(local(2, 10, 0), local(2, 11, 0)));
		assertEquals(day + "  " + ten + " - " + nextDay + " " + eleven,
				AppUtils.formatDateRange(local(2, 10, 0), local(3, 11, 0)));
	}

	@Test
	public void zeroTimeIsHiddenAtMidnightOnly() {
		// With the flag true, a time of exactly midnight is dropped and only the date is printed,
		// while noon keeps its time.
		assertEquals(AppUtils.formatLocalDate(local(2, 0, 0)), AppUtils.formatDateTimeLocal(local(2, 0, 0), true));
		assertEquals(AppUtils.formatLocalDate(local(2, 12, 0)) + " " + AppUtils.formatTimeOnly(local(2, 12, 0)),
				AppUtils.formatDateTimeLocal(local(2, 12, 0), true));
		// midnight of the zone the date is shown in
		TimeZone zone = TimeZone.getTimeZone("GMT+14:00");
		// 10:00 UTC plus fourteen hours is 00:00 in GMT+14:00, so hiding applies in that zone. The
		// unhidden text must therefore be the hidden text followed by a space and the time.
		Date midnight = AppUtils.parseIsoDate("2026-03-01T10:00:00Z");
		assertTrue(AppUtils.formatDateTimeInZone(midnight, false, zone).startsWith(AppUtils.formatDateTimeInZone(midnight, true, zone) + " "));
	}

	@Test
	public void datesMoveBetweenUtcAndTheEventsTimeZone() {
		// the shipped configuration puts the event in Europe/Berlin, an hour ahead of UTC in March
		Date utc = AppUtils.parseIsoDate("2026-03-02T08:15:00Z");
		// fromUtcDate moves 08:15 UTC to the 09:15 wall time of the event zone, and toUtcDate
		// undoes the shift exactly.
		Date eventTime = AppUtils.fromUtcDate(utc);
		assertEquals("2026-03-02 09:15", AppUtils.formatMinuteDate(eventTime));
		assertEquals(utc, AppUtils.toUtcDate(eventTime));
	}

	@Test
	public void sizesHashesListsAndColours() {
		// formatFileSize takes the size as text and divides by 1024 per unit: 1536 × 1024 =
		// 1572864 bytes is 1536 KB, which is 1.50 MB. formatByteSize rounds to whole units, so
		// 1536 bytes shows as 2 KB.
		assertEquals("512.00 Bytes", AppUtils.formatFileSize("512"));
		assertEquals("1.50 MBytes", AppUtils.formatFileSize(String.valueOf(1536 * 1024)));
		assertEquals("0 B", AppUtils.formatByteSize(0));
		assertEquals("2 KB", AppUtils.formatByteSize(1536));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AppUtils.sha256Hex("abc"));
		// combineLists pairs the items of two pipe-separated lists as label: value and joins the
		// pairs with a comma. An empty value leaves the label on its own, and an empty second list
		// returns the first list unchanged.
		assertEquals("Hall: 2, Booth", AppUtils.combineLists("Hall|Booth", "2|"));
		assertEquals("Hall|Booth", AppUtils.combineLists("Hall|Booth", ""));
		// Three parts are read as red, green and blue with alpha 255. A fourth part is the alpha,
		// so 128 puts 0x80 in the top byte. Fewer than three parts give 0.
		assertEquals(0xFFFF8000, AppUtils.parseArgbColor(new String[]{"255", "128", "0"}));
		assertEquals(0x80FF8000, AppUtils.parseArgbColor(new String[]{"255", "128", "0", "128"}));
		assertEquals(0, AppUtils.parseArgbColor(new String[]{"255"}));
	}

	@Test
	public void cursorColumnsAreFoundIgnoringCase() {
		MatrixCursor cursor = new MatrixCursor(new String[]{"TITLE", "note", "count"});
		cursor.addRow(new Object[]{"Keynote", "null", "7"});
		// Lookups ignore case. The text null in a cell and a missing column both read as an empty
		// string, and the integer getter parses the stored text.
		assertEquals(0, AppUtils.getColumnIndexIgnoreCase(cursor, "title"));
		assertEquals(-1, AppUtils.getColumnIndexIgnoreCase(cursor, "speaker"));
		assertEquals("Keynote", AppUtils.getStringColumn(cursor, "Title"));
		assertEquals("", AppUtils.getStringColumn(cursor, "note"));
		assertEquals("", AppUtils.getStringColumn(cursor, "speaker"));
		assertEquals(Integer.valueOf(7), AppUtils.getIntegerColumn(cursor, "COUNT"));
		// A cursor that has the column but no rows is expected to give -1.
		assertEquals(-1, AppUtils.getColumnIndexIgnoreCase(new MatrixCursor(new String[]{"TITLE"}), "title"));
	}

	@Test
	public void flagsGiveIconsThatExist() {
		// Flag 0 gives the marked bookmark and flag 4 the highlighted one. Flag 8 has no bookmark
		// icon and gives 0.
		assertEquals(R.drawable.bookmark_marked, AppUtils.getIconResForFlags(0));
		assertEquals(R.drawable.bookmark_highlighted, AppUtils.getIconResForFlags(4));
		assertEquals(0, AppUtils.getIconResForFlags(8));

		// An empty anonymous subclass gives a record that is not an Event.
		PersonRecord record = new PersonRecord() {
		};
		Event event = new Event("e1", false, false, false);
		assertEquals(R.drawable.status_marked, AppUtils.getStatusIconRes(event, 2));
		assertEquals(R.drawable.status_highlighted, AppUtils.getStatusIconRes(event, 4));
		assertEquals(R.drawable.status_noted, AppUtils.getStatusIconRes(record, 8));
		// For events, flag 8 shows the highlighted icon until the showWcIcon config switch is on,
		// then the event-specific noted icon. A plain record gets the noted icon for flag 8 and
		// none for flag 16. getSimpleIconRes accepts a null record.
		assertEquals(R.drawable.status_highlighted, AppUtils.getStatusIconRes(event, 8));
		EyeGuideCFApp.getInstance().getConfig().put("showWcIcon", true);
		assertEquals(R.drawable.status_event_noted, AppUtils.getStatusIconRes(event, 8));
		assertEquals(0, AppUtils.getStatusIconRes(record, 16));
		assertEquals(R.drawable.status_noted, AppUtils.getSimpleIconRes(null, 8));
	}

	@Test
	public void bitmapsAreCachedByPath() throws Exception {
		File file = new File(app.getCacheDir(), "logo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a small 4×4 PNG so that decoding has real image data.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap first = AppUtils.loadBitmapCached(file, null);
		assertNotNull(first);
		// Loading the same file a second time must return the identical Bitmap object from the
		// cache, and a null file gives null.
		assertSame(first, AppUtils.loadBitmapCached(file, null));
		assertNull(AppUtils.loadBitmapCached(null, null));
	}

	@Test
	public void offlineShowsAToast() {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, isOnlineOrToast returns false and shows the offline error string
		// as a toast.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(AppUtils.isOnlineOrToast());
		assertEquals(app.getString(R.string.std_ErrorNETOFFIN), ShadowToast.getTextOfLatestToast());
	}
}
