/*
 * Robolectric tests for the colleague list and person detail, the files list with its group filter
 * and open-by-type handling, and notifications. Lists load in pages: a full page of 20 keeps a
 * loading row at the end, scrolling to it fetches the next page, and a search starts again from
 * the first page. Tests work from the stub server's seeded members, files and notifications, and
 * use Robolectric shadows to answer dialogs, grant permissions and register an app that can view
 * files.
 */
package com.bridarex.quik2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridarex.quik2.stub.StubApiServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Colleagues, person detail, files, notifications. */
public class DirectoryTest extends AppTestBase {




	@Test
	public void colleaguesSearchPageAndCall() {
		signIn("1");
		PersonListActivity list = launch(PersonListActivity.class);
		// The first page holds 20 of the 25 seeded members.
		assertEquals(20, list.pArray.size());
		assertEquals("Minsu Lee", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
		scrollToEnd(list.findViewById(R.id.lv));
		assertEquals(25, list.pArray.size());
		// After the last, partial page the loading row is removed.
		assertEquals(0, ((ListView) list.findViewById(R.id.lv)).getFooterViewsCount());

		// member 1 has two numbers: a choice; member 4 one: dialled at once; member 20 none: no button
		click(row(list, 0).findViewById(R.id.call));
		// Item 1 of the choice is the second number, mobile.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("tel:010-4000-2001", next(list).getDataString());
		click(row(list, 3).findViewById(R.id.call));
		assertEquals("tel:02-555-1004", next(list).getDataString());
		assertEquals(View.GONE, row(list, 19).findViewById(R.id.call).getVisibility());

		search(list, "Minsu Lee");
		// A full name matches a single member.
		assertEquals(1, list.pArray.size());
		Intent person = tapRow(list, 0);
		assertEquals(PersonViewActivity.class.getName(), person.getComponent().getClassName());
		// A row tap opens the detail with the member's id in "memberId".
		assertEquals("1", person.getStringExtra("memberId"));

		// two full first pages keep one loading row, which opens nothing
		ListView lv = list.findViewById(R.id.lv);
		search(list, "");
		// Searching twice in a row must not add a second loading row.
		search(list, "");
		assertEquals(1, lv.getFooterViewsCount());
		assertEquals(null, tapRow(list, lv.getCount() - 1));
		// rows change on the main thread only, and a search while a page loads shows its own rows alone
		holdBackground();
		scrollToEnd(lv);
		runBackground();
		// runBackground without idle leaves the first page's 20 rows in place.
		assertEquals(20, list.pArray.size());
		search(list, "Minsu Lee");
		assertEquals(1, list.pArray.size());
		// cursor is 1, matching the single row the search returned, so the held page did not add
		// to it.
		assertEquals(1, list.cursor);
	}

	@Test
	public void personDetailHidesEmptyRowsAndStartsMailDialAndTheImage() {
		signIn("1");
		PersonListActivity list = launch(PersonListActivity.class);
		// Row 3 is member 4, whose mobile and second email are empty.
		PersonViewActivity person = launch(PersonViewActivity.class, tapRow(list, 3));
		StubApiServer.Member four = server.members.get("4");
		assertEquals(four.name, text(person, R.id.name));
		assertEquals(four.birthday, text(person, R.id.birthday));
		assertEquals(View.GONE, person.findViewById(R.id.wrap_mobile).getVisibility());
		assertEquals(View.GONE, person.findViewById(R.id.wrap_email1).getVisibility());
		click(person.findViewById(R.id.wrap_email));
		// The email row starts a mail intent with the address in EXTRA_EMAIL.
		assertEquals(four.email, next(person).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(person.findViewById(R.id.wrap_phone));
		Intent dial = next(person);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + four.phone, dial.getDataString());

		// Opened with only an id and the update flag, as the notifications screen opens a
		// colleague.
		Intent update = new Intent(context(), PersonViewActivity.class).putExtra("memberId", "24").putExtra("update", true);
		person = launch(PersonViewActivity.class, update);
		assertEquals(server.members.get("24").name, text(person, R.id.name));
		// Member 24 has no department, so that row is hidden.
		assertEquals(View.GONE, person.findViewById(R.id.wrap_department).getVisibility());
		click(person.findViewById(R.id.profile));
		Intent viewer = next(person);
		// Tapping the photo opens the viewer with the original-size image URL.
		assertTrue(viewer.getStringExtra("url").endsWith("/24_o.png"));
		ImageView image = launch(ProfileImageViewer.class, viewer).findViewById(R.id.viewer);
		// The viewer shows the stub's image decoded at 64 pixels wide.
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Index of the first loaded file of the given type; fails the test if none is loaded.
	 */
	private static int indexOf(FilesListActivity files, String type) {
		for (int i = 0; i < files.fArray.size(); i++)
			if (files.fArray.get(i).getFiletype().equals(type)) return i;
		throw new AssertionError("no " + type);
	}

	@Test
	public void filesPageSearchFilterAndOpenByType() throws Exception {
		signIn("1");
		FilesListActivity files = launch(FilesListActivity.class);
		assertEquals(20, files.fArray.size());
		ListView lv = files.findViewById(R.id.lv);
		search(files, "");
		// A fresh search fills a full first page, which keeps the loading row.
		assertEquals(1, lv.getFooterViewsCount());
		holdBackground();
		scrollToEnd(lv);
		runBackground();
		// rows change on the main thread only
		assertEquals(20, files.fArray.size());
		idle();
		scrollToEnd(lv);
		// After idle, scrolling to the end loads every file on the server.
		assertEquals(server.files.size(), files.fArray.size());
		search(files, "agenda");
		// Nine names start with "agenda".
		assertEquals(9, files.fArray.size());
		for (QuikFile file : files.fArray) assertTrue(file.getFilename().startsWith("agenda"));

		click(files.findViewById(R.id.select_group));
		// Item 1 of the group chooser is the group titled "Engineering"; only group 1's files stay
		// listed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("Engineering", text(files, R.id.title_files));
		for (StubApiServer.FileRec file : server.files)
			if (!"1".equals(file.groupId))
				for (QuikFile shown : files.fArray) assertTrue(!shown.getFilename().equals(file.name));
		click(files.findViewById(R.id.select_group));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// Item 0 shows all groups again, starting over at a first page of 20.
		assertEquals(20, files.fArray.size());
		scrollToEnd(files.findViewById(R.id.lv));

		// An image file opens the image viewer, and a link opens a view intent for its address.
		assertEquals(ProfileImageViewer.class.getName(), tapRow(files, indexOf(files, "png")).getComponent().getClassName());
		Intent link = tapRow(files, indexOf(files, "link"));
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString().startsWith("https://www.example.com/docs/"));

		int txt = indexOf(files, "txt");
		// Without storage permission the first tap only requests it and opens nothing.
		tapRow(files, txt);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(files).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(files.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Registers an app for view intents so the open intent can resolve.
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.viewer";
		viewer.activityInfo.name = "Viewer";
		shadowOf(files.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), viewer);
		Intent open = tapRow(files, txt);
		String name = files.fArray.get(txt).getFilename();
		// The downloaded file is shared through the app's FileProvider under the "quik" path.
		assertEquals("content://com.bridarex.quik2.provider/quik/" + name, open.getDataString());
		byte[] bytes = null;
		for (StubApiServer.FileRec file : server.files) if (file.name.equals(name)) bytes = file.bytes;
		File quik = new File(Environment.getExternalStorageDirectory(), "Quik");
		// The saved bytes match the server's copy.
		assertArrayEquals(bytes, Files.readAllBytes(new File(quik, name).toPath()));

		// a download the server fails opens nothing and leaves no file
		for (StubApiServer.FileRec file : server.files) if (file.name.equals(name)) file.bytes = null;
		assertEquals(null, tapRow(files, txt));
		// Only the earlier download remains in the folder.
		assertEquals(1, quik.list().length);
	}

	@Test
	public void notificationsOpenTheirTargetAndClearTheBadge() {
		signIn("1");
		NotificationsActivity notifications = launch(NotificationsActivity.class);
		// Six seeded notifications; row 0 has the tinted background and row 4 none.
		assertEquals(6, notifications.nArray.size());
		assertEquals(Color.rgb(248, 250, 252), ((ColorDrawable) row(notifications, 0).getBackground()).getColor());
		assertEquals(null, row(notifications, 4).getBackground());
		// Row 2 hides its arrow.
		assertEquals(View.INVISIBLE, row(notifications, 2).findViewById(R.id.arrow).getVisibility());

		Intent thread = tapRow(notifications, 0);
		assertEquals(FeedViewActivity.class.getName(), thread.getComponent().getClassName());
		// A thread notification opens FeedViewActivity with its thread id.
		assertEquals("1079", thread.getStringExtra("threadId"));
		Intent colleague = tapRow(notifications, 1);
		assertEquals(PersonViewActivity.class.getName(), colleague.getComponent().getClassName());
		assertEquals("11", colleague.getStringExtra("memberId"));
		// A colleague notification opens the detail with the update flag set.
		assertTrue(colleague.getBooleanExtra("update", false));

		// After the notifications screen has loaded, the dashboard's badge is hidden.
		assertEquals(View.INVISIBLE, launch(DashboardActivity.class).findViewById(R.id.noti_count).getVisibility());
	}
}
