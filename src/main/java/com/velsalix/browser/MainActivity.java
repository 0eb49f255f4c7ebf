package com.velsalix.browser;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebStorage;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final int TAB_HOME = 0;
    private static final int TAB_MINIAPP = 1;
    private static final int TAB_SETTINGS = 2;

    private int currentTab = TAB_HOME;

    private View pageHome, pageMiniApp, pageSettings;
    private LinearLayout hero;
    private LinearLayout quickGrid;
    private LinearLayout quickEmpty;
    private LinearLayout recentContainer;
    private View recentSection;
    private EditText etSearch;

    private SwitchCompat switchIncognito, switchShowRecent, switchDesktop, switchFloatBtn, switchBackRefresh, switchAutoUpdate, switchFullscreen;
    private TextView tvDefaultBrowser, tvEngineValue, tvHistoryCount, tvFloatAlpha, tvDownloadCount;

    private LinearLayout miniAppList;
    private LinearLayout miniAppEmpty;

    private Prefs prefs;

    private String quickSignature = null;
    private String recentSignature = null;
    private UpdateChecker.Info pendingUpdate = null;
    private boolean updatePromptShown = false;

    private ActivityResultLauncher<Intent> scanLauncher;
    private ActivityResultLauncher<String> cameraPermissionLauncher;

    private ActivityResultLauncher<String> wifiPermissionLauncher;
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    private Runnable pendingWifiAction;
    private boolean notificationChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = new Prefs(this);
        // 初始化网站图标加载器
        FaviconLoader.init(this);

        // 三个页面都拿出来，靠 visibility 切换
        pageHome = findViewById(R.id.page_home);
        pageMiniApp = findViewById(R.id.page_miniapp);
        pageSettings = findViewById(R.id.page_settings);

        hero = findViewById(R.id.hero);
        quickGrid = findViewById(R.id.quick_grid);
        quickEmpty = findViewById(R.id.quick_empty);
        recentContainer = findViewById(R.id.recent_container);
        recentSection = findViewById(R.id.recent_section);
        etSearch = findViewById(R.id.et_search);

        switchIncognito = findViewById(R.id.switch_incognito);
        switchShowRecent = findViewById(R.id.switch_show_recent);
        switchDesktop = findViewById(R.id.switch_desktop);
        switchFloatBtn = findViewById(R.id.switch_float_btn);
        switchBackRefresh = findViewById(R.id.switch_back_refresh);
        switchAutoUpdate = findViewById(R.id.switch_auto_update);
        switchFullscreen = findViewById(R.id.switch_fullscreen);
        tvFloatAlpha = findViewById(R.id.tv_float_alpha);
        tvDownloadCount = findViewById(R.id.tv_download_count);
        tvDefaultBrowser = findViewById(R.id.tv_default_browser);
        tvEngineValue = findViewById(R.id.tv_engine_value);
        tvHistoryCount = findViewById(R.id.tv_history_count);

        miniAppList = findViewById(R.id.miniapp_list);
        miniAppEmpty = findViewById(R.id.miniapp_empty);

        applyStatusBarPadding();
        showVersion();
        setupSearchBox();
        setupSettingsRows();
        setupMiniAppPage();

        // 注册扫码页的返回值接收器，扫到的文字放进 qr_scan_result
        scanLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK
                            && result.getData() != null) {
                        String text = result.getData().getStringExtra(QrScanActivity.EXTRA_RESULT);
                        if (text != null && !text.trim().isEmpty()) handleScanResult(text);
                    }
                });

        // 注册"请求相机权限"的结果接收器
        cameraPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) launchScanner();
                    else Toast.makeText(this, "没有相机权限就没法扫码了",
                            Toast.LENGTH_SHORT).show();
                });

        wifiPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    Runnable action = pendingWifiAction;
                    pendingWifiAction = null;
                    if (granted && action != null) {
                        // 刚拿到权限——继续刚才没走完的保存操作
                        action.run();
                    } else if (!granted) {
                        Toast.makeText(this, "没有 WiFi 权限，没法保存或连接这个网络",
                                Toast.LENGTH_SHORT).show();
                    }
                });

        // 通知权限的申请结果交给 NotificationHelper 处理
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> NotificationHelper.onPermissionResult(this, granted));

        findViewById(R.id.btn_clear_history).setOnClickListener(v -> confirmClearHistory());
        findViewById(R.id.btn_more).setOnClickListener(this::showMoreMenu);
        findViewById(R.id.btn_scan).setOnClickListener(v -> startScanFlow());
        findViewById(R.id.btn_manage_quick).setOnClickListener(v -> showTab(TAB_MINIAPP));
        findViewById(R.id.btn_quick_add).setOnClickListener(v -> showTab(TAB_MINIAPP));

        showTab(TAB_HOME);

        // 启动时悄悄检查一次新版本
        checkUpdate(false);

        // 预热 WebView，让首次打开浏览器更快
        WebViewWarmer.warmUp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (prefs != null) {
            // 从设置或小程序页返回，刷新一下快捷入口和最近记录
            rebuildQuickEntries();
            buildRecent();
            applyRecentVisibility();
            refreshEngineValue();
            updateHistoryCount();
        }
        // 继续未完成的更新安装
        UpdateChecker.resumePendingInstall(this);

        // 通知权限只在第一次进来时检查一次
        if (!notificationChecked) {
            notificationChecked = true;
            NotificationHelper.ensurePermission(this, notificationPermissionLauncher);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DefaultBrowserHelper.REQUEST_CODE_DEFAULT_BROWSER) {
            refreshDefaultBrowserValue();
        }
    }

    /** 给头部和分页标题轻微压一下状态栏下去，别挤在刘海里 */
    private void applyStatusBarPadding() {
        View root = findViewById(R.id.main_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            if (hero.getTag(R.id.tag_original_padding) == null) {
                hero.setTag(R.id.tag_original_padding, hero.getPaddingTop());
            }
            int basePad = (Integer) hero.getTag(R.id.tag_original_padding);
            hero.setPadding(hero.getPaddingLeft(), basePad + bars.top,
                    hero.getPaddingRight(), hero.getPaddingBottom());
            addTopInset(findViewById(R.id.settings_header), bars.top);
            addTopInset(findViewById(R.id.miniapp_header), bars.top);
            return insets;
        });
    }

    private void addTopInset(View header, int top) {
        if (header == null) return;
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        if (header.getTag(R.id.tag_original_height) == null) {
            header.setTag(R.id.tag_original_height, lp.height);
        }
        lp.height = (Integer) header.getTag(R.id.tag_original_height) + top;
        header.setLayoutParams(lp);
        header.setPadding(header.getPaddingLeft(), top,
                header.getPaddingRight(), header.getPaddingBottom());
    }

    private void showVersion() {
        TextView tv = findViewById(R.id.tv_version);
        if (tv == null) return;
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tv.setText("v" + name);
        } catch (Exception e) {
            tv.setText("v1.0.10");
        }
    }

    private void showTab(int tab) {
        currentTab = tab;
        pageHome.setVisibility(tab == TAB_HOME ? View.VISIBLE : View.GONE);
        pageMiniApp.setVisibility(tab == TAB_MINIAPP ? View.VISIBLE : View.GONE);
        pageSettings.setVisibility(tab == TAB_SETTINGS ? View.VISIBLE : View.GONE);

        // 首页顶部是主色底，状态栏给白字；管理/设置页是浅色底，状态栏给深色字
        Window window = getWindow();
        boolean lightBar = tab != TAB_HOME;
        window.setStatusBarColor(ContextCompat.getColor(this,
                lightBar ? R.color.bg : R.color.primary));
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(lightBar);

        if (tab == TAB_MINIAPP) {
            rebuildMiniApps();
        } else if (tab == TAB_SETTINGS) {
            refreshEngineValue();
            updateHistoryCount();
            switchIncognito.setChecked(prefs.isIncognito());
            switchShowRecent.setChecked(prefs.isShowRecent());
            switchDesktop.setChecked(prefs.isDesktopMode());
            switchFloatBtn.setChecked(prefs.isFloatButtonShown());
            switchBackRefresh.setChecked(prefs.isBackRefreshMode());
            switchAutoUpdate.setChecked(prefs.isAutoUpdate());
            switchFullscreen.setChecked(prefs.isFullscreenMode());
            refreshFloatAlphaValue();
            refreshCounts();
            refreshDefaultBrowserValue();
        } else if (tab == TAB_HOME) {
            // 自动检查时不在首页而存下的更新，回到首页再补弹
            if (pendingUpdate != null && !updatePromptShown) {
                showUpdateDialog(pendingUpdate);
                pendingUpdate = null;   // 补弹过一次就丢掉
            }
        }
    }

    // ---------- 检查更新 ----------

    /**
     * @param manual true=用户手动点"检查更新"（要给反馈）
     */
    private void checkUpdate(boolean manual) {
        // 自动检查受开关控制；手动检查不受限。
        if (!manual && !prefs.isAutoUpdate()) return;
        if (manual) Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show();
        UpdateChecker.check(this, manual, info -> {
            if (info == null) {
                if (manual) Toast.makeText(this, "暂时没有新版本", Toast.LENGTH_SHORT).show();
                return;
            }
            // 自动检查时弹过一次就别再叨扰
            if (updatePromptShown && !manual) return;
            // 自动发现新版本时只在首页才弹；不在首页就先存着，回到首页再弹
            if (manual || currentTab == TAB_HOME) {
                showUpdateDialog(info);
            } else {
                pendingUpdate = info;
            }
        });
    }

    private void showUpdateDialog(UpdateChecker.Info info) {
        updatePromptShown = true;
        String body = (info.notes != null && !info.notes.trim().isEmpty())
                ? info.notes
                : "新版本已发布，是否立即更新？";
        QCDialog.update(this,
                "发现新版本 " + info.name,
                body,
                () -> UpdateChecker.download(this, info),
                null,
                () -> UpdateChecker.skip(this, info.code, info.name, info.publishedAt));
    }

    // ---------- 返回键 ----------

    @Override
    public void onBackPressed() {
        if (currentTab != TAB_HOME) {
            showTab(TAB_HOME);
            return;
        }
        super.onBackPressed();
    }

    // ---------- 搜索 ----------

    private void setupSearchBox() {
        // 点放大镜：按当前选中的引擎搜索
        findViewById(R.id.btn_search).setOnClickListener(v -> doSearch());

        // 长按放大镜，弹出所有引擎让你挑一个
        findViewById(R.id.btn_search).setOnLongClickListener(v -> {
            showEnginePickerForSearch();
            return true;
        });

        // 点引擎名字：同样弹出引擎选择
        findViewById(R.id.btn_engine_switch).setOnClickListener(v -> showEnginePickerForSearch());

        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                doSearch();
                return true;
            }
            return false;
        });
    }

    /** 搜索框点 / 操作：按当前选中的引擎搜。 */
    private void doSearch() {
        String query = etSearch.getText().toString().trim();
        if (query.isEmpty()) {
            Toast.makeText(this, "请输入要搜索的内容或网址", Toast.LENGTH_SHORT).show();
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

        String target;
        if (looksLikeUrl(query)) {
            target = query.startsWith("http://") || query.startsWith("https://") ? query : "https://" + query;
        } else {
            target = prefs.getCurrentEngine().buildUrl(query);
        }
        openBrowser(target);
    }

    /**
     * 弹出引擎选择框：点中的引擎设为当前引擎，并立刻用它搜一次。
     */
    private void showEnginePickerForSearch() {
        List<Prefs.SearchEngine> engines = prefs.getEngines();
        if (engines.isEmpty()) {
            // 没有引擎时用百度兜底
            String query = etSearch.getText().toString().trim();
            searchWith(query.isEmpty() ? null : Engine.BAIDU.buildUrl(query));
            return;
        }

        String[] names = new String[engines.size()];
        for (int i = 0; i < engines.size(); i++) {
            names[i] = (i == 0 ? "● " : "") + engines.get(i).name;
        }

        new AlertDialog.Builder(this)
                .setTitle("用哪个搜索引擎")
                .setItems(names, (dialog, which) -> {
                    prefs.setCurrentEngine(which);
                    refreshEngineValue();
                    String query = etSearch.getText().toString().trim();
                    searchWith(query.isEmpty() ? null : engines.get(which).buildUrl(query));
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void searchWith(String url) {
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, "请输入要搜索的内容", Toast.LENGTH_SHORT).show();
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        openBrowser(url);
    }

    private boolean looksLikeUrl(String s) {
        if (s.startsWith("http://") || s.startsWith("https://")) return true;
        // 不含空格且带点的，视作网址（例如 www.baidu.com、baidu.com）
        return !s.contains(" ") && s.contains(".");
    }

    private void openBrowser(String url) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra(BrowserActivity.EXTRA_URL, url);
        startActivity(intent);
    }

    // ---------- 扫码 ----------

    /** 点了扫码按钮：先看有没有相机权限，有就直接开，没有就请求 */
    private void startScanFlow() {
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (granted) launchScanner();
        else cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    private void launchScanner() {
        try {
            scanLauncher.launch(new Intent(this, QrScanActivity.class));
        } catch (Exception e) {
            Toast.makeText(this, "打不开扫码页面", Toast.LENGTH_SHORT).show();
        }
    }

    /** 扫到内容之后，分情况：WiFi / 网址 / 纯文字 */
    private void handleScanResult(String raw) {
        String text = raw.trim();
        if (text.isEmpty()) {
            Toast.makeText(this, "扫到的内容是空的", Toast.LENGTH_SHORT).show();
            return;
        }

        // 1) WiFi 二维码
        if (WifiQr.looksLikeWifi(text)) {
            showWifiDialog(WifiQr.parse(text));
            return;
        }

        // 2) 网址——直接打开
        if (text.startsWith("http://") || text.startsWith("https://")) {
            openBrowser(text);
            return;
        }

        // 3) mailto: —— 交给邮件应用
        if (text.startsWith("mailto:")) {
            try {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(text)));
            } catch (Exception e) {
                copyText(raw);
            }
            return;
        }

        // 4) 像域名（www.xxx.com / xxx.com）——问一下要不要当网址打开
        if (!text.contains(" ") && text.contains(".") && text.length() > 4) {
            QCDialog.confirm(this, "扫到网址",
                    "要打开 " + text + " 吗？",
                    "打开", "复制内容",
                    () -> openBrowser("https://" + text),
                    () -> copyText(raw));
            return;
        }

        // 5) 其它纯文字 —— 给选项：复制 / 用搜索引擎搜一下
        QCDialog.actions(this, "扫到内容", text,
                new String[]{"复制内容", "用搜索引擎搜索"},
                choice -> {
                    if (choice == 0) copyText(raw);
                    else openBrowser(prefs.getCurrentEngine().buildUrl(text));
                }, null);
    }

    // ---------- WiFi 二维码 ----------

    private void showWifiDialog(WifiQr.Info info) {
        if (info.ssid == null || info.ssid.trim().isEmpty()) {
            QCDialog.alert(this, "识别失败",
                    "这个二维码里没有 WiFi 名称。", "知道了", null);
            return;
        }

        StringBuilder detail = new StringBuilder();
        detail.append("网络名称：").append(info.ssid)
                .append(System.lineSeparator())
                .append("加密方式：").append(info.typeLabel())
                .append(System.lineSeparator())
                .append("密码：").append(info.isOpen() ? "（无密码）" : info.password);
        if (info.hidden) {
            detail.append(System.lineSeparator())
                    .append("（隐藏网络：保存后不会显示在 WLAN 列表里）");
        }

        String[] items = new String[]{"保存到系统 WLAN（推荐）", "保存并立即连接", "复制二维码内容"};
        QCDialog.actions(this, "扫到 WiFi 二维码", detail.toString(), items, which -> {
            if (which == 0) saveWifiToSystem(info);
            else if (which == 1) saveAndConnectWifi(info);
            else copyText(info.raw);
        }, null);
    }

    private void saveWifiToSystem(WifiQr.Info info) {
        withWifiPermission(() -> {
            WifiQr.Result r = WifiQr.save(this, info);
            if (!r.ok) {
                QCDialog.alert(this, "没能保存", r.message, "知道了", null);
                return;
            }
            String nl = System.lineSeparator();
            QCDialog.confirm(this, "已保存",
                    r.message + nl + nl + "网络名称：" + info.ssid + nl + "要打开系统的 WLAN 列表看看吗？",
                    "去看看", "先不用",
                    () -> WifiQr.openWifiSettings(this), null);
        });
    }

    private void saveAndConnectWifi(WifiQr.Info info) {
        withWifiPermission(() -> {
            WifiQr.Result r = WifiQr.save(this, info);
            Toast.makeText(this, "正在连接 " + info.ssid + "…", Toast.LENGTH_SHORT).show();
            WifiQr.connect(this, info, new WifiQr.ConnectCallback() {
                @Override public void onConnected(String ssid) {
                    QCDialog.alert(MainActivity.this, "已连接",
                            "现在用的是 WiFi：" + ssid, "好", null);
                }
                @Override public void onFailed(String reason) {
                    String nl = System.lineSeparator();
                    String saveError = r.ok ? "" : (nl + nl + r.message);
                    QCDialog.alert(MainActivity.this, "没有连上", reason + saveError
                            + nl + nl + "也可以到「设置 → WLAN」里手动连接。", "知道了", null);
                }
            });
        });
    }

    /**
     * 找出"保存 WiFi 需要的那一枚权限"。
     * API 33 起是 NEARBY_WIFI_DEVICES，29–32 是精确位置，更老的系统不需要。
     */
    private String wifiPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return Manifest.permission.NEARBY_WIFI_DEVICES;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return Manifest.permission.ACCESS_FINE_LOCATION;
        return null;   // 老系统，不用运行时申请
    }

    /** 有权限直接干；没有就弹系统框，给了再回来接着干 */
    private void withWifiPermission(Runnable action) {
        String perm = wifiPermission();
        if (perm == null || ContextCompat.checkSelfPermission(this, perm)
                == PackageManager.PERMISSION_GRANTED) {
            action.run();
            return;
        }
        pendingWifiAction = action;

        // API 33 以下要的是位置权限，先用一句话说清楚再申请
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            QCDialog.confirm(this, "需要一项系统授权",
                    "系统规定：应用要保存 WiFi 连接，必须拿到「位置」权限——因为周围有哪些 WiFi 属于位置信息。\n\n"
                            + "青橙只用它保存你扫到的这个网络，不会记录、不会上传你的位置。",
                    "去授权", "取消",
                    () -> wifiPermissionLauncher.launch(perm), null);
            return;
        }
        wifiPermissionLauncher.launch(perm);
    }

    private void copyText(String text) {
        if (text == null) text = "";
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm == null) {
                Toast.makeText(this, "这台手机没有剪贴板服务", Toast.LENGTH_SHORT).show();
                return;
            }
            cm.setPrimaryClip(ClipData.newPlainText("青橙扫码结果", text));
            String shown = text.length() > 18 ? text.substring(0, 18) + "…" : text;
            Toast.makeText(this, "已复制：" + shown, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            // 剪贴板出错时别让它崩掉
            Toast.makeText(this, "复制失败，可以长按文字手动选择复制", Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshEngineValue() {
        if (tvEngineValue != null) {
            tvEngineValue.setText(prefs.getCurrentEngine().name);
        }
    }

    private void refreshDefaultBrowserValue() {
        if (tvDefaultBrowser != null) {
            tvDefaultBrowser.setText(DefaultBrowserHelper.isDefaultBrowser(this) ? "已设置" : "未设置");
        }
    }

    // ---------- 快捷入口：从"自定义小程序"里取 ----------

    private void rebuildQuickEntries() {
        List<Prefs.MiniApp> apps = prefs.getMiniApps();

        StringBuilder sb = new StringBuilder();
        for (Prefs.MiniApp a : apps) {
            sb.append(a.name).append('\u0001').append(a.url).append('\u0002');
        }
        String signature = apps.size() + "#" + sb;

        quickEmpty.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);

        if (signature.equals(quickSignature)) return;
        quickSignature = signature;

        quickGrid.removeAllViews();
        if (apps.isEmpty()) return;

        LinearLayout row = null;
        int cols = 4;
        for (int i = 0; i < apps.size(); i++) {
            if (i % cols == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i > 0) rp.topMargin = dp(16);
                row.setLayoutParams(rp);
                quickGrid.addView(row);
            }
            Prefs.MiniApp a = apps.get(i);
            row.addView(buildQuickItem(a));
        }
        // 最后一行不满 4 个，补齐空位保持对齐
        int remainder = apps.size() % cols;
        if (remainder != 0 && row != null) {
            for (int i = 0; i < cols - remainder; i++) {
                View spacer = new View(this);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(
                        0, 1, 1f));
                row.addView(spacer);
            }
        }
    }

    private View buildQuickItem(Prefs.MiniApp a) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        item.setLayoutParams(lp);
        item.setPadding(0, dp(2), 0, dp(2));

        item.addView(createSiteIcon(a.name, a.url, 44, 13));

        TextView name = new TextView(this);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(6);
        name.setLayoutParams(tlp);
        name.setText(a.name);
        name.setTextSize(11f);
        name.setTextColor(ContextCompat.getColor(this, R.color.text));
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(name);

        item.setOnClickListener(v -> openBrowser(a.url));
        return item;
    }

    // 做一枚"网站图标"：底托是圆角色块 + 首字母当兜底，
    // 底上盖一个默认隐藏的 ImageView，交给 FaviconLoader 去加载网站图标。
    private View createSiteIcon(String name, String url, int sizeDp, int radiusDp) {
        return Rows.siteIcon(this, name, url, sizeDp, radiusDp);
    }

    // ---------- 最近访问（来自浏览记录） ----------

    private void buildRecent() {
        List<Prefs.HistoryItem> history = prefs.getHistory();
        StringBuilder sb = new StringBuilder();
        for (Prefs.HistoryItem h : history) {
            sb.append(h.url).append('\u0001').append(h.title).append('\u0002');
        }
        String signature = history.size() + "#" + sb;
        if (signature.equals(recentSignature)) return;
        recentSignature = signature;

        recentContainer.removeAllViews();

        if (history.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("还没有浏览记录，搜点什么试试吧");
            empty.setTextSize(12f);
            empty.setTextColor(ContextCompat.getColor(this, R.color.sub));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(20), 0, dp(20));
            recentContainer.addView(empty);
            return;
        }

        int max = Math.min(history.size(), 6);
        for (int i = 0; i < max; i++) {
            Prefs.HistoryItem item = history.get(i);
            recentContainer.addView(Rows.historyRow(this, item, v -> openBrowser(item.url)));
            if (i < max - 1) {
                View line = new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
                lp.leftMargin = dp(62);
                lp.rightMargin = dp(14);
                line.setLayoutParams(lp);
                line.setBackgroundColor(ContextCompat.getColor(this, R.color.border));
                recentContainer.addView(line);
            }
        }
    }

    private void confirmClearHistory() {
        new AlertDialog.Builder(this)
                .setTitle("清除浏览记录")
                .setMessage("确定要清空全部浏览记录吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("清除", (d, w) -> {
                    prefs.clearHistory();
                    buildRecent();
                    updateHistoryCount();
                    Toast.makeText(this, "已清除", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    // ---------- 设置页 ----------

    private void setupSettingsRows() {
        findViewById(R.id.btn_settings_back).setOnClickListener(v -> showTab(TAB_HOME));

        findViewById(R.id.row_engine).setOnClickListener(v ->
                startActivity(new Intent(this, EnginesActivity.class)));

        findViewById(R.id.row_default_browser).setOnClickListener(v -> {
            if (DefaultBrowserHelper.isDefaultBrowser(this)) {
                Toast.makeText(this, "青橙浏览器已经是默认浏览器了", Toast.LENGTH_SHORT).show();
            } else {
                DefaultBrowserHelper.request(this);
            }
        });
        refreshDefaultBrowserValue();

        findViewById(R.id.row_history).setOnClickListener(v ->
                startActivity(new Intent(this, HistoryActivity.class)));

        findViewById(R.id.row_downloads).setOnClickListener(v ->
                startActivity(new Intent(this, DownloadsActivity.class)));

        findViewById(R.id.row_update).setOnClickListener(v -> checkUpdate(true));

        switchAutoUpdate.setChecked(prefs.isAutoUpdate());
        switchAutoUpdate.setOnCheckedChangeListener((b, checked) -> {
            prefs.setAutoUpdate(checked);
            Toast.makeText(this,
                    checked ? "已开启自动检查更新" : "已关闭自动检查更新",
                    Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.row_about).setOnClickListener(v ->
                startActivity(new Intent(this, AboutActivity.class)));

        switchIncognito.setChecked(prefs.isIncognito());
        switchIncognito.setOnCheckedChangeListener((b, checked) -> {
            prefs.setIncognito(checked);
            Toast.makeText(this,
                    checked ? "已开启无痕浏览，将不记录历史" : "已关闭无痕浏览",
                    Toast.LENGTH_SHORT).show();
        });

        switchShowRecent.setChecked(prefs.isShowRecent());
        switchShowRecent.setOnCheckedChangeListener((b, checked) -> {
            prefs.setShowRecent(checked);
            applyRecentVisibility();
            Toast.makeText(this,
                    checked ? "首页已显示最近访问" : "首页已隐藏最近访问",
                    Toast.LENGTH_SHORT).show();
        });

        switchDesktop.setChecked(prefs.isDesktopMode());
        switchDesktop.setOnCheckedChangeListener((b, checked) -> {
            prefs.setDesktopMode(checked);
            Toast.makeText(this,
                    checked ? "已开启电脑版，网页将强制横屏并按 100% 比例显示" : "已关闭电脑版，恢复手机版竖屏浏览",
                    Toast.LENGTH_LONG).show();
        });

        switchFloatBtn.setChecked(prefs.isFloatButtonShown());
        switchFloatBtn.setOnCheckedChangeListener((b, checked) -> {
            prefs.setFloatButtonShown(checked);
            Toast.makeText(this,
                    checked ? "已显示悬浮按钮" : "已隐藏悬浮按钮",
                    Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.row_float_alpha).setOnClickListener(v -> showAlphaPicker());
        refreshFloatAlphaValue();

        switchFullscreen.setChecked(prefs.isFullscreenMode());
        switchFullscreen.setOnCheckedChangeListener((b, checked) -> {
            prefs.setFullscreenMode(checked);
            Toast.makeText(this,
                    checked ? "已开启全屏模式，浏览页将隐藏顶部工具条" : "已关闭全屏模式，浏览页恢复显示顶部工具条",
                    Toast.LENGTH_SHORT).show();
        });

        switchBackRefresh.setChecked(prefs.isBackRefreshMode());
        switchBackRefresh.setOnCheckedChangeListener((b, checked) -> {
            prefs.setBackRefreshMode(checked);
            Toast.makeText(this,
                    checked ? "已开启：按一次返回刷新网页，再按一次后退" : "已关闭：返回键恢复常规行为",
                    Toast.LENGTH_LONG).show();
        });

        findViewById(R.id.row_clear_cache).setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle("清除网页缓存")
                        .setMessage("会清空网页缓存和本地存储，已保存的小程序不受影响。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("清除", (d, w) -> {
                            clearWebCache();
                            Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show();
                        })
                        .show());
    }

    private void refreshFloatAlphaValue() {
        if (tvFloatAlpha != null) {
            tvFloatAlpha.setText(prefs.getFloatAlpha() + "%");
        }
    }

    /** 下载计数放到后台线程算好再贴回来。 */
    private void refreshCounts() {
        if (tvDownloadCount == null) return;
        final android.content.Context app = getApplicationContext();
        new Thread(() -> {
            int n = 0;
            try { n = DownloadStore.count(app); }
            catch (Exception ignore) { }
            final int count = n;
            runOnUiThread(() -> {
                if (tvDownloadCount != null && !isFinishing()) {
                    tvDownloadCount.setText("共 " + count + " 个");
                }
            });
        }, "qc-download-count").start();
    }

    private void showAlphaPicker() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_alpha_picker, null);
        SeekBar seek = view.findViewById(R.id.seek_alpha);
        TextView tvValue = view.findViewById(R.id.tv_alpha_value);

        int current = prefs.getFloatAlpha();
        seek.setProgress(current);
        tvValue.setText(current + "%");

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                tvValue.setText(p + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) {
                prefs.setFloatAlpha(s.getProgress());
                refreshFloatAlphaValue();
            }
        });

        view.findViewById(R.id.btn_alpha_30).setOnClickListener(v -> setAlpha(30));
        view.findViewById(R.id.btn_alpha_60).setOnClickListener(v -> setAlpha(60));
        view.findViewById(R.id.btn_alpha_100).setOnClickListener(v -> setAlpha(100));

        new AlertDialog.Builder(this)
                .setTitle("悬浮按钮透明度")
                .setView(view)
                .setPositiveButton("完成", null)
                .show();
    }

    private void setAlpha(int percent) {
        prefs.setFloatAlpha(percent);
        refreshFloatAlphaValue();
    }

    private void applyRecentVisibility() {
        if (recentSection != null) {
            recentSection.setVisibility(prefs.isShowRecent() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateHistoryCount() {
        if (tvHistoryCount != null) {
            tvHistoryCount.setText("共 " + prefs.getHistory().size() + " 条");
        }
    }

    private void clearWebCache() {
        // 只清通用缓存目录（不影响已保存的小程序等持久数据）
        deleteDir(getCacheDir());
        try { WebStorage.getInstance().deleteAllData(); } catch (Exception ignored) { }
    }

    private void deleteDir(java.io.File dir) {
        if (dir == null || !dir.exists()) return;
        java.io.File[] files = dir.listFiles();
        if (files != null) {
            for (java.io.File f : files) {
                if (f.isDirectory()) deleteDir(f);
                else f.delete();
            }
        }
    }

    // ---------- 自定义小程序页 ----------

    private void setupMiniAppPage() {
        findViewById(R.id.btn_miniapp_back).setOnClickListener(v -> showTab(TAB_HOME));
        findViewById(R.id.btn_add_miniapp).setOnClickListener(v -> showAddMiniAppDialog());
        findViewById(R.id.btn_add_miniapp_bottom).setOnClickListener(v -> showAddMiniAppDialog());
    }

    private void rebuildMiniApps() {
        miniAppList.removeAllViews();
        List<Prefs.MiniApp> apps = prefs.getMiniApps();
        miniAppEmpty.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
        for (int i = 0; i < apps.size(); i++) {
            miniAppList.addView(buildMiniAppCard(apps.get(i), i));
        }
    }

    private View buildMiniAppCard(Prefs.MiniApp app, int index) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        card.setLayoutParams(lp);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setElevation(dp(2));
        card.setPadding(dp(14), dp(12), dp(10), dp(12));

        card.addView(createSiteIcon(app.name, app.url, 42, 12));

        LinearLayout textBox = new LinearLayout(this);
        textBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = dp(12);
        textBox.setLayoutParams(tlp);

        TextView name = new TextView(this);
        name.setText(app.name);
        name.setTextSize(14f);
        name.setTextColor(ContextCompat.getColor(this, R.color.text));
        name.setTypeface(null, Typeface.BOLD);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        textBox.addView(name);

        TextView desc = new TextView(this);
        desc.setText(app.url);
        desc.setTextSize(11f);
        desc.setTextColor(ContextCompat.getColor(this, R.color.sub));
        desc.setMaxLines(1);
        desc.setEllipsize(TextUtils.TruncateAt.END);
        textBox.addView(desc);

        card.addView(textBox);

        ImageView more = new ImageView(this);
        more.setLayoutParams(new LinearLayout.LayoutParams(dp(28), dp(28)));
        more.setPadding(dp(4), dp(4), dp(4), dp(4));
        more.setImageResource(R.drawable.ic_more_vert);
        more.setOnClickListener(v -> {
            PopupMenu pm = new PopupMenu(this, v);
            pm.getMenu().add("删除");
            pm.setOnMenuItemClickListener(item -> {
                new AlertDialog.Builder(this)
                        .setTitle("删除小程序")
                        .setMessage("确定删除「" + app.name + "」吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", (d, w) -> {
                            prefs.removeMiniApp(index);
                            rebuildMiniApps();
                            rebuildQuickEntries();
                        })
                        .show();
                return true;
            });
            pm.show();
        });
        card.addView(more);

        card.setOnClickListener(v -> openBrowser(app.url));
        return card;
    }

    private void showAddMiniAppDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_miniapp, null);
        EditText etName = view.findViewById(R.id.et_miniapp_name);
        EditText etUrl = view.findViewById(R.id.et_miniapp_url);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("添加小程序")
                .setView(view)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String url = etUrl.getText().toString().trim();
            if (name.isEmpty()) {
                Toast.makeText(this, "请填写小程序名称", Toast.LENGTH_SHORT).show();
                return;
            }
            if (url.isEmpty()) {
                Toast.makeText(this, "请填写网址", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }
            prefs.addMiniApp(name, url);
            rebuildMiniApps();
            rebuildQuickEntries();
            dialog.dismiss();
            Toast.makeText(this, "已添加", Toast.LENGTH_SHORT).show();
        });
    }

    // ---------- 更多菜单 ----------

    private void showMoreMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add("设置");
        popup.getMenu().add("自定义小程序");
        popup.setOnMenuItemClickListener(item -> {
            if ("设置".contentEquals(item.getTitle())) showTab(TAB_SETTINGS);
            else showTab(TAB_MINIAPP);
            return true;
        });
        popup.show();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
