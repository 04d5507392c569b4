package com.sytanix.app.media;

public class Config {
    public static final String IMAGE_DIRECTORY_NAME = "Android File Upload";
    // Over https; the caller appends the signed-in user's URL-encoded session cookie.
    public static String FILE_UPLOAD_URL = "https://media-host.example/apixyzv1/tmedia/uploadMedia?cookie=";
}
