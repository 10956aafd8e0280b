/*
 * Converts a tree of GrabValue nodes into org.json values or into JSON text, optionally keeping
 * only the parts that changed. toJSONString picks a conversion by node type, toJSONObject and
 * toJSONArray recurse into children, and checkValue decides for every node, the root included,
 * whether it is emitted. Child paths are built by appending ".key" or ".index", so error messages
 * point at the offending node. A node that is required but has no value aborts the whole
 * conversion with a JSONException.
 */
package b00li.analytics;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrabJSON {
    /**
     * A node without a value is skipped, or raises an exception if it must have one. A node with a
     * value is emitted when it is required, when it changed, or when all values are wanted. E.g.
     * with onlyChangedObjects true an unchanged optional node is dropped, and with false it is
     * kept.
     */
    private static boolean checkValue(String path, GrabValue value, boolean onlyChangedObjects) throws JSONException {
        if (!value.getHasValue()) {
            if (value.getMustHasValue()) {
                throw new JSONException(path + " must have value but it does not");
            }
            return false;
        }
        if (value.getMustHasValue() || value.getChanged() || !onlyChangedObjects) {
            return true;
        }
        return false;
    }

    private static String JSONString(String string) {
        int len = string.length();
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < len; ++i) {
            char ch = string.charAt(i);
            switch (ch) {
                case '/':
                case '\\':
                case '"':
                    sb.append('\\');
                    sb.append(ch);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (ch <= '\u001F') {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
                    break;
            }
        }
        sb.append("\"");
        return sb.toString();
    }

    /**
     * Returns null when the node itself is not emitted. Children rejected by checkValue and nested
     * containers that convert to null leave their key out entirely rather than writing a JSON
     * null. A child of any kind other than the five handled below is silently omitted.
     */
    public static JSONObject toJSONObject(String path, GrabValue value, boolean onlyChangedObjects) throws JSONException {
        if (! (value instanceof GrabObject)) {
            throw new JSONException(path + " is not an GrabObject");
        }
        if (!checkValue(path, value, onlyChangedObjects)) {
            return null;
        }

        Map<String, GrabValue> values = ((GrabObject)value).getValues();

        JSONObject retValue = new JSONObject();
        GrabValue someValue;
        for (Map.Entry<String, GrabValue> elt : values.entrySet()) {
            someValue = elt.getValue();

            if (!checkValue(path + "." + elt.getKey(), someValue, onlyChangedObjects)) {
                continue;
            }

            if (someValue instanceof GrabObject) {
                JSONObject jobj = toJSONObject(path + "." + elt.getKey(), someValue, onlyChangedObjects);
                if (jobj != null) {
                    retValue.put(elt.getKey(), jobj);
                }
            } else if (someValue instanceof GrabArray) {
                JSONArray jobj = toJSONArray(path + "." + elt.getKey(), someValue, onlyChangedObjects);
                if (jobj != null) {
                    retValue.put(elt.getKey(), jobj);
                }
            } else if (someValue instanceof GrabString) {
                retValue.put(elt.getKey(), ((GrabString) someValue).getValue());
            } else if (someValue instanceof GrabNumber) {
                retValue.put(elt.getKey(), ((GrabNumber) someValue).getValue());
            } else if (someValue instanceof GrabBoolean) {
                retValue.put(elt.getKey(), ((GrabBoolean) someValue).getValue());
            }
        }
        return retValue;
    }

    /**
     * Array counterpart of toJSONObject. Skipped elements are left out, so later elements shift
     * down and the output can be shorter than the source, e.g. [a, unchanged b, c] yields [a, c]
     * when onlyChangedObjects is true.
     */
    public static JSONArray toJSONArray(String path, GrabValue value, boolean onlyChangedObjects) throws JSONException {
        if (! (value instanceof GrabArray)) {
            throw new JSONException(path + " is not an GrabArray");
        }
        if (!checkValue(path, value, onlyChangedObjects)) {
            return null;
        }
        List<GrabValue> values = ((GrabArray)value).getValues();

        JSONArray jArr = new JSONArray();
        GrabValue someValue;
        for (int i = 0; i < values.size(); ++i) {
            someValue = values.get(i);

            if (!checkValue(path + "." + i, someValue, onlyChangedObjects)) {
                continue;
            }

            if (someValue instanceof GrabObject) {
                JSONObject jobj = toJSONObject(path + "." + i, someValue, onlyChangedObjects);
                if (jobj != null) {
                    jArr.put(jobj);
                }
            } else if (someValue instanceof GrabArray) {
                JSONArray jobj = toJSONArray(path + "." + i, someValue, onlyChangedObjects);
                if (jobj != null) {
                    jArr.put(jobj);
                }
            } else if (someValue instanceof GrabString) {
                jArr.put(((GrabString) someValue).getValue());
            } else if (someValue instanceof GrabNumber) {
                jArr.put(((GrabNumber) someValue).getValue());
            } else if (someValue instanceof GrabBoolean) {
                jArr.put(((GrabBoolean) someValue).getValue());
            }
        }

        return jArr;
    }

    //Return null means dont send anything
    public static String toJSONString(String path, GrabValue value, boolean onlyChangedObjects) throws JSONException {
        // The root is checked here and checked again inside toJSONObject or toJSONArray. Scalars
        // at the root are rendered directly, a number through double-to-string concatenation, so 3
        // becomes "3.0".
        if (!checkValue(path, value, onlyChangedObjects)) {
            return null;
        }

        if (value instanceof GrabObject) {
            JSONObject obj = toJSONObject(path, value, onlyChangedObjects);
            if (obj == null) {
                return null;
            }
            return obj.toString();
        } else if (value instanceof GrabArray) {
            JSONArray arr = toJSONArray(path, value, onlyChangedObjects);
            if (arr == null) {
                return null;
            }
            return arr.toString();
        } else if (value instanceof GrabString) {
            return JSONString(((GrabString) value).getValue());
        } else if (value instanceof GrabNumber) {
            return "" + ((GrabNumber) value).getValue();
        } else if (value instanceof GrabBoolean) {
            if (((GrabBoolean) value).getValue()) {
                return "true";
            } else {
                return "false";
            }
        }
        // Reached for any GrabValue subtype other than the five handled above.
        throw new JSONException(path + " is unknown type");
    }
}
