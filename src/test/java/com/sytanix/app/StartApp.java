package com.sytanix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanix.app.support.Site;
import com.sytanix.app.support.Wait;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, the host it runs in here, against the blog site's stand-in:
 *
 *     mvn -B -q test -Dtest=StartApp
 *
 * (not part of the test suite). It does the host's part only: starts the stand-in, launches
 * Splash, follows the activities the app starts to the main screen (on a first launch it presses
 * the intro's Skip, as a person would), waits for the list, prints the screen's visible texts and
 * saves a picture of it as target/main-screen.png. The picture needs Robolectric's native graphics
 * runtime; where it does not load, this says so and leaves the picture out.
 */
public class StartApp {

    @Test
    public void start() {
        Result result = new JUnitCore().run(WithPicture.class);
        Failure failure = result.getFailures().isEmpty() ? null : result.getFailures().get(0);
        if (failure != null && nativeRuntimeFailed(failure.getException())) {
            System.out.println("The graphics runtime does not load here (" + failure.getMessage() + "): no picture.");
            result = new JUnitCore().run(WithoutPicture.class);
            failure = result.getFailures().isEmpty() ? null : result.getFailures().get(0);
        }
        if (failure != null) {
            throw new AssertionError("the app did not reach its main screen", failure.getException());
        }
    }

    private static boolean nativeRuntimeFailed(Throwable failure) {
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (String.valueOf(t.getMessage()).contains("native runtime")) {
                return true;
            }
        }
        return false;
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class WithPicture {
        @Test
        public void run() throws Exception {
            show(new File("target/main-screen.png"));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class WithoutPicture {
        @Test
        public void run() throws Exception {
            show(null);
        }
    }

    static void show(File picture) throws Exception {
        Site.start();
        // Frames come at their own time, as on a device, instead of at once.
        ShadowChoreographer.setPaused(true);

        Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
        StringBuilder chain = new StringBuilder(screen.getClass().getSimpleName());
        while (!(screen instanceof MainActivity)) {
            if (screen instanceof AppInfoActivity && !screen.isFinishing()) {
                final View intro = screen.getWindow().getDecorView();
                Wait.until("the intro", () -> !intro.isLayoutRequested());
                System.out.println("Intro: " + visibleTexts(screen) + " (pressing Skip)");
                screen.findViewById(R.id.btn_skip).performClick();
            }
            final Activity from = screen;
            Wait.until("the screen after " + from.getClass().getSimpleName(),
                    () -> shadowOf(from).peekNextStartedActivity() != null);
            Intent next = shadowOf(from).getNextStartedActivity();
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            chain.append(" -> ").append(type.getSimpleName());
        }
        System.out.println(chain);

        final ListView list = screen.findViewById(R.id.listView);
        Wait.until("the list of posts", () -> list.getChildCount() > 1 && !list.isLayoutRequested());
        // Give the thumbnails and the progress circle's animation some time before the picture.
        final long until = android.os.SystemClock.uptimeMillis() + 2000;
        Wait.until("the thumbnails", () -> android.os.SystemClock.uptimeMillis() > until);

        System.out.println("Main screen:");
        for (String text : visibleTexts(screen)) {
            System.out.println("  " + text);
        }

        if (picture != null) {
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            picture.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(picture)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("Picture of the main screen: " + picture.getAbsolutePath());
        }
    }

    /** The texts of the TextViews on screen, in layout order. */
    private static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
