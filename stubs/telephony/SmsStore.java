/*
 * stand-in for the phone's sms store (content://sms), which robolectric does not have:
 * keeps the messages of each folder (inbox, sent) in memory, in the order they came.
 * compiled for the tests only; they register it with Robolectric.setupContentProvider.
 */
package telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsStore extends ContentProvider {

	private final Map<String, List<Map<String, Object>>> folders = new HashMap<>();
	private long last_id;

	@Override
	public boolean onCreate() {
		return true;
	}

	private List<Map<String, Object>> folder(Uri uri) {
		List<Map<String, Object>> rows = folders.get(uri.getLastPathSegment());
		if (rows == null) {
			rows = new ArrayList<>();
			folders.put(uri.getLastPathSegment(), rows);
		}
		return rows;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Map<String, Object> row = new HashMap<>();
		row.put("_id", ++last_id);
		row.put("address", values.getAsString("address"));
		row.put("body", values.getAsString("body"));
		folder(uri).add(row);
		return ContentUris.withAppendedId(uri, last_id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (projection == null) {
			projection = new String[] { "_id", "address", "body" };
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		// Selection, arguments and sort order are ignored here, so every row of the folder comes
		// back in insertion order, whereas Android's SMS provider filters rows by the selection.
		for (Map<String, Object> row : folder(uri)) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
