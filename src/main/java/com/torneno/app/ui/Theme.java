/*
 * Defines the app's design tokens (neutral grays, spacing, text sizes, corner radii, elevations,
 * component sizes, fixed colors and motion timings) as static constants, and builds the LIGHT and
 * DARK Palette instances from them once at class load using the color helpers further down. The
 * level arrays back the isValid* checks, which accept a value only if it matches one of the listed
 * levels. At runtime isDark() decides the mode from the App settings, falling back to the system
 * night flag, and both palette() and apply() rely on that one decision, so drawing colors and the
 * Activity style agree. apply() goes through Activity.setTheme, which only affects views inflated
 * afterwards.
 */
package com.torneno.app.ui;

import android.app.Activity;
import android.content.Context;

import com.torneno.app.App;
import com.torneno.app.R;

/**
 * 设计系统：把间距、字号、圆角、层级、色彩等规格落成离散档位，
 * 各页面/按钮只取这些档位，保证一致。亮色 / 暗色共用同一套语义色（Palette）。
 */
public final class Theme {

    /**
     * Only static members are exposed; the private constructor prevents instances.
     */
    private Theme() {}

    // ---------- 中性灰：N0 最深 → N5 纯白 ----------
    public static final int N0 = 0xFF0B1220;
    public static final int N1 = 0xFF131C2E;
    public static final int N2 = 0xFF1B2740;
    public static final int N3 = 0xFFE8EFF8;
    public static final int N4 = 0xFFF7F9FD;
    public static final int N5 = 0xFFFFFFFF;
    /**
     * Index i holds Ni, so the array runs from the darkest gray at 0 to white at 5.
     */
    public static final int[] NEUTRALS = {N0, N1, N2, N3, N4, N5};

    // ---------- 间距档位（dp） ----------
    public static final int SP_4 = 4, SP_8 = 8, SP_12 = 12, SP_16 = 16,
            SP_24 = 24, SP_32 = 32, SP_48 = 48;
    /**
     * isValidSpacing checks only against this array, so a new SP_ constant is rejected until it is
     * added here as well.
     */
    public static final int[] SPACING_LEVELS = {SP_4, SP_8, SP_12, SP_16, SP_24, SP_32, SP_48};

    // ---------- 文字：6 级字号（sp） ----------
    public static final float TEXT_32_DISPLAY = 32f, TEXT_22_TITLE = 22f,
            TEXT_17_SECTION = 17f, TEXT_16_BODY = 16f,
            TEXT_14_SECONDARY = 14f, TEXT_12_CAPTION = 12f;
    /**
     * Consulted by isValidTextSize with a 0.01 sp tolerance rather than exact float equality.
     */
    public static final float[] TEXT_SCALE = {TEXT_32_DISPLAY, TEXT_22_TITLE, TEXT_17_SECTION,
            TEXT_16_BODY, TEXT_14_SECONDARY, TEXT_12_CAPTION};

    // ---------- 圆角半径：28 大卡片 / 20 卡片 / 16 按钮 / 12 输入 / 999 胶囊 ----------
    public static final int RADIUS_28_BIG_CARD = 28, RADIUS_20_CARD = 20,
            RADIUS_16_BUTTON = 16, RADIUS_12_INPUT = 12, RADIUS_PILL = 999;
    /**
     * isValidRadius accepts exactly these values, including the pill value 999.
     */
    public static final int[] RADIUS_LEVELS = {RADIUS_28_BIG_CARD, RADIUS_20_CARD, RADIUS_16_BUTTON,
            RADIUS_12_INPUT, RADIUS_PILL};

    // ---------- 层级（阴影档位） ----------
    public static final int ELEV_0 = 0, ELEV_1 = 1, ELEV_3 = 3;
    /**
     * Kept as a reference list; TrackpadView converts ELEV_3 to pixels with Ui.dpf before calling
     * setElevation.
     */
    public static final int[] ELEVATION_LEVELS = {ELEV_0, ELEV_1, ELEV_3};

