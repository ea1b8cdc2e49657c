/*
 * Robolectric tests for the direct-message screens: the conversation list, one conversation, the
 * recipient picker and the first-message form. Each test signs member 1 in on the stub server,
 * launches each screen itself with the intent the previous screen started, and delivers results
 * with receiveResult. holdBackground and runBackground separate a task's network work from its
 * main-thread update, to check that list data changes only when the looper idles.
 */
package com.bridarex.quik2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridarex.quik2.stub.StubApiServer;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Direct messages. */
public class DMTest extends AppTestBase {


	/**
	 * The row is built afresh from the adapter, so it shows what the adapter would display now.
	 */
	private static String rowText(Activity activity, int position, int id) {
		return ((TextView) row(activity, position).findViewById(id)).getText().toString();
	}


	/**
	 * The stub appends each stored message, so the last entry is the one just sent.
	 */
	private StubApiServer.Dm lastDm() {
		return server.dms.get(server.dms.size() - 1);
	}

	@Test
	public void listHasARowPerPartnerMarkedReadOrMovedToTopOnReturn() {
		signIn("1");
		StubApiServer.Member five = server.members.get("5");
		// a partner without a department shows the position alone
		five.department = null;
		// Five conversations, one per partner, with the newest first.
		DMListActivity list = launch(DMListActivity.class);
		assertEquals(5, list.dmArray.size());
		// Expected partner order of rows 0 to 4 for the seeded conversations.
		String[] partners = {"6", "5", "4", "3", "2"};
		for (int i = 0; i < partners.length; i++)
			assertEquals(server.members.get(partners[i]).name, rowText(list, i, R.id.name));
		// Row 1 is member 5, whose department was cleared above.
		assertEquals(five.position, rowText(list, 1, R.id.info));
		// The colour checked here is the preview colour row 1 has before it is opened.
		assertEquals(Color.parseColor("#48628c"), ((TextView) row(list, 1).findViewById(R.id.text)).getCurrentTextColor());

		Intent open = tapRow(list, 1);
		assertEquals("5", open.getStringExtra("member_id"));
		DMViewActivity view = launch(DMViewActivity.class, open);
		view.onBackPressed();
		// The result is delivered as the system would after Back; only then does the list mark row
		// 1 read.
		shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(view).getResultIntent());
		assertTrue(list.dmArray.get(1).isRead());

