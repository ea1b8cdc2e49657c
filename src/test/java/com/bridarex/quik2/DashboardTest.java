/*
 * Robolectric tests for the dashboard, the logout menu shared by several screens, the return to
 * sign-in on an unknown token, and the settings screen. Tests read and write the app's "prefs"
 * store directly through prefs() and steer the stub server through StubApiServer.current and its
 * tokens and registrations maps.
 */
package com.bridarex.quik2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.bridarex.quik2.stub.StubApiServer;

import org.junit.Test;

/** Dashboard, log out, settings. */
public class DashboardTest extends AppTestBase {

	private SharedPreferences prefs() {
		return context().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	@Test
	public void dashboardShowsTheServersCountsAndRegistersPushOnce() {
		signIn("1");
		// a registration the server fails is not kept, so the next start sends it again
		StubApiServer.current = null;
		launch(DashboardActivity.class);
		assertFalse(prefs().contains("gcm"));
		// Restored before the next launch, which must succeed.
		StubApiServer.current = server;

		// member_id is removed so the launch below must fetch and store it again.
		prefs().edit().remove("member_id").commit();
		DashboardActivity dashboard = launch(DashboardActivity.class);
		assertEquals("Bridarex Inc.", text(dashboard, R.id.company));
		// Badge counts come from the stub's seeded unread notifications and messages.
		assertEquals("3", text(dashboard, R.id.noti_count));
		assertEquals("2", text(dashboard, R.id.dm_count));
		assertEquals("1", prefs().getString("member_id", ""));
		String registered = server.registrations.get("1");
		// The stored "gcm" value matches what the server registered for member 1.
		assertEquals(prefs().getString("gcm", ""), registered);

		// With the registrations cleared, a relaunch that registers nothing shows the stored value
		// stops a second registration.
		server.registrations.clear();
		launch(DashboardActivity.class);
		assertTrue(server.registrations.isEmpty());
	}

	@Test
	public void tilesOpenTheirScreensAndHideTheirBadges() {
		signIn("1");
		DashboardActivity dashboard = launch(DashboardActivity.class);
		// Tiles and screens are matched by index; each click's started intent is taken off in
		// turn.
		int[] tiles = {R.id.notifications, R.id.messages, R.id.dm, R.id.colleagues, R.id.files, R.id.settings};
		Class<?>[] screens = {NotificationsActivity.class, FeedsActivity.class, DMListActivity.class,
				PersonListActivity.class, FilesListActivity.class, SettingsActivity.class};
		for (int i = 0; i < tiles.length; i++) {
			click(dashboard.findViewById(tiles[i]));
			assertEquals(screens[i].getName(), next(dashboard).getComponent().getClassName());
		}
		// Opening the notifications and message tiles hides their badges.
		assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.noti_count).getVisibility());
		assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.dm_count).getVisibility());
	}

	private void assertLogsOut(Intent intent) throws ClassNotFoundException {
		String token = signIn("1");
		Activity screen = launch(intent);
		holdBackground();
		shadowOf(screen).clickMenuItem(R.id.logout);
		// the request waits for the background thread: the main thread sends nothing
		assertTrue(server.tokens.containsKey(token));
		// runBackground sends the logout request, and idle delivers the result that starts sign-in
		// and finishes the screen.
		runBackground();
		idle();
		assertEquals(MainActivity.class.getName(), next(screen).getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// Every stored pref is gone, not just the token.
		assertTrue(prefs().getAll().isEmpty());
		assertFalse(server.tokens.containsKey(token));
	}

	@Test
	public void logoutMenuEndsTheTokenAndClearsPrefs() throws ClassNotFoundException {
		Class<?>[] screens = {DashboardActivity.class, FeedsActivity.class, DMListActivity.class, NotificationsActivity.class,
				PersonListActivity.class, FilesListActivity.class};
		// Each listed screen offers the logout menu; FeedViewActivity also needs a threadId extra.
		for (Class<?> screen : screens) assertLogsOut(new Intent(context(), screen));
		assertLogsOut(new Intent(context(), FeedViewActivity.class).putExtra("threadId", "1048"));
	}

	@Test
	public void unknownTokenReturnsToSignIn() throws Exception {
		// A shared-text intent, as another app would send to FeedCreateActivity.
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
		Intent[] screens = {new Intent(context(), DashboardActivity.class),
				new Intent(context(), FeedsActivity.class),
				share.setClass(context(), FeedCreateActivity.class),
				new Intent(context(), DMListActivity.class).putExtra("memberId", "3"),
				new Intent(context(), DMMembersListActivity.class),
				new Intent(context(), PersonListActivity.class),
				new Intent(context(), FilesListActivity.class),
				new Intent(context(), FeedViewActivity.class).putExtra("threadId", "1048")};
		for (Intent intent : screens) {
			// "stale" is a token the stub does not know; "gcm" is set so the check below proves
			// the whole store is cleared.
			prefs().edit().putString("access_token", "stale").putString("gcm", "x").commit();
			Activity screen = launch(intent);
			assertEquals(MainActivity.class.getName(), next(screen).getComponent().getClassName());
			assertTrue(screen.isFinishing());
			// Each screen clears all prefs before sending the member back to sign-in.
			assertTrue(prefs().getAll().isEmpty());
		}
	}

	@Test
	public void settingsOpensFromTheMenuAndShowsTheVersion() {
		signIn("1");
		FeedsActivity feeds = launch(FeedsActivity.class);
		shadowOf(feeds).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), next(feeds).getComponent().getClassName());
		// The version name is read from the package and formatted through R.string.version.
		assertEquals("Version 2.0", text(launch(SettingsActivity.class), R.id.text));
	}
}
