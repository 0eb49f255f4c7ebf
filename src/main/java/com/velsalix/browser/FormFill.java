/*
 * Links a WebView's login forms to FormBook. The constructor registers Bridge as QCForm, and
 * inject runs the script with QC_KEY replaced by this instance's random key; Bridge ignores calls
 * carrying any other key. In the page, fill asks Bridge.get for the current host's entry and
 * writes it into empty inputs. On submit, click or Enter, capture reads the filled password and
 * nearby inputs and calls Bridge.save, which moves to the UI thread for askSave; askSave shows a
 * confirm dialog and writes through FormBook.save only on confirm. Both bridge methods stop in
 * incognito mode.
 */
package com.velsalix.browser;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 账号密码簿：网页登录表单「自动填写」+ 提交登录时询问是否保存。
 *
 * <p>注入脚本在页面加载完成后由 {@link #onPageFinished()} 注入；{@code window.__qcFormFill}
 * 防止同一页面重复挂载事件。
 * <p>无痕模式下不读也不记密码簿。
 */
public final class FormFill {

    private final Activity activity;
    private final WebView web;
    private final Prefs prefs;
    /**
     * Throttle state for askSave, read and written only inside askSave, which runs on the UI
     * thread.
     */
    private long lastPromptAt;
    private String lastPromptHost = "";
    /** 只交给注入主页面的脚本；页面里嵌的别家 iframe 也能调 QCForm，但拿不到它。 */
    private final String key = java.util.UUID.randomUUID().toString();

    public FormFill(Activity activity, WebView web, Prefs prefs) {
        this.activity = activity;
        this.web = web;
        this.prefs = prefs;
        try {
            // The name must match window.QCForm in the script; a registered interface is visible
            // only to pages loaded after this call.
            web.addJavascriptInterface(new Bridge(), "QCForm");
        } catch (Throwable ignored) {
        }
    }

    /** 页面加载完成后注入脚本。 */
    public void onPageFinished() {
        inject();
    }

    public void inject() {
        try {
            // QC_KEY appears once in the script, as the value of K, so every bridge call from this
            // script passes this instance's key.
            web.evaluateJavascript(JS.replace("QC_KEY", key), null);
        } catch (Throwable ignored) {
        }
    }

    /** 当前页面的主机名（在 UI 线程读取 WebView 的 URL），失败返回空串。 */
    private String pageHost() {
        // Bridge methods run off the UI thread, but the WebView URL must be read on it. On the
        // main thread it is read directly, because waiting on the latch there would block the very
        // runnable that releases it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return FormBook.hostOf(web.getUrl());
        }
        final AtomicReference<String> out = new AtomicReference<>("");
        final CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            try {
                out.set(FormBook.hostOf(web.getUrl()));
            } catch (Throwable ignored) {
            } finally {
                latch.countDown();
            }
        });
        try {
            // After one second, or on interrupt, it gives up with an empty string, which
            // Bridge.get treats as a host mismatch.
            if (!latch.await(1, TimeUnit.SECONDS)) return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
        return out.get();
    }

    /**
     * 弹出确认框，保存后提示「已保存」。已存账号/密码/手机号全相同则静默；
     * 5 秒内同一网站不再重复弹。
     */
    private void askSave(String host, String user, String pass, String phone) {
        try {
            // The page may have navigated between the capture and this runnable, so the script's
            // host must still match the WebView's URL; the WebView's lowercase host then becomes
            // the storage key.
            String current = FormBook.hostOf(web.getUrl());
            if (current.isEmpty() || !current.equalsIgnoreCase(host)) return;
            host = current;
            FormBook.Entry old = FormBook.get(activity, host);
            if (old.user.equals(user) && old.pass.equals(pass) && old.phone.equals(phone)) return;
            long now = System.currentTimeMillis();
            // One login can trigger capture several times: on submit, 300 ms after a click and 350
            // ms after Enter. For example, prompts at t and t+300 for the same host give one
            // dialog, since 300 < 5000.
            if (host.equals(lastPromptHost) && now - lastPromptAt < 5000) return;
            lastPromptAt = now;
            lastPromptHost = host;
            final String site = host;
            // The account line shows the user if present, else the phone, else a placeholder.
            String who = !user.isEmpty() ? user : (phone.isEmpty() ? "（未填账号）" : phone);
            StringBuilder msg = new StringBuilder();
            msg.append("网站：").append(host).append('\n');
            msg.append("账号：").append(who).append('\n');
            msg.append("密码：").append(mask(pass)).append('\n');
            if (!phone.isEmpty()) msg.append("手机号：").append(phone).append('\n');
            msg.append("\n只存在本机，下次打开这个网站会自动填写。");
            QCDialog.confirm(activity,
                    "保存登录信息？", msg.toString(),
                    "保存", "不用了",
                    () -> {
                        // Runs only on confirm. It saves the values captured for this prompt, and
                        // FormBook.save keeps the stored user or phone where these are empty.
                        FormBook.save(activity, site, user, pass, phone);
                        Toast.makeText(activity, "已保存，下次自动填写", Toast.LENGTH_SHORT).show();
                    },
                    null);
        } catch (Throwable ignored) {
        }
    }

    private String mask(String pass) {
        // The dot count is the password length clamped to 6..12; for example, 3 characters show 6
        // dots and 20 show 12.
        int n = Math.max(6, Math.min(12, pass.length()));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append('•');
        return sb.toString();
    }

    /** 暴露给 JS：window.QCForm.get(key,host) / window.QCForm.save(key,host,user,pass,phone)。 */
    private final class Bridge {
        /**
         * Returns the entry JSON for the current page. It returns an empty string in incognito
         * mode, or when the key differs, the host is empty or the host differs from the WebView's
         * host.
         */
        @JavascriptInterface
        public String get(String k, String host) {
            if (prefs.isIncognito() || !key.equals(k)) return "";
            try {
                if (TextUtils.isEmpty(host)) return "";
                String current = pageHost();
                if (current.isEmpty() || !current.equalsIgnoreCase(host)) return "";
                // Looks up the WebView-derived host, not the string the script passed.
                return FormBook.get(activity, current).toJson();
            } catch (Throwable t) {
                return "";
            }
        }

        /**
         * Needs the matching key, a host and a non-empty password. A null user or phone becomes an
         * empty string before askSave, which runs on the UI thread because it reads the WebView
         * and shows a dialog.
         */
        @JavascriptInterface
        public void save(String k, String host, String user, String pass, String phone) {
            if (!key.equals(k) || TextUtils.isEmpty(host) || TextUtils.isEmpty(pass)) return;
            if (prefs.isIncognito()) return;
            activity.runOnUiThread(
                    () -> askSave(host, user == null ? "" : user, pass, phone == null ? "" : phone));
        }
    }

    // JS：有密码框时自动填写已存的账号/密码/手机号；提交登录时抓取账号+密码+像手机号的输入，交给 Java 侧询问保存。
    private static final String JS =
            "(function(){try{if(window.__qcFormFill){return;}window.__qcFormFill=1;var K='QC_KEY';" +
            "function host(){return location.hostname||'';}" +
            "function nameOf(el){return ((el.name||'')+' '+(el.id||'')+' '+(el.placeholder||'')+' '+(el.getAttribute('autocomplete')||'')).toLowerCase();}" +
            "function all(sel){try{return Array.prototype.slice.call(document.querySelectorAll(sel));}catch(e){return [];}}" +
            "function isPwd(el){return el&&el.tagName==='INPUT'&&String(el.type||'').toLowerCase()==='password';}" +
            "function looksUser(el){if(!el||el.tagName!=='INPUT')return false;var t=String(el.type||'text').toLowerCase();if(t==='password'||t==='hidden'||t==='checkbox'||t==='radio'||t==='submit'||t==='button'||t==='file'||t==='search')return false;var n=nameOf(el);return /user|account|login|email|mail|mobile|phone|tel|账号|帐号|用户名|手机/.test(n)||t==='email'||t==='tel';}" +
            "function isPhone(el){return /phone|mobile|tel|手机|电话/.test(nameOf(el));}" +
            "function setVal(el,v){try{var d=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value');if(d&&d.set){d.set.call(el,v);}else{el.value=v;}el.dispatchEvent(new Event('input',{bubbles:true}));el.dispatchEvent(new Event('change',{bubbles:true}));}catch(e){try{el.value=v;}catch(e2){}}}" +
            "function data(){try{var s=window.QCForm.get(K,host());if(!s)return null;var o=JSON.parse(s);return (o&&(o.user||o.pass||o.phone))?o:null;}catch(e){return null;}}" +
            // 自动填写：密码框前面的账号框 + 密码框，再填空着的手机号框
            "function fill(){var d=data();if(!d)return;var pwds=all('input[type=password]'),ins=all('input');for(var i=0;i<pwds.length;i++){var p=pwds[i];if(!isPwd(p))continue;var f=p.form||document,u=null;for(var j=0;j<ins.length;j++){var c=ins[j];if((c.form||document)!==f||c===p)continue;if(!looksUser(c)||isPwd(c))continue;var pos=c.compareDocumentPosition(p);if(!(pos&Node.DOCUMENT_POSITION_FOLLOWING))continue;if(!u)u=c;}if(u&&!u.value&&d.user)setVal(u,d.user);if(!p.value&&d.pass)setVal(p,d.pass);}" +
            "if(d.phone){for(var k=0;k<ins.length;k++){var e2=ins[k];if(e2.value||isPwd(e2))continue;if(isPhone(e2))setVal(e2,d.phone);}}}" +
            // 提交登录时抓取：只在有已填密码框时保存
            "function capture(){var pwds=all('input[type=password]');var p=null;for(var i=0;i<pwds.length;i++){if(pwds[i].value)p=pwds[i];}if(!p)return;var f=p.form||document,ins=all('input'),u='',phone='';for(var j=0;j<ins.length;j++){var c=ins[j];if(c.value&&!isPwd(c)&&isPhone(c))phone=c.value;if((c.form||document)!==f||c===p)continue;if(!looksUser(c)||!c.value||isPwd(c))continue;var pos=c.compareDocumentPosition(p);if(pos&Node.DOCUMENT_POSITION_FOLLOWING)u=c.value;}try{window.QCForm.save(K,host(),u||'',p.value,phone);}catch(e){}}" +
            "document.addEventListener('submit',function(){capture();},true);" +
            "document.addEventListener('click',function(e){try{var t=e.target;if(t&&(t.type==='submit'||(t.closest&&t.closest('button,input[type=submit]'))))setTimeout(capture,300);}catch(x){}},true);" +
            "document.addEventListener('keydown',function(e){if(e.key==='Enter'||e.keyCode===13)setTimeout(capture,350);},true);" +
            "setTimeout(fill,300);setTimeout(fill,1200);setTimeout(fill,3000);" +
            "document.addEventListener('focusin',function(){setTimeout(fill,150);},true);" +
            "}catch(e){}})();";
}
