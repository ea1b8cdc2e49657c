package com.bridarex.quik2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.bridarex.quik2.stub.StubApiServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app under Robolectric against a freshly seeded stub API server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubApiServer server;
	private final List<Runnable> background = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		StubApiServer.start();
		StubApiServer.reset();
		server = StubApiServer.current;
		// AsyncTasks run to the end in order: doInBackground at once, onPostExecute when the looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// FileProvider keeps its roots for the JVM, but each test has its own storage
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs a member in on the server and stores the token as MainActivity does. */
	protected String signIn(String memberId) {
		String token = UUID.randomUUID().toString();
		server.tokens.put(token, memberId);
		context().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("access_token", token).putString("member_id", memberId).commit();
		return token;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		controller.setup();
		idle();
		return controller.get();
	}

	protected <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(context(), type));
	}

	/** Launches the screen that an intent names, as the system does. */
	@SuppressWarnings("unchecked")
	protected Activity launch(Intent intent) throws ClassNotFoundException {
		return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Clicks the shown view whose text is the given string resource, as a user taps a labelled button. */
	protected static void clickText(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((TextView) view).getText().toString().equals(activity.getString(text))) {
				click(view);
				return;
			}
		}
		throw new AssertionError("no view shows " + activity.getString(text));
	}

	protected static View row(Activity activity, int position) {
		ListView lv = activity.findViewById(R.id.lv);
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Taps a list row, if the list lets it be chosen, and returns the screen it started. */
	protected static Intent tapRow(Activity activity, int position) {
		ListView lv = activity.findViewById(R.id.lv);
		if (lv.getAdapter().isEnabled(position)) lv.performItemClick(row(activity, position), position, position);
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Types a keyword into the search bar and presses the keyboard's search key. */
	protected static void search(Activity activity, String keyword) {
		EditText search = activity.findViewById(R.id.searchKeyword);
		search.setText(keyword);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	/** Scrolls to the last row until the list stops growing or shrinking (the loading row goes last). */
	protected static void scrollToEnd(ListView lv) {
		int count;
		do {
			count = lv.getCount();
			lv.setSelection(count - 1 - lv.getFooterViewsCount());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		} while (lv.getCount() != count);
	}

	/** Holds AsyncTask work back from here on, to show what a task leaves to its background thread. */
	protected void holdBackground() {
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	/** Runs the held background work, and later tasks at once again; the main thread takes the results at the next idle(). */
	protected void runBackground() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		while (!background.isEmpty()) background.remove(0).run();
	}

	protected static void click(View view) {
		view.performClick();
		idle();
	}
}
