/*
 * Holds text in the value tree. Null is treated as the empty string, and a change is counted only
 * when the new text differs from the current one.
 */
package b00li.analytics;

public class GrabString extends  GrabValue {
    private String _value = "";

    public GrabString(boolean mustHasValue) {
        super(mustHasValue);
    }

    public void setValue(String value) {
        if (value == null) {
            value = "";
        }

        if (_hasValueCount != 0) {
            if (!value.equals(_value)) {
                _value = value;
                incChanged();
            }
            return;
        }
        _value = value;
        incChanged();
        incHasValue();
    }

    public String getValue() {
        return _value;
    }
}
