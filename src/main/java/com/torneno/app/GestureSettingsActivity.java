/*
 * Builds a settings screen that maps remote-mode and touchpad-mode gestures to actions, chooses
 * what directional swipes on the remote page do, and tunes three distance and timing thresholds,
 * all read from and written to the shared SettingsStore. onCreate builds a fixed top bar and an
 * empty scrolling column once. rebuild then fills that column from the current settings and runs
 * again after every change, so the page is redrawn from the store rather than patched view by
 * view. Action choices go through AlertDialog pickers. Typed key combos are normalized and checked
 * with ActionCatalog.comboProblem before they are stored, and the reset button asks for
 * confirmation first.
 */
package com.torneno.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torneno.app.core.ActionCatalog;
import com.torneno.app.data.SettingsStore;
import com.torneno.app.ui.Theme;
import com.torneno.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps no settings state of its own beyond view references; every value shown is read back from
 * the settings object on each rebuild.
 */
public class GestureSettingsActivity extends Activity {

    private App app;
    /**
     * Shortcut to app.settings; the handlers below write some of its public fields directly and
     * then call save() themselves.
     */
    private SettingsStore s;
    private Theme.Palette p;
    /**
     * Scrolling column that rebuild clears and refills; buildUi must assign it before the first
     * rebuild call, or rebuild would fail on null.
     */
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle b) {
        Theme.apply(this);   // 主题需在 setContentView 前生效
        super.onCreate(b);
        // App, settings and palette are resolved before buildUi runs, because every view builder
        // reads s and p.
        app = App.get(this);
        s = app.settings;
        p = Theme.palette(this);

        setContentView(buildUi());
    }

    private View buildUi() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(p.bg);

        // 顶部栏：返回 + 标题（56dp 触控目标）
        LinearLayout top = Ui.row(this);
        Ui.pad(this, top, 8, 12, 16, 12);
        Button back = Ui.secondaryButton(this, p, "←", "返回主界面", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        top.addView(back, Ui.lpm(this, 56, 56));
        TextView t = Ui.title(this, getString(R.string.page_gesture), p);
        // Zero width with weight 1 lets the title take whatever width the back button leaves in
        // the row.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = Ui.dp(this, 8);
        top.addView(t, tlp);
        root.addView(top);

        ScrollView scroll = new ScrollView(this);
        content = Ui.column(this);
        Ui.pad(this, content, 16, 0, 16, 24);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the scroll view fill the space below the top bar instead of
        // growing with its content.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // First fill of the content column; every later fill comes from a change handler.
        rebuild();
        return root;
    }

    /** 配置一变就重画整页。 */
    private void rebuild() {
        // Clearing first is required: without it each rebuild would append a second copy of every
        // section below the old one.
        content.removeAllViews();

        // —— 媒体手势（遥控器模式）——
        content.addView(sectionTitle("遥控器（媒体）手势"));
        content.addView(Ui.caption(this,
            "仅在遥控器模式生效；触控板模式使用下面独立的一套配置", p));
        content.addView(Ui.space(this, 8));
        // Remote-mode gestures; the order of this array is the order of the rows on screen.
        for (String gid : new String[]{ActionCatalog.G_SWIPE_UP, ActionCatalog.G_SWIPE_DOWN,
                ActionCatalog.G_SWIPE_LEFT, ActionCatalog.G_SWIPE_RIGHT, ActionCatalog.G_TAP,
                ActionCatalog.G_DOUBLE_TAP, ActionCatalog.G_TWO_UP, ActionCatalog.G_TWO_DOWN,
                ActionCatalog.G_LONG_PRESS}) {
            content.addView(gestureRow(gid));
        }

        content.addView(Ui.space(this, 20));
        // —— 触控板手势 ——
        content.addView(sectionTitle("触控板手势"));
        content.addView(Ui.caption(this, "触控板模式专用，避免与媒体手势互相干扰", p));
        content.addView(Ui.space(this, 8));
        // Touchpad gestures use their own ids, so they are stored apart from the remote set above.
        for (String gid : new String[]{ActionCatalog.G_TP_LONG_PRESS, ActionCatalog.G_TP_TWO_TAP,
                ActionCatalog.G_TP_THREE_TAP}) {
            content.addView(gestureRow(gid));
        }

        // —— 遥控器方向滑动映射 ——
        content.addView(Ui.space(this, 20));
        content.addView(sectionTitle("遥控器方向滑动"));
        content.addView(Ui.caption(this, "决定遥控器页中央方向区的上下左右滑动做什么（R3）", p));
        content.addView(Ui.space(this, 8));
        content.addView(remoteDirectionCard());

        // —— 阈值 ——
        content.addView(Ui.space(this, 20));
        content.addView(sectionTitle("阈值"));
        content.addView(thresholdSliders());

        content.addView(Ui.space(this, 24));
        // Reset goes through confirmReset instead of resetting directly, so a single tap cannot
        // replace both gesture sets.
        Button reset = Ui.secondaryButton(this, p, "恢复默认手势",
            "把所有手势恢复成默认映射，需确认", new View.OnClickListener() {
                @Override public void onClick(View v) { confirmReset(); }
            });
        content.addView(reset, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56));
    }

    private TextView sectionTitle(String text) {
        TextView t = Ui.title(this, text, p);
        LinearLayout.LayoutParams lp = Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 8);
        t.setLayoutParams(lp);
        return t;
    }

    /** 一行手势：手势名 → 当前动作，点击整行弹出动作选择。 */
    private View gestureRow(final String gid) {
        Map<String, String> names = ActionCatalog.gestureNames();
        // A gesture without a display name falls back to showing its raw id.
        String gname = names.containsKey(gid)
            ? names.get(gid) : gid;
        String curId = s.gestureAction(gid);
        String curName = ActionCatalog.byIdOrNone(curId).name;
        boolean bad = false;
        // Custom shortcuts are stored as "key:" plus the combo, and substring(4) strips that
        // four-character prefix, so "key:ctrl+s" yields "ctrl+s". The combo is checked again on
        // every draw. A stored combo that fails comboProblem is shown in the danger color with the
        // problem text in place of the catalog name.
        if (curId != null && curId.startsWith("key:")) {
            String combo = curId.substring(4);
            String prob = ActionCatalog.comboProblem(combo);
            if (prob != null) { bad = true; curName = "快捷键无效（" + prob + "），点击修改"; }
            else curName = "快捷键 " + combo;
        }

        LinearLayout card = Ui.card(this, p);
        LinearLayout.LayoutParams lp = Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 8);
        card.setLayoutParams(lp);

        LinearLayout row = Ui.row(this);
        LinearLayout col = Ui.column(this);
        col.addView(Ui.text(this, gname, Theme.TEXT_16_BODY, p.text, true));
        TextView sub = Ui.caption(this, curName, p);
        if (bad) sub.setTextColor(p.danger);
        col.addView(sub);
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(Ui.text(this, "›", Theme.TEXT_22_TITLE, p.textSecondary, false));
        card.addView(row);

        // The whole card is the click target, so its content description carries the name and
        // current action for screen readers.
        card.setContentDescription(gname + "，当前动作 " + curName + "，点击可修改");
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickAction(gid); }
        });
        return card;
    }

    /** 对话框式动作选择（AlertDialog），含"发送快捷键…"自定义。 */
    private void pickAction(final String gid) {
        // labels and ids are parallel lists: the index the dialog reports as which selects the id
        // at the same position, so the two must always be appended together.
        final List<String> labels = new ArrayList<String>();
        final List<String> ids = new ArrayList<String>();
        // The first two entries are fixed. Index 0 disables the gesture, and index 1 is a sentinel
        // id that opens the combo dialog and is never stored itself.
        labels.add("关闭此手势"); ids.add(ActionCatalog.ID_NONE);
        labels.add("发送快捷键…"); ids.add("__custom_key__");
        Map<String, List<ActionCatalog.Action>> groups = ActionCatalog.grouped();
        for (Map.Entry<String, List<ActionCatalog.Action>> e : groups.entrySet()) {
            for (ActionCatalog.Action a : e.getValue()) {
                // Catalog entries that are the none action are skipped, because disabling is
                // already offered at index 0.
                if (a.isNone()) continue;
                // Each label is prefixed with its group name in brackets. The list order follows
                // the iteration order of the grouped map.
                labels.add("[" + e.getKey() + "] " + a.name);
                ids.add(a.id);
            }
        }
        new AlertDialog.Builder(this)
            .setTitle("为此手势选择动作")
            .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    // The sentinel opens the combo dialog. Any other id is written at once and the
                    // page redrawn; the dialog closes itself after an item tap.
                    String id = ids.get(which);
                    if ("__custom_key__".equals(id)) askCustomKey(gid);
                    else { s.setGestureAction(gid, id); rebuild(); }
                }
            })
            .show();
    }

    private void askCustomKey(final String gid) {
        final EditText input = new EditText(this);
        input.setHint("例如 ctrl+shift+s 或 f5");
        input.setContentDescription("输入组合键，用加号分隔，例如 ctrl 加 s");
        new AlertDialog.Builder(this)
            .setTitle("发送快捷键")
            .setMessage("格式：修饰键+主键，小写，用 + 分隔")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // Input is trimmed and lower-cased with Locale.US so the result does not
                    // depend on the device language; for example " Ctrl+S " becomes "ctrl+s".
                    String combo = input.getText().toString().trim().toLowerCase(Locale.US);
                    String problem = ActionCatalog.comboProblem(combo);
                    // On a bad combo only an error dialog appears. The input dialog has already
                    // closed and nothing is stored, so to retry the user must open the picker
                    // again.
                    if (problem != null) {
                        new AlertDialog.Builder(GestureSettingsActivity.this)
                            .setTitle("快捷键格式不正确")
                            .setMessage(problem + "\n\n正确示例：ctrl+s、alt+tab、f5、ctrl+shift+esc")
                            .setPositiveButton("重新输入", null)
                            .show();
                        return;
                    }
                    // Stored with the "key:" prefix that gestureRow recognises and strips when
                    // drawing.
                    s.setGestureAction(gid, "key:" + combo);
                    rebuild();
                }
            }).show();
    }

    /** 遥控器方向滑动的动作选择：方向键（默认）/移动鼠标/音量/自定义。 */
    private View remoteDirectionCard() {
        LinearLayout card = Ui.card(this, p);
        // modeIds and modeNames must keep the same order and length.
        final String[] modeIds = {"arrow", "mouse", "volume", "custom"};
        final String[] modeNames = {"方向键（默认）", "移动鼠标", "音量增减", "自定义快捷键"};
        for (int i = 0; i < modeIds.length; i++) {
            final String mode = modeIds[i];
            // A stored mode string that matches none of the four ids leaves every button unmarked.
            boolean cur = mode.equals(s.remoteDirectionMode);
            Button b = new Button(this);
            b.setText(modeNames[i] + (cur ? "  ●" : ""));
            b.setTextSize(15);
            b.setAllCaps(false);
            b.setTextColor(cur ? p.primary : p.text);
            b.setBackground(Ui.pressedBg(this,
                cur ? p.primaryContainer : p.surfaceAlt,
                Theme.alpha(p.primary, 0.20f), Theme.RADIUS_16_BUTTON));
            // Both minimum-height setters are called because they are separate constraints on a
            // Button; together they keep each option at least the minimum touch height.
            b.setMinHeight(Ui.dp(this, Ui.MIN_TOUCH_DP)); b.setMinimumHeight(Ui.dp(this, Ui.MIN_TOUCH_DP));
            b.setContentDescription("遥控器方向滑动映射到" + modeNames[i] + (cur ? "（当前）" : ""));
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The mode is saved before any combo exists. Choosing custom with no combo
                    // opens the combo dialog, but show() does not block, so rebuild runs at once
                    // and the card shows the combo as unset until the dialog is confirmed.
                    // Cancelling leaves the mode on custom with no combo.
                    s.remoteDirectionMode = mode;
                    s.save();
                    if ("custom".equals(mode)
                            && (s.remoteCustomCombo == null || s.remoteCustomCombo.length() == 0)) {
                        askRemoteCustomCombo();
                    }
                    rebuild();
                }
            });
            LinearLayout.LayoutParams lp = Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56);
            lp.bottomMargin = Ui.dp(this, 8);
            card.addView(b, lp);
        }
        // The current combo and its edit button appear only while the mode is custom.
        if ("custom".equals(s.remoteDirectionMode)) {
            card.addView(Ui.space(this, 8));
            // A null combo is treated as empty so the label reads as unset.
            String combo = s.remoteCustomCombo == null ? "" : s.remoteCustomCombo;
            card.addView(Ui.body(this, "当前快捷键：" + (combo.length() == 0 ? "未设置" : combo), p));
            card.addView(Ui.space(this, 8));
            card.addView(Ui.secondaryButton(this, p, "设置自定义快捷键",
                "输入方向滑动时要发送的组合键，例如 ctrl+z", new View.OnClickListener() {
                    @Override public void onClick(View v) { askRemoteCustomCombo(); }
                }), Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56));
        }
        return card;
    }

    private void askRemoteCustomCombo() {
        final EditText input = new EditText(this);
        // Prefilled with the current combo so an edit does not require retyping it.
        input.setText(s.remoteCustomCombo == null ? "" : s.remoteCustomCombo);
        input.setHint("例如 ctrl+z 或 f5");
        input.setContentDescription("自定义快捷键输入框");
        new AlertDialog.Builder(this)
            .setTitle("自定义快捷键")
            .setMessage("格式：修饰键+主键，小写，用 + 分隔")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    String combo = input.getText().toString().trim().toLowerCase(Locale.US);
                    String problem = ActionCatalog.comboProblem(combo);
                    if (problem != null) {
                        new AlertDialog.Builder(GestureSettingsActivity.this)
                            .setTitle("快捷键格式不正确")
                            .setMessage(problem + "\n\n正确示例：ctrl+z、alt+f4、f5")
                            .setPositiveButton("重新输入", null).show();
                        return;
                    }
                    // Unlike gesture actions, the remote combo is stored bare, without the "key:"
                    // prefix.
                    s.remoteCustomCombo = combo;
                    s.save();
                    rebuild();
                }
            }).show();
    }

    private View thresholdSliders() {
        LinearLayout card = Ui.card(this, p);

        // Each slider maps its 0..max progress onto its range by a fixed offset, and the label
        // beside it is updated in the same callback.
        final TextView l1 = Ui.body(this, "滑动距离阈值：" + s.swipeThresholdDp + "dp", p);
        card.addView(l1);
        card.addView(Ui.caption(this, "越大越不容易误触，推荐 72dp", p));
        SeekBar sb1 = new SeekBar(this);
        sb1.setMax(112);                       // 48..160dp
        // Progress is the value minus 48: 72dp gives progress 24, and the far end at 112 gives
        // 160dp. setProgress clamps an out-of-range stored value. No listener is attached yet, so
        // the clamped value is not written back into settings.
        sb1.setProgress(s.swipeThresholdDp - 48);
        sb1.setContentDescription("滑动距离阈值滑杆，当前 " + s.swipeThresholdDp + " dp");
        // The listener is attached after setProgress, so the initial setProgress does not write
        // back into settings. Each change updates the field in memory and the label; s.save() runs
        // when a drag ends, or at once for a user change made without a drag (keys, screen reader).
        sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int progress, boolean user) {
                s.swipeThresholdDp = progress + 48;
                l1.setText("滑动距离阈值：" + s.swipeThresholdDp + "dp");
                if (user && !b.isPressed()) s.save();
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) { s.save(); }
        });
        card.addView(sb1, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 48));

        card.addView(Ui.space(this, 12));
        final TextView l2 = Ui.body(this, "双击窗口：" + s.doubleTapMs + "ms", p);
        card.addView(l2);
        SeekBar sb2 = new SeekBar(this);
        sb2.setMax(300);                       // 200..500ms
        // The offset is 200ms: 350ms sits at progress 150, and the maximum of 300 reaches 500ms.
        sb2.setProgress(s.doubleTapMs - 200);
        sb2.setContentDescription("双击判定窗口滑杆，当前 " + s.doubleTapMs + " 毫秒");
        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int progress, boolean user) {
                s.doubleTapMs = progress + 200;
                l2.setText("双击窗口：" + s.doubleTapMs + "ms");
                if (user && !b.isPressed()) s.save();
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) { s.save(); }
        });
        card.addView(sb2, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 48));

        card.addView(Ui.space(this, 12));
        final TextView l3 = Ui.body(this, "长按触发：" + s.longPressMs + "ms", p);
        card.addView(l3);
        SeekBar sb3 = new SeekBar(this);
        sb3.setMax(600);                       // 300..900ms
        // The offset is 300ms: 500ms sits at progress 200, and the maximum of 600 reaches 900ms.
        sb3.setProgress(s.longPressMs - 300);
        sb3.setContentDescription("长按触发时间滑杆，当前 " + s.longPressMs + " 毫秒");
        sb3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int progress, boolean user) {
                s.longPressMs = progress + 300;
                l3.setText("长按触发：" + s.longPressMs + "ms");
                if (user && !b.isPressed()) s.save();
            }
            public void onStartTrackingTouch(SeekBar b) {}
            public void onStopTrackingTouch(SeekBar b) { s.save(); }
        });
        card.addView(sb3, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 48));
        return card;
    }

    /**
     * Settings change only through the confirm button; cancel closes the dialog with nothing
     * changed.
     */
    private void confirmReset() {
        new AlertDialog.Builder(this)
            .setTitle("恢复默认手势")
            .setMessage("将把两套手势都恢复成默认映射，确定吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // After the reset the whole page is rebuilt, so every gesture row, the
                    // direction card and the sliders redraw from whatever the store now holds.
                    s.resetGestures();
                    rebuild();
                }
            })
            .show();
    }
}
