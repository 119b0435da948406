/*
 * Checks the first start after a fresh install: with nothing saved, SplashActivity hands over to
 * LoginActivity, and the screen built from that Intent has its username and password fields.
 */
package com.calvanix.koala.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void freshInstallOpensLogin() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = AppHarness.nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.username));
		assertNotNull(login.findViewById(R.id.password));
	}
}
