/*
 * Robolectric tests cover the feed list against the stub API server: the company feed, paging on
 * scroll, search, the group picker, refresh, row likes and the round trip to a message's detail
 * screen. feeds signs a member in and launches FeedsActivity. pickGroup opens the group dialog,
 * taps an item and runs idle so the new page reaches the list. Assertions read feedArray, adapter
 * rows and the server's messages.
 */
package com.bridarex.quik2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridarex.quik2.stub.StubApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Feeds. */
public class FeedsTest extends AppTestBase {

	private FeedsActivity feeds(String member) {
		signIn(member);
		return launch(FeedsActivity.class);
	}


	/**
	 * In these tests item 1 is the notice feed, 2 the favorites, 3 Engineering and 5 Book club, as
	 * the assertions show.
	 */
	private static void pickGroup(FeedsActivity feeds, int item) {
		click(feeds.findViewById(R.id.select_group));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void companyFeedShowsNewestFirstAndPagesOnScroll() {
		FeedsActivity feeds = feeds("1");
		View first = row(feeds, 0);
		// Message 1079 is the newest in the stub data, so it fills row 0; the department line
		// joins department and position with a slash.
		StubApiServer.Message newest = server.find(1079);
		StubApiServer.Member author = server.members.get(newest.author);
		assertEquals(author.name, ((android.widget.TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals(author.department + "/" + author.position, ((android.widget.TextView) first.findViewById(R.id.department)).getText().toString());
		assertEquals("Message 79: lunch at <noon>", ((android.widget.TextView) first.findViewById(R.id.text)).getText().toString());
		assertEquals(newest.likes.size() + "", ((android.widget.TextView) first.findViewById(R.id.liked_count)).getText().toString());
		// One page holds 20 messages.
		assertEquals(20, feeds.feedArray.size());

		// With background work held, the scroll starts loading page two; running the background
		// alone leaves 20 rows, because results are applied on the main thread.
		holdBackground();
		scrollToEnd(feeds.findViewById(R.id.lv));
		runBackground();
		// rows change on the main thread only, and a refresh while a page loads shows the first page alone
		assertEquals(20, feeds.feedArray.size());
		// A refresh while that page is pending resets the list to page one, and the stale page two
		// is not appended after idle.
		shadowOf(feeds).clickMenuItem(R.id.refresh);
		idle();
		assertEquals(20, feeds.feedArray.size());
		// A new scroll then loads page two normally, ending with message 1000 at row 39.
		scrollToEnd(feeds.findViewById(R.id.lv));
		assertEquals(40, feeds.feedArray.size());
		assertEquals("1000", feeds.feedArray.get(39).getMessageId());
	}

	@Test
	public void searchAndGroupChangesRestartPaging() {
		FeedsActivity feeds = feeds("1");
		scrollToEnd(feeds.findViewById(R.id.lv));
		// Searching after a scroll starts again from one page of matches.
		search(feeds, "lunch at");
		assertEquals(20, feeds.feedArray.size());
		for (Feed feed : feeds.feedArray) assertTrue(feed.getText().contains("lunch"));

		pickGroup(feeds, 1);
		assertEquals(feeds.getString(R.string.notice_feeds), text(feeds, R.id.title_message));
		scrollToEnd(feeds.findViewById(R.id.lv));
		// Each pick restarts paging from page one, so one scroll gives the notice feed 30 rows,
		// all notices.
		assertEquals(30, feeds.feedArray.size());
		for (Feed feed : feeds.feedArray) assertTrue(feed.isNotice());
		View notice = row(feeds, 0);

		pickGroup(feeds, 2);
		scrollToEnd(feeds.findViewById(R.id.lv));
		assertEquals(27, feeds.feedArray.size());
		for (Feed feed : feeds.feedArray) assertTrue(feed.isFavorited());

		pickGroup(feeds, 3);
		assertEquals("Engineering", text(feeds, R.id.title_message));
		// Every row in the Engineering group carries group id "1".
		for (Feed feed : feeds.feedArray) assertEquals("1", feed.getGroupId());
		// a notice's row reused for a plain message loses the notice style
		int plain = 0;
		while (feeds.feedArray.get(plain).isNotice()) plain++;
		// The same plain message is drawn into the saved notice row and into a new view; equal
		// text size and typeface show that a reused row loses the notice style.
		TextView reused = feeds.mAdapter.getView(plain, notice, null).findViewById(R.id.text);
		TextView fresh = feeds.mAdapter.getView(plain, null, null).findViewById(R.id.text);
		assertEquals(fresh.getTextSize(), reused.getTextSize(), 0);
		assertEquals(fresh.getTypeface(), reused.getTypeface());

		pickGroup(feeds, 5);
		assertEquals("Book club", text(feeds, R.id.title_message));
		// A group with no messages leaves feedArray empty and shows the nofeeds text.
		assertTrue(feeds.feedArray.isEmpty());
		assertEquals(feeds.getString(R.string.nofeeds), text(feeds, R.id.empty));
	}

	@Test
	public void refreshReloadsAndRowsLikeAndUnlike() {
		FeedsActivity feeds = feeds("1");
		// After 1079 is removed and the list refreshed, 1076 is first, and the list still has a
		// single footer rather than a second one.
		server.messages.remove(server.find(1079));
		shadowOf(feeds).clickMenuItem(R.id.refresh);
		idle();
		assertEquals("1076", feeds.feedArray.get(0).getMessageId());
		assertEquals(1, ((ListView) feeds.findViewById(R.id.lv)).getFooterViewsCount());

		int likes = server.find(1076).likes.size();
		// Liking a row updates the server, shows the unlike button and raises the row's count by
		// one over the server's earlier count.
		click(row(feeds, 0).findViewById(R.id.like));
		assertTrue(server.find(1076).likes.contains("1"));
		assertEquals(View.VISIBLE, row(feeds, 0).findViewById(R.id.unlike).getVisibility());
		assertEquals(likes + 1, feeds.feedArray.get(0).getLikedCount());
		click(row(feeds, 0).findViewById(R.id.unlike));
		assertFalse(server.find(1076).likes.contains("1"));
		assertFalse(feeds.feedArray.get(0).isLiked());
	}

	@Test
	public void rowOpensTheMessageAndShowsWhatChangedThereOnReturn() {
		FeedsActivity feeds = feeds("3");
		click(row(feeds, 0).findViewById(R.id.comment));
		Intent open = shadowOf(feeds).getNextStartedActivityForResult().intent;
		FeedViewActivity view = launch(FeedViewActivity.class, open);
		click(view.findViewById(R.id.like));
		// Back from the detail screen produces a result intent; feeding it to the feed marks row 0
		// liked.
		view.onBackPressed();
		shadowOf(feeds).receiveResult(open, Activity.RESULT_OK, shadowOf(view).getResultIntent());
		assertTrue(feeds.feedArray.get(0).isLiked());

		view = launch(FeedViewActivity.class, open);
		// A delete from a second launch of the same intent returns the row's position, and the
		// feed drops row 0 so that 1076 comes first.
		shadowOf(view).clickMenuItem(R.id.delete);
		idle();
		shadowOf(feeds).receiveResult(open, Activity.RESULT_OK, shadowOf(view).getResultIntent());
		assertEquals("1076", feeds.feedArray.get(0).getMessageId());
		assertEquals(null, server.find(1079));
	}

	@Test
	public void myFeedsExtraShowsTheMembersOwnMessages() {
		signIn("1");
		// The myfeeds group extra shows the given name as the title and only the signed-in
		// member's messages.
		Intent intent = new Intent(context(), FeedsActivity.class).putExtra("groupId", "myfeeds").putExtra("name", "Mine");
		FeedsActivity feeds = launch(FeedsActivity.class, intent);
		assertEquals("Mine", text(feeds, R.id.title_message));
		assertFalse(feeds.feedArray.isEmpty());
		for (Feed feed : feeds.feedArray) assertEquals("1", feed.getMemberId());
	}
}
