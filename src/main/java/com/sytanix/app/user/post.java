/*
 * Runs the screen where a signed-in user writes a post in a rich-text editor, attaches images and
 * sends the post to the site's JSON API as a new post, a draft or an update. Images go through
 * three steps: pick, crop into a fixed cache file, then UploadFileToServer. Based on
 * lastRequestCode, the upload result is either inserted into the HTML or recorded as the thumbnail
 * id. Publishing is a chain of Volley GET requests: create_post, then setPostThumbnail on the
 * returned id, then update_post with status publish. Unsaved work is kept in two places, the
 * "draft" SharedPreferences and title-keyed rows of DraftPostProvider, both written from onStop,
 * onDestroy, logout and back press. The static editor, currentDialog and thumbnail let static
 * helpers such as insertMedia and setThumbnail reach the live screen.
 */
package com.sytanix.app.user;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.soundcloud.android.crop.Crop;
import com.sytanix.app.DataBase.AuthorPostIDProvider;
import com.sytanix.app.DataBase.DatabaseHelper;
import com.sytanix.app.DataBase.DraftPostProvider;
import com.sytanix.app.MainActivity;
import com.sytanix.app.R;
import com.sytanix.app.VolleySingleton;
import com.sytanix.app.session.UserPrefs;
import com.sytanix.app.upload.CountingRequestBody;
import com.sytanix.app.user.media.MediaAdapter;
import com.sytanix.app.user.media.MediaItem;
import com.sytanix.app.user.profile.Profile;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import jp.wasabeef.richeditor.RichEditor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding all state for the post being composed. Because editor, currentDialog and
 * thumbnail are static, each onCreate overwrites them, so static callers always act on the most
 * recently created instance.
 */
public class post extends AppCompatActivity {
    /**
     * The dialog most recently built by showMediaLibrary or showRules. setThumbnail and the
     * dialogs' own callbacks dismiss it through this field, so it must be assigned before any of
     * them run.
     */
    static MaterialDialog currentDialog;
    /**
     * Static so that insertMedia, a static method, can write into the editor of the current
     * screen; it is assigned in onCreate before setupEditor and restoreDraft use it.
     */
    static RichEditor editor;
    // Whether the media library dialog shows a "Done" button
    public static boolean doneButtonEnabled = true;
    /**
     * Log tag for the Volley error listeners and the upload response log.
     */
    private static final String TAG = post.class.getSimpleName();
    /**
     * Holds an uploaded media id (set by UploadFileToServer or setThumbnail), a value containing
     * "http" for existing posts, or empty when no thumbnail is chosen. Empty blocks the post and
     * update actions. sendPostRequest forwards it to setPostThumbnail on updates only when it does
     * not contain "http".
     */
    static String thumbnail = "";
    EditText linkUrlInput;
    EditText linkTitleInput;
    /**
     * Session cookie taken from UserPrefs in onCreate and concatenated raw into every request URL;
     * sendPostRequest and publishPost mask it with *** before logging.
     */
    String cookie;
    /**
     * The create nonce goes with create_post requests; updateNonce goes with update_post requests,
     * including the publish step in setPostThumbnail.
     */
    String createNonce;
    String updateNonce;
    /**
     * The "status" field of the last server reply; "error" makes each response handler toast the
     * server's message and log out.
     */
    String status;
    /**
     * Set to "publish" or "draft" just before sendPostRequest; that method's response handler
     * picks its branch from this value together with isNewPost and isEditing.
     */
    String postStatus;
    /**
     * Chooser dialog shown by showMediaChooser or showThumbnailChooser; the upload buttons dismiss
     * it after starting their picker.
     */
    MaterialDialog dialog;
    EditText titleInput;
    /**
     * Hold the title and HTML after URLEncoder.encode, right before the request URL is built;
     * onBackPressed reuses encodedTitle for the raw title text.
     */
    String encodedTitle;
    String encodedContent;
    String requestUrl;
    private ProgressBar progressBar;
    private TextView percentageText;
    ArrayList<MediaItem> mediaItems;
    ListView mediaList;
    LinearLayout mediaLibLayout;
    MediaAdapter mediaAdapter;
    public CircularProgressView progressView;
    // Progress Bar Text
    TextView progressText;
    LinearLayout postSurface;
    /**
     * Chooses between the draft-update and draft-create paths in onOptionsItemSelected, and
     * between the branches of sendPostRequest's response handler.
     */
    public boolean isEditing;
    Toast currentToast;
    // For camera
    private Uri fileUri;
    private Button cameraButton;
    private Button browseButton;
    private Button existingButton;
    private Button browseThumbButton;
    private Button existingThumbButton;
    // Session
    UserPrefs session;
    String postId;
    JsonObjectRequest request;
    FloatingActionMenu fabMenu;
    FloatingActionButton categoryButton;
    FloatingActionButton tagButton;
    FloatingActionButton thumbnailButton;
    LinearLayout uploadLayout;
    LinearLayout chooseLayout;
    LinearLayout linkLayout;
    LinearLayout chooseThumbLayout;
    /**
     * Indexes pre-checked when the category dialog opens; replaced by the accepted selection, so
     * reopening the dialog shows the last choice.
     */
    Integer[] selectedCategories = new Integer[0];
    /**
     * When true, an image uploaded through the picked-image or camera path also becomes the
     * thumbnail.
     */
    Boolean setAsThumbnail = false;
    public boolean editMode = false;
    String linkUrl = "http://blogsite.example";
    String linkTitle = "Blogsite";
    String fullLinkUrl = "http://blogsite.example";
    private String capturedImagePath = null;
    /**
     * Byte length of the multipart body, measured in uploadFile before sending; it is the divisor
     * for the percentage shown during upload.
     */
    long totalSize = 0L;
    JSONObject uploadResponse = null;
    /**
     * Comma-separated strings built by the tag and category dialogs. The post, update and draft
     * actions put their URL-encoded form into the URL and leave the fields as they are.
     */
    String tags = "";
    String categories = "";
    String shortcode = null;
    String imageUrl = "";
    /**
     * Selects which menu item stays visible (post or update) and which response branch
     * sendPostRequest takes.
     */
    boolean isNewPost = true;
    /**
     * The request code of the last successful pick, crop or camera result. UploadFileToServer
     * reads it to choose both the file to send and what to do with the reply, so it must be set
     * before the task executes.
     */
    int lastRequestCode = -1;
    /**
     * Set as soon as post, update or draft is chosen, and cleared again when nothing was sent, the
     * request failed or the form is emptied. While it is set, onStop and onDestroy keep no draft;
     * onResume clears the prefs draft only while this is false.
     */
    public boolean postActionTaken = false;
    /**
     * True when restoreDraft found a saved draft, or when the launching intent carries "draft";
     * either one stops onCreate from showing the rules dialog.
     */
    boolean draftLoaded = false;
    /**
     * Filled by findExistingDraft: whether a stored draft has the current title, and that row's
     * _id. saveDraft uses them to pick insert or update.
     */
    private boolean draftExists = false;
    int draftId = 0;
    // Request codes for picking and cropping images
    int pickContentImageRequest = 2;
    int cropContentImageRequest = 22;
    int pickImageRequest = 1;
    int cropImageRequest = 11;
    int pickThumbnailRequest = 5;
    int cropThumbnailRequest = 6;

    /**
     * Binds the adapter to mediaItems. loadMedia adds to that same list and calls
     * notifyDataSetChanged, so this must run before loadMedia.
     */
    private void setupMediaList() {
        mediaItems = new ArrayList<>();
        mediaAdapter = new MediaAdapter(this, R.layout.media, R.id.mediatitle, mediaItems);
        mediaList.setAdapter(mediaAdapter);
    }

