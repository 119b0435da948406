/*
 * Robolectric tests of the about screen's share dialog. Each share opens the dialog, ticks one
 * target's checkbox and presses send, and the test then checks the intent the activity started or
 * the toast it showed. QQ and Qzone go to the QQ package through startActivityForResult; installQQ
 * controls whether that package answers, and receiveResult feeds the outcome back. WeChat and
 * Weibo shares are plain intents to named components, checked by their class names and extras.
 */
package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AboutActivityTest extends AppTestBase {
	private AboutActivity about;

	@Before
	public void openAbout() {
		Robolectric.buildActivity(MainActivity.class).setup();
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	/**
	 * Each call opens a new dialog and works on the newest one, so a test can share several times
	 * in a row.
	 */
	private void share(int target) {
		about.findViewById(R.id.share).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dlg.getWindow().findViewById(target)).setChecked(true);
		dlg.getWindow().findViewById(R.id.send).performClick();
	}

	/** Makes the QQ app answer the given action */
	static void installQQ(String action) {
		// Registers an activity under the QQ package with Robolectric's package manager and adds a
		// filter for the action so intent resolution finds it; a second call with another action
		// keeps the same component and adds another filter.
		ComponentName qq = new ComponentName(Tencent.QQ_PACKAGE, "com.tencent.mobileqq.ShareActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(qq);
		try {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(qq,
					new IntentFilter(action));
		} catch (Exception e) {
			// Any exception is rethrown unchecked, so installQQ needs no throws clause.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void sharesToQQAndQzoneThroughTheQQApp() throws Exception {
		// Nothing answers the QQ action yet, so this share must fail with the not-installed toast.
		share(R.id.qq);
		assertEquals("分享到QQ好友失败：QQ未安装", ShadowToast.getTextOfLatestToast());

		installQQ(Tencent.ACTION_SHARE_TO_QQ);
		share(R.id.qq);
		// A non-empty file at this path shows the icon was written there, and the QQ intent must
		// carry this same path as imageUrl.
		File icon = new File(Environment.getExternalStorageDirectory(), "KoalaPhoto/" + AboutActivity.KOALA_FILENAME);
		assertTrue(icon.length() > 0);
		ShadowActivity.IntentForResult request = shadowOf(about).getNextStartedActivityForResult();
		Intent sent = request.intent;
		assertEquals("考啦不错哟", sent.getStringExtra("title"));
		assertEquals("专门为计算机类课程学习考试设计，点击下载。", sent.getStringExtra("summary"));
		assertEquals(about.getString(R.string.app_download_url), sent.getStringExtra("targetUrl"));
		assertEquals(icon.getPath(), sent.getStringExtra("imageUrl"));
		// RESULT_OK with an empty intent must be reported as success.
		shadowOf(about).receiveResult(sent, Activity.RESULT_OK, new Intent());
		assertEquals("已分享到QQ好友", ShadowToast.getTextOfLatestToast());

		installQQ(Tencent.ACTION_SHARE_TO_QZONE);
		share(R.id.qzone);
		sent = shadowOf(about).getNextStartedActivityForResult().intent;
		// Qzone takes imageUrl as a list of strings, while QQ takes a single string.
		assertEquals(Arrays.asList(icon.getPath()), sent.getStringArrayListExtra("imageUrl"));
		Intent failed = new Intent().putExtra("error", "网络不可用");
		// RESULT_OK that carries an error extra is still a failure, and the error text follows the
		// colon in the toast.
		shadowOf(about).receiveResult(sent, Activity.RESULT_OK, failed);
		assertEquals("分享到QQ空间失败：网络不可用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesToWeChatAndWeiboByIntent() throws Exception {
		share(R.id.weixin);
		Intent friend = shadowOf(about).getNextStartedActivity();
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", friend.getComponent().getClassName());
		assertTrue(friend.getStringExtra(Intent.EXTRA_TEXT).endsWith(about.getString(R.string.app_download_url)));

		// The WeChat timeline and Weibo shares send the icon as an EXTRA_STREAM URI rather than as
		// text.
		share(R.id.wxtimeline);
		Intent timeline = shadowOf(about).getNextStartedActivity();
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", timeline.getComponent().getClassName());
		assertTrue(((Uri) timeline.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(AboutActivity.KOALA_FILENAME));

		share(R.id.weibo);
		Intent weibo = shadowOf(about).getNextStartedActivity();
		assertEquals("com.sina.weibo.EditActivity", weibo.getComponent().getClassName());
		Uri stream = weibo.getParcelableExtra(Intent.EXTRA_STREAM);
		// Weibo must get a file: URI that points at the icon.
		assertEquals("file", stream.getScheme());
		assertTrue(stream.getPath().endsWith(AboutActivity.KOALA_FILENAME));

		// checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents that
		// nothing resolves, so the next WeChat share fails; waitFor runs the main looper until the
		// failure toast appears.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		share(R.id.weixin);
		waitFor(() -> "分享至微信好友失败，是否已经安装？".equals(ShadowToast.getTextOfLatestToast()));
	}
}
