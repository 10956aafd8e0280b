package b00li.bug;

import android.content.Context;
import android.util.Log;

import b00li.util.FS;
import b00li.util.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's crash reporter: keeps the stack trace of each uncaught exception in
 * <dataDir>/bug/<time ms>.txt, then hands the exception on to the handler that was there before.
 */
public class BugReport {

	public static void initBugReport(Context context) {
		final String bugDir = context.getApplicationInfo().dataDir + "/bug";
		final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				try {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					pw.println("thread: " + t.getName());
					e.printStackTrace(pw);
					pw.flush();
					FS.mkdirs(bugDir);
					FS.putFileString(bugDir + "/" + System.currentTimeMillis() + ".txt", sw.toString());
				} catch (Throwable ex) {
					Logger.log(Log.ERROR, "bug report not written: " + ex);
				}
				if (oldHandler != null)
					oldHandler.uncaughtException(t, e);
			}
		});
	}
}