    // ---------- 核心尺寸（dp） ----------
    public static final int TOUCH_MIN_DP = 48;
    public static final int TOUCH_BLIND_DP = 56;
    public static final int BUTTON_PRIMARY_DP = 60;
    public static final int BUTTON_SECONDARY_DP = 56;
    public static final int REMOTE_PRIMARY_DP = 96;
    public static final int REMOTE_SECONDARY_DP = 80;
    public static final int REMOTE_TERTIARY_DP = 64;
    /**
     * Also used as the LIGHT palette's warm color, so changing it changes both the remote
     * background and Palette.warm in light mode.
     */
    public static final int REMOTE_WARM_BG = 0xFFFBEFE9;

    // ---------- 底部导航胶囊 ----------
    public static final int NAV_CAPSULE_BG = 0xFF101828;
    public static final int NAV_CAPSULE_FG = 0xFF93A3C2;
    public static final int NAV_CAPSULE_SEL_BG = 0xFFEAF0FA;
    public static final int NAV_CAPSULE_SEL_FG = 0xFF0F1C33;

    // ---------- 触控板 ----------
    public static final int PAD_TOP = 0xFF232F47;
    public static final int PAD_BOTTOM = 0xFF101826;
    public static final int PAD_WATERMARK = 0x66E9F0FA;
    public static final int PAD_HINT = 0xC7E9F0FA;

    // ---------- 动效 ----------
    public static final long PRESS_ANIM_MS = 90;
    public static final float PRESS_SCALE = 0.97f;
    /**
     * Shared by Palette.pressedOf and the LIGHT primaryPressed value: darkening by 0.08 scales
     * each channel by 0.92, e.g. 200 becomes 184.
     */
    public static final float PRESS_DIM = 0.08f;
    public static final long PAGE_ANIM_MS = 220;
    public static final int PAGE_ANIM_TRANSLATE_DP = 12;
    public static final long STAGGER_MS = 40;      // 入场 stagger 间隔

    // ---------- 禁用态 ----------
    public static final float DISABLED_ALPHA = 0.4f;

    // ---------- 暗色微调 ----------
    public static final float DARK_BRIGHTEN = 0.12f;

    /** 语义色。 */
    public static final class Palette {
        // 层级
        public final int bg;
        public final int surface;
        public final int surfaceAlt;
        // 品牌 / 主操作
        public final int primary;
        public final int primaryPressed;
        public final int primaryContainer;
        public final int accent;
        public final int warm;
        // 文字
        public final int text;
        public final int textSecondary;
        public final int divider;
        // 状态色
        public final int success;
        public final int warning;
        public final int danger;
        // 是否暗色
        public final boolean dark;
        // 品牌变体 / 高亮 / 浮层底
        public final int primaryVariant;
        public final int highlight;
        public final int glass;

        /**
         * All eighteen arguments are positional and most are int, so swapping two in LIGHT or DARK
         * still compiles and silently assigns the wrong color to a role.
         */
        Palette(int bg, int surface, int surfaceAlt,
                int primary, int primaryPressed, int primaryContainer, int accent, int warm,
                int text, int textSecondary, int divider,
                int success, int warning, int danger, boolean dark,
                int primaryVariant, int highlight, int glass) {
            this.bg = bg; this.surface = surface; this.surfaceAlt = surfaceAlt;
            this.primary = primary; this.primaryPressed = primaryPressed;
            this.primaryContainer = primaryContainer; this.accent = accent; this.warm = warm;
            this.text = text; this.textSecondary = textSecondary; this.divider = divider;
            this.success = success; this.warning = warning; this.danger = danger; this.dark = dark;
            this.primaryVariant = primaryVariant; this.highlight = highlight; this.glass = glass;
        }

        /**
         * Always darkens by PRESS_DIM, whatever the dark flag is; DARK's primaryPressed is
         * computed separately by brightening instead.
         */
        public int pressedOf(int color) { return Theme.darken(color, PRESS_DIM); }
    }

