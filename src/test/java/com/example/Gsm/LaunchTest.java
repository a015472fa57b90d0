/*
 * Finds the activity that the manifest marks for the launcher, builds that class with Robolectric
 * from the same intent, and checks the first screen. With no settings saved, that screen must be
 * Main showing the first-run dialog. All seven button labels are printed for a person to read, but
 * only the charge button's text is asserted.
 */
package com.example.Gsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// starts the app as a phone's launcher does and prints what its first screen shows
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherStartsMainWithTheFirstRunDialog() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The intent is null if no activity is declared as the launcher entry, and then the next
		// line fails on getComponent().
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();

		// Robolectric starts each test with empty shared preferences, so the latest dialog is the
		// one Main opens for a first run.
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("screen: " + activity.getTitle() + " (" + activity.getLocalClassName() + ")");
		System.out.println("dialog: " + shadowOf(dialog).getTitle());
		int[] buttons = { R.id.btn_charge, R.id.btn_inquiry, R.id.btn_alarm, R.id.btn_output,
				R.id.btn_phoner, R.id.btn_stop, R.id.btn_msg };
		for (int id : buttons) {
			System.out.println("button: " + ((Button) activity.findViewById(id)).getText());
		}
		assertEquals(Main.class, activity.getClass());
		assertEquals(activity.getString(R.string.title_first), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.btn_charge), ((Button) activity.findViewById(R.id.btn_charge)).getText().toString());
	}
}
