/*
 * Converts an org.json tree into Grab values recursively. The Object overload picks a Grab type
 * for each JSON value and hands nested objects and arrays to their own overloads, which convert
 * each member back through it. Every value created here is built with mustHasValue false.
 */
package b00li.analytics;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON2Grab {
    public static void JSONConvert(JSONObject jsonObject, GrabObject grabObject) {
        Iterator<String> keyIterator = jsonObject.keys();

        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            // Runs for every key before the fetch, so a key whose get throws is undefined with
            // nothing defined in its place.
            grabObject.undefineProperty(key);
            Object value = null;
            try {
                value = jsonObject.get(key);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            if (value != null)
                grabObject.defineProperty(key, JSONConvert(value));
        }
    }

    public static void JSONConvert(JSONArray srcJsonArray, GrabArray dstGrabArray) {
        for (int i = 0; i < srcJsonArray.length(); i++) {
            Object value = null;
            try {
                value = srcJsonArray.get(i);
            } catch (JSONException jSONException) {
            }
            if (value != null)
                dstGrabArray.push(JSONConvert(value));
        }
    }

    public static GrabValue JSONConvert(Object obj) {
        if (obj instanceof JSONObject) {
            GrabObject grabObject = new GrabObject(false);
            JSONConvert((JSONObject) obj, grabObject);
            return grabObject;
        }
        if (obj instanceof JSONArray) {
            GrabArray grabArray = new GrabArray(false);
            JSONConvert((JSONArray) obj, grabArray);
            return grabArray;
        }
        if (obj instanceof String) {
            GrabString str = new GrabString(false);
            str.setValue((String) obj);
            return str;
        }
        if (obj instanceof Number) {
            GrabNumber number = new GrabNumber(false);
            // Integer and Long use their own setValue overloads; any other Number, such as a
            // BigDecimal, goes through doubleValue and can lose precision.
            if (obj instanceof Double) {
                number.setValue((Double) obj);
            } else if (obj instanceof Integer) {
                number.setValue(((Integer) obj).intValue());
            } else if (obj instanceof Long) {
                number.setValue(((Long) obj).longValue());
            } else {
                number.setValue(((Number) obj).doubleValue());
            }
            return number;
        }
        if (obj instanceof Boolean) {
            GrabBoolean bool = new GrabBoolean(false);
            bool.setValue((Boolean) obj);
            return bool;
        } else {
            return null;
        }
    }
}
