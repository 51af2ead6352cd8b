/*
 * Launches whatever activity the manifest marks as the launcher and lets queued main-thread work
 * run. It then prints the visible text of the screen and of any showing dialog, and draws both
 * into one 480x800 PNG. draw measures and lays out each view tree at a given width before drawing
 * it, and printText walks the tree depth first.
 */
package com.pelnenix.blingboard;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start (not part of the test run): opens the app under Robolectric from its launcher
 * intent, prints the screen's text and saves target/screenshot.png.
 * mvn -q test -Dtest=AppStart [-Dblingboard.server=http://127.0.0.1:8089]
 * blingboard.server points Twitter, Graph and the Gmail feed at the stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// Without this property nothing is overridden.
		String server = System.getProperty("blingboard.server");
		if (server != null)
		{
			// These are set before the activity is built, so any read of them during launch sees
			// the overridden hosts.
			System.setProperty("twitter4j.restBaseURL", server + "/1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", server + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", server + "/oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", server + "/oauth/access_token");
			System.setProperty("facebook.graph.url", server + "/");
			System.setProperty("blingboard.gmail.feedURL", server + "/mail/feed/atom");
		}
		// The launcher activity is read from the manifest rather than named here, so the run
		// follows whatever the manifest declares.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		// Runs tasks posted to the main looper during startup, so views or dialogs they show exist
		// before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// This is null when no dialog was created.
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("== " + cls.getSimpleName());
		printText(screen);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(screen, canvas, 480);
		if (dialog != null && dialog.isShowing())
		{
			View dialogView = dialog.getWindow().getDecorView();
			System.out.println("== dialog");
			printText(dialogView);
			// The dialog is drawn over the screen, shifted 24 right and 120 down. At width 432
			// that leaves 24 pixels on each side (24 + 432 + 24 = 480).
			canvas.translate(24, 120);
			draw(dialogView, canvas, 432);
		}
		File out = new File("target/screenshot.png");
		FileOutputStream stream = new FileOutputStream(out);
		// PNG is lossless, so the quality value 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	private static void draw(View view, Canvas canvas, int width)
	{
		// The width is exact and the height at most the canvas height (800), so a taller tree is
		// cut off at the bitmap's edge.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(canvas);
	}

	private static void printText(View view)
	{
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are not printed.
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println(((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				printText(((ViewGroup)view).getChildAt(i));
	}
}
