/*
 * Keeps a newest-first JSON list of this app's downloads in SharedPreferences: system downloads
 * keyed by DownloadManager id, and files the app wrote itself keyed by uri. Every mutator does
 * load, edit, save while holding the class lock, so concurrent callers cannot lose each other's
 * changes. Status and sizes are never stored; visible() joins the records with one DownloadManager
 * query and a size check per saved file, and drops entries whose download or file is gone.
 * migrateLegacy runs once to import older downloads.
 */
package com.velsalix.browser;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载记录：本应用交给系统下载管理器的下载（kind 0，按下载 id）和应用自己写出的文件
 * （kind 1，按 uri）。
 *
 * <p>存储：SharedPreferences "qc_downloads"，键 "list" 为 JSON 数组，新的在前；每条
 * {"k":kind,"id":下载 id,"u":uri,"n":文件名,"m":MIME,"url":来源地址,"t":记录时间}。
 * 键 "migrated" 表示旧版下载已经导入过。状态和大小不存，每次 {@link #visible} 时现查。
 */
public final class DownloadStore {

    private static final String FILE = "qc_downloads";
    private static final String K_LIST = "list";
    private static final String K_MIGRATED = "migrated";
    /**
     * Saved files are written with kind 1, but every check treats any non-zero kind as a saved
     * file.
     */
    private static final int KIND_SAVED = 1;

    private DownloadStore() {}

    /** 一条下载记录；status/size/total 由 visible 填好，type 由下载页按文件名归类后写入。 */
    public static final class Entry {
        /**
         * The DownloadManager id for kind 0; saved-file records are written with id 0.
         */
        public long id;
        /** 0 = 系统下载管理器的下载，其他 = 按 uri 记录的已保存文件 */
        public int kind;
        public String name, mime, uri;
        /** DownloadManager.STATUS_* */
        public int status;
        /** 已有字节数 / 总字节数（未知为 0） */
        public long size, total;
        /**
         * Never set here; stays 0 until the download page assigns it.
         */
        public int type;
    }

    private static SharedPreferences prefs(Context c) {
        // The application context is used, so no Activity is retained.
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class, the same lock as the public mutators. Array elements that are not
     * objects are skipped, and an unparsable list loads as empty and is overwritten by the next
     * save.
     */
    private static synchronized List<JSONObject> load(Context c) {
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString(K_LIST, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) list.add(o);
            }
        } catch (Exception ignored) {
            // 解析失败当作空列表
        }
        return list;
    }

    private static synchronized void save(Context c, List<JSONObject> list) {
        // apply() writes to disk in the background but updates the in-memory prefs at once, so the
        // next load sees the change.
        prefs(c).edit().putString(K_LIST, new JSONArray(list).toString()).apply();
    }

    private static JSONObject record(int kind, long id, String uri, String name, String mime,
                                     String url, long time) {
        JSONObject o = new JSONObject();
        try {
            o.put("k", kind).put("id", id).put("t", time);
            // put 遇到 null 会删掉该键，读取时 optString 得到 ""
            o.put("u", uri).put("n", name).put("m", mime).put("url", url);
        } catch (Exception ignored) {}
        return o;
    }

    private static boolean isDownload(JSONObject o, long id) {
        // The default of -1 means a record without an id never matches a real download id.
        return o.optInt("k") == 0 && o.optLong("id", -1) == id;
    }

    private static boolean isSaved(JSONObject o, String uri) {
        return o.optInt("k") != 0 && o.optString("u").equals(uri);
    }

    /** BrowserActivity 交给系统下载后登记（同 id 的旧记录被替换）。 */
    public static synchronized void addDownload(Context c, long id, String name, String mime, String url) {
        List<JSONObject> list = load(c);
        // Removing before inserting at index 0 keeps at most one record per id and moves it to the
        // front.
        list.removeIf(o -> isDownload(o, id));
        list.add(0, record(0, id, null, name, mime, url, System.currentTimeMillis()));
        save(c, list);
    }

    /** 登记应用自己写出的文件（content:// 或 file:// uri；同 uri 的旧记录被替换）。 */
    public static synchronized void addSaved(Context c, String uri, String name, String mime) {
        // A null uri could never be matched or looked up later, so it is not recorded.
        if (uri == null) return;
        List<JSONObject> list = load(c);
        list.removeIf(o -> isSaved(o, uri));
        list.add(0, record(KIND_SAVED, 0, uri, name, mime, null, System.currentTimeMillis()));
        save(c, list);
    }

    /** 下载完成后换成实际落盘的文件名。 */
    public static synchronized void updateName(Context c, long id, String name) {
        List<JSONObject> list = load(c);
        for (JSONObject o : list) {
            if (isDownload(o, id)) {
                try { o.put("n", name); } catch (Exception ignored) {}
            }
        }
        // Saved even when no record matched.
        save(c, list);
    }

    public static synchronized void removeDownload(Context c, long id) {
        List<JSONObject> list = load(c);
        // Writes only when a record was actually removed.
        if (list.removeIf(o -> isDownload(o, id))) save(c, list);
    }

    public static synchronized void removeSaved(Context c, String uri) {
        List<JSONObject> list = load(c);
        if (list.removeIf(o -> isSaved(o, uri))) save(c, list);
    }

    /** 清空记录（文件由调用方删除）。 */
    public static synchronized void clear(Context c) {
        save(c, new ArrayList<>());
    }

    /** 现存的记录数（与下载页「全部」一致）。 */
    public static int count(Context c) {
        // Runs the full visible() lookup, with its IO, just to count.
        return visible(c).size();
    }

    /**
     * 新的在前，填好状态和大小：系统下载按 id 一次查询下载管理器（它已没有的不再列出）；
     * 已保存的文件看文件/内容 uri，算作下载完成，文件已不在的不再列出。会做 IO，宜在后台线程调用。
     */
    public static List<Entry> visible(Context c) {
        List<JSONObject> list = load(c);
        List<Long> ids = new ArrayList<>();
        // Only kind-0 records need a DownloadManager row.
        for (JSONObject o : list) if (o.optInt("k") == 0) ids.add(o.optLong("id"));
        Map<Long, Entry> dmRows = new HashMap<>();
        if (!ids.isEmpty()) {
            long[] arr = new long[ids.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = ids.get(i);
            DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
            // One query filtered by every id at once; a missing service leaves the cursor null,
            // and the loop then does nothing.
            try (Cursor cur = dm == null ? null : dm.query(new DownloadManager.Query().setFilterById(arr))) {
                while (cur != null && cur.moveToNext()) {
                    Entry e = new Entry();
                    int si = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // A missing column gives status 0, which matches no DownloadManager.STATUS_*
                    // value.
                    e.status = si < 0 ? 0 : cur.getInt(si);
                    e.size = num(cur, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    e.total = num(cur, DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    e.uri = str(cur, DownloadManager.COLUMN_LOCAL_URI);
                    e.name = str(cur, DownloadManager.COLUMN_TITLE);
                    e.mime = str(cur, DownloadManager.COLUMN_MEDIA_TYPE);
                    // Rows are keyed by their own id column, because the cursor order need not
                    // follow the filter array.
                    dmRows.put(num(cur, DownloadManager.COLUMN_ID), e);
                }
            } catch (Exception ignored) {
                // 下载管理器不可用时只列出已保存的文件
            }
        }
        List<Entry> out = new ArrayList<>();
        for (JSONObject o : list) {
            String name = o.optString("n"), mime = o.optString("m");
            Entry e;
            if (o.optInt("k") == 0) {
                e = dmRows.get(o.optLong("id"));
                // The system no longer knows this download, so it is left out.
                if (e == null) continue;
                String file = e.uri == null ? null : Uri.parse(e.uri).getLastPathSegment();
                // Name precedence: the stored name, then the last segment of the local file uri,
                // then the download title.
                if (name.isEmpty()) name = file != null ? file : e.name;
                if (mime.isEmpty()) mime = e.mime;
            } else {
                e = new Entry();
                e.kind = o.optInt("k");
                e.uri = o.optString("u");
                long len = sizeOf(c, Uri.parse(e.uri));
                // A negative size means the file is gone, so the record is hidden but kept in the
                // list.
                if (len < 0) continue;
                e.status = DownloadManager.STATUS_SUCCESSFUL;
                e.size = e.total = len;
            }
            // Applies to both kinds; empty strings become null so callers only need a null check.
            e.id = o.optLong("id");
            e.name = name == null || name.isEmpty() ? null : name;
            e.mime = mime == null || mime.isEmpty() ? null : mime;
            out.add(e);
        }
        return out;
    }

    /** 文件大小；文件已不存在返回 -1。 */
    private static long sizeOf(Context c, Uri u) {
        if ("file".equals(u.getScheme())) {
            File f = new File(u.getPath());
            return f.exists() ? f.length() : -1;
        }
        try (Cursor cur = c.getContentResolver().query(u, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cur != null) {
                // An empty cursor is taken as a missing file; a size of 0 or less falls through to
                // opening the file.
                if (!cur.moveToFirst()) return -1;
                long n = cur.getLong(0);
                if (n > 0) return n;
            }
        } catch (Exception ignored) {}
        // 查不到大小时打开文件看一下
        try (ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(u, "r")) {
            return pfd == null ? 0 : Math.max(pfd.getStatSize(), 0);
        } catch (FileNotFoundException e) {
            return -1;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String str(Cursor c, String col) {
        // A missing column yields null here and 0 in num, instead of throwing.
        int i = c.getColumnIndex(col);
        return i < 0 ? null : c.getString(i);
    }

    private static long num(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 ? 0 : c.getLong(i);
    }

    /** 公共下载目录里这个名字的文件（不一定存在）。 */
    public static File publicDownloadFile(String name) {
        // Only builds the path; nothing is created or checked.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * 只做一次：把下载管理器里还留着、列表里没有的本应用下载补登记进来
     * （下载管理器只返回调用方自己的下载）。
     */
    public static synchronized void migrateLegacy(Context c, DownloadManager dm) {
        // The flag is set only after a successful save, so an exception from the query leaves the
        // import to run again next time.
        if (dm == null || prefs(c).getBoolean(K_MIGRATED, false)) return;
        List<JSONObject> list = load(c);
        // An unfiltered query lists every download this app owns.
        try (Cursor cur = dm.query(new DownloadManager.Query())) {
            while (cur != null && cur.moveToNext()) {
                long id = num(cur, DownloadManager.COLUMN_ID);
                boolean known = false;
                // Ids already in the list are skipped, so records added since are not duplicated.
                for (JSONObject o : list) known |= isDownload(o, id);
                if (known) continue;
                String local = str(cur, DownloadManager.COLUMN_LOCAL_URI);
                String name = local == null ? null : Uri.parse(local).getLastPathSegment();
                if (name == null) name = str(cur, DownloadManager.COLUMN_TITLE);
                // The last-modified time of the download becomes the record time, so the sort
                // below places imported entries among existing ones by that time.
                list.add(record(0, id, null, name, str(cur, DownloadManager.COLUMN_MEDIA_TYPE),
                        str(cur, DownloadManager.COLUMN_URI),
                        num(cur, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
            }
        }
        // 按时间排成新的在前（排序稳定，同时间的保持原顺序）
        list.sort((a, b) -> Long.compare(b.optLong("t"), a.optLong("t")));
        save(c, list);
        prefs(c).edit().putBoolean(K_MIGRATED, true).apply();
    }
}
