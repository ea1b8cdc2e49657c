/*
 * Robolectric tests cover the message detail screen, its comments, file downloads and the image
 * viewer, all against the stub API server. Most tests reach FeedViewActivity as a user does: open
 * signs a member in, launches the company feed and scrolls to its end so later rows are loaded. It
 * then taps the chosen row's comment button and launches the detail screen from the intent the
 * feed started for a result. Message 1048, at feed position 15, serves most tests. Assertions read
 * both the screen's views and the server's stored message, so each action is checked on both
 * sides.
 */
package com.bridarex.quik2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.webkit.WebView;

import com.bridarex.quik2.stub.StubApiServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Message detail and the image viewer. */
public class FeedViewTest extends AppTestBase {

	/** Opens the company feed's row at the position, as a tap on its comment button does. */
	private FeedViewActivity open(String member, int position) {
		signIn(member);
		FeedsActivity feeds = launch(FeedsActivity.class);
		// Scrolling to the end loads the next page, so positions past the first 20 rows, such as
		// 39, exist in the adapter.
		scrollToEnd(feeds.findViewById(R.id.lv));
		// A fresh row view is built from the adapter for the position and its comment button is
		// clicked, so the row need not be on screen.
		feeds.mAdapter.getView(position, null, feeds.findViewById(R.id.lv)).findViewById(R.id.comment).performClick();
		// Launching from the intent started for a result keeps the extras the feed passes,
		// including the position that comes back after a delete.
		return launch(FeedViewActivity.class, shadowOf(feeds).getNextStartedActivityForResult().intent);
	}

	/** Message 1048 (company feed position 15): an image, a .txt attachment and three comments. */
	private FeedViewActivity open1048() {
		return open("1", 15);
	}

	/**
	 * The child count of this container is the number of comments currently shown, not the
	 * message's total.
	 */
	private static LinearLayout comments(Activity view) {
		return view.findViewById(R.id.comments);
	}

	@Test
	public void showsTheMessageWithItsFilesAndLatestComments() {
		FeedViewActivity view = open1048();
		assertEquals("Message 48: weekly update & plans", text(view, R.id.text));
		assertEquals(server.members.get(server.find(1048).author).name, text(view, R.id.name));
		assertEquals(1, ((LinearLayout) view.findViewById(R.id.images)).getChildCount());
		assertEquals("notes48.txt", ((android.widget.TextView) ((LinearLayout) view.findViewById(R.id.files)).getChildAt(0).findViewById(R.id.filename)).getText().toString());
		// At first only the latest two comments are shown; the button names the total of three,
		// and tapping it shows all of them.
		assertEquals(2, comments(view).getChildCount());
		assertEquals("View all 3 comments", text(view, R.id.btn_open_comments));

		click(view.findViewById(R.id.btn_open_comments));
		assertEquals(3, comments(view).getChildCount());
	}

