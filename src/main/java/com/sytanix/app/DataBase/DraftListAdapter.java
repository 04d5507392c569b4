/*
 * Fills a list of saved drafts from a cursor carrying the draft columns; each row shows the title,
 * how long ago it was saved, and two actions. Restore starts the post activity with the draft's
 * fields as extras and then finishes the given activity. Delete asks for confirmation in a
 * MaterialDialog and removes the row through DraftPostProvider by its _id. It then requeries the
 * cursor and notifies the list so the row disappears. formatTimeAgo writes the relative time into
 * the shared timeAgo field just before bindView reads it.
 */
package com.sytanix.app.DataBase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sytanix.app.R;
import com.sytanix.app.user.post;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DraftListAdapter extends CursorAdapter {
    Context context;
    /**
     * Holds the result formatTimeAgo writes and bindView reads in the same call; if parsing
     * throws, it keeps the text the previously bound row left, or stays empty before any row.
     */
    String timeAgo = "";
    /**
     * Finished right after a restore starts the post screen.
     */
    Activity activity;

    public DraftListAdapter(Context context, Cursor c, int flags, Activity activity) {
        super(context, c, flags);
        this.context = context;
        this.activity = activity;
    }

    /**
     * Rows are not selectable as list items, so taps reach only the restore and delete layouts
     * inside each row.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflate = LayoutInflater.from(context);
        View v = inflate.inflate(R.layout.draftlist, parent, false);
        return v;
    }

    /**
     * Picks the largest unit not yet reached: under 60 seconds shows seconds, under 60 minutes
     * shows minutes, under 24 hours shows hours, otherwise days. TimeUnit conversions truncate, so
     * 7,500,000 ms is 7500 s, then 125 min, then 2 h, giving "2 hours ago".
     */
    private void formatTimeAgo(Cursor cursor){
        try {
            // The pattern matches the text the SQLite local-time default writes, and parsing uses
            // the device time zone, so both sides of the difference are local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // stored local time of the row
            String sharedTime = cursor.getString(cursor.getColumnIndex("time"));
            Date convertedDate = sdf.parse(sharedTime);
            Date date1 = new Date();

            //Calculate difference in milliseconds
            long diff = date1.getTime() - convertedDate.getTime();
            long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);

            if (diffSeconds>=60){
                diffSeconds = TimeUnit.MILLISECONDS.toMinutes(diff);

                if (diffSeconds>=60){
                    diffSeconds = TimeUnit.MILLISECONDS.toHours(diff);

                    if (diffSeconds >= 24) {
                        diffSeconds = TimeUnit.MILLISECONDS.toDays(diff);
                        timeAgo = diffSeconds+" days ago";
                    }else{
                        timeAgo = diffSeconds+" hours ago";
                    }

                }else {
                    timeAgo = diffSeconds+" minutes ago";
                }
            }else {
                timeAgo = diffSeconds+" seconds ago";
            }


        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final String postId = cursor.getString(cursor.getColumnIndex("postid"));
        final String url = cursor.getString(cursor.getColumnIndex("url"));
        final String categories = cursor.getString(cursor.getColumnIndex("categories"));
        final String tags = cursor.getString(cursor.getColumnIndex("tags"));

        formatTimeAgo(cursor);

        final TextView draftTitle = (TextView) view.findViewById(R.id.drafttitle);

        draftTitle.setText(title);
        LinearLayout draft = (LinearLayout) view.findViewById(R.id.restore);
        LinearLayout delete = (LinearLayout) view.findViewById(R.id.deletedraft);
        final TextView time = (TextView) view.findViewById(R.id.time);

        // Hands the draft to the post activity: postid travels under the content key, url under
        // thumb, categories under cat, tags under tag, and the draft flag is set to true.
        draft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(draftTitle.getContext(), post.class);
                intent.putExtra("title", title);
                intent.putExtra("content", postId);
                intent.putExtra("thumb", url);
                intent.putExtra("cat", categories);
                intent.putExtra("tag", tags);
                intent.putExtra("draft",true);
                draftTitle.getContext().startActivity(intent);
                activity.finish();
            }
        });


        // Captured per row so each delete listener removes the row it was bound to, not whatever
        // row the cursor points at when the click happens.
        final String id = cursor.getString(cursor.getColumnIndex("_id"));

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new MaterialDialog.Builder(context)
                        .title("Delete draft!")
                        .content("Are you sure you want to delete this draft!!")
                        .positiveText("Yes")
                        .negativeText("Discard")
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                if (which.name() == "POSITIVE"){
                                    String selection = "_id=" + id; // since column id is primary key

                                    draftTitle.getContext().getContentResolver()
                                            .delete(
                                                    DraftPostProvider.CONTENT_URI,
                                                    selection, null);

                                    Toast.makeText(draftTitle.getContext(), "Post Removed: ", Toast.LENGTH_SHORT).show();
                                    // Re-runs the cursor's query so the deleted row drops out,
                                    // then notifyDataSetChanged redraws the list from it.
                                    cursor.requery();
                                    notifyDataSetChanged();
                                }
                            }
                        })
                        .show();

            }
        });

        // Set last, after formatTimeAgo has run for this row's cursor position.
        time.setText(timeAgo);
    }

    /**
     * Only delegates; the base CursorAdapter closes the old cursor when swapping in the new one.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);

    }

}
