/*
 * Boolean value that counts changes: the first setValue always counts and calls incHasValue, later
 * calls count only when the value differs.
 */
package b00li.analytics;

public class GrabBoolean extends GrabValue {
	private boolean _value;
	public GrabBoolean(boolean mustHasValue)
	{
		super(mustHasValue);
	}
	public void setValue(boolean value)
	{

		if (_hasValueCount != 0)
		{
			if (value != _value)
			{
				_value = value;
				incChanged();
			}
		}
		else
		{
			_value = value;
			incChanged();
			incHasValue();
		}
	}
	public boolean getValue() {return _value;}
}
