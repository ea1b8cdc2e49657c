/*
 * Robolectric tests cover the Firebase messaging service: token registration with the stub API
 * server, and the notifications posted for each push type. The service is built for each test
 * instance. The receive helper sends a data message with msg, type and one extra key. It then
 * reads the notification by id from the shadow NotificationManager, checks its title and text, and
 * returns the intent its content PendingIntent would start.
 */
package com.bridarex.quik2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bridarex.quik2.stub.StubApiServer;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push. */
public class PushTest extends AppTestBase {

	/**
	 * The service is built and created through Robolectric, so onNewToken and onMessageReceived
	 * run with an application context.
	 */
	private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

	@Test
	public void newTokenIsRegisteredOnlyWhenSignedIn() {
		// Before sign-in the token is not sent, so the server records no registration.
		service.onNewToken("token-a");
		assertTrue(server.registrations.isEmpty());
		signIn("3");
		// a registration the server fails is not kept
		StubApiServer.current = null;
		service.onNewToken("token-b");
		assertFalse(context().getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("gcm"));
		// With the server restored, the same token is registered for member 3 and saved under gcm
		// in prefs.
		StubApiServer.current = server;
		service.onNewToken("token-b");
		assertEquals("token-b", server.registrations.get("3"));
		assertEquals("token-b", context().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gcm", ""));
	}

	private Intent receive(String type, String key, String value, int id, int title) {
		Map<String, String> data = new HashMap<>();
		data.put("msg", "Hello " + type);
		data.put("type", type);
		data.put(key, value);
		// The RemoteMessage is built from the data map, and the service reads msg, type and the
		// extra key from it.
		service.onMessageReceived(new RemoteMessage("sender", data, null));
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(id);
		assertEquals(context().getString(title), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello " + type, notification.extras.getString(Notification.EXTRA_TEXT));
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void eachTypePostsANotificationThatOpensItsScreen() {
		// Each pair is a notification id and its title: message 1, comment 2, notice 4. The thread
		// id is "10", the id and "0", so a comment gets "1020" on notification 2.
		int[][] threads = {{1, R.string.noti_new_message}, {2, R.string.noti_new_comment}, {4, R.string.noti_new_notice}};
		String[] types = {"message", "comment", "notice"};
		for (int i = 0; i < types.length; i++) {
			Intent open = receive(types[i], "thread_id", "10" + threads[i][0] + "0", threads[i][0], threads[i][1]);
			assertEquals(FeedViewActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("10" + threads[i][0] + "0", open.getStringExtra("threadId"));
			assertTrue(open.getBooleanExtra("home", false));
		}
		// each notification keeps its own thread after the others arrive
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < types.length; i++)
			assertEquals("10" + threads[i][0] + "0", shadowOf(shadowOf(nm).getNotification(threads[i][0]).contentIntent).getSavedIntent().getStringExtra("threadId"));
		// A dm uses id 3 and opens DMListActivity with the sender's memberId; any other type, here
		// birthday, uses id 0 with the normal title and opens the dashboard.
		Intent dm = receive("dm", "member_id", "4", 3, R.string.noti_new_dm);
		assertEquals(DMListActivity.class.getName(), dm.getComponent().getClassName());
		assertEquals("4", dm.getStringExtra("memberId"));
		Intent other = receive("birthday", "member_id", "4", 0, R.string.noti_normal);
		assertEquals(DashboardActivity.class.getName(), other.getComponent().getClassName());
	}
}