    // 品牌色。
    public static final int BRAND_PRIMARY = 0xFF1E3679;
    public static final int PRIMARY_600   = 0xFF2F5FE0;
    public static final int BRAND_VARIANT = 0xFF2C4E9B;
    public static final int BRAND_HIGHLIGHT = 0xFF96C0F6;
    public static final int BRAND_ACCENT  = 0xFF4D6ABB;
    public static final int BRAND_WARM    = 0xFFFEEEEC;

    // 状态色
    public static final int SEM_SUCCESS = 0xFF2E7D5B;
    public static final int SEM_WARNING = 0xFFB26A00;
    public static final int SEM_DANGER  = 0xFFC0392B;

    /** 亮色色板。 */
    public static final Palette LIGHT = new Palette(
            N4, // bg
            N5, // surface
            N3, // surfaceAlt
            PRIMARY_600, // primary
            darken(PRIMARY_600, PRESS_DIM),
            0xFFE7EEFC, // primaryContainer
            BRAND_ACCENT, // accent
            REMOTE_WARM_BG, // warm
            N0, // text
            mix(N2, N3, 0.62f), // textSecondary：N2 与 N3 混合
            0xFFDCE4F0, // divider
            SEM_SUCCESS, SEM_WARNING, SEM_DANGER, false,
            BRAND_VARIANT, // primaryVariant
            BRAND_HIGHLIGHT, // highlight
            0xFFF2F6FC  // glass
    );

    /** 暗色色板。 */
    public static final Palette DARK = new Palette(
            N0, // bg
            N1, // surface
            N2, // surfaceAlt
            BRAND_HIGHLIGHT, // primary
            brighten(BRAND_HIGHLIGHT, 0.25f),
            N2, // primaryContainer
            brighten(BRAND_ACCENT, 0.18f), // accent：BRAND_ACCENT 提亮
            0xFF3A2622, // warm
            N3, // text
            mix(N3, N2, 0.45f), // textSecondary：N3 与 N2 混合
            0xFF243350, // divider
            brighten(SEM_SUCCESS, DARK_BRIGHTEN), brighten(SEM_WARNING, DARK_BRIGHTEN),
            brighten(SEM_DANGER, DARK_BRIGHTEN), true,
            brighten(BRAND_VARIANT, 0.30f), // primaryVariant：BRAND_VARIANT 提亮
            BRAND_HIGHLIGHT, // highlight
            0xFF16223A  // glass
    );

    // ---------- 校验工具：判断取值是否落在规定档位上 ----------

    public static boolean isValidSpacing(int dp) {
        // Exact integer match against the seven spacing levels; any other dp value, including 0 or
        // a negative number, returns false.
        for (int s : SPACING_LEVELS) if (s == dp) return true;
        return false;
    }

    public static boolean isValidTextSize(float sp) {
        // The tolerance lets computed values such as 16.004f count as the 16 sp body size.
        for (float s : TEXT_SCALE) if (Math.abs(s - sp) < 0.01f) return true;
        return false;
    }

    public static boolean isValidRadius(int dp) {
        for (int r : RADIUS_LEVELS) if (r == dp) return true;
        return false;
    }

