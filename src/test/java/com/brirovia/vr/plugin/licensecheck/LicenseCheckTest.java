/*
 * Tests the LicenseCheck singleton, which reports a license result to Unity as two messages sent
 * to object "Lic", method "OnResult": a message text, then a return code. The instance is shared
 * across tests, so setUp destroys its state, binds a new activity and clears the recorded
 * messages. sent runs the main looper until idle, so posted results are delivered before they are
 * read. In these tests the check comes back refused.
 */
package com.brirovia.vr.plugin.licensecheck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {
	private final LicenseCheck lc = LicenseCheck.getInstance();
	private Activity activity;

	@Before
	public void setUp() {
		// destroy runs first because getInstance returns the same object in every test.
		lc.destroy();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		lc.setUnityActivity(activity);
		lc.setUnityMessageParameter("Lic", "OnResult");
		UnityPlayer.sentMessages.clear();
	}

	private List<String> sent() {
		// Results arrive through the main looper, so it must be idled before reading.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<>();
		for (String[] m : UnityPlayer.sentMessages) out.add(String.join("|", m));
		return out;
	}

	private static final List<String> REFUSED =
			List.of("Lic|OnResult|MSG:don't allow (0x231)", "Lic|OnResult|RET:0");

	@Test
	public void doCheckSendsTheServersRefusalToUnity() {
		assertTrue(lc.doCheck());
		assertEquals(REFUSED, sent());
	}

	@Test
	public void nothingIsSentWithoutActivityOrWhenFinishing() {
		lc.setUnityActivity(null);
		assertFalse(lc.doCheck());
		assertEquals(List.of(), sent());

		lc.setUnityActivity(activity);
		assertTrue(lc.doCheck());
		// The check was started, but a finishing activity must receive nothing.
		activity.finish();
		assertEquals(List.of(), sent());
	}

	@Test
	public void destroyThenDoCheckWorksWithNewChecker() {
		assertTrue(lc.doCheck());
		assertEquals(REFUSED, sent());
		lc.destroy();
		// After destroy, a new check must still work and send the same refusal again.
		UnityPlayer.sentMessages.clear();
		assertTrue(lc.doCheck());
		assertEquals(REFUSED, sent());
	}
}
