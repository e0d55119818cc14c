package com.torneno.app.cast;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneno.app.ui.Theme;
import com.torneno.app.ui.Ui;

/**
 * 投屏浮层：可展开/收起的控制条（返回 / 铺满·原始 / 触控开关 / 画质）+ 断线横幅（重试次数 + 重试）。
 * 浮层根视图本身不拦截触控，空白处的触摸落到下面的输入层。
 */
public final class CastOverlay {

    public interface Listener {
        void onBack();
        void onToggleMode();
        void onToggleTouch();
        void onCycleQuality();
        void onRetry();
    }

    private final Context ctx;
    private final Theme.Palette p;
    private final Listener listener;

    private LinearLayout bar;
    private Button modeBtn;
    private Button touchBtn;
    private Button qualityBtn;
    private LinearLayout banner;
    private TextView bannerText;
    private TextView pausedText;

    private boolean expanded = true;
    // 与 CastRenderThread / CastInputForwarder 的初始状态一致
    private boolean fitCenter = true;
    private boolean touchEnabled = true;

    public CastOverlay(Context ctx, Theme.Palette palette, Listener listener) {
        this.ctx = ctx;
        this.p = palette;
        this.listener = listener;
    }

    public View build() {
        FrameLayout root = new FrameLayout(ctx);

        bar = Ui.row(ctx);
        bar.setBackground(Ui.rounded(ctx, Theme.alpha(Theme.N0, 0.72f), Theme.RADIUS_PILL));
        Ui.pad(ctx, bar, 8, 4, 8, 4);
        bar.addView(barButton("← 返回", "结束投屏并返回", new View.OnClickListener() {
            @Override public void onClick(View v) { listener.onBack(); }
        }));
        modeBtn = barButton("", "", new View.OnClickListener() {
            @Override public void onClick(View v) { listener.onToggleMode(); }
        });
        bar.addView(modeBtn);
        touchBtn = barButton("", "", new View.OnClickListener() {
            @Override public void onClick(View v) { listener.onToggleTouch(); }
        });
        bar.addView(touchBtn);
        qualityBtn = barButton("", "切换投屏画质", new View.OnClickListener() {
            @Override public void onClick(View v) { listener.onCycleQuality(); }
        });
        bar.addView(qualityBtn);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        blp.topMargin = Ui.dp(ctx, Theme.SP_12);
        root.addView(bar, blp);

        banner = Ui.column(ctx);
        banner.setGravity(Gravity.CENTER_HORIZONTAL);
        banner.setBackground(Ui.rounded(ctx, Theme.alpha(Theme.N0, 0.85f), Theme.RADIUS_20_CARD));
        Ui.pad(ctx, banner, 24, 16, 24, 16);
        bannerText = Ui.text(ctx, "", Theme.TEXT_16_BODY, Theme.N5, true);
        bannerText.setGravity(Gravity.CENTER_HORIZONTAL);
        // Wraps its text, so the column measures the retry count's second line too.
        banner.addView(bannerText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        banner.addView(Ui.space(ctx, Theme.SP_12));
        banner.addView(Ui.primaryButton(ctx, p, "重试", "立即重新连接电脑并恢复投屏",
                new View.OnClickListener() {
                    @Override public void onClick(View v) { listener.onRetry(); }
                }), Ui.lpm(ctx, 160, Ui.PRIMARY_BUTTON_DP));
        banner.setVisibility(View.GONE);
        root.addView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        pausedText = Ui.text(ctx, "投屏已暂停", Theme.TEXT_14_SECONDARY, Theme.PAD_HINT, false);
        pausedText.setVisibility(View.GONE);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        plp.bottomMargin = Ui.dp(ctx, Theme.SP_24);
        root.addView(pausedText, plp);

        setFitCenter(fitCenter);
        setTouchEnabled(touchEnabled);
        setExpanded(expanded);
        return root;
    }

    private Button barButton(String label, String desc, View.OnClickListener on) {
        Button b = Ui.textButton(ctx, p, label, desc, on);
        b.setTextColor(Theme.N5);
        b.setSingleLine(true);
        // No framework minimum width, so all four labels fit the bar on a narrow phone.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(Ui.dp(ctx, Theme.SP_8), 0, Ui.dp(ctx, Theme.SP_8), 0);
        return b;
    }

    public void setQualityLabel(String name, String description) {
        qualityBtn.setText("画质：" + name);
        qualityBtn.setContentDescription(description);
    }

    public void setPaused(boolean paused) {
        pausedText.setVisibility(paused ? View.VISIBLE : View.GONE);
    }

    public boolean isExpanded() { return expanded; }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        bar.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /** 断线横幅：显示第几次重试；连上后隐藏。 */
    public void setDisconnected(boolean disconnected, int retryCount) {
        banner.setVisibility(disconnected ? View.VISIBLE : View.GONE);
        bannerText.setText(retryCount > 0
                ? "与电脑的连接已断开，正在第 " + retryCount + " 次重试…"
                : "与电脑的连接已断开");
    }

    public boolean isFitCenter() { return fitCenter; }

    public void setFitCenter(boolean fit) {
        fitCenter = fit;
        modeBtn.setText(fit ? "适应屏幕" : "原始大小");
        modeBtn.setContentDescription("画面显示方式：当前" + (fit ? "适应屏幕" : "原始大小") + "，点按切换");
    }

    public boolean isTouchEnabled() { return touchEnabled; }

    public void setTouchEnabled(boolean on) {
        touchEnabled = on;
        touchBtn.setText(on ? "触控：开" : "触控：关");
        touchBtn.setContentDescription("触控回传：当前" + (on ? "开启" : "关闭") + "，点按切换");
    }
}
