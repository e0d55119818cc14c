/*
 * Shows the launch screen: a scrollable, centred column with the app icon, title, subtitle, a
 * start button that opens ConnectActivity, a help button that opens an instructions dialog, and a
 * LAN-only notice. When the activity gets an intent whose data URI PairLink accepts, at launch or
 * later through onNewIntent, it passes host, port, name, server ID and code as extras to
 * PairActivity. The palette field p is set in onCreate before buildUi runs, and buildUi reads it
 * for every colour, so it must not be built earlier.
 */
package com.torneno.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torneno.app.ui.Theme;
import com.torneno.app.ui.Ui;
import com.torneno.app.util.PairLink;

/**
 * 欢迎页：引导进入设备连接，并支持深链/扫码直达配对页。
 * 视觉沿用统一 Theme。
 */
public class WelcomeActivity extends Activity {
    private Theme.Palette p;

    @Override protected void onCreate(Bundle b) {
        // Theme.apply runs before super.onCreate and before any view is built; the palette is read
        // next because buildUi depends on it.
        Theme.apply(this);
        super.onCreate(b);
        p = Theme.palette(this);
        setContentView(buildUi());
        // A link or scan launch is handled only after the welcome UI is set, so going back from
        // the pairing page lands on this page. A page rebuilt from saved state has handled it.
        if (b == null) handleDeepLink(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first started the activity, and the link is handled at once with no saved-state check.
        setIntent(intent);
        handleDeepLink(intent);
    }

    /** 深链直达：解析成功则带上主机、端口、名称、服务端 ID 与配对码进入配对页。 */
    private void handleDeepLink(Intent intent) {
        // Each early return leaves the user on the welcome page: no intent, no data URI, or a link
        // that PairLink marks as not ok.
        if (intent == null) return;
        Uri d = intent.getData(); if (d == null) return;
        PairLink lk = PairLink.parseQuery(d.toString());
        if (!lk.ok) return;
        // The welcome activity is not finished here, so it stays below PairActivity in the back
        // stack.
        Intent i = new Intent(this, PairActivity.class);
        i.putExtra(PairActivity.EXTRA_HOST, lk.host);
        i.putExtra(PairActivity.EXTRA_PORT, lk.port);
        i.putExtra(PairActivity.EXTRA_NAME, lk.name);
        i.putExtra(PairActivity.EXTRA_SERVER_ID, lk.serverId);
        i.putExtra(PairActivity.EXTRA_CODE, lk.code);
        startActivity(i);
    }

    private View buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(p.bg); sv.setFillViewport(true);
        LinearLayout root = Ui.column(this);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(this, root, 24, 48, 24, 32);
        // With setFillViewport the column fills short screens and scrolls on small ones.
        sv.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setContentDescription("yuan-OneDesk 应用图标");
        LinearLayout.LayoutParams lp = Ui.lpm(this, 128, 128); lp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(logo, lp);

        root.addView(Ui.space(this, 24));
        TextView t = Ui.display(this, getString(R.string.welcome_title), p); t.setGravity(Gravity.CENTER_HORIZONTAL); root.addView(t);
        root.addView(Ui.space(this, 12));
        TextView sub = Ui.body(this, getString(R.string.welcome_subtitle), p); sub.setTextColor(p.textSecondary); sub.setGravity(Gravity.CENTER_HORIZONTAL); root.addView(sub);

        root.addView(Ui.space(this, 40));
        // The start button only opens the connection page; pairing from a link or scan goes
        // through handleDeepLink instead.
        View start = Ui.primaryButton(this, p, getString(R.string.welcome_start), "开始连接：搜索局域网内的电脑并进入设备连接页", new View.OnClickListener() {
            @Override public void onClick(View v) { onStartConnect(); }
        });
        root.addView(start, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.PRIMARY_BUTTON_DP));
        root.addView(Ui.space(this, 12));
        View help = Ui.secondaryButton(this, p, getString(R.string.welcome_help), "使用说明：查看连接、配对与手势的简要步骤", new View.OnClickListener() {
            @Override public void onClick(View v) { showHelp(); }
        });
        root.addView(help, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56));

        root.addView(Ui.space(this, 32));
        TextView n = Ui.caption(this, "局域网直连，不经过云端；数据不出内网。\n本软件为本机局域网自用工具，请勿暴露到公网。", p);
        n.setGravity(Gravity.CENTER_HORIZONTAL); root.addView(n);
        return sv;
    }

    /** 进入设备连接页。 */
    private void onStartConnect() {
        startActivity(new Intent(this, ConnectActivity.class));
    }

    private void showHelp() {
        // The steps are fixed text rather than string resources, and the single button has no
        // listener, so tapping it just closes the dialog.
        new AlertDialog.Builder(this).setTitle("使用说明")
                .setMessage("1. 在电脑上运行 yuan-OneDesk，确认服务已启动。\n"
                        + "2. 手机与电脑连同一个 Wi-Fi。\n"
                        + "3. 点「开始连接」，选择自动发现的电脑，或手动输入 电脑IP:8787。\n"
                        + "4. 在电脑端点「显示配对码」，把 6 位数字输入手机。\n"
                        + "5. 配对成功后即可用触控板 / 遥控器 / 快捷面板操作电脑。\n\n"
                        + "小提示：也可以用系统相机或微信扫电脑端的二维码，直接唤起本应用完成配对。")
                .setPositiveButton("知道了", null).show();
    }
}
