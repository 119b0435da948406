/*
 * Displays one attachment described by the launching intent's extras. onCreate reads the type,
 * remote URL, local path and name, then starts FetchTask, which downloads on a background thread
 * only when the cached file is missing. After a download it writes a disk-cache record through the
 * service. Back on the UI thread, the result picks the display: image types go to the image view
 * and text/plain goes to the text view as UTF-8. Any other type is handed to an ACTION_VIEW intent
 * and the activity finishes; a failed fetch shows a toast and finishes.
 */
package com.calvanix.koala.computer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvanix.koala.core.service.KoalaServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shows one attachment: fetched once into a local cache file (recorded as a disk-cache record),
 * then shown as an image or text, or handed to the system for any other type.
 */
public class AttachmentActivity extends Activity {
	private static final String TAG = "koala-computer|AttachmentActivity";
	/**
	 * Purpose string stored with each disk-cache record written by this activity.
	 */
	private static final String CACHE_PURPOSE = "attachment";

	private String mType;
	private String mRemoteUrl;
	private File mLocalFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachment);
		Intent intent = getIntent();
		mType = intent.getStringExtra("type");
		mRemoteUrl = intent.getStringExtra("remoteUrl");
		// The localPath extra is resolved under the attachments folder of the external cache, so a
		// later launch with the same path finds the file already there and skips the download.
		mLocalFile = new File(new File(getExternalCacheDir(), "attachments"), intent.getStringExtra("localPath"));
		((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("name"));
		// All three fields must be set before execute, because the task reads them off the UI
		// thread.
		new FetchTask().execute();
	}

	private class FetchTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// An existing file is treated as fully cached; its size and type are not checked.
			if (mLocalFile.exists()) {
				return true;
			}
			try {
				mLocalFile.getParentFile().mkdirs();
				InputStream in = new URL(mRemoteUrl).openStream();
				OutputStream out = new FileOutputStream(mLocalFile);
				copy(in, out);
				out.close();
				in.close();
				// The record is written only after the copy finishes and the output is closed, so
				// the size passed is the file's final length.
				KoalaServiceImpl.getInstance(AttachmentActivity.this).saveDiskCacheInfo(
						mRemoteUrl, mLocalFile.getAbsolutePath(), CACHE_PURPOSE, mType, mLocalFile.length());
				return true;
			} catch (Exception e) {
				Log.w(TAG, String.format("Fetching %s failed: %s", mRemoteUrl, e.getMessage()));
				// Removes any partial file so that the exists() check above does not take it as
				// cached on the next launch.
				mLocalFile.delete();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (!ok) {
				Toast.makeText(AttachmentActivity.this, R.string.attachment_failed, Toast.LENGTH_LONG).show();
				finish();
			} else if (mType.startsWith("image/")) {
				// The type is matched by prefix, so image/png and image/jpeg both take this
				// branch.
				ImageView imageView = (ImageView) findViewById(R.id.attachmentImage);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(BitmapFactory.decodeFile(mLocalFile.getAbsolutePath()));
			} else if (mType.equals("text/plain")) {
				try {
					InputStream in = new FileInputStream(mLocalFile);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					copy(in, out);
					// The whole file is buffered in memory and decoded as UTF-8 whatever its
					// source encoding.
					in.close();
					((TextView) findViewById(R.id.attachmentText)).setText(out.toString("UTF-8"));
				} catch (Exception e) {
					// On a read error the text view stays empty and the activity stays open.
					Log.w(TAG, e.getMessage());
				}
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(mLocalFile), mType);
				startActivity(intent);
				// Finishing after the hand-off keeps an empty attachment screen out of the back
				// stack.
				finish();
			}
		}
	}

	/**
	 * Reads in 4096-byte chunks until read returns -1, writing only the n bytes actually read so
	 * the last short chunk is not padded; neither stream is closed here, so callers close both.
	 */
	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
