/*
 * Walks the app the way a user would under Robolectric and prints each screen's visible text
 * instead of asserting anything. It opens the launcher intent and follows any screen that finishes
 * and forwards. When both system properties are set it fills the sign-in form, taps the button,
 * and opens whatever screen sign-in started, or reprints the form so an error message shows.
 */
package com.bridarex.quik2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: Robolectric hosts the app. It starts the manifest's launcher activity
 * against the stub server, signs in with -Dquik.id and -Dquik.password when given, and prints what
 * each screen shows.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity screen = open(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
		String id = System.getProperty("quik.id"), password = System.getProperty("quik.password");
		// Both properties are needed; with either missing only the first screen is printed.
		if (id != null && password != null) {
			((EditText) screen.findViewById(R.id.login_id)).setText(id);
			((EditText) screen.findViewById(R.id.login_password)).setText(password);
			System.out.println("> sign in as " + id);
			click(screen.findViewById(R.id.sign_in));
			Intent next = next(screen);
			// No started intent means sign-in did not move on, so the form is printed again with
			// its error text.
			if (next != null) open(next);
			else print(screen);
		}
	}

	private Activity open(Intent intent) throws Exception {
		Activity screen = launch(intent);
		Intent forwarded = shadowOf(screen).getNextStartedActivity();
		// Recursion follows chains such as the launcher forwarding to the dashboard; a screen that
		// starts another without finishing ends the chain.
		if (screen.isFinishing() && forwarded != null) return open(forwarded);
		print(screen);
		return screen;
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Text wins over hint, and a hint is shown in parentheses: an empty field with hint
			// "ID" prints "(ID)", and a view with neither prints nothing.
			String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (!shown.isEmpty()) System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
		} else if (view instanceof ViewGroup) {
			// Depth-first in child order, so the printed lines follow the layout's order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
