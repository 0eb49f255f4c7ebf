/*
 * Turns QR text of the form WIFI:T:…;S:…;P:…;H:…;; into an Info, then either saves that network to
 * the system or asks the system to connect to it. Both save and connect first require a non-blank
 * SSID and then branch on SDK level: API 29 and up use WifiNetworkSuggestion or
 * WifiNetworkSpecifier, and older releases go through saveLegacy, which connectLegacy reuses
 * before enabling the network. Saving reports back synchronously through a Result, while
 * connecting reports through ConnectCallback. connectSpecifier keeps its ConnectivityManager and
 * NetworkCallback in static fields, so releaseActiveRequest can drop the previous request before a
 * new one is made.
 */
package com.velsalix.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 解析和连接二维码里的 WiFi 信息。扫描到 "WIFI:" 开头的内容后，可以一键
 * 把网络保存到系统、或者直接发起连接。
 *
 * 版本兼容：
 *   - Android 10 (API 29) 及以上 → WifiNetworkSuggestion（保存）/
 *     WifiNetworkSpecifier（连接）。
 *   - Android 10 以下 → 旧版 WifiConfiguration。
 */
public final class WifiQr {

    /**
     * Holds what parse fills in; fields the QR text omits keep these defaults, so a code with no T
     * field is treated as WPA.
     */
    public static class Info {
        public String ssid = "";
        public String password = "";
        public String type = "WPA";   // WPA / WEP / nopass(不加密)
        public boolean hidden = false;
        public String raw = "";

        /**
         * A missing or empty P field also counts as open, even when T says WPA or WEP.
         */
        public boolean isOpen() {
            return "nopass".equalsIgnoreCase(type) || password.isEmpty();
        }

        public boolean isWep() {
            return "WEP".equalsIgnoreCase(type);
        }

        /**
         * The open check runs first, so a WEP entry without a password is labelled as an open
         * network.
         */
        public String typeLabel() {
            if (isOpen()) return "不加密（开放网络）";
            if (isWep()) return "WEP";
            return "WPA/WPA2";
        }
    }

    /**
     * ok is also true when the network was already saved, so callers should show message rather
     * than assume a new entry.
     */
    public static class Result {
        public final boolean ok;
        public final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    /**
     * Leading whitespace and letter case are ignored, matching how parse strips the prefix.
     */
    public static boolean looksLikeWifi(String text) {
        return text != null && text.trim().toUpperCase(Locale.ROOT).startsWith("WIFI:");
    }

    /** 解析 WiFi:T:WPA;S:名字;P:密码;H:false;; 这种格式，反斜杠转义按标准处理。 */
    public static Info parse(String text) {
        Info info = new Info();
        // raw keeps the untrimmed input; a null input yields an Info with all defaults.
        info.raw = text == null ? "" : text;
        if (text == null) return info;
        String body = text.trim();
        if (body.toUpperCase(Locale.ROOT).startsWith("WIFI:")) {
            body = body.substring(5);
        }
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // A backslash makes the next character literal, even ';' or ':'. For example, S:a\;b;P:x
        // splits into "S:a;b" and "P:x". A lone backslash at the very end is kept as itself
        // because no character follows it.
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                cur.append(body.charAt(i + 1));
                i++;
            } else if (c == ';') {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // Picks up a final field that has no closing ';'; the empty pieces produced by the ";;"
        // terminator are dropped by the colon check below.
        if (cur.length() > 0) parts.add(cur.toString());
        for (String part : parts) {
            // Splits at the first colon, so a value may contain colons (S:a\:b gives "a:b"). Parts
            // with no colon or an empty key are skipped, and a repeated key overwrites the earlier
            // value.
            int colon = part.indexOf(':');
            if (colon <= 0) continue;
            String key = part.substring(0, colon).trim().toUpperCase(Locale.ROOT);
            // The value is not trimmed, so spaces around a password stay part of it.
            String value = part.substring(colon + 1);
            switch (key) {
                case "S": info.ssid = value; break;
                case "P": info.password = value; break;
                case "T":
                    // An empty T: field marks the network as open.
                    info.type = value.isEmpty() ? "nopass" : value;
                    break;
                // Only the text "true" in any case sets hidden; any other value leaves it false.
                case "H": info.hidden = "true".equalsIgnoreCase(value); break;
                default: break;
            }
        }
        return info;
    }

    /** 保存到系统，并返回发生了什么。 */
    public static Result save(Context context, Info info) {
        // Checked before touching WifiManager so that a QR code without an SSID fails with its own
        // message.
        if (info == null || info.ssid == null || info.ssid.trim().isEmpty()) {
            return new Result(false, "这个二维码里没有 WiFi 名称");
        }
        WifiManager wifiManager = wifiManager(context);
        if (wifiManager == null) return new Result(false, "这台手机没有 WiFi 模块");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveSuggestion(wifiManager, info);
        }
        return saveLegacy(wifiManager, info);
    }