    /**
     * Every button checks storage permission first. When permission is missing,
     * checkStoragePermission has already raised the system request and the toast is shown; the
     * user has to tap again after granting.
     */
    private void setupUploadButtons() {
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (post.this.checkStoragePermission()) {
                    post.this.captureImage();
                    post.this.dialog.dismiss();
                } else {
                    Toast.makeText(post.this,
                            "Please grant permssion or \n visit blogsite.example from browser for creating post",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (post.this.checkStoragePermission()) {
                    post.this.pickImage();
                    post.this.dialog.dismiss();
                } else {
                    Toast.makeText(post.this,
                            "Please grant permssion or \n visit blogsite.example from browser for creating post",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        existingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (post.this.checkStoragePermission()) {
                    // The "existing" path shows the library with a Done button; the thumbnail
                    // variant below sets this flag to false, so the dialog is closed by
                    // setThumbnail instead. The flag must be set before showMediaLibrary reads it.
                    post.doneButtonEnabled = true;
                    post.this.showMediaLibrary();
                    post.this.dialog.dismiss();
                } else {
                    Toast.makeText(post.this,
                            "Please grant permssion or \n visit blogsite.example from browser for creating post",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        browseThumbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (post.this.checkStoragePermission()) {
                    post.this.pickThumbnail();
                    post.this.dialog.dismiss();
                } else {
                    Toast.makeText(post.this,
                            "Please grant permssion or \n visit blogsite.example from browser for creating post",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        existingThumbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (post.this.checkStoragePermission()) {
                    post.doneButtonEnabled = false;
                    post.this.showMediaLibrary();
                    post.this.dialog.dismiss();
                } else {
                    Toast.makeText(post.this,
                            "Please grant permssion or \n visit blogsite.example from browser for creating post",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Saves unsaved work as a draft, logs the user out and opens the login screen
    private void logout() {
        // A failed request leaves its post unsent, so onStop and onDestroy keep it too.
        postActionTaken = false;
        // Keeps the unfinished post in both the prefs draft (read back by restoreDraft) and
        // DraftPostProvider before the session is dropped.
        if (!postActionTaken && !titleInput.getText().toString().isEmpty() || !editor.getHtml().isEmpty()
                || !categories.isEmpty() || !tags.isEmpty() || !thumbnail.isEmpty()) {
            savePrefsDraft();
            saveDraft(titleInput.getText().toString(), editor.getHtml(), thumbnail, categories, tags);
        }
        // The saves above must come first, because logging out and finishing end this screen's
        // state.
        session.clearSession();
        startActivity(new Intent(this, Login.class));
        finish();
    }

    /**
     * Starts the camera with the "output" extra pointing at a new file. The result arrives as
     * request code 100, where onActivityResult reads fileUri. If getOutputMediaFile returns null,
     * Uri.fromFile throws, and the catch shows the error as a toast.
     */
    private void captureImage() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            fileUri = getOutputMediaFileUri(1);
            Log.d("filepath", fileUri.toString());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the upload overlay; bringToFront keeps it drawn above the editor while
     * UploadFileToServer runs.
     */
    private void showUploadProgress() {
        uploadLayout.setVisibility(View.VISIBLE);
        uploadLayout.bringToFront();
    }

    /**
     * showMediaChooser and showThumbnailChooser both store their dialog in the same field, so the
     * upload buttons dismiss whichever of the two was opened last.
     */
    private void showMediaChooser() {
        chooseLayout.setVisibility(View.VISIBLE);
        dialog = new MaterialDialog.Builder(this).customView(chooseLayout, false).build();
        dialog.show();
    }

    private void showThumbnailChooser() {
        chooseThumbLayout.setVisibility(View.VISIBLE);
        dialog = new MaterialDialog.Builder(this).customView(chooseThumbLayout, false).build();
        dialog.show();
    }

    private void setupEditor() {
        editor.setEditorFontSize(20);
        editor.setBackgroundColor(Color.parseColor("#fcfcfc"));
        editor.setPadding(10, 10, 10, 10);
        editor.setPlaceholder("Content..");
        // Any typing closes the floating action menu, which the post and update checks may have
        // opened.
        editor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                post.this.fabMenu.close(true);
            }
        });
        findViewById(R.id.action_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.undo();
            }
        });
        findViewById(R.id.action_redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.redo();
            }
        });
        findViewById(R.id.action_bold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setBold();
            }
        });
        findViewById(R.id.action_italic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setItalic();
            }
        });
        findViewById(R.id.action_subscript).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setSubscript();
            }
        });
        findViewById(R.id.action_superscript).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setSuperscript();
            }
        });
        findViewById(R.id.action_strikethrough).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setStrikeThrough();
            }
        });
        findViewById(R.id.action_underline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setUnderline();
            }
        });
        findViewById(R.id.action_heading1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setHeading(1);
            }
        });
        findViewById(R.id.action_heading2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setHeading(2);
            }
        });
        findViewById(R.id.action_heading3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setHeading(3);
            }
        });
        findViewById(R.id.action_heading4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setHeading(4);
            }
        });
        findViewById(R.id.action_heading5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setHeading(5);
            }
        });
        findViewById(R.id.action_heading6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setHeading(6);
            }
        });
        // Each of the two color listeners keeps its own isChanged flag, starting at false. The
        // first tap sets red and the second sets black, so taps alternate.
        findViewById(R.id.action_txt_color).setOnClickListener(new View.OnClickListener() {
            private boolean isChanged;

            @Override
            public void onClick(View view) {
                post.editor.setTextColor(isChanged ? Color.BLACK : Color.RED);
                isChanged = !isChanged;
            }
        });
        findViewById(R.id.action_bg_color).setOnClickListener(new View.OnClickListener() {
            private boolean isChanged;

            @Override
            public void onClick(View view) {
                // Alternates between a yellow highlight and no highlight, the same way as the text
                // color toggle.
                post.editor.setTextBackgroundColor(isChanged ? Color.TRANSPARENT : Color.YELLOW);
                isChanged = !isChanged;
            }
        });
        findViewById(R.id.action_indent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setIndent();
            }
        });
        findViewById(R.id.action_outdent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setOutdent();
            }
        });
        findViewById(R.id.action_align_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setAlignLeft();
            }
        });
        findViewById(R.id.action_align_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setAlignCenter();
            }
        });
        findViewById(R.id.action_align_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setAlignRight();
            }
        });
        findViewById(R.id.action_blockquote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setBlockquote();
            }
        });
        findViewById(R.id.action_insert_bullets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setBullets();
            }
        });
        findViewById(R.id.action_insert_numbers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.setNumbers();
            }
        });
        // Starts the content-image path: pick under code 2, crop under 22, upload, then
        // insertImage with the returned full URL.
        findViewById(R.id.action_insert_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.this.pickContentImage();
            }
        });
        // Opens the link dialog, which inserts the link only when Done is pressed.
        findViewById(R.id.action_insert_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.this.showLinkDialog();
            }
        });
        findViewById(R.id.action_insert_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.editor.insertTodo();
            }
        });
    }

    // Looks for a stored draft with the current title
    private void findExistingDraft() {
        // Reads every draft row's title and _id, then compares each title with the current title.
        // If several rows match, the last one wins. Any exception, such as a null cursor, sets
        // draftExists to false, which sends saveDraft down the insert path.
        try {
            Cursor cursor = getContentResolver().query(DraftPostProvider.CONTENT_URI, null, null, null, null);
            ArrayList<String> titles = new ArrayList<>();
            ArrayList<Integer> ids = new ArrayList<>();
            int count;
            if (cursor.moveToFirst()) {
                count = 0;
                while (!cursor.isAfterLast()) {
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    titles.add(title);
                    cursor.moveToNext();
                    count++;
                }
            } else {
                count = 0;
            }
            // count equals the number of rows read, so titles and ids line up index for index.
            for (int i = 0; i < count; i++) {
                if (titleInput.getText().toString().equals(titles.get(i))) {
                    draftExists = true;
                    draftId = ids.get(i);
                }
            }
        } catch (Exception e) {
            draftExists = false;
        }
    }

    private void showLinkDialog() {
        linkLayout.setVisibility(View.VISIBLE);
        new MaterialDialog.Builder(this).customView(linkLayout, false).positiveText("Done")
                .onAny(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction action) {
                if (action == DialogAction.POSITIVE) {
                    post.this.linkUrl = post.this.linkUrlInput.getText().toString();
                    post.this.linkTitle = post.this.linkTitleInput.getText().toString();
                    if (post.this.linkUrl.startsWith("http://") || post.this.linkUrl.startsWith("https://")) {
                        post.this.fullLinkUrl = post.this.linkUrl;
                    } else {
                        post.this.fullLinkUrl = "http://" + post.this.linkUrl;
                    }
                    Log.d("furl", post.this.linkUrl + "\n" + post.this.fullLinkUrl);
                    post.editor.insertLink(post.this.fullLinkUrl, post.this.linkTitle);
                }
            }
        }).build().show();
    }

    /**
     * Returns a value from min to max inclusive. For 25 and 850, nextInt(826) yields 0 to 825, and
     * adding 25 gives 25 to 850.
     */
    public static int randomInt(int min, int max) {
        return new Random().nextInt(max - min + 1) + min;
    }

    /**
     * hideUpdateItem and hidePostItem are called from onPrepareOptionsMenu, so one of post or
     * update is always hidden depending on isNewPost.
     */
    private void hideUpdateItem(Menu menu) {
        menu.findItem(R.id.update).setVisible(false);
    }

    /**
     * Adds media HTML to the end of the document. When the editor is empty no leading break is
     * added, so the first item is not preceded by a blank line.
     */
    public static void insertMedia(String mediaHtml) {
        Log.d("clicked", mediaHtml);
        if (!editor.getHtml().isEmpty()) {
            editor.setHtml(editor.getHtml() + "</br>" + mediaHtml + "</br>");
        } else {
            editor.setHtml(mediaHtml + "</br>");
        }
    }

    /**
     * Second step of publishing a new post: a GET (method 0) attaches the thumbnail to newPostId.
     * On success it calls publishPost on that same id with status publish; a server error or a
     * network error logs the user out. An update of an existing post only attaches the thumbnail:
     * its status is the one the update sent, and that branch has opened Profile already.
     */
    private void setPostThumbnail(String url, final String newPostId) {
        postSurface.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "onResponse: " + response);
                try {
                    post.this.status = response.getString("status");
                    if (post.this.status.equals("error")) {
                        Toast.makeText(post.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                        post.this.logout();
                    } else if (post.this.isNewPost) {
                        post.this.publishPost("https://blogsite.example/apixyzv1/posts/update_post/?id=" + newPostId
                                + "&cookie=" + post.this.cookie + "&nonce=" + post.this.updateNonce
                                + "&status=publish");
                    }
                    // The progress view stays up after success because publishPost takes over the
                    // screen and later opens Profile.
                    post.this.postSurface.setVisibility(View.GONE);
                    post.this.progressView.setVisibility(View.VISIBLE);
                    post.this.progressText.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(post.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(post.TAG, "Error: " + error.getMessage());
                Toast.makeText(post.this, "Something went wrong.. Login again", Toast.LENGTH_SHORT).show();
                post.this.logout();
            }
        });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    private void hidePostItem(Menu menu) {
        menu.findItem(R.id.post).setVisible(false);
    }

    /**
     * Static entry for picking an existing image as thumbnail. It stores the id and closes the
     * media library through currentDialog, so it only works while that dialog field is set.
     */
    public static void setThumbnail(String thumbnailId) {
        thumbnail = thumbnailId;
        Log.d("thumb", thumbnail);
        currentDialog.dismiss();
    }

    /**
     * Fetches the user's media list and adds one MediaItem per entry, using a fixed placeholder
     * image when an entry has no thumbnail. A JSON error is shown as a toast; a network error is
     * only logged.
     */
    private void loadMedia(String url) {
        request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray jsonArray = new JSONObject(response.toString()).getJSONArray("media");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject mediaObject = (JSONObject) jsonArray.get(i);
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.setId(mediaObject.getString("id"));
                        mediaItem.setTitle(mediaObject.getString("shortcode"));
                        if (mediaObject.has("thumbnail")) {
                            mediaItem.setImageUrl(mediaObject.get("thumbnail").toString());
                        } else {
                            mediaItem.setImageUrl("http://blogsite.example/wp-content/uploads/2016/12/22/logo-150x150.png");
                        }
                        post.this.mediaItems.add(mediaItem);
                    }
                    post.this.mediaAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(post.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(post.TAG, "Error: " + error.getMessage());
            }
        });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    // Creates a timestamped file for a captured image (1) or video (2)
    private static File getOutputMediaFile(int type) {
        File mediaFile = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Android File Upload");
        // Returns null when the directory is missing and cannot be created, or when type is
        // neither 1 nor 2. Otherwise the name is IMG_ or VID_ followed by the local time in
        // yyyyMMdd_HHmmss form.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d(TAG, "Oops! Failed create Android File Upload directory");
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            if (type == 1) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            } else if (type == 2) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            }
        }
        return mediaFile;
    }

    /**
     * Cancels the toast still on screen, so repeated rejections, such as picking a third category
     * several times, don't queue up one after another.
     */
    private void showCurrentToast(String msg) {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
        currentToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        currentToast.show();
    }

    /**
     * Sends create_post or update_post and routes the reply. A new post being published goes on to
     * setPostThumbnail; an update of an existing post opens Profile; a new draft opens update_post
     * and Profile. The form is hidden behind the progress view while the request runs.
     */
    private void sendPostRequest(String url) {
        Log.d("posturl", url.replace(cookie, "***"));
        hideKeyboard();
        postSurface.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "onResponse: " + response);
                try {
                    post.this.status = response.getString("status");
                    // New post being published: the returned id is recorded in
                    // AuthorPostIDProvider before the thumbnail step, so the id is stored even if
                    // later steps fail.
                    if (post.this.isNewPost && post.this.postStatus.equals("publish")) {
                        if (post.this.status.equals("error")) {
                            Toast.makeText(post.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                            post.this.logout();
                        } else {
                            String newPostId = response.getJSONObject("post").getString("id");
                            ContentValues values = new ContentValues();
                            values.put("postid", newPostId);
                            post.this.getContentResolver().insert(AuthorPostIDProvider.CONTENT_URI, values);
                            post.this.setPostThumbnail("https://blogsite.example/apixyzv1/tmedia/setPostThumbnail/?cookie="
                                    + post.this.cookie + "&post_id=" + newPostId + "&thumbnail_id=" + post.thumbnail,
                                    newPostId);
                            // The thumbnail and publish steps keep the form hidden until Profile opens.
                            return;
                        }
                    } else if (!post.this.isNewPost && post.this.postStatus.equals("publish")
                            || post.this.isEditing && !post.this.isNewPost) {
                        if (post.this.status.equals("error")) {
                            Toast.makeText(post.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                            post.this.logout();
                        } else {
                            Log.d("update post response", response.toString());
                            // Only a media id is sent; a value containing "http" is treated as an
                            // image the post already has.
                            if (!post.thumbnail.contains("http") && !post.thumbnail.isEmpty()) {
                                post.this.setPostThumbnail("https://blogsite.example/apixyzv1/tmedia/setPostThumbnail/?cookie="
                                        + post.this.cookie + "&post_id=" + post.this.postId + "&thumbnail_id="
                                        + post.thumbnail, post.this.postId);
                            }
                            post.this.clearPost();
                            if (post.this.postStatus.equals("draft") && post.this.isEditing) {
                                Toast.makeText(post.this, "Post draft updated", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(post.this, Profile.class);
                                intent.putExtra("draft", true);
                                post.this.startActivity(intent);
                                post.this.clearSavedDraft();
                                post.this.finish();
                            } else {
                                Toast.makeText(post.this, "Post updated", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(post.this, Profile.class);
                                post.this.startActivity(intent);
                                post.this.clearSavedDraft();
                                post.this.finish();
                            }
                        }
                    } else if (post.this.postStatus.equals("draft") && !post.this.isEditing) {
                        if (post.this.status.equals("error")) {
                            Toast.makeText(post.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                            post.this.logout();
                        } else {
                            String newPostId = response.getJSONObject("post").getString("id");
                            Intent intent = new Intent(post.this, update_post.class);
                            intent.putExtra("postID", newPostId);
                            post.this.startActivity(intent);
                            Toast.makeText(post.this, "Post Draft Saved", Toast.LENGTH_SHORT).show();
                            Intent profileIntent = new Intent(post.this, Profile.class);
                            profileIntent.putExtra("draft", true);
                            post.this.startActivity(profileIntent);
                            post.this.clearPost();
                        }
                    }
                    // Reached after every handled reply but a new post's hand-over to the thumbnail
                    // step, so the form comes back unless an earlier branch finished the activity.
                    post.this.progressView.setVisibility(View.GONE);
                    post.this.progressText.setVisibility(View.GONE);
                    post.this.postSurface.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(post.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(post.TAG, "Error: " + error.getMessage());
                Toast.makeText(post.this, "Something went wrong.. Login again", Toast.LENGTH_SHORT).show();
                post.this.logout();
            }
        });
        // If queueing fails, the user is sent to Profile and this screen closes, so no progress
        // view is left hanging.
        try {
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
        } catch (Exception e) {
            postActionTaken = false;
            Toast.makeText(this, "Unable to publish post now", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, Profile.class));
            finish();
        }
        // Reports a 60000 ms, that is one minute, timeout to Volley for this request, and no retry:
        // the first failure goes to the error listener.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 60000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
    }

    /**
     * Final publishing step, reached only from setPostThumbnail. On success it empties the title,
     * editor, tags, thumbnail and categories, then opens Profile with an extra that depends on the
     * status the server reports.
     */
    private void publishPost(String url) {
        Log.d("updateposturl", url.replace(cookie, "***"));
        postSurface.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("response", "onResponse: " + response);
                try {
                    post.this.status = response.getString("status");
                    if (post.this.status.equals("error")) {
                        Toast.makeText(post.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                        post.this.logout();
                    } else {
                        String newStatus = response.getJSONObject("post").getString("status");
                        // With these fields emptied, the draft checks in onStop and onDestroy find
                        // less to store once Profile takes over.
                        post.this.titleInput.setText("");
                        post.editor.setHtml(null);
                        post.this.tags = "";
                        post.thumbnail = "";
                        post.this.categories = "";
                        // "publish" opens Profile plainly, "draft" passes draft=true and "pending"
                        // passes pending=true; any other status opens nothing.
                        if (newStatus.equals("publish")) {
                            if (!post.this.isEditing) {
                                Toast.makeText(post.this, "Post published", Toast.LENGTH_SHORT).show();
                            }
                            Intent intent = new Intent(post.this, Profile.class);
                            post.this.startActivity(intent);
                        } else if (newStatus.equals("draft")) {
                            Toast.makeText(post.this, "Post drafted..", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(post.this, Profile.class);
                            intent.putExtra("draft", true);
                            post.this.startActivity(intent);
                        } else if (newStatus.equals("pending")) {
                            Toast.makeText(post.this, "Post is pending for review..", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(post.this, Profile.class);
                            intent.putExtra("pending", true);
                            post.this.startActivity(intent);
                        }
                    }
                    post.this.postSurface.setVisibility(View.GONE);
                    post.this.progressView.setVisibility(View.VISIBLE);
                    post.this.progressText.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(post.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(post.TAG, "Error: " + error.getMessage());
                Toast.makeText(post.this, "Something went wrong.. Login again", Toast.LENGTH_SHORT).show();
                post.this.logout();
            }
        });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    // Inserts or updates the local draft with the given title
    public void saveDraft(String title, String content, String thumbnailId, String categoryList, String tagList) {
        // Must run first: it sets draftExists and draftId for the current title, and the selection
        // below is built from that id.
        findExistingDraft();
        String selection = "_id=" + draftId;
        getContentResolver().query(DraftPostProvider.CONTENT_URI, DatabaseHelper.draftColumns, selection, null, null)
                .moveToFirst();
        if (!draftExists) {
            // Column mapping used by this table: the HTML content goes into "postid" and the
            // thumbnail into "url". Any code reading DraftPostProvider has to use the same
            // mapping.
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("postid", content);
            values.put("url", thumbnailId);
            values.put("tags", tagList);
            values.put("categories", categoryList);
            getContentResolver().insert(DraftPostProvider.CONTENT_URI, values);
        } else {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("postid", content);
            values.put("url", thumbnailId);
            values.put("tags", tagList);
            values.put("categories", categoryList);
            getContentResolver().update(DraftPostProvider.CONTENT_URI, values, selection, null);
            // Reset so that the next save searches by title again instead of reusing this result.
            draftExists = false;
        }
    }

    /**
     * Wraps getOutputMediaFile for the camera intent; type 1 gives a .jpg file.
     */
    public Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Refills the form from the "draft" prefs only when savePrefsDraft has set "anyAction". After
     * recovering anything non-empty it clears the prefs, so the same draft is not recovered twice.
     * Intent extras read later in onCreate override these values.
     */
    public void restoreDraft() {
        SharedPreferences sharedPreferences = getSharedPreferences("draft", MODE_PRIVATE);
        draftLoaded = sharedPreferences.getBoolean("anyAction", false);
        if (draftLoaded) {
            titleInput.setText(sharedPreferences.getString("title", ""));
            editor.setHtml(sharedPreferences.getString("content", ""));
            thumbnail = sharedPreferences.getString("thumbnail", "");
            tags = sharedPreferences.getString("tag", "");
            categories = sharedPreferences.getString("categories", "");
            if (!titleInput.getText().toString().isEmpty() || !editor.getHtml().isEmpty() || !categories.isEmpty()
                    || !tags.isEmpty() || !thumbnail.isEmpty()) {
                Toast.makeText(this, "Last post recovered", Toast.LENGTH_SHORT).show();
                clearSavedDraft();
            }
        }
    }

    /**
     * Multi-choice list from R.array.items, pre-checked from selectedCategories.
     * alwaysCallMultiChoiceCallback runs the callback on every tap, and returning false makes the
     * dialog reject a third check.
     */
    public void showCategoryDialog() {
        new MaterialDialog.Builder(this).title("Categories").items(R.array.items)
                .itemsCallbackMultiChoice(selectedCategories, new MaterialDialog.ListCallbackMultiChoice() {
            @Override
            public boolean onSelection(MaterialDialog materialDialog, Integer[] which, CharSequence[] text) {
                boolean allowed;
                // A selection of up to two is accepted; a third check is refused with a toast and
                // leaves categories and selectedCategories as they were.
                if (which.length <= 2) {
                    allowed = true;
                } else {
                    allowed = false;
                }
                if (!allowed) {
                    post.this.showCurrentToast("Only 2 categories allowed");
                } else {
                    // Rebuilt from the checked labels with a comma before every label after the
                    // first, so checking items "A" and "B" gives "A,B".
                    post.this.categories = "";
                    for (int i = 0; i < which.length; i++) {
                        if (i > 0 && i < which.length) {
                            post.this.categories = post.this.categories + ",";
                        }
                        post.this.categories = post.this.categories + text[i];
                    }
                    post.this.selectedCategories = which;
                }
                return allowed;
            }
        }).positiveText("Choose").alwaysCallMultiChoiceCallback().show();
    }

    /**
     * The hint shows the expected comma-separated form. Whatever is typed replaces tags entirely,
     * so an empty input clears them.
     */
    void showTagDialog() {
        new MaterialDialog.Builder(this).content("Add tag").inputType(InputType.TYPE_CLASS_TEXT).positiveText("Add")
                .input("gp free net,robi free net", "", new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog materialDialog, CharSequence input) {
                post.this.tags = input.toString();
            }
        }).show();
    }

    /**
     * Creates a new server-side draft with create_post. The title, content, categories and tags
     * are URL-encoded into the URL. The response goes through sendPostRequest's draft branch.
     */
    public void saveAsDraft() {
        encodedTitle = titleInput.getText().toString();
        encodedTitle = URLEncoder.encode(encodedTitle);
        encodedContent = editor.getHtml();
        Log.d("content", encodedContent);
        encodedContent = URLEncoder.encode(encodedContent);
        postStatus = "draft";
        progressText.setText("Saving post as draft");
        requestUrl = "https://blogsite.example/apixyzv1/posts/create_post/?nonce=" + createNonce + "&cookie=" + cookie
                + "&title=" + encodedTitle + "&content=" + encodedContent + "&status=" + postStatus + "&categories="
                + URLEncoder.encode(categories) + "&tags=" + URLEncoder.encode(tags);
        sendPostRequest(requestUrl);
    }

    /**
     * Hides the soft keyboard only when a view has focus; it asks the input method
     * service.
     */
    public void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == pickThumbnailRequest && resultCode == RESULT_OK) {
            this.lastRequestCode = requestCode;
            Log.d("request", "featured" + this.lastRequestCode);
            Uri source = data.getData();
            Log.d("cropuri select", source.toString());
            // These fixed cache names (cropped.png, pickedhtml.png, picked.png) must match the
            // names uploadFile opens for each crop code.
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped.png"));
            Log.d("cropuri desti", destination.toString());
            // Thumbnails are cropped square; content and inline images keep a free aspect ratio.
            Crop.of(source, destination).asSquare().start(this, cropThumbnailRequest);
        }
        if (requestCode == cropThumbnailRequest && resultCode == RESULT_OK) {
            this.lastRequestCode = requestCode;
            uploadLayout.setVisibility(View.VISIBLE);
            showUploadProgress();
            new UploadFileToServer().execute();
        }
        if (requestCode == pickContentImageRequest && resultCode == RESULT_OK) {
            this.lastRequestCode = requestCode;
            Log.d("request", "featured" + this.lastRequestCode);
            Uri source = data.getData();
            Log.d("cropuri select", source.toString());
            Uri destination = Uri.fromFile(new File(getCacheDir(), "pickedhtml.png"));
            Log.d("cropuri desti", destination.toString());
            Crop.of(source, destination).start(this, cropContentImageRequest);
        }
        if (requestCode == cropContentImageRequest && resultCode == RESULT_OK) {
            this.lastRequestCode = requestCode;
            new UploadFileToServer().execute();
        }
        if (requestCode == pickImageRequest && resultCode == RESULT_OK) {
            this.lastRequestCode = requestCode;
            Log.d("request", "featured" + this.lastRequestCode);
            Uri source = data.getData();
            Log.d("cropuri select", source.toString());
            Uri destination = Uri.fromFile(new File(getCacheDir(), "picked.png"));
            Log.d("cropuri desti", destination.toString());
            Crop.of(source, destination).start(this, cropImageRequest);
        }
        if (requestCode == cropImageRequest && resultCode == RESULT_OK) {
            this.lastRequestCode = requestCode;
            showUploadProgress();
            new UploadFileToServer().execute();
        }
        // Camera result: the file the camera wrote is at fileUri, so its path becomes the upload
        // source. Cancel and failure only show a toast.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                this.lastRequestCode = requestCode;
                capturedImagePath = fileUri.getPath();
                showUploadProgress();
                new UploadFileToServer().execute();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "User cancelled image capture", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 200 && resultCode != RESULT_OK) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "User cancelled video recording", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Sorry! Failed to record video", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // If anything is worth keeping, a database draft is saved immediately and the Save/Discard
        // dialog decides the rest. Back navigation completes only through Discard, which finishes
        // the activity.
        encodedTitle = titleInput.getText().toString();
        if (isNewPost && !encodedTitle.isEmpty() || !editor.getHtml().isEmpty() || !tags.isEmpty()
                || !thumbnail.isEmpty() || !categories.isEmpty()) {
            showUnsavedDialog();
            saveDraft(titleInput.getText().toString(), editor.getHtml(), thumbnail, categories, tags);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_post);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        session = new UserPrefs(getApplicationContext());
        setTitle("New Post");
        uploadLayout = (LinearLayout) findViewById(R.id.upload);
        chooseLayout = (LinearLayout) findViewById(R.id.chhose);
        linkLayout = (LinearLayout) findViewById(R.id.url);
        chooseThumbLayout = (LinearLayout) findViewById(R.id.chooseThumb);
        linkUrlInput = (EditText) findViewById(R.id.urlLink);
        linkTitleInput = (EditText) findViewById(R.id.urlTitle);
        linkUrlInput.setText("http://");
        linkUrlInput.requestFocus();
        cameraButton = (Button) findViewById(R.id.camera);
        browseButton = (Button) findViewById(R.id.browse);
        existingButton = (Button) findViewById(R.id.existing);
        browseThumbButton = (Button) findViewById(R.id.browsethumb);
        existingThumbButton = (Button) findViewById(R.id.existingthumb);
        // Asks for storage permission up front, so the upload buttons later find it already
        // granted.
        checkStoragePermission();
        setupUploadButtons();
        fabMenu = (FloatingActionMenu) findViewById(R.id.material_design_android_floating_action_menu);
        categoryButton = (FloatingActionButton) findViewById(R.id.selectCategorie);
        tagButton = (FloatingActionButton) findViewById(R.id.addTag);
        thumbnailButton = (FloatingActionButton) findViewById(R.id.thumbNail);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.this.showCategoryDialog();
                post.this.fabMenu.close(true);
            }
        });
        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.this.showTagDialog();
                post.this.fabMenu.close(true);
            }
        });
        thumbnailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.this.showThumbnailChooser();
                post.this.fabMenu.close(true);
            }
        });
        titleInput = (EditText) findViewById(R.id.posttitle);
        percentageText = (TextView) findViewById(R.id.txtPercentage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        editor = (RichEditor) findViewById(R.id.editor);
        editor.setHtml("");
        setupEditor();
        cookie = session.getCookie();
        // Replaces each "1o7" in the stored cookie with %7C, the percent-encoded form of "|",
        // before the cookie is placed in URLs.
        cookie = cookie.replace("1o7", "%7C");
        createNonce = session.getPostCreateNonce();
        updateNonce = session.getPostUpdateNonce();
        mediaLibLayout = (LinearLayout) findViewById(R.id.mediaLib);
        mediaList = (ListView) findViewById(R.id.mediaList);
        View emptyView = findViewById(R.id.reloadmedia);
        // The reload icon doubles as the empty view, so it shows only when the media list has no
        // items.
        mediaList.setEmptyView(emptyView);
        ImageView reloadButton = (ImageView) findViewById(R.id.reloadmedia);
        setupMediaList();
        // The random parameter keeps the media list from being served from cache
        loadMedia("https://blogsite.example/apixyzv1/tmedia/getAllMedia/?cookie=" + cookie + "&r=" + randomInt(25, 850));
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.this.loadMedia("https://blogsite.example/apixyzv1/tmedia/getAllMedia/?cookie=" + post.this.cookie
                        + "&r=" + post.randomInt(25, 850));
            }
        });
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressText = (TextView) findViewById(R.id.progressText);
        postSurface = (LinearLayout) findViewById(R.id.postSurface);
        restoreDraft();
        Intent intent = getIntent();
        // A "draft" extra counts only when a title extra is present; it marks the post as loaded
        // and suppresses the rules dialog.
        if (intent.getStringExtra("title") != null) {
            titleInput.setText(intent.getStringExtra("title"));
            draftLoaded = intent.getBooleanExtra("draft", false);
        }
        if (intent.getStringExtra("content") != null) {
            editor.setHtml(intent.getStringExtra("content"));
        }
        if (intent.getStringExtra("thumb") != null) {
            thumbnail = intent.getStringExtra("thumb");
        }
        if (intent.getStringExtra("tag") != null) {
            tags = intent.getStringExtra("tag");
        }
        if (intent.getStringExtra("cat") != null) {
            categories = intent.getStringExtra("cat");
        }
        if (isNewPost && !draftLoaded) {
            showRules();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.post, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same saving rule as onStop. When there is nothing to keep, the prefs draft is cleared
        // instead.
        if (!postActionTaken && (!titleInput.getText().toString().isEmpty() || !editor.getHtml().isEmpty()
                || !categories.isEmpty() || !tags.isEmpty() || !thumbnail.isEmpty())) {
            savePrefsDraft();
            saveDraft(titleInput.getText().toString(), editor.getHtml(), thumbnail, categories, tags);
        } else {
            clearSavedDraft();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clear:
                showClearDialog();
                break;
            case R.id.draft:
                postActionTaken = true;
                // Editing an existing post updates it in place as a draft through update_post with
                // this postId; otherwise saveAsDraft creates a new one. The break inside the if
                // keeps the two paths apart.
                if (isEditing) {
                    encodedTitle = titleInput.getText().toString();
                    encodedTitle = URLEncoder.encode(encodedTitle);
                    encodedContent = editor.getHtml();
                    Log.d("content", encodedContent);
                    encodedContent = URLEncoder.encode(encodedContent);
                    postStatus = "draft";
                    requestUrl = "https://blogsite.example/apixyzv1/posts/update_post/?id=" + postId + "&nonce="
                            + updateNonce + "&cookie=" + cookie + "&title=" + encodedTitle + "&content="
                            + encodedContent + "&status=" + postStatus + "&categories=" + URLEncoder.encode(categories)
                            + "&tags=" + URLEncoder.encode(tags);
                    Log.d("update post", requestUrl.replace(cookie, "***"));
                    progressText.setText("Updating draft");
                    sendPostRequest(requestUrl);
                    break;
                }
                saveAsDraft();
                break;
            case R.id.draftlist:
                startActivity(new Intent(this, DraftPosts.class));
                break;
            case R.id.media:
                showMediaChooser();
                break;
            case R.id.post:
                {
                    postActionTaken = true;
                    // Publishing requires all five parts: title, content, tags, thumbnail and
                    // categories. If any is empty, nothing is sent and the checks below point at
                    // what is missing.
                    if (!titleInput.getText().toString().isEmpty() && !editor.getHtml().isEmpty() && !tags.isEmpty()
                            && !thumbnail.isEmpty() && !categories.isEmpty()) {
                        encodedTitle = titleInput.getText().toString();
                        encodedTitle = URLEncoder.encode(encodedTitle);
                        encodedContent = editor.getHtml();
                        Log.d("content", encodedContent);
                        encodedContent = URLEncoder.encode(encodedContent);
                        // The footer is encoded separately and appended after the content was
                        // encoded, so the body is still a single valid URL-encoded value.
                        encodedContent = encodedContent + URLEncoder.encode(
                                "\n<b>Posted from: <a href=\"http://blogsite.example/app\">Blogsite Android App</a> </b>\n");
                        postStatus = "publish";
                        requestUrl = "https://blogsite.example/apixyzv1/posts/create_post/?nonce=" + createNonce
                                + "&cookie=" + cookie + "&title=" + encodedTitle + "&content=" + encodedContent
                                + "&status=" + postStatus + "&categories=" + URLEncoder.encode(categories)
                                + "&tags=" + URLEncoder.encode(tags);
                        Log.d("create post", requestUrl.replace(cookie, "***"));
                        progressText.setText("Adding new post");
                        sendPostRequest(requestUrl);
                        break;
                    }
                    Log.d("create post", "false");
                    // Nothing was sent, so the post is still kept when the screen stops.
                    postActionTaken = false;
                    if (!titleInput.getText().toString().isEmpty()) {
                        encodedTitle = titleInput.getText().toString();
                    } else {
                        titleInput.setError("Add a title");
                    }
                    if (!editor.getHtml().isEmpty()) {
                        encodedContent = editor.getHtml();
                    } else {
                        // Shows the empty editor as an error: placeholder text, a heading style
                        // and red text.
                        editor.setPlaceholder("Add content");
                        editor.setHeading(1);
                        editor.setTextColor(Color.RED);
                    }
                    if (tags.isEmpty()) {
                        Toast.makeText(this, "Add tag", Toast.LENGTH_SHORT).show();
                        // Opening the action menu exposes the tag, thumbnail and category buttons
                        // needed to fill the gaps.
                        fabMenu.open(true);
                    }
                    if (thumbnail.isEmpty()) {
                        Toast.makeText(this, "Add thumbnail", Toast.LENGTH_SHORT).show();
                        fabMenu.open(true);
                    }
                    if (categories.isEmpty()) {
                        Toast.makeText(this, "Add categories", Toast.LENGTH_SHORT).show();
                        fabMenu.open(true);
                    }
                    break;
                }
            case R.id.profile:
                {
                    Intent intent = new Intent(this, Profile.class);
                    intent.putExtra("frompost", true);
                    startActivity(intent);
                    break;
                }
            case R.id.update:
                {
                    postActionTaken = true;
                    // Same five-part rule as publishing, but sent to update_post for postId with
                    // the update nonce.
                    if (!titleInput.getText().toString().isEmpty() && !editor.getHtml().isEmpty()
                            && !thumbnail.isEmpty() && !tags.isEmpty() && !categories.isEmpty()) {
                        Toast.makeText(this, "Updating post", Toast.LENGTH_SHORT).show();
                        encodedTitle = titleInput.getText().toString();
                        encodedTitle = URLEncoder.encode(encodedTitle);
                        encodedContent = editor.getHtml();
                        Log.d("content", encodedContent);
                        encodedContent = URLEncoder.encode(encodedContent);
                        postStatus = "publish";
                        requestUrl = "https://blogsite.example/apixyzv1/posts/update_post/?id=" + postId + "&nonce="
                                + updateNonce + "&cookie=" + cookie + "&title=" + encodedTitle + "&content="
                                + encodedContent + "&status=" + postStatus + "&categories="
                                + URLEncoder.encode(categories) + "&tags=" + URLEncoder.encode(tags);
                        Log.d("update post", requestUrl.replace(cookie, "***"));
                        // When editing, the current time, formatted yyyy-MM-dd HH:mm:ss and
                        // URL-encoded, is sent as the post date.
                        if (isEditing) {
                            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .format(Calendar.getInstance().getTime());
                            Log.d("now", now);
                            String encodedDate = URLEncoder.encode(now);
                            requestUrl = requestUrl + "&date=" + encodedDate;
                        }
                        progressText.setText("Updating post");
                        sendPostRequest(requestUrl);
                        break;
                    }
                    Log.d("create post", "false");
                    // Nothing was sent, so the post is still kept when the screen stops.
                    postActionTaken = false;
                    if (!titleInput.getText().toString().isEmpty()) {
                        encodedTitle = titleInput.getText().toString();
                    } else {
                        titleInput.setError("Add a title");
                    }
                    if (!editor.getHtml().isEmpty()) {
                        encodedContent = editor.getHtml();
                    } else {
                        editor.setPlaceholder("Add content");
                        editor.setHeading(1);
                        editor.setTextColor(Color.RED);
                    }
                    if (tags.isEmpty()) {
                        Toast.makeText(this, "Add tag", Toast.LENGTH_SHORT).show();
                        fabMenu.open(true);
                    }
                    if (thumbnail.isEmpty()) {
                        Toast.makeText(this, "Add thumbnail", Toast.LENGTH_SHORT).show();
                        fabMenu.open(true);
                    }
                    if (categories.isEmpty()) {
                        Toast.makeText(this, "Add categories", Toast.LENGTH_SHORT).show();
                        fabMenu.open(true);
                    }
                    break;
                }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isNewPost) {
            hideUpdateItem(menu);
        } else {
            hidePostItem(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!postActionTaken) {
            clearSavedDraft();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!postActionTaken && (!titleInput.getText().toString().isEmpty() || !editor.getHtml().isEmpty()
                || !categories.isEmpty() || !tags.isEmpty() || !thumbnail.isEmpty())) {
            savePrefsDraft();
            saveDraft(titleInput.getText().toString(), editor.getHtml(), thumbnail, categories, tags);
        } else {
            clearSavedDraft();
        }
    }

    /**
     * The same media layout is shown in a scrolling dialog. With doneButtonEnabled the user closes
     * it with Done; without it, the dialog closes when setThumbnail is called with a chosen id.
     */
    public void showMediaLibrary() {
        if (doneButtonEnabled) {
            mediaLibLayout.setVisibility(View.VISIBLE);
            currentDialog = new MaterialDialog.Builder(this).customView(mediaLibLayout, true).positiveText("Done")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction action) {
                    post.currentDialog.dismiss();
                }
            }).build();
            currentDialog.show();
        } else {
            mediaLibLayout.setVisibility(View.VISIBLE);
            currentDialog = new MaterialDialog.Builder(this).customView(mediaLibLayout, true).build();
            currentDialog.show();
        }
    }

    /**
     * The three pickers differ only in request code, and that code decides the crop and upload
     * handling in onActivityResult.
     */
    void pickThumbnail() {
        Crop.pickImage(this, pickThumbnailRequest);
    }

    void pickImage() {
        Crop.pickImage(this, pickImageRequest);
    }

    void pickContentImage() {
        Crop.pickImage(this, pickContentImageRequest);
    }

    /**
     * Before API 23 this returns true without checking. On API 23 and later, a granted
     * permission returns true; otherwise it starts the system request with request code 1 and
     * returns false right away, without waiting for the user's answer.
     */
    public boolean checkStoragePermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");
            } else {
                Log.e("Permission error", "You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                granted = false;
            }
        } else {
            Log.e("Permission error", "You already have the permission");
        }
        return granted;
    }

    /**
     * Save Draft sends a new server draft through saveAsDraft; Discard empties the form, clears the
     * prefs draft and closes the screen. Any local row saved by onBackPressed stays.
     */
    public void showUnsavedDialog() {
        new MaterialDialog.Builder(this).title("Data will be lost")
                .content("You have unsaved data.. Do you want to save those data as draft?")
                .positiveText("Save Draft").negativeText("Discard").onAny(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction action) {
                if (action == DialogAction.POSITIVE) {
                    post.this.saveAsDraft();
                } else {
                    post.this.clearPost();
                    post.this.clearSavedDraft();
                    post.this.finish();
                }
            }
        }).show();
    }

    /**
     * Only Clear acts; the negative button just closes the dialog.
     */
    public void showClearDialog() {
        new MaterialDialog.Builder(this).title("Data will be lost").content("Do you want to clear this post?")
                .positiveText("Clear").negativeText("Discard").onAny(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction action) {
                if (action == DialogAction.POSITIVE) {
                    post.this.clearPost();
                }
            }
        }).show();
    }

    /**
     * Empties the form fields for a new post, which has no action taken yet; the prefs and
     * DraftPostProvider copies are left as they are.
     */
    public void clearPost() {
        postActionTaken = false;
        titleInput.setText("");
        thumbnail = "";
        tags = "";
        categories = "";
        editor.setHtml("");
    }

    public void showRules() {
        // Accept only closes the dialog; Decline returns to MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
        currentDialog = new MaterialDialog.Builder(this).title("\u09a8\u09bf\u09df\u09ae\u09be\u09ac\u09b2\u09c0/Rules")
                .content("    ** \u09ac\u09be\u0982\u09b2\u09be\u09df \u09aa\u09cb\u09b7\u09cd\u099f \u0995\u09b0\u09b2\u09c7 \u09b6\u09c1\u09a6\u09cd\u09a7 \u09ac\u09be\u0982\u09b2\u09be \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09c1\u09a8\n    ** \u09aa\u09cb\u09b7\u09cd\u099f \u098f\u09b0 \u09b8\u09be\u09a5\u09c7 \u09b8\u09ae\u09cd\u09aa\u09c1\u09b0\u09cd\u0995\u09af\u09c1\u0995\u09cd\u09a4 \u0995\u09cd\u09af\u09be\u099f\u09be\u0997\u09b0\u09c0/\u09ab\u09bf\u099a\u09be\u09b0\u09a1 \u0987\u09ae\u09c7\u099c/\u099f\u09cd\u09af\u09be\u0997 \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09c1\u09a8\n    ** \u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a8 \u09a8\u09bf\u099c\u09c7\u09b0 \u09ad\u09be\u09b7\u09be\u09df \u09aa\u09cb\u09b7\u09cd\u099f \u09b2\u09bf\u0996\u09c1\u09a8...\u0995\u09aa\u09bf\u09aa\u09c7\u09b7\u09cd\u099f \u09aa\u09b0\u09bf\u09b9\u09be\u09b0 \u0995\u09b0\u09c1\u09a8\u0964\n         \u0995\u09c7\u0989 \u0995\u09aa\u09bf\u09aa\u09c7\u09b7\u09cd\u099f \u0995\u09b0\u09c7\u099b\u09c7 \u098f\u09ae\u09a8 \u09aa\u09cd\u09b0\u09ae\u09be\u09a8 \u09aa\u09c7\u09b2\u09c7 \u09b8\u09be\u09a5\u09c7 \u09b8\u09be\u09a5\u09c7 \u099f\u09cd\u09b0\u09c7\u0987\u09a8\u09be\u09b0 \u09a5\u09c7\u0995\u09c7 \u09a4\u09be\u0995\u09c7 \u09ac\u09be\u09a4\u09bf\u09b2 \u0995\u09b0\u09be \u09b9\u09ac\u09c7\n    ** \u09aa\u09cb\u09b7\u09cd\u099f \u098f\u09b0 \u098f\u0995\u09c7\u09ac\u09be\u09b0\u09c7 \u09b6\u09c7\u09b7 \u099b\u09be\u09dc\u09be \u0995\u09cb\u09a5\u09be\u0993 \u09aa\u09cb\u09b7\u09cd\u099f \u09a6\u09be\u09a4\u09be\u09b0 \u09b8\u09be\u0987\u099f \u09b2\u09bf\u0982\u0995 \u09a5\u09be\u0995\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7 \u09a8\u09be\n    ** \u098f\u09aa/\u0997\u09c7\u09ae \u098f\u09b0 \u09b0\u09bf\u09ad\u09bf\u0993 \u09a6\u09bf\u09b2\u09c7 \u098f\u09aa/\u0997\u09c7\u09ae \u09a1\u09be\u0993\u09a8\u09b2\u09cb\u09a1 \u098f\u09b0 \u09a1\u09be\u0987\u09b0\u09c7\u0995\u09cd\u099f \u09b2\u09bf\u0982\u0995 \u09a6\u09bf\u09a4\u09c7 \u09b9\u09ac\u09c7 \u098f\u09ac\u0982 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4 \u09aa\u09cb\u09b7\u09cd\u099f+\u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09a8\u09b6\u09c1\u099f \u09a6\u09bf\u09a4\u09c7 \u09b9\u09ac\u09c7\n    ** \u098f\u09aa \u09a1\u09be\u0993\u09a8\u09b2\u09cb\u09a1 \u0995\u09b0\u09bf\u09df\u09c7 \u099f\u09be\u0995\u09be \u0986\u09df\u09c7\u09b0 \u0989\u09a6\u09cd\u09a6\u09c7\u09b6\u09cd\u09af\u09c7 \u0995\u09be\u0989\u0995\u09c7 \u09aa\u09cb\u09b7\u09cd\u099f \u0995\u09b0\u09a4\u09c7 \u09a6\u09c7\u0996\u09b2\u09c7 \u099f\u09cd\u09b0\u09c7\u0987\u09a8\u09be\u09b0 \u09aa\u09a6 \u09ac\u09be\u09a4\u09bf\u09b2 \u0995\u09b0\u09be \u09b9\u09ac\u09c7\u0964\n    ** \u0995\u09cb\u09a8 \u09aa\u09cd\u09b0\u0995\u09be\u09b0 \u09aa\u09a8\u09cd\u09af \u09aa\u09cd\u09b0\u09cb\u09ae\u099f \u098f\u09b0 \u0989\u09a6\u09cd\u09a6\u09c7\u09b6\u09cd\u09af\u09c7 \u09aa\u09cb\u09b7\u09cd\u099f \u0995\u09b0\u09be \u09af\u09be\u09ac\u09c7 \u09a8\u09be\u0964  \n\t\n\t\u09a8\u09bf\u09df\u09ae \u09ad\u0982\u0997 \u0995\u09b0\u09be \u09b9\u09b2\u09c7 \u09aa\u09cb\u09b7\u09cd\u099f \u099f\u09bf \u09a1\u09bf\u09b2\u09c7\u099f \u0995\u09b0\u09be \u09b9\u09ac\u09c7 \u098f\u09ac\u0982 \u099f\u09cd\u09b0\u09c7\u0987\u09a8\u09be\u09b0 \u09aa\u09a6 \u09b8\u09cd\u09a5\u0997\u09bf\u09a4 \u0995\u09b0\u09be \u09b9\u09a4\u09c7 \u09aa\u09be\u09b0\u09c7\u0964\t\n\n\n    ** If you want to post using Bangla language then try to use standard version of Bangla.\n    ** Add a post related featured image (Not your own picture)\n    ** Don't copy paste any post from others. Write it in your own way.\n        If we found someone who copied from other we will remove him from trainer without any notice.\n    ** If you want then You can promote your website only at the end (Only one line with realistic title )\n    ** Use direct download link for app/software/games\n    ** Any type of promotion is not allowed in post content\n\t\n\tIf someone break these rules his/her post will be deleted and his/her trainership will be suspended")
                .positiveText("Accept").negativeText("Decline").onAny(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction action) {
                if (action == DialogAction.POSITIVE) {
                    post.currentDialog.dismiss();
                } else {
                    Intent intent = new Intent(post.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    post.this.startActivity(intent);
                    post.this.finish();
                }
            }
        }).build();
        // The dialog is always built but shown only for a new post; otherwise it is dismissed
        // without being shown.
        if (isNewPost) {
            currentDialog.show();
        } else {
            Toast.makeText(this, "I'm called", Toast.LENGTH_SHORT).show();
            currentDialog.dismiss();
            currentDialog.dismiss();
        }
    }

    /**
     * commit writes synchronously, so the cleared state is on disk before the next lifecycle step
     * reads it.
     */
    public void clearSavedDraft() {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("draft", MODE_PRIVATE).edit();
        prefsEditor.clear();
        prefsEditor.commit();
    }

    /**
     * Title and content are written only when non-empty, so an empty field leaves any older stored
     * value in place. "anyAction" is what makes restoreDraft read the entry.
     */
    public void savePrefsDraft() {
        SharedPreferences.Editor prefsEditor = getSharedPreferences("draft", MODE_PRIVATE).edit();
        if (!titleInput.getText().toString().isEmpty()) {
            prefsEditor.putString("title", titleInput.getText().toString());
        }
        if (!editor.getHtml().isEmpty()) {
            prefsEditor.putString("content", editor.getHtml());
        }
        prefsEditor.putString("thumbnail", thumbnail);
        prefsEditor.putString("tag", tags);
        prefsEditor.putString("categories", categories);
        prefsEditor.putBoolean("anyAction", true);
        prefsEditor.commit();
    }

    // Uploads the picked, cropped or captured image and shows the upload progress
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        /**
         * Builds a multipart POST with one "attachment" part and returns either the body on HTTP
         * 200, an error line with the status code, or the exception text. onPostExecute parses the
         * result as JSON.
         */
        private String uploadFile() {
            HttpClient client = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost("https://blogsite.example/apixyzv1/tmedia/uploadMedia?cookie="
                    + post.this.cookie);
            Log.d("url", "https://blogsite.example/apixyzv1/tmedia/uploadMedia");
            String responseString;
            try {
                CountingRequestBody entity = new CountingRequestBody(new CountingRequestBody.ProgressListener() {
                    @Override
                    public void onBytesWritten(long num) {
                        // Percent of bytes written. For 50000 of 200000 bytes: 50000/200000 =
                        // 0.25, times 100 gives 25.
                        UploadFileToServer.this.publishProgress((int) ((float) num / post.this.totalSize * 100.0F));
                    }
                });
                // The file is chosen from lastRequestCode: the three crop codes map to their cache
                // files, and anything else, which here means the camera, uses capturedImagePath.
                File file = post.this.lastRequestCode == post.this.cropThumbnailRequest
                        ? new File(post.this.getCacheDir(), "cropped.png")
                        : post.this.lastRequestCode == post.this.cropImageRequest
                        ? new File(post.this.getCacheDir(), "picked.png")
                        : post.this.lastRequestCode == post.this.cropContentImageRequest
                        ? new File(post.this.getCacheDir(), "pickedhtml.png")
                        : new File(post.this.capturedImagePath);
                entity.addPart("attachment", new FileBody(file));
                // Measured before sending, so the progress callback divides by the real body
                // length.
                post.this.totalSize = entity.getContentLength();
                httpPost.setEntity(entity);
                HttpResponse response = client.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                // A non-200 status yields plain text, which fails JSON parsing in onPostExecute
                // and ends as the "Upload failed" toast.
                responseString = statusCode == 200 ? EntityUtils.toString(responseEntity)
                        : "Error occurred! Http Status Code: " + statusCode;
            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                responseString = e.toString();
            }
            return responseString;
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(post.TAG, "Response from server: " + result);
            try {
                post.this.uploadResponse = new JSONObject(result);
                if (post.this.uploadResponse.getString("status").equals("ok")) {
                    // Content image: the "full" URL is inserted at the cursor at a fixed size of
                    // 320 by 500. The upload overlay is left as it is, because this path never
                    // showed it.
                    if (post.this.lastRequestCode == post.this.cropContentImageRequest) {
                        post.this.shortcode = post.this.uploadResponse.getString("shortcode");
                        post.this.imageUrl = post.this.uploadResponse.getString("full");
                        Log.d("image", post.this.imageUrl);
                        post.editor.insertImage(post.this.imageUrl, "height=\"500\" width=\"320\"");
                    } else if (post.this.lastRequestCode != post.this.cropImageRequest
                            && post.this.lastRequestCode != 100) {
                        if (post.this.lastRequestCode == post.this.cropThumbnailRequest) {
                            post.thumbnail = post.this.uploadResponse.getString("id");
                            post.this.uploadLayout.setVisibility(View.GONE);
                        }
                    } else {
                        if (post.this.setAsThumbnail) {
                            post.thumbnail = post.this.uploadResponse.getString("id");
                        }
                        post.this.shortcode = post.this.uploadResponse.getString("shortcode");
                        post.this.imageUrl = post.this.uploadResponse.getString("full");
                        Log.d("image", post.this.imageUrl);
                        post.editor.insertImage(post.this.imageUrl, "height=\"500\" width=\"320\"");
                        post.this.uploadLayout.setVisibility(View.GONE);
                    }
                } else {
                    post.this.uploadLayout.setVisibility(View.GONE);
                    Toast.makeText(post.this, "An error occoured\n" + result, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(post.this, Login.class);
                    post.this.startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                post.this.uploadLayout.setVisibility(View.GONE);
                Toast.makeText(post.this, "Upload failed", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            post.this.progressBar.setVisibility(View.VISIBLE);
            post.this.progressBar.setProgress(progress[0].intValue());
            post.this.percentageText.setText(progress[0] + "%");
            if (String.valueOf(progress[0]).equals("100")) {}
        }

        @Override
        protected void onPreExecute() {
            post.this.progressBar.setProgress(0);
            super.onPreExecute();
        }
    }
}
