/*
 * Works the quick panel on the main page's 快捷 tab against the DesktopStub, after setUp has paired
 * and opened that tab for each test. Buttons send system commands to the stub, but a dangerous one
 * sends nothing until its confirm dialog's positive button is pressed. A run of long-press edits
 * is checked in the live SettingsStore and in a fresh SettingsStore built over the same prefs. A
 * reset to the default layout must reach both the stored panel and the page.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.torneno.app.core.ActionCatalog;
import com.torneno.app.data.PrefsKV;
import com.torneno.app.data.SettingsStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import desktop.DesktopStub;

/** Quick panel: running buttons (dangerous ones ask first) and editing the panel, kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    @Rule public final Harness.Desktop desktop = new Harness.Desktop(false);
    private DesktopStub stub;
    private MainActivity a;

    @Before public void setUp() {
        stub = desktop.stub;
        a = Harness.mainPage(stub, "快捷");
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The action picker lists actions in ActionCatalog.all order, so an action's catalog index is
     * also its item index in the picker.
     */
    private static int indexOf(String name) {
        List<ActionCatalog.Action> all = ActionCatalog.all();
        for (int i = 0; i < all.size(); i++) if (all.get(i).name.equals(name)) return i;
        throw new AssertionError(name);
    }

    @Test
    public void buttonsRunTheirActionsAndDangerousOnesAskFirst() throws Exception {
        Views.click(a, "显示桌面");
        assertEquals("show_desktop", stub.await("system", 5000).get("a"));

        Views.click(a, "锁定电脑");
        // The 300 ms wait coming back empty shows that the lock is held back until it is
        // confirmed.
        assertNull(stub.await("system", 300));
        Harness.press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Map<String, Object> lock = stub.await("system", 5000);
        assertEquals("lock", lock.get("a"));
        // The confirmed command carries confirm true along with its action.
        assertEquals(true, lock.get("confirm"));
    }

    @Test
    public void addRenameChangeMoveDeleteAndResetAreKept() {
        SettingsStore s = Harness.app().settings;
        // n is the button count before the new button is added at index n.
        int n = s.panel.size();

        Views.click(a, "+ 新建");
        shadowOf(dialog()).clickOnItem(indexOf("打开计算器"));
        assertEquals("open_calc", s.panel.get(n).actionId);

        Views.withText(a, "打开计算器").performLongClick();
        // Long-press items used below: 0 rename, 1 change action, 2 move up, 4 delete.
        shadowOf(dialog()).clickOnItem(0);
        EditText name = Views.editText(dialog().getWindow().getDecorView());
        name.setText("算账");
        Harness.press(dialog(), DialogInterface.BUTTON_POSITIVE);

        Views.withText(a, "算账").performLongClick();
        shadowOf(dialog()).clickOnItem(1);
        // The first click opens the action picker and the second click picks the screenshot action
        // in it.
        shadowOf(dialog()).clickOnItem(indexOf("截图"));

        Views.withText(a, "算账").performLongClick();
        shadowOf(dialog()).clickOnItem(2);   // move up
        // Moving up swaps the button with the one before it, from index n to n-1.
        assertEquals("算账", s.panel.get(n - 1).label);

        Views.withText(a, "显示桌面").performLongClick();
        // Deleting a default button brings the count back to n.
        shadowOf(dialog()).clickOnItem(4);   // delete

        SettingsStore restarted = new SettingsStore(new PrefsKV(Harness.app()));
        assertEquals(n, restarted.panel.size());
        // The deleted button sat before 算账, so it moved down one place to n-2; with n = 6 that is
        // 6, then 5 after moving up, then 4.
        assertEquals("算账", restarted.panel.get(n - 2).label);
        assertEquals("screenshot", restarted.panel.get(n - 2).actionId);
        assertFalse(restarted.panel.stream().anyMatch(b -> b.label.equals("显示桌面")));

        Views.click(a, "恢复默认布局");
        Harness.press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A reset is written to prefs and redrawn on the page, as the fresh store and the visible
        // label both show.
        assertEquals("显示桌面", new SettingsStore(new PrefsKV(Harness.app())).panel.get(0).label);
        Views.withText(a, "显示桌面");
    }
}
