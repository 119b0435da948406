package com.calvanix.koala.computer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvanix.koala.computer.adapter.QuizDataAdapter;
import com.calvanix.koala.core.service.KoalaServiceImpl;
import com.calvanix.koala.core.service.QuizServiceImpl;
import com.calvanix.koala.iexam.service.ExamServiceImpl;
import com.calvanix.koala.stub.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * What the tests and the launcher share: the stand-in server on a copy of stubs/data, the reset of
 * the app's static state between Robolectric runs, and waiting for background work.
 */
public class AppHarness {

	/** Starts the stand-in server on a fresh copy of stubs/data in the given folder */
	public static StubServer startServer(File dataCopy) throws IOException {
		final Path from = new File("stubs/data").toPath();
		final Path to = dataCopy.toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return new StubServer(dataCopy, StubServer.PORT).start();
	}

	/** Clears the static singletons and login state that outlive one Robolectric test */
	public static void reset() throws Exception {
		setStatic(KoalaServiceImpl.class, "instance", null);
		setStatic(QuizServiceImpl.class, "instance", null);
		setStatic(ExamServiceImpl.class, "instance", null);
		LoginActivity.mLogon = false;
		LoginActivity.mLoginType = 0;
		LoginActivity.mUsername = null;
		LoginActivity.mPassword = null;
		LoginActivity.mOpenId = null;
		LoginActivity.mNickname = null;
		LoginActivity.mGender = null;
		LoginActivity.mDistrict = null;
		LoginActivity.mOccupation = null;
		LoginActivity.mPortrait = null;
		LoginActivity.loadQuestionBankNames(RuntimeEnvironment.getApplication());
		MainActivity.mainActivity = null;
		MainActivity.mQuestionBankIndex = 0;
		QuizDataAdapter.quizData = null;
		QuizActivity.mPushQuestionBody = false;
		QuizActivity.enableSkipOperateQuestion = false;
		SplashActivity.autoUpdateApp = true;
		KoalaServiceImpl.initWebServices("http://127.0.0.1:" + StubServer.PORT);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper, its clock following real time, until the condition holds (at most ten seconds) */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("condition not reached");
	}

	/** Waits for the next activity that the given one starts */
	public static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * Runs an action that ends the process with System.exit, and returns the exit status instead;
	 * fails if it does not exit.
	 */
	public static int exitStatusOf(Runnable action) {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException(Integer.toString(status));
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			return Integer.parseInt(e.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
		throw new AssertionError("the app did not exit");
	}

	/** The texts of the toasts shown so far (a reused toast shows its latest text) */
	public static List<String> toastTexts() throws Exception {
		List<String> texts = new ArrayList<String>();
		Field text = ShadowToast.class.getDeclaredField("text");
		text.setAccessible(true);
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			texts.add((String) text.get(Shadow.extract(toast)));
		}
		return texts;
	}

	/** The texts of the visible TextViews under a view, in layout order */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
