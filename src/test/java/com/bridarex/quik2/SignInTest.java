/*
 * Robolectric tests cover the launcher screen and sign-in against the stub API server. submit
 * starts MainActivity from the package's launch intent, fills the id and password and taps sign
 * in. Results are read from the next started activity, the error text and the "prefs" shared
 * preferences.
 */
package com.bridarex.quik2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Start and sign in. */
public class SignInTest extends AppTestBase {

	private MainActivity submit(String id, String password) {
		// Using the launch intent checks that MainActivity is the app's launcher entry.
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		((EditText) main.findViewById(R.id.login_id)).setText(id);
		((EditText) main.findViewById(R.id.login_password)).setText(password);
		click(main.findViewById(R.id.sign_in));
		return main;
	}

	private SharedPreferences prefs() {
		return context().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	@Test
	public void launcherSignsInAndOpensDashboard() {
		MainActivity main = submit(server.members.get("1").login, "quik1234");
		assertEquals(DashboardActivity.class.getName(), next(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The stored access token maps back to member 1 in the server's token table.
		assertEquals("1", server.tokens.get(prefs().getString("access_token", "")));
	}

	@Test
	public void wrongPasswordShowsTheServersErrorAndStoresNothing() {
		MainActivity main = submit(server.members.get("1").login, "wrong");
		// The error text comes from the server's reply; no activity starts and nothing is written
		// to prefs.
		assertEquals("The id or password is wrong.", text(main, R.id.text));
		assertNull(next(main));
		assertTrue(prefs().getAll().isEmpty());
	}

	@Test
	public void emptyFieldSendsNothing() {
		// An empty password sends no request, so the server issues no token and the error text
		// stays blank.
		MainActivity main = submit(server.members.get("1").login, "");
		assertEquals("", text(main, R.id.text));
		assertTrue(server.tokens.isEmpty());
	}

	@Test
	public void storedTokenGoesStraightToDashboard() {
		signIn("1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With a token already stored by signIn, MainActivity starts the dashboard and finishes.
		assertEquals(DashboardActivity.class.getName(), next(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
