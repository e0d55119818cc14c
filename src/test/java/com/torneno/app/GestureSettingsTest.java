/*
 * Drives the gesture settings screen and checks each change in the shared SettingsStore, then
 * tests ActionCatalog's combo checks and command building directly. Dialogs are handled through
 * the AlertDialog shadow: list items are picked by exact text, and combos are typed into the
 * dialog's EditText and confirmed with the positive button.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.torneno.app.core.ActionCatalog;
import com.torneno.app.data.PrefsKV;
import com.torneno.app.data.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

/** Gesture settings: rebinding, custom combos, remote direction mode, thresholds, reset. */
@RunWith(RobolectricTestRunner.class)
public class GestureSettingsTest {

    /**
     * Returns the latest dialog shown, so it must be called after the click that opens it.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Finds the item by exact text. A miss throws with the whole item list, so the message shows
     * what was offered.
     */
    private static void pick(String item) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        int i = Arrays.asList(items).indexOf(item);
        if (i < 0) throw new AssertionError(item + " not in " + Arrays.toString(items));
        shadowOf(dialog()).clickOnItem(i);
    }

    private static void enterCombo(String combo) {
        AlertDialog d = dialog();
        Views.editText(d.getWindow().getDecorView()).setText(combo);
        Harness.press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void rebindCustomComboDirectionModeThresholdsAndReset() {
        SettingsStore s = Harness.app().settings;
        GestureSettingsActivity a = Robolectric.buildActivity(GestureSettingsActivity.class).setup().get();

        Views.click(a, "单击");
        pick("[系统] 截图");
        assertEquals("screenshot", s.gestureAction(ActionCatalog.G_TAP));
        Views.withText(a, "截图");

        Views.click(a, "双击");
        pick("发送快捷键…");
        // The repeated modifier is refused: the dialog shows the problem and the double-tap
        // binding stays fullscreen_f.
        enterCombo("ctrl+ctrl+a");
        Views.withText(dialog().getWindow().getDecorView(), "修饰键重复：ctrl");
        assertEquals("fullscreen_f", s.gestureAction(ActionCatalog.G_DOUBLE_TAP));
        Views.click(a, "双击");
        pick("发送快捷键…");
        // The input must be trimmed and lower-cased, and it is stored with the key: prefix.
        enterCombo(" Ctrl+Shift+S ");
        assertEquals("key:ctrl+shift+s", s.gestureAction(ActionCatalog.G_DOUBLE_TAP));
        Views.withText(a, "快捷键 ctrl+shift+s");

        // Choosing the custom direction mode asks for a combo, and both the mode and the combo are
        // stored.
        Views.click(a, "自定义快捷键");
        enterCombo("alt+f4");
        assertEquals("custom", s.remoteDirectionMode);
        assertEquals("alt+f4", s.remoteCustomCombo);
        Views.click(a, "移动鼠标");
        assertEquals("mouse", s.remoteDirectionMode);

        // Takes the first SeekBar in the window as the swipe threshold.
        SeekBar swipe = Views.find(a.getWindow().getDecorView(), SeekBar.class);
        swipe.setProgress(40);
        // The listener's stop-tracking call is made by hand. Progress 40 must persist as 88 dp,
        // which is read back through a fresh store.
        shadowOf(swipe).getOnSeekBarChangeListener().onStopTrackingTouch(swipe);
        assertEquals(88, new SettingsStore(new PrefsKV(Harness.app())).swipeThresholdDp);
        Views.withText(a, "滑动距离阈值：88dp");
        // A single accessibility scroll step, with no drag, must persist 94 dp as well.
        swipe.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);  // no drag
        assertEquals(94, new SettingsStore(new PrefsKV(Harness.app())).swipeThresholdDp);

        Views.click(a, "恢复默认手势");
        Harness.press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Resetting must restore tap to play_pause and long press to mouse_right.
        assertEquals("play_pause", s.gestureAction(ActionCatalog.G_TAP));
        assertEquals("mouse_right", s.gestureAction(ActionCatalog.G_TP_LONG_PRESS));
    }

    @Test
    public void comboAndCatalogRules() {
        // All four modifiers with f24, and a lone numpad key, are valid, so no problem is
        // returned.
        assertNull(ActionCatalog.comboProblem("ctrl+alt+shift+win+f24"));
        assertNull(ActionCatalog.comboProblem("numpad7"));
        Map<String, String> bad = Map.of(
                "", "快捷键不能为空", "+", "快捷键不能为空", "ctrl+", "最后一位必须是主键，不能是修饰键：ctrl",
                "win", "最后一位必须是主键，不能是修饰键：win", "ctrl++a", "出现空的修饰键（有没有连续的 +？）",
                "cmd+a", "不支持的修饰键：cmd", "ctrl+f25", "不支持的主键：f25", "shift+;", "不支持的主键：;");
        // The combo is the assertion message, so a failure names the input whose message differs.
        bad.forEach((combo, why) -> assertEquals(combo, why, ActionCatalog.comboProblem(combo)));

        // An invalid key: id falls back to none, and a valid one is lower-cased in its value.
        assertEquals("none", ActionCatalog.byIdOrNone("key:ctrl+").id);
        assertEquals("ctrl+a", ActionCatalog.byIdOrNone("key:Ctrl+A").value);
        assertEquals("none", ActionCatalog.byIdOrNone("nope").id);
        // With confirmation requested, shutdown gets confirm=true and screenshot gets none.
        // mouse_left has no command, vol_up carries step 2 and mute has no step.
        assertEquals(true, ActionCatalog.toCommand(ActionCatalog.byId("shutdown"), true).get("confirm"));
        assertNull(ActionCatalog.toCommand(ActionCatalog.byId("screenshot"), true).get("confirm"));
        assertNull(ActionCatalog.toCommand(ActionCatalog.byId("mouse_left")));
        assertEquals(2L, ActionCatalog.toCommand(ActionCatalog.byId("vol_up")).get("step"));
        assertNull(ActionCatalog.toCommand(ActionCatalog.byId("mute")).get("step"));
    }
}
