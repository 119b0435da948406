package com.calvanix.koala.computer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calvanix.koala.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host here: launches SplashActivity against the stand-in server, lets the
 * start-up run to the next screen, prints that screen's activity, visible texts and the toasts
 * shown, and writes its screenshot to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		StubServer server = AppHarness.startServer(Files.createTempDirectory("stub-data").toFile());
		try {
			AppHarness.reset();
			Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			Intent next = AppHarness.nextStarted(splash);
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, next).setup().get();
			AppHarness.waitFor(() -> true);
			System.out.println("Opened: " + screen.getName());
			View root = activity.getWindow().getDecorView();
			System.out.println("Texts: " + AppHarness.visibleTexts(root));
			for (String toast : AppHarness.toastTexts()) {
				System.out.println("Toast: " + toast);
			}
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/screen.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
