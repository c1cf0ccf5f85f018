package lanrevex.ir.libraryapp;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager gives byte counts only through getLong; a device's cursor gives
 * them through getInt too, as the app reads them. This answers a query with the same rows in a
 * plain cursor.
 */
@Implements(DownloadManager.class)
public class SizedDownloadManager extends ShadowDownloadManager {
    static final String[] COLUMNS = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES};

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        try (Cursor c = super.query(query)) {
            while (c.moveToNext())
                rows.addRow(new Object[]{c.getInt(c.getColumnIndex(COLUMNS[0])), c.getLong(c.getColumnIndex(COLUMNS[1])), c.getLong(c.getColumnIndex(COLUMNS[2]))});
        }
        return rows;
    }
}
