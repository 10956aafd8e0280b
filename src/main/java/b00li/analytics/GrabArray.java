package b00li.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered container. Like GrabObject, it counts the elements that are changed or hold a value.
 */
public class GrabArray extends GrabValue {
    private final List<GrabValue> _values = new ArrayList<>();

    public GrabArray(boolean mustHasValue) {
        super(mustHasValue);
    }

    public List<GrabValue> getValues() {
        return _values;
    }

    public void push(GrabValue v) {
        if (v == null)
            return;
        _values.add(v);
        v._parent = this;
        if (v.getChanged())
            incChanged();
        if (v.getHasValue())
            incHasValue();
    }

    public void push(String value) {
        GrabString v = new GrabString(false);
        v.setValue(value);
        push(v);
    }

    public void push(double value) {
        GrabNumber v = new GrabNumber(false);
        v.setValue(value);
        push(v);
    }

    /**
     * Detaches every element, taking back what each one added to the counters.
     */
    public void clear() {
        for (GrabValue v : _values) {
            if (v.getChanged())
                decChanged();
            if (v.getHasValue())
                decHasValue();
            v._parent = null;
        }
        _values.clear();
    }

    @Override
    public void resetChanged() {
        for (GrabValue v : _values)
            v.resetChanged();
    }
}
