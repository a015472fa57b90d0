/*
 * Lists the SMS messages received from or sent to one stored phone number in a ListView. onCreate
 * reads the number from the default shared preferences and keeps its last ten digits. Each button
 * click queries the SMS content provider, copies the matching rows into a MatrixCursor and shows
 * their body column. Sent bodies pass through convertMsg, which replaces a recognized two-digit
 * command code with a fixed readable text.
 */
package com.example.Gsm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sms_list extends Activity implements View.OnClickListener {

	ListView lvMsg;
	TextView lblMsg;
	Button btnInbox, btnSentbox;
	SimpleCursorAdapter adapter;
	/**
	 * Holds the last ten digits of the saved phone number; onClick compares each message address
	 * against it with a country or trunk prefix added.
	 */
	String number; // phone number
	SharedPreferences setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_list);
		
		btnInbox = (Button) findViewById(R.id.btn_inbox);
		btnInbox.setOnClickListener(this);
		
		btnSentbox = (Button) findViewById(R.id.btn_sentbox);
		btnSentbox.setOnClickListener(this);
		
		lvMsg = (ListView) findViewById(R.id.lvMsg);
		
		setting = PreferenceManager.getDefaultSharedPreferences(this);
		// Keeping only the last ten digits strips any leading 0 or country prefix, so the prefixes
		// tested in onClick can be added back uniformly.
		number = setting.getString("phone", null);

		// keep the last 10 digits of the phone number
		number = number.substring((number.length() - 10), number.length());
		
	}

	@Override
	public void onClick(View v) {
		// display inbox messages 
		if (v == btnInbox) {

			Uri inboxURI = Uri.parse("content://sms/inbox");
			String[] required_columns = new String[] { "_id", "address", "body" };

			Cursor cursor = getContentResolver().query(inboxURI,
					required_columns, null, null, null);

			// The filtered copy keeps the same three columns, because SimpleCursorAdapter needs
			// the _id column even though only body is displayed.
			MatrixCursor newCursor = new MatrixCursor(required_columns);
			int colCount = cursor.getColumnCount();
			Object[] currentRow;

			// The cursor is positioned on the first row before the do-while; the count check keeps
			// the loop from reading a row when the query returned nothing.
			cursor.moveToFirst();

			// get messages from inbox
			if (cursor.getCount() != 0) {
				do {
					String adr = cursor.getString(cursor
							.getColumnIndex("address"));
					// An inbox address matches only as 0, +98 or 98 followed by the ten stored
					// digits; any other form is skipped.
					if ((adr.equals("0" + number))
							|| (adr.equals("+98" + number))
							|| (adr.equals("98" + number))) {
						currentRow = new Object[colCount];
						currentRow[0] = cursor.getString(0);
						currentRow[1] = cursor.getString(1);
						currentRow[2] = cursor.getString(2);

						newCursor.addRow(currentRow);
					}
				} while (cursor.moveToNext());
			}

			// show message if no message in inbox
			if (newCursor.getCount() == 0) {
				// If no row matched, a single placeholder row with a fixed text is added so the
				// list shows a notice instead of staying empty.
				currentRow = new Object[colCount];
				currentRow[0] = "1";
				currentRow[1] = "null";
				currentRow[2] = "موردی یافت نشد";

				newCursor.addRow(currentRow);
			}

			// Each row layout shows only the body column, in its lblMsg view.
			adapter = new SimpleCursorAdapter(this, R.layout.row, newCursor,
					new String[] { "body" }, new int[] { R.id.lblMsg });

			lvMsg.setAdapter(adapter);

		}
		
		// display sentbox messages 
		if (v == btnSentbox) {

			Uri sentURI = Uri.parse("content://sms/sent");
			String[] required_columns = new String[] { "_id", "address", "body" };

			Cursor cursor = getContentResolver().query(sentURI,
					required_columns, null, null, null);

			MatrixCursor newCursor = new MatrixCursor(required_columns);
			int colCount = cursor.getColumnCount();
			Object[] currentRow;

			cursor.moveToFirst();

			// get messages from sentbox
			if (cursor.getCount() != 0) {
				do {
					String adr = cursor.getString(cursor
							.getColumnIndex("address"));
					// The sent box accepts the same prefixes as the inbox, plus 0098.
					if ((adr.equals("0" + number))
							|| (adr.equals("+98" + number))
							|| (adr.equals("98" + number))
							|| (adr.equals("0098" + number))) {
						currentRow = new Object[colCount];
						currentRow[0] = cursor.getString(0);
						currentRow[1] = cursor.getString(1);

						// change message
						String body = cursor.getString(2);
						// Only sent bodies are rewritten; inbox bodies are shown unchanged.
						currentRow[2] = convertMsg(body);

						newCursor.addRow(currentRow);
					}
				} while (cursor.moveToNext());
			}

			// show message if no message in sentbox
			if (newCursor.getCount() == 0) {
				currentRow = new Object[colCount];
				currentRow[0] = "1";
				currentRow[1] = "null";
				currentRow[2] = "موردی یافت نشد";

				newCursor.addRow(currentRow);
			}

			adapter = new SimpleCursorAdapter(this, R.layout.row, newCursor,
					new String[] { "body" }, new int[] { R.id.lblMsg });

			lvMsg.setAdapter(adapter);

		}
	}

	//change msg
	private String convertMsg(String msg) {

		// The lazy pattern captures the shortest run from a '*' to the next '#'.
		Pattern p = Pattern.compile("([*](.*?)[#])");
		// Matching starts after the first character, so a '*' in position 0 cannot begin a
		// command.
		Matcher m = p.matcher(msg.substring(1, msg.length()));
		String txt = null;
		String cmd = "";

		// When there are several matches, the last one is kept.
		while (m.find()) {
			cmd = m.group(1);
		}

		// check msg has command
		if (!cmd.equals("")) {
			// The two characters after the '*' form the code: for the body "x*31#", matching runs
			// on "*31#", cmd becomes "*31#", and the code is "31".
			cmd = cmd.substring(1, 3);

			switch (cmd) {
			case "30":
				msg = "دزدگیر خاموش شد";
				break;
			case "31":
				msg = "دزدگیر روشن شد";
				break;
			case "40":
				msg = "درخواست استعلام شارژ ارسال شد";
				break;
			case "41":
				// The parameter is the last #...# group in the full body, with its delimiters
				// removed: for "x*41#1234#" the code is "41" and txt is "1234".
				p = Pattern.compile("([#](.*?)[#])");
				m = p.matcher(msg);
				while (m.find()) {
					txt = m.group(1);
				}

				txt = txt.substring(1, txt.length() - 1);
				msg = "دستگاه با رمز " + txt + "شارژ شد";
				break;
			case "50":
				msg = "تلفن کننده خاموش شد";
				break;
			case "51":
				msg = "تلفن کننده روشن شد";
				break;
			case "52":
				msg = "درخواست توقف شماره گیری ارسال شد";
				break;
			case "10":
				msg = "خروجی شماره 1 خاموش شد";
				break;
			case "11":
				msg = "خروجی شماره 1 روشن شد";
				break;
			case "12":
				msg = "خروجی شماره 1 لحظه ای روشن شد";
				break;
			case "20":
				msg = "خروجی شماره 2 خاموش شد";
				break;
			case "21":
				msg = "خروجی شماره 2 روشن شد";
				break;
			case "22":
				msg = "خروجی شماره 2 لحظه ای روشن شد";
				break;
			case "55":
				p = Pattern.compile("([#](.*?)[#])");
				m = p.matcher(msg);
				while (m.find()) {
					txt = m.group(1);
				}

				txt = txt.substring(1, txt.length() - 1);
				msg = "متن زیر برای دستگه ارسال شد:\n" + txt;
				break;

			// An unrecognized code leaves the body as it was, and so does a body with no command
			// match.
			default:
				break;
			}
		}

		return msg;
	}
}
