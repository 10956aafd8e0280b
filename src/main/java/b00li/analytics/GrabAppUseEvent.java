/*
 * Records one app-use event for a session: finish acts once, sets duration to now minus the
 * event's time, and appends the event unless the session has ended.
 */
package b00li.analytics;

import java.util.Date;

public class GrabAppUseEvent extends GrabAppEvent {
	final GrabAPPSession _session;
	private boolean _finish;
	GrabAppUseEvent(GrabAPPSession sess,String name) {
		super("appUse");
		_session = sess;
		this.entity.setValue(name);
	}

	GrabObject getExtra()
	{
		return extra;
	}

	public void finish()
	{
		if(_finish) return;
		_finish = true;
		if(_session.getEnded()) return;
		double now = new Date().getTime();
		this.duration.setValue(now - this.time.getValue());
		_session.events.push(this);
	}
}
