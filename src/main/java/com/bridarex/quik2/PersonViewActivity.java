/*
 * Displays one person's details, taken either from intent extras or, when an update extra is
 * present, from a request for that member. Each optional field is shown only when it is non-empty;
 * otherwise its wrapping row is hidden. Email rows open a send intent, phone and mobile rows open
 * the dialer, and the profileL image can be tapped to open ProfileImageViewer with the profileO
 * URL.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class PersonViewActivity extends Activity {
	String memberId = "";
	/**
	 * These "" defaults are overwritten by the branch below, and the later checks compare against
	 * "" to decide which rows to hide.
	 */
	String name = "", department = "", position = "", profile = "", profileM = "", profileL = "", profileO = "", email = "", email1 = "", phone = "", mobile = "", bio = "", birthday = "";
	TextView tvName, tvDepartment, tvPosition, tvEmail, tvEmail1, tvPhone, tvMobile, tvBirthday, tvBio;
	ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_view);
		
		memberId = getIntent().getStringExtra("memberId");
		
		// With the update extra, only memberId comes from the intent, and the person is fetched by
		// that id inside onCreate before any view is filled. Without it, every field comes from
		// extras under the keys PersonListActivity writes.
		if (getIntent().hasExtra("update")) {
			OAuth2Reqester oauth = new OAuth2Reqester(this);
			JSONObject user = oauth.getJSONObject(String.format("https://api.directory.example/v2/users/%s.json", memberId));
			Person p = new Person(user);

			name = p.getName();
			department = p.getDepartment();
			position = p.getPosition();
			profile = p.getProfile();
			profileM = p.getProfileM();
			profileL = p.getProfileL();
			profileO = p.getProfileO();
			email = p.getEmail();
			email1 = p.getEmail1();
			mobile = p.getMobile();
			phone = p.getPhone();
			birthday = p.getBirthday();
			bio = p.getBio();
		} else {
			name = getIntent().getStringExtra("name");
			department = getIntent().getStringExtra("department");
			position = getIntent().getStringExtra("position");
			profile = getIntent().getStringExtra("profile");
			profileM = getIntent().getStringExtra("profileM");
			profileL = getIntent().getStringExtra("profileL");
			profileO = getIntent().getStringExtra("profileO");
			email = getIntent().getStringExtra("email");
			email1 = getIntent().getStringExtra("email1");
			mobile = getIntent().getStringExtra("mobile");
			phone = getIntent().getStringExtra("phone");
			birthday = getIntent().getStringExtra("birthday");
			bio = getIntent().getStringExtra("bio");
		}

		tvName = (TextView) findViewById(R.id.name);
		tvName.setText(name);
		
		// An empty department hides the whole wrapping row, not just the value.
		if (!department.equals("")) {
			tvDepartment = (TextView) findViewById(R.id.department);
			tvDepartment.setText(department);
		} else {
			((LinearLayout) findViewById(R.id.wrap_department)).setVisibility(View.GONE);
		}
		
		if (!position.equals("")) {
			tvPosition = (TextView) findViewById(R.id.position);
			tvPosition.setText(position);
		} else {
			((LinearLayout) findViewById(R.id.wrap_position)).setVisibility(View.GONE);
		}
		
		imageView = (ImageView) findViewById(R.id.profile);

	    // Uses the first non-empty value of profileL, profileM and profile. Only the profileL case
	    // gets a tap handler, and only when profileO is also non-empty.
	    if (!profileL.equals("")) {
	    	GlideApp.with(this).load(profileL).into(imageView);

	    	if (!profileO.equals("")) {
	    		imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(PersonViewActivity.this, ProfileImageViewer.class);
						// Passed under the "url" key that ProfileImageViewer reads.
						intent.putExtra("url", profileO);
						startActivity(intent);
					}
		    	});
	    	}
	    } else if (!profileM.equals("")) {
	    	GlideApp.with(this).load(profileM).into(imageView);
	    } else {
	    	GlideApp.with(this).load(profile).into(imageView);
	    }

		LinearLayout wrap_email = (LinearLayout) findViewById(R.id.wrap_email);

		if (!email.equals("")) {
			tvEmail = (TextView) findViewById(R.id.email);
			tvEmail.setText(email);

			// The handler reads the address back from the TextView at tap time and sends it as the
			// only recipient in EXTRA_EMAIL, letting the user pick an app.
			wrap_email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("plain/text");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {tvEmail.getText().toString()});
					startActivity(intent);
				}
			});
		} else {
			wrap_email.setVisibility(View.GONE);
		}

		LinearLayout wrap_phone = (LinearLayout) findViewById(R.id.wrap_phone);

		if (!phone.equals("")) {
			tvPhone = (TextView) findViewById(R.id.phone);
			tvPhone.setText(phone);

			wrap_phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ACTION_DIAL only fills in the dialer; the user places the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"	+ tvPhone.getText().toString()));
					startActivity(intent);
				}
			});
		} else {
			wrap_phone.setVisibility(View.GONE);
		}

		LinearLayout wrap_mobile = (LinearLayout) findViewById(R.id.wrap_mobile);

		if (!mobile.equals("")) {
			tvMobile = (TextView) findViewById(R.id.mobile);
			tvMobile.setText(mobile);

			wrap_mobile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tvMobile.getText().toString()));
					startActivity(intent);
				}
			});
		} else {
			wrap_mobile.setVisibility(View.GONE);
		}
		
		LinearLayout wrap_email1 = (LinearLayout) findViewById(R.id.wrap_email1);

		// The second email row works the same way as the first, using email1.
		if (!email1.equals("")) {
			tvEmail1 = (TextView) findViewById(R.id.email1);
			tvEmail1.setText(email1);

			wrap_email1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("plain/text");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {tvEmail1.getText().toString()});
					startActivity(intent);
				}
			});
		} else {
			wrap_email1.setVisibility(View.GONE);
		}
		
		// The birthday is shown exactly as received, with no date formatting.
		if (!birthday.equals("")) {
			tvBirthday = (TextView) findViewById(R.id.birthday);
			tvBirthday.setText(birthday);
		} else {
			((LinearLayout) findViewById(R.id.wrap_birthday)).setVisibility(View.GONE);
		}
		
		if (!bio.equals("")) {
			tvBio = (TextView) findViewById(R.id.bio);
			tvBio.setText(bio);
		} else {
			((LinearLayout) findViewById(R.id.wrap_bio)).setVisibility(View.GONE);
		}
	}

	/**
	 * Closes this screen and returns to whatever started it.
	 */
	public void goBack(View view) {
		finish();
	}
}
