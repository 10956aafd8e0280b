package b00li.util;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
 * Reads the current value of a JsonReader as the type asked for, always consuming it: null, an
 * array, an object or a value of the wrong kind gives the default ("", 0, false). Where there is no
 * value left (end of an object, array or document) the default is given and nothing is consumed.
 */
public class JsonReaderUtil {

	public static String optString(JsonReader reader) throws IOException {
		switch (reader.peek()) {
			case STRING:
			case NUMBER:
				return reader.nextString();
			case BOOLEAN:
				return String.valueOf(reader.nextBoolean());
			default:
				_skip(reader);
				return "";
		}
	}

	public static int optInt(JsonReader reader) throws IOException {
		JsonToken token = reader.peek();
		if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
			try {
				return reader.nextInt();
			} catch (NumberFormatException e) {
				// nextInt leaves a value it cannot read in place
			}
		}
		_skip(reader);
		return 0;
	}

	public static long optLong(JsonReader reader) throws IOException {
		JsonToken token = reader.peek();
		if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
			try {
				return reader.nextLong();
			} catch (NumberFormatException e) {
				// nextLong leaves a value it cannot read in place
			}
		}
		_skip(reader);
		return 0;
	}

	public static boolean optBoolean(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.BOOLEAN)
			return reader.nextBoolean();
		_skip(reader);
		return false;
	}

	private static void _skip(JsonReader reader) throws IOException {
		switch (reader.peek()) {
			case END_ARRAY:
			case END_OBJECT:
			case END_DOCUMENT:
				// no value here to consume
				return;
			default:
				reader.skipValue();
		}
	}
}
