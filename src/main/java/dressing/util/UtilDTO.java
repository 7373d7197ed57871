/*
 * Fetches a URL or reads a Reader as JSON with json-simple, then convert builds the requested type
 * recursively from the parsed tree. Numbers are narrowed to the target number type, arrays fill a
 * list subclass whose generic superclass names the element type, and objects fill the public
 * non-static fields that have the same name. Parse errors and reflection failures both come out as
 * IOException.
 */
package dressing.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads the JSON answers of the CAD store into the classes of dressing.util.dto: JSON objects fill the public fields
 * of the same name, JSON arrays fill a class extending a list of its element type.
 */
public class UtilDTO {

	private UtilDTO() {
	}

	public static <T> T parseUrlResposne(URL url, Class<T> type) throws IOException {
		URLConnection connection = url.openConnection();
		// The connection gets 10 seconds to connect and 30 seconds for each read.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		if (connection instanceof HttpURLConnection) {
			// Any HTTP status other than 200 throws before the body is read; connections that are
			// not HTTP skip this check.
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
		}
		try (InputStream in = connection.getInputStream()) {
			// The body is always decoded as UTF-8.
			return parse(new InputStreamReader(in, StandardCharsets.UTF_8), type);
		}
	}

	public static <T> T parse(Reader json, Class<T> type) throws IOException {
		try {
			return type.cast(convert(new JSONParser().parse(json), type));
		} catch (ParseException e) {
			throw new IOException("Invalid JSON: " + e, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object convert(Object json, Type type) throws IOException {
		Class<?> c = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
				: (Class<?>) type;
		if (json == null) {
			// A JSON null for a primitive goes through the Long path as 0L, so an int target gets
			// 0. This only happens at the top level or for list elements, because null field
			// values are skipped when fields are filled.
			return c.isPrimitive() ? convert(0L, c) : null;
		}
		try {
			// json-simple gives Long or Double. For an int target, 3.7 becomes 3 because intValue
			// truncates.
			if (json instanceof Number) {
				Number n = (Number) json;
				if (c == int.class || c == Integer.class) {
					return n.intValue();
				} else if (c == long.class || c == Long.class) {
					return n.longValue();
				} else if (c == double.class || c == Double.class) {
					return n.doubleValue();
				} else if (c == float.class || c == Float.class) {
					return n.floatValue();
				} else if (c == String.class) {
					return n.toString();
				}
				return n;
			}
			if (json instanceof Collection) {
				// The target class needs a no-argument constructor. Its direct generic superclass
				// supplies the element type, e.g. ArrayList<TextureCombination> gives
				// TextureCombination.
				Collection<Object> list = (Collection<Object>) c.getDeclaredConstructor().newInstance();
				Type element = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
				for (Object item : (Collection<?>) json) {
					list.add(convert(item, element));
				}
				return list;
			}
			// A JSON object whose target is Object stays the parsed map.
			if (json instanceof Map && c != Object.class) {
				Object object = c.getDeclaredConstructor().newInstance();
				// getFields includes inherited public fields. Keys that are missing or null leave
				// the field's default value.
				for (Field field : c.getFields()) {
					Object value = ((Map<?, ?>) json).get(field.getName());
					if (!Modifier.isStatic(field.getModifiers()) && value != null) {
						field.set(object, convert(value, field.getGenericType()));
					}
				}
				return object;
			}
			// Strings and booleans pass through unchanged unless the target is String.
			return c == String.class ? json.toString() : json;
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot build " + c.getName() + " from JSON", e);
		}
	}
}
