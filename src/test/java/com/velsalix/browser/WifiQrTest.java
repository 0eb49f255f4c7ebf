/*
 * Covers WIFI: scan results: scanning through QrScanTest's helpers opens a details dialog with
 * save, save-and-connect and copy actions, checked against WifiManager suggestions,
 * ConnectivityManager callbacks and the clipboard. parseRules checks WifiQr.parse on its own,
 * including escapes, field order, letter case, missing fields and defaults, along with save
 * refusals and looksLikeWifi.
 */
package com.velsalix.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

/** Job 15: a WIFI: scan result -> details -> save / save and connect / copy; WifiQr's parsing rules. */
@RunWith(RobolectricTestRunner.class)
public class WifiQrTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Taps the given row of the latest action list and idles so the action's result shows.
     */
    private static void pick(int item) {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.act_list)).getChildAt(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void wifiCodeSavesConnectsAndCopies() {
        // In the payload, \; and \: escape a field separator and a colon, so the name is Cafe;5G
        // and the password pa:ss;word; H:true marks a hidden network.
        String raw = "WIFI:T:WPA;S:Cafe\\;5G;P:pa\\:ss\\;word;H:true;;";
        MainActivity main = QrScanTest.home();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QrScanTest.scan(main, raw);
        assertEquals("扫到 WiFi 二维码", text(R.id.act_title));
        String detail = text(R.id.act_message);
        assertTrue(detail, detail.contains("网络名称：Cafe;5G") && detail.contains("密码：pa:ss;word")
                && detail.contains("WPA/WPA2") && detail.contains("隐藏网络"));

        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Save comes first; it asks for the nearby Wi-Fi devices permission before adding
        // anything.
        pick(0);
        assertTrue(wm.getNetworkSuggestions().isEmpty());          // permission first
        assertArrayEquals(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, QrScanTest.answer(main, true));
        // After the grant, the suggestion is added with the unescaped name and password and the
        // hidden flag.
        WifiNetworkSuggestion s = wm.getNetworkSuggestions().get(0);
        assertEquals("Cafe;5G", s.getSsid());
        assertEquals("pa:ss;word", s.getPassphrase());
        assertTrue(s.isHiddenSsid());
        assertTrue(text(R.id.dlg_message).startsWith("已保存到系统 WLAN"));

        QrScanTest.scan(main, raw);
        pick(1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Save and connect registers a network callback. Robolectric's static map links that
        // callback to its request, which is read by reflection to see that the specifier kept the
        // hidden flag.
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Object asked = ((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks")).get(cb);
        NetworkRequest request = ReflectionHelpers.getField(asked, "request");
        assertTrue(((WifiNetworkSpecifier) request.getNetworkSpecifier()).wifiConfiguration.hiddenSSID);
        // Reporting the network as available updates the dialog to name the network now in use.
        cb.onAvailable(ShadowNetwork.newInstance(7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("现在用的是 WiFi：Cafe;5G", text(R.id.dlg_message));

        QrScanTest.scan(main, raw);
        pick(2);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the raw payload, escapes included, on the clipboard.
        assertEquals(raw, clip.getPrimaryClip().getItemAt(0).getText().toString());

        QrScanTest.scan(main, "WIFI:T:WPA;P:12345678;;");         // no name: nothing to save
        assertEquals("这个二维码里没有 WiFi 名称。", text(R.id.dlg_message));
    }

    @Test
    public void parseRules() {
        // A lowercase prefix and surrounding spaces are accepted, and fields may come in any
        // order. The doubled backslash and the backslash-comma in the name unescape to one
        // backslash and a comma, and H:TRUE in capitals still reads as hidden.
        WifiQr.Info a = WifiQr.parse(" wifi:P:secret12;H:TRUE;S:Home\\\\1\\,x;T:WEP ");
        assertEquals("Home\\1,x", a.ssid);
        assertEquals("secret12", a.password);
        assertTrue(a.hidden && a.isWep() && !a.isOpen());
        assertEquals("WEP", a.typeLabel());

        // T:nopass counts as open despite the P field, and H:false as not hidden.
        WifiQr.Info b = WifiQr.parse("WIFI:S:Lobby;T:nopass;P:ignored;H:false;;");
        assertTrue(b.isOpen() && !b.hidden);
        assertEquals("不加密（开放网络）", b.typeLabel());
        // An empty T also counts as open, even with a password present.
        assertTrue(WifiQr.parse("WIFI:S:x;T:;P:12345678;;").isOpen());

        // With no T the type defaults to WPA. The field is split at its first colon only, so
        // colons and = stay in the password, and a missing ;; ending is accepted.
        WifiQr.Info c = WifiQr.parse("WIFI:S:Net;P:p:a=ss");
        assertEquals("Net", c.ssid);
        assertEquals("p:a=ss", c.password);
        assertEquals("WPA", c.type);
        assertFalse(c.hidden || c.isOpen());

        // No S leaves the name empty and no P makes the network open; save refuses such an entry.
        WifiQr.Info d = WifiQr.parse("WIFI:T:WPA;;");
        assertEquals("", d.ssid);
        assertTrue(d.isOpen());
        assertFalse(WifiQr.save(app, d).ok);
        assertFalse(WifiQr.save(app, a).ok);                        // WEP cannot be a suggestion
        // A contact-card payload is not taken for Wi-Fi.
        assertFalse(WifiQr.looksLikeWifi("MECARD:N:x;;"));
    }
}
