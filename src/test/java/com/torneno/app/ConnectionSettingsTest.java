/*
 * Checks the connection settings screen against a paired desktop stub. The status text is found by
 * its label prefix and polled as the link goes from connected to closed and back. The manual
 * address, rename and delete actions go through dialogs, and their results are checked in the
 * shared SettingsStore.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.torneno.app.data.SettingsStore;
import com.torneno.app.net.ytp.YtpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Connection settings: status and latency, disconnect, reconnect, discovery switch, manual address, saved computers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {
    @Rule public final Harness.Desktop desktop = new Harness.Desktop(false);

    /**
     * Returns the latest AlertDialog shown, so it must be called right after the click that opens
     * the dialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String status(ConnectionSettingsActivity a) {
        return Views.withText(a, "状态：").getText().toString();
    }

    @Test
    public void statusLatencyDisconnectReconnectAndSwitches() {
        Conn conn = Harness.pair(desktop.stub);
        ConnectionSettingsActivity a = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();
        // Before any ping the latency reads "--" and the backoff counter starts at attempt 0.
        assertTrue(status(a), status(a).startsWith("状态：已连接（桌面替身）\n心跳延迟：--\n重连退避：第 0 次"));
        // A ping fills in the latency, which is polled until it shows whole milliseconds.
        conn.ping();
        Harness.until("latency", () -> status(a).matches("(?s).*心跳延迟：\\d+ ms.*"));

        Views.click(a, "断开连接");
        // Disconnecting needs confirmation, and the state change is asynchronous, so the status is
        // polled.
        Harness.press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Harness.until("CLOSED", () -> status(a).startsWith("状态：未连接"));
        Views.click(a, "重新连接");
        Harness.until("ACTIVE", () -> status(a).startsWith("状态：已连接"));

        Views.click(a, "自动搜索局域网内的电脑");
        assertFalse(Harness.app().settings.autoDiscover);
    }

    @Test
    public void manualAddressSavesAndConnectsAndSavedComputersAreRenamedAndDeleted() {
        SettingsStore s = Harness.app().settings;
        Harness.pair(desktop.stub);
        // The pairing token stays saved after disconnecting, and saving the manual address must
        // then reach ACTIVE with it.
        Harness.app().conn.disconnect();
        ConnectionSettingsActivity a = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();
        EditText host = Views.editText(a.getWindow().getDecorView());
        host.setText("127.0.0.1:" + desktop.stub.port);
        Views.click(a, "保存并连接");
        assertEquals("127.0.0.1:" + desktop.stub.port, s.manualAddress);
        Harness.until("ACTIVE with the saved token", () -> Harness.app().conn.getState() == YtpClient.State.ACTIVE);

        Views.click(a, "重命名");
        EditText name = Views.editText(dialog().getWindow().getDecorView());
        // The spaces around the name must be trimmed before it is stored.
        name.setText("  书房  ");
        Harness.press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("书房", s.devices.get(0).name);
        Views.withText(a, "书房");

        Views.click(a, "删除");
        Harness.press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Deleting the only saved computer empties the list and shows the empty-list message.
        assertTrue(s.devices.isEmpty());
        Views.withText(a, "还没有保存过电脑");
    }
}