		open = tapRow(list, 2);
		view = launch(DMViewActivity.class, open);
		view.sendEt.setText("See you at three");
		clickText(view, R.string.send);
		view.onBackPressed();
		shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(view).getResultIntent());
		// Sending moves that partner's row to the top, with the new text as its preview.
		assertEquals(server.members.get("4").name, rowText(list, 0, R.id.name));
		assertEquals("See you at three", rowText(list, 0, R.id.text));

		// The new-message button opens the recipient picker.
		clickText(list, R.string.new_dm);
		assertEquals(DMMembersListActivity.class.getName(), next(list).getComponent().getClassName());
	}

	@Test
	public void conversationShowsOldestFirstAndSendsAReply() {
		signIn("1");
		DMViewActivity view = launch(DMViewActivity.class, tapRow(launch(DMListActivity.class), 2));
		assertEquals(server.members.get("4").name, text(view, R.id.name));
		ListView lv = view.findViewById(R.id.lv);
		// Four stored messages, oldest at row 0.
		assertEquals(4, lv.getCount());
		assertEquals("Hi, do you have a minute?", ((TextView) row(view, 0).findViewById(R.id.text)).getText().toString());
		// The partner's message is aligned to the start and member 1's to the end; masking with
		// the flag ignores the vertical gravity bits.
		assertEquals(Gravity.START, ((LinearLayout) row(view, 0)).getGravity() & Gravity.START);
		assertEquals(Gravity.END, ((LinearLayout) row(view, 1)).getGravity() & Gravity.END);

		int stored = server.dms.size();
		// With the field empty, tapping send stores nothing on the server.
		clickText(view, R.string.send);
		assertEquals(stored, server.dms.size());
		view.sendEt.setText("Done");
		// From here the send's network work waits for runBackground.
		holdBackground();
		clickText(view, R.string.send);
		runBackground();
		// the list's rows change on the main thread only
		assertEquals(4, view.dmArray.size());
		// After idle the posted result lands: the server has the reply addressed to member 4 and
		// the list has a fifth row.
		idle();
		assertEquals("Done", lastDm().text);
		assertEquals("4", lastDm().to);
		assertEquals(5, lv.getCount());
		assertEquals("Done", ((TextView) row(view, 4).findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void recipientPickerLeavesOutTheMemberSearchesAndPages() {
		signIn("1");
		DMMembersListActivity picker = launch(DMMembersListActivity.class);
		ListView lv = picker.findViewById(R.id.lv);
		holdBackground();
		// Scrolls through every page while their loads are held, then runs the loads.
		scrollToEnd(lv);
		runBackground();
		// the list's rows change on the main thread only
		assertEquals(19, picker.pArray.size());
		idle();
		Set<String> ids = new HashSet<>();
		// add fails on a repeated id, so no member appears twice across pages; 24 remain once
		// member 1 is left out.
		for (Person person : picker.pArray) assertTrue(ids.add(person.getMemberId()));
		assertEquals(24, ids.size());
		assertTrue(!ids.contains("1"));

		// the loading row at the end opens nothing
		search(picker, "");
		assertEquals(1, lv.getFooterViewsCount());
		// Tapping that footer row starts nothing.
		assertEquals(null, tapRow(picker, lv.getCount() - 1));

		search(picker, "park");
		assertEquals(5, picker.pArray.size());
		Intent send = tapRow(picker, 0);
		assertEquals(DMSendActivity.class.getName(), send.getComponent().getClassName());
		// The picker passes the chosen member in "memberId", while the conversation list uses
		// "member_id".
		assertEquals(picker.pArray.get(0).getMemberId(), send.getStringExtra("memberId"));
	}

	@Test
	public void firstDmIsSentAndItsConversationOpens() {
		signIn("1");
		StubApiServer.Member member = server.members.get("9");
		Intent intent = new Intent(context(), DMSendActivity.class).putExtra("memberId", "9").putExtra("name", member.name);
		DMSendActivity send = launch(DMSendActivity.class, intent);
		// The title names the recipient passed in the "name" extra.
		assertEquals("Message to " + member.name, text(send, R.id.tv_title));
		int stored = server.dms.size();
		clickText(send, R.string.send);
		// With an empty body, tapping send stores nothing.
		assertEquals(stored, server.dms.size());

		((EditText) send.findViewById(R.id.body)).setText("Welcome aboard");
		clickText(send, R.string.send);
		assertEquals("9", lastDm().to);
		// After sending, the form starts the list with the recipient's id, and the list forwards
		// straight to that conversation.
		Intent list = next(send);
		assertEquals("9", list.getStringExtra("memberId"));
		Intent conversation = next(launch(DMListActivity.class, list));
		assertEquals(member.name, conversation.getStringExtra("name"));
		DMViewActivity view = launch(DMViewActivity.class, conversation);
		// The new conversation holds the sent message at row 0.
		assertEquals("Welcome aboard", ((TextView) row(view, 0).findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void memberIdFromAPushOpensThatConversationAndItsRow() {
		signIn("1");
		// member 5 sent the latest message of that conversation
		DMListActivity list = launch(DMListActivity.class, new Intent(context(), DMListActivity.class).putExtra("memberId", "5"));
		Intent open = next(list);
		assertEquals("5", open.getStringExtra("member_id"));
		assertEquals(server.members.get("5").name, open.getStringExtra("name"));
		// selectedIndex is the row of the forwarded conversation, row 1 as in the first test.
		assertEquals(1, list.selectedIndex);

		// a member with no conversation leaves the list shown
		list = launch(DMListActivity.class, new Intent(context(), DMListActivity.class).putExtra("memberId", "9"));
		assertEquals(null, next(list));
		// The list keeps all five conversations when nothing is forwarded.
		assertEquals(5, list.dmArray.size());
	}
}
