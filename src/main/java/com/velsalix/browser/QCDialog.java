/*
 * Builds app-styled dialogs on a plain Dialog with no system title. alert, confirm and input all
 * go through the private show(), which inflates one shared layout and turns its parts on or off
 * according to which arguments are null; actions() and update() inflate their own layouts. Every
 * builder runs in the same order: inflate and set content, fill the text, wire click and cancel
 * listeners, call show(), then give the window a transparent background and size it to 86% of the
 * screen width. Click handlers close the dialog first and only then call back.
 */
package com.velsalix.browser;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QCDialog {
    /**
     * Receives the input field's text when OK is pressed in an input dialog; it can be empty but
     * comes from getText().toString(), so it is not null.
     */
    public interface OnText { void onText(String v); }

    /**
     * Passes no cancel text and no onCancel, so the cancel button is hidden and back or outside
     * taps do nothing; only OK closes the dialog.
     */
    public static void alert(Context c, String title, String message, String okText, Runnable onOk) {
        show(c, title, message, null, okText, null, onOk, null, null);
    }

    /**
     * The cancel button runs onCancel; back and outside taps also run it when it is non-null, and
     * otherwise they just close the dialog.
     */
    public static void confirm(Context c, String title, String message, String okText, String cancelText, Runnable onOk, Runnable onCancel) {
        show(c, title, message, null, okText, cancelText, onOk, null, onCancel);
    }

    /**
     * initial must be non-null for the input field to be shown; onText gets the field's text when
     * OK is pressed.
     */
    public static void input(Context c, String title, String message, String initial, String okText, String cancelText, OnText onText, Runnable onCancel) {
        show(c, title, message, initial, okText, cancelText, null, onText, onCancel);
    }

    /**
     * Receives the zero-based position in items of the entry that was tapped.
     */
    public interface OnPick { void onPick(int index); }

    /** 应用内"动作列表"弹窗，第一项加粗并用主色显示 */
    public static void actions(Context c, String title, String message, String[] items,
                               OnPick onPick, Runnable onCancel) {
        final Dialog d = new Dialog(c);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = LayoutInflater.from(c).inflate(R.layout.dialog_actions, null);
        d.setContentView(v);

        ((TextView) v.findViewById(R.id.act_title)).setText(title);
        TextView msg = v.findViewById(R.id.act_message);
        if (TextUtils.isEmpty(message)) msg.setVisibility(View.GONE); else msg.setText(message);

        LinearLayout list = v.findViewById(R.id.act_list);
        // Converts 14dp to pixels with rounding, e.g. density 2.75 gives 14*2.75+0.5 = 39.0, so
        // each item gets 39 px of padding above and below.
        int pad = (int) (14 * c.getResources().getDisplayMetrics().density + 0.5f);
        for (int i = 0; i < items.length; i++) {
            TextView tv = new TextView(c);
            tv.setText(items[i]);
            tv.setTextSize(15);
            tv.setTextColor(c.getResources().getColor(i == 0 ? R.color.primary : R.color.text));
            tv.setGravity(android.view.Gravity.CENTER_VERTICAL);
            tv.setPadding(0, pad, 0, pad);
            tv.setBackgroundResource(R.drawable.bg_ripple);
            if (i == 0) { tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD); }
            // Copies the loop index into a final local so each row's lambda keeps its own value.
            final int idx = i;
            // Dismisses before calling back; with a null onPick the tap only closes the dialog.
            tv.setOnClickListener(x -> { d.dismiss(); if (onPick != null) onPick.onPick(idx); });
            list.addView(tv, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // cancel() fires the cancel listener, so this button runs onCancel like back does.
        v.findViewById(R.id.act_cancel).setOnClickListener(x -> d.cancel());
        // A cancel listener is attached only when onCancel is given; without one, back, outside
        // taps and the cancel button simply close the dialog.
        if (onCancel != null) {
            d.setCancelable(true);
            d.setOnCancelListener(dd -> onCancel.run());
        }
        d.show();
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            // 86% of the screen width, e.g. 1080 px gives (int) 928.8 = 928 px, with the height
            // following the content.
            w.setLayout((int) (c.getResources().getDisplayMetrics().widthPixels * 0.86f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 自定义「更新提示」弹窗。
     * 允许取消（点空白/返回按下次提示）。
     */
    public static void update(Context c, String title, String message, Runnable onOk, Runnable onLater, Runnable onNever) {
        final Dialog d = new Dialog(c);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = LayoutInflater.from(c).inflate(R.layout.dialog_update, null);
        d.setContentView(v);

        ((TextView) v.findViewById(R.id.upd_title)).setText(title);
        TextView msg = v.findViewById(R.id.upd_message);
        if (TextUtils.isEmpty(message)) msg.setVisibility(View.GONE); else msg.setText(message);

        // Each of the three buttons uses dismiss(), which does not fire the cancel listener, so
        // pressing Later runs onLater once and not twice.
        v.findViewById(R.id.upd_ok).setOnClickListener(x -> { d.dismiss(); if (onOk != null) onOk.run(); });
        v.findViewById(R.id.upd_later).setOnClickListener(x -> { d.dismiss(); if (onLater != null) onLater.run(); });
        v.findViewById(R.id.upd_never).setOnClickListener(x -> { d.dismiss(); if (onNever != null) onNever.run(); });

        d.setCancelable(true);
        d.setOnCancelListener(dd -> { if (onLater != null) onLater.run(); });

        d.show();
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            w.setLayout((int) (c.getResources().getDisplayMetrics().widthPixels * 0.86f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shared body of alert, confirm and input. A null initial keeps the input field hidden and a
     * null cancelText hides the cancel button; onOk and onText are called according to which one
     * is non-null.
     */
    private static void show(Context c, String title, String message, String initial, String okText, String cancelText,
                             Runnable onOk, OnText onText, Runnable onCancel) {
        final Dialog d = new Dialog(c);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = LayoutInflater.from(c).inflate(R.layout.dialog_qc, null);
        d.setContentView(v);

        TextView tTitle = v.findViewById(R.id.dlg_title);
        TextView tMsg = v.findViewById(R.id.dlg_message);
        EditText edit = v.findViewById(R.id.dlg_input);
        TextView tOk = v.findViewById(R.id.dlg_ok);
        TextView tCancel = v.findViewById(R.id.dlg_cancel);

        tTitle.setText(title);
        if (!TextUtils.isEmpty(message)) { tMsg.setText(message); tMsg.setVisibility(View.VISIBLE); }
        else tMsg.setVisibility(View.GONE);

        if (initial != null) {
            edit.setVisibility(View.VISIBLE);
            edit.setText(initial);
            edit.setSelection(edit.getText().length());
        }

        tOk.setText(okText == null ? "确定" : okText);
        // Without a cancel button the dialog starts out non-cancelable, but the onCancel block
        // further down runs afterwards and makes it cancelable again when a callback is given.
        if (cancelText == null) { tCancel.setVisibility(View.GONE); d.setCancelable(false); }
        else {
            tCancel.setText(cancelText);
            tCancel.setOnClickListener(x -> { d.dismiss(); if (onCancel != null) onCancel.run(); });
        }

        tOk.setOnClickListener(x -> {
            // The text is read first, then the dialog closes, and onText runs before onOk; in
            // alert and confirm only onOk is non-null.
            String val = edit.getText().toString();
            d.dismiss();
            if (onText != null) onText.onText(val);
            if (onOk != null) onOk.run();
        });
        if (onCancel != null) { d.setCancelable(true); d.setOnCancelListener(dd -> onCancel.run()); }

        d.show();
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            w.setLayout((int) (c.getResources().getDisplayMetrics().widthPixels * 0.86f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Asks for the soft keyboard up front, but only when the input field is shown.
            if (initial != null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}
