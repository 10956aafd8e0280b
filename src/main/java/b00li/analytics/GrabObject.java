package b00li.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A keyed container. Its counters count the children that are changed or hold a value, so it is
 * changed while any child below it is.
 */
public class GrabObject extends GrabValue {
    // Insertion order keeps the JSON keys in the order they were defined.
    private final Map<String, GrabValue> _values = new LinkedHashMap<>();

    public GrabObject(boolean mustHasValue) {
        super(mustHasValue);
    }

    public Map<String, GrabValue> getValues() {
        return _values;
    }

    /**
     * Attaches v under key, replacing any property already there, and returns v. A child that is
     * already set counts at once. A null v is left out.
     */
    public GrabValue defineProperty(String key, GrabValue v) {
        undefineProperty(key);
        if (v == null)
            return null;
        _values.put(key, v);
        v._parent = this;
        if (v.getChanged())
            incChanged();
        if (v.getHasValue())
            incHasValue();
        return v;
    }

    public void undefineProperty(String key) {
        GrabValue v = _values.remove(key);
        if (v == null)
            return;
        if (v.getChanged())
            decChanged();
        if (v.getHasValue())
            decHasValue();
        v._parent = null;
    }

    /**
     * Sets the string at key, defining an optional GrabString there first when the key holds none.
     */
    public void setValue(String key, String value) {
        GrabValue v = _values.get(key);
        if (!(v instanceof GrabString))
            v = defineProperty(key, new GrabString(false));
        ((GrabString) v).setValue(value);
    }

    @Override
    public void resetChanged() {
        for (GrabValue v : _values.values())
            v.resetChanged();
    }
}