    // ---------- 色彩工具 ----------
    public static int brighten(int color, float amount) {
        // Clamping keeps amount in 0..1, so the channel math cannot go past 255 or below the
        // original value.
        amount = Math.max(0f, Math.min(1f, amount));
        // Alpha is read with an unsigned shift and kept unchanged; only the color channels move
        // toward white.
        int a = (color >>> 24) & 0xFF, r = (color >> 16) & 0xFF,
                g = (color >> 8) & 0xFF, b = color & 0xFF;
        // Each channel moves the given fraction of its distance to 255, e.g. 200 with amount 0.5
        // gives round(200 + 55 * 0.5) = 228.
        r = Math.round(r + (255 - r) * amount);
        g = Math.round(g + (255 - g) * amount);
        b = Math.round(b + (255 - b) * amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Scales every color channel toward 0 by the clamped amount and keeps alpha, e.g. a channel of
     * 150 with 0.2 becomes 120.
     */
    public static int darken(int color, float amount) {
        amount = Math.max(0f, Math.min(1f, amount));
        float f = 1f - amount;
        int a = (color >>> 24) & 0xFF;
        int r = Math.round(((color >> 16) & 0xFF) * f);
        int g = Math.round(((color >> 8) & 0xFF) * f);
        int b = Math.round((color & 0xFF) * f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static int alpha(int color, float alpha) {
        alpha = Math.max(0f, Math.min(1f, alpha));
        // The cast truncates instead of rounding, so alpha 0.5 gives 127, not 128; the RGB bits
        // are kept as they are.
        int a = (int) (alpha * 255f);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /**
     * Per-channel linear blend: ratio 0 returns c1's RGB and 1 returns c2's, e.g. channels 0 and
     * 200 at 0.25 give 50; input alpha is dropped and the result is always opaque.
     */
    public static int mix(int c1, int c2, float ratio) {
        ratio = Math.max(0f, Math.min(1f, ratio));
        int r = Math.round(((c1 >> 16) & 0xFF) * (1f - ratio) + ((c2 >> 16) & 0xFF) * ratio);
        int g = Math.round(((c1 >> 8) & 0xFF) * (1f - ratio) + ((c2 >> 8) & 0xFF) * ratio);
        int b = Math.round((c1 & 0xFF) * (1f - ratio) + (c2 & 0xFF) * ratio);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Relative luminance in the WCAG style: channels are linearized from sRGB and weighted, giving
     * 0 for black and 1 for white; alpha is ignored.
     */
    public static double luminance(int color) {
        double r = ((color >> 16) & 0xFF) / 255.0;
        double g = ((color >> 8) & 0xFF) / 255.0;
        double b = (color & 0xFF) / 255.0;
        return 0.2126 * channelLum(r) + 0.7152 * channelLum(g) + 0.0722 * channelLum(b);
    }

    private static double channelLum(double c) {
        // Values at or below the 0.03928 threshold are scaled linearly; above it the sRGB gamma
        // curve is undone with the 2.4 exponent.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * Symmetric in its arguments because the lighter luminance is always the numerator; identical
     * colors give 1 and black against white gives 1.05 / 0.05 = 21.
     */
    public static double contrastRatio(int color1, int color2) {
        double l1 = luminance(color1), l2 = luminance(color2);
        double hi = Math.max(l1, l2), lo = Math.min(l1, l2);
        return (hi + 0.05) / (lo + 0.05);
    }

    // ---------- 当前主题取值 ----------
    public static boolean isDark(Context ctx) {
        String mode;
        try {
            // App.get may throw before the application is set up; a missing App or settings is
            // treated the same as the "system" mode.
            App a = App.get(ctx);
            mode = (a == null || a.settings == null) ? "system" : a.settings.theme;
        } catch (RuntimeException e) { mode = "system"; } // 在 App 未初始化时不崩
        // Comparing from the literal side tolerates a null theme string; any value other than
        // "dark" or "light" falls through to the system setting.
        if ("dark".equals(mode)) return true;
        if ("light".equals(mode)) return false;
        // Only the night bits of uiMode are kept, so other mode flags in the same field cannot
        // affect the result.
        int night = ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return night == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /** 当前生效的色板，供绘制 / 动态取色使用。 */
    public static Palette palette(Context ctx) {
        // Returns one of the two shared static instances, never a fresh copy, so callers can
        // compare against Theme.DARK by identity.
        return isDark(ctx) ? DARK : LIGHT;
    }

    /** 把亮 / 暗主题绑到 Activity。 */
    public static void apply(Activity a) {
        // Uses the same isDark decision as palette(), keeping the XML style and the code-drawn
        // colors in the same mode.
        a.setTheme(isDark(a) ? R.style.AppTheme_Dark : R.style.AppTheme);
    }
}
