/*
 * Runs the main remote-control screen. It shows a status bar and a navigation strip, plus a
 * content area holding one of three pages: trackpad, swipe remote or custom panel. A fourth tab
 * opens a separate cast activity instead. showMode is the one place a page is chosen: it saves the
 * mode, builds the page into content, then refreshes the tab highlight and the status. Page
 * builders keep views in fields (latencyText, trackpad, remotePad, volumeText, panelGrid) that
 * refreshStatus and the Conn.Observer callbacks update, null-checking each one. The observer is
 * attached only between onResume and onPause. Every button and pad gesture that resolves to a
 * catalog action goes through runAction, which checks the connection, asks for confirmation where
 * needed and hands the action to conn.
 */
package com.torneno.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torneno.app.cast.CastReceiveActivity;
import com.torneno.app.core.ActionCatalog;
import com.torneno.app.data.SettingsStore;
import com.torneno.app.ui.RemotePadView;
import com.torneno.app.ui.Theme;
import com.torneno.app.ui.TrackpadView;
import com.torneno.app.ui.Tts;
import com.torneno.app.ui.Ui;
import com.torneno.app.util.MiniJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主界面：顶部状态条 + 模式导航 + 中央内容区 + 菜单。
 *
 * <p>三种模式：
 * <ul>
 *   <li><b>Touchpad</b>—触控板，大触控区加左右键；顶部显示延迟、灵敏度与滚动方式。</li>
 *   <li><b>Remote</b>—大触区遥控器。四向滑动可按设置发送方向键 / 调音量 / 移动鼠标 / 自定义组合键；
 *       上方媒体按钮（上一个 / 播放暂停 / 下一个），下方音量加减与静音、全屏、鼠标模式、返回按钮。</li>
 *   <li><b>Panel</b>—用户自定义快捷面板，每个按钮都是一个映射到 {@link com.torneno.app.core.ActionCatalog}
 *       的动作引用。</li>
 * </ul>
 *
 * <p>顶部状态条常驻当前连接状态与服务器名，右侧按钮打开菜单。
 */
public class MainActivity extends Activity implements Conn.Observer {

    /**
     * Mode ids double as indexes into the NAV_* arrays and the nav lists, so their order must
     * match the tab order; only the first three select a page in showMode.
     */
    private static final int MODE_TOUCHPAD = 0;
    private static final int MODE_REMOTE = 1;
    private static final int MODE_PANEL = 2;
    /**
     * The cast tab's click handler returns before showMode, so mode and lastMode never hold this
     * value from a tab press.
     */
    private static final int MODE_CAST = 3;          // 投屏接收（独立 Activity，不切内容区）

    /**
     * These three arrays are parallel and indexed by mode; buildNavButtons makes one tab per
     * NAV_LABELS entry, so a new mode needs an entry in each array.
     */
    private static final String[] NAV_LABELS = {"触控板", "遥控器", "快捷", "投屏"};
    private static final String[] NAV_GLYPHS = {"◉", "▶", "▤", "▣"};
    private static final String[] NAV_DESCS = {
            "切到触控板模式，用作无线鼠标",
            "切到遥控器模式，盲操媒体与音量",
            "切到快捷面板模式，自定义动作",
            "打开投屏接收页，全屏查看电脑桌面并回传触控",
    };

    /**
     * Set once in onCreate from App.get; the trackpad receives the same conn and settings
     * instances when it is constructed.
     */
    private App app;
    private Conn conn;
    private SettingsStore settings;
    /**
     * Assigned from Theme.palette in onCreate and reassigned in onResume and
     * onConfigurationChanged; builders read it at build time, so only views built or reapplied
     * after a reassignment show new colors.
     */
    private Theme.Palette p;

    // 内容区
    private FrameLayout content;
    // 由导航切换时改写
    private int mode = MODE_TOUCHPAD;
    // 当前激活的导航按钮（用于更新高亮）
    private final List<LinearLayout> navTabs = new ArrayList<>();
    /**
     * Filled by buildNavButtons in tab order, so index i of each list belongs to the tab for mode
     * i; updateNavSelection depends on that alignment.
     */
    private final List<TextView> navGlyphs = new ArrayList<>();
    private final List<TextView> navLabels = new ArrayList<>();
    private final List<View> navIndicators = new ArrayList<>();
    // 顶部状态条的标签
    private TextView statusChip;
    /**
     * Written by showMode with the current page's name; empty until the first showMode.
     */
    private TextView modeTitle;
    // 触控板相关 View 引用，便于局部刷新延迟
    private TextView latencyText;
    // 触控板视图引用，用于旋转重建后重新应用设置
    private TrackpadView trackpad;
    // 遥控器相关 View 引用
    private TextView volumeText;
    /**
     * Null until the remote page is first built; onResume pushes swipe threshold, long-press time
     * and direction mode back into it.
     */
    private RemotePadView remotePad;
    // 快捷面板容器引用
    private LinearLayout panelGrid;
    // 底部导航（窄屏）/ 侧边导航（宽屏）容器，用两套布局
    private LinearLayout bottomNav;
    /**
     * A layout pass builds either bottomNav or sideNav, chosen by Ui.isWide, and leaves the other
     * one null.
     */
    private LinearLayout sideNav;

