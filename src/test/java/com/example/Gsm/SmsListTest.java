/*
 * Registers the in-memory SMS store under the authority "sms", unlocks Main with PHONE, and
 * inserts rows into its inbox or sent folder. show() opens Sms_list from the intent that Main's
 * menu starts, clicks a box button, and reads the lblMsg text of every adapter row. The tests
 * expect the device number to match whether it is written with a 0, +98, 98 or 0098 prefix, and
 * other numbers to be left out. They also expect sent commands to be shown as descriptions, and a
 * box with no matches to show one placeholder row.
 */
package com.example.Gsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import telephony.SmsStore;

@RunWith(RobolectricTestRunner.class)
public class SmsListTest {
	/**
	 * The expected text of the single row shown when nothing in the box matches the device.
	 */
	static final String NONE = "موردی یافت نشد";

	Main main;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		main = MainTest.unlocked().get();
	}

	private void put(String folder, String address, String body) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		// The last path segment becomes the folder name that the store groups rows under.
		main.getContentResolver().insert(Uri.parse("content://sms/" + folder), values);
	}

	// opens the message list from Main's menu, clicks a box and returns the rows it shows
	private List<String> show(int box) {
		shadowOf(main).clickMenuItem(R.id.action_sms_list);
		Sms_list list = Robolectric.buildActivity(Sms_list.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		list.findViewById(box).performClick();
		ListView lvMsg = (ListView) list.findViewById(R.id.lvMsg);
		ListAdapter adapter = lvMsg.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView row = (TextView) adapter.getView(i, null, lvMsg).findViewById(R.id.lblMsg);
			rows.add(row.getText().toString());
		}
		return rows;
	}

	@Test
	public void inboxShowsOnlyTheDeviceMessages() {
		put("inbox", "09121234567", "one");
		put("inbox", "09351234567", "other");
		put("inbox", "+989121234567", "two");
		put("inbox", "989121234567", "three");
		put("sent", "09121234567", "*1234*40#");
		// Rows come back in insertion order. The 0935 number and the sent message are left out.
		assertEquals(Arrays.asList("one", "two", "three"), show(R.id.btn_inbox));
	}

	@Test
	public void sentBoxDescribesEachCommand() {
		String[] bodies = { "*1234*41#5555#", "*1234*55#salam#", "*1234*31#", "*1234*30#",
				"*1234*51#", "*1234*50#", "*1234*52#", "*1234*40#",
				"*1234*11#", "*1234*10#", "*1234*12#", "*1234*21#", "*1234*20#", "*1234*22#" };
		String[] prefixes = { "0", "+98", "98", "0098" };
		for (int i = 0; i < bodies.length; i++) {
			// i%4 cycles the prefixes; for example, i=5 stores "+98" + "9121234567".
			put("sent", prefixes[i % 4] + "9121234567", bodies[i]);
		}
		// This is a different number, so it adds no row.
		put("sent", "09131234567", "*1234*40#");
		assertEquals(Arrays.asList("دستگاه با رمز 5555شارژ شد",
				"متن زیر برای دستگه ارسال شد:\nsalam",
				"دزدگیر روشن شد", "دزدگیر خاموش شد",
				"تلفن کننده روشن شد", "تلفن کننده خاموش شد",
				"درخواست توقف شماره گیری ارسال شد", "درخواست استعلام شارژ ارسال شد",
				"خروجی شماره 1 روشن شد", "خروجی شماره 1 خاموش شد", "خروجی شماره 1 لحظه ای روشن شد",
				"خروجی شماره 2 روشن شد", "خروجی شماره 2 خاموش شد", "خروجی شماره 2 لحظه ای روشن شد"),
				show(R.id.btn_sentbox));
	}

	@Test
	public void boxWithNothingForTheDeviceShowsOneRow() {
		put("inbox", "09351234567", "other");
		assertEquals(Arrays.asList(NONE), show(R.id.btn_inbox));
		// Each call to show() builds a new Sms_list from a fresh menu click.
		assertEquals(Arrays.asList(NONE), show(R.id.btn_sentbox));
	}
}
