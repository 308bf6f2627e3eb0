/*
 * SQLite helper that owns biometrics.db and its single table of users keyed by ID number. addRow
 * writes or overwrites a user, getById reads one back as a cursor, and truncate empties the table.
 */
package za.co.brireria.vac.module.biometrics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local cache of the biometric users fetched for verification, one row per ID number. Columns by
 * position: 0 id number, 1 name, 2-5 left thumb, left index, right thumb, right index templates,
 * 6-9 the same fingers' ISO 19794-2 templates, 10 thumbnail URL.
 */
public class BiometricDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "biometric_users";

    public BiometricDatabase(Context context) {
        super(context, "biometrics.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id_number TEXT PRIMARY KEY, name TEXT, left_thumb TEXT, left_index TEXT, "
                + "right_thumb TEXT, right_index TEXT, left_thumb_iso TEXT, left_index_iso TEXT, right_thumb_iso TEXT, "
                + "right_index_iso TEXT, thumbnail TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it empty, so every cached user is lost
        // and must be fetched again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void addRow(String idNumber, String name, String leftThumb, String leftIndex, String rightThumb,
                       String rightIndex, String leftThumbIso, String leftIndexIso, String rightThumbIso,
                       String rightIndexIso, String thumbnail) {
        // Values bind by position, so the argument order must match the column order in onCreate.
        // INSERT OR REPLACE overwrites a repeated ID number instead of failing on the primary key.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + TABLE + " VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{idNumber, name, leftThumb, leftIndex, rightThumb, rightIndex, leftThumbIso,
                        leftIndexIso, rightThumbIso, rightIndexIso, thumbnail});
    }

    public Cursor getById(String idNumber) {
        // The caller owns the returned cursor and must close it. Because id_number is the primary
        // key, the cursor holds zero or one row.
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE + " WHERE id_number = ?", new String[]{idNumber});
    }

    public void truncate() {
        // Deleting with no where clause removes every row but keeps the table.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
