/*
 * Provides images for Html.fromHtml text shown in a TextView, returning a placeholder at once
 * while the real image loads in the background. getDrawable wraps the placeholder in a UrlDrawable
 * and starts an ImageGetterAsyncTask. That task loads the bitmap through the static Picasso
 * instance and, if asked, scales it to the TextView's width. It then swaps the bitmap into the
 * UrlDrawable and sets the TextView's text again so the new size is laid out. The task reaches the
 * drawable, the getter, the view and its Resources only through weak references.
 */
package com.sytanix.app.html;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sytanix.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;

public class HtmlViewer implements Html.ImageGetter {

    TextView container;
    URI baseUri;
    boolean matchParentWidth;
    /**
     * Static, so it is shared by all instances; only the four-argument constructor sets it, and
     * the other constructors leave its earlier value in place.
     */
    static Picasso pablo;

    public HtmlViewer(TextView t) {
        container=t;
        matchParentWidth = false;
    }

    /**
     * baseUri stays null when baseUrl is null, and matchParentWidth keeps its default of false.
     */
    public HtmlViewer(TextView t, String baseUrl) {
        container=t;
        if (baseUrl != null) {
            baseUri = URI.create(baseUrl);
        }
    }

    public HtmlViewer(TextView t, String baseUrl, boolean matchParentWidth, Picasso p) {
        container=t;
        this.matchParentWidth = matchParentWidth;
        if (baseUrl != null) {
            baseUri = URI.create(baseUrl);
        }
        pablo = p;
    }


    @SuppressWarnings("deprecation")
    @Override
    public Drawable getDrawable(String source) {


        // Called once for each image tag while the HTML is parsed; the returned object stays in
        // the text and later receives the downloaded image.
        UrlDrawable urlDrawable = new UrlDrawable();

        Drawable defaultDrawable;

        // The theme-aware getDrawable overload is used from Lollipop on, and the older one is used
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            defaultDrawable = container.getResources().getDrawable(R.drawable.tbdbg, container.getContext().getTheme());
        } else {
            defaultDrawable = container.getResources().getDrawable(R.drawable.tbdbg);
        }

        urlDrawable.addLevel(0, 0, defaultDrawable);

        Log.d("handw",defaultDrawable.getIntrinsicWidth()+" "+defaultDrawable.getIntrinsicWidth());
        // The span reserves the placeholder's intrinsic size until the download replaces these
        // bounds.
        urlDrawable.setBounds(0,0,defaultDrawable.getIntrinsicWidth(),defaultDrawable.getIntrinsicHeight());
        urlDrawable.drawable = defaultDrawable;
        urlDrawable.setBounds(0, 0, defaultDrawable.getIntrinsicWidth(), defaultDrawable.getIntrinsicHeight());
        new ImageGetterAsyncTask( urlDrawable, this, container, matchParentWidth).execute(source);
        return urlDrawable;
    }

    /**
     * Level-list drawable whose draw simply delegates to the inner drawable, so swapping that
     * field changes what the span shows without replacing the span.
     */
    public class UrlDrawable extends LevelListDrawable {
        protected Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }



    }




    /**
     * Static nested class, so it keeps no implicit reference to the HtmlViewer; it reaches the
     * getter only through the weak references.
     */
    private static class ImageGetterAsyncTask extends  AsyncTask<String, Void, Drawable>  {
        private final WeakReference<UrlDrawable>  drawableReference;
        private final WeakReference<HtmlViewer>  imageGetterReference;
        private final WeakReference<View>  containerReference;
        private final WeakReference<Resources>  resources;
        /**
         * Set by fetchDrawable in the background and read in onPostExecute, which AsyncTask runs
         * on the main thread after doInBackground finishes.
         */
        private float scale;
        private boolean matchParentWidth;
        private String source;

        public ImageGetterAsyncTask(UrlDrawable d, HtmlViewer imageGetter, View container, boolean matchParentWidth) {
            this.drawableReference = new WeakReference<UrlDrawable>(d);
            this.imageGetterReference = new WeakReference<HtmlViewer>(imageGetter);
            this.containerReference = new WeakReference<View>(container);
            this.resources = new WeakReference<Resources>(container.getResources());
            this.matchParentWidth = matchParentWidth;
        }

        @Override
        protected Drawable doInBackground(String... params) {

            source = params[0];
            for (int i = 0; i < params.length; i++) {
                Log.d("image url",(i+1)+" "+params[i]);
            }
            Log.d("image url",source);
            // If the Resources have been collected, the task yields null and the placeholder
            // stays.
            return resources.get() == null ? null : fetchDrawable(resources.get(), source);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // A null result, whether from a failed load or a collected reference, leaves the
            // placeholder visible.
            if (result == null) {
                // Do nothing
            } else {
                UrlDrawable urlDrawable = drawableReference.get();
                if (urlDrawable != null) {

                    // With scaling, a 540-pixel-wide image in a 1080-pixel-wide view has scale
                    // 2.0, so its bounds become 1080 by twice its height.
                    urlDrawable.setBounds(0, 0, (int) (result.getIntrinsicWidth() * scale),
                            (int) (result.getIntrinsicHeight() * scale));

                    urlDrawable.drawable = result;
                    HtmlViewer imageGetter = imageGetterReference.get();
                    if (imageGetter != null) {
                        imageGetter.container.invalidate();
                        // Setting the same text again makes the TextView lay out the image span
                        // with its new bounds; invalidate alone only redraws it.
                        imageGetter.container.setText(imageGetter.container.getText());
                    }
                }
            }
        }

        public Drawable fetchDrawable(Resources res, String urlString) {
            Drawable drawable;
            try {
                // Picasso's get() loads synchronously, which is why this runs in doInBackground;
                // any exception here, including a null pablo, returns null.
                Bitmap b=pablo.load(urlString).get();
                drawable=new BitmapDrawable(res, b);
                scale = getScale(drawable);
                drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * scale),
                        (int) (drawable.getIntrinsicHeight() * scale));
            } catch (Exception e) {
                return null;
            }
            return drawable;
        }

        private float getScale(Drawable drawable) {
            float scaleFactor = 1.0f;
            View container = containerReference.get();
            if (matchParentWidth && container != null) {
                // A view that has not been laid out has width 0, which makes the scale 0 and the
                // image bounds empty.
                float maxWidth = container.getWidth();
                float originalDrawableWidth = drawable.getIntrinsicWidth();
                scaleFactor = maxWidth / originalDrawableWidth;
            }
            return scaleFactor;
        }

        /**
         * Opens a stream for the URL, resolved against baseUri when one is set; it returns null
         * once the HtmlViewer has been collected.
         */
        private InputStream fetch(String urlString) throws IOException {
            HtmlViewer imageGetter = imageGetterReference.get();
            if (imageGetter == null) {
                return null;
            }
            URL url;
            if (imageGetter.baseUri != null) {
                url = imageGetter.baseUri.resolve(urlString).toURL();
            } else {
                url = URI.create(urlString).toURL();
            }
            return (InputStream) url.getContent();
        }


    }
}