    @Override
    protected void onCreate(Bundle b) {
        // 先应用主题再创建界面
        Theme.apply(this);
        // The theme is applied before super.onCreate and before buildUi, so every view created
        // below is built under it.
        super.onCreate(b);
        this.app = App.get(this);
        this.conn = app.conn;
        this.settings = app.settings;
        this.p = Theme.palette(this);
        // 把上次模式作为初始值（仅触控板/遥控器/快捷面板可记忆；投屏不记）
        this.mode = Math.max(MODE_TOUCHPAD, Math.min(MODE_PANEL, settings.lastMode));

        // buildUi reads mode for the initial tab highlight, so mode must be clamped before this
        // call.
        View root = buildUi();
        try {
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Only the top inset becomes padding, keeping the app bar below the status
                    // bar; the insets are returned unchanged.
                    v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                    return insets;
                }
            });
        } catch (Throwable e) {
            // 系统不支持时忽略
        }
        // showMode needs content and modeTitle, which only exist once buildUi has run.
        setContentView(root);
        // 应用上次模式
        showMode(mode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed; onPause removes it, so observer callbacks reach this
        // activity only between onResume and onPause.
        conn.addObserver(this);
        // 设置可能在二级页面被改动，回来时重新读取
        this.p = Theme.palette(this);
        if (trackpad != null) {
            // Existing views get the new palette and settings in place instead of the page being
            // rebuilt.
            trackpad.applyPalette(p);
            trackpad.applySettings();
        }
        if (remotePad != null) {
            remotePad.applyPalette(p);
            // These three settings may have changed on a settings screen; the pad keeps whatever
            // values were pushed last.
            remotePad.setThresholdDp(settings.swipeThresholdDp);
            remotePad.setLongPressMs(settings.longPressMs);
            remotePad.setContentDescriptionForMode(settings.remoteDirectionMode);
        }
        // Catches up on connection changes that happened while the observer was detached.
        refreshStatus();
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, the reverse of the order used in onResume.
        conn.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 旋转/分屏后重新构建布局
        // 暂存当前模式，重建后再切回
        int savedMode = this.mode;
        // buildUi reads mode for the initial highlight, so it is held in 0..2 while the tree is
        // rebuilt; savedMode keeps the value that showMode restores at the end.
        this.mode = Math.max(MODE_TOUCHPAD, Math.min(MODE_PANEL, this.mode));
        // Old page views are released and every cached reference is dropped, so refreshStatus and
        // the observer callbacks cannot write into the discarded tree before the new one exists.
        if (trackpad != null) { trackpad.release(); trackpad = null; }
        if (remotePad != null) { remotePad.release(); remotePad = null; }
        if (bottomNav != null) { bottomNav.removeAllViews(); bottomNav = null; }
        if (sideNav != null) { sideNav.removeAllViews(); sideNav = null; }
        trackpad = null; remotePad = null; latencyText = null;
        volumeText = null;
        panelGrid = null;
        // 重新读取色板
        this.p = Theme.palette(this);
        // The whole tree is rebuilt because nav placement, page layout and panel columns depend on
        // width and orientation, which are read only at build time.
        View root = buildUi();
        try {
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                    return insets;
                }
            });
        } catch (Throwable e) {
            // 系统不支持时忽略
        }
        setContentView(root);
        // Rebuilds the page for the remembered mode, saves it again and refreshes the highlight
        // and the status.
        showMode(savedMode);
    }

    /** 当前是否横屏 */
    private boolean isLandscape() {
        // Read on each call, so every builder after a rotation sees the new orientation.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private View buildUi() {
        // Root column, top to bottom: app bar, a body row that takes the remaining height, then on
        // narrow screens the floating bottom nav.
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(p.bg);

        // 顶部状态条
        root.addView(buildAppBar());

        // 主体：宽屏用侧边导航+内容区，否则用内容区+底部导航
        boolean wide = Ui.isWide(this);
        LinearLayout body = Ui.row(this);
        // Height 0 with weight 1 lets the body fill whatever height the app bar and bottom nav
        // leave.
        body.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (wide) {
            sideNav = Ui.column(this);
            Ui.pad(this, sideNav, 8, 8, 8, 8);
            // Side nav has a fixed 132 dp width and is added before content, so it sits on the
            // left.
            body.addView(sideNav, Ui.lpm(this, 132, ViewGroup.LayoutParams.MATCH_PARENT));
            buildNavButtons(sideNav, true);
        }

        content = new FrameLayout(this);
        // Width 0 with weight 1 gives content all of the row width not taken by the side nav.
        body.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(body);

        // 窄屏底部导航栏
        if (!wide) {
            // 包裹容器：左右内边距 + 顶部微距，让胶囊浮于内容之上更显层次
            LinearLayout navWrap = Ui.column(this);
            Ui.pad(this, navWrap, 16, 4, 16, 10);

            bottomNav = Ui.row(this);
            // 胶囊形底栏浮在底部，圆角 pill
            bottomNav.setBackground(Ui.rounded(this, Theme.NAV_CAPSULE_BG, Theme.RADIUS_PILL));
            Ui.pad(this, bottomNav, 4, 4, 4, 4);
            navWrap.addView(bottomNav, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(navWrap, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Tabs are appended after the capsule is attached; buildNavButtons only adds children
            // to the parent it is given.
            buildNavButtons(bottomNav, false);
        }
        return root;
    }

    /** 构建顶部状态条：连接状态 + 标题 + 菜单按钮。 */
    private View buildAppBar() {
        // statusChip and modeTitle are kept in fields and start empty; refreshStatus and showMode
        // fill them in.
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(p.surface);
        Ui.pad(this, bar, 16, 10, 8, 10);

        // 左侧：连接状态 chip（pill 形背景）
        statusChip = Ui.text(this, "", 13, p.textSecondary, true);
        statusChip.setBackground(Ui.rounded(this, p.surfaceAlt, Theme.RADIUS_PILL));
        statusChip.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        statusChip.setContentDescription("连接状态");
        bar.addView(statusChip);

        // 中部：模式标题
        modeTitle = Ui.title(this, "", p);
        // Width 0 with weight 1 gives the title the leftover width and pushes the menu button to
        // the right edge.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.leftMargin = Ui.dp(this, 12);
        bar.addView(modeTitle, tlp);

        // 右侧：菜单按钮
        Button menuBtn = Ui.secondaryButton(this, p, "≡",
                "打开菜单：设置、关于、断开连接", new View.OnClickListener() {
                    @Override public void onClick(View v) { showMenu(); }
                });
        bar.addView(menuBtn, Ui.lpm(this, 56, 56));
        return bar;
    }

    /** 构建导航项；vertical=true 表示纵向（侧边），false 表示横向（底部）。 */
    @SuppressWarnings("deprecation")
    private void buildNavButtons(LinearLayout parent, boolean vertical) {
        // Clearing first makes index 0 of each list the first tab of this build instead of
        // appending a second set after a rebuild.
        navTabs.clear(); navGlyphs.clear(); navLabels.clear(); navIndicators.clear();
        // Side tabs take palette colors; bottom tabs take fixed capsule colors, with 0 (fully
        // transparent) as the unselected background so only the selected tab shows a pill.
        int accent = vertical ? p.primary : Theme.NAV_CAPSULE_SEL_FG;
        int muted = vertical ? p.textSecondary : Theme.NAV_CAPSULE_FG;
        int selBg = vertical ? p.primaryContainer : Theme.NAV_CAPSULE_SEL_BG;
        int normBg = vertical ? p.surface : 0;    // 底部用透明以区分胶囊高亮

        for (int idx = 0; idx < NAV_LABELS.length; idx++) {
            // Copied into a final local so each click listener captures its own tab index.
            final int tabMode = idx;
            LinearLayout tab = Ui.column(this);
            tab.setGravity(Gravity.CENTER);
            tab.setClickable(true); tab.setFocusable(true);
            tab.setBackground(Ui.pressedBg(this,
                    idx == mode ? selBg : normBg, Theme.alpha(vertical ? p.primary : Theme.N5, 0.2f),
                    vertical ? 18f : Theme.RADIUS_PILL));
            // The suffix marks the current tab for screen readers; updateNavSelection rewrites it
            // on every mode change.
            tab.setContentDescription(NAV_DESCS[idx] + (idx == mode ? "（当前模式）" : ""));
            Ui.pad(this, tab, 4, vertical ? 6 : 4, 4, 4);

            TextView glyph = Ui.text(this, NAV_GLYPHS[idx], 18,
                    idx == mode ? accent : muted, false);
            glyph.setGravity(Gravity.CENTER_HORIZONTAL);
            tab.addView(glyph, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView lab = Ui.text(this, NAV_LABELS[idx], 13,
                    idx == mode ? accent : muted, true);
            lab.setGravity(Gravity.CENTER_HORIZONTAL);
            lab.setSingleLine(true);
            tab.addView(lab, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 选中指示条（短胶囊，仅侧边导航显示）
            View bar = new View(this);
            bar.setBackgroundColor(idx == mode && vertical ? p.primary : 0x00000000);
            // The indicator is 2 dp tall on side tabs and 0 dp on bottom tabs, so it only shows
            // vertically.
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, vertical ? 2 : 0));
            ilp.topMargin = Ui.dp(this, 4);
            ilp.gravity = Gravity.CENTER_HORIZONTAL;
            tab.addView(bar, ilp);

            tab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The cast tab returns before showMode, so mode, lastMode and the tab
                    // highlight stay on the previous page.
                    if (tabMode == MODE_CAST) {
                        // 投屏接收：独立 Activity
                        MainActivity.this.startActivity(new Intent(MainActivity.this,
                                CastReceiveActivity.class));
                        return;
                    }
                    showMode(tabMode);
                }
            });
            Ui.pressFeedback(tab);

            LinearLayout.LayoutParams wlp;
            if (vertical) {
                // Side tabs are 72 dp tall and stack with 8 dp gaps; bottom tabs split the row
                // equally (width 0, weight 1) at 52 dp tall with 2 dp side margins.
                wlp = Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 72);
            } else {
                wlp = new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1);
            }
            if (vertical) wlp.bottomMargin = Ui.dp(this, 8); else { wlp.leftMargin = Ui.dp(this, 2); wlp.rightMargin = Ui.dp(this, 2); }
            parent.addView(tab, wlp);

            // Appended in loop order so each list index stays equal to the mode id.
            navTabs.add(tab);
            navGlyphs.add(glyph);
            navLabels.add(lab);
            navIndicators.add(bar);
        }
    }

    /** 更新导航高亮、无障碍描述与指示条显示。 */
    @SuppressWarnings("deprecation")
    private void updateNavSelection() {
        // Recomputes the same four colors as buildNavButtons from the same checks, so both methods
        // must keep identical rules for the highlight to match the first build.
        boolean vertical = Ui.isWide(this);
        int accent = vertical ? p.primary : Theme.NAV_CAPSULE_SEL_FG;
        int muted = vertical ? p.textSecondary : Theme.NAV_CAPSULE_FG;
        int selBg = vertical ? p.primaryContainer : Theme.NAV_CAPSULE_SEL_BG;
        int normBg = vertical ? p.surface : 0;
        for (int i = 0; i < navTabs.size(); i++) {
            boolean selected = i == mode;
            int color = selected ? accent : muted;
            navTabs.get(i).setBackground(Ui.pressedBg(this,
                    selected ? selBg : normBg,
                    Theme.alpha(vertical ? p.primary : Theme.N5, 0.2f),
                    vertical ? 18f : Theme.RADIUS_PILL));
            navTabs.get(i).setContentDescription(NAV_DESCS[i] + (selected ? "（当前模式）" : ""));
            navGlyphs.get(i).setTextColor(color);
            navLabels.get(i).setTextColor(color);
            // Every label gets the same medium typeface, selected or not; only colors, background,
            // description and indicator depend on selection.
            navLabels.get(i).setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                    android.graphics.Typeface.NORMAL));
            navIndicators.get(i).setBackgroundColor(selected && vertical ? p.primary : 0x00000000);
        }
    }

    private void showMode(int m) {
        // Saved at once, so the next onCreate reopens this page after clamping it into 0..2.
        this.mode = m;
        settings.lastMode = m;
        settings.save();
        // Each switch builds a fresh page; no view from the previous page is reused.
        content.removeAllViews();
        // Padding is 8 dp in landscape or wide layouts and 12 dp otherwise.
        int pad = (isLandscape() || Ui.isWide(this)) ? Ui.dp(this, 8) : Ui.dp(this, 12);
        content.setPadding(pad, pad, pad, pad);
        View v;
        // Any m other than 0 or 1 falls through to the panel page.
        if (m == MODE_TOUCHPAD) { v = buildTouchpadPage(); modeTitle.setText("触控板"); }
        else if (m == MODE_REMOTE) { v = buildRemotePage(); modeTitle.setText("遥控器"); }
        else { v = buildPanelPage(); modeTitle.setText("快捷"); }
        // addView refuses a child that already has a parent, so the page is detached first if it
        // is attached somewhere.
        if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        content.addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 220ms 淡入 + 微上移；关闭动画时直接显示
        if (Ui.animationsEnabled(this)) {
            // Starts transparent and 8 dp lower, then animates to full opacity and its resting
            // place over Theme.PAGE_ANIM_MS.
            v.setAlpha(0f);
            v.setTranslationY(Ui.dpf(this, 8));
            v.animate().alpha(1f).translationY(0f).setDuration(Theme.PAGE_ANIM_MS).start();
        }
        updateNavSelection();
        // 用一次完整刷新让首帧也带上当前状态
        refreshStatus();
    }

    // ------------------------------------------------------------------ 触控板模式

    private View buildTouchpadPage() {
        // The page is an info row over the trackpad; landscape puts the left and right buttons in
        // a 96 dp column beside the pad, and portrait floats them over the pad's bottom edge.
        LinearLayout col = Ui.column(this);

        // 顶部信息行
        LinearLayout info = Ui.row(this);
        // Kept in a field so refreshStatus and onLatency can write the latency; empty until the
        // first refresh.
        latencyText = Ui.caption(this, "", p);
        latencyText.setContentDescription("连接延迟");
        info.addView(latencyText);
        // Sensitivity and scroll style are read once at build time, and onResume does not rewrite
        // these labels, so changes show on the next page build; sensitivity prints with one
        // decimal, e.g. 1.5 gives "1.5×".
        TextView sensLbl = Ui.caption(this, "   灵敏度 " + String.format("%.1f", settings.sensitivity) + "×", p);
        info.addView(sensLbl);
        TextView scrollLbl = Ui.caption(this, "   " + (settings.naturalScroll ? "自然滚动" : "标准滚动"), p);
        info.addView(scrollLbl);
        col.addView(info, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 24));

        // 触控板本体
        trackpad = new TrackpadView(this, conn, settings);
        if (isLandscape()) {
            // 横屏：左右布局——左侧大触控区，右侧左右键按钮
            LinearLayout row = Ui.row(this);
            // Width 0 with weight 1 gives the pad all of the row width left after the 96 dp button
            // column.
            LinearLayout.LayoutParams trackLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            trackLp.topMargin = Ui.dp(this, 8);
            row.addView(trackpad, trackLp);
            // 右侧按钮列
            LinearLayout right = Ui.column(this);
            right.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rightLp = Ui.lpm(this, 96, ViewGroup.LayoutParams.MATCH_PARENT);
            rightLp.leftMargin = Ui.dp(this, 8); rightLp.topMargin = Ui.dp(this, 8);
            row.addView(right, rightLp);
            Button lb = Ui.bigButton(this, p, "左键", "鼠标左键单击", p.surface, p.text, new View.OnClickListener() {
                @Override public void onClick(View v) { conn.click("left", 1); conn.vibrateTick(); } });
            LinearLayout.LayoutParams lbLp = Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 0);
            // Height 0 with weight 1 on both buttons splits the column's height evenly between
            // left and right click.
            lbLp.weight = 1; right.addView(lb, lbLp);
            Button rb = Ui.bigButton(this, p, "右键", "鼠标右键单击", p.surface, p.text, new View.OnClickListener() {
                @Override public void onClick(View v) { conn.click("right", 1); conn.vibrateTick(); } });
            LinearLayout.LayoutParams rbLp = Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 0);
            rbLp.weight = 1; rbLp.topMargin = Ui.dp(this, 8);
            right.addView(rb, rbLp);
            col.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            return col;
        }

        // Portrait overlays the buttons on the pad in one FrameLayout, with both children filling
        // the same area.
        FrameLayout pad = new FrameLayout(this);
        pad.addView(trackpad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout actions = Ui.row(this);
        // The row covers the whole pad, and bottom gravity keeps the two buttons at its lower
        // edge.
        actions.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        actions.setClickable(false); // 让点击穿透到触控板，按钮区域除外
        // Above the trackpad's elevation, so the buttons are drawn over the pad and get their touches.
        actions.setElevation(Ui.dpf(this, Theme.ELEV_3 + 1));

        Button leftBtn = glassButton("左键", "鼠标左键单击", new View.OnClickListener() {
            @Override public void onClick(View v) { conn.click("left", 1); conn.vibrateTick(); } });
        Button rightBtn = glassButton("右键", "鼠标右键单击", new View.OnClickListener() {
            @Override public void onClick(View v) { conn.click("right", 1); conn.vibrateTick(); } });
        // Two 96 by 48 dp buttons with 18 dp on each facing side, 36 dp apart in total.
        LinearLayout.LayoutParams llp = Ui.lpm(this, 96, 48);
        llp.rightMargin = Ui.dp(this, 18);
        actions.addView(leftBtn, llp);
        LinearLayout.LayoutParams rlp = Ui.lpm(this, 96, 48);
        rlp.leftMargin = Ui.dp(this, 18);
        actions.addView(rightBtn, rlp);

        pad.addView(actions, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout.LayoutParams padLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        padLp.topMargin = Ui.dp(this, 8);
        col.addView(pad, padLp);
        return col;
    }

    /** 玻璃按钮：半透明胶囊背景，按下时加深。 */
    private Button glassButton(String label, String desc, View.OnClickListener on) {
        // The background passed to bigButton is replaced at once by a translucent white pill with
        // a lower alpha at rest and a higher alpha when pressed.
        Button b = Ui.bigButton(this, p, label, desc, 0, 0xFFC6D4EE, on);
        b.setBackground(Ui.pressedBg(this, 0x26FFFFFF, 0x47FFFFFF, Theme.RADIUS_PILL));
        b.setAllCaps(false);
        Ui.pressFeedback(b);
        return b;
    }

    // ------------------------------------------------------------------ 遥控器模式

    private View buildRemotePage() {
        // A scroll view holding, top to bottom: media row, swipe pad, volume buttons, volume
        // readout and action row; remotePad and volumeText are kept in fields for later updates.
        ScrollView sv = new ScrollView(this);
        // Dark palettes keep the palette background; light palettes use the fixed warm remote
        // background.
        sv.setBackgroundColor(p.dark ? p.bg : Theme.REMOTE_WARM_BG);
        // 次要按钮底色
        int secondaryBg = p.dark ? p.surfaceAlt : Theme.N5;
        LinearLayout inner = Ui.column(this);
        sv.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 第一行：上一个 / 播放暂停 / 下一个（媒体导航）
        LinearLayout mrow = Ui.row(this);
        mrow.setGravity(Gravity.CENTER); mrow.setBackgroundColor(0x00000000);
        Button prevBtn = Ui.bigButton(this, p, "上一个", "播放上一个媒体项目",
                secondaryBg, p.text, new View.OnClickListener() {
                    // Media buttons go through runActionById, so they get runAction's connection
                    // check, speech and confirmation handling.
                    @Override public void onClick(View v) { runActionById("prev"); } });
        Button playBtn = Ui.bigButton(this, p, "播放/暂停", "播放或暂停当前媒体",
                p.primary, p.dark ? 0xFF08121F : Theme.N5, new View.OnClickListener() {
                    @Override public void onClick(View v) { runActionById("play_pause"); } });
        Button nextBtn = Ui.bigButton(this, p, "下一个", "播放下一个媒体项目",
                secondaryBg, p.text, new View.OnClickListener() {
                    @Override public void onClick(View v) { runActionById("next"); } });
        LinearLayout.LayoutParams mlp0 = Ui.lpm(this, 0, 80); mlp0.weight = 1; mlp0.rightMargin = Ui.dp(this, 6);
        // Play/pause has weight 1.2 against 1 for each neighbor, so it gets 1.2 of 3.2 weight
        // units, about 37.5% of the width left after margins.
        LinearLayout.LayoutParams mlp1 = Ui.lpm(this, 0, 96); mlp1.weight = 1.2f; mlp1.leftMargin = mlp1.rightMargin = Ui.dp(this, 6);
        LinearLayout.LayoutParams mlp2 = Ui.lpm(this, 0, 80); mlp2.weight = 1; mlp2.leftMargin = Ui.dp(this, 6);
        mrow.addView(prevBtn, mlp0); mrow.addView(playBtn, mlp1); mrow.addView(nextBtn, mlp2);
        inner.addView(mrow, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56));
        inner.addView(Ui.space(this, 4));

        // 大触控区——用 RemotePadView（四向滑动方向板）
        remotePad = new RemotePadView(this, new RemoteHandler(), p,
                settings.swipeThresholdDp, settings.doubleTapMs, settings.longPressMs);
        // 触区高度：按屏高比例取目标值（横屏 55%，竖屏 52%），
        // 再受下方按钮区预留高度限制（至少 260dp），且不低于屏高的 46%。
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // Example in portrait on a narrow screen with screenH 2000 px, if the 459 dp reserve
        // converts to 1377 px and 260 dp to 780 px: the target is 1040, the cap is max(623, 780) =
        // 780, min gives 780, and the 46% floor of 920 wins.
        int targetH = isLandscape() ? (int) (screenH * 0.55f) : (int) (screenH * 0.52f);
        // 宽屏（平板）+ 横屏时方向区高度改为屏高的 50%
        boolean wideScreen = getResources().getConfiguration().screenWidthDp >= 600;
        // Screen width of at least 600 dp counts as wide; wide and landscape together override the
        // 55% target with 50%.
        if (wideScreen && isLandscape()) targetH = (int) (screenH * 0.50f);
        // 为下方按钮区预留的高度（dp），宽屏预留 400，其余 459
        int reserveBottom = wideScreen ? 400 : 459;
        targetH = Math.max(Math.min(targetH, Math.max(screenH - Ui.dp(this, reserveBottom), Ui.dp(this, 260))), (int) (screenH * 0.46f));
        // Formats the percentage with the US locale so the log always uses a dot as decimal
        // separator.
        Log.i("ytp-layout", "遥控器方向区 padHeight=" + targetH + "px screenH=" + screenH + "px ratio=" + String.format(java.util.Locale.US, "%.1f", targetH * 100f / screenH) + "% wide=" + wideScreen + " landscape=" + isLandscape());
        LinearLayout.LayoutParams padLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, targetH);
        // The pad gets the clamped height in pixels, not a weight, so the page scrolls when the
        // rows below do not fit.
        inner.addView(remotePad, padLp);
        inner.addView(Ui.space(this, 4));

        // 音量栏：[音量 +] [音量 −]
        LinearLayout vrow = Ui.row(this);
        vrow.setBackgroundColor(0x00000000);
        Button volUp = Ui.bigButton(this, p, "音量 +", "增加音量，长按连续增加",
                secondaryBg, p.text, null);
        // Buttons are made with no click listener; attachRepeat installs both click and long-press
        // handling, each step changing volume by 2.
        attachRepeat(volUp, new Runnable() {
            @Override public void run() { conn.volume("up", 2); } });
        Button volDn = Ui.bigButton(this, p, "音量 −", "降低音量，长按连续降低",
                secondaryBg, p.text, null);
        attachRepeat(volDn, new Runnable() {
            @Override public void run() { conn.volume("down", 2); } });
        LinearLayout.LayoutParams vlp = Ui.lpm(this, 0, 80); vlp.weight = 1; vlp.rightMargin = Ui.dp(this, 6);
        vrow.addView(volUp, vlp);
        LinearLayout.LayoutParams vlp2 = Ui.lpm(this, 0, 80); vlp2.weight = 1; vlp2.leftMargin = Ui.dp(this, 6);
        vrow.addView(volDn, vlp2);
        inner.addView(vrow, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56));
        inner.addView(Ui.space(this, 4));
        // Placeholder until updateVolumeText finds volume data in the last server state.
        volumeText = Ui.body(this, "音量 --", p);
        volumeText.setGravity(Gravity.CENTER);
        volumeText.setContentDescription("当前音量");
        inner.addView(volumeText, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inner.addView(Ui.space(this, 4));

        // 底部动作按钮：静音 / 全屏 / 鼠标模式 / 返回
        LinearLayout actRow = Ui.row(this);
        actRow.setGravity(Gravity.CENTER);
        actRow.setBackgroundColor(0x00000000);
        Button muteBtn = Ui.bigButton(this, p, "静音", "切换静音",
                secondaryBg, p.text, new View.OnClickListener() {
                    // Mute goes straight to conn.volume with amount 0, bypassing runAction and its
                    // connection check.
                    @Override public void onClick(View v) { conn.volume("mute", 0); conn.vibrateTick(); } });
        Button fsBtn = Ui.bigButton(this, p, "全屏", "切换播放器全屏",
                secondaryBg, p.text, new View.OnClickListener() {
                    // Runs whatever is bound to the double-tap gesture, or fullscreen_f when the
                    // binding is unset or none.
                    @Override public void onClick(View v) { runGestureAction(ActionCatalog.G_DOUBLE_TAP, "fullscreen_f"); } });
        Button touchBtn = Ui.bigButton(this, p, "鼠标模式", "切到触控板模式",
                secondaryBg, p.text, new View.OnClickListener() {
                    // Switches page in place; the remote page, including its pad, is rebuilt when
                    // it is shown again.
                    @Override public void onClick(View v) { showMode(MODE_TOUCHPAD); } });
        Button backBtn = Ui.bigButton(this, p, "返回", "返回上一级（Alt+←）",
                secondaryBg, p.text, new View.OnClickListener() {
                    @Override public void onClick(View v) { runActionById("back"); } });
        Button[] actButtons = {muteBtn, fsBtn, touchBtn, backBtn};
        // Each of the four action buttons gets equal weight and 4 dp margins on both sides.
        for (int i = 0; i < actButtons.length; i++) {
            LinearLayout.LayoutParams alp = Ui.lpm(this, 0, 56);
            alp.weight = 1; alp.leftMargin = Ui.dp(this, 4); alp.rightMargin = Ui.dp(this, 4);
            actRow.addView(actButtons[i], alp);
        }
        inner.addView(actRow, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56));

        return sv;
    }

    /**
     * 给按钮挂上长按连续触发的逻辑：单击触发一次，长按 200ms 后进入循环，循环每 80ms 触发一次，
     * 松手后停止。适用于音量加减等需要持续调节的按钮。
     */
    private void attachRepeat(Button btn, final Runnable action) {
        // A plain tap runs the action once with a short vibration.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                action.run();
                conn.vibrate(8);
            }
        });
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(final View target) {
                // A fresh one-element flag per long press, shared by the loop and the touch
                // listener, so a new long press never reuses an earlier loop's stop state.
                final boolean[] stopped = {false};
                final Runnable loop = new Runnable() {
                    @Override public void run() {
                        if (stopped[0]) return;
                        action.run();
                        conn.vibrate(8);
                        // Reposts itself every 80 ms until the flag is set; the first repeat runs
                        // 200 ms after the long-press callback, not after touch down.
                        target.postDelayed(this, 80);
                    }
                };
                target.postDelayed(loop, 200);
                // Installed on the first long press and replaced on each later one; returning
                // false leaves normal touch handling of the button in place.
                target.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent e) {
                        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                            stopped[0] = true;
                        }
                        return false;
                    }
                });
                // Returning true consumes the long press, so the click listener does not also fire
                // on release.
                return true;
            }
        });
    }

    /** 遥控器大触区的处理器实现。方向为 RemotePadView.DIR_*：上、下、左，其余按右处理。 */
    private final class RemoteHandler implements RemotePadView.Sink {
        /**
         * Receives gestures from the remote pad; tap goes through runActionById, while swipes call
         * conn directly.
         */
        @Override public void onTap() {
            // 发送回车
            runActionById("enter_key");
        }
        /**
         * Bindings are looked up on each gesture, so a change on the gesture settings screen
         * applies without rebuilding the pad.
         */
        @Override public void onDoubleTap() { runMediaGesture(ActionCatalog.G_DOUBLE_TAP); }
        @Override public void onLongPress() { runMediaGesture(ActionCatalog.G_LONG_PRESS); }

        /**
         * Only DIR_UP maps to two-finger up; every other direction is treated as down.
         */
        @Override public void onTwoFingerSwipe(int direction) {
            runMediaGesture(direction == RemotePadView.DIR_UP ? ActionCatalog.G_TWO_UP : ActionCatalog.G_TWO_DOWN);
        }

        /**
         * Entering or leaving a zone only vibrates; nothing is sent.
         */
        @Override public void onZoneEnter() { conn.vibrateTick(); }
        @Override public void onZoneExit() { conn.vibrateTick(); }

        /**
         * Directions are RemotePadView's DIR_UP, DIR_DOWN and DIR_LEFT, and any other value is
         * treated as right. A null setting falls back to arrow keys.
         */
        @Override public void onSwipe(int direction) {
            String mode = settings.remoteDirectionMode == null ? "arrow" : settings.remoteDirectionMode;
            // Volume mode: up and down change volume by 2; left and right send nothing but still
            // vibrate.
            if ("volume".equals(mode)) {
                if (direction == RemotePadView.DIR_UP) conn.volume("up", 2);
                else if (direction == RemotePadView.DIR_DOWN) conn.volume("down", 2);
                // 左右滑在音量模式不触发
                conn.vibrate(10);
                return;
            }
            if ("mouse".equals(mode)) {
                // Mouse mode moves 40 dp, converted to pixels, per swipe; up sends (0, -step) and
                // right, the fallback, sends (step, 0).
                int step = Ui.dp(MainActivity.this, 40);
                if (direction == RemotePadView.DIR_UP) conn.move(0, -step);
                else if (direction == RemotePadView.DIR_DOWN) conn.move(0, step);
                else if (direction == RemotePadView.DIR_LEFT) conn.move(-step, 0);
                else conn.move(step, 0);
                conn.vibrate(10);
                return;
            }
            if ("custom".equals(mode)) {
                // Custom mode sends a valid combo trimmed and lower-cased with the US locale, e.g.
                // " Ctrl+T " becomes "ctrl+t"; a null or invalid combo sends nothing and does not
                // vibrate.
                String combo = settings.remoteCustomCombo;
                if (combo != null && ActionCatalog.isValidCombo(combo)) {
                    conn.key(combo.trim().toLowerCase(java.util.Locale.US));
                    conn.vibrate(10);
                }
                return;
            }
            // 默认箭头模式：发送方向键
            String k = "right";
            if (direction == RemotePadView.DIR_UP) k = "up";
            else if (direction == RemotePadView.DIR_DOWN) k = "down";
            else if (direction == RemotePadView.DIR_LEFT) k = "left";
            conn.key(k);
            conn.vibrate(10);
        }
    }

    // ------------------------------------------------------------------ 快捷面板模式

    private View buildPanelPage() {
        // An edit row with add and reset buttons, then panelGrid filled by rebuildPanel, then a
        // hint line.
        ScrollView sv = new ScrollView(this);
        LinearLayout inner = Ui.column(this);
        sv.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 顶部编辑栏
        LinearLayout editRow = Ui.row(this);
        Button add = Ui.primaryButton(this, p, "+ 新建", "新建一个快捷按钮", new View.OnClickListener() {
            @Override public void onClick(View v) { showAddButtonDialog(); } });
        editRow.addView(add, Ui.lpm(this, 0, 56));
        Button reset = Ui.secondaryButton(this, p, "恢复默认布局", "把手动改过的面板恢复成默认九个按钮", new View.OnClickListener() {
            @Override public void onClick(View v) { confirmResetPanel(); } });
        LinearLayout.LayoutParams rlp = Ui.lpm(this, 0, 56); rlp.weight = 1; rlp.leftMargin = Ui.dp(this, 8);
        editRow.addView(reset, rlp);
        // 主按钮权重 1
        ((LinearLayout.LayoutParams) add.getLayoutParams()).weight = 1;
        inner.addView(editRow, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56));
        inner.addView(Ui.space(this, 4));

        // Assigned before rebuildPanel, which returns early while the field is null.
        panelGrid = Ui.column(this);
        inner.addView(panelGrid);
        rebuildPanel();

        inner.addView(Ui.space(this, 4));
        inner.addView(Ui.caption(this, "长按卡片可编辑：改名 / 换动作 / 上移 / 下移 / 删除", p));
        return sv;
    }

    private void rebuildPanel() {
        // Null until the panel page has been built; edit dialogs call this after each change.
        if (panelGrid == null) return;
        panelGrid.removeAllViews();
        final List<ActionCatalog.Button> panel = settings.panel;
        // An empty list shows a single empty-state view whose button opens the same add dialog.
        if (panel.isEmpty()) {
            panelGrid.addView(Ui.emptyState(this, p, "▦",
                    "快捷面板还是空的，先加一个常用操作吧",
                    "新建快捷按钮",
                    "打开动作选择器，新建一个快捷按钮",
                    new View.OnClickListener() { @Override public void onClick(View v) { showAddButtonDialog(); } }));
            return;
        }
        // 每行列数：横屏 4 个，宽屏 3 个，其余 2 个
        int cols = isLandscape() ? 4 : (Ui.isWide(this) ? 3 : 2);
        LinearLayout row = null;
        for (int i = 0; i < panel.size(); i++) {
            // A new row starts at every multiple of cols, and i = 0 always starts one, so row is
            // set before the first add.
            if (i % cols == 0) {
                row = Ui.row(this);
                LinearLayout.LayoutParams rlp = Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.bottomMargin = Ui.dp(this, 10);
                panelGrid.addView(row, rlp);
            }
            final ActionCatalog.Button btn = panel.get(i);
            Button b = Ui.bigButton(this, p, btn.label,
                    "快捷动作 " + btn.label + (btn.dangerous() ? "，执行前需要确认" : ""), p.surface, p.text,
                    new View.OnClickListener() {
                        @Override public void onClick(View v) { runPanelButton(btn); } });
            b.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // Long press opens the editor; returning true keeps the click from also
                    // running the action.
                    showEditButtonDialog(btn);
                    return true;
                }
            });
            LinearLayout.LayoutParams buttonLp = Ui.lpm(this, 0, 96);
            buttonLp.weight = 1; buttonLp.leftMargin = Ui.dp(this, 4); buttonLp.rightMargin = Ui.dp(this, 4);
            row.addView(b, buttonLp);
        }
    }

    private void runPanelButton(ActionCatalog.Button btn) {
        // The action is looked up by id at press time, so a changed action applies on the next
        // press without a rebuild.
        ActionCatalog.Action a =
                ActionCatalog.byIdOrNone(btn.actionId);
        runAction(a);
    }

    private void runActionById(String id) {
        runAction(ActionCatalog.byIdOrNone(id));
    }

    /** 执行 gestureKey 绑定的 actionId；若绑定 none / 缺失则回退到 fallbackId。 */
    private void runGestureAction(String gestureKey, String fallbackId) {
        // Example: double tap bound to none or unset runs fallbackId; bound to any other id, that
        // id runs instead.
        String id = settings.gestureAction(gestureKey);
        if (id == null || ActionCatalog.ID_NONE.equals(id))
            runAction(ActionCatalog.byIdOrNone(fallbackId));
        else
            runAction(ActionCatalog.byIdOrNone(id));
    }

    private void runAction(ActionCatalog.Action a) {
        // Null and none actions return before the connection check, so they never trigger the
        // not-connected toast.
        if (a == null || a.isNone()) return;
        if (!conn.isActive()) {
            toastState("未连接到电脑，无法执行「" + a.name + "」");
            return;
        }
        // Speech happens before the confirmation dialog, so the name is spoken even if the user
        // then cancels.
        if (settings.tts) Tts.speak(this, a.name);
        if (a.dangerous) {
            // The dangerous path sends only after the user taps confirm; cancel sends nothing.
            new AlertDialog.Builder(this)
                    .setTitle("确认执行")
                    .setMessage("确定要在电脑上执行「" + a.name + "」吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        // The lambda-free inner class captures a, which is effectively final in
                        // this method.
                        @Override public void onClick(DialogInterface d, int w) { conn.performAction(a, true); conn.vibrateHeavy(); }
                    })
                    .show();
        } else {
            // Vibration happens whether or not the send worked; only a false result shows a toast
            // with the connection state.
            boolean sent = conn.performAction(a, false);
            conn.vibrateAction();
            if (!sent) {
                toastState("命令未发出（连接状态：" + conn.stateLabel() + "）");
            }
        }
    }

    private void toastState(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** 媒体类手势的调度：根据 key 在设置里找到绑定动作并执行。 */
    private void runMediaGesture(String key) {
        // Unlike runGestureAction there is no fallback: the stored binding goes straight to
        // byIdOrNone.
        runAction(ActionCatalog.byIdOrNone(settings.gestureAction(key)));
    }

    // ------------------------------------------------------------------ 顶栏刷新

    private void refreshStatus() {
        // Returns while the app bar is not built; otherwise updates chip, latency, trackpad and
        // volume text in one pass.
        if (statusChip == null) return;
        String label = conn.stateLabel();
        String server = conn.getServerName();
        // Example: active with label L and server "PC" gives "● L PC"; inactive, or an empty
        // server name, gives "○ L".
        String text = conn.isActive() && server.length() > 0
                ? "● " + label + " " + server
                : "○ " + label;
        statusChip.setText(text);
        statusChip.setTextColor(conn.stateColor(p));
        statusChip.setContentDescription("连接状态：" + label + (server.length() > 0 ? "，电脑 " + server : ""));
        // 延迟显示：用 latencyText 共享顶部信息行
        if (latencyText != null) {
            long lat = conn.getLatency();
            // Negative latency prints as "--", e.g. -1 gives "延迟 --" and 35 gives "延迟 35ms".
            latencyText.setText("延迟 " + (lat >= 0 ? lat + "ms" : "--"));
        }
        // 状态变化时让触控板重绘
        if (trackpad != null) trackpad.invalidate();
        updateVolumeText();
    }

    private void updateVolumeText() {
        if (volumeText == null) return;
        // Reads the "volume" object from the last state; e.g. level 40 stored as an integer with
        // muted true gives "音量 40%（已静音）", and no level with muted true gives "音量 已静音".
        Map<String, Object> st = MiniJson.map(conn.getLastState(), "volume");
        if (st == null) { volumeText.setText("音量 --"); return; }
        Object level = st.get("level");
        boolean muted = MiniJson.bool(st, "muted", false);
        if (level == null) {
            volumeText.setText(muted ? "音量 已静音" : "音量 --");
        } else {
            volumeText.setText("音量 " + level + "%" + (muted ? "（已静音）" : ""));
        }
    }

    // Conn.Observer

    @Override public void onConnChanged() {
        // Skips updates once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        refreshStatus();
    }

    @Override public void onServerMessage(Map<String, Object> msg) {
        if (msg == null) return;
        // Only messages whose "t" is "err" produce a toast; missing code or msg fields become
        // empty strings.
        if ("err".equals(msg.get("t"))) {
            String code = MiniJson.str(msg, "code", "");
            String m = MiniJson.str(msg, "msg", "");
            toastState("电脑端返回错误：" + code + " " + m);
        }
    }

    @Override public void onLatency(long ms) {
        // Writes the new value at once in the same format refreshStatus uses, without a full
        // status refresh.
        if (latencyText != null) latencyText.setText("延迟 " + ms + "ms");
    }

    // ------------------------------------------------------------------ 菜单

    @SuppressWarnings("deprecation")
    private void showMenu() {
        // The fifth label and its action both depend on conn.isActive(): once when the menu opens
        // and again when the item is tapped.
        final String[] labels = {"手势设置", "外观设置", "连接设置", "关于", conn.isActive() ? "断开连接" : "重新连接"};
        new AlertDialog.Builder(this)
                .setTitle("菜单")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Case numbers follow the order of labels, so the two must change
                        // together.
                        switch (which) {
                            case 0:
                                startActivity(new Intent(MainActivity.this, GestureSettingsActivity.class));
                                break;
                            case 1:
                                startActivity(new Intent(MainActivity.this, AppearanceActivity.class));
                                break;
                            case 2:
                                startActivity(new Intent(MainActivity.this, ConnectionSettingsActivity.class));
                                break;
                            case 3:
                                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                                break;
                            case 4:
                                if (conn.isActive()) conn.disconnect(); else conn.reconnectNow();
                                // Refreshes at once so the chip shows the disconnect or reconnect
                                // attempt without waiting for an observer call.
                                refreshStatus();
                                break;
                        }
                    }
                })
                .show();
    }

    // ------------------------------------------------------------------ 面板编辑对话框

    // 在本地持有动作列表，保证与对话框条目索引对齐
    private void showAddButtonDialog() {
        final List<ActionCatalog.Action> actions =
                ActionCatalog.all();
        // names[i] describes actions.get(i), so the tapped index selects the matching action.
        String[] names = new String[actions.size()];
        for (int i = 0; i < actions.size(); i++) names[i] = actions.get(i).name + "（" + actions.get(i).category + "）";
        new AlertDialog.Builder(this)
                .setTitle("选择要添加的动作")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        ActionCatalog.Action a = actions.get(which);
                        // 排除"none"项，避免添加空按钮
                        if (a.isNone()) return;
                        // The id is "b_" plus the current time in milliseconds, and the label
                        // starts as the action's name.
                        settings.panel.add(new ActionCatalog.Button(
                                "b_" + System.currentTimeMillis(), a.name, a.id, ""));
                        settings.save();
                        rebuildPanel();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @SuppressWarnings("deprecation")
    private void showEditButtonDialog(final ActionCatalog.Button btn) {
        // Option order matches the switch cases below.
        String[] opts = {"改名", "更换动作", "上移", "下移", "删除"};
        new AlertDialog.Builder(this)
                .setTitle(btn.label)
                .setItems(opts, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case 0: renamePanelButton(btn); break;
                            case 1: changePanelButtonAction(btn); break;
                            case 2: movePanelButton(btn, -1); break;
                            case 3: movePanelButton(btn, +1); break;
                            case 4: {
                                // Removal is by object, then the panel is saved and redrawn.
                                settings.panel.remove(btn); settings.save(); rebuildPanel();
                                break;
                            }
                        }
                    }
                })
                .show();
    }

    private void renamePanelButton(final ActionCatalog.Button btn) {
        final EditText et = new EditText(this);
        et.setText(btn.label);
        et.setContentDescription("新名称");
        new AlertDialog.Builder(this).setTitle("改名").setView(et)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The name is trimmed and a blank result is ignored, so a label never
                        // becomes empty through this dialog.
                        String v = et.getText().toString().trim();
                        if (v.length() > 0) { btn.label = v; settings.save(); rebuildPanel(); }
                    }
                })
                .show();
    }

    private void changePanelButtonAction(final ActionCatalog.Button btn) {
        final List<ActionCatalog.Action> actions =
                ActionCatalog.all();
        String[] names = new String[actions.size()];
        // Here the list shows names only, without categories; the button's label is left unchanged
        // by this dialog.
        for (int i = 0; i < actions.size(); i++) names[i] = actions.get(i).name;
        new AlertDialog.Builder(this)
                .setTitle("选择动作")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Only the action id changes; runPanelButton resolves it on the next
                        // press.
                        btn.actionId = actions.get(which).id;
                        settings.save(); rebuildPanel();
                    }
                })
                .show();
    }

    private void movePanelButton(ActionCatalog.Button btn, int dir) {
        // Position is found with indexOf, so a button no longer in the list returns without
        // changes.
        int idx = settings.panel.indexOf(btn);
        int newIdx = idx + dir;
        // Example with 5 buttons: moving index 4 by +1 gives 5 and returns; moving index 2 by -1
        // removes it and reinserts it at 1.
        if (idx < 0 || newIdx < 0 || newIdx >= settings.panel.size()) return;
        settings.panel.remove(idx);
        settings.panel.add(newIdx, btn);
        settings.save();
        rebuildPanel();
    }

    private void confirmResetPanel() {
        new AlertDialog.Builder(this)
                .setTitle("恢复默认布局")
                .setMessage("将把手动改过的快捷面板恢复成默认的九个按钮，确定吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The panel is redrawn right after resetPanel so the default buttons show
                        // without leaving the page.
                        settings.resetPanel();
                        rebuildPanel();
                    }
                })
                .show();
    }
}
