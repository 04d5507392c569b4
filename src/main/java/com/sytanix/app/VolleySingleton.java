/*
 * Keeps one process-wide Volley RequestQueue and ImageLoader, created on the first getInstance
 * call. The queue uses a disk cache in the app cache directory and an HttpURLConnection-based
 * network stack. The ImageLoader shares that queue and keeps decoded bitmaps in memory, keyed by
 * URL.
 */
package com.sytanix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

//持有请求队列和图片加载器的单例
public class VolleySingleton {
    private static VolleySingleton instance = null;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private static Context context;

    private VolleySingleton(Context context) {
        // The static context must be set before getRequestQueue runs, because that method reads
        // context.getCacheDir().
        VolleySingleton.context = context;
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url){
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap){
                cache.put(url, bitmap);
            }
        });
    }


    //得到此类的一个实例化对象
    public static synchronized VolleySingleton getInstance(Context context) {
        // Synchronization stops two threads from building two instances. The context passed on
        // later calls is ignored.
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    //得到请求队列，如果不存在就创建一个（磁盘缓存10MB）
    public RequestQueue getRequestQueue() {
        // The queue is created once and later calls return the same one, so addToRequestQueue
        // feeds the same queue that the ImageLoader uses.
        if (requestQueue == null) {
            DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 10 * 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());

            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();

        }
        return requestQueue;
    }

    //将请求加入请求队列
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
