package nz.co.jsalibrary.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Replacement of the jsalibrary helper (no registry serves it): ORMLite's open helper, as the app
 * uses it.
 */
public abstract class JSAOrmliteOpenHelper extends OrmLiteSqliteOpenHelper {

    public JSAOrmliteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }
}
