// Stand-in for the phone's call log, which Robolectric does not have: a ContentProvider to
// register under CallLog.AUTHORITY. It keeps its rows in an in-memory SQLite table whose columns
// are those of CallLog.Calls that a row is given, and answers each query with its own selection.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CallLogProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// The table has only these four columns, unlike the platform call log, so inserting any
		// other CallLog.Calls column fails.
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, new INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The Uri is ignored, so a Uri with a row id still queries the whole table, unlike the
		// platform provider.
		return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("calls", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("calls", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
