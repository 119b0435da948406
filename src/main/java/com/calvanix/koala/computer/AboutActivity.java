/*
 * Shows an about screen whose back button closes it and whose share button opens a dialog of five
 * mutually exclusive share targets. Pressing Send writes the app icon as a PNG under external
 * storage, then passes that file path and the download URL to the chosen target. QQ and Qzone go
 * through a Tencent SDK instance that is created on first use, and onActivityResult must forward
 * results to it. The other targets are explicit ACTION_SEND intents to named app components, and a
 * failure to start one is reported in a toast.
 */
package com.calvanix.koala.computer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 关于活动
 */
public class AboutActivity extends Activity implements View.OnClickListener {
	/**
	 * Passed to Tencent.createInstance the first time a QQ or Qzone share runs.
	 */
	private static final String APP_ID = "YOUR_QQ_APP_ID";// 请将APP_ID替换成你申请的APP_ID
	/**
	 * Name of the icon file written in the KoalaPhoto folder of external storage and shared as the
	 * image.
	 */
	public static final String KOALA_FILENAME = "koala-opacity.png";
	private static final String KOALA_IS_GOOD = "考啦不错哟";
	private static final String KOALA_DOWNLOAD_TIP = "专门为计算机类课程学习考试设计，点击下载。";
	private static final String KOALA_DOWNLOAD_TIP2 = "考啦计算机APP，专门为计算机类课程学习考试设计。";
	private ImageButton backView;
	private ImageButton shareView;

