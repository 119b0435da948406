/*
 * Background task that saves the file at the URL given as its first parameter, then asks the
 * system to install it. doInBackground returns the saved file, or null after any exception.
 * onPostExecute then shows a failure toast or starts ACTION_VIEW with the APK MIME type, so
 * setContext must be called before execute.
 */
package com.calvanix.koala.computer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.calvanix.koala.computer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK to KoalaDownload/update.apk on external storage, then starts its install.
 */
public class UpdateApp extends AsyncTask<String, Void, File> {
	private static final String TAG = "koala-computer|UpdateApp";
	/**
	 * Used only in onPostExecute, for the toast and to start the install.
	 */
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	protected File doInBackground(String... params) {
		File folder = new File(Environment.getExternalStorageDirectory(), "KoalaDownload");
		// The file name is fixed, so each download overwrites the previous one.
		File apkFile = new File(folder, "update.apk");
		try {
			folder.mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			InputStream is = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apkFile);
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.close();
			is.close();
			return apkFile;
		} catch (Exception e) {
			Log.w(TAG, String.format("Download failed: %s", e.getMessage()));
			return null;
		}
	}

	@Override
	protected void onPostExecute(File apkFile) {
		if (apkFile == null) {
			Toast.makeText(context, R.string.update_app_failed, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK is needed because the context may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
