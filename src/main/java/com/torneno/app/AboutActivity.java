/*
 * Builds the About screen in code. A fixed header holds a back button that finishes the activity.
 * Below it a scrolling column shows the logo, the name, a version line and cards on capabilities,
 * known limits and a safety notice. onCreate applies the theme and reads the palette once, then
 * passes the tree from buildUi to setContentView. Every colour in the tree comes from that
 * palette. The version values come from the package manager, and the open-source button shows a
 * modal dialog of fixed text.
 */
package com.torneno.app;

import android.app.Activity;
import android.app.AlertDialog;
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

/** “关于”页：应用信息、能力边界、已知问题、安全提示、开源说明。 */
public class AboutActivity extends Activity {

    /**
     * Colours read once in onCreate; buildUi uses this for every colour, so it must be set before
     * buildUi runs.
     */
    private Theme.Palette palette;

    @Override protected void onCreate(Bundle b) {
        Theme.apply(this);
        super.onCreate(b);
        // The palette is taken after Theme.apply and before buildUi, so the views are coloured
        // from it at creation time.
        palette = Theme.palette(this);
        setContentView(buildUi());
    }

    private View buildUi() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(palette.bg);

        LinearLayout header = Ui.row(this);
        Ui.pad(this, header, 8, 12, 16, 12);
        View back = Ui.secondaryButton(this, palette, "←", "返回主界面",
            new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        header.addView(back, Ui.lpm(this, 56, 56));
        TextView title = Ui.title(this, getString(R.string.page_about), palette);
        // Zero width with weight 1 lets the title take all header width left after the 56 dp back
        // button and its 8 dp margin.
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tLp.leftMargin = Ui.dp(this, 8);
        header.addView(title, tLp);
        root.addView(header);

        ScrollView sv = new ScrollView(this);
        LinearLayout content = Ui.column(this);
        Ui.pad(this, content, 16, 0, 16, 32);
        sv.addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view all height below the header, so the header
        // stays fixed and only the content scrolls.
        root.addView(sv, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 应用信息
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);   // 用真实启动图标
        logo.setContentDescription("yuan-OneDesk 应用图标");
        LinearLayout.LayoutParams lLp = Ui.lpm(this, 96, 96);
        lLp.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(logo, lLp);
        content.addView(Ui.space(this, 12));
        TextView nameV = Ui.display(this, "yuan-OneDesk", palette);
        nameV.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(nameV);
        // 版本号用真实包信息，别写死
        TextView verV = Ui.body(this, getString(R.string.about_version)
            + "（" + realVersionName() + " / build " + realVersionCode() + "）", palette);
        // The line is the about_version string followed by name and code in full-width
        // parentheses; name 1.2.0 and code 7 give "（1.2.0 / build 7）" after it.
        verV.setGravity(Gravity.CENTER_HORIZONTAL); verV.setTextColor(palette.textSecondary);
        content.addView(verV);
        TextView protoV = Ui.body(this, getString(R.string.about_protocol), palette);
        protoV.setGravity(Gravity.CENTER_HORIZONTAL); protoV.setTextColor(palette.textSecondary);
        content.addView(protoV);

        content.addView(Ui.space(this, 20));
        content.addView(Ui.title(this, "能力", palette));
        content.addView(Ui.space(this, 8));
        LinearLayout abilities = Ui.card(this, palette);
        abilities.addView(Ui.body(this,
            "· 无线触控板：相对位移、单击/双击/长按、双指滚动、双指与三指轻点、拖拽\n" +
            "· 盲操遥控器：媒体/音量/系统动作，大按钮 + 触觉差异 + 可选语音播报\n" +
            "· 快捷面板：自定义按钮、排序、危险动作二次确认\n" +
            "· 安全：本地配对 + AES-256-GCM 加密通道 + 心跳与自动重连", palette));
        content.addView(abilities);

        content.addView(Ui.space(this, 20));
        content.addView(Ui.title(this, "已知问题与限制", palette));
        content.addView(Ui.space(this, 8));
        LinearLayout limits = Ui.card(this, palette);
        limits.addView(Ui.body(this,
            "1. 快进/快退/全屏依赖当前播放器的快捷键，不同播放器可能无响应；系统媒体键也不等同于网页里的「下一集」。\n" +
            "2. 蓝牙通道（RFCOMM）本版本未启用，仅支持 Wi-Fi 局域网。\n" +
            "3. 本机不提供远程桌面画面串流，只做遥控。\n" +
            "4. 配对 token 保存在应用私有存储中（其它应用不可读），未额外做二次加密。\n" +
            "5. 部分模拟器没有 TTS 引擎，语音播报会静默跳过（不影响任何功能）。", palette));
        content.addView(limits);

        content.addView(Ui.space(this, 20));
        content.addView(Ui.title(this, "安全提示", palette));
        content.addView(Ui.space(this, 8));
        LinearLayout safety = Ui.card(this, palette);
        TextView sText = Ui.body(this,
            "本软件为本机局域网自用工具，请勿把电脑端服务暴露到公网。" +
            "未配对的设备无法下发任何控制指令。", palette);
        // Only this card's text uses the danger colour, which sets the safety notice apart from
        // the other cards.
        sText.setTextColor(palette.danger);
        safety.addView(sText);
        content.addView(safety);

        content.addView(Ui.space(this, 20));
        // A full-width, 56 dp high button whose click opens the dialog built by showOss.
        content.addView(Ui.secondaryButton(this, palette, "开源说明",
            "查看开源与许可说明", new View.OnClickListener() {
            @Override public void onClick(View v) { showOss(); }
        }), Ui.lpm(this, LinearLayout.LayoutParams.MATCH_PARENT, 56));
        return root;
    }

    /**
     * Reads versionName of this app's own package; if the lookup throws, it returns 1.0.0 so the
     * version line still shows a value.
     */
    private String realVersionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "1.0.0"; }
    }
    /**
     * Does the same lookup for the numeric version code and turns it into text; any exception
     * yields "1".
     */
    private String realVersionCode() {
        try { return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode); }
        catch (Exception e) { return "1"; }
    }

    /**
     * The positive button has no listener, so pressing it only dismisses the dialog.
     */
    private void showOss() {
        new AlertDialog.Builder(this)
            .setTitle("开源与许可说明")
            .setMessage(
                "本项目为自研代码，未复制任何上游项目的源码。\n\n" +
                "· 通信协议：自定义 YTP v1（JSON over WebSocket + AES-256-GCM 信封）\n" +
                "· 手机端：Android 原生 Java，不依赖 AndroidX / Kotlin / Compose / 任何第三方库；" +
                "WebSocket(RFC 6455) 客户端、JSON 解析与 Base64 均为本项目自实现\n" +
                "· 电脑端：C# / .NET + WinForms，SendInput 注入输入\n" +
                "· 图标：由项目自有的角色母版图生成\n\n" +
                "协议版本：1（v1）")
            .setPositiveButton("知道了", null)
            .show();
    }
}
