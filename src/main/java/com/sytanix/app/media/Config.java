package com.sytanix.app.media;

import java.net.URLEncoder;

public class Config {
    public static final String IMAGE_DIRECTORY_NAME = "Android File Upload";
    static String cookie = URLEncoder.encode("YOUR_AUTH_COOKIE");
    public static String FILE_UPLOAD_URL = "http://media-host.example/apixyzv1/tmedia/uploadMedia?cookie="+Config.cookie;
}
