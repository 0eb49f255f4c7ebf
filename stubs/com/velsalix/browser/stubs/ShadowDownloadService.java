// Stand-in for the device's download service columns: Robolectric's ShadowDownloadManager cursor has
// no COLUMN_MEDIA_TYPE and no COLUMN_LAST_MODIFIED_TIMESTAMP, which the real DownloadManager gives for
// every row. This extension adds them from the enqueued request (its MIME type and its enqueue time);
// everything else is Robolectric's. Registered in src/test/resources/robolectric.properties.
package com.velsalix.browser.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.HashMap;
import java.util.Map;

@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {

    private static final int MEDIA_TYPE = 100, LAST_MODIFIED = 101;
    // static like Robolectric's request map (ids restart at 0 in each test and overwrite old times)
    private static final Map<Long, Long> enqueued = new HashMap<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        enqueued.put(id, System.currentTimeMillis());
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override public int getColumnIndex(String name) {
                if (DownloadManager.COLUMN_MEDIA_TYPE.equals(name)) return MEDIA_TYPE;
                if (DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP.equals(name)) return LAST_MODIFIED;
                return super.getColumnIndex(name);
            }

            @Override public int getColumnIndexOrThrow(String name) {
                int i = getColumnIndex(name);
                return i >= 0 ? i : super.getColumnIndexOrThrow(name);
            }

            private long id() {
                return super.getLong(super.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
            }

            @Override public String getString(int i) {
                if (i != MEDIA_TYPE) return super.getString(i);
                ShadowRequest r = Shadow.extract(getRequest(id()));
                return r.getMimeType() == null ? null : r.getMimeType().toString();
            }

            @Override public long getLong(int i) {
                if (i != LAST_MODIFIED) return super.getLong(i);
                Long t = enqueued.get(id());
                return t == null ? 0 : t;
            }
        };
    }
}
