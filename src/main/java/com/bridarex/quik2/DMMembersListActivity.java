/*
 * Shows a searchable list of members, loaded one page at a time, and opens a direct-message screen
 * for the member tapped. onCreate wires up the search box, the list and the scroll listener, then
 * starts the first LoadPersonsTask. Later tasks start from the search action or from scrolling
 * near the end of the list. Each task fetches one page on a background thread and leaves out the
 * current user. In onPostExecute it appends the page to pArray, advances cursor and shows or hides
 * the footer. The scroll listener reads mLockListView and noMoreResult, so it asks for no page
 * while one is loading or after the server has run out.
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

public class DMMembersListActivity extends Activity {

	View footer;
	ListView mLv;
	DMMemberAdapter mAdapter;
	EditText etSearch;
	ImageButton btnClear;
	ProgressBar mProgressCircle;
	OAuth2Reqester oauth;

	ArrayList<Person> pArray; 
	String keyword = "";

	/**
	 * Set from onPreExecute until the end of onPostExecute. The scroll listener starts no task
	 * while it is set, but the search action does not check it.
	 */
	private boolean mLockListView = false;
	/**
	 * Set once a page holds no members other than the current user, and cleared by a new search.
	 * While it is set, scrolling loads nothing.
	 */
	private boolean noMoreResult = false;

	TextView emptyView;
	/**
	 * cursor is the offset of the next page to request. It grows by the members the server
	 * returned (fetched, the current user included) for each page that has members, and a new
	 * search resets it to 0.
	 */
	int cursor = 0;
	/**
	 * Page size sent to the server. It is also the threshold that fetched must reach on the first
	 * page for the footer to show.
	 */
	int count = 20;
	/**
	 * Raw length of the last page, current user included. It is written on the background thread
	 * and read in onPostExecute to advance cursor.
	 */
	int fetched = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dm_member_list);
		oauth = new OAuth2Reqester(this);
		pArray = new ArrayList<Person>();
		btnClear = (ImageButton) findViewById(R.id.btnClear);
		mProgressCircle = (ProgressBar) findViewById(R.id.progressCircle); 
		etSearch = (EditText) findViewById(R.id.searchKeyword);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// A search resets paging and swaps in a new pArray. A task still running for the
				// old list then sees list != pArray and drops its page. Returning false leaves the
				// event unconsumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					noMoreResult = false;
					keyword = etSearch.getText().toString();
					cursor = 0;
					pArray = new ArrayList<Person>();
					new LoadPersonsTask().execute();
				}
				return false;
			}
		});
		etSearch.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if(!s.toString().equals("")){
					btnClear.setVisibility(View.VISIBLE);
				}else{
					btnClear.setVisibility(View.INVISIBLE);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});
		mLv = (ListView) findViewById(R.id.lv);

		emptyView = (TextView) findViewById(R.id.empty);
		mLv.setEmptyView(emptyView);

		// Only memberId and name are read by DMSendActivity in its onCreate. The other extras are
		// passed along without being used there.
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

				Person item = (Person) parent.getItemAtPosition(position);
				Bundle b = new Bundle();
				b.putString("memberId", item.getMemberId());
				b.putString("name", item.getName());
				b.putString("department", item.getDepartment());
				b.putString("position", item.getPosition());
				b.putString("profile", item.getProfile());
				b.putString("profileM", item.getProfileM());
				b.putString("profileL", item.getProfileL());
				b.putString("profileO", item.getProfileO());
				b.putString("email", item.getEmail());
				b.putString("email1", item.getEmail1());
				b.putString("phone", item.getPhone());
				b.putString("mobile", item.getMobile());
				b.putString("birthday", item.getBirthday());
				b.putString("bio", item.getBio());

				Intent intent = new Intent(DMMembersListActivity.this, DMSendActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		mLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next page when nearing the end of the list
				if(!noMoreResult){
					if(totalItemCount > visibleItemCount){
						// Example: with 20 items and 8 visible, a task starts once the first
						// visible index is 4 or more (4 + 8 >= 20 - 8). The outer check skips
						// lists that fit on one screen.
						if((firstVisibleItem + visibleItemCount >= totalItemCount - visibleItemCount) && !mLockListView){
							new LoadPersonsTask().execute();
						}
					}  
				}
			}
		});
		// A single footer instance is inflated here, so the add and remove calls in onPostExecute
		// always act on the same view.
		footer = this.getLayoutInflater().inflate(R.layout.footer, null, false);
		if (!mLockListView) {
			new LoadPersonsTask().execute();
		}
	}

	/**
	 * Only the text is cleared. The list and cursor stay as they are until the next search action.
	 */
	public void clearKeyword(View v){
		etSearch.setText("");
		btnClear.setVisibility(View.INVISIBLE);
		etSearch.requestFocus();
		InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE); 
		mgr.showSoftInput(etSearch, 0); 
	}

	public void goBack(View v){
		finish();
	}

	class LoadPersonsTask extends AsyncTask<Void, Void, Integer>{
		// The page is kept here until onPostExecute, which drops it if a new search has replaced
		// the list this task was started for.
		ArrayList<Person> list = pArray, page = new ArrayList<Person>();

		@Override
		protected void onPreExecute(){
			emptyView.setText(R.string.loading);
			mProgressCircle.setVisibility(View.VISIBLE);
			mLockListView = true;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// The keyword is URI-encoded so that spaces and symbols survive in the query. A null
			// reply counts as zero members, which ends paging.
			JSONArray returnArr = oauth.get("https://api.chatapp.example/v2/users.json?q=" + Uri.encode(keyword) + "&cursor=" + cursor + "&count=" + count);
			if (returnArr == null) return 0;

			SharedPreferences globalVariable = getSharedPreferences("prefs", MODE_PRIVATE);
			// The member_id value is written to prefs by DashboardActivity's getUserTask.
			String member_id = globalVariable.getString("member_id", "");

			// the current user is left out of the list and the count
			fetched = returnArr.length();
			// Example: a page of 20 that includes the current user returns 19, while fetched stays
			// 20. Either way, cursor moves by the full 20 the server sent.
			int returnCount = returnArr.length();
			if(returnArr.length() > 0){

				for(int i = 0; i < returnArr.length(); i++){
					JSONObject  jsonObject = null;
					try {
						jsonObject = returnArr.getJSONObject(i);
						Person person = new Person(jsonObject);
						if(!person.getMemberId().equals(member_id)){
							page.add(person);
						}else{
							returnCount--;
						}
					} catch (JSONException e) {
						// An element that fails to parse is skipped but still counted in
						// returnCount and fetched.
						e.printStackTrace();
					}
				}
			}
			return returnCount;
		}

		@Override
		protected void onPostExecute(final Integer result){
			if (list != pArray) return;
			pArray.addAll(page);
			// result is the number of members kept on this page.
			if(result > 0){
				if(cursor == 0){
					// A full first page means more may follow, so the footer shows as a loading
					// hint. The count check keeps the footer from being added twice.
					if(fetched >= count){
						if (mLv.getFooterViewsCount() == 0) mLv.addFooterView(footer, null, false);
					}else{
						mLv.removeFooterView(footer);
					}
					// The adapter is built only on the first page. Later pages add to the same
					// pArray, so notifying the adapter is enough.
					mAdapter = new DMMemberAdapter(DMMembersListActivity.this, R.layout.person_row, pArray);
					mLv.setAdapter(mAdapter);
				}else{
					mAdapter.notifyDataSetChanged();
				}
				cursor = cursor + fetched;
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			}else{
				// An empty page, or one holding only the current user, ends paging. On the first
				// page the empty view switches from the loading text, and an adapter over the
				// empty list lets that view appear.
				noMoreResult = true;
				mLv.removeFooterView(footer);
				if(cursor == 0){
					emptyView.setText(R.string.no_members);
					mAdapter = new DMMemberAdapter(DMMembersListActivity.this, R.layout.person_row, pArray);
					mLv.setAdapter(mAdapter);
				}
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			}
			mProgressCircle.setVisibility(View.INVISIBLE);
			mLockListView = false;
		}
	}
}
