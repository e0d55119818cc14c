/*
 * Builds Android views and drawables in code for screens that use a Theme.Palette for colours, and
 * converts dp sizes to pixels with the current display density. Higher-level builders are made
 * from lower ones. Buttons go through rounded, pressedBg and pressFeedback. stateError is built on
 * emptyState, and that in turn uses text, space and primaryButton. Several helpers read the system
 * animator duration scale once, when they are called, and either animate or jump straight to the
 * final values. pillTab returns a PillTab handle, and a caller keeps it so it can later restyle
 * the tab with setPillSelected.
 */
package com.torneno.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

/**
 * UI 基础件：视图构造、密度换算、按压反馈、触达扩展。
 */
public final class Ui {
    /** 大按钮高度 80dp。 */
    public static final int BIG_BUTTON_DP = 80;
    /** 主按钮高度 60dp。 */
    public static final int PRIMARY_BUTTON_DP = 60;
    /** 普通可点目标最小 56dp。 */
    public static final int MIN_TOUCH_DP = 56;
    public static final int NAV_INDICATOR_DP = 2;

    /**
     * Only static helpers live here, so the private constructor stops any instance from being
     * created.
     */
    private Ui() {
    }

    /** 把 dp 数值转为像素，按当前设备密度向就近取整。 */
    public static int dp(Context ctx, float dp) {
        // Rounds to the nearest pixel, so small sizes can come out as zero. For example, 0.5dp at
        // density 0.75 gives 0.375, which rounds to 0. Callers that need a visible line clamp the
        // result with Math.max(1, ...).
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** 把 dp 数值转为像素，浮点结果用于圆角等精确绘制。 */
    public static float dpf(Context ctx, float dp) {
        // Keeps the fractional part, which matters for corner radii and elevation. For example,
        // 1.5dp at density 2.75 gives 4.125 rather than 4.
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    /** 取当前屏幕宽度（dp），用于响应式布局决策。 */
    public static int screenWidthDp(Context ctx) {
        // Reads the width from the current Configuration, so the value follows orientation and
        // window size changes.
        return ctx.getResources().getConfiguration().screenWidthDp;
    }

    /** 是否为宽屏（宽度 ≥ 600dp）。 */
    public static boolean isWide(Context ctx) {
        // The test is inclusive, so a width of exactly 600dp counts as wide.
        return screenWidthDp(ctx) >= 600;
    }

    /** 圆角矩形形状，用于按钮/卡片/药丸。 */
    public static GradientDrawable rounded(Context ctx, int bg, float radiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(bg);
        gd.setCornerRadius(dpf(ctx, radiusDp));
        return gd;
    }

    /** 带描边的矩形（次级按钮/卡片边框），strokeWidthDp 为描边宽度。 */
    public static GradientDrawable roundedStroke(Context ctx, int bg, int stroke, float radiusDp, float strokeWidthDp) {
        GradientDrawable gd = rounded(ctx, bg, radiusDp);
        // Width is clamped to at least 1px. For example, 1.5dp at density 0.5 is 0.75 and rounds
        // to 1, while at density 1 Math.round(1.5f) gives 2.
        gd.setStroke(Math.max(1, dp(ctx, strokeWidthDp)), stroke);
        return gd;
    }

    /** 按压态：用 pressedColor 替换 bg，依圆角构建状态列表。 */
    public static StateListDrawable pressedBg(Context ctx, int bg, int pressedBg, float radiusDp) {
        // StateListDrawable uses the first entry whose states match, so the pressed entry has to
        // come before the others. If it came later, the enabled entry would match first and hide
        // the pressed colour.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, rounded(ctx, pressedBg, radiusDp));
        sld.addState(new int[]{android.R.attr.state_enabled}, rounded(ctx, bg, radiusDp));
        // The empty state set is a catch-all, so a disabled view still shows bg instead of no
        // background.
        sld.addState(new int[]{}, rounded(ctx, bg, radiusDp));
        return sld;
    }

    /** 禁用态背景：textSecondary 18% 透明（接近低对比）。 */
    public static GradientDrawable disabledBg(Context ctx, Theme.Palette p, float radiusDp) {
        return rounded(ctx, Theme.alpha(p.textSecondary, 0.18f), radiusDp);
    }

    /** 文字基础件：sp 字号、颜色、可选粗体。 */
    public static TextView text(Context ctx, String content, float sizeSp, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(content);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(color);
        // Font padding is turned off so that the dp heights and margins set by callers line up
        // with the glyphs and not with extra ascent space.
        tv.setIncludeFontPadding(false);
        if (bold) {
            tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        return tv;
    }

    /** 段落文字：16sp，行距倍数 1.4。 */
    public static TextView body(Context ctx, String content, Theme.Palette p) {
        TextView tv = text(ctx, content, Theme.TEXT_16_BODY, p.text, false);
        tv.setLineSpacing(0, 1.4f);
        return tv;
    }

    /** 辅助/说明文字：13sp、textSecondary。 */
    public static TextView caption(Context ctx, String content, Theme.Palette p) {
        return text(ctx, content, 13f, p.textSecondary, false);
    }

    /** 标题文字：22sp、粗体、主文本色。 */
    public static TextView title(Context ctx, String content, Theme.Palette p) {
        return text(ctx, content, Theme.TEXT_22_TITLE, p.text, true);
    }

    /** 大标题：28sp 粗体、主文本色。 */
    public static TextView display(Context ctx, String content, Theme.Palette p) {
        return text(ctx, content, 28f, p.text, true);
    }

    /** 主按钮：最小 60dp + 圆角 16dp + 明暗主文本色 + 按压反馈。 */
    public static Button primaryButton(Context ctx, Theme.Palette p, String label, String contentDesc, View.OnClickListener onClick) {
        Button b = new Button(ctx);
        // Text colour depends on p.dark. In dark mode it is a fixed dark value; otherwise it is
        // Theme.N5.
        styleButton(ctx, p, b, label, contentDesc, p.primary, p.primaryPressed, p.dark ? 0xFF08121F : Theme.N5, PRIMARY_BUTTON_DP);
        b.setOnClickListener(onClick);
        return b;
    }

    /** 次级按钮：描边 + 透明底、最小 56dp、主色描边与文字、按压反馈。 */
    public static Button secondaryButton(Context ctx, Theme.Palette p, String label, String contentDesc, View.OnClickListener onClick) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.TEXT_16_BODY);
        b.setTextColor(p.primary);
        b.setAllCaps(false);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The resting background is transparent and the outline comes from the foreground stroke
        // set below, so only the pressed tint fills the button.
        b.setBackground(pressedBg(ctx, Color.TRANSPARENT, Theme.alpha(p.primary, 0.10f), Theme.RADIUS_16_BUTTON));
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(ctx, MIN_TOUCH_DP));
        // setMinHeight bounds the TextView's own height and setMinimumHeight bounds the View
        // measure, so both are set to keep the 56dp floor.
        b.setMinimumHeight(dp(ctx, MIN_TOUCH_DP));
        b.setContentDescription(contentDesc != null && !contentDesc.isEmpty() ? contentDesc : label);
        b.setOnClickListener(onClick);
        pressFeedback(b);
        // The stroke is drawn as a foreground, over the content, so it stays visible on top of the
        // pressed tint from the background drawable.
        b.setForeground(roundedStroke(ctx, Color.TRANSPARENT, p.primary, Theme.RADIUS_16_BUTTON, 1.5f));
        return b;
    }

