// Stand-in for the device's call log and MediaStore audio providers, which Robolectric lacks: one
// SQLite table each, registered for the authorities "call_log" and "media". It runs the query it is
// sent, adds rows through insert, and opens the file that a row's _data column names.
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class DeviceProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, " +
                "type INTEGER, subscription_id TEXT)"
        )
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, " +
                "duration INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT, " +
                "relative_path TEXT, _data TEXT)"
        )
        return true
    }

    private fun table(uri: Uri) = if (uri.authority == "call_log") "calls" else "audio"

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?,
    ): Cursor {
        // An item uri (".../<id>") narrows the query to that row.
        val id = uri.lastPathSegment?.toLongOrNull()?.toString()
        val where = if (id == null) selection else DatabaseUtils.concatenateWhere(selection, "_id = ?")
        val whereArgs = if (id == null) args else DatabaseUtils.appendSelectionArgs(args, arrayOf(id))
        return db.query(table(uri), projection, where, whereArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    /**
     * Opens read-only whatever mode is asked, whereas MediaStore honours write modes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf("_data"), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Changes no rows and returns 0, while the platform's call log and media providers update and
     * delete the matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
