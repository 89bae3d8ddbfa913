package com.renvolor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientSDKTest {

	private final List<String> calls = new ArrayList<>();
	private final ClientSDK sdk = new ClientSDK((code, accountId) -> calls.add(code + " " + accountId));
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void standAloneModeAnswersAtOnce() {
		sdk.getAccountId(activity, "token", null);
		assertEquals(List.of("1 A123456789"), calls);
	}
}