	@Test
	public void likeAndBookmarkChangeTheServerAndTheButtons() {
		FeedViewActivity view = open1048();
		StubApiServer.Message message = server.find(1048);
		// The starting like state comes from the server data, so the test taps whichever button
		// flips it and then flips it back.
		boolean liked = message.likes.contains("1");
		click(view.findViewById(liked ? R.id.unlike : R.id.like));
		assertEquals(!liked, message.likes.contains("1"));
		// The like counter reads "N likes", where N is the server's like count after the tap.
		assertEquals(message.likes.size() + " likes", text(view, R.id.btn_like_members));
		click(view.findViewById(liked ? R.id.like : R.id.unlike));
		assertEquals(liked, message.likes.contains("1"));

		click(view.findViewById(R.id.bookmark));
		assertTrue(message.favorites.contains("1"));
		// Bookmarking swaps the buttons so the marker shows and bookmark is gone; unbookmarking
		// hides the marker as INVISIBLE, not GONE.
		assertEquals(View.VISIBLE, view.findViewById(R.id.bookmarked).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.bookmark).getVisibility());
		click(view.findViewById(R.id.unbookmark));
		assertFalse(message.favorites.contains("1"));
		assertEquals(View.INVISIBLE, view.findViewById(R.id.bookmarked).getVisibility());
	}

	/**
	 * A long press opens the comment menu, where item 0 copies and item 1 deletes; idle lets the
	 * delete reply reach the screen.
	 */
	private void commentMenu(View comment, int item) {
		comment.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void commentsAreSentLikedCopiedAndDeleted() {
		FeedViewActivity view = open1048();
		StubApiServer.Message message = server.find(1048);
		((EditText) view.findViewById(R.id.comment_text)).setText("Nice work");
		clickText(view, R.string.send);
		// The new comment lands at server index 3, after the three earlier ones, and becomes the
		// third shown row, since two were shown before.
		assertEquals("Nice work", message.comments.get(3).text);
		View added = comments(view).getChildAt(2);
		assertEquals("Nice work", ((android.widget.TextView) added.findViewById(R.id.text)).getText().toString());
		assertEquals("View all 4 comments", text(view, R.id.btn_open_comments));

		Button like = added.findViewById(R.id.like);
		click(like);
		assertTrue(message.comments.get(3).likes.contains("1"));
		// The comment's like button stays the same view and only switches its label to the unlike
		// text.
		assertEquals(view.getString(R.string.unlike), like.getText().toString());
		click(like);
		assertFalse(message.comments.get(3).likes.contains("1"));

		commentMenu(added, 0);
		assertEquals("Nice work", ((ClipboardManager) view.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());
		commentMenu(added, 1);
		// Deleting the new comment takes the server back to three comments and the list back to
		// two rows.
		assertEquals(3, message.comments.size());
		assertEquals(2, comments(view).getChildCount());
	}

	@Test
	public void anOlderCommentIsDeletedAfterViewingAll() {
		// the oldest of 1048's comments is member 5's; a feed page holds only the latest two
		FeedViewActivity view = open("5", 15);
		// Viewing all comes first because the oldest comment is not among the two shown rows;
		// after the delete, both the server and the screen's feed count drop to two.
		click(view.findViewById(R.id.btn_open_comments));
		commentMenu(comments(view).getChildAt(0), 1);
		assertEquals(2, server.find(1048).comments.size());
		assertEquals(2, view.feed.getCommentsCount());
	}

	@Test
	public void deleteMenuRemovesOwnMessagesOnlyAndReturnsThePosition() {
		FeedViewActivity others = open1048();
		// Member 1 is not the author of 1048, so the delete is refused with a toast and the
		// message stays on the server.
		shadowOf(others).clickMenuItem(R.id.delete);
		idle();
		assertEquals("You can delete only your own messages.", ShadowToast.getTextOfLatestToast());
		assertNotNull(server.find(1048));

		// Member 7 opens the same message and, as its author, may delete it.
		FeedViewActivity own = open("7", 15);
		holdBackground();
		shadowOf(own).clickMenuItem(R.id.delete);
		// the request waits for the background thread: the main thread sends nothing
		assertNotNull(server.find(1048));
		runBackground();
		idle();
		assertNull(server.find(1048));
		// The result carries position 15 under delete_feed_position, so the feed can drop that
		// row; -1 is only the test's fallback.
		assertEquals(15, shadowOf(own).getResultIntent().getIntExtra("delete_feed_position", -1));
	}

	@Test
	public void threadIdAloneLoadsTheThreadWithTheHomeButton() {
		signIn("1");
		// Given only threadId, the screen loads the message itself; the home extra makes the home
		// button visible, and all three comments show at once.
		Intent intent = new Intent(context(), FeedViewActivity.class).putExtra("threadId", "1048").putExtra("home", true);
		FeedViewActivity view = launch(FeedViewActivity.class, intent);
		assertEquals("Message 48: weekly update & plans", text(view, R.id.text));
		assertEquals(View.VISIBLE, view.findViewById(R.id.btn_home).getVisibility());
		assertEquals(3, comments(view).getChildCount());
	}

	@Test
	public void imageTapOpensTheViewerWhichShowsTheServersBitmap() {
		FeedViewActivity view = open1048();
		click(((LinearLayout) view.findViewById(R.id.images)).getChildAt(0).findViewById(R.id.btn_thumb));
		// Tapping the thumbnail starts ProfileImageViewer, and the width of the bitmap it shows
		// matches the server's image.
		Intent viewer = next(view);
		assertEquals(ProfileImageViewer.class.getName(), viewer.getComponent().getClassName());
		ImageView image = launch(ProfileImageViewer.class, viewer).findViewById(R.id.viewer);
		assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	private void tapFile(Activity view) {
		click(((LinearLayout) view.findViewById(R.id.files)).getChildAt(0).findViewById(R.id.filename));
	}

	@Test
	public void fileTapAsksPermissionThenDownloadsBesideEarlierCopies() throws Exception {
		FeedViewActivity view = open1048();
		tapFile(view);
		// Without the storage permission, the first tap only requests WRITE_EXTERNAL_STORAGE and
		// saves nothing.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(view).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(view.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With permission granted, two taps download twice into the Quik folder; the second copy
		// gets "(1)" before the extension, so notes48.txt and notes48(1).txt both hold the
		// server's bytes.
		tapFile(view);
		tapFile(view);
		File quik = new File(Environment.getExternalStorageDirectory(), "Quik");
		byte[] bytes = server.find(1048).attachments.get(0).bytes;
		assertArrayEquals(bytes, Files.readAllBytes(new File(quik, "notes48.txt").toPath()));
		assertArrayEquals(bytes, Files.readAllBytes(new File(quik, "notes48(1).txt").toPath()));
		// Opening the saved .txt finds no viewer here, so the unsupported-format toast is shown.
		assertEquals(view.getString(R.string.no_support_file_format), ShadowToast.getTextOfLatestToast());

		// an mp3 opens through the file provider, as other files do
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.example.player";
		player.activityInfo.name = "Player";
		// A player registered for ACTION_VIEW gives the mp3 a handler; renaming the server's
		// attachment and reopening the screen makes the row use the new name.
		shadowOf(view.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), player);
		server.find(1048).attachments.get(0).name = "song48.mp3";
		view = open1048();
		tapFile(view);
		Intent play = next(view);
		assertEquals("content://com.bridarex.quik2.provider/quik/song48.mp3", play.getDataString());
		assertEquals("audio/*", play.getType());
	}

	@Test
	public void htmlFileOpensInTheWebView() {
		// The permission is granted up front, so the first tap downloads straight away.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Position 39 is on the second page, which the scroll in open loads; its message carries
		// an .html attachment.
		FeedViewActivity view = open("1", 39);
		tapFile(view);
		Intent web = next(view);
		assertEquals(QuikWebViewActivity.class.getName(), web.getComponent().getClassName());
		Activity page = launch(QuikWebViewActivity.class, web);
		WebView webView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file://" + web.getStringExtra("filename"), shadowOf(webView).getLastLoadedUrl());
		assertTrue(web.getStringExtra("filename").endsWith("Quik/agenda0.html"));
	}
}
