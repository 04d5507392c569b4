/*
 * Builds the Intent that opens CropImageActivity, with the source image URI as its data and the
 * destination URI under MediaStore.EXTRA_OUTPUT, and also opens a plain image picker. Callers get
 * an instance from the static a(source, dest), may call a() to ask for a 1:1 aspect, then call
 * a(activity, requestCode), which binds the target class and starts it for a result.
 */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

//构建启动裁剪界面的Intent
public class a_2 {
	/**
	 * The one Intent that every chained call changes and that a(Context) returns, so extras set
	 * earlier stay on it.
	 */
	private Intent a;

	private a_2(Uri source, Uri dest) {
		a = new Intent();
		a.setData(source);
		a.putExtra(MediaStore.EXTRA_OUTPUT, dest);
	}

	public static a_2 a(Uri source, Uri dest) {
		return new a_2(source, dest);
	}

	//从媒体库选择图片的Intent
	private static Intent b() {
		return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
	}

	public static void b(Activity activity, int requestCode) {
		//没有可处理该Intent的应用时提示错误
		try {
			activity.startActivityForResult(b(), requestCode);
		} catch (ActivityNotFoundException e) {
			b(activity);
		}
	}

	private static void b(Context context) {
		Toast.makeText(context, R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
	}

	public Intent a(Context context) {
		a.setClass(context, CropImageActivity.class);
		return a;
	}

	public a_2 a() {
		a.putExtra("aspect_x", 1);
		a.putExtra("aspect_y", 1);
		return this;
	}

	public void a(Activity activity, int requestCode) {
		activity.startActivityForResult(a(activity), requestCode);
	}
}
