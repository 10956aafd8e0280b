/*
 * Tracks two reference counts for a node in a tree of grab values: one for whether it changed and
 * one for whether it holds a value. A leaf counts at most one. A GrabObject or GrabArray counts
 * once for each call it gets, and its children make that call only on their own step from zero to
 * one. Each count tells the parent only when it crosses between zero and one, so a container stays
 * set while any child is set.
 */
package b00li.analytics;

public class GrabValue {
    protected GrabValue _parent;
    protected int _changedCount = 0;
    protected int _hasValueCount = 0;
    protected boolean _mustHasValue;

    GrabValue(boolean mustHasValue) {
        this._mustHasValue = mustHasValue;
    }

    /**
     * Example: when two leaf children each step from 0 to 1, their parent object goes 0, 1, 2, but
     * it calls its own parent only on the first step.
     */
    protected void incChanged() {
        if (this instanceof GrabObject || this instanceof GrabArray || this._changedCount == 0) {
            this._changedCount++;
            if (this._parent != null && this._changedCount == 1) {
                this._parent.incChanged();
            }
        }
    }

    protected void decChanged() {
        if (this._changedCount != 0) {
            this._changedCount--;
            if (this._changedCount == 0) {
                if (this._parent != null) {
                    this._parent.decChanged();
                }
            }
        }
    }

    protected void incHasValue() {
        if (this instanceof GrabObject || this instanceof GrabArray || this._hasValueCount == 0) {
            this._hasValueCount++;
            if (this._parent != null && this._hasValueCount == 1) {
                this._parent.incHasValue();
            }
        }
    }

    protected void decHasValue() {
        if (this._hasValueCount != 0) {
            this._hasValueCount--;
            if (this._hasValueCount == 0) {
                if (this._parent != null) {
                    this._parent.decHasValue();
                }
            }
        }
    }

    public void resetChanged() {
        // Containers are skipped here because their counts fall only as their children reset.
        if (this._changedCount != 0 && !(this instanceof GrabObject) && !(this instanceof GrabArray)) {
            decChanged();
        }
    }

    public void resetValue() {
        if (_hasValueCount != 0 && !(this instanceof GrabObject) && !(this instanceof GrabArray)) {
            decHasValue();
        }
    }

    public boolean getChanged() {
        return _changedCount != 0;
    }

    public boolean getHasValue() {
        return _hasValueCount != 0;
    }

    public boolean getMustHasValue() {
        return _mustHasValue;
    }
}
