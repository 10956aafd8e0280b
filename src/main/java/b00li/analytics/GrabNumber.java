/*
 * Holds a double in the value tree. A change is counted only when a new value differs from the
 * stored one, and the first set also marks the node as having a value.
 */
package b00li.analytics;

public class GrabNumber extends GrabValue {
    private double _value;

    public GrabNumber(boolean mustHasValue) {
        super(mustHasValue);
    }

    public void setValue(double value) {
        if (_hasValueCount != 0) {
            if (value != _value) {
                _value = value;
                incChanged();
            }
            return;
        }
        _value = value;
        incChanged();
        incHasValue();
    }

    public double getValue() {
        return _value;
    }
}
