package com.sytanix.app.DataBase;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.sytanix.app.R;

/**
 * Binds history rows into the history layout, showing the stored title and URL, each shortened for
 * display.
 */
public class HistoryAdapter extends CursorAdapter {
    String timeAgo = null;
    public HistoryAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflate = LayoutInflater.from(context);
        View v = inflate.inflate(R.layout.history, parent, false);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndex("historytitle"));
        String dtitle;
        // Text of 100 characters or more keeps its first 100 and gains four dots, so a
        // 250-character title shows 100 characters plus "...."; a title of exactly 100 characters
        // keeps all its text and still gains the dots.
        if (title.length() >= 100){
            dtitle = title.substring(0,100)+"....";
        }else {
            dtitle = title;
        }

        // Reads the column as it is spelled in the table, hsitoryurl; the URL gets the same
        // 100-character cut as the title.
        String url = cursor.getString(cursor.getColumnIndex("hsitoryurl"));
        String durl;
        if (url.length() >= 100){
            durl = url.substring(0,100)+"....";
        }else {
            durl = url;
        }
        TextView titleView = (TextView) view.findViewById(R.id.Posttitle);
        titleView.setText(dtitle);
        TextView urlView = (TextView) view.findViewById(R.id.Posturl);
        urlView.setText(durl);
    }
}
