/*
 * Runs one account lookup from the command line, passing the token and url system properties,
 * either of which may be null, and polls the main looper every 50 ms until the handler sets
 * result, then prints it.
 */
package com.renvolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The game's part: mvn -q test -Dtest=Example [-Durl=URL] [-Dtoken=TOKEN]
@RunWith(RobolectricTestRunner.class)
public class Example {

	private String result;

	@Test
	public void run() throws Exception {
		// Sends Android log output to the console.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new ClientSDK((code, accountId) -> result = "onGetAccountId(" + code + ", " + accountId + ")")
			.getAccountId(activity, System.getProperty("token"), System.getProperty("url"));
		while (result == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println(result);
	}
}
