/*
 * Shows one feed post with its author, text, images, file attachments, like and bookmark state and
 * comments, and lets the user comment, like, bookmark, delete, download attachments and log out.
 * The post arrives either as a serialized Feed extra or, when a thread id extra is present, is
 * fetched by FeedTask before loadFeed fills the views. Each network call runs in an AsyncTask:
 * doInBackground calls the shared OAuth2Reqester, and onPostExecute updates views on the UI
 * thread. Several tasks also change the shared feed object from the background thread, and that
 * changed feed is handed back to the caller when the screen is left with back. Deleting the post
 * instead returns only its list position, under a different key, so the caller can drop the row.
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
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedViewActivity extends Activity {
    LayoutInflater inflater;
    /**
     * Index of the post in the caller's list, taken from the "position" extra and returned
     * unchanged in every result intent; it stays 0 when the extra is absent.
     */
    int position;
    TextView tvName, tvDepartment, tvGroup, tvText, tvDate;
    ImageView profile, bookmarked;
    Button btnLike, btnUnLike, btnLikedCount, btnBookmark, btnUnBookmark, btnOpenComments;
    ProgressBar mProgressCircle;
    /**
     * Progress dialog opened by sendCommentTask.onPreExecute and dismissed in its onPostExecute;
     * it is kept as a field so both callbacks reach the same dialog.
     */
    private ProgressDialog dialog;
    ScrollView feedBody;
    LinearLayout llImages, llFiles, llComments;
    ArrayList<Feed> commentArray;
    OAuth2Reqester oauth;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST = 0;
    /**
     * Row holding the "view all comments" button; loadFeed hides it when the post has two or fewer
     * comments, and LoadCommentsTask hides it once the full list is requested.
     */
    RelativeLayout openComments;
    // Id of the comment whose like/unlike request is in progress
    String liking = "";

    /**
     * The post on screen. loadFeed, the send task and the like, bookmark and delete tasks all read
     * it, and several of them mutate it so goBack and onBackPressed can return the updated copy.
     */
    Feed feed;

    /**
     * Binds every view first, because loadFeed writes into these fields and would fail on unbound
     * views. It then picks the data source: with a "threadId" extra the post is fetched and any
     * "feed" extra is replaced by the result; otherwise the "feed" extra must be present, since
     * loadFeed reads it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_view);

        oauth = new OAuth2Reqester(this);
        commentArray = new ArrayList<>();

        mProgressCircle = findViewById(R.id.progressCircle);
        feedBody = findViewById(R.id.feed_body);

        if (getIntent().hasExtra("position"))
            position = getIntent().getIntExtra("position", -1);

        ImageButton btnHome = findViewById(R.id.btn_home);
        ImageButton btnBack = findViewById(R.id.btn_back);
        // With the "home" extra the back button is swapped for a home button, so the header leaves
        // through goHome (to the dashboard, no result) instead of goBack.
        if (getIntent().hasExtra("home")) {
            btnHome.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.GONE);
        }

        tvName = findViewById(R.id.name);
        tvDepartment = findViewById(R.id.department);
        tvGroup = findViewById(R.id.group);
        tvText = findViewById(R.id.text);
        profile = findViewById(R.id.profile);
        tvDate = findViewById(R.id.date);
        btnLike = findViewById(R.id.like);
        btnUnLike = findViewById(R.id.unlike);
        btnLikedCount = findViewById(R.id.btn_like_members);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bookmarked = findViewById(R.id.bookmarked);
        btnBookmark = findViewById(R.id.bookmark);
        btnUnBookmark = findViewById(R.id.unbookmark);
        llImages = findViewById(R.id.images);
        llFiles = findViewById(R.id.files);
        llComments = findViewById(R.id.comments);
        btnOpenComments = findViewById(R.id.btn_open_comments);
        openComments = findViewById(R.id.open_comments);

        if (getIntent().hasExtra("feed"))
            feed = (Feed)getIntent().getSerializableExtra("feed");

        // On the thread-id path loadFeed is deferred until FeedTask's onPostExecute, so the views
        // stay empty until the response arrives.
        if (getIntent().hasExtra("threadId")) {
            new FeedTask().execute(getIntent().getStringExtra("threadId"));
        } else {
            loadFeed();
        }
    }

    /**
     * Fetches a whole thread and builds a Feed from the JSON. doInBackground reads the id from the
     * intent extra again rather than from its own argument, so the value passed to execute only
     * needs to match it.
     */
    class FeedTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            return oauth.getJSONObject(String.format("https://api.company.example/v2/messages/in_thread/%s.json", getIntent().getStringExtra("threadId")));
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // A response carrying an "error" key leaves feed unset and the views unfilled;
            // loadFeed is never called on that path.
            if (json.has("error")) return;
            feed = new Feed(json);
            loadFeed();
        }
    }

    /**
     * Only reports the outcome with a toast; no download is restarted, so after granting, the user
     * taps the file name again. An empty grantResults array, as when the prompt is dismissed, is
     * treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.success_allow_write_permission, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.require_write_permission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reloads the full thread through LoadCommentsTask, which replaces every comment row shown so
     * far.
     */
    public void openComments(View v) {
        new LoadCommentsTask().execute();
    }

    /**
     * Inflates one comment row, fills it from the given Feed and appends it to llComments, so rows
     * appear in the order of calls. It is used by loadFeed, LoadCommentsTask and sendCommentTask.
     * Each row gets its own long-press menu, like button, image viewers and file downloads, all
     * bound to this comment through closures and view tags.
     */
    public void addComment(final Feed comment) {
        final RelativeLayout item = (RelativeLayout)inflater.inflate(R.layout.comment, null);
        // Long press opens a two-item menu; the item index in the click handler follows the items
        // array, 0 for copy and 1 for delete.
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FeedViewActivity.this);
                String[] items = {getString(R.string.comment_copy), getString(R.string.comment_delete)};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(comment.getText());
                            Toast.makeText(getApplicationContext(), getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                        } else if (which == 1) {
                            ((LinearLayout)item.getParent()).removeView(item);
                            new DeleteCommentTask().execute(comment.getMessageId());
                        }
                    }
                });
                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.show();
                return false;
            }
        });
        TextView name = item.findViewById(R.id.name);
        name.setText(comment.getName());

        TextView tvDepartment = item.findViewById(R.id.department);
        // Joins department and position with a slash only when both are non-empty: "Sales" and
        // "Manager" give "Sales/Manager", while "Sales" and "" give "Sales" with no slash.
        if (!comment.getDepartment().equals("") && !comment.getPosition().equals(""))
            tvDepartment.setText(comment.getDepartment() + "/" + comment.getPosition());
        else
            tvDepartment.setText(comment.getDepartment() + comment.getPosition());

        // This assigns the activity field tvText, not a local, so after any comment is added the
        // field refers to that comment's text view instead of the post's.
        tvText = item.findViewById(R.id.text);
        tvText.setText(comment.getPlaintext());
        Linkify.addLinks(tvText, Linkify.ALL);

        // Notice comments get the same 17sp bold styling that loadFeed gives a notice post.
        if (comment.isNotice()) {
            tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            tvText.setTypeface(null, Typeface.BOLD);
        }

        ImageView profile = item.findViewById(R.id.profile);
        GlideApp.with(this)
                .load(comment.getProfile())
                .into(profile);
        TextView date = item.findViewById(R.id.date);
        Calendar cal = Calendar.getInstance();
        // getDate holds seconds since the epoch, so it is multiplied by 1000 for Calendar;
        // "1500000000" becomes 1500000000000 ms.
        cal.setTimeInMillis(Long.valueOf(comment.getDate()) * 1000);
        // Calendar.MONTH is zero-based, hence the +1. No field is zero-padded, so 09:05 on the 3rd
        // of July prints as "-7-3 9:5" after the year.
        date.setText(cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));


        Button btnLikedCount = item.findViewById(R.id.liked_count);
        btnLikedCount.setText(comment.getLikedCount() + "");

        Button btnLike = item.findViewById(R.id.like);
        // The comment id and its count button are stored as tags on the like button, so the shared
        // listener reads them from the clicked view instead of from loop variables.
        btnLike.setTag(R.id.comment_id, comment.getMessageId());
        btnLike.setTag(R.id.comment_like_count, btnLikedCount);
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while a like or unlike request for this same comment id is
                // running, as tracked by liking. The button's current label decides the direction,
                // and the label and count change immediately, before the request completes: "3"
                // becomes "4" on like and "2" on unlike.
                if (!liking.equals(view.getTag(R.id.comment_id).toString())) {
                    Button btn = (Button)view;
                    if (btn.getText().toString().equals(getString(R.string.like))) {
                        new LikeCommentTask().execute(view.getTag(R.id.comment_id).toString());
                        btn.setText(R.string.unlike);
                        Button btnLikedCount = (Button)view.getTag(R.id.comment_like_count);
                        btnLikedCount.setText((1 + Integer.valueOf(btnLikedCount.getText().toString())) + "");
                    } else {
                        new UnLikeCommentTask().execute(view.getTag(R.id.comment_id).toString());
                        btn.setText(R.string.like);
                        Button btnLikedCount = (Button)view.getTag(R.id.comment_like_count);
                        btnLikedCount.setText((Integer.valueOf(btnLikedCount.getText().toString()) - 1) + "");
                    }
                }
            }
        });
        // The initial label comes from the comment's liked flag, which the click handler later
        // reads back through the label text.
        if (comment.isLiked()) {
            btnLike.setText(R.string.unlike);
        } else {
            btnLike.setText(R.string.like);
        }

        LinearLayout llImages = item.findViewById(R.id.images);
        // One row per image: the thumbnail is loaded with the access token added as a query
        // parameter, while the full image URL is kept as the button's tag for the viewer.
        if (comment.getImages().size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            for (int i = 0; i < comment.getImages().size(); i++) {
                ConstraintLayout imageRow = (ConstraintLayout)inflater.inflate(R.layout.feed_image_row, null);
                ImageView thumb = imageRow.findViewById(R.id.thumb);
                Button btnThumb = imageRow.findViewById(R.id.btn_thumb);
                btnThumb.setTag(comment.getImages().get(i).getImageUrl());
                llImages.addView(imageRow);

                GlideApp.with(this)
                        .load(comment.getImages().get(i).getThumbUrl() + "?access_token=" + oauth.getAccessToken())
                        .centerCrop()
                        .into(thumb);

                // Opens ProfileImageViewer with the full-size URL read back from the tag.
                btnThumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(FeedViewActivity.this, ProfileImageViewer.class);
                        i.putExtra("url", String.valueOf(view.getTag()));
                        startActivity(i);
                    }
                });
            }
        } else {
            llImages.setVisibility(View.GONE);
        }

        LinearLayout llFiles = item.findViewById(R.id.files);
        // One row per attached file; its URL, size and name are stored as tags on the name view
        // and passed in that order as the three DownloadFileTask parameters.
        if (comment.getFiles().size() > 0) {
            llFiles.setVisibility(View.VISIBLE);
            for (int i = 0; i < comment.getFiles().size(); i++) {
                RelativeLayout fileRow = (RelativeLayout)inflater.inflate(R.layout.feed_file_row, null);
                TextView filename = fileRow.findViewById(R.id.filename);
                filename.setText(comment.getFiles().get(i).getFilename());
                filename.setTag(R.id.url, comment.getFiles().get(i).getDownloadUrl());
                filename.setTag(R.id.filesize, comment.getFiles().get(i).getFilesize());
                filename.setTag(R.id.filename, comment.getFiles().get(i).getFilename());
                llFiles.addView(fileRow);

                filename.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Downloading needs external storage write permission; without it only the
                        // permission prompt is shown and the user must tap again after granting.
                        if (ContextCompat.checkSelfPermission(FeedViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            new DownloadFileTask().execute(String.valueOf(v.getTag(R.id.url)), String.valueOf(v.getTag(R.id.filesize)), String.valueOf(v.getTag(R.id.filename)));
                        } else {
                            requestPermission();
                        }

                    }
                });
            }
        } else {
            llFiles.setVisibility(View.GONE);
        }

        llComments.addView(item);
    }

    /**
     * Focuses the comment box and opens the soft keyboard on it; nothing is sent here.
     */
    public void requestComment(View v) {
        EditText editText = findViewById(R.id.comment_text);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void sendComment(View v) {
        new sendCommentTask().execute();
    }

    /**
     * Posts the text from the comment box as a new message in the post's thread. The text is read
     * in onPreExecute because views may only be touched on the UI thread, and doInBackground uses
     * the stored copy.
     */
    class sendCommentTask extends AsyncTask<Void, Void, JSONObject> {
        String sendMessage = "";

        protected void onPreExecute() {
            dialog = ProgressDialog.show(FeedViewActivity.this, "",
                    getString(R.string.sending_comment));
            sendMessage = ((EditText) findViewById(R.id.comment_text)).getText().toString();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            List<NameValuePair> postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("text", sendMessage));
            // thread_id comes from feed, which is how the new message is attached to this post
            // rather than posted on its own.
            postParams.add(new BasicNameValuePair("thread_id", feed.getThreadId()));
            return oauth.postJSONObject("https://api.company.example/v2/messages/create.json", postParams);
        }

        /**
         * On success the comment is added to feed's model, so the comment count and the returned
         * feed both include it. Then the "view all" label is refreshed, the input is cleared and a
         * row is appended.
         */
        protected void onPostExecute(JSONObject response) {
            dialog.dismiss();
            if (!response.has("error")) {
                // The model and the screen each get their own Feed built from the same response.
                feed.addComments(new Feed(response));
                Button btnOpenComments = findViewById(R.id.btn_open_comments);
                btnOpenComments.setText(getString(R.string.view_all_comments, feed.getCommentsCount()));

                EditText commentText = findViewById(R.id.comment_text);
                commentText.setText("");

                addComment(new Feed(response));
                // Scrolling is posted to the view's queue so it runs after the new row is laid
                // out; scrolling at once would stop above it.
                feedBody.post(new Runnable() {
                    @Override
                    public void run() {
                        feedBody.fullScroll(View.FOCUS_DOWN);
                    }
                });
            } else {
                // On failure the server's error_description is shown; if that key is missing, the
                // JSONException is caught and nothing is shown.
                try {
                    Toast.makeText(getApplicationContext(), response.getString("error_description"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void like(View v) {
        new LikeTask().execute();
    }

    /**
     * Likes the post. error starts as "0", so a response without an error value, or with a JSON
     * null one, counts as success. The model is updated in the background; onPostExecute swaps the
     * like and unlike buttons and rewrites the count label, e.g. 2 likes become 3.
     */
    class LikeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... strings) {
            String error = "0";

            List<NameValuePair> postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("message_id", feed.getMessageId()));
            JSONObject json = oauth.postJSONObject("https://api.company.example/v2/messages/like.json", postParams);

            try {
                // isNull is true both when the key is absent and when it holds JSON null, and both
                // keep the default "0".
                if (!json.isNull("error"))
                    error = json.getString("error");

                if (error.equals("0")) {
                    feed.setLiked(true);
                    feed.setLikedCount(feed.getLikedCount() + 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error.equals("0")) {
                Button btnLike = findViewById(R.id.like);
                Button btnUnLike = findViewById(R.id.unlike);
                btnLike.setVisibility(View.GONE);
                btnUnLike.setVisibility(View.VISIBLE);
                Button btnLikedCount = findViewById(R.id.btn_like_members);
                btnLikedCount.setText(getString(R.string.likes, feed.getLikedCount() + ""));
            }
        }
    }

    public void unlike(View v) {
        new UnLikeTask().execute();
    }

    /**
     * Mirror of LikeTask against the unlike endpoint: on success it clears the liked flag, lowers
     * the count by one and shows the like button again.
     */
    class UnLikeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... strings) {
            String error = "0";

            List<NameValuePair> postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("message_id", feed.getMessageId()));
            JSONObject json = oauth.postJSONObject("https://api.company.example/v2/messages/unlike.json", postParams);

            try {
                if (!json.isNull("error"))
                    error = json.getString("error");

                if (error.equals("0")) {
                    feed.setLiked(false);
                    feed.setLikedCount(feed.getLikedCount() - 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error.equals("0")) {
                Button btnLike = findViewById(R.id.like);
                Button btnUnLike = findViewById(R.id.unlike);
                btnLike.setVisibility(View.VISIBLE);
                btnUnLike.setVisibility(View.GONE);
                Button btnLikedCount = findViewById(R.id.btn_like_members);
                btnLikedCount.setText(getString(R.string.likes, feed.getLikedCount() + ""));
            }
        }
    }

    /**
     * Likes one comment by id. liking is set here on the background thread and cleared in
     * onPostExecute, which is what the row's click guard compares against. The row's label and
     * count were already changed by the click handler, so this task only updates the model.
     */
    class LikeCommentTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String error = "0";

            String id = strings[0];
            liking = id;

            List<NameValuePair> postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("message_id", id));
            JSONObject json = oauth.postJSONObject("https://api.company.example/v2/messages/like.json", postParams);

            try {
                if (!json.isNull("error"))
                    error = json.getString("error");

                if (error.equals("0")) {
                    // Updates every entry of feed's own comment list with a matching id, so the
                    // feed returned to the caller carries the new state. Rows built from
                    // LoadCommentsTask's separate Feed change the model only if the same id is
                    // also in this list.
                    for (int i = 0; i < feed.getComments().size(); i++) {
                        if (feed.getComments().get(i).getMessageId().equals(id)) {
                            feed.getComments().get(i).setLiked(true);
                            feed.getComments().get(i).setLikedCount(feed.getComments().get(i).getLikedCount() + 1);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error.equals("0")) {
            }

            // liking is cleared whatever the outcome, so the row accepts taps again after a
            // failure as well.
            liking = "";
        }
    }

    /**
     * Mirror of LikeCommentTask against the unlike endpoint: on success matching comments in feed
     * lose their liked flag and one like.
     */
    class UnLikeCommentTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String error = "0";

            String id = strings[0];
            liking = id;

            List<NameValuePair> postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("message_id", strings[0]));
            JSONObject json = oauth.postJSONObject("https://api.company.example/v2/messages/unlike.json", postParams);

            try {
                if (!json.isNull("error"))
                    error = json.getString("error");

                if (error.equals("0")) {
                    for (int i = 0; i < feed.getComments().size(); i++) {
                        if (feed.getComments().get(i).getMessageId().equals(id)) {
                            feed.getComments().get(i).setLiked(false);
                            feed.getComments().get(i).setLikedCount(feed.getComments().get(i).getLikedCount() - 1);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error.equals("0")) {
            }

            liking = "";
        }
    }

    public void bookmark(View v) {
        new BookmarkTask().execute();
    }

    /**
     * Bookmarks the post. On success the model is marked favorited, and onPostExecute swaps the
     * bookmark buttons and shows the bookmark icon. The same "0" default for the error value
     * applies as in LikeTask.
     */
    class BookmarkTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... strings) {
            String error = "0";

            List<NameValuePair> postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("message_id", feed.getMessageId()));
            JSONObject json = oauth.postJSONObject("https://api.company.example/v2/messages/bookmark.json", postParams);

            try {
                if (!json.isNull("error"))
                    error = json.getString("error");

                if (error.equals("0"))
                    feed.setFavorited(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error.equals("0")) {
                Button bookmark = findViewById(R.id.bookmark);
                Button unbookmark = findViewById(R.id.unbookmark);
                bookmark.setVisibility(View.GONE);
                unbookmark.setVisibility(View.VISIBLE);

                ImageView bookmarked = findViewById(R.id.bookmarked);
                bookmarked.setVisibility(View.VISIBLE);
            }
        }
    }

    public void unbookmark(View v) {
       new UnBookmarkTask().execute();
    }

    /**
     * Reverses BookmarkTask. The icon becomes INVISIBLE rather than GONE, matching loadFeed, so
     * the header keeps its layout.
     */
    class UnBookmarkTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... strings) {
            String error = "0";

            List<NameValuePair> postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("message_id", feed.getMessageId()));
            JSONObject json = oauth.postJSONObject("https://api.company.example/v2/messages/unbookmark.json", postParams);

            try {
                if (!json.isNull("error"))
                    error = json.getString("error");

                if (error.equals("0"))
                    feed.setFavorited(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error.equals("0")) {
                Button bookmark = findViewById(R.id.bookmark);
                Button unbookmark = findViewById(R.id.unbookmark);
                bookmark.setVisibility(View.VISIBLE);
                unbookmark.setVisibility(View.GONE);

                ImageView bookmarked = findViewById(R.id.bookmarked);
                bookmarked.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_feed, menu);
        return true;
    }

    /**
     * Delete removes the whole post and, on success, returns its position under
     * "delete_feed_position" so the caller can drop that row. Settings opens SettingsActivity.
     * Logout ends the server session, clears stored preferences and restarts at MainActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.delete:
                // postParams is built on the UI thread and captured by the anonymous task; it must
                // not be reassigned, because it is used inside the inner class.
                List<NameValuePair> postParams = new ArrayList<>();
                postParams.add(new BasicNameValuePair("message_id", feed.getMessageId()));
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        return oauth.postJSONObject("https://api.company.example/v2/messages/delete.json", postParams);
                    }

                    @Override
                    protected void onPostExecute(JSONObject deleteMessage) {
                        try {
                            // Success is the error value "0"; a missing "error" key makes get
                            // throw, which is caught, and then nothing happens.
                            if (deleteMessage.get("error").equals("0")) {
                                Intent intent = new Intent(FeedViewActivity.this, FeedsActivity.class);
                                intent.putExtra("delete_feed_position", position);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), deleteMessage.getString("error_description"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
                break;

            case R.id.settings:
                Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(i);
                break;

            case R.id.logout:
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        return oauth.getJSONObject("https://api.company.example/v2/android_logout.json");
                    }

                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                        try {
                            // Local state is wiped only after the server confirms with error "0";
                            // any other response leaves the user logged in.
                            if (jsonObject.has("error") && jsonObject.getString("error").equals("0")) {
                                SharedPreferences preferences = getBaseContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

                                SharedPreferences.Editor prefs = preferences.edit();
                                // clear empties the whole "prefs" file, and commit writes it
                                // synchronously before MainActivity starts.
                                prefs.clear();
                                prefs.commit();

                                Intent logout = new Intent(getApplicationContext(), MainActivity.class);
                                // CLEAR_TOP finishes activities above an existing MainActivity
                                // instead of stacking a new screen on top of this one.
                                logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(logout);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
                break;
        }
        // Every branch falls through to the superclass call, so its return value is what the menu
        // receives.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes one comment on the server and then removes it from feed's list by id. The server
     * response is not inspected, so the model drops the comment even if the delete fails; the row
     * itself was already removed in addComment.
     */
    class DeleteCommentTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String id = strings[0];

            List<NameValuePair> postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("message_id", id));
            oauth.postJSONObject("https://api.company.example/v2/messages/delete.json", postParams);
            return id;
        }

        @Override
        protected void onPostExecute(String id) {
            feed.removeComment(id);
        }
    }

    /**
     * Returns the possibly changed feed and its list position under "update_feed_position", so the
     * caller can refresh that row with new likes, bookmarks and comments. The class named in the
     * intent does not route it; setResult hands it to whichever activity started this one for a
     * result.
     */
    public void goBack(View v) {
        Intent intent = new Intent(this, FeedsActivity.class);
        intent.putExtra("feed", feed);
        intent.putExtra("update_feed_position", position);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Same result as goBack; super is not called, since finish closes the screen after the result
     * is set.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, FeedsActivity.class);
        intent.putExtra("feed", feed);
        intent.putExtra("update_feed_position", position);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Jumps to the dashboard without setting a result; CLEAR_TOP finishes the activities above an
     * existing DashboardActivity.
     */
    public void goHome(View v) {
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Fills the header, text, date, like and bookmark state, image and file rows and comment rows
     * from feed. Image, file and comment rows are appended rather than replaced, so a second call
     * would duplicate them. It relies on onCreate having bound the view fields first.
     */
    public void loadFeed() {
        tvName.setText(feed.getName());
        if (!feed.getDepartment().equals("") && !feed.getPosition().equals(""))
            tvDepartment.setText(feed.getDepartment() + "/" + feed.getPosition());
        else
            tvDepartment.setText(feed.getDepartment() + feed.getPosition());

        // The group line appears only for a non-null, non-empty group name, shown with a "▶ "
        // prefix; otherwise it takes no space.
        if (feed.getGroupName() != null && !feed.getGroupName().equals("")) {
            tvGroup.setText("▶ " + feed.getGroupName());
            tvGroup.setVisibility(View.VISIBLE);
        } else {
            tvGroup.setVisibility(View.GONE);
        }

        tvText.setText(feed.getPlaintext());
        Linkify.addLinks(tvText, Linkify.ALL);
        // A long press copies the post's whole text to the clipboard.
        tvText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                TextView text = (TextView) view;
                clipboard.setText(text.getText());
                Toast.makeText(getApplicationContext(), getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        if (feed.isNotice()) {
            tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            tvText.setTypeface(null, Typeface.BOLD);
        }

        GlideApp.with(this)
                .load(feed.getProfile())
                .into(profile);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.valueOf(feed.getDate()) * 1000);
        // Same unpadded format as in addComment, built from a seconds timestamp multiplied by
        // 1000.
        String formattedDate = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
        tvDate.setText(formattedDate);

        // Like and unlike are two separate buttons with exactly one visible; LikeTask and
        // UnLikeTask flip the same pair.
        if (feed.isLiked()) {
            btnLike.setVisibility(View.GONE);
            btnUnLike.setVisibility(View.VISIBLE);
        } else {
            btnLike.setVisibility(View.VISIBLE);
            btnUnLike.setVisibility(View.GONE);
        }

        // The count label is written only when at least one like exists; with zero it keeps the
        // text from the layout.
        if (feed.getLikedCount() > 0)
            btnLikedCount.setText(getString(R.string.likes, feed.getLikedCount() + ""));

        // The bookmark icon uses INVISIBLE rather than GONE, so the header layout does not shift
        // when the state toggles.
        if (feed.isFavorited())
            bookmarked.setVisibility(View.VISIBLE);
        else
            bookmarked.setVisibility(View.INVISIBLE);

        if (feed.isFavorited()) {
            btnBookmark.setVisibility(View.GONE);
            btnUnBookmark.setVisibility(View.VISIBLE);
        } else {
            btnBookmark.setVisibility(View.VISIBLE);
            btnUnBookmark.setVisibility(View.GONE);
        }

        if (feed.getImages().size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            for (int i = 0; i < feed.getImages().size(); i++) {
                final ConstraintLayout imageRow = (ConstraintLayout)inflater.inflate(R.layout.feed_image_row, null);
                ImageView thumb = imageRow.findViewById(R.id.thumb);
                Button btnThumb = imageRow.findViewById(R.id.btn_thumb);
                btnThumb.setTag(feed.getImages().get(i).getImageUrl());
                llImages.addView(imageRow);

                GlideApp.with(this)
                        .load(feed.getImages().get(i).getThumbUrl() + "?access_token=" + oauth.getAccessToken())
                        .centerCrop()
                        .into(thumb);

                btnThumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(FeedViewActivity.this, ProfileImageViewer.class);
                        i.putExtra("url", String.valueOf(view.getTag()));
                        startActivity(i);
                    }
                });
            }
        } else {
            llImages.setVisibility(View.GONE);
        }

        if (feed.getFiles().size() > 0) {
            llFiles.setVisibility(View.VISIBLE);
            for (int i = 0; i < feed.getFiles().size(); i++) {
                RelativeLayout fileRow = (RelativeLayout)inflater.inflate(R.layout.feed_file_row, null);
                TextView filename = fileRow.findViewById(R.id.filename);
                filename.setText(feed.getFiles().get(i).getFilename());
                filename.setTag(R.id.url, feed.getFiles().get(i).getDownloadUrl());
                filename.setTag(R.id.filesize, feed.getFiles().get(i).getFilesize());
                filename.setTag(R.id.filename, feed.getFiles().get(i).getFilename());
                llFiles.addView(fileRow);

                filename.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ContextCompat.checkSelfPermission(FeedViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            new DownloadFileTask().execute(String.valueOf(v.getTag(R.id.url)), String.valueOf(v.getTag(R.id.filesize)), String.valueOf(v.getTag(R.id.filename)));
                        } else {
                            requestPermission();
                        }
                    }
                });
            }
        } else {
            llFiles.setVisibility(View.GONE);
        }

        // Adds a row for each comment in feed's list, which may hold fewer entries than
        // getCommentsCount reports.
        if (feed.getCommentsCount() > 0) {
            for (int i = 0; i < feed.getComments().size(); i++) {
                addComment(feed.getComments().get(i));
            }
        }

        // With more than two comments the "view all" label shows the total, e.g. 5; with two or
        // fewer the whole row is hidden.
        if (feed.getCommentsCount() > 2) {
            btnOpenComments.setText(getString(R.string.view_all_comments, feed.getCommentsCount()));
        } else {
            openComments.setVisibility(View.GONE);
        }
    }

    /**
     * Both branches request the same permission; the answer arrives in onRequestPermissionsResult
     * under MY_PERMISSIONS_REQUEST.
     */
    public void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
        }

    }

    /**
     * Downloads an attachment into the "Quik" folder of external storage and then opens it.
     * Parameters are the URL, the expected size in bytes and the file name, in that order. Percent
     * progress goes to a horizontal progress dialog, and the result is the written file, or null
     * after an I/O failure.
     */
    class DownloadFileTask extends AsyncTask<String, Integer, File> {
        private ProgressDialog mProgressDialog;
        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(FeedViewActivity.this);
            mProgressDialog.setMessage(getString(R.string.downloading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Cancelling the dialog, as with the back key, cancels the task; the read loop checks
            // isCancelled between chunks, and AsyncTask then calls onCancelled instead of
            // onPostExecute.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected File doInBackground(String... params) {
            int count;
            File file = null;
            try {
                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();
                // The attachment is fetched with the same OAuth access token, sent as a bearer
                // Authorization header.
                conn.addRequestProperty("Authorization", "Bearer " + oauth.getAccessToken());
                conn.connect();

                File f = Environment.getExternalStorageDirectory();
                File dir = new File(f, "Quik");
                if (!dir.exists())
                    dir.mkdir();

                // getName keeps only the last path element, so "../x/report.pdf" becomes
                // "report.pdf". The canonical-path check then rejects names that still resolve
                // outside the folder; ".." resolves to the folder's parent and fails it.
                String name = new File(params[2]).getName();
                File target = new File(f + "/Quik", name);
                if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                    throw new IOException("Invalid file name: " + params[2]);

                // Split at the last dot only, so "a.b.txt" keeps "a.b" and ".txt".
                String split[] = name.split("\\.(?=[^.]*$)");

                // A name without a dot splits into one piece, so "README" keeps an empty
                // extension.
                String filename = split[0];
                String extension = "";
                if (split.length > 1) {
                    filename = split[0];
                    extension = "." + split[1];
                }

                // Append "(n)" to the name until it no longer clashes with an existing file
                file = target;
                // With "report.pdf" already present, the loop tries "report(1).pdf", then
                // "report(2).pdf", until a free name is found.
                int index = 1;
                while (file.exists()) {
                    file = new File(f + "/Quik", filename + "(" + index + ")" + extension);
                    index++;
                }

                OutputStream output = new FileOutputStream(file);

                // getContentLength returns -1 when the server sends no length, and then the size
                // passed as params[1] is used, so that parameter must hold a decimal number.
                long lengthOfFile = conn.getContentLength();
                if (lengthOfFile == -1)
                    lengthOfFile = Integer.parseInt(params[1]);

                long total = 0;

                InputStream input =  new BufferedInputStream(conn.getInputStream());
                byte data[] = new byte[1024];
                while ((count = input.read(data)) != -1 && !isCancelled()) {
                    total += count;
                    output.write(data, 0, count);

                    // Percent done from bytes so far: 512000 of 1024000 gives 50. The
                    // multiplication is done in long before dividing, so it does not overflow int.
                    publishProgress((int)((total * 100) / lengthOfFile));
                }

                output.close();
                input.close();
            } catch (MalformedURLException e) {

                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download leaves no partial file to be opened.
                if (file != null) file.delete();
                file = null;
            }

            return file;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onProgressUpdate(Integer... progress) {
            mProgressDialog.setProgress(progress[0]);
        }

        /**
         * .htm and .html files open in QuikWebViewActivity by absolute path. Any other file is
         * offered to an external viewer through a FileProvider content URI. A null file means the
         * download failed, and only the dialog is closed.
         */
        protected void onPostExecute(File file) {
            mProgressDialog.dismiss();

            if (file == null)
                return;

            if (file.getName().toLowerCase().endsWith(".htm")) {
                Intent intent = new Intent(FeedViewActivity.this, QuikWebViewActivity.class);
                intent.putExtra("filename", file.getAbsolutePath());
                startActivity(intent);
            } else if (file.getName().toLowerCase().endsWith(".html")){
                Intent intent = new Intent(FeedViewActivity.this, QuikWebViewActivity.class);
                intent.putExtra("filename", file.getAbsolutePath());
                startActivity(intent);
            } else {
                PackageManager packageManager = getPackageManager();

                // The query runs before any data is set, so it only checks that some activity
                // handles a bare ACTION_VIEW, not this particular file type.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    // .hwp and .mp3 get explicit MIME types; other files get only the URI, leaving
                    // the type to be taken from the provider.
                    if (file.getName().toLowerCase().endsWith(".hwp")) {
                        intent.setDataAndType(FileProvider.getUriForFile(FeedViewActivity.this, "com.bridarex.quik2.provider", file), "application/hwp");
                    } else if (file.getName().toLowerCase().endsWith(".mp3")) {
                        intent.setDataAndType(FileProvider.getUriForFile(FeedViewActivity.this, "com.bridarex.quik2.provider", file), "audio/*");
                    } else {
                        intent.setData(FileProvider.getUriForFile(FeedViewActivity.this, "com.bridarex.quik2.provider", file));
                        // setFlags replaces the flag set in this branch, and the addFlags call
                        // after it adds the read grant for every branch, so each viewer can read
                        // the content URI.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try  {
                        // No matching viewer for the chosen type throws ActivityNotFoundException,
                        // which is turned into the same "unsupported format" toast as an empty
                        // query.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_support_file_format), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_support_file_format), Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Loads every comment of the thread and rebuilds the comment rows from that fresh Feed. The
     * spinner is shown while it runs and the "view all" row is hidden. The result only feeds the
     * rows; the feed field and its comment list are left unchanged.
     */
    class LoadCommentsTask extends AsyncTask<Void, Void, Feed> {
        protected void onPreExecute() {
            mProgressCircle.setVisibility(View.VISIBLE);
            RelativeLayout llOpenComments = findViewById(R.id.open_comments);
            llOpenComments.setVisibility(View.GONE);
        }

        @Override
        protected Feed doInBackground(Void... voids) {
            JSONObject json = oauth.getJSONObject(String.format("https://api.company.example/v2/messages/in_thread/%s.json", feed.getThreadId()));
            return new Feed(json);
        }

        protected void onPostExecute(Feed feeds) {
            mProgressCircle.setVisibility(View.INVISIBLE);
            // The old rows are removed first so comments already shown by loadFeed are not listed
            // twice.
            llComments.removeAllViews();
            for (int i = 0; i < feeds.getComments().size(); i++) {
                addComment(feeds.getComments().get(i));
            }
        }
    }
}
