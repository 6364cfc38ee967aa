package dorvetix.json;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient readers of JSON values: a missing, null or ill-typed value gives the
 * default (empty string, 0, false or null) instead of an exception.
 */
public class JSONUtil {

	public static String getStringValue(JSONObject jo, String key) {
		String s = getStringValue_null(jo, key);
		return s == null ? "" : s;
	}

	public static String getStringValue_null(JSONObject jo, String key) {
		if (jo == null || key == null || jo.isNull(key)) {
			return null;
		}
		Object o = jo.opt(key);
		return o == null ? null : o.toString();
	}

	public static int getIntValue(JSONObject jo, String key) {
		return (int) getLongValue(jo, key);
	}

	public static long getLongValue(JSONObject jo, String key) {
		if (jo == null || key == null || jo.isNull(key)) {
			return 0;
		}
		Object o = jo.opt(key);
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue() ? 1 : 0;
		}
		try {
			String s = o.toString().trim();
			if (s.indexOf('.') >= 0) {
				return (long) Double.parseDouble(s);
			}
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean getBoolValue(JSONObject jo, String key) {
		if (jo == null || key == null || jo.isNull(key)) {
			return false;
		}
		Object o = jo.opt(key);
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		if (o instanceof Number) {
			return ((Number) o).intValue() != 0;
		}
		String s = o.toString().trim();
		return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes");
	}

	public static JSONArray getJSONArray(JSONObject jo, String key) {
		if (jo == null || key == null) {
			return null;
		}
		Object o = jo.opt(key);
		if (o instanceof JSONArray) {
			return (JSONArray) o;
		}
		if (o instanceof String) {
			try {
				return new JSONArray((String) o);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public static JSONObject getJSONObject(JSONObject jo, String key) {
		if (jo == null || key == null) {
			return null;
		}
		Object o = jo.opt(key);
		if (o instanceof JSONObject) {
			return (JSONObject) o;
		}
		if (o instanceof String) {
			try {
				return new JSONObject((String) o);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Hashtable of String keys and values to a JSONObject; null gives null.
	 */
	public static JSONObject hs2JSONObject(Hashtable hs) {
		if (hs == null) {
			return null;
		}
		JSONObject jo = new JSONObject();
		Enumeration keys = hs.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			jo.put(key.toString(), hs.get(key).toString());
		}
		return jo;
	}

	/**
	 * JSONObject to a Hashtable of String keys and values; null gives null.
	 */
	public static Hashtable JSONObject2hs(JSONObject jo) {
		if (jo == null) {
			return null;
		}
		Hashtable hs = new Hashtable();
		Iterator keys = jo.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			hs.put(key, getStringValue(jo, key));
		}
		return hs;
	}
}
