/*
 * Builds ACTION_SEND intents for a file or for a page and passes them to start, which wraps them
 * in the system chooser. Both public methods return false when no app resolves the intent or the
 * launch throws, and the caller then tells the user.
 */
package com.velsalix.browser;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 调系统分享面板（ACTION_SEND）。没有应用能接收或打不开时返回 false，由调用方提示。
 */
public class ShareUtils {

    /** 分享一个文件，给接收方临时读权限。 */
    public static boolean shareFile(Context context, Uri uri, String mime, String name) {
        Intent send = new Intent(Intent.ACTION_SEND);
        // An empty or null MIME type falls back to the wildcard type, so any receiver can match.
        send.setType(TextUtils.isEmpty(mime) ? "*/*" : mime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        if (!TextUtils.isEmpty(name)) send.putExtra(Intent.EXTRA_SUBJECT, name);
        // The URI is also set as ClipData so that the read-grant flag below reaches the receiving
        // app. A null name becomes an empty label.
        send.setClipData(ClipData.newRawUri(name == null ? "" : name, uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(context, send, "分享文件");
    }

    /** 分享网页：标题 + 网址的文字。 */
    public static boolean sharePage(Context context, String url, String title) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // A title equal to the URL adds nothing, so only the URL is sent; title "News" with url u
        // gives the text "News\nu".
        boolean hasTitle = !TextUtils.isEmpty(title) && !title.equals(url);
        if (hasTitle) send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, hasTitle ? title + "\n" + url : url);
        return start(context, send, "分享网页");
    }

    private static boolean start(Context context, Intent send, String chooserTitle) {
        // The bare intent is checked rather than the chooser, so with no matching app this returns
        // false and no empty chooser appears.
        if (send.resolveActivity(context.getPackageManager()) == null) return false;
        Intent chooser = Intent.createChooser(send, chooserTitle);
        // A non-Activity context can only start the chooser in a new task.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
