package com.bridarex.quik2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTestBase {

	@Test
	public void launcherSignsInAndOpensDashboard() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		((EditText) main.findViewById(R.id.login_id)).setText(server.members.get("1").login);
		((EditText) main.findViewById(R.id.login_password)).setText("quik1234");
		click(main.findViewById(R.id.sign_in));
		assertEquals(DashboardActivity.class.getName(), next(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
