/*
 * Shows a paged list of feed messages from one source at a time (company, notice, bookmarks,
 * "myfeeds" or a joined group), with keyword search, like and unlike, and posting. onCreate wires
 * the views, then starts the first LoadFeedsTask and a GetGroupsTask; later pages load from the
 * scroll listener while no load is running and more results may exist. Search, group selection and
 * refresh each reset the paging fields and swap in a new feedArray before starting a load, and a
 * running LoadFeedsTask compares its captured list with feedArray to discard stale pages.
 * Bookmarks page by an item-count cursor, the other sources by the last message id.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedsActivity extends Activity {

	/**
	 * Backing list of the adapter; every reset assigns a new instance, and that identity change is
	 * what makes an in-flight LoadFeedsTask drop its page.
	 */
	ArrayList<Feed> feedArray;
	ArrayList<Group> gArray;
    FeedsAdapter mAdapter;
    ImageButton btnClear, selectGroupBtn;
    TextView mTitle, emptyView;
    RelativeLayout mSearchBar;
    View footer;
    ProgressBar mProgressCircle;
    ListView mLv;
    EditText etSearch;
    OAuth2Reqester oauth;
    String keyword = "";
    /**
     * Set true in LoadFeedsTask.onPreExecute and cleared at the end of a non-stale onPostExecute,
     * so the scroll listener cannot start a second load while one is running.
     */
    private boolean mLockListView = false;
    /**
     * Set when a load returns no items or fails; blocks scroll loads until a search, group change
     * or refresh clears it.
     */
    private boolean noMoreResult = false;
    /**
     * cursor is the number of bookmarks loaded so far, used as the offset for the next bookmark
     * page; olderThan holds the id of the last loaded message, with 0 meaning the first page;
     * count is the page size sent to the server and compared against each page's length.
     */
    int cursor = 0, olderThan = 0, newerThan = 0, count = 20;
    /**
     * Chooses the endpoint in LoadFeedsTask: one of "company", "notice", "bookmark", "myfeeds", or
     * a group id from the groups dialog or the launching intent.
     */
    String currentGroupId = "company";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feeds);
		
		oauth = new OAuth2Reqester(this);
		feedArray   = new ArrayList<Feed>();
		gArray      = new ArrayList<Group>();
		btnClear    = (ImageButton) findViewById(R.id.btnClear);
		mProgressCircle = (ProgressBar) findViewById(R.id.progressCircle);
		mTitle = (TextView) findViewById(R.id.title_message);
		mTitle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                displayGroups();
            }
        });
		selectGroupBtn = (ImageButton) findViewById(R.id.select_group);
		selectGroupBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                displayGroups();
            }
        });
		// Both extras are needed; if either is missing, the screen starts on the company feed.
		if (getIntent().hasExtra("groupId") && getIntent().hasExtra("name")){
		    currentGroupId = getIntent().getStringExtra("groupId");
		    mTitle.setText(getIntent().getStringExtra("name"));
		}
		
		mSearchBar = (RelativeLayout) findViewById(R.id.searchbar);
		etSearch = (EditText) findViewById(R.id.searchKeyword);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
  	      @Override
  	      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
  	         // Only the search action reloads; the same reset as a group change, except the typed
  	         // text becomes the keyword and the current group is kept. Returning false leaves the
  	         // action to the default handling as well.
  	         if (actionId == EditorInfo.IME_ACTION_SEARCH) {
  	            noMoreResult = false;
  	            keyword = etSearch.getText().toString();
  	            cursor = 0;
  	            olderThan = 0;
  	            newerThan = 0;
  	            // A new list, not clear(), so a load already running for the old list sees the
  	            // mismatch and discards its results.
  	            feedArray = new ArrayList<Feed>();
  	            new LoadFeedsTask().execute();
  	         }
  	         return false;
  	      }
  	   });
		etSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // The clear button is visible only while the field holds text.
                if (!s.toString().equals("")) {
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    btnClear.setVisibility(View.INVISIBLE);
                }
            }
        });
		mLv = (ListView) findViewById(R.id.lv);
		emptyView = (TextView) findViewById(R.id.empty);
		mLv.setEmptyView(emptyView);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        mLv.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Worked example: with 20 rows in total and 8 visible, a load starts once
                // firstVisibleItem reaches 4, because lastInScreen is then 12, which equals 20
                // minus 8.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                
                // load the next page once the list is scrolled near its end
                if((! noMoreResult) && (totalItemCount > visibleItemCount) && (lastInScreen >= totalItemCount - visibleItemCount) && (!mLockListView)){
                    new LoadFeedsTask().execute();
                }
            }
        });
        
        // Inflated once and reused; onPostExecute adds it after a full page and removes it after a
        // short or empty one.
        footer = getLayoutInflater().inflate(R.layout.footer, null, false);
        
        if (!mLockListView) {
            new LoadFeedsTask().execute();
        }
        
        // Groups load in parallel with the first feed page; until they arrive, the dialog lists
        // only the three fixed entries.
        new GetGroupsTask().execute();
	}
	
	/**
	 * Clears only the text field and shows the keyboard; the list keeps its current results until
	 * the next search action.
	 */
	public void clearKeyword(View v){
		etSearch.setText("");
        btnClear.setVisibility(View.INVISIBLE);
        etSearch.requestFocus();
        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(etSearch, 0);
	}
	
	/**
	 * CLEAR_TOP brings back an existing dashboard in the task, dropping the activities above it,
	 * and this screen finishes as well.
	 */
	public void goHome(View v){
		Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
	}
	
	/**
	 * Fills gArray with every joined group for the group dialog, once all pages have come back.
	 */
	class GetGroupsTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Collected on the background thread and copied into gArray only in onPostExecute, on the
		 * UI thread.
		 */
		ArrayList<Group> groups = new ArrayList<Group>();

		@Override
		protected Void doInBackground(Void... params) {
			JSONArray jArr = new JSONArray();
			// start is the cursor sent with each request and advances by the page size of 100
			// after each non-empty page; e.g. 230 groups take requests at 0, 100, 200 and 300, and
			// the empty fourth page ends the loop.
			int start = 0, offset = 100;
			String url = "";
			while (true){
				url = "https://api.feedhub.example/v2/groups/joined.json?cursor="+start+"&count="+offset;
				
				jArr = oauth.get(url);
				// On a null response the loop stops, and onPostExecute still adds whatever earlier
				// pages collected.
				if (jArr == null) return null;
				if (jArr.length() > 0){
					for (int i=0; i<jArr.length(); i++){
						JSONObject groupObj;
						try {
							groupObj = jArr.getJSONObject(i);
							
							String groupId = groupObj.getString("id");
							String groupName = groupObj.getString("name");

						    groups.add(new Group(groupId, groupName));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					start += offset;
				} else {
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			gArray.addAll(groups);
		}
		
	}

    public void displayGroups(){
        // Three fixed entries come first, so dialog index which maps to gArray.get(which - 3);
        // e.g. which 5 selects the third joined group.
        String[] groupArray = new String[gArray.size()+3];
        
        groupArray[0] = getString(R.string.company_feeds);
        groupArray[1] = getString(R.string.notice_feeds);
        groupArray[2] = getString(R.string.bookmark_feeds);

        for (int i=0; i<gArray.size(); i++){
            groupArray[i+3] = gArray.get(i).getName();
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_group));
        builder.setItems(groupArray, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0){ // 회사 피드
                    mSearchBar.setVisibility(View.GONE);
                    currentGroupId = "company";
                    mTitle.setText(R.string.company_feeds);
                } else if (which == 1){ // 공지 피드
                    mSearchBar.setVisibility(View.GONE);
                    currentGroupId = "notice";
                    mTitle.setText(R.string.notice_feeds);
                } else if (which == 2) {
                    mSearchBar.setVisibility(View.GONE);
                    currentGroupId = "bookmark";
                    mTitle.setText(R.string.bookmark_feeds);
                } else {
                    mSearchBar.setVisibility(View.GONE);
                    currentGroupId = gArray.get(which-3).getGroupId();
                    mTitle.setText(gArray.get(which-3).getName());
                }
                // Unlike the search action, the keyword is also cleared, so the new source loads
                // unfiltered from its first page.
                noMoreResult = false;
                keyword = "";
                cursor = 0;
                olderThan = 0;
                newerThan = 0;
                feedArray = new ArrayList<Feed>();
                new LoadFeedsTask().execute();
            }
        });
        // The close button only dismisses the dialog.
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
	
	public void like(View v){
        // The row position and message id come from tags on the clicked view and are passed to the
        // task as strings.
        new LikeTask().execute(v.getTag(R.id.position).toString(), v.getTag(R.id.message_id).toString());
    }
    public void unlike(View v){
        new UnLikeTask().execute(v.getTag(R.id.position).toString(), v.getTag(R.id.message_id).toString());
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_feeds, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.settings:
                startActivity(new Intent(getApplicationContext(),
        				SettingsActivity.class));
                break;
        	case R.id.refresh:
        	    // Refresh keeps the current keyword and group and reloads from the first page.
        	    noMoreResult = false;
        	    cursor = 0;
                olderThan = 0;
                newerThan = 0;
                feedArray = new ArrayList<Feed>();
                new LoadFeedsTask().execute();
        	    break;
        	case R.id.logout:
        		String url = "https://api.feedhub.example/v2/android_logout.json";
        		new AsyncTask<Void, Void, JSONObject>() {
        			@Override
        			protected JSONObject doInBackground(Void... params) {
        				return oauth.getJSONObject(url);
        			}

        			@Override
        			protected void onPostExecute(JSONObject jObj) {
		        		try {
							// Only an explicit "error" value of "0" logs out: all entries in the
							// "prefs" preferences file are removed, and the login screen opens
							// with the stack above it cleared.
							if (jObj.has("error") && jObj.getString("error").equals("0")){
								SharedPreferences prefs = getBaseContext().getSharedPreferences("prefs", MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								editor.clear();
								editor.commit();
								Intent intent = new Intent(getApplicationContext(), MainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				                startActivity(intent);
				                finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
        			}
        		}.execute();
        		break;
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }
    
    class LoadFeedsTask extends AsyncTask<Void, Void, Integer> {
        // The page is kept here until onPostExecute, which drops it if a search, group change or
        // refresh has replaced the list this task was started for.
        ArrayList<Feed> list = feedArray, page = new ArrayList<Feed>();

        @Override
        protected void onPreExecute() {
            emptyView.setText(R.string.loading);
            mProgressCircle.setVisibility(View.VISIBLE);
            // Raised before the request starts, so scroll events during the load do not queue
            // duplicates.
            mLockListView = true;
        }
        
        @Override
        protected Integer doInBackground(Void... voids) {
            JSONArray jsonArray;
            // Only the myfeeds and company endpoints carry the search keyword, URI-encoded; notice
            // and group feeds ignore it, and bookmarks page by cursor instead of older_than.
            if (currentGroupId.equals("myfeeds")){
                if (olderThan == 0){
                    jsonArray = oauth.get("https://api.feedhub.example/v2/messages/myfeeds.json?q="+Uri.encode(keyword)+"&count="+count);
                } else {
                    jsonArray = oauth.get("https://api.feedhub.example/v2/messages/myfeeds.json?q="+Uri.encode(keyword)+"&older_than="+olderThan+"&count="+count);
                }
            } else if (currentGroupId.equals("company")){
                if (olderThan == 0){
                    jsonArray = oauth.get("https://api.feedhub.example/v2/messages/company.json?q="+Uri.encode(keyword)+"&count="+count);
                } else {
                    jsonArray = oauth.get("https://api.feedhub.example/v2/messages/company.json?q="+Uri.encode(keyword)+"&older_than="+olderThan+"&count="+count);
                }
            } else if (currentGroupId.equals("notice")){
                if (olderThan == 0){
                    jsonArray = oauth.get("https://api.feedhub.example/v2/messages/notice.json?count="+count);
                } else {
                    jsonArray = oauth.get("https://api.feedhub.example/v2/messages/notice.json?older_than="+olderThan+"&count="+count);
                }
            } else if (currentGroupId.equals("bookmark")){
                jsonArray = oauth.get("https://api.feedhub.example/v2/messages/favorites.json?cursor="+cursor+"&count="+count);
            } else {
                if (olderThan == 0){
                    jsonArray = oauth.get(String.format("https://api.feedhub.example/v2/messages/in_group/%s.json", currentGroupId)+"?count="+count);
                } else {
                    jsonArray = oauth.get(String.format("https://api.feedhub.example/v2/messages/in_group/%s.json", currentGroupId)+"?older_than="+olderThan+"&count="+count);
                }
            }
            // A failed request reports 0, which onPostExecute treats as an empty page and so stops
            // further paging.
            if (jsonArray == null) return 0;
            if (jsonArray.length() > 0){
                for (int i=0; i<jsonArray.length(); i++){
                    JSONObject itemObj;
                    try {
                        itemObj = jsonArray.getJSONObject(i);
                        Feed item = new Feed(itemObj);
                        page.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The raw array length, including entries that failed to parse, so n can be larger
            // than the number of items added.
            return jsonArray.length();
        }

        @Override
        protected void onPostExecute(Integer n) {
            // Stale page: the list was replaced after this task started, so nothing is added and
            // the UI is left to the newer task.
            if (list != feedArray) return;
            feedArray.addAll(page);
            if (n > 0){ // 피드가 한개 이상 있는 경우
                if (currentGroupId.equals("bookmark")){
                    if (cursor == 0){
                        // A full page (for example 20 of 20) suggests more remain, so the loading
                        // footer is shown once; a shorter page removes it. The footer count check
                        // prevents adding it twice.
                        if (n >= count){ // count는 한번에 불러오는 피드 아이템 개수
                            if (mLv.getFooterViewsCount() == 0) mLv.addFooterView(footer, null, false);
                        } else {
                            mLv.removeFooterView(footer);
                        }
                        // The first page builds a new adapter over the current feedArray; later
                        // pages only notify the existing adapter.
                        mAdapter = new FeedsAdapter(FeedsActivity.this, R.layout.feed, feedArray);
                        mLv.setAdapter(mAdapter);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                    // The offset grows by the items received, e.g. 0 to 20 after the first page,
                    // then 40.
                    cursor += n;
                } else {
                    if (olderThan == 0){ // 첫번째 로딩이면 전체 초기화
                        if (n >= count){ // count는 한번에 불러오는 피드 아이템 개수
                            if (mLv.getFooterViewsCount() == 0) mLv.addFooterView(footer, null, false);
                        } else {
                            mLv.removeFooterView(footer);
                        }
                        mAdapter = new FeedsAdapter(FeedsActivity.this, R.layout.feed, feedArray);
                        mLv.setAdapter(mAdapter);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                    // The next request asks for messages older than the id of the last item now in
                    // the list, parsed as an int.
                    olderThan = Integer.parseInt(feedArray.get(feedArray.size()-1).getMessageId());
                }
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE); 
                inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            } else { // 피드가 없는 경우
                // An empty page ends paging; only on the first page is the empty message set and
                // an adapter attached to the empty list.
                noMoreResult = true;
                mLv.removeFooterView(footer);
                if (currentGroupId.equals("bookmark")){
                    if (cursor == 0){
                        emptyView.setText(R.string.nofiles);
                        mAdapter = new FeedsAdapter(FeedsActivity.this, R.layout.feed, feedArray);
                        mLv.setAdapter(mAdapter);
                    }
                } else {
                    if (olderThan == 0){ // 첫번째 로딩
                        emptyView.setText(R.string.nofeeds);
                        mAdapter = new FeedsAdapter(FeedsActivity.this, R.layout.feed, feedArray);
                        mLv.setAdapter(mAdapter);
                    }
                }
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE); 
                inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            }
            mProgressCircle.setVisibility(View.INVISIBLE);
            mLockListView = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from newFeed. A delete extra is checked first, so it wins if both
        // are present, and a negative position is ignored.
        if (requestCode == 1) { // create or edit
            if(resultCode == RESULT_OK){
                if (data.hasExtra("delete_feed_position")) { // delete
                    int position = data.getIntExtra("delete_feed_position", -1);
                    if (position >= 0){
                        feedArray.remove(position);
                        mAdapter.notifyDataSetChanged();
                    }
                } else if (data.hasExtra("update_feed_position")){ // edit
                    int position = data.getIntExtra("update_feed_position", -1);
                    if (position >= 0){
                        // Replaces the row in place with the edited feed passed back as a
                        // Serializable extra.
                        feedArray.set(position, (Feed)data.getSerializableExtra("feed"));
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    public void newFeed(View v){
        Intent intent = new Intent (this, FeedCreateActivity.class);
        // The create screen gets the current source id and title, so the same pair could reopen
        // this screen through the extras read in onCreate.
        intent.putExtra("groupId", currentGroupId);
        intent.putExtra("name", mTitle.getText().toString());
        startActivityForResult(intent, 1);
    }
    
    class LikeTask extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            String position   = params[0];
            String messageId  = params[1];
            // Starts as "0", so a response whose "error" is missing or null counts as success.
            String result = "0";
            
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("message_id", messageId));
            JSONObject jObj = oauth.postJSONObject("https://api.feedhub.example/v2/messages/like.json", data);
            
            try {
                if (!jObj.isNull("error")) {
                    result = jObj.getString("error");
                }
                if (result.equals("0")){
                    // On success, the row at the tagged position is marked liked and its count
                    // goes up by one; the adapter is refreshed in onPostExecute.
                    feedArray.get(Integer.valueOf(position)).setLiked(true);
                    feedArray.get(Integer.valueOf(position)).setLikedCount(
                            feedArray.get(Integer.valueOf(position)).getLikedCount() + 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("0")){
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    class UnLikeTask extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            String position  = params[0];
            String messageId = params[1];
            // Same default as in LikeTask: a missing or null "error" counts as success.
            String result = "0";
            
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("message_id", messageId));
            JSONObject jObj = oauth.postJSONObject("https://api.feedhub.example/v2/messages/unlike.json", data);
            
            try {
                if (!jObj.isNull("error")) {
                    result = jObj.getString("error");
                }
                if (result.equals("0")){
                    // On success, the row is marked not liked and its count goes down by one; this
                    // mirrors LikeTask.
                    feedArray.get(Integer.valueOf(position)).setLiked(false);
                    feedArray.get(Integer.valueOf(position)).setLikedCount(
                            feedArray.get(Integer.valueOf(position)).getLikedCount() - 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("0")){
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
