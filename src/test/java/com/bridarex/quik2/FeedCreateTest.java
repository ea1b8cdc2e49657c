/*
 * Robolectric tests drive the new-post form against the stub API server. Each test signs a member
 * in, opens FeedsActivity and taps the new-post button, then launches FeedCreateActivity from the
 * intent that tap started, so the form gets the same extras the feed sends. The pick helper
 * answers the form's picker through the shadow activity. The post helper types the body, taps post
 * and returns whatever message the server gained. The tests cover uploads, the group and notice
 * picker, blank and refused posts, and opening the form from a share.
 */
package com.bridarex.quik2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.bridarex.quik2.stub.StubApiServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** New post. */
public class FeedCreateTest extends AppTestBase {

	/**
	 * Setting currentGroupId before the tap opens the form as if that group were chosen in the
	 * feed; null keeps the feed's own choice.
	 */
	private FeedCreateActivity form(String member, String groupId) {
		signIn(member);
		FeedsActivity feeds = launch(FeedsActivity.class);
		if (groupId != null) feeds.currentGroupId = groupId;
		clickText(feeds, R.string.new_feed);
		// The form is launched from the exact intent FeedsActivity started for a result, so a
		// missing or wrong extra in that intent shows up in these tests.
		return launch(FeedCreateActivity.class, shadowOf(feeds).getNextStartedActivityForResult().intent);
	}

	/** Answers the picker that the button started with a content Uri that the resolver serves. */
	private void pick(FeedCreateActivity form, int button, String name, byte[] bytes) {
		// The Uri is registered with the shadow resolver before the result is delivered, because
		// the form reads the bytes through its content resolver when the result arrives.
		Uri uri = Uri.parse("content://com.example.docs/" + name);
		shadowOf(form.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
		clickText(form, button);
		Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
		// The result is delivered against the same intent the button started, so it matches the
		// request the form is waiting on.
		shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private StubApiServer.Message post(FeedCreateActivity form, String text) {
		((EditText) form.findViewById(R.id.body)).setText(text);
		// Counting messages first lets the helper return null when the tap sends nothing, as with
		// a blank body or a refused post, instead of returning an older message.
		int before = server.messages.size();
		clickText(form, R.string.post);
		return server.messages.size() > before ? server.messages.get(server.messages.size() - 1) : null;
	}

	@Test
	public void postWithAFileAndAPictureUploadsThemAndTheFeedShowsIt() {
		FeedCreateActivity form = form("3", null);
		byte[] report = "quarterly numbers".getBytes(StandardCharsets.UTF_8);
		byte[] photo = StubApiServer.png(3, 2, 0xff0000);
		pick(form, R.string.attach, "report.txt", report);
		// The counter covers files and pictures together, so one text file and one picture read as
		// "2 attached".
		assertEquals("1 attached", text(form, R.id.post_attached));
		pick(form, R.string.attach_pic, "team.png", photo);
		assertEquals("2 attached", text(form, R.id.post_attached));
		// A picked picture is also copied into the cache directory under its picked name.
		assertTrue(new File(form.getCacheDir(), "team.png").exists());

		StubApiServer.Message posted = post(form, "Results are out");
		assertEquals("3", posted.author);
		// No group was set before opening the form, so the post goes to the company feed with a
		// null group id.
		assertEquals(null, posted.groupId);
		assertArrayEquals(report, posted.attachments.get(0).bytes);
		assertArrayEquals(photo, posted.images.get(0).bytes);

		// After a successful post the form starts the feed screen; in the new list getFiles holds
		// only the text attachment, not the picture.
		Intent back = shadowOf(form).getNextStartedActivity();
		FeedsActivity feeds = launch(FeedsActivity.class, back);
		assertEquals("Results are out", feeds.feedArray.get(0).getText());
		assertEquals(1, feeds.feedArray.get(0).getFiles().size());
	}

	private List<String> pickerItems(FeedCreateActivity form) {
		click(form.findViewById(R.id.select_group));
		// The group picker is an AlertDialog list, and its labels are copied to strings so they
		// can be compared as a list.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new java.util.ArrayList<>();
		for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
		return items;
	}

	@Test
	public void adminsPickerOffersNoticeAndOthersPickAGroup() {
		FeedCreateActivity admin = form("1", null);
		// Admin member 1 gets "Notice" at item 1 before the groups; picking it flags the next post
		// as a notice.
		assertEquals(List.of("colleagues", "Notice", "Engineering", "Product launch", "Book club"), pickerItems(admin));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(post(admin, "Office closed on Friday").notice);

		// With background work held, runBackground alone leaves gArray empty; only after idle does
		// the picker list the groups.
		holdBackground();
		FeedCreateActivity member = form("3", null);
		runBackground();
		// the groups reach the picker on the main thread only
		assertTrue(member.gArray.isEmpty());
		idle();
		// Member 3 gets no Notice entry and only two groups, so item 2 is "Product launch", whose
		// group id is "2".
		assertEquals(List.of("colleagues", "Engineering", "Product launch"), pickerItems(member));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Post to Product launch", text(member, R.id.tv_title));
		assertEquals("2", post(member, "Launch checklist").groupId);
	}

	@Test
	public void blankTextPostsNothingAndAnErrorReplyShowsAToast() {
		FeedCreateActivity form = form("3", null);
		// An empty body sends no request, so post returns null.
		assertEquals(null, post(form, ""));

		// Member 3 posting to the notice group is refused by the server: nothing is stored, a
		// posting-error toast appears and the form does not finish.
		FeedCreateActivity notice = form("3", "notice");
		assertEquals(null, post(notice, "Not an admin"));
		assertEquals(notice.getString(R.string.posting_error), ShadowToast.getTextOfLatestToast());
		assertFalse(notice.isFinishing());
	}

	@Test
	public void sharedTextOpensAPrefilledForm() {
		signIn("3");
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
		// The share intent is resolved through the package manager, so this depends on the
		// manifest declaring an activity for text/plain ACTION_SEND; its first match must prefill
		// the body.
		String target = context().getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name;
		Intent intent = new Intent(share).setClassName(context(), target);
		assertEquals("Look at this", text(launch(FeedCreateActivity.class, intent), R.id.body));
	}

}
