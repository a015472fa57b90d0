/*
 * Sends command text messages to one stored phone number, each built from a stored device password
 * and a command code chosen in a dialog. onCreate reads the phone and password from the default
 * shared preferences. It then shows a non-cancelable first-run setup dialog if no phone is stored,
 * or an app-password gate otherwise, and wires seven buttons that each open their own dialog. Most
 * dialogs write the finished text into the shared sms field and call sure_dialog, which sends it
 * through sendSMS only after a second confirmation; inquiry and stop send directly. sendSMS swaps
 * in a fresh pair of sent/delivered receivers, and onDestroy unregisters the last pair.
 */
package com.example.Gsm;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Main extends Activity {
	/**
	 * Alias for the activity, used inside the anonymous listeners below, where this would refer to
	 * the listener object instead.
	 */
	final Context context = this;

	/**
	 * Set by the first back press and cleared by a delayed task two seconds later; only a second
	 * press inside that window reaches super.onBackPressed and leaves the activity.
	 */
	private boolean doubleBackToExitPressedOnce;
	SharedPreferences setting;
	/**
	 * Both fields are overwritten from preferences in onCreate and onStart, with null as the
	 * default when a key is absent, so the empty initial values rarely survive.
	 */
	String phoneNo = "";
	String pass = "";
	private Button btn_charge;
	private Button btn_inquiry;
	private Button btn_alarm;
	private Button btn_output;
	private Button btn_phoner;
	private Button btn_stop;
	private Button btn_msg;
	TextView charge_code;
	Spinner deviceMenu;
	Spinner outputsMenu;
	Spinner outputStatus;
	TextView msg;
	TextView new_device_pass;
	String device_menu;
	String outputs_menu;
	String output_status;
	/**
	 * Message awaiting confirmation. The charge, alarm, output, phoner and message handlers write
	 * it, and the yes handler in sure_dialog reads it when clicked, so it always holds the most
	 * recently built command.
	 */
	String sms;
	/**
	 * Hold the receivers registered by the latest sendSMS call; both stay null until the first
	 * message is sent.
	 */
	BroadcastReceiver sent_receiver;
	BroadcastReceiver delivered_receiver;

	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
			// The Handler is created on the UI thread, so the reset runs there after 2000 ms
			// without extra synchronization.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		// load setting for first time
		setting = PreferenceManager.getDefaultSharedPreferences(this);
		phoneNo = setting.getString("phone", null);
		pass = setting.getString("pass", null);
		
		// if activity runs for first time
		if (setting.getString("phone", null) == null) {
			final Dialog first_dialog = new Dialog(context);
			first_dialog.setContentView(R.layout.first_dialog);
			first_dialog.setTitle(R.string.title_first);
			// Not cancelable, so back or outside touches cannot close it; it only closes once all
			// three fields pass validation.
			first_dialog.setCancelable(false);

			final TextView et_phoneNo = (TextView) first_dialog
					.findViewById(R.id.et_phonNo);
			final TextView et_pass = (TextView) first_dialog
					.findViewById(R.id.et_pass);
			final TextView et_app_pass = (TextView) first_dialog
					.findViewById(R.id.et_app_pass);

			Button btn_save = (Button) first_dialog.findViewById(R.id.btn_save);
			btn_save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checks run in order phone, device password, app password, and the first
					// failure shows its toast and keeps the dialog open. The phone must be exactly
					// 11 characters after trimming, so "0912345678" (10) is rejected.
					if (et_phoneNo.getText().toString().trim().length() != 11) {
						Toast.makeText(getApplicationContext(),
								R.string.enter_correct_phone, Toast.LENGTH_LONG)
								.show();
					} else if (et_pass.getText().toString().trim().length() == 0) {
						Toast.makeText(getApplicationContext(),
								R.string.enter_pass, Toast.LENGTH_LONG).show();
					} else if (et_app_pass.getText().toString().trim().length() == 0) {
						Toast.makeText(getApplicationContext(),
								R.string.enter_app_pass, Toast.LENGTH_LONG)
								.show();
					} else {
						SharedPreferences.Editor e = setting.edit();
						// Values are stored as typed, without the trim used for validation above.
						e.putString("phone", et_phoneNo.getText().toString());
						e.putString("pass", et_pass.getText().toString());
						e.putString("app_pass", et_app_pass.getText()
								.toString());
						e.commit();
						// Re-read after commit so the fields used when building messages match
						// what was just saved.
						phoneNo = setting.getString("phone", null);
						pass = setting.getString("pass", null);
						first_dialog.dismiss();
						Toast.makeText(getApplicationContext(),
								R.string.setting_changed, Toast.LENGTH_LONG)
								.show();
					}
				}
			});
			first_dialog.show();
		} else {
			// Gate for later launches: the dialog cannot be cancelled and only closes when the
			// typed text equals the stored app password exactly, with no trimming.
			final Dialog pass_dialog = new Dialog(context);
			pass_dialog.setContentView(R.layout.pass_dialog);
			pass_dialog.setTitle(R.string.title_pass);
			pass_dialog.setCancelable(false);

			final EditText et_app_pass = (EditText) pass_dialog
					.findViewById(R.id.et_enter_app_pass);
			Button btn_enter = (Button) pass_dialog.findViewById(R.id.btn_enter);
			btn_enter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (et_app_pass.getText().toString()
							.equals(setting.getString("app_pass", null))) {
						Toast.makeText(getApplicationContext(), R.string.welcome,
								Toast.LENGTH_LONG).show();
						pass_dialog.dismiss();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.wrong_pass, Toast.LENGTH_LONG).show();
					}
				}
			});
			pass_dialog.show();
		}

		// Buttons are wired whether or not a dialog is showing; the modal dialog sits above them
		// until dismissed.
		btn_charge = (Button) findViewById(R.id.btn_charge);
		btn_inquiry = (Button) findViewById(R.id.btn_inquiry);
		btn_alarm = (Button) findViewById(R.id.btn_alarm);
		btn_output = (Button) findViewById(R.id.btn_output);
		btn_phoner = (Button) findViewById(R.id.btn_phoner);
		btn_stop = (Button) findViewById(R.id.btn_stop);
		btn_msg = (Button) findViewById(R.id.btn_msg);
		
		// set listeners for buttons
		btn_charge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// initialize charge dialog
				final Dialog charge_dialog = new Dialog(context);
				charge_dialog.setContentView(R.layout.charge_dialog);
				charge_dialog.setTitle(R.string.title_charge);

				// Reassigned each time the dialog opens, so the send handler reads the field of
				// the dialog currently shown.
				charge_code = (TextView) charge_dialog
						.findViewById(R.id.charge_code);

				Button btn_send = (Button) charge_dialog
						.findViewById(R.id.btn_send);
				Button btn_back = (Button) charge_dialog
						.findViewById(R.id.btn_back);

				btn_send.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String code = charge_code.getText().toString().trim();
						// Accepts 1 to 20 characters after trimming; empty or longer input only
						// shows a toast.
						if (code.length() > 20 || code.length() == 0) {
							Toast.makeText(getApplicationContext(),
									R.string.enter_correct_code,
									Toast.LENGTH_LONG).show();
						} else {
							// With pass "1234" and code "5678" this builds "*1234*41#5678#".
							sms = "*" + pass + "*41#" + code + "#";
							sure_dialog(charge_dialog);
						}
					}
				});
				btn_back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						charge_dialog.dismiss();
					}
				});

				charge_dialog.show();
			}
		});

		btn_inquiry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// initialize enquiry dialog
				final Dialog inquiry_dialog = new Dialog(context);
				inquiry_dialog.setContentView(R.layout.inquiry_dialog);
				inquiry_dialog.setTitle(R.string.title_inquiry);

				Button btn_yes = (Button) inquiry_dialog
						.findViewById(R.id.btn_yes);

				Button btn_no = (Button) inquiry_dialog
						.findViewById(R.id.btn_no);

				btn_yes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Local variable shadows the sms field, so sending here leaves any pending
						// confirmed message untouched; this path skips sure_dialog and sends on
						// the first "yes".
						String sms = "*" + pass + "*40#";
						sendSMS(phoneNo, sms);
						inquiry_dialog.dismiss();
					}
				});

				btn_no.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						inquiry_dialog.dismiss();
					}
				});

				inquiry_dialog.show();
			}
		});

		btn_alarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// initialize alarm dialog
				final Dialog device_dialog = new Dialog(context);

				device_dialog.setContentView(R.layout.device_dialog);
				device_dialog.setTitle(R.string.title_alarm);

				Button btn_send = (Button) device_dialog
						.findViewById(R.id.btn_send);
				Button btn_back = (Button) device_dialog
						.findViewById(R.id.btn_back);
				// Shared with the phoner dialog, which reassigns the same field; each send handler
				// reads whichever spinner was assigned last.
				deviceMenu = (Spinner) device_dialog
						.findViewById(R.id.status_menu);

				btn_send.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String status;
						device_menu = deviceMenu.getSelectedItem().toString();
						// Compares the displayed item with the localized "on" string; any other
						// selection produces "30".
						if (device_menu.equals(
								getResources().getString(R.string.on))) {
							status = "31";
						} else { // off is selected
							status = "30";
						}
						sms = "*" + pass + "*" + status + "#";
						sure_dialog(device_dialog);
					}
				});
				btn_back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						device_dialog.dismiss();
					}
				});

				device_dialog.show();
			}
		});

		btn_output.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// create output dialog
				final Dialog output_dialog = new Dialog(context);

				output_dialog.setContentView(R.layout.output_dialog);
				output_dialog.setTitle(R.string.title_output);

				Button btn_send = (Button) output_dialog
						.findViewById(R.id.btn_send);
				Button btn_back = (Button) output_dialog
						.findViewById(R.id.btn_back);
				outputsMenu = (Spinner) output_dialog
						.findViewById(R.id.outputs_menu);
				outputStatus = (Spinner) output_dialog
						.findViewById(R.id.status_menu);

				btn_send.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String status;
						// The status is two digits: the first picks the output (1 or 2), the
						// second the state. For example output2 with off gives "20", sent as "*" +
						// pass + "*20#".
						outputs_menu = outputsMenu.getSelectedItem().toString();
						output_status = outputStatus.getSelectedItem()
								.toString();
						if (outputs_menu.equals(getResources().getString(
								R.string.output1))) {
							status = "1";
						} else { // output2 is selected
							status = "2";
						}
						// Three outcomes: "on" appends 1, "off" appends 0, and any other spinner
						// item appends 2.
						if (output_status.equals(
								getResources().getString(R.string.on))) {
							status += "1";
						} else if (output_status.equals(
								getResources().getString(R.string.off))) {
							status += "0";
						}
						// neither on nor off is selected
						else {
							status += "2";
						}

						sms = "*" + pass + "*" + status + "#";
						sure_dialog(output_dialog);
					}
				});
				btn_back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						output_dialog.dismiss();
					}
				});

				output_dialog.show();
			}
		});

		btn_phoner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// create phoner dialog
				final Dialog device_dialog = new Dialog(context);

				device_dialog.setContentView(R.layout.device_dialog);
				device_dialog.setTitle(R.string.title_phoner);

				Button btn_send = (Button) device_dialog
						.findViewById(R.id.btn_send);
				Button btn_back = (Button) device_dialog
						.findViewById(R.id.btn_back);
				deviceMenu = (Spinner) device_dialog
						.findViewById(R.id.status_menu);

				btn_send.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String status;
						device_menu = deviceMenu.getSelectedItem().toString();
						// Same selection rule as the alarm dialog, with codes "51" for on and "50"
						// otherwise.
						if (device_menu.equals(
								getResources().getString(R.string.on))) {
							status = "51";
						} else { // off is selected
							status = "50";
						}
						sms = "*" + pass + "*" + status + "#";
						sure_dialog(device_dialog);
					}
				});
				btn_back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						device_dialog.dismiss();
					}
				});

				device_dialog.show();
			}
		});

		// Reuses the yes/no layout of the inquiry dialog with a different title, and like inquiry
		// sends directly without sure_dialog.
		btn_stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// initialize stop confirmation dialog
				final Dialog inquiry_dialog = new Dialog(context);
				inquiry_dialog.setContentView(R.layout.inquiry_dialog);
				inquiry_dialog.setTitle(R.string.title_stop);

				Button btn_yes = (Button) inquiry_dialog
						.findViewById(R.id.btn_yes);

				Button btn_no = (Button) inquiry_dialog
						.findViewById(R.id.btn_no);

				btn_yes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String sms = "*" + pass + "*52#";
						sendSMS(phoneNo, sms);
						inquiry_dialog.dismiss();
					}
				});

				btn_no.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						inquiry_dialog.dismiss();
					}
				});

				inquiry_dialog.show();
			}
		});

		btn_msg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// initialize message dialog
				final Dialog msg_dialog = new Dialog(context);
				msg_dialog.setContentView(R.layout.msg_dialog);
				msg_dialog.setTitle(R.string.btn_msg);

				msg = (TextView) msg_dialog
						.findViewById(R.id.et_msg);

				Button btn_send = (Button) msg_dialog
						.findViewById(R.id.btn_send);

				Button btn_back = (Button) msg_dialog
						.findViewById(R.id.btn_back);

				btn_send.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String txt = msg.getText().toString().trim();
						// Only the upper bound is checked: up to 37 characters after trimming
						// pass, including empty text.
						if (txt.length() > 37) {
							Toast.makeText(getApplicationContext(),
									R.string.enter_correct_msg,
									Toast.LENGTH_LONG).show();
						} else {
							// With pass "1234" and text "hi" this builds "*1234*55#hi#".
							sms = "*" + pass + "*55#" + txt + "#";
							sure_dialog(msg_dialog);
						}
					}
				});

				btn_back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						msg_dialog.dismiss();
					}
				});

				msg_dialog.show();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Two separate checks, so after starting either activity the item is still passed to the
		// superclass, whose return value is returned.
		if (id == R.id.action_settings) {
			Intent settings_activity = new Intent(this, SettingsActivity.class);
			startActivity(settings_activity);
		}
		if (id == R.id.action_sms_list) {
			Intent sms_list_activity = new Intent(this, Sms_list.class);
			startActivity(sms_list_activity);

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		// Re-reads the preferences each time the activity becomes visible, so values changed while
		// it was stopped are used for the next message.
		setting = PreferenceManager.getDefaultSharedPreferences(this);
		phoneNo = setting.getString("phone", null);
		pass = setting.getString("pass", null);
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Releases the receivers of the last message before the activity is destroyed.
		unregisterReceivers();
		super.onDestroy();
	}

	// unregisters the receivers of the last SMS, if one was sent
	private void unregisterReceivers() {
		// The two receivers are always assigned together in sendSMS, so testing one covers both.
		if (sent_receiver != null) {
			unregisterReceiver(sent_receiver);
			unregisterReceiver(delivered_receiver);
		}
	}

	/**
	 * Second confirmation for a built command. On yes it sends the current sms, then closes both
	 * this dialog and the caller's dialog; on no only this dialog closes, leaving the caller open
	 * for edits.
	 */
	public void sure_dialog(final Dialog current_dial) {
		// initialize confirmation dialog
		final Dialog inquiry_dialog = new Dialog(context);
		inquiry_dialog.setContentView(R.layout.inquiry_dialog);
		inquiry_dialog.setTitle(R.string.title_sure);

		Button btn_yes = (Button) inquiry_dialog.findViewById(R.id.btn_yes);

		Button btn_no = (Button) inquiry_dialog.findViewById(R.id.btn_no);

		btn_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads sms at click time, not when this dialog was created.
				sendSMS(phoneNo, sms);
				inquiry_dialog.dismiss();
				current_dial.dismiss();
			}
		});

		btn_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inquiry_dialog.dismiss();
			}
		});

		inquiry_dialog.show();
	}
	
	private void sendSMS(String phoneNumber, String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Fixed actions, request code 0 and flags 0 mean every call yields the same PendingIntent
		// identity, so reports for any earlier message go to whichever receivers are registered
		// when they arrive.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
				SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
				new Intent(DELIVERED), 0);

		// ---the receivers of the last SMS go: the new ones get its reports too---
		unregisterReceivers();

		// ---when the SMS has been sent---
		registerReceiver(sent_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// Only the listed result codes show a toast; any other code is ignored.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), R.string.sms_sent,
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getBaseContext(), R.string.sms_notsend,
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(getBaseContext(), R.string.radio_off,
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(getBaseContext(), "Null PDU",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(getBaseContext(), R.string.no_service,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}, new IntentFilter(SENT));

		// ---when the SMS has been delivered---
		registerReceiver(delivered_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// Only success and cancellation are reported; other result codes show nothing.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), R.string.delivered,
							Toast.LENGTH_SHORT).show();
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(getBaseContext(), R.string.not_deliverd,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}, new IntentFilter(DELIVERED));

		SmsManager sms = SmsManager.getDefault();
		// A null service-centre address uses the device default; sentPI fires once the radio sends
		// the message and deliveredPI once the recipient confirms delivery.
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}
}
