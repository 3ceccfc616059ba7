// The host's download service, for the tests and the example: Android's download cursor answers
// getInt on every column, Robolectric's on the status alone (0 for the byte counts). This one gives
// the byte counts' values too, as DownloadUtils.queryState reads them.
package com.valvivio.sdk;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadServiceShadow extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int columnIndex) {
                if (columnIndex == getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        || columnIndex == getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) {
                    return (int) getLong(columnIndex);
                }
                return super.getInt(columnIndex);
            }
        };
    }
}
