/*
 * Static helpers used across the app: text file writing and asset lookups through AssetLoader,
 * date parsing and formatting in fixed patterns and in the device's locale formats, shifts between
 * the device zone and the zone from AppSettings, cursor column reads, mapping flag bits to icon
 * and style resources, menu and drawable tinting, and number and size formatting. The date helpers
 * build on each other. Range formatting splits each Date into locale date and time strings with
 * getDateAndTimeParts and then compares those strings. The zone shifts round-trip through the
 * minute-pattern text. Methods that read resources or locale formats get them from the application
 * instance, so that instance must exist before they are called.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import app.core.AppSettings;
import app.core.Logger;
import de.teldatix.android.eyeguidecf.AssetLoader;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import app.event.model.Event;
import app.common.ListItem;
import model.PersonRecord;
import settings.DisplaySettings;
import app.lookup.WordlistChecker;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Declared abstract so it cannot be instantiated; every member is static.
 */
public abstract class AppUtils {

	/**
	 * Minute-precision pattern in the device default zone; parseDateInZone and formatDateInZone
	 * copy this pattern into a new formatter so this shared one keeps its zone.
	 */
	private final static SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
	private static final SimpleDateFormat rfc1123Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
	/**
	 * Date and time with no separator between them, read and written in UTC; parseIsoDate strips
	 * 'T' and 'Z' from ISO text so that yyyy-MM-ddTHH:mm:ssZ becomes yyyy-MM-ddHH:mm:ss and fits
	 * this pattern.
	 */
	private static final DateFormat utcFormat = createUtcFormat();

	private static DateFormat createUtcFormat() {
		DateFormat f = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/**
	 * Returns the file it was given, or null if creating or writing threw; a null text or null
	 * file returns the file argument without touching disk. With append false any existing content
	 * is replaced, and FileWriter encodes with the platform default charset.
	 */
	public static File writeTextToFile(String text, File assetFile, boolean append) {

		BufferedWriter bw = null;
		FileWriter fw = null;
		try {

			if (text == null || assetFile == null) return assetFile;

			// if file doesnt exists, then create it
			if (!assetFile.exists()) {
				assetFile.createNewFile();
			}

			// true = append file
			fw = new FileWriter(assetFile.getAbsoluteFile(), append);
			bw = new BufferedWriter(fw);
			bw.write(text);

		} catch (Exception e) {
			Log.e("eyeguideCF", e.getMessage(), e);
			assetFile = null;
		} finally {
			try {
				// Closing the BufferedWriter flushes its buffer into fw; fw is closed on its own
				// as well in case bw was never created.
				if (bw != null) bw.close();

				if (fw != null) fw.close();
			} catch (IOException e) {
				Log.e("eyeguideCF", e.getMessage(), e);
			}
		}

		return assetFile;
	}

	/**
	 * Change of base; formatByteSize divides this by 10 to find the power of 1024.
	 */
	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	/**
	 * Runs AssetLoader's prepare step before the lookup, and returns the file only when it exists
	 * on disk, otherwise null.
	 */
	public static File getCachedFile(String fileName) {

		AssetLoader.INSTANCE.prepare();
		File file = AssetLoader.INSTANCE.getFile(fileName);

		if (file != null && file.exists()) {
			return file;
		}

		return null;
	}

	/**
	 * Inserts a size suffix between the first two dot-separated parts: photo.jpg gives
	 * photo_640.jpg for widths of 320 and above and photo_320.jpg for smaller widths. The name
	 * must contain a dot. Unlike getCachedFile this does not call prepare first.
	 */
	public static File getScaledImageFile(String fileName, int screenWidth) {
		String smallerFileName;
		String[] nameParts = fileName.split("\\.");
		int imageSize = screenWidth >= 320 ? 640 : 320;
		smallerFileName = nameParts[0] + "_" + imageSize + "." + nameParts[1];

		File file = AssetLoader.INSTANCE.getFile(smallerFileName);
		if (file != null && file.exists()) {
			return file;
		}
		return null;
	}

	/**
	 * Header lookups try name_<language>, then name_en, then the plain name, returning the first
	 * file found: for "intro" and language "de" that is intro_de, intro_en, intro. Non-header
	 * lookups try only the plain name. Null when nothing matches.
	 */
	public static File findLocalizedFile(String fileName, boolean isHeader) {
		String lang;
		File[] files;
		if (isHeader) {
			lang = "_" + AssetLoader.INSTANCE.getLanguage();
			files = AssetLoader.INSTANCE.findFiles(fileName + lang);
			if (files != null && files.length > 0) {
				return files[0];
			} else {
				files = AssetLoader.INSTANCE.findFiles(fileName + "_en");
				if (files != null && files.length > 0) {
					return files[0];
				}
			}
		}
		files = AssetLoader.INSTANCE.findFiles(fileName);
		if (files != null && files.length > 0) {
			return files[0];
		}
		return null;
	}

	/**
	 * Divides by 1024 up to three times and keeps the last unit reached: "1536" gives 1.5, shown
	 * as "1.50 KBytes", and "500" gives "500.00 Bytes". The pattern has no required integer digit,
	 * so 0.5 prints as ".50", and DecimalFormat uses the default locale's decimal separator. A
	 * non-numeric string throws NumberFormatException.
	 */
	public static String formatFileSize(String strSize) {
		float fSize = Float.parseFloat(strSize);
		String suffix = "Bytes";
		if (fSize >= 1024) {
			suffix = "KBytes";
			fSize /= 1024;
		}
		if (fSize >= 1024) {
			suffix = "MBytes";
			fSize /= 1024;
		}
		if (fSize >= 1024) {
			suffix = "GBytes";
			fSize /= 1024;
		}

		DecimalFormat dec = new DecimalFormat("####.00");
		dec.setMinimumFractionDigits(2);
		String s = "";
		try {
			s = dec.format(fSize);
		} catch (Exception e) {
		}
		s = s + " " + suffix;
		return s;
	}

	/**
	 * Keeps the version name only up to its first dot, so "7.3.1" gives "7". A name without a dot,
	 * or one that starts with a dot, is returned whole. Any failure, including a null version
	 * name, is logged and yields "".
	 */
	public static String getAppVersion() {
		String version = "";
		try {
			PackageInfo pInfo = EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo(EyeGuideCFApp.getInstance().getPackageName(), 0);
			version = pInfo.versionName;
			int numIndex = version.indexOf('.');
			if (numIndex > 0) {
				version = version.substring(0, numIndex);
			}
		} catch (Exception e) {
			Logger.logException(e);
			version = "";
		}
		return version;
	}

	/**
	 * Accepts Long, Integer, Short and numeric String values. Any other type, including null,
	 * throws the generic Exception, and a non-numeric String throws NumberFormatException.
	 */
	public static long toLong(Object source) throws Exception {
		if (source instanceof Long) {
			return ((Long) source).longValue();
		} else if (source instanceof Integer) {
			return Long.parseLong(source.toString());
		} else if (source instanceof String) {
			return Long.parseLong(((String) source));
		} else if (source instanceof Short) {
			return Long.parseLong(source.toString());
		} else {
			throw new Exception("Invalid type of source object");
		}
	}

	/**
	 * Pairs pipe-separated columns with values by position, joining each pair with the
	 * application's valueSeparator and the entries with ", ". For "a|b|c" and "1||3" the result is
	 * a, then b with no value, then c with 3. A missing or empty value leaves the column alone.
	 * Because split drops trailing empty strings, the values array can be shorter than the columns
	 * array, which is why its length is checked.
	 */
	public static String combineLists(String columnList, String valueList) {
		if (TextUtils.isEmpty(columnList)) return "";
		if (TextUtils.isEmpty(valueList)) return columnList;
		
		String[] columns = columnList.split("\\|");
		String[] values = valueList.split("\\|");
		StringBuilder combined = new StringBuilder();
		int count = 0;
		for (String cName : columns) {
			combined.append(cName);
			if (values.length > count) {
				if (!TextUtils.isEmpty(values[count])) {
					combined.append(EyeGuideCFApp.getInstance().valueSeparator);
					combined.append(values[count]);
				}
			}
			combined.append(", ");
			count++;
		}
		// Drops the ", " appended after the last column.
		combined.delete(combined.length() - 2, combined.length());
		return combined.toString().trim();
	}

	public static String getNowTimestamp() {
		return formatTimestamp(new Date());
	}

	/**
	 * Fourteen-digit local-time stamp; parseCompactToMillis reads the same pattern back. A new
	 * formatter is built on each call.
	 */
	public static String formatTimestamp(Date target) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(target);
	}