    /** 大按钮（80dp 高）：背景色由调用方指定。 */
    public static Button bigButton(Context ctx, Theme.Palette p, String label, String contentDesc, int bg, int textColor, View.OnClickListener onClick) {
        Button b = new Button(ctx);
        // The pressed colour is worked out from the caller's bg through Theme.alpha with 0.82, so
        // each big button keeps its own hue when pressed.
        styleButton(ctx, p, b, label, contentDesc, bg, Theme.alpha(bg, 0.82f), textColor, BIG_BUTTON_DP);
        // This has to run after styleButton, because styleButton sets 16sp and this call replaces
        // it with 18sp.
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        b.setOnClickListener(onClick);
        return b;
    }

    /**
     * Shared styling for primary and big buttons. It sets the text, colours, the state background,
     * the height floor, padding, the accessibility label and the touch animation. It does not set
     * a click listener, so each caller attaches its own.
     */
    private static void styleButton(Context ctx, Theme.Palette p, Button b, String label, String contentDesc, int bg, int pressed, int textColor, int heightDp) {
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.TEXT_16_BODY);
        b.setTextColor(textColor);
        b.setAllCaps(false);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The corner radius follows the height. A 60dp primary button gets RADIUS_16_BUTTON, and
        // 80dp or more (BIG_BUTTON_DP) gets RADIUS_20_CARD.
        b.setBackground(pressedBg(ctx, bg, pressed, heightDp >= BIG_BUTTON_DP ? Theme.RADIUS_20_CARD : Theme.RADIUS_16_BUTTON));
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(ctx, heightDp));
        b.setMinimumHeight(dp(ctx, heightDp));
        b.setPadding(dp(ctx, 16f), dp(ctx, 8f), dp(ctx, 16f), dp(ctx, 8f));
        // A null or empty contentDesc falls back to the visible label, so screen readers always
        // have some text to read.
        b.setContentDescription(contentDesc != null && !contentDesc.isEmpty() ? contentDesc : label);
        b.setFocusable(true);
        pressFeedback(b);
    }

    /** 禁用态按钮：灰底 + 低对比色 + 不可点 + contentDescription 含"不可用"。 */
    public static Button disabledButton(Context ctx, Theme.Palette p, String label, String contentDesc) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.TEXT_16_BODY);
        b.setTextColor(Theme.alpha(p.textSecondary, 0.85f));
        b.setAllCaps(false);
        b.setBackground(disabledBg(ctx, p, Theme.RADIUS_16_BUTTON));
        b.setGravity(Gravity.CENTER);
        // Only the TextView minimum height is set here, unlike styleButton, and no pressFeedback
        // is attached.
        b.setMinHeight(dp(ctx, BIG_BUTTON_DP));
        b.setEnabled(false);
        // The "currently unavailable" suffix is added only when contentDesc is null or empty. A
        // non-empty caller description is used exactly as given.
        b.setContentDescription(contentDesc != null && !contentDesc.isEmpty() ? contentDesc : label + "，当前不可用");
        return b;
    }

    /** 卡片容器：20dp 圆角 + 内边距 16dp + surface 背景 + 极浅阴影。 */
    public static LinearLayout card(Context ctx, Theme.Palette p) {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(rounded(ctx, p.surface, Theme.RADIUS_20_CARD));
        c.setPadding(dp(ctx, 16f), dp(ctx, 16f), dp(ctx, 16f), dp(ctx, 16f));
        // Elevation is a float in pixels, so dpf is used to keep the fraction.
        c.setElevation(dpf(ctx, Theme.ELEV_1));
        return c;
    }

    /** 固定高度间距，用于卡片内元素之间的留白。 */
    public static Space space(Context ctx, int heightDp) {
        Space s = new Space(ctx);
        s.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, heightDp)));
        return s;
    }

    /** 0.5dp（至少 1px）分隔线，用于卡片内分区。 */
    public static View divider(Context ctx, Theme.Palette p) {
        View v = new View(ctx);
        // The thickness is clamped to at least 1px. For example, 0.5dp at density 0.75 rounds to 0
        // and becomes 1.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(ctx, 0.5f)));
        lp.topMargin = dp(ctx, 12f);
        lp.bottomMargin = dp(ctx, 12f);
        v.setLayoutParams(lp);
        v.setBackgroundColor(p.divider);
        return v;
    }

    /** 水平行容器，垂直居中对齐，用于选项行/按钮行。 */
    public static LinearLayout row(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** 垂直列容器，用于卡片内上下排列。 */
    public static LinearLayout column(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** 设置内边距（dp）。 */
    public static void pad(Context ctx, View v, int l, int t, int r, int b) {
        v.setPadding(dp(ctx, l), dp(ctx, t), dp(ctx, r), dp(ctx, b));
    }

    /** 便捷生成 LinearLayout.LayoutParams：宽度负数=match、高度负数=wrap、其他按 dp。 */
    public static LinearLayout.LayoutParams lpm(Context ctx, float widthDp, float heightDp) {
        // A negative value picks the match or wrap constant; any other value is treated as dp.
        // Passing LayoutParams.MATCH_PARENT (-1) as the width therefore selects MATCH_PARENT, and
        // a height of -1 gives WRAP_CONTENT, not match.
        return new LinearLayout.LayoutParams(widthDp < 0 ? LinearLayout.LayoutParams.MATCH_PARENT : dp(ctx, widthDp),
                heightDp < 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : dp(ctx, heightDp));
    }

    /** 系统级动画开关：读 animator_duration_scale，为 0 时关闭所有非必要动画。 */
    public static boolean animationsEnabled(Context ctx) {
        try {
            // If the setting is absent, the default of 1f is used, so animations count as enabled.
            float s = Settings.Global.getFloat(ctx.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            return s != 0f;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** 按压缩放动画：0.97~1.0 scale、100ms。关闭动画时直接无动画。 */
    public static void pressFeedback(View v) {
        // The setting is read once, when the listener is attached. Views created earlier keep the
        // old choice if the user changes the system setting later.
        final boolean anim = animationsEnabled(v.getContext());
        // A View holds a single OnTouchListener, so this replaces any listener set earlier on the
        // view.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    if (anim) {
                        view.animate().scaleX(Theme.PRESS_SCALE).scaleY(Theme.PRESS_SCALE).setDuration(100).start();
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (anim) {
                        view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    }
                }
                // Returning false leaves the event unconsumed, so the view's normal press state,
                // click listener and the pressedBg drawable still respond.
                return false;
            }
        });
    }

    /** 视觉尺寸不变，命中区扩到至少 minDp×minDp。 */
    public static void expandTouchTarget(final View v, final int minDp) {
        // Posting defers the work until after layout, when getWidth, getHeight and the left, top,
        // right and bottom positions hold real values rather than zero.
        v.post(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = v.getParent();
                if (!(parent instanceof View)) return;
                int minPx = dp(v.getContext(), minDp);
                int w = v.getWidth();
                int h = v.getHeight();
                // Half of the shortfall is added on each side. For example, with minDp 56 at
                // density 2, minPx is 112. A view 80px wide and 40px tall then gets dx = 16 and dy
                // = 36, which makes a hit area of 112 by 112.
                int dx = Math.max(0, (minPx - w) / 2);
                int dy = Math.max(0, (minPx - h) / 2);
                if (dx == 0 && dy == 0) return;
                // getLeft and the other edge values are relative to the parent, and the delegate
                // is installed on that parent, so the rectangle is in the parent's coordinate
                // space.
                Rect r = new Rect(v.getLeft() - dx, v.getTop() - dy, v.getRight() + dx, v.getBottom() + dy);
                ((View) parent).setTouchDelegate(new TouchDelegate(r, v));
            }
        });
    }

    /** 空态容器：水平居中、淡色插图、说明文字 + 可选主操作按钮。icon 为空时只显示文字。 */
    public static LinearLayout emptyState(Context ctx, Theme.Palette p, String icon, String message, String actionLabel, String actionDesc, View.OnClickListener onAction) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(ctx, 16f), dp(ctx, 32f), dp(ctx, 16f), dp(ctx, 32f));
        // The icon and the 12dp space after it are added only when icon is non-empty. This changes
        // which view ends up first in the container.
        if (icon != null && icon.length() > 0) {
            TextView iconView = text(ctx, icon, 44f, Theme.alpha(p.textSecondary, 0.65f), false);
            iconView.setGravity(Gravity.CENTER_HORIZONTAL);
            iconView.setContentDescription("状态图标");
            root.addView(iconView);
            root.addView(space(ctx, 12));
        }
        TextView msg = text(ctx, message, Theme.TEXT_16_BODY, p.textSecondary, false);
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(msg);
        // The action button needs a non-empty label and a non-null listener; if either is missing,
        // only the message is shown.
        if (actionLabel != null && actionLabel.length() > 0 && onAction != null) {
            root.addView(space(ctx, 24));
            Button a = primaryButton(ctx, p, actionLabel, actionDesc, onAction);
            // MATCH_PARENT is negative, so lpm makes the button full-width with a 60dp fixed
            // height.
            root.addView(a, lpm(ctx, LinearLayout.LayoutParams.MATCH_PARENT, PRIMARY_BUTTON_DP));
        }
        return root;
    }

    /** 文本按钮：透明底、最小 48dp、主色文字。 */
    public static Button textButton(Context ctx, Theme.Palette p, String label, String contentDesc, View.OnClickListener onClick) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.TEXT_16_BODY);
        b.setTextColor(p.primary);
        b.setAllCaps(false);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setBackground(pressedBg(ctx, Color.TRANSPARENT, Theme.alpha(p.primary, 0.08f), Theme.RADIUS_16_BUTTON));
        b.setGravity(Gravity.CENTER);
        // The height floor comes from Theme.TOUCH_MIN_DP, not from this class's MIN_TOUCH_DP.
        b.setMinHeight(dp(ctx, Theme.TOUCH_MIN_DP));
        b.setMinimumHeight(dp(ctx, Theme.TOUCH_MIN_DP));
        b.setContentDescription(contentDesc != null && !contentDesc.isEmpty() ? contentDesc : label);
        b.setOnClickListener(onClick);
        pressFeedback(b);
        return b;
    }

    /** 玻璃面板背景：28dp 大圆角 + 玻璃色（明暗见 Theme）。 */
    public static GradientDrawable glassPanel(Context ctx, Theme.Palette p) {
        return rounded(ctx, p.glass, Theme.RADIUS_28_BIG_CARD);
    }

    /** 药丸导航容器：深色模式 surface 92% 不透明，浅色 96% 不透明，全圆角。 */
    public static LinearLayout pillNavContainer(Context ctx, Theme.Palette p) {
        LinearLayout nav = new LinearLayout(ctx);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        // The surface colour is passed through Theme.alpha with 0.92 in dark mode and 0.96
        // otherwise, and the corners use RADIUS_PILL.
        nav.setBackground(rounded(ctx, p.dark ? Theme.alpha(p.surface, 0.92f) : Theme.alpha(p.surface, 0.96f), Theme.RADIUS_PILL));
        nav.setElevation(dpf(ctx, Theme.ELEV_3));
        nav.setGravity(Gravity.CENTER);
        // Outline clipping is turned off, so children such as the raised selected tab are not
        // clipped to the container's rounded outline.
        nav.setClipToOutline(false);
        return nav;
    }

    /** 单个药丸导航项：选中=primary 实心胶囊+浅色/深色字；非选中=透明+textSecondary。glyph 为图标字符、desc 用于无障碍。 */
    public static PillTab pillTab(Context ctx, Theme.Palette p, String glyph, String labelText, String desc, final boolean selected, View.OnClickListener onClick) {
        LinearLayout tab = new LinearLayout(ctx);
        tab.setOrientation(LinearLayout.HORIZONTAL);
        tab.setGravity(Gravity.CENTER);
        // Padding is 12dp on the left and 16dp on the right, which leaves room after the label,
        // since the glyph sits first and the label follows with a 4dp margin.
        pad(ctx, tab, 12, 8, 16, 8);
        tab.setClickable(true);
        tab.setFocusable(true);
        // The selected tab's description gets a "(current page)" suffix so that screen readers
        // announce which tab is active.
        tab.setContentDescription(desc + (selected ? "（当前页面）" : ""));
        tab.setBackground(rounded(ctx, selected ? p.primary : Color.TRANSPARENT, Theme.RADIUS_PILL));
        if (selected) {
            tab.setElevation(dpf(ctx, 2f));
        }
        // This colour choice is repeated in setPillSelected. The two must stay the same, or a tab
        // will look different after it is toggled.
        int textColor = selected ? (p.dark ? Theme.N0 : Theme.N5) : p.textSecondary;
        TextView g = text(ctx, glyph, Theme.TEXT_17_SECTION, textColor, false);
        g.setGravity(Gravity.CENTER);
        tab.addView(g);
        TextView l = text(ctx, labelText, Theme.TEXT_12_CAPTION, textColor, true);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = dp(ctx, 4f);
        tab.addView(l, llp);
        tab.setMinimumHeight(dp(ctx, Theme.TOUCH_MIN_DP));
        tab.setOnClickListener(onClick);
        pressFeedback(tab);
        // The handle keeps the root, glyph and label views so that setPillSelected can restyle
        // them later without searching the view tree.
        return new PillTab(tab, g, l);
    }

    /** 切换 PillTab 的选中态背景与文字色；selected=false 时恢复透明背景。 */
    public static void setPillSelected(Context ctx, Theme.Palette p, PillTab t, boolean selected, String desc) {
        // A new drawable is built on every call rather than changing the existing one, so the
        // previous background is simply replaced.
        t.root.setBackground(rounded(ctx, selected ? p.primary : Color.TRANSPARENT, Theme.RADIUS_PILL));
        // Elevation is reset to 0 when the tab is deselected, undoing the 2dp lift that pillTab
        // gives a selected tab.
        t.root.setElevation(dpf(ctx, selected ? 2f : 0f));
        int textColor = selected ? (p.dark ? Theme.N0 : Theme.N5) : p.textSecondary;
        t.glyph.setTextColor(textColor);
        t.label.setTextColor(textColor);
        t.root.setContentDescription(desc + (selected ? "（当前页面）" : ""));
    }

    /** 折叠头部：大标题(32sp，向上滚动后缩至 22sp)+副标题(14sp)。折叠进度取自传入 ScrollView 的滚动位置。 */
    public static LinearLayout collapsingHeader(Context ctx, Theme.Palette p, String title, String subtitle, ScrollView parent) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        pad(ctx, root, 24, 16, 24, 12);
        TextView t = text(ctx, title, Theme.TEXT_32_DISPLAY, p.text, true);
        t.setContentDescription(title);
        root.addView(t);
        TextView s = text(ctx, subtitle, Theme.TEXT_14_SECONDARY, p.textSecondary, false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(ctx, 4f);
        root.addView(s, sp);
        if (parent != null) {
            // The header collapses over the first 72dp of scroll. Beyond that point, progress
            // stays at 1.
            final int range = dp(ctx, 72f);
            final boolean anim = animationsEnabled(ctx);
            // A View holds a single scroll-change listener, so this replaces any listener already
            // on the ScrollView.
            parent.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(android.view.View v, int sx, int sy, int ox, int oy) {
                    // sy is divided by range and clamped to between 0 and 1. For example, with
                    // range 144px at density 2, scrolling to sy = 72 gives 0.5, and the title
                    // becomes 32 - 10 × 0.5 = 27sp.
                    float progress = range <= 0 ? 1f : Math.min(1f, Math.max(0f, (float) sy / range));
                    float size = 32f - 10f * progress;
                    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    if (anim) {
                        // At progress 0.5, the subtitle is half transparent and moved up by 4dp.
                        s.setAlpha(1f - progress);
                        s.setTranslationY(-progress * dpf(v.getContext(), 8f));
                    } else {
                        // Without animations, the subtitle stays fully visible until collapse is
                        // complete and then disappears at once, so there is no gradual fade.
                        s.setAlpha(progress >= 1f ? 0f : 1f);
                        s.setTranslationY(0f);
                    }
                }
            });
        }
        return root;
    }

    /** 列表逐项入场：淡入+上移，每项错峰 40ms，时长 220ms。关动画时直接复位透明度与位移。 */
    public static void staggerIn(Context ctx, View... views) {
        if (views == null) return;
        boolean anim = animationsEnabled(ctx);
        for (int i = 0; i < views.length; i++) {
            View v = views[i];
            if (v == null) continue;
            if (!anim) {
                v.setAlpha(1f);
                v.setTranslationY(0f);
                continue;
            }
            // The view is set to its start state before the animation is queued, so it does not
            // flash in its final position.
            v.setAlpha(0f);
            v.setTranslationY(dpf(ctx, Theme.PAGE_ANIM_TRANSLATE_DP));
            v.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(i * Theme.STAGGER_MS)
                    .setDuration(Theme.PAGE_ANIM_MS)
                    .start();
        }
    }

    /** 错误态：复用 emptyState，并把首个文字子视图改为 danger 色。 */
    public static LinearLayout stateError(Context ctx, Theme.Palette p, String iconGlyph, String message, String retryLabel, String retryDesc, View.OnClickListener onRetry) {
        LinearLayout root = emptyState(ctx, p, iconGlyph, message, retryLabel, retryDesc, onRetry);
        // The first child is the icon when an icon was given, and the message otherwise. The
        // danger colour is applied to whichever one comes first.
        if (root.getChildCount() > 0 && root.getChildAt(0) instanceof TextView) {
            TextView first = (TextView) root.getChildAt(0);
            first.setTextColor(p.danger);
        }
        return root;
    }

    /** 加载态：ProgressBar + 说明文案。 */
    public static LinearLayout stateLoading(Context ctx, Theme.Palette p, String message) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(ctx, 16f), dp(ctx, 32f), dp(ctx, 16f), dp(ctx, 32f));
        ProgressBar pb = new ProgressBar(ctx);
        pb.setIndeterminate(true);
        root.addView(pb);
        root.addView(space(ctx, 12));
        TextView m = text(ctx, message, Theme.TEXT_16_BODY, p.textSecondary, false);
        m.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(m);
        // The whole container is labelled with the message so that screen readers announce the
        // loading state as one element.
        root.setContentDescription(message);
        return root;
    }

    /** 药丸导航项引用：供调用方保存并用 setPillSelected 切换状态。 */
    public static final class PillTab {
        /**
         * These fields are final, so a handle always points at the views that pillTab created it
         * with.
         */
        public final LinearLayout root;
        public final TextView glyph;
        public final TextView label;

        /**
         * The constructor is package-private, so only code in this package, such as pillTab, can
         * create handles.
         */
        PillTab(LinearLayout r, TextView g, TextView l) {
            root = r;
            glyph = g;
            label = l;
        }
    }
}
