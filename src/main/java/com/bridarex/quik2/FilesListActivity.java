/*
 * Shows a paged, searchable list of files fetched from a remote API, and opens them on tap. Image
 * types go to an image viewer, links go to a browser, and other files are downloaded into a folder
 * on external storage with a progress dialog, then opened through a FileProvider. LoadFilesTask
 * reads and updates shared state: cursor, keyword, currentGroupId, fArray, noMoreResult and
 * mLockListView. A search or group change resets that state and replaces fArray before starting a
 * new load. GetGroupsTask fills gArray once, which enables the group picker.
 */
package com.bridarex.quik2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesListActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_list);

        // Created before any task starts, because every request and download reads its access
        // token from it.
        oauth = new OAuth2Reqester(this);

        // fArray must exist before the first LoadFilesTask is built, because the task takes a
        // reference to it as a field initialiser.
        fArray = new ArrayList<QuikFile>();
        gArray = new ArrayList<Group>();

        btnClear = (ImageButton) findViewById(R.id.btnClear);
        mProgressCircle = (ProgressBar) findViewById(R.id.progressCircle);

        mTitle = (TextView) findViewById(R.id.title_files);
        mTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only after GetGroupsTask has put at least one group in gArray.
                if (gArray.size() > 0)
                    displayGroups();
            }
        });

        selectGroupBtn = (ImageButton) findViewById(R.id.select_group);
        selectGroupBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gArray.size() > 0)
                    displayGroups();
            }
        });

        mSearchBar = (RelativeLayout) findViewById(R.id.searchbar);

        etSearch = (EditText) findViewById(R.id.searchKeyword);
        etSearch.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The order matters: fArray is replaced before the new task is built, so the
                    // new task captures the new list. Any task still in flight then finds its list
                    // no longer matches and drops its page. Returning false lets the editor's
                    // default action handling run as well.
                    noMoreResult = false;
                    keyword = etSearch.getText().toString();
                    cursor = 0;
                    fArray = new ArrayList<QuikFile>();
                    new LoadFilesTask().execute();
                }
                return false;
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field holds text.
                if (!s.toString().equals("")) {
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    btnClear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mLv = (ListView) findViewById(R.id.lv);
        // Set an empty view for the list
        emptyView = (TextView) findViewById(R.id.empty);
        mLv.setEmptyView(emptyView);
        mLv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Matches are exact string comparisons, so a type of "JPG" takes the download
                // branch.
                final QuikFile file = (QuikFile) parent.getItemAtPosition(position);
                if (file.getFiletype().equals("jpg") || file.getFiletype().equals("jpeg") || file.getFiletype().equals("png") || file.getFiletype().equals("gif")) {
                    Intent intent = new Intent(FilesListActivity.this, ProfileImageViewer.class);
                    intent.putExtra("url", file.getImageUrl());
                    FilesListActivity.this.startActivity(intent);
                } else if (file.getFiletype().equals("link")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(file.getLink()));
                    startActivity(i);
                } else {
                    // Without write permission, only the request is made and nothing is
                    // downloaded; the user has to tap the file again after granting.
                    if (ContextCompat.checkSelfPermission(FilesListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        requestPermission();
                    else {
                        // DownloadFileTask reads these by position: URL, fallback size as a
                        // decimal string, and the server's file name.
                        new DownloadFileTask().execute(file.getDownloadUrl(), String.valueOf(file.getFilesize()), file.getFilename());
                    }
                }
            }
        });
        mLv.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A load starts once the last visible row is within one screenful of the end.
                // Example: 20 items, 8 visible, first visible 4 gives 12 >= 12. The totalItemCount
                // > visibleItemCount test skips lists that fit on one screen, and mLockListView
                // stops a second load from starting while one is running.
                if (!noMoreResult && totalItemCount > visibleItemCount && (firstVisibleItem + visibleItemCount) >= (totalItemCount - visibleItemCount) && !mLockListView)
                    new LoadFilesTask().execute();
            }
        });

        // A single footer view is inflated here and reused; LoadFilesTask adds it or removes it
        // depending on whether more pages are expected.
        footer = getLayoutInflater().inflate(R.layout.footer, null, false);

        if (!mLockListView)
            new LoadFilesTask().execute();

        // Groups load in parallel with the first page of files.
        new GetGroupsTask().execute();
    }

    private static final int MY_PERMISSIONS_REQUEST = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // An empty results array counts as a denial. Either way only a toast is shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(this, R.string.success_allow_write_permission, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, R.string.require_write_permission, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Sent only when currentGroupId is empty; the group endpoint takes no search term.
     */
    String keyword = "";
    OAuth2Reqester oauth;
    EditText etSearch;

    ListView mLv;
    ImageButton selectGroupBtn;

    /**
     * True from LoadFilesTask.onPreExecute until its onPostExecute, both on the main thread.
     */
    private boolean mLockListView = false;
    /**
     * Set when a page returns no entries or the request fails; only a new search or a group change
     * clears it.
     */
    private boolean noMoreResult = false;
    /**
     * Offset of the next page, advanced by the number of entries the server returned; count is the
     * page size.
     */
    int cursor = 0;
    int count = 20;

    QuikFilesAdapter mAdapter;
    /**
     * Replaced rather than cleared on each reset, so a running LoadFilesTask can spot a stale list
     * by identity.
     */
    ArrayList<QuikFile> fArray;
    ArrayList<Group> gArray;

    TextView mTitle, emptyView;
    ImageButton btnClear;
    RelativeLayout mSearchBar;

    ProgressBar mProgressCircle;

    View footer;

    /**
     * Clears only the text and reopens the keyboard; the list keeps the old results until a new
     * search is submitted.
     */
    public void clearKeyword(View v) {
        etSearch.setText("");
        btnClear.setVisibility(View.INVISIBLE);
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etSearch, 0);
    }

    public void goHome(View v) {
        Intent intent = new Intent(FilesListActivity.this, DashboardActivity.class);
        // With CLEAR_TOP, a DashboardActivity already in the back stack is brought forward and
        // everything above it is closed; finish also closes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    public void displayGroups() {

        // Index 0 is "all files", so group i sits at i + 1. The click handler maps back with which
        // - 1, so which 2 selects gArray.get(1).
        String[] items = new String[gArray.size() + 1];
        items[0] = getString(R.string.all_files);
        for (int i = 0; i < gArray.size(); i++)
            items[i + 1] = gArray.get(i).getName();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_group));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The search bar is shown only for all files, because group listings ignore
                    // the keyword.
                    mSearchBar.setVisibility(View.VISIBLE);
                    currentGroupId = "";

                    mTitle.setText(R.string.all_files);
                } else {
                    mSearchBar.setVisibility(View.GONE);
                    currentGroupId = gArray.get(which - 1).getGroupId();

                    mTitle.setText(gArray.get(which - 1).getName());
                }
                // Same reset as a search: the list is replaced before the task is built.
                noMoreResult = false;
                keyword = "";
                cursor = 0;
                fArray = new ArrayList<QuikFile>();
                new LoadFilesTask().execute();
            }
        });

        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.logout:
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        return oauth.getJSONObject("https://api.quik.co.kr/v2/android_logout.json");
                    }

                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                        try {
                            // Logout counts as successful only when "error" is the string "0". The
                            // whole "prefs" file is then cleared with a synchronous commit, and
                            // the login screen is opened. Any other answer leaves the user logged
                            // in with no message.
                            if (jsonObject.has("error") && jsonObject.getString("error").equals("0")) {

                                SharedPreferences settings = getBaseContext().getSharedPreferences("prefs", MODE_PRIVATE);
                                SharedPreferences.Editor edit = settings.edit();
                                edit.clear();

                                edit.commit();

                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                FilesListActivity.this.finish();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
                break;
            case R.id.settings:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The outcome arrives in onRequestPermissionsResult under MY_PERMISSIONS_REQUEST.
     */
    public void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(FilesListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            ActivityCompat.requestPermissions(FilesListActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
        else
            ActivityCompat.requestPermissions(FilesListActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
    }

    class LoadFilesTask extends AsyncTask<Void, Void, Integer> {
        // The page is kept here until onPostExecute, which drops it if a search or group change
        // has replaced the list this task was started for.
        ArrayList<QuikFile> list = fArray, page = new ArrayList<QuikFile>();

        @Override
        protected void onPreExecute() {
            emptyView.setText(R.string.loading);
            mProgressCircle.setVisibility(View.VISIBLE);

            // The lock is set on the main thread before the background work begins, so a scroll
            // event fired meanwhile cannot start a second load.
            mLockListView = true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            JSONArray filearray;

            // An empty group id fetches all files matching the keyword. Uri.encode escapes it, so
            // "a b" is sent as "a%20b".
            if (currentGroupId.equals(""))
                filearray = oauth.get("https://api.quik.co.kr/v2/files.json?q=" + Uri.encode(keyword) + "&cursor=" + cursor + "&count=" + count);
            else
                filearray = oauth.get(String.format("https://api.quik.co.kr/v2/files/in_group/%s.json", currentGroupId) + "?cursor=" + cursor + "&count=" + count);
            // A failed request returns 0, which onPostExecute handles like an empty page: paging
            // stops.
            if (filearray == null) return 0;

            // Entries are collected in page on the background thread and appended to fArray in
            // onPostExecute. Entries that fail to parse are skipped, but they still count in the
            // returned length.
            if (filearray.length() > 0) {
                for (int j = 0; j < filearray.length(); j++) {
                    try {
                        JSONObject jsonObject = filearray.getJSONObject(j);
                        QuikFile file = new QuikFile(jsonObject);
                        page.add(file);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            return filearray.length();
        }

        @Override
        protected void onPostExecute(Integer rtn) {
            if (list != fArray) return;
            fArray.addAll(page);
            if (rtn > 0) {
                // On the first page a new adapter is set. The footer is shown only when the page
                // was full, meaning more may follow: 20 entries with count 20 adds it, 7 removes
                // it. The footer is added before setAdapter, which older platform versions
                // require, and the count check stops it being added twice.
                if (cursor == 0) {
                    if (rtn >= count) {
                        if (mLv.getFooterViewsCount() == 0) mLv.addFooterView(footer, null, false);
                    } else mLv.removeFooterView(footer);

                    mAdapter = new QuikFilesAdapter(FilesListActivity.this, R.layout.file_row, fArray);
                    mLv.setAdapter(mAdapter);
                } else
                    mAdapter.notifyDataSetChanged();

                // The next request starts after these entries: after a first page of 20, cursor
                // becomes 20.
                cursor += rtn;

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            } else {
                // Stops onScroll from asking for more pages.
                noMoreResult = true;

                mLv.removeFooterView(footer);

                // When nothing came back on the first page, the adapter is set over the empty list
                // so the list shows the empty view with the "no files" text.
                if (cursor == 0) {
                    emptyView.setText(R.string.nofiles);

                    mAdapter = new QuikFilesAdapter(FilesListActivity.this, R.layout.file_row, fArray);
                    mLv.setAdapter(mAdapter);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            }

            mProgressCircle.setVisibility(View.INVISIBLE);
            mLockListView = false;
        }
    }

    /**
     * Takes the URL, fallback size and file name, and returns the saved File, or null on failure.
     */
    class DownloadFileTask extends AsyncTask<String, Integer, File> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(FilesListActivity.this);
            mProgressDialog.setMessage(getString(R.string.downloading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) makes the copy loop stop at its next isCancelled check.
                    // AsyncTask then calls onCancelled instead of onPostExecute, so the file is
                    // not opened.
                    DownloadFileTask.this.cancel(true);
                }
            });

            mProgressDialog.show();
        }

        @Override
        protected File doInBackground(String... params) {
            File savedFile = null;

            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                // The download sends the same bearer token as the API calls.
                connection.addRequestProperty("Authorization", "Bearer " + oauth.getAccessToken());
                connection.connect();

                File root = Environment.getExternalStorageDirectory();
                File savedDir = new File(root, "Quik");
                if (!savedDir.exists())
                    savedDir.mkdir();

                // getName drops any directory parts of the server's name, so "x/y.pdf" becomes
                // "y.pdf".
                String name = new File(params[2]).getName();
                // Split at the last dot only, so "a.b.txt" keeps "a.b" and ".txt".
                String parts[] = name.split("\\.(?=[^.]*$)");
                String ext = "";
                String filename = parts[0];
                // A name with no dot keeps an empty extension, so "readme" becomes "readme(1)" if
                // "readme" already exists.
                if (parts.length > 1) {
                    filename = parts[0];
                    ext = "." + parts[1];
                }

                int fileIdx = 1;
                // Existing files are never overwritten: "report.pdf" becomes "report(1).pdf", then
                // "report(2).pdf", and so on.
                File target = new File(root + "/Quik", name);
                while (target.exists()) {
                    target = new File(root + "/Quik", filename + "(" + fileIdx + ")" + ext);
                    fileIdx++;
                }

                File targetParent = target.getCanonicalFile().getParentFile();
                // Comparing canonical paths keeps the file directly inside the save folder. A name
                // of ".." resolves above it and is rejected; the IOException is caught below and
                // null is returned.
                if (targetParent == null || !targetParent.equals(savedDir.getCanonicalFile()))
                    throw new IOException("Invalid file name: " + params[2]);
                savedFile = target;

                FileOutputStream fos = new FileOutputStream(savedFile);
                long filesize = connection.getContentLength();
                // getContentLength gives -1 when the server sends no length, and the list entry's
                // size is used instead.
                if (filesize == -1)
                    filesize = Integer.parseInt(params[1]);
                InputStream is = new BufferedInputStream(connection.getInputStream());

                byte[] buffer = new byte[1024];
                int length;
                long totalSize = 0;

                while ((length = is.read(buffer)) != -1) {
                    if (isCancelled())
                        break;
                    totalSize += length;
                    fos.write(buffer, 0, length);
                    // Percent done; 512 of 2048 bytes gives 25.
                    publishProgress((int) (totalSize * 100 / filesize));
                }

                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download leaves no partial file to be opened.
                if (savedFile != null) savedFile.delete();
                // Null tells onPostExecute there is nothing to open.
                savedFile = null;
            }

            return savedFile;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread, so it can update the dialog.
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            mProgressDialog.dismiss();

            // A failed download closes the dialog and shows no message.
            if (file == null)
                return;

            PackageManager packageManager = getPackageManager();
            Intent i = new Intent(Intent.ACTION_VIEW);

            // Only proceeds if some app handles ACTION_VIEW. Every file goes through the
            // FileProvider with a read grant; .hwp and .mp3 files get explicit types.
            if (packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                if (file.getName().toLowerCase().endsWith(".hwp")) {
                    i.setDataAndType(FileProvider.getUriForFile(FilesListActivity.this, "com.bridarex.quik2.provider", file), "application/hwp");
                } else if (file.getName().toLowerCase().endsWith(".mp3")) {
                    i.setDataAndType(FileProvider.getUriForFile(FilesListActivity.this, "com.bridarex.quik2.provider", file), "audio/*");
                } else {
                    // With no type set, the receiving app resolves the MIME type from the
                    // provider, which derives it from the extension. Only this branch also sets
                    // NEW_TASK; setFlags replaces any earlier flags.
                    i.setData(FileProvider.getUriForFile(FilesListActivity.this, "com.bridarex.quik2.provider", file));
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    // The earlier check ran on an intent with no data or type, so a matching app
                    // can still be missing here.
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_support_file_format), Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.no_support_file_format), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches every joined group in pages of 100 until a page comes back empty. Its own cursor and
     * count shadow the activity's fields, so file paging is untouched. If a request fails, the
     * groups already collected are still added.
     */
    class GetGroupsTask extends AsyncTask<Void, Void, Void> {
        // gArray is filled from this on the main thread, once all pages have come back.
        ArrayList<Group> groups = new ArrayList<Group>();

        @Override
        protected Void doInBackground(Void... params) {
            JSONArray rtnArray = new JSONArray();
            int cursor = 0;
            int count = 100;
            do {
                rtnArray = oauth.get("https://api.quik.co.kr/v2/groups/joined.json?cursor=" + cursor + "&count=" + count);
                if (rtnArray == null) return null;
                if (rtnArray.length() > 0) {
                    for (int j = 0; j < rtnArray.length(); j++) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = rtnArray.getJSONObject(j);
                            Group item = new Group(jsonObject);
                            groups.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    break;
                }
                // Advances by the page size, not by entries parsed: 0, 100, 200.
                cursor += count;
            } while (rtnArray.length() > 0);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Appended on the main thread; the picker button appears only when at least one group
            // exists.
            gArray.addAll(groups);
            if (gArray.size() > 0)
                selectGroupBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty means all files; otherwise it holds the selected group's id for the group endpoint.
     */
    String currentGroupId = "";

}
