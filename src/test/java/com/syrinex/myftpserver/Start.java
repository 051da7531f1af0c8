/*
 * Works as a hand-run launcher rather than a check: it has no assertions and only prints the
 * screen before and after the wait. The activity class is looked up from the manifest's launcher
 * entry instead of being named, and the sleep is what keeps the JVM and the server alive for the
 * chosen time.
 */
package com.syrinex.myftpserver;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// ******* Start ******* //
// Opens the launcher activity, taps "Start Server", keeps the server up for
// -Dseconds (60 by default), then taps "Stop Server": mvn -q test -Dtest=Start -Dseconds=120
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Matches the MAIN/LAUNCHER intent against this package's manifest; activityInfo.name is
		// the fully qualified class name that Class.forName loads.
		String launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		Activity main = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
		main.findViewById(R.id.button).performClick();
		print(main);
		// Integer.getInteger reads the "seconds" system property, falling back to 60 when it is
		// absent or not a number; -Dseconds=120 sleeps 120000 ms.
		Thread.sleep(1000L * Integer.getInteger("seconds", 60));
		main.findViewById(R.id.button).performClick();
		print(main);
	}

	private static void print(Activity main) {
		System.out.println("Status: " + ((TextView) main.findViewById(R.id.server_status)).getText()
				+ "  Button: " + ((TextView) main.findViewById(R.id.button)).getText()
				+ "  Address: " + ((TextView) main.findViewById(R.id.ip_address)).getText());
	}
}
