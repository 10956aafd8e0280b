package b00li.analytics;

public class GrabBoolean extends GrabValue {
	private boolean _value;
	public GrabBoolean(boolean v)
	{
		super(v);
	}
	/**
	 * The first set always counts as a change and marks the value present. Later sets count only
	 * when the value differs.
	 */
	public void setValue(boolean nv)
	{

		if (_hasValueCount != 0)
		{
			if (nv != _value)
			{
				_value = nv;
				incChanged();
			}
		}
		else
		{
			_value = nv;
			incChanged();
			incHasValue();
		}
	}
	public boolean getValue() {return _value;}
}