    /** Android 10+：通过 WifiNetworkSuggestion 保存。 */
    private static Result saveSuggestion(WifiManager wifiManager, Info info) {
        // The suggestion builder used here only sets WPA2 or no passphrase, so WEP is refused
        // before any builder is made.
        if (info.isWep()) {
            return new Result(false, "WEP 加密的网络系统不允许自动保存，请到「设置 → WLAN」里手动连接");
        }
        try {
            WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder()
                .setSsid(info.ssid);
            // Any type other than open or WEP, including unrecognised T values, is sent as a WPA2
            // passphrase.
            if (!info.isOpen()) builder.setWpa2Passphrase(info.password);
            if (info.hidden) builder.setIsHiddenSsid(true);
            // Adds a single suggestion; each status constant below maps to its own message, and
            // unknown codes are shown as numbers.
            int status = wifiManager.addNetworkSuggestions(Collections.singletonList(builder.build()));
            if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                return new Result(true, "已保存到系统 WLAN，进入该网络范围会自动连接");
            } else if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {
                return new Result(true, "这个 WiFi 之前已经保存过了");
            } else if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED) {
                return new Result(false, "保存失败：" + "系统不允许本应用保存 WiFi");
            } else if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP) {
                return new Result(false, "保存失败：" + "保存的 WiFi 数量已到上限");
            } else if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_INVALID) {
                return new Result(false, "保存失败：" + "密码格式不对，请核对二维码");
            } else {
                return new Result(false, "保存失败：" + "系统返回错误码 " + status);
            }
        } catch (SecurityException error) {
            return new Result(false, "没有 WiFi 权限，请在系统设置里允许后重试");
        } catch (Throwable error) {
            return new Result(false, "保存失败：" + error.getMessage());
        }
    }

    /** Android 10 以下的旧版策略：写入 WifiConfiguration。 */
    @SuppressWarnings("deprecation")
    private static Result saveLegacy(WifiManager wifiManager, Info info) {
        try {
            WifiConfiguration config = new WifiConfiguration();
            // The legacy API expects SSID and passphrase wrapped in double quotes; see quote.
            config.SSID = quote(info.ssid);
            if (info.isOpen()) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else if (info.isWep()) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                // A quoted WEP key is read as ASCII; 10, 26 or 58 hex digits are the raw key and
                // stay unquoted.
                String key = info.password == null ? "" : info.password;
                // For example, a 10-digit hex key such as 0123456789 is stored as is, while abcde
                // is stored as "abcde".
                config.wepKeys[0] = key.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}")
                        ? key : quote(key);
                config.wepTxKeyIndex = 0;
            } else {
                config.preSharedKey = quote(info.password);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
            if (info.hidden) config.hiddenSSID = true;
            // addNetwork returns -1 when it refuses. The code then looks for a configured network
            // whose SSID equals the same quoted form and updates that entry in place, reusing its
            // id.
            int networkId = wifiManager.addNetwork(config);
            if (networkId == -1) {
                List<WifiConfiguration> existing = wifiManager.getConfiguredNetworks();
                if (existing != null) {
                    for (WifiConfiguration item : existing) {
                        if (item.SSID != null && item.SSID.equals(config.SSID)) {
                            config.networkId = item.networkId;
                            wifiManager.updateNetwork(config);
                            networkId = item.networkId;
                            break;
                        }
                    }
                }
            }
            if (networkId == -1) {
                return new Result(false, "保存失败，请到「设置 → WLAN」里手动添加");
            }
            // Called only after a valid network id exists, so the configuration is written only on
            // success.
            wifiManager.saveConfiguration();
            return new Result(true, "已保存到系统的 WLAN 列表");
        } catch (SecurityException error) {
            return new Result(false, "没有 WiFi 权限，请在系统设置里允许后重试");
        } catch (Throwable error) {
            return new Result(false, "保存失败：" + error.getMessage());
        }
    }

    /**
     * Both methods may be called on the caller's thread when a failure is detected up front, or on
     * the main thread when the result comes from the system.
     */
    public interface ConnectCallback {
        void onConnected(String ssid);
        void onFailed(String reason);
    }

    /** 记住当前活动的网络请求与其回调，便于重新发起连接前释放。 */
    private static ConnectivityManager activeCm;
    private static ConnectivityManager.NetworkCallback activeCallback;

    /** 发起连接。Android 10+ 用 WifiNetworkSpecifier，老系统写入配置后直接连接。 */
    public static void connect(final Activity activity, final Info info,
                               final ConnectCallback callback) {
        // callback is used without a null check, so callers must always pass one.
        if (info == null || info.ssid == null || info.ssid.trim().isEmpty()) {
            callback.onFailed("这个二维码里没有 WiFi 名称");
            return;
        }
        // WEP is rejected only on API 29 and up; on older systems saveLegacy handles WEP keys.
        if (info.isWep() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            callback.onFailed("WEP 加密的网络系统不支持自动连接，请到 WLAN 设置里手动连接");
            return;
        }
        WifiManager wifiManager = wifiManager(activity);
        // A null WifiManager does not stop the flow here. The specifier path does not use it, and
        // connectLegacy reports it as a missing WiFi module.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            callback.onFailed("手机 WLAN 是关着的，请先在系统设置里打开");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectSpecifier(activity, info, callback);
        } else {
            connectLegacy(wifiManager, info, callback);
        }
    }

    /** 释放之前发起的网络请求。下次连接前调用，避免请求堆积。 */
    public static void releaseActiveRequest() {
        // Unregister errors are swallowed, and both fields are cleared in every case so a later
        // call starts fresh.
        if (activeCallback != null && activeCm != null) {
            try {
                activeCm.unregisterNetworkCallback(activeCallback);
            } catch (Throwable ignored) {}
        }
        activeCallback = null;
        activeCm = null;
    }

    /** Android 10+ 连接：用 WifiNetworkSpecifier 发起网络请求。 */
    private static void connectSpecifier(final Activity activity, final Info info,
                                         final ConnectCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) { callback.onFailed("无法连接 WiFi"); return; }
        try {
            WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder()
                .setSsid(info.ssid);
            if (!info.isOpen()) {
                try {
                    // If the builder throws IllegalArgumentException for the WPA2 passphrase, the
                    // same password is retried as WPA3.
                    specifierBuilder.setWpa2Passphrase(info.password);
                } catch (IllegalArgumentException keyMgmtError) {
                    // WPA2 口令不被接受时改用 WPA3 再试一次。
                    specifierBuilder.setWpa3Passphrase(info.password);
                }
            }
            // 隐藏网络不广播名字，要主动按名字去找
            if (info.hidden) specifierBuilder.setIsHiddenSsid(true);
            NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifierBuilder.build())
                .build();
            // Releases any earlier request before registering a new callback, so repeated connects
            // do not leave several requests registered.
            releaseActiveRequest();
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // NetworkCallback methods run off the main thread, so results are posted to
                    // the main looper. The callback stays registered after success, which keeps
                    // the request alive until releaseActiveRequest.
                    new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(info.ssid));
                }
                @Override
                public void onUnavailable() {
                    // Clears only activeCallback; activeCm stays set, and releaseActiveRequest
                    // then skips unregistering because the callback is null.
                    activeCallback = null;
                    new Handler(Looper.getMainLooper()).post(() -> callback.onFailed("连接失败，可能是密码不对或信号太弱"));
                }
            };
            // Stored before requestNetwork so that a release triggered during the request still
            // sees this callback.
            activeCm = cm;
            activeCallback = cb;
            // 60 秒超时，超时后回调 onUnavailable。
            cm.requestNetwork(request, cb, 60_000);
        } catch (SecurityException error) {
            // Failures caught here are reported synchronously on the caller's thread, unlike
            // results from the network callback.
            callback.onFailed("没有 WiFi 权限，请在系统设置里允许后重试");
        } catch (Throwable error) {
            callback.onFailed("连接失败：" + error.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private static void connectLegacy(WifiManager wifiManager, Info info, ConnectCallback callback) {
        if (wifiManager == null) {
            callback.onFailed("这台手机没有 WiFi 模块");
            return;
        }
        // 复用 saveLegacy 的写入逻辑，网络已存在时只更新凭据。
        Result saved = saveLegacy(wifiManager, info);
        // A failed save ends here with saveLegacy's own message, so no connection is attempted.
        if (!saved.ok) {
            callback.onFailed(saved.message);
            return;
        }
        try {
            // saveLegacy does not return the network id, so the configured list is searched again
            // by the same quoted SSID.
            String ssidKey = quote(info.ssid);
            List<WifiConfiguration> existing = wifiManager.getConfiguredNetworks();
            if (existing != null) {
                for (WifiConfiguration cfg : existing) {
                    if (ssidKey.equals(cfg.SSID)) {
                        // Disconnects first, then enableNetwork with true disables the other
                        // networks so that reconnect picks this one.
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(cfg.networkId, true);
                        wifiManager.reconnect();
                        // onConnected is posted after a fixed 1500 ms, without waiting for any
                        // connection event from the system.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                () -> callback.onConnected(info.ssid), 1500L);
                        return;
                    }
                }
            }
            // Reached when the saved SSID cannot be found again, or when the configured list is
            // null.
            callback.onFailed("连接失败，请到「设置 → WLAN」里手动连接");
        } catch (Throwable error) {
            callback.onFailed("连接失败：" + error.getMessage());
        }
    }

    /** 打开系统 WLAN 设置，作为保存和手动连接的兜底入口。 */
    public static void openWifiSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // NEW_TASK is needed because the context passed in may be an application context
            // rather than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {}
    }

    private static WifiManager wifiManager(Context context) {
        try {
            // Uses the application context, and any exception becomes null so that callers can
            // report a missing WiFi module.
            return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        } catch (Exception error) {
            return null;
        }
    }

    /** 旧接口里字符串要用双引号包起来，系统只去掉首尾的引号，里面的原样保留。 */
    private static String quote(String value) {
        // Inner double quotes stay as they are, so a"b becomes "a"b". Null becomes "" wrapped in
        // quotes, i.e. two quote characters.
        String safe = value == null ? "" : value;
        return "\"" + safe + "\"";
    }
}
