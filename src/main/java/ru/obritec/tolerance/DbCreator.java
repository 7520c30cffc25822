package ru.obritec.tolerance;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Opens the app's database, building it on first creation from the script assets/tolerance.sql:
 * the ISO 286 tables that the search reads and the empty query history.
 */
public class DbCreator extends SQLiteOpenHelper {

	public static final String SCRIPT = "tolerance.sql";
	private final Context context;

	public DbCreator(Context context, String name) {
		super(context, name, null, 1);
		this.context = context;
	}

	public SQLiteDatabase openDataBase() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The statements of the script end with ";" at the end of a line.
		try (InputStream in = context.getAssets().open(SCRIPT);
				Scanner statements = new Scanner(in, "UTF-8").useDelimiter(";\\s*\n")) {
			while (statements.hasNext()) {
				String sql = statements.next().trim();
				if (sql.length() > 0) db.execSQL(sql);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + SCRIPT, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
