/*
 * Drives the main page's menu dialog against the DesktopStub that the Harness.Desktop rule starts.
 * Items 0 to 3 each start one settings or about page. Item 4 switches between disconnect and
 * reconnect depending on the connection state. The disconnect and reconnect pair runs twelve
 * times, checking each round that the bye reaches the stub, that sending is refused while closed,
 * and that a reconnect subscribes to state again and updates the status line.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.torneno.app.net.ytp.YtpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import desktop.DesktopStub;

/** The main page's menu: settings pages, about, disconnect and reconnect. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Rule public final Harness.Desktop desktop = new Harness.Desktop(false);

    /**
     * The menu opens as an AlertDialog from the ≡ button, so the latest dialog is the one this
     * click just showed.
     */
    private static AlertDialog openMenu(MainActivity a) {
        Views.click(a, "≡");
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void menuOpensPagesAndDisconnectsThenReconnects() throws Exception {
        DesktopStub stub = desktop.stub;
        Conn conn = Harness.pair(stub);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Class<?>[] pages = {GestureSettingsActivity.class, AppearanceActivity.class,
                ConnectionSettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < pages.length; i++) {
            shadowOf(openMenu(a)).clickOnItem(i);
            // getNextStartedActivity consumes the intent, so each item is matched only with the
            // page it started.
            assertEquals(pages[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        // Each disconnect's bye must reach the computer before the link ends, round after round.
        for (int round = 0; round < 12; round++) {
            AlertDialog menu = openMenu(a);
            // The label is checked first so the click on item 4 really is the disconnect entry.
            assertEquals("断开连接", shadowOf(menu).getItems()[4].toString());
            shadowOf(menu).clickOnItem(4);
            assertNotNull("bye in round " + round, stub.await("bye", 5000));
            Harness.until("CLOSED", () -> conn.getState() == YtpClient.State.CLOSED);
            Views.withText(a, "○ 未连接");
            // On a closed link send returns false instead of queuing the ping.
            assertEquals(false, conn.send(com.torneno.app.util.MiniJson.obj("t", "ping", "ts", 1L)));

            menu = openMenu(a);
            assertEquals("重新连接", shadowOf(menu).getItems()[4].toString());
            shadowOf(menu).clickOnItem(4);
            Harness.until("ACTIVE again", conn::isActive);
            // await returns the next state.sub message, which the app sends again on every
            // reconnect.
            assertEquals("state.sub", stub.await("state.sub", 5000).get("t"));
            Harness.until("status", () -> Views.describe(a.getWindow().getDecorView()).contains("● 已连接 桌面替身"));
        }
    }
}
