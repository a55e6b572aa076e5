/*
 * Robolectric tests that drive ConfigActivity's preference list by row position and check what
 * each row shows or stores afterwards. The three helpers work as a sequence: click opens a row and
 * returns the dialog it raised, then ok presses that dialog's positive button, or pick chooses one
 * of its list items. Each helper idles the main looper after acting, so posted work such as
 * showing the dialog or saving the value has finished before the test looks. The tests check
 * summaries, the saved volume, the status bar notification, and the cartoon face chosen in
 * CartoonPicker.
 */
package com.gmail.fenyeer.superalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.gmail.fenyeer.superalarm.views.CartoonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigActivityTest {

	/**
	 * The rows used here are 0 nickname, 1 shake, 2 alarm_off_time, 3 volume, 4 status bar and 5
	 * cartoon, so moving a preference changes which row each test hits.
	 */
	private static Dialog click(ConfigActivity activity, int position) {
		activity.getPreferenceScreen().onItemClick(null, null, position, 0);
		// Without the idle the dialog would not have been shown yet, and getLatestDialog could
		// return the one from an earlier click.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Only works on an AlertDialog, because of the cast.
	 */
	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pick(Dialog dialog, int item) {
		shadowOf((AlertDialog) dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsShowTheirValuesAndSaveTheVolume() {
		ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		assertEquals("Dear", activity.findPreference("nickname").getSummary());
		Dialog nickname = click(activity, 0);
		((android.preference.EditTextPreference) activity.findPreference("nickname")).getEditText()
				.setText("Tom who sleeps very late");
		ok(nickname);
		// The summary keeps only the first 15 characters, trailing space included: "Tom who sleeps
		// very late" becomes "Tom who sleeps ".
		assertEquals("Tom who sleeps ", activity.findPreference("nickname").getSummary());

		assertEquals("3 shakes", activity.findPreference("shake").getSummary());
		// Item 2 of the shake list turns the default "3 shakes" into "5 shakes".
		pick(click(activity, 1), 2);
		assertEquals("5 shakes", activity.findPreference("shake").getSummary());
		// Item 3 of the auto-off list reads "5 minutes" and item 0 reads "Never", so the first
		// entry is the off choice.
		pick(click(activity, 2), 3);
		assertEquals("5 minutes", activity.findPreference("alarm_off_time").getSummary());
		pick(click(activity, 2), 0);
		assertEquals("Never", activity.findPreference("alarm_off_time").getSummary());

		Dialog volume = click(activity, 3);
		((SeekBar) volume.findViewById(R.id.seekBar)).setProgress(3);
		ok(volume);
		// The default 7 is returned if nothing was saved, so the assertion passes only if the
		// dialog really wrote 3.
		assertEquals(3, activity.getSharedPreferences("volume", Context.MODE_PRIVATE).getInt("value", 7));
	}

	@Test
	public void statusBarIconFollowsTheSettingWhileAnAlarmIsOn() {
		ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no alarm enabled, the first toggle posts nothing.
		click(activity, 4);
		assertEquals(0, shadowOf(manager).size());
		AlarmsTest.addAlarm(activity, AlarmsTest.inMinutes(60), true, 0, 0, 0);
		// Two more toggles return the setting to where the first left it. Now that an alarm is on,
		// that state shows one notification, so the first toggle had turned the icon on.
		click(activity, 4);
		click(activity, 4);
		assertEquals(1, shadowOf(manager).size());
		// A further toggle turns the setting off, and the icon notification is cancelled.
		click(activity, 4);
		assertNull(shadowOf(manager).getNotification(R.drawable.list_icon));
	}

	@Test
	public void cartoonPickerKeepsTheChosenFaceForTheCartoonAlert() {
		ConfigActivity settings = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		// Row 5 starts no dialog; it launches CartoonPicker, which is then built from the same
		// intent.
		click(settings, 5);
		Intent open = shadowOf(settings).getNextStartedActivity();
		assertEquals(CartoonPicker.class.getName(), open.getComponent().getClassName());

		// Face 2 is stored before the picker starts, so the picker opens on it and its preview
		// shows cartoon_sunny.
		settings.getSharedPreferences("cartoonType", 0).edit().putInt("cartoonFace", 2).commit();
		CartoonPicker picker = Robolectric.buildActivity(CartoonPicker.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Gallery gallery = (Gallery) picker.findViewById(R.id.gallery);
		assertEquals(3, gallery.getCount());
		ImageView preview = (ImageView) picker.findViewById(R.id.cartoon_layout);
		assertTrue(preview.getHeight() > 0);
		assertEquals(R.drawable.cartoon_sunny, shadowOf(preview.getDrawable()).getCreatedFromResId());
		// Choosing gallery item 1 saves it as the face and closes the picker.
		gallery.performItemClick(null, 1, 1);
		assertTrue(picker.isFinishing());
		assertEquals(1, picker.getSharedPreferences("cartoonType", 0).getInt("cartoonFace", 0));

		// A fresh CartoonView loads its bitmap from the saved face, so its centre pixel reflects
		// face 1.
		Bitmap face = ReflectionHelpers.getField(new CartoonView(picker), "cartoon");
		assertEquals(0xFFF0E68C, face.getPixel(face.getWidth() / 2, face.getHeight() / 2));
	}
}
