package com.calvanix.koala.computer;

import static com.calvanix.koala.computer.AppHarness.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.calvanix.koala.core.model.QuestionBankUpdateStat;
import com.calvanix.koala.core.service.KoalaService;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.iexam.model.UserInfo;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestBase {

	/** Logs in as the splash screen does and downloads the default bank */
	static void logIn() throws Exception {
		KoalaService service = KoalaServiceImpl.getInstance(RuntimeEnvironment.getApplication());
		UserInfo info = service.login("alice", "secret123");
		LoginActivity.mLogon = true;
		LoginActivity.mLoginType = 0;
		LoginActivity.mUsername = "alice";
		LoginActivity.mNickname = info.getNickname();
		LoginActivity.mPortrait = info.getPortrait();
		service.listQuestionBankNames();
		for (String bank : LoginActivity.QUESTION_BANKS) {
			service.updateQuestionBank(bank, new QuestionBankUpdateStat());
		}
	}

	@Test
	public void downloadsThePortraitAndUploadsQueuedActionLogs() throws Exception {
		logIn();
		final KoalaService service = KoalaServiceImpl.getInstance(RuntimeEnvironment.getApplication());
		service.saveActionLog(new Date(), "收藏试题", "q001,true");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ImageView portrait = (ImageView) main.findViewById(R.id.portrait);
		waitFor(() -> UserInfoActivity.getPortraitFile().exists() && portrait.getDrawable() instanceof BitmapDrawable);
		waitFor(() -> !server.users.get("alice").actionLogs.isEmpty());
		waitFor(() -> service.queryActionLogsToUpload(10).isEmpty());
		assertTrue(AppHarness.toastTexts().contains("头像下载成功"));
	}
}
