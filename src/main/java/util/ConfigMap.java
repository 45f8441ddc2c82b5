package util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A dictionary of the app's configuration, read from a property list: dictionaries become ConfigMaps, arrays
 * become String[] when all their items are strings and Object[] otherwise, and the scalars become String,
 * Integer, Double, Boolean and Date
 */
public class ConfigMap extends HashMap<String, Object> {

	public int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/**
	 * The text of the key, or defaultValue where it has no text
	 */
	public String getString(String key, String defaultValue) {
		Object value = get(key);
		return value instanceof String ? (String) value : defaultValue;
	}

	/**
	 * The text of the key, or "" where it has none
	 */
	public String getConfigValue(String key) {
		return getString(key, "");
	}

	/**
	 * The dictionary of the key, or null
	 */
	public ConfigMap getMap(String key) {
		Object value = get(key);
		return value instanceof ConfigMap ? (ConfigMap) value : null;
	}

	/**
	 * The array of the key (a String[] when all its items are strings), or null
	 */
	public Object[] getArray(String key) {
		Object value = get(key);
		return value instanceof Object[] ? (Object[]) value : null;
	}

	/**
	 * Reads the dictionary at the top of a property list
	 */
	public static ConfigMap fromPlist(InputStream in) throws IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("dict")) {
					return (ConfigMap) readValue(parser);
				}
			}
			return new ConfigMap();
		} catch (XmlPullParserException | ParseException e) {
			throw new IOException("invalid property list", e);
		}
	}

	/**
	 * Reads the value whose start tag the parser stands on, and leaves it on the end tag
	 */
	private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException, ParseException {
		switch (parser.getName()) {
			case "dict": {
				ConfigMap map = new ConfigMap();
				String key = null;
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("key")) {
						key = parser.nextText();
					} else {
						map.put(key, readValue(parser));
					}
				}
				return map;
			}
			case "array": {
				List<Object> items = new ArrayList<>();
				boolean strings = true;
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					Object item = readValue(parser);
					strings &= item instanceof String;
					items.add(item);
				}
				return strings ? items.toArray(new String[0]) : items.toArray();
			}
			case "true":
			case "false": {
				boolean value = parser.getName().equals("true");
				parser.nextTag();
				return value;
			}
			case "integer":
				return Integer.valueOf(parser.nextText().trim());
			case "real":
				return Double.valueOf(parser.nextText().trim());
			case "date": {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				return format.parse(parser.nextText().trim());
			}
			default:
				return parser.nextText();
		}
	}
}