	/**
	 * Stays null until the first QQ or Qzone share, then is reused for later shares in this
	 * activity.
	 */
	private Tencent mTencent = null;// 通过appID创建，用于调用具体的sdk方法

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getActionBar().hide();// 不显示Title
		findViews();
		backView.setOnClickListener(this);
		shareView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backView) {// 返回按钮
			finish();
		} else if (v == shareView) {
			share();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Lets the SDK deliver the share outcome to the IUiListener passed in shareToQQ or
		// shareToQzone; nothing is forwarded if no QQ share has run yet.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void share() {
		// The dialog is shown before its window content is replaced with app_share, so the
		// findViewById calls below search that layout.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		final Window window = dlg.getWindow();
		window.setContentView(R.layout.app_share);
		final CheckBox weibo = (CheckBox) window.findViewById(R.id.weibo);
		final CheckBox qzone = (CheckBox) window.findViewById(R.id.qzone);
		final CheckBox qq = (CheckBox) window.findViewById(R.id.qq);
		final CheckBox weixin = (CheckBox) window.findViewById(R.id.weixin);
		final CheckBox wxtimeline = (CheckBox) window
				.findViewById(R.id.wxtimeline);

		// 各分享目标互斥，只能选中一个
		weibo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only a check clears the others. The setChecked(false) calls fire the other
				// listeners with isChecked false, which do nothing, so the calls do not cascade.
				if (isChecked) {
					qzone.setChecked(false);
					qq.setChecked(false);
					weixin.setChecked(false);
					wxtimeline.setChecked(false);
				}
			}
		});
		qzone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					weibo.setChecked(false);
					qq.setChecked(false);
					weixin.setChecked(false);
					wxtimeline.setChecked(false);
				}
			}
		});
		qq.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					weibo.setChecked(false);
					qzone.setChecked(false);
					weixin.setChecked(false);
					wxtimeline.setChecked(false);
				}
			}
		});
		weixin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					weibo.setChecked(false);
					qzone.setChecked(false);
					qq.setChecked(false);
					wxtimeline.setChecked(false);
				}
			}
		});
		wxtimeline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					weibo.setChecked(false);
					qzone.setChecked(false);
					qq.setChecked(false);
					weixin.setChecked(false);
				}
			}
		});
		Button cancel = (Button) window.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		Button send = (Button) window.findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no box is checked, no branch below matches and nothing is shared, but the
				// icon file is still written.
				dlg.dismiss();
				String downloadUrl = getResources()
						.getText(R.string.app_download_url).toString();
				// The path is the external storage root plus /KoalaPhoto/koala-opacity.png.
				// makeKoalaIconFile does not create the KoalaPhoto folder; if the file cannot be
				// opened, the exception is printed and sharing still goes ahead.
				String photofile = Environment.getExternalStorageDirectory()
						+ "/KoalaPhoto/" + KOALA_FILENAME;
				makeKoalaIconFile(photofile);
				// The order of these checks has no effect, because the listeners above leave at
				// most one box checked.
				if (qzone.isChecked()) {
					shareToQzone(photofile, downloadUrl);
				} else if (qq.isChecked()) {
					shareToQQ(photofile, downloadUrl);
				} else if (weixin.isChecked()) {
					shareToFriend(photofile, downloadUrl);
				} else if (wxtimeline.isChecked()) {
					shareToTimeLine(photofile, downloadUrl);
				} else if (weibo.isChecked()) {
					shareToWeibo(photofile, downloadUrl);
				}
			}
		});
	}

	private void shareToQQ(String imgUrl, String downloadUrl) {
		if (mTencent == null) {
			mTencent = Tencent.createInstance(APP_ID,
					this.getApplicationContext());
		}
		// These keys are read by the Tencent SDK; imageUrl here holds a local file path, not a web
		// address.
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", KOALA_IS_GOOD);
		params.putString("summary", KOALA_DOWNLOAD_TIP);
		params.putString("targetUrl", downloadUrl);
		params.putString("imageUrl", imgUrl);
		params.putString("appName",
				getResources().getString(R.string.app_name));
		mTencent.shareToQQ(AboutActivity.this, params, new IUiListener() {
			@Override
			public void onError(UiError error) {
				Toast.makeText(
						AboutActivity.this,
						String.format("分享到QQ好友失败：%s", error.errorMessage),
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void onComplete(Object arg0) {
				Toast.makeText(AboutActivity.this,
						"已分享到QQ好友", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private void shareToQzone(String imgUrl, String downloadUrl) {
		if (mTencent == null) {
			mTencent = Tencent.createInstance(APP_ID,
					this.getApplicationContext());
		}
		// Qzone takes the image as a string list under imageUrl, while shareToQQ passes a single
		// string under the same key.
		final ArrayList<String> imgUrls = new ArrayList<String>();
		imgUrls.add(imgUrl);
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", KOALA_IS_GOOD);
		params.putString("summary", KOALA_DOWNLOAD_TIP);
		params.putString("targetUrl", downloadUrl);
		params.putStringArrayList("imageUrl", imgUrls);
		mTencent.shareToQzone(AboutActivity.this, params, new IUiListener() {
			@Override
			public void onError(UiError error) {
				Toast.makeText(
						AboutActivity.this,
						String.format("分享到QQ空间失败：%s", error.errorMessage),
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void onComplete(Object arg0) {
				Toast.makeText(AboutActivity.this,
						"已分享到QQ空间", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private void shareToFriend(String photofile, String downloadUrl) {
		try {
			// Only the subject and the text with the download URL go into this intent, addressed
			// to the ShareImgUI component of com.tencent.mm.
			Intent intent = new Intent();
			ComponentName componentName = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareImgUI");
			intent.setComponent(componentName);
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, KOALA_IS_GOOD);
			intent.putExtra(Intent.EXTRA_TEXT, KOALA_DOWNLOAD_TIP2
					+ "下载地址:" + downloadUrl);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(
					this,
					String.format("分享至微信好友失败，%s", "是否已经安装？"),
					Toast.LENGTH_LONG).show();
		}
	}

	private void shareToTimeLine(String photofile, String downloadUrl) {
		try {
			Intent intent = new Intent();
			ComponentName componentName = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareToTimeLineUI");
			intent.setComponent(componentName);
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(photofile)));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(
					this,
					String.format("分享至微信朋友圈失败，%s", "是否已经安装？"),
					Toast.LENGTH_LONG).show();
		}
	}

	private void shareToRenren(String photofile, String downloadUrl) {
		try {
			ComponentName cn = new ComponentName("com.renren.mobile.android",
					"com.renren.mobile.android.publisher.photo.PhotoEffectActivity");
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setComponent(cn);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_SUBJECT, KOALA_IS_GOOD);
			intent.putExtra(Intent.EXTRA_TEXT, KOALA_DOWNLOAD_TIP + "下载地址:"
					+ downloadUrl);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
					+ photofile));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(
					this,
					String.format("分享至人人失败，%s", "是否已经安装？"),
					Toast.LENGTH_LONG).show();
		}
	}

	private void shareToWeibo(String photofile, String downloadUrl) {
		try {
			// Sends the text with the download URL and the icon file to the com.sina.weibo
			// EditActivity component, started in a new task.
			ComponentName cn = new ComponentName("com.sina.weibo",
					"com.sina.weibo.EditActivity");
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setComponent(cn);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_SUBJECT, KOALA_IS_GOOD);
			intent.putExtra(Intent.EXTRA_TEXT, KOALA_DOWNLOAD_TIP + "下载地址:"
					+ downloadUrl);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photofile)));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(
					this,
					String.format("分享至新浪微博失败，%s", "是否已经安装？"),
					Toast.LENGTH_LONG).show();
		}
	}

	/** 生成考啦图标文件 */
	private void makeKoalaIconFile(String photofile) {
		// The drawable is rendered to a bitmap at its intrinsic size before being written.
		Bitmap bm = drawableToBitmap(getResources().getDrawable(
				R.drawable.koala_opacity));
		try {
			FileOutputStream out = new FileOutputStream(photofile);
			// PNG is lossless, so Bitmap.compress ignores the quality value 90 for this format.
			bm.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drawable转成Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Drawables without an intrinsic size report -1 here, which Bitmap.createBitmap rejects.
		int originalWidth = drawable.getIntrinsicWidth();
		int originalHeight = drawable.getIntrinsicHeight();

		// A drawable with any transparency gets ARGB_8888 (4 bytes per pixel) so alpha is kept; a
		// fully opaque one gets RGB_565 (2 bytes per pixel). For example, a translucent icon stays
		// ARGB_8888.
		Bitmap bitmap = Bitmap.createBitmap(originalWidth, originalHeight,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, originalWidth, originalHeight);
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * 获取UI视图
	 */
	private void findViews() {
		backView = (ImageButton) findViewById(R.id.back);
		shareView = (ImageButton) findViewById(R.id.share);
	}

}