	/**
	 * Zero amounts are skipped and negative ones subtract. Fields are added in the order hours,
	 * minutes, seconds, using the default zone's calendar.
	 */
	public static Date addHoursMinutesSeconds(Date dt, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.setTime(dt);
		if (hour != 0) c.add(Calendar.HOUR, hour);
		if (minute != 0) c.add(Calendar.MINUTE, minute);
		if (second != 0) c.add(Calendar.SECOND, second);
		return c.getTime();
	}

	public static String getUtcNowString() {
		return getUtcNowString(new Date());
	}

	/**
	 * Formats the given Date, not the current time, as "yyyy-MM-dd HH:mm:ss" in UTC, with no zone
	 * marker.
	 */
	public static String getUtcNowString(Date d) {

		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		TimeZone tz = TimeZone.getTimeZone("UTC");
		simpleDate.setTimeZone(tz);
		return simpleDate.format(d);
	}

	/**
	 * Device long date, optionally followed by a space and the time in the device's 12- or 24-hour
	 * format.
	 */
	public static String formatLongDate(Date target, boolean withTime) {
		String result = getLongDateFormat().format(target);
		return withTime ? result + " " + getTimeFormat().format(target) : result;
	}

	/**
	 * Index 0 holds the locale date text and index 1 the locale time text; formatRangeParts
	 * compares these strings directly.
	 */
	public static String[] getDateAndTimeParts(Date start) {
		return new String[]{AppUtils.getLocaleDateFormat().format(start), AppUtils.getTimeFormat().format(start)};
	}

	public static String formatDateRange(Date start, Date end) {
		return formatDateRangeOpt(start, end, true);
	}

