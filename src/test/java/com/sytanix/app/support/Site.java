package com.sytanix.app.support;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Test helper for the blog site's stand-in (stubs/site). {@link #start()} makes sure it answers:
 * when nothing answers on http://blog.example/ (through the hosts file of -Djdk.net.hosts.file) it
 * starts sitestub.SiteServer in its own JVM, waits until it answers and stops it when this JVM
 * exits (only what it started). {@link #get} and the shortcuts read and change the site's state
 * through the site's own API.
 */
public final class Site {
    public static final String API = "http://blog.example/apixyzv1/";
    private static boolean running;
    private static Process process;

    private Site() {
    }

    /** Starts the stand-in unless something answers already; idempotent. */
    public static synchronized void start() {
        if (running || (running = answers())) {
            return;
        }
        File siteDir = new File(System.getProperty("site.dir", "target/site")).getAbsoluteFile();
        File log = new File(siteDir, "site-server.log");
        if (process == null || !process.isAlive()) {
            ProcessBuilder builder = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath(),
                    "sitestub.SiteServer", new File("stubs/site/site-data.txt").getAbsolutePath(),
                    new File(siteDir, "site.p12").getPath());
            builder.redirectErrorStream(true).redirectOutput(log);
            try {
                process = builder.start();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the blog site stand-in", e);
            }
            final Process started = process;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        }
        long deadline = System.currentTimeMillis() + 20_000;
        while (!(running = answers())) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the blog site stand-in does not answer; see " + log);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /** GET of API + pathAndQuery (e.g. "get_post/?id=101"), or of a full URL; the JSON answer. */
    public static JSONObject get(String pathAndQuery) {
        start();
        String text = fetch(pathAndQuery.startsWith("http") ? pathAndQuery : API + pathAndQuery);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException("not JSON from the site: " + text, e);
        }
    }

    /** The site cookie (with "|" in it) for that user, from user/generate_auth_cookie. */
    public static String cookie(String user, String password) {
        return field(get("user/generate_auth_cookie/?username=" + encode(user) + "&password=" + encode(password)), "cookie");
    }

    /** The nonce for a posts method (create_post, update_post or delete_post) of that cookie's user. */
    public static String nonce(String cookie, String method) {
        return field(get("get_nonce/?controller=posts&method=" + method + "&cookie=" + encode(cookie)), "nonce");
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String field(JSONObject answer, String name) {
        try {
            return answer.getString(name);
        } catch (JSONException e) {
            throw new IllegalStateException("no " + name + " in " + answer, e);
        }
    }

    private static boolean answers() {
        try {
            fetch("http://blog.example/");
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new IllegalStateException("GET " + url + ": " + e, e);
        }
    }

    /** Where sitestub.SiteServer was compiled to (target/test-classes), else this JVM's class path. */
    private static String classPath() {
        URL own = Site.class.getClassLoader().getResource("sitestub/SiteServer.class");
        if (own != null && "file".equals(own.getProtocol())) {
            try {
                return new File(own.toURI()).getParentFile().getParent();
            } catch (URISyntaxException e) {
                // falls through to the class path
            }
        }
        String classPath = System.getProperty("java.class.path");
        return classPath == null || classPath.isEmpty() ? "target/test-classes" : classPath;
    }
}
