/*
 * Runs pairing through PairActivity against the DesktopStub from the Harness.Desktop rule, typing
 * codes on the page's own keypad. A right code saves the device with its token and opens the main
 * page. A wrong code shows an error and clears the six slots, and the same page then pairs after
 * the desktop's reconnect. A later connect authenticates with the saved token and no code. open()
 * starts the page with the loopback host, the stub's port and an empty name, and opening it
 * connects the app's shared Conn.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torneno.app.data.SettingsStore;
import com.torneno.app.net.ytp.YtpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairTest {
    @Rule public final Harness.Desktop desktop = new Harness.Desktop(false);

    private PairActivity open() {
        Intent i = new Intent(Harness.app(), PairActivity.class)
                .putExtra("host", "127.0.0.1").putExtra("port", desktop.stub.port).putExtra("name", "");
        return Robolectric.buildActivity(PairActivity.class, i).setup().get();
    }

    private static void type(PairActivity a, String digits) {
        // Each digit is pressed as the keypad button labelled with that digit.
        for (char c : digits.toCharArray()) Views.click(a, String.valueOf(c));
    }

    @Test
    public void rightCodeFromKeypadPairsSavesDeviceAndOpensMain() {
        PairActivity a = open();
        Conn conn = Harness.app().conn;
        Harness.until("NEED_PAIR", () -> conn.getState() == YtpClient.State.NEED_PAIR);
        Views.withText(a, "请输入电脑上显示的 6 位配对码");
        type(a, desktop.stub.code);
        Harness.until("ACTIVE", conn::isActive);
        Harness.until("main page", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // findDevice is called with the server id alone, with null and 0 for the other two
        // arguments.
        SettingsStore.Device d = Harness.app().settings.findDevice(desktop.stub.serverId, null, 0);
        assertNotNull(d);
        assertEquals(desktop.stub.port, d.port);
        // Reading the token through a new SettingsStore over the same prefs shows it was written
        // to storage and not only kept in memory.
        assertTrue(d.paired());
        // The saved token is checked by the store that a restart would read.
        assertEquals(d.token, new SettingsStore(new com.torneno.app.data.PrefsKV(Harness.app()))
                .findDevice(desktop.stub.serverId, null, 0).token);
    }

    @Test
    public void wrongCodeShowsErrorThenRightCodeOnSamePagePairs() {
        PairActivity a = open();
        Conn conn = Harness.app().conn;
        Harness.until("NEED_PAIR", () -> conn.getState() == YtpClient.State.NEED_PAIR);
        // The wrong code is chosen so it can never match the stub's code, whatever that code is.
        String wrong = desktop.stub.code.equals("000000") ? "111111" : "000000";
        type(a, wrong);
        Harness.until("error", () -> conn.getLastAuthError() != null);
        Views.withText(a, "配对码错误，请重试");
        // Six "—" placeholders show that the entry was emptied after the error.
        assertEquals(6, Views.texts(a.getWindow().getDecorView()).stream()
                .filter(t -> t.getText().toString().equals("—")).count());
        // The desktop ends the connection after err; the reconnect asks for the code again.
        Harness.until("NEED_PAIR again", () -> conn.getState() == YtpClient.State.NEED_PAIR);
        // The error stays on screen across the reconnect, until a new code is typed.
        Views.withText(a, "配对码错误，请重试");
        type(a, desktop.stub.code);
        Harness.until("ACTIVE after the second code", conn::isActive);
        assertTrue(Harness.app().settings.findDevice(desktop.stub.serverId, null, 0).paired());
    }

    @Test
    public void secondConnectionAuthenticatesWithSavedToken() throws Exception {
        Conn conn = Harness.pair(desktop.stub);
        // Disconnecting keeps the saved token, so the next connect needs no code.
        conn.disconnect();
        Harness.until("CLOSED", () -> conn.getState() == YtpClient.State.CLOSED);
        conn.connect("127.0.0.1", desktop.stub.port, "");
        Harness.until("ACTIVE without a code", conn::isActive);
        // The stub gets state.sub only after the Conn is active, which confirms the session went
        // through without a code.
        assertNotNull(desktop.stub.await("state.sub", 5000));
    }
}
