/*
 * Copies the SQLite file of the given name out of the app's assets into the path
 * Context.getDatabasePath gives when no file is there yet, then opens that file read-write with
 * SQLiteDatabase.openDatabase. Once the file exists it is opened as it stands, so rows written
 * into it are still there on later openings. The helper base class gets version 1 and empty
 * onCreate and onUpgrade.
 */
package net.sylerix.ch_full;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the dictionary bundled in the assets, installing it into the app's database folder on
 * first use.
 */
public class ExternalDbOpenHelper extends SQLiteOpenHelper {
	private final Context context;
	private final String databaseName;

	public ExternalDbOpenHelper(Context context, String databaseName) {
		super(context, databaseName, null, 1);
		this.context = context;
		this.databaseName = databaseName;
	}

	public SQLiteDatabase openDataBase() {
		File db_file = context.getDatabasePath(databaseName);
		if (!db_file.exists()) {
			// On a fresh install the databases folder may not exist yet, and FileOutputStream does
			// not create parent folders.
			db_file.getParentFile().mkdirs();
			try {
				InputStream in = context.getAssets().open(databaseName);
				OutputStream out = new FileOutputStream(db_file);
				byte[] buffer = new byte[8192];
				int n;
				// read returns -1 at the end of the stream, which ends the copy.
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				out.close();
				in.close();
			} catch (IOException e) {
				Log.e("ExternalDbOpenHelper", "Dictionary install failed: " + e.getMessage());
			}
		}
		return SQLiteDatabase.openDatabase(db_file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
