/*
 * Drives Main under Robolectric by typing into dialog views by id, clicking them, and reading the
 * results from the shadows: the latest dialog, the latest toast, and the last text sent through
 * the default SmsManager. Most tests call start(), which saves the settings and unlocks Main; the
 * helpers that read main only work after that. The expected texts show the command format: "*",
 * the device password, "*", a two-digit code, "#", and for charge and message also a payload
 * followed by "#". Nearly all tests end by asserting on the last SMS or on toasts, which is why
 * forgetLastSms clears the SMS state first.
 */
package com.example.Gsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.InputType;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Eleven digits; the first-run test shows that ten digits are refused.
	 */
	static final String PHONE = "09121234567";

	/**
	 * Set by start() only. It stays null in tests that build Main themselves.
	 */
	ActivityController<Main> controller;
	Main main;

	// saves the settings of a first run, starts Main and passes its app-password dialog
	static ActivityController<Main> unlocked() {
		// commit() writes synchronously, so the values are in place before setup() runs Main's
		// onCreate.
		SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		e.putString("phone", PHONE).putString("pass", "1234").putString("app_pass", "0000").commit();
		// With phone and app_pass saved, Main opens the app-password dialog rather than the
		// first-run one, as appPasswordDialogOpensOnlyForTheRightPassword checks.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Dialog pass_dialog = ShadowDialog.getLatestDialog();
		type(pass_dialog, R.id.et_enter_app_pass, "0000");
		click(pass_dialog, R.id.btn_enter);
		return controller;
	}

	/**
	 * Clearing before each test lets assertNull(lastSms()) mean that nothing was sent in this
	 * test.
	 */
	@Before
	public void forgetLastSms() {
		// the default SmsManager outlives a test
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	private void start() {
		controller = unlocked();
		main = controller.get();
	}

	/**
	 * The cast works for EditText fields, since EditText is a TextView.
	 */
	static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	static void click(Dialog dialog, int id) {
		// performClick runs the view's click listener right away, so its effects can be asserted
		// on the next line.
		dialog.findViewById(id).performClick();
	}

	// clicks a button of the main screen and returns the dialog that it opens
	private Dialog open(int button) {
		main.findViewById(button).performClick();
		// This must be read right after the click. If the click opened no dialog, it returns
		// whatever dialog was shown before.
		return ShadowDialog.getLatestDialog();
	}

	private static String title(Dialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	private String string(int id) {
		return main.getString(id);
	}

	/**
	 * This is null when nothing has been sent since forgetLastSms.
	 */
	private static ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	// sends the command dialog, answers yes to "are you sure" and returns the text sent to PHONE
	private String sendAndConfirm(Dialog command_dialog) {
		// Sending never goes out directly; it first opens a confirmation dialog.
		click(command_dialog, R.id.btn_send);
		Dialog sure = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.title_sure), title(sure));
		click(sure, R.id.btn_yes);
		// Confirming closes the confirmation and the command dialog alike.
		assertFalse(sure.isShowing());
		assertFalse(command_dialog.isShowing());
		assertEquals(PHONE, lastSms().getDestinationAddress());
		return lastSms().getText();
	}

	// types a wrong value in a command dialog and checks that sending it only shows the toast
	private void assertRefused(Dialog dialog, int field, String text, int toast) {
		// assertNull below holds only if nothing was sent earlier in the test, so callers refuse
		// values before any successful send.
		type(dialog, field, text);
		click(dialog, R.id.btn_send);
		assertEquals(string(toast), ShadowToast.getTextOfLatestToast());
		assertNull(lastSms());
	}

	// picks a status in a spinner of a command dialog and sends it
	private String sendStatus(int button, int output, int status) {
		Dialog dialog = open(button);
		// -1 is for dialogs without an outputs menu, such as alarm and phoner.
		if (output >= 0) {
			((Spinner) dialog.findViewById(R.id.outputs_menu)).setSelection(output);
		}
		((Spinner) dialog.findViewById(R.id.status_menu)).setSelection(status);
		return sendAndConfirm(dialog);
	}

	@Test
	public void firstRunRefusesEachMissingFieldThenSaves() {
		// No settings are saved here, so the first-run dialog opens. Save checks the fields in
		// order and stops at the first bad one.
		main = Robolectric.buildActivity(Main.class).setup().get();
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.title_first), title(first));
		assertFalse(shadowOf(first).isCancelable());

		// Ten digits are refused as a wrong phone number.
		type(first, R.id.et_phonNo, "0912123456");
		click(first, R.id.btn_save);
		assertEquals(string(R.string.enter_correct_phone), ShadowToast.getTextOfLatestToast());
		type(first, R.id.et_phonNo, PHONE);
		click(first, R.id.btn_save);
		assertEquals(string(R.string.enter_pass), ShadowToast.getTextOfLatestToast());
		type(first, R.id.et_pass, "1234");
		click(first, R.id.btn_save);
		assertEquals(string(R.string.enter_app_pass), ShadowToast.getTextOfLatestToast());
		assertTrue(first.isShowing());

		type(first, R.id.et_app_pass, "0000");
		click(first, R.id.btn_save);
		assertFalse(first.isShowing());
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals(PHONE, setting.getString("phone", null));
		assertEquals("1234", setting.getString("pass", null));
		assertEquals("0000", setting.getString("app_pass", null));
	}

	@Test
	public void appPasswordDialogOpensOnlyForTheRightPassword() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("phone", PHONE).putString("app_pass", "0000").commit();
		main = Robolectric.buildActivity(Main.class).setup().get();
		Dialog pass_dialog = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.title_pass), title(pass_dialog));
		assertFalse(shadowOf(pass_dialog).isCancelable());

		type(pass_dialog, R.id.et_enter_app_pass, "1111");
		click(pass_dialog, R.id.btn_enter);
		assertEquals(string(R.string.wrong_pass), ShadowToast.getTextOfLatestToast());
		assertTrue(pass_dialog.isShowing());
		type(pass_dialog, R.id.et_enter_app_pass, "0000");
		click(pass_dialog, R.id.btn_enter);
		assertEquals(string(R.string.welcome), ShadowToast.getTextOfLatestToast());
		assertFalse(pass_dialog.isShowing());
	}

	@Test
	public void chargeSendsTrimmedCodeOfOneToTwentyCharacters() {
		start();
		Dialog charge = open(R.id.btn_charge);
		assertEquals(string(R.string.title_charge), title(charge));
		// Blanks count as empty after trimming, and 21 characters is one too many.
		assertRefused(charge, R.id.charge_code, "   ", R.string.enter_correct_code);
		assertRefused(charge, R.id.charge_code, "123456789012345678901", R.string.enter_correct_code);
		// The padding is trimmed, so 20 characters pass and go out between "*1234*41#" and the
		// closing "#".
		type(charge, R.id.charge_code, " 12345678901234567890 ");
		assertEquals("*1234*41#12345678901234567890#", sendAndConfirm(charge));
	}

	@Test
	public void inquiryYesSendsAndNoDoesNot() {
		start();
		Dialog inquiry = open(R.id.btn_inquiry);
		click(inquiry, R.id.btn_no);
		assertFalse(inquiry.isShowing());
		assertNull(lastSms());
		inquiry = open(R.id.btn_inquiry);
		assertEquals(string(R.string.title_inquiry), title(inquiry));
		click(inquiry, R.id.btn_yes);
		assertEquals(PHONE, lastSms().getDestinationAddress());
		assertEquals("*1234*40#", lastSms().getText());
	}

	@Test
	public void alarmAndPhonerSendOnAndOff() {
		start();
		// Status 0 sends the code ending in 1 (on), and status 1 the code ending in 0 (off).
		assertEquals("*1234*31#", sendStatus(R.id.btn_alarm, -1, 0));
		assertEquals("*1234*30#", sendStatus(R.id.btn_alarm, -1, 1));
		assertEquals("*1234*51#", sendStatus(R.id.btn_phoner, -1, 0));
		assertEquals("*1234*50#", sendStatus(R.id.btn_phoner, -1, 1));
	}

	@Test
	public void outputsSendOnOffAndMomentaryForEachOutput() {
		start();
		// The first digit is the output number and the second is the status: 1 on, 0 off, 2
		// momentary.
		String[] expected = { "11", "10", "12", "21", "20", "22" };
		for (int i = 0; i < expected.length; i++) {
			// i/3 picks the output and i%3 the status. For example, i=5 gives output index 1 and
			// status 2, so the text is "*1234*22#".
			assertEquals("*1234*" + expected[i] + "#", sendStatus(R.id.btn_output, i / 3, i % 3));
		}
	}

	@Test
	public void stopDialingYesSends() {
		start();
		Dialog stop = open(R.id.btn_stop);
		assertEquals(string(R.string.title_stop), title(stop));
		click(stop, R.id.btn_yes);
		assertEquals("*1234*52#", lastSms().getText());
	}

	@Test
	public void messageOfUpTo37CharactersIsSent() {
		start();
		Dialog msg = open(R.id.btn_msg);
		// 38 characters are refused, and 37 characters are sent between "*1234*55#" and "#".
		assertRefused(msg, R.id.et_msg, "12345678901234567890123456789012345678", R.string.enter_correct_msg);
		type(msg, R.id.et_msg, "1234567890123456789012345678901234567");
		assertEquals("*1234*55#1234567890123456789012345678901234567#", sendAndConfirm(msg));
	}

	@Test
	public void confirmationNoAndBackSendNothing() {
		start();
		Dialog alarm = open(R.id.btn_alarm);
		click(alarm, R.id.btn_send);
		Dialog sure = ShadowDialog.getLatestDialog();
		// Answering no closes only the confirmation; the command dialog stays open until back is
		// clicked.
		click(sure, R.id.btn_no);
		assertFalse(sure.isShowing());
		assertTrue(alarm.isShowing());
		click(alarm, R.id.btn_back);
		assertFalse(alarm.isShowing());
		assertNull(lastSms());
	}

	@Test
	public void sentAndDeliveredReportsShowTheirToasts() throws Exception {
		start();
		// a second command before the reports of the first: each report still shows one toast
		click(open(R.id.btn_stop), R.id.btn_yes);
		click(open(R.id.btn_stop), R.id.btn_yes);
		// Resetting starts the toast count at zero for the reports.
		ShadowToast.reset();
		// The intents of the second command are used.
		ShadowSmsManager.TextSmsParams sms = lastSms();
		int[] sent = { Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE,
				SmsManager.RESULT_ERROR_RADIO_OFF, SmsManager.RESULT_ERROR_NULL_PDU,
				SmsManager.RESULT_ERROR_NO_SERVICE };
		String[] sent_toast = { string(R.string.sms_sent), string(R.string.sms_notsend),
				string(R.string.radio_off), "Null PDU", string(R.string.no_service) };
		for (int i = 0; i < sent.length; i++) {
			sms.getSentIntent().send(main, sent[i], null);
			// Idling the main looper delivers the broadcast to Main's receiver before the toast is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(sent_toast[i], ShadowToast.getTextOfLatestToast());
			assertEquals(i + 1, ShadowToast.shownToastCount());
		}
		sms.getDeliveryIntent().send(main, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(string(R.string.delivered), ShadowToast.getTextOfLatestToast());
		sms.getDeliveryIntent().send(main, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(string(R.string.not_deliverd), ShadowToast.getTextOfLatestToast());
		assertEquals(sent.length + 2, ShadowToast.shownToastCount());

		// none of the receivers outlives the screen
		controller.destroy();
		// After destroy, no receiver may remain for either action.
		for (String action : new String[] { "SMS_SENT", "SMS_DELIVERED" }) {
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).isEmpty());
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		start();
		main.onBackPressed();
		assertEquals(string(R.string.exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// After two seconds the first press no longer counts, so the next press only warns again.
		// The third press follows at once and finishes Main.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ShadowToast.reset();
		main.onBackPressed();
		assertEquals(string(R.string.exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void menuOpensMessageListAndSettings() {
		start();
		shadowOf(main).clickMenuItem(R.id.action_sms_list);
		assertEquals(Sms_list.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsShowSavedValuesAndChangesReachTheNextCommand() {
		start();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Pausing and stopping Main mimics leaving it for the settings screen. restart().resume()
		// below brings it back, and the last asserts show that the next command then uses the new
		// values.
		controller.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals(PHONE, settings.findPreference("phone").getSummary());
		// the passwords are neither shown under their titles nor in clear text while typed
		for (String key : new String[] { "pass", "app_pass" }) {
			EditTextPreference password = (EditTextPreference) settings.findPreference(key);
			assertNull(password.getSummary());
			assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
					password.getEditText().getInputType());
		}

		// edit the phone and the device password as a user does: open each, type, press ok
		String[] keys = { "phone", "pass" };
		String[] values = { "09357654321", "5678" };
		for (int i = 0; i < keys.length; i++) {
			// Position i relies on phone and pass being the first two items of the screen, in that
			// order.
			settings.getPreferenceScreen().onItemClick(null, null, i, 0);
			((EditTextPreference) settings.findPreference(keys[i])).getEditText().setText(values[i]);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("09357654321", settings.findPreference("phone").getSummary());
		// The device password stays without a summary even after it is changed.
		assertNull(settings.findPreference("pass").getSummary());

		controller.restart().resume();
		click(open(R.id.btn_inquiry), R.id.btn_yes);
		assertEquals("09357654321", lastSms().getDestinationAddress());
		assertEquals("*5678*40#", lastSms().getText());
	}
}
