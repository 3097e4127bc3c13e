/*
 * Builds the activity named by the package manager's launch intent from that very intent, makes it
 * visible, and pumps the main looper for about two seconds. It then draws the decor view into an
 * ARGB_8888 bitmap and writes it out as a PNG.
 */
package com.galrazo.shahreghashang2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's start (README): launches the manifest's MAIN/LAUNCHER activity as Android does and saves its window to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Null if the manifest declares no launcher activity, which fails the test at the next
		// line.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().visible().get();
		for (int i = 0; i < 20; i++) { // the portal's notify.php is read in the background
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// The path is relative to the working folder, so target must already exist there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