	/**
	 * Hashes the UTF-8 bytes and returns 64 lowercase hex characters. SHA-256 and UTF-8 are
	 * required on every Java platform, so the wrapped RuntimeException marks an environment
	 * without them.
	 */
	public static String sha256Hex(String in) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] data = in.getBytes("UTF-8");
			digest.update(data, 0, data.length);
			return toHexString(digest.digest());
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException x) {
			throw new RuntimeException("Cannot calculate hash");
		}
	}

	/**
	 * Lowercase digits indexed by a nibble value from 0 to 15.
	 */
	protected static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Each byte becomes two characters, high nibble first. Masking with 0xFF before the shift
	 * stops sign extension from making a negative index: byte -1 gives "ff" and 0x0A gives "0a".
	 */
	private static String toHexString(byte[] d) {
		char[] hex = new char[d.length * 2];
		for (int i = 0; i < d.length; i++) {
			hex[2 * i] = HEX_DIGITS[((d[i] & 0xFF) >>> 4)];
			hex[2 * i + 1] = HEX_DIGITS[d[i] & 0xF];
		}
		return new String(hex);
	}

	/**
	 * With includeDates false only the times or the all-day label are shown.
	 */
	public static String formatDateRangeOpt(Date start, Date end, boolean includeDates) {
		return formatRangeParts(getDateAndTimeParts(start), getDateAndTimeParts(end), includeDates);
	}

	/**
	 * Only logs the outcome of the wordlist check; the result is passed through unchanged.
	 */
	public static boolean isWordlistAvailable() {
		boolean result = WordlistChecker.INSTANCE.isAvailable("WORDLIST");
		if (result) {
			Logger.verbose("wordlist is available");
		} else {
			Logger.verbose("wordlist is NOT available");
		}
		return result;
	}

	/**
	 * Writes the instant as wall-clock text in the AppSettings zone and parses that text back in
	 * the device default zone. If the settings zone is two hours ahead, a 10:00 device-zone time
	 * comes back as 12:00. Seconds and milliseconds are lost to the minute pattern. On a parse
	 * failure the input is returned unchanged.
	 */
	public static Date fromUtcDate(Date utcDate) {
		TimeZone ecfTz = AppSettings.getTimeZone();
		String strDate = formatDateInZone(utcDate, ecfTz);
		try {
			return AppUtils.parseMinuteDate(strDate);
		} catch (Exception e) {
			Logger.logException(e);
			return utcDate;
		}
	}

	/**
	 * Reverse of fromUtcDate: formats in the device zone and parses the text as AppSettings-zone
	 * time. The two methods round-trip to minute precision.
	 */
	public static Date toUtcDate(Date target) {
		String strDate = AppUtils.formatMinuteDate(target);
		try {
			TimeZone ecfTz = AppSettings.getTimeZone();
			return AppUtils.parseDateInZone(strDate, ecfTz);
		} catch (Exception e) {
			Logger.logException(e);
			return target;
		}
	}

	public static String getJsonString(JSONObject jo, String key) {
		return getJsonStringOrDefault(jo, key, null);
	}

	/**
	 * isNull is true for both a missing key and a JSON null, so both give defaultValue. Other
	 * values are turned into text by optString, so a number 5 becomes "5".
	 */
	public static String getJsonStringOrDefault(JSONObject jo, String key, String defaultValue) {
		if (!jo.isNull(key)) {
			return jo.optString(key);
		} else {
			return defaultValue;
		}
	}

	/**
	 * UTC as yyyy-MM-ddTHH:mm:ssZ with no milliseconds; two formatters are used so the literal T
	 * and Z can be appended between them.
	 */
	public static String formatIso8601Utc(Date target) {
		SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		dtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
		tFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		StringBuilder result = new StringBuilder();
		result.append(dtFormat.format(target));
		result.append("T");
		result.append(tFormat.format(target));
		result.append("Z");
		return result.toString();
	}

	/**
	 * An age exactly equal to maxAgeMillis counts as older. A future date has a negative age, so
	 * it returns false for any non-negative limit.
	 */
	public static boolean isOlderThan(Date d, long maxAgeMillis) {
		long now = System.currentTimeMillis();

		return (now - d.getTime()) >= maxAgeMillis;
	}


	/**
	 * mutate lets the color filter stay off other drawables that share this drawable's state. Gray
	 * is used when the night-mode setting is 0, light gray otherwise.
	 */
	public static Drawable tintDisabledDrawable(Drawable enabledDrawable) {
		if (enabledDrawable == null) return null;
		Drawable disabledDrawable = enabledDrawable.mutate();
		int textColorSecondary = AppSettings.getNightMode() == 0 ? Color.GRAY : Color.LTGRAY;
		disabledDrawable.setColorFilter(textColorSecondary, PorterDuff.Mode.SRC_IN);
		return disabledDrawable;
	}

	/**
	 * Loads the icon resource on each call; a disabled item gets the grayed copy from
	 * tintDisabledDrawable.
	 */
	public static void setMenuItemEnabledIcon(Context context, boolean enabled, MenuItem menuItem, int itemIcon) {
		menuItem.setEnabled(enabled);
		Drawable enabledDrawable = context.getResources().getDrawable(itemIcon);
		menuItem.setIcon(enabled ? enabledDrawable : tintDisabledDrawable(enabledDrawable));
	}

	/**
	 * Takes the first non-word character of the default locale's short date-time pattern:
	 * "dd.MM.yy HH:mm" gives "." and "M/d/yy h:mm a" gives "/". Falls back to ".".
	 */
	public static String getDateSeparator() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
		String pattern = simpleDateFormat.toPattern();
		Pattern p = Pattern.compile("[^\\w]");
		Matcher m = p.matcher(pattern);
		if (m.find()) {
			String result = m.group(0);
			return !TextUtils.isEmpty(result) ? result : ".";
		}
		return ".";

	}

	/**
	 * Acts only on enabled items and a non-zero color. An icon is tinted through a mutated copy;
	 * an item with no icon gets its whole title colored with a span instead. A null item is
	 * returned as null.
	 */
	public static MenuItem tintMenuItem(MenuItem result, int tintColor) {
		if (tintColor != 0 && result != null && result.isEnabled()) {
			Drawable myIcon = result.getIcon();
			if (myIcon != null) {
				myIcon.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			} else {
				CharSequence title = result.getTitle();
				SpannableString spannableString = new SpannableString(title);
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(tintColor);
				spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), 0);
				result.setTitle(spannableString);
			}
		}
		return result;
	}

	/**
	 * A missing column gives Double.MAX_VALUE as a marker instead of throwing. The value is read
	 * from the cursor's current row.
	 */
	public static Double getDoubleOrMax(Cursor cursor, String fieldName) {
		int column = cursor.getColumnIndex(fieldName);
		if (column > -1) {
			return cursor.getDouble(column);
		} else {
			return Double.MAX_VALUE;
		}
	}

	/**
	 * Bit 2 set, or flags equal to 0, gives the marked icon. Otherwise bit 4 keeps the highlighted
	 * icon, bit 8 alone gives the noted icon, and neither bit gives 0. For example, flags 8 gives
	 * status_noted for a non-event, flags 1 gives 0, and flags 6 gives status_marked. An Event
	 * with bit 8 keeps the highlighted icon unless the display setting allows its own icon.
	 */
	public static int getStatusIconRes(PersonRecord record, int flags) {
		int result;
		if ((flags & 2) == 0 && flags != 0) {
			result = R.drawable.status_highlighted;
			if ((flags & 4) == 0) {
				if ((flags & 8) != 0) {
					// events only get their own icon when the setting allows it
					if (record instanceof Event) {
						if (DisplaySettings.getInstance().isWcIconShown()) {
							result = R.drawable.status_event_noted;
						}
					} else {
						result = R.drawable.status_noted;
					}
				} else {
					result = 0;
				}
			}
		} else {
			result = R.drawable.status_marked;
		}
		return result;
	}

	/**
	 * Same tests as getStatusIconRes without the Event case, and bit 4 takes precedence over bit
	 * 8, so flags 12 gives the highlighted icon.
	 */
	public static int getSimpleIconRes(ListItem item, int flags) {
		int result = 0;
		if ((flags & 2) == 0 && flags != 0) {
			if ((flags & 4) != 0) {
				result = R.drawable.status_highlighted;
			} else if ((flags & 8) != 0) {
				result = R.drawable.status_noted;
			}
		} else {
			result = R.drawable.status_marked;
		}
		return result;
	}

	/**
	 * Only bookmark icons: bit 2 set or flags 0 gives marked, bit 4 gives highlighted, and any
	 * other value, such as 8 alone, gives 0.
	 */
	public static int getIconResForFlags(int flags) {
		int result = 0;
		if ((flags & 2) == 0 && flags != 0) {
			if ((flags & 4) != 0) {
				result = R.drawable.bookmark_highlighted;
			}
		} else {
			result = R.drawable.bookmark_marked;
		}
		return result;
	}

	/**
	 * Follows the same branches as getIconResForFlags but returns one of two fixed numeric
	 * resource ids, or 0.
	 */
	public static int getStyleRes(int flags) {
		int result = 0;
		if ((flags & 2) == 0 && flags != 0) {
			if ((flags & 4) != 0) {
				result = 2131821518;
			}
		} else {
			result = 2131821467;
		}
		return result;
	}

	/**
	 * Removes every 'Z' and 'T' and parses with the UTC formatter. Text after the seconds, such as
	 * fractions or an offset, is not read, so the value is taken as UTC. Returns null when the
	 * text cannot be parsed.
	 */
	public static Date parseIsoDate(String input) {
		try {
			String formatInput = input.replace("Z", "").replace("T", "");
			return utcFormat.parse(formatInput);
		} catch (ParseException e) {
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * Rewrites a trailing Z as -0000 so the ZZZ patterns can read it. For text longer than 20
	 * characters, colons after the 19-character date-time prefix are removed, so +01:00 becomes
	 * +0100. The unzoned pattern comes last because it would also accept longer text and ignore
	 * the zone, so the zoned forms must be tried first.
	 */
	private static Date parseIsoWithFallback(String strDate) {
		String ISO_FORMAT_ZZZ = "yyyy-MM-dd'T'HH:mm:ssZZZ";
		String ISO_FORMAT_ZZZ_MS = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ";
		String ISO_FORMAT_Z = "yyyy-MM-dd'T'HH:mm:ss";
		String[] ISO_FORMATS = new String[]{ISO_FORMAT_ZZZ, ISO_FORMAT_ZZZ_MS, ISO_FORMAT_Z};
		Date result = null;
		String strInput = strDate.replace("Z", "-0000");
		if (strInput.length() > 20) {
			strInput = strInput.substring(0, 19) + strInput.substring(19).replace(":", "");
		}
		for (String pattern : ISO_FORMATS) {
			if ((result = tryParse(pattern, strInput, Locale.ENGLISH)) != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Device default zone; seconds and milliseconds are dropped.
	 */
	public static String formatMinuteDate(Date target) {
		return minuteFormat.format(target);
	}

	/**
	 * Reads the text as device default-zone time.
	 */
	public static Date parseMinuteDate(String strValue) throws ParseException {
		return minuteFormat.parse(strValue);
	}

	/**
	 * Builds a new formatter from the shared pattern in the default locale and sets the zone on
	 * it.
	 */
	public static Date parseDateInZone(String strValue, TimeZone ecfTz) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(minuteFormat.toPattern());
		sdf.setTimeZone(ecfTz);
		return sdf.parse(strValue);
	}

	/**
	 * Same pattern copy as parseDateInZone, so the shared formatter's zone is never changed.
	 */
	public static String formatDateInZone(Date target, TimeZone ecfTz) {
		SimpleDateFormat sdf = new SimpleDateFormat(minuteFormat.toPattern());
		sdf.setTimeZone(ecfTz);
		return sdf.format(target);
	}

	public static String formatLocalDate(Date start) {
		return getLocaleDateFormat().format(start);
	}

	public static String formatTimeOnly(Date target) {
		return getTimeFormat().format(target);
	}

	/**
	 * Renders in the device's current default zone.
	 */
	public static String formatDateTimeLocal(Date target, boolean hideZeroTime) {
		return formatDateTimeInZone(target, hideZeroTime, TimeZone.getDefault());
	}

	public static String formatDateTimeDefault(Date target) {
		return formatDateTimeLocal(target, false);
	}

	/**
	 * The midnight test uses a Calendar in the given zone and ignores milliseconds. A time of
	 * exactly 00:00:00 with hideZeroTime prints the date alone; any other case appends a space and
	 * the locale time, both in that zone.
	 */
	public static String formatDateTimeInZone(Date target, boolean hideZeroTime, TimeZone ecfTz) {
		String result;
		Calendar cal = Calendar.getInstance(ecfTz);
		cal.setTime(target);
		DateFormat dateFormat = getLocaleDateFormat();
		dateFormat.setTimeZone(ecfTz);
		if (hideZeroTime && cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0) {
			result = dateFormat.format(target);
		} else {
			DateFormat timeFormat = getTimeFormat();
			timeFormat.setTimeZone(ecfTz);
			result = dateFormat.format(target) + " " + timeFormat.format(target);
		}

		return result;
	}

	private static DateFormat getLongDateFormat() {
		return android.text.format.DateFormat.getLongDateFormat(EyeGuideCFApp.getInstance().getApplicationContext());
	}

	/**
	 * The language comes from the JVM default locale; all other languages get the device's short
	 * date format.
	 */
	public static DateFormat getLocaleDateFormat() {
		// Chinese uses the long date format instead of the short one
		String language = Locale.getDefault().getLanguage();
		boolean isChinese = ("zh".equals(language));
		if (isChinese) {
			return android.text.format.DateFormat.getLongDateFormat(EyeGuideCFApp.getInstance().getApplicationContext());
		} else {
			return android.text.format.DateFormat.getDateFormat(EyeGuideCFApp.getInstance().getApplicationContext());
		}
	}

	/**
	 * Works on the text of the locale date and time parts, so only 24-hour "00:00"/"23:59" and
	 * English "12:00 AM"/"11:59 PM" endings are recognized as midnight bounds.
	 */
	private static String formatRangeParts(String[] startDT, String[] endDT, boolean includeDates) {
		String result = "";
		String allDay = EyeGuideCFApp.getInstance().getString(R.string.ed_all_day);
		String fullDay = EyeGuideCFApp.getInstance().getString(R.string.ed_full_day);

		// start at midnight and end at midnight or just before it counts as all day
		if (!((!startDT[1].endsWith("00:00")
				&& !startDT[1].endsWith("12:00 AM"))
				|| (!endDT[1].endsWith("00:00")
				&& !endDT[1].endsWith("12:00 AM")
				&& !endDT[1].endsWith("23:59")
				&& !endDT[1].endsWith("11:59 PM")))) {
			// All-day span: with dates, one date is followed by the all-day label, or two
			// different dates are joined by " - "; without dates, only the label is shown.
			StringBuilder sb = new StringBuilder();
			if (includeDates) {
				sb.append(startDT[0]);
				if (!startDT[0].equals(endDT[0])) {
					sb.append(" - ");
					sb.append(endDT[0]);
				} else {
					sb.append(' ');
					sb.append(allDay);
				}
			} else {
				sb.append(allDay);
			}
			result = sb.toString();
		} else {

			String startTail = startDT[1];

			// Identical date and time text is shown as the full-day label followed by that time.
			if (startDT[0].equals(endDT[0]) && startTail.equals(endDT[1])) {
				StringBuilder sb = new StringBuilder();
				if (includeDates) {
					sb.append(startDT[0]);
					sb.append(' ');
				}
				sb.append(fullDay);
				sb.append(" ");
				sb.append(startTail);
				result = sb.toString();
			} else {

				StringBuilder sb = new StringBuilder();
				if (includeDates) {
					sb.append(startDT[0]);
					sb.append(' ');
				}
				sb.append(' ');
				sb.append(startTail);
				sb.append(" - ");
				// The end date is written only when it differs from the start date, so a span
				// within one day shows a single date before both times.
				if (includeDates) {
					if (!endDT[0].equals(startDT[0])) {
						sb.append(endDT[0]);
						sb.append(' ');
					}
				}
				sb.append(endDT[1]);
				result = sb.toString();
			}
		}
		return result;
	}

	/**
	 * Follows the device's 12- or 24-hour setting.
	 */
	private static DateFormat getTimeFormat() {
		return android.text.format.DateFormat.getTimeFormat(EyeGuideCFApp.getInstance().getApplicationContext());
	}

	/**
	 * Formats 00:33 and takes the character just before "33": "00:33" and "12:33 AM" give ":" and
	 * "0.33" gives ".". If "33" is missing or at the start, ":" is returned.
	 */
	public static String getTimeSeparator() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(1900, Calendar.JANUARY, 1, 0, 33, 0);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(EyeGuideCFApp.getInstance().getApplicationContext());
		String timestamp = timeFormat.format(calendar.getTime());
		int offset = timestamp.indexOf("33");
		if (offset >= 1) {
			return timestamp.substring(offset - 1, offset);
		}

		return ":";
	}

	/**
	 * When offline, shows the std_ErrorNETOFFIN text as a long toast and returns false; Toast
	 * needs a thread with a Looper, normally the main thread.
	 */
	public static boolean isOnlineOrToast() {
		if (!AssetLoader.isOnline()) {
			Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.std_ErrorNETOFFIN, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Weekday name in the default locale, full for longName and abbreviated otherwise, then a
	 * space and the locale date.
	 */
	public static String formatDayAndDate(Date target, boolean longName) {
		String dateFormat = longName ? "EEEE" : "EE";
		String date = AppUtils.getLocaleDateFormat().format(target);
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String dayOfTheWeek = sdf.format(target);
		return dayOfTheWeek + " " + date;
	}

	/**
	 * Full weekday name, a comma, then the date and time in the device zone.
	 */
	public static String formatDayNameDateTime(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
		String dayOfTheWeek = sdf.format(d);
		return dayOfTheWeek + ", " + formatDateTimeDefault(d);
	}

	/**
	 * Any exception gives null, which callers read as "try the next pattern".
	 */
	private static Date tryParse(String dateFormat, String value, Locale loc) {
		Date result = null;
		try {
			result = new SimpleDateFormat(dateFormat, loc).parse(value);
		} catch (Exception ex) {
		}
		return result;
	}

	public static String formatUtcDefault(Date target) {
		return utcFormat.format(target);
	}

	/**
	 * Expects the date and time with no separator between them, read as UTC, which is the form
	 * formatUtcDefault writes.
	 */
	public static Date parseCompactDate(String input) throws ParseException {
		return utcFormat.parse(input);
	}

	/**
	 * Uppercasing turns a lowercase 't' or 'z' in ISO text into the 'T' and 'Z' that
	 * parseIsoWithFallback looks for. RFC 1123 forms are tried first, then ISO forms, and null is
	 * returned if neither matches.
	 */
	public static Date parseFlexibleDate(String input) {
		Date result;
		String formatInput = input.toUpperCase();
		result = parseRfc1123Fallback(formatInput);
		if (result == null) {
			result = parseIsoWithFallback(formatInput);
		}
		return result;
	}

	/**
	 * A comma selects the patterns that begin with a weekday; without one, the forms without a
	 * weekday are used. Patterns are tried in the listed order and the first success wins, and the
	 * forms without a zone parse in the default zone.
	 */
	private static Date parseRfc1123Fallback(String input) {
		String[] RFC1123_FORMATS = new String[]{
				"EEE, dd MMM yyyy HH:mm:ss ZZZ",
				"EEE, d MMM yyyy HH:mm:ss ZZZ",
				"EEE, d MMM yyyy HH:mm ZZZ",
				"EEE, d MMM yyyy HH:mm:ss zzz",  // RFC1123
				"EEE, d MMM yyyy HH:mm zzz",
				"EEE, d MMM yyyy HH:mm:ss",
				"EEE, d MMM yyyy HH:mm"};
		String[] PARTIAL_RFC1123_FORMATS = new String[]{
				"d MMM yyyy HH:mm:ss zzz",  // RFC1123
				"d MMM yyyy HH:mm zzz",
				"d MMM yyyy HH:mm:ss",
				"d MMM yyyy HH:mm"};
		Date result = null;
		if (input.contains(",")) {
			for (String pattern : RFC1123_FORMATS) {
				if ((result = tryParse(pattern, input, Locale.ENGLISH)) != null) {
					break;
				}
			}
		} else {
			for (String pattern : PARTIAL_RFC1123_FORMATS) {
				if ((result = tryParse(pattern, input, Locale.ENGLISH)) != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * English day and month names with a numeric offset, in the device default zone.
	 */
	public static String formatRfc1123(Date target) {
		return rfc1123Format.format(target);
	}

	/**
	 * Requires a non-empty string containing '@'. If the platform pattern is unavailable, any such
	 * string is accepted.
	 */
	public static boolean isValidEmail(String email) {
		if (!TextUtils.isEmpty(email) && email.contains("@")) {
			if (Patterns.EMAIL_ADDRESS != null) {
				return Patterns.EMAIL_ADDRESS.matcher(email).matches();
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Reads in 16 KiB chunks until end of stream and holds the whole content in memory. The stream
	 * is not closed here, so the caller keeps ownership of it.
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];

		int bytesRead;
		while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
			baos.write(buffer, 0, bytesRead);
		}

		baos.flush();

		return baos.toByteArray();
	}

	/**
	 * Scrolls at once. If the view could not reach the target, usually because its content is not
	 * laid out yet, it adds a layout listener that retries on every layout. A non-null listener
	 * argument only stops a new listener from being added; the argument itself is never
	 * registered.
	 */
	public static void scrollToPosition(NestedScrollView scrollView, ViewTreeObserver.OnGlobalLayoutListener listener, int x, int y) {
		scrollView.scrollTo(x, y);
		if (scrollView.getScrollX() != x || scrollView.getScrollY() != y) {
			// -1 marks an axis that already reached its target
			if (scrollView.getScrollX() == x) {
				x = -1;
			}
			if (scrollView.getScrollY() == y) {
				y = -1;
			}
			if (listener == null) {
				// Copies are needed because x and y are reassigned above, and the anonymous class
				// can capture only effectively final locals.
				final int targetX = x;
				final int targetY = y;
				ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int scrollX = targetX;
						if (scrollX == -1) {
							scrollX = scrollView.getScrollX();
						}
						int scrollY = targetY;
						if (scrollY == -1) {
							scrollY = scrollView.getScrollY();
						}
						float viewX = scrollView.getX();
						float viewY = scrollView.getY();
						scrollView.scrollTo(scrollX, scrollY);
						// Stops listening once both targets are reached, or when the view's X or Y
						// position differs from its current scroll offset.
						if (scrollView.getScrollX() == scrollX && scrollView.getScrollY() == scrollY || viewX != scrollView.getScrollX() || viewY != scrollView.getScrollY()) {
							scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				};
				scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			}
		}
	}

	/**
	 * The arguments are drawable resource ids, with 0 for none. Outside API 23 the drawables are
	 * replaced without saving the tint.
	 */
	public static void setCompoundDrawablesKeepTint(Button button, int left, int top, int right, int bottom) {
		int sdk = Build.VERSION.SDK_INT;
		// on API 23 the tint list is restored after the drawables are replaced
		ColorStateList tintList = sdk >= Build.VERSION_CODES.M && sdk < Build.VERSION_CODES.N ? button.getCompoundDrawableTintList() : null;
		button.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		if (sdk >= Build.VERSION_CODES.M && sdk < Build.VERSION_CODES.N) {
			button.setCompoundDrawableTintList(tintList);
		}
	}

	/**
	 * The full int range returns nextInt as is. Otherwise the range is inclusive: for 1 to 6 the
	 * size is 6, so nextInt -17 gives -17 % 6 = -5, abs 5, plus 1 = 6. A new Random is created on
	 * each call.
	 */
	public static int randomInt(int min, int max) {
		Random r = new Random();
		int result = r.nextInt();
		if (min == Integer.MIN_VALUE && max == Integer.MAX_VALUE) {
			return result;
		} else {
			return Math.abs(result % (max - min + 1)) + min;
		}
	}

	/**
	 * The power of 1024 is floor(log2(size)/10), capped at TB. For 1536, log2 is about 10.58,
	 * giving exponent 1 and 1536/1024 = 1.5, which rounds to "2 KB". For 1000 the exponent is 0,
	 * giving "1000 B". Negative sizes are shown as "0 B".
	 */
	public static String formatByteSize(long iSize) {
		String result;
		String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
		long size = Math.max(iSize, 0);
		double base = (size != 0 ? log2(size) : 0);
		double exp = Math.floor(base / 10);
		exp = Math.min(exp, units.length - 1);
		long remainder = 1L << (int) (10 * exp);
		long converted = Math.round((float) size / remainder);

		result = converted + " " + units[(int) exp];

		return result;
	}

	/**
	 * The major version minus one, so "7" gives "6"; an empty or non-numeric version is logged and
	 * gives "0".
	 */
	public static String getPreviousVersionCode() {
		String res = getAppVersion();
		try {
			int ver = Integer.parseInt(res);
			ver -= 1;
			res = Integer.toString(ver);
		} catch (Exception e) {
			Logger.logException(e);
			res = "0";
		}
		return res;
	}

	/**
	 * Tries the exact name, then all upper case, then all lower case, so "Name" finds Name, NAME
	 * or name but not nAme. A null or empty cursor returns -1 even when the column exists. It
	 * locks on the same class monitor as getStringColumn, so the two never run at once.
	 */
	public static int getColumnIndexIgnoreCase(Cursor c, String field) {

		synchronized (AppUtils.class) {
			if (c == null || c.getCount() < 1 || field == null) return -1;
			if (TextUtils.isEmpty(field)) return -1;

			int colIndex;

			colIndex = c.getColumnIndex(field);
			if (colIndex > -1)
				return colIndex;
			colIndex = c.getColumnIndex(field.toUpperCase());
			if (colIndex > -1)
				return colIndex;
			colIndex = c.getColumnIndex(field.toLowerCase());
			return colIndex;
		}
	}

	/**
	 * An unpositioned cursor is moved to its first row, which changes the caller's cursor. A null
	 * or empty cursor, an unknown field, a SQL null and the text "null" in any case all give "".
	 */
	public static String getStringColumn(Cursor c, String field) {

		synchronized (AppUtils.class) {
			if (c == null || c.getCount() < 1) return "";
			if (c.getPosition() == -1) {
				c.moveToFirst();
			}
			int colIndex;
			String result = "";
			colIndex = c.getColumnIndex(field);
			if (colIndex > -1) {
				result = c.getString(colIndex);
			} else {
				colIndex = c.getColumnIndex(field.toUpperCase(Locale.ENGLISH));
				if (colIndex > -1) {
					result = c.getString(colIndex);
				} else {

					colIndex = c.getColumnIndex(field.toLowerCase(Locale.ENGLISH));
					if (colIndex > -1) {
						result = c.getString(colIndex);
					} else {
						Logger.verbose("WARNING: unknown field: " + field);
					}
				}
			}
			if (result == null || (!TextUtils.isEmpty(result) && result.equalsIgnoreCase("null"))) {
				result = "";
			}
			return result;
		}
	}

	/**
	 * Bitmaps are cached by absolute path in the application instance. On a miss the decoded
	 * result is stored even when decodeFile returned null. The decode flags are written into the
	 * caller's options object, and inScaled false decodes at the file's pixel size with no density
	 * scaling.
	 */
	public static Bitmap loadBitmapCached(File file, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		EyeGuideCFApp app = EyeGuideCFApp.getInstance();
		if (options == null) {
			options = new BitmapFactory.Options();
		}
		options.inInputShareable = true;
		options.inPurgeable = true;
		options.inDither = false;
		options.inScaled = false;
		if (file == null) {
			return null;
		}

		String strFilePath = file.getAbsolutePath();
		bitmap = app.getCachedBitmap(strFilePath);

		if (bitmap == null) {

			Logger.verbose("Getting bitmap from Cache failed");
			bitmap = BitmapFactory.decodeFile(strFilePath, options);
			app.cacheBitmap(strFilePath, bitmap);
		}

		return bitmap;
	}

	/**
	 * Null, empty or unparseable text gives defaultValue; Integer.valueOf does not trim, so " 5"
	 * also falls back.
	 */
	public static int parseIntOrDefault(String value, int defaultValue) {
		int result;
		try {
			result = (value != null && !value.isEmpty()) ? Integer.valueOf(value) : defaultValue;
		} catch (Exception e) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * An empty column value gives -1; non-numeric text throws NumberFormatException because it is
	 * not caught here.
	 */
	public static Integer getIntegerColumn(Cursor cursor, String column) {
		String strVal = AppUtils.getStringColumn(cursor, column);
		if (!TextUtils.isEmpty(strVal)) {
			return Integer.valueOf(strVal);
		} else {
			return -1;
		}
	}

	/**
	 * Decimal R, G, B and an optional A, with A defaulting to 255: {"255","0","0"} gives opaque
	 * red 0xFFFF0000. Null or fewer than three parts gives 0, and parts past the fourth are
	 * ignored.
	 */
	public static int parseArgbColor(String[] rgbParts) {
		int result = 0;
		if (rgbParts != null && rgbParts.length >= 3) {
			int iR = Integer.parseInt(rgbParts[0]);
			int iG = Integer.parseInt(rgbParts[1]);
			int iB = Integer.parseInt(rgbParts[2]);
			int iA = 255;
			if (rgbParts.length > 3) {
				iA = Integer.parseInt(rgbParts[3]);
			}
			result = Color.argb(iA, iR, iG, iB);
		}
		return result;
	}

	/**
	 * Clears minutes, seconds and milliseconds before adding an hour, so both 10:59 and an exact
	 * 10:00 become 11:00.
	 */
	public static Date roundUpToNextHour(Date d) {
		Calendar roundUp = Calendar.getInstance();
		roundUp.setTime(d);
		roundUp.set(Calendar.MINUTE, 0);
		roundUp.set(Calendar.SECOND, 0);
		roundUp.set(Calendar.MILLISECOND, 0);
		roundUp.add(Calendar.HOUR, 1);
		return roundUp.getTime();
	}

	/**
	 * On API 31 and up, it falls back to an inexact alarm when exact alarms are not permitted. API
	 * 23 to 30 schedules an exact alarm that also fires while idle, and older versions use
	 * setExact.
	 */
	public static void scheduleExactAlarm(AlarmManager alarmManager, int alarmType, long triggerAtMillis, PendingIntent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (alarmManager.canScheduleExactAlarms()) {
					alarmManager.setExactAndAllowWhileIdle(alarmType, triggerAtMillis, intent);
				} else {
					alarmManager.set(alarmType, triggerAtMillis, intent);
				}
			} else {
				alarmManager.setExactAndAllowWhileIdle(alarmType, triggerAtMillis, intent);
			}
		} else {
			alarmManager.setExact(alarmType, triggerAtMillis, intent);
		}
	}

	/**
	 * Formats today's date in the locale's SHORT style and takes the first non-word character:
	 * dd.MM.yy gives "." and M/d/yy gives "/". Falls back to ".".
	 */
	public static String getDateSeparatorFor(Locale locale) {
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		Date date = new Date();
		String dateString = dateFormat.format(date);
		Pattern p = Pattern.compile("[^\\w]");
		Matcher m = p.matcher(dateString);
		if (m.find()) {
			String result = m.group(0);
			return !TextUtils.isEmpty(result) ? result : ".";
		}
		return ".";
	}

    /**
     * Reads the fourteen-digit stamp written by formatTimestamp, after trimming, in the device
     * zone. A parse failure is logged and gives 0.
     */
    public static long parseCompactToMillis(String dateString14) {
		DateFormat utcDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
		long result = 0;
		try {
			result = utcDateFormat.parse(dateString14.trim()).getTime();
		} catch (ParseException e) {
			Logger.warn(AppUtils.class.getName(), e);
		}
		return result;
	}
}
