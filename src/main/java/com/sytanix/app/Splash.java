/*
 * Shows the splash layout for 800 milliseconds, then opens AppInfoActivity and finishes itself so
 * Back does not return here. On Lollipop and later the layout may draw under the status bar.
 */
package com.sytanix.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class Splash extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flash_screen);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // The Handler is created on the main thread, so the Runnable runs on that thread after the
        // delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Splash.this, AppInfoActivity.class);
                startActivity(intent);
                finish();
            }
        },800);
    }
}
