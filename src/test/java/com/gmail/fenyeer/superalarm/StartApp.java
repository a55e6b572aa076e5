/*
 * Starts the launcher activity named by the package manager, loading its class by reflection. It
 * then resolves each menu name to a resource id, presses it, and pauses and resumes the activity
 * in between. After idling the looper, it walks the window's view tree to print its text and draws
 * the decor view into a bitmap written as PNG.
 */
package com.gmail.fenyeer.superalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test: Robolectric plays the device. It starts the manifest's
 * launcher activity, presses the menu items named in -Dmenu (comma separated, as a person would,
 * coming back to the screen after each), prints the screen's text and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		Activity activity = controller.get();
		// An absent or empty property splits into empty names, which are skipped, as are names
		// between doubled commas.
		for (String name : System.getProperty("menu", "").split(",")) {
			if (name.length() > 0) {
				// The name is looked up as an id in the app's own package, so it must match a menu
				// item id exactly.
				shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(name, "id", packageName));
				controller.pause().resume();
			}
		}
		// Runs any work still posted, so the text and drawing show the settled screen.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collectText(decor, text);
		System.out.println(text);
		// The decor must already be laid out, because createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and opening it fails if target does not
		// exist.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * CompoundButton is tested before TextView because it is a subclass of it. A switch or
	 * checkbox adds only its [on] or [off] marker and no newline, so the marker runs into the next
	 * line of text. Views of other kinds are skipped.
	 */
	private static void collectText(View view, StringBuilder text) {
		if (view instanceof CompoundButton) {
			text.append(((CompoundButton) view).isChecked() ? "[on] " : "[off] ");
		} else if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
