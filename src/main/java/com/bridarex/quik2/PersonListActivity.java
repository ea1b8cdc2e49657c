/*
 * Shows a searchable, paged list of people fetched from a directory API, and opens a detail screen
 * when a row is tapped. Searching from the keyboard resets keyword, cursor and pArray and starts
 * LoadPersonsTask. Scrolling near the end starts further tasks for the next page while
 * mLockListView is clear. Each task reads keyword, cursor and count when it runs and advances
 * cursor when it finishes, so all paging state lives in these shared fields. The menu offers
 * settings and a logout that clears stored preferences once the server confirms it.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonListActivity extends Activity {
	/**
	 * Search text sent with every page request; it stays empty until a search is submitted, so the
	 * first load in onCreate uses an empty query.
	 */
	String keyword = "";

	PersonAdapter mAdapter;
	ListView mLv;
	EditText etSearch;
	ImageButton btnClear;
	ArrayList<Person> pArray;
	ProgressBar mProgressCircle;
	TextView emptyView;
	/**
	 * True from onPreExecute to the end of onPostExecute of a page task, so scroll events don't
	 * start overlapping loads.
	 */
	private boolean mLockListView = false;
	/**
	 * Set once a page comes back empty or fails, which stops scroll-triggered loading until a new
	 * search resets it.
	 */
	private boolean noMoreResult = false;
	View footer;

	/**
	 * cursor is the offset of the next page, meaning the number of results already received for
	 * the current keyword; count is the page size requested.
	 */
	int cursor = 0;
	int count = 20;

	OAuth2Reqester oauth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_list);

		oauth = new OAuth2Reqester(this);
		pArray = new ArrayList<Person>();
		
		btnClear = (ImageButton) findViewById(R.id.btnClear);
		mProgressCircle = (ProgressBar) findViewById(R.id.progressCircle);

		etSearch = (EditText) findViewById(R.id.searchKeyword);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// All paging state is reset before the task starts because the task reads
					// keyword and cursor when it runs; this path does not check mLockListView.
					noMoreResult = false;
					keyword = etSearch.getText().toString();
					cursor = 0;
					pArray = new ArrayList<Person>();
					new LoadPersonsTask().execute();
				}

				// Returns false so the action is not marked as consumed and default handling still
				// runs.
				return false;
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
				if (!charSequence.toString().equals("")) {
					btnClear.setVisibility(View.VISIBLE);
				} else {
					btnClear.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		mLv = (ListView) findViewById(R.id.lv);
		emptyView = (TextView) findViewById(R.id.empty);
		mLv.setEmptyView(emptyView);

		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Packs every field of the tapped Person under string keys. PersonViewActivity
				// reads the same keys back, so a key renamed here must also be renamed there.
				Person p = (Person) parent.getItemAtPosition(position);

				Bundle bundle = new Bundle();
				bundle.putString("memberId", p.getMemberId());
				bundle.putString("name", p.getName());
				bundle.putString("department", p.getDepartment());
				bundle.putString("position", p.getPosition());
				bundle.putString("profile", p.getProfile());
				bundle.putString("profileM", p.getProfileM());
				bundle.putString("profileL", p.getProfileL());
				bundle.putString("profileO", p.getProfileO());
				bundle.putString("email", p.getEmail());
				bundle.putString("email1", p.getEmail1());
				bundle.putString("phone", p.getPhone());
				bundle.putString("mobile", p.getMobile());
				bundle.putString("birthday", p.getBirthday());
				bundle.putString("bio", p.getBio());

				Intent intent = new Intent(PersonListActivity.this, PersonViewActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		mLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page once the visible range comes within one screen of the end.
				// For example, with 20 rows and 8 visible it fires when firstVisibleItem reaches
				// 4, because 4+8 >= 20-8. A list that fits on one screen never triggers a load
				// from here.
				if (!noMoreResult && (totalItemCount > visibleItemCount)
						&& (firstVisibleItem + visibleItemCount) >= (totalItemCount - visibleItemCount)) {
					if (!mLockListView) {
						new LoadPersonsTask().execute();
					}
				}
			}
		});

		// Footer row shown under the list while more pages may follow;
		// LoadPersonsTask.onPostExecute adds and removes it.
		footer = getLayoutInflater().inflate(R.layout.footer, null, false);

		if (!mLockListView) {
			// Initial load, using the empty keyword.
			new LoadPersonsTask().execute();
		}
	}

	/**
	 * Fetches one page off the main thread into page, and onPostExecute appends it to pArray,
	 * unless a new search has replaced the list this task was started for. The lock is taken in
	 * onPreExecute and released at the end of onPostExecute.
	 */
	class LoadPersonsTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * list is compared by identity in onPostExecute; page is touched only by this task.
		 */
		ArrayList<Person> list = pArray, page = new ArrayList<Person>();

		@Override
		protected void onPreExecute() {
			emptyView.setText(R.string.loading);
			mProgressCircle.setVisibility(View.VISIBLE);
			mLockListView = true;
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Runs on the worker thread and uses keyword and cursor as they are at that moment.
			// The keyword is URI-encoded so that spaces and symbols survive in the query string.
			JSONArray result = oauth.get("https://api.directory.example/v2/users.json?q=" + Uri.encode(keyword) + "&cursor=" + String.valueOf(cursor) + "&count=" + String.valueOf(count));
			// A null response is reported as zero results, so onPostExecute treats it like the end
			// of the list.
			if (result == null) return 0;

			if (result.length() > 0) {
				for (int i = 0; i < result.length(); i++) {
					try {
						JSONObject item = result.getJSONObject(i);
						Person p = new Person(item);
						page.add(p);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Returns the server's array length rather than page.size(), so cursor also advances
			// past skipped entries.
			return result.length();
		}

		@Override
		protected void onPostExecute(Integer length) {
			if (list != pArray) return;
			pArray.addAll(page);
			if (length > 0) {
				// A cursor of 0 marks the first page of a search. The adapter is rebuilt around
				// the new pArray because the old adapter still holds the previous list. A full
				// first page (length >= count) means more may follow, so the footer is shown; a
				// shorter page means everything has already arrived.
				if (cursor == 0) {
					if (length >= count) {
						if (mLv.getFooterViewsCount() == 0) mLv.addFooterView(footer, null, false);
					} else {
						mLv.removeFooterView(footer);
					}

					mAdapter = new PersonAdapter(PersonListActivity.this,
							R.layout.person_row, pArray);
					mLv.setAdapter(mAdapter);
				} else {
					// Later pages are appended to the same list the adapter holds, so a change
					// notification is enough.
					mAdapter.notifyDataSetChanged();
				}

				// With count 20, pages of 20, 20 and 7 move cursor to 20, 40 and 47; the next
				// request at 47 returns nothing and sets noMoreResult.
				cursor += length;
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			} else {
				noMoreResult = true;
				mLv.removeFooterView(footer);

				// Only an empty first page sets the empty message and installs an adapter over the
				// empty list, so the list's empty view appears; an empty later page keeps the rows
				// already shown.
				if (cursor == 0) {
					emptyView.setText(R.string.no_members);

					mAdapter = new PersonAdapter(PersonListActivity.this,
							R.layout.person_row, pArray);
					mLv.setAdapter(mAdapter);
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			}

			// Reached from both branches, so the lock is released whether or not results came
			// back.
			mProgressCircle.setVisibility(View.INVISIBLE);
			mLockListView = false;
		}
	}

	/**
	 * Only empties the field and reopens the keyboard; the list keeps the last results until a new
	 * search is submitted.
	 */
	public void clearKeyword(View view) {
		etSearch.setText("");
		btnClear.setVisibility(View.INVISIBLE);
		etSearch.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(etSearch, 0);
	}

	public void goHome(View view) {
		Intent intent = new Intent(this, DashboardActivity.class);
		// CLEAR_TOP brings an existing dashboard forward and removes the activities above it;
		// finish() also closes this one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.logout:
			// Sends the logout request off the main thread. The "prefs" file is erased and
			// MainActivity started only when the response's error field equals "0"; any other
			// response changes nothing and shows nothing.
			new AsyncTask<Void, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(Void... params) {
					return oauth.getJSONObject("https://api.directory.example/v2/android_logout.json");
				}

				@Override
				protected void onPostExecute(JSONObject logout) {
					try {
						if (logout.has("error") && logout.getString("error").equals("0")) {
							SharedPreferences pref = getBaseContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

							SharedPreferences.Editor editor = pref.edit();
							// commit() writes synchronously, so every stored value is removed
							// before the next screen starts.
							editor.clear();
							editor.commit();

							Intent i = new Intent(getApplicationContext(), MainActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.execute();
			
			break;
		}

		// Both handled items still fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
}
