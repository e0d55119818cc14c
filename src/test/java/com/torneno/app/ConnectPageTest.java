/*
 * Tests the connect screen against a desktop stub that a JUnit rule provides for each test. A
 * discovered computer must open pairing with its host, port and server id, and a typed address is
 * validated, normalised and saved. Saved computers and the scan button each open their own screen.
 * Discovery's static parsers are checked directly for manual addresses and announce packets, and
 * one test checks that restarting discovery gives a full collect window.
 */
package com.torneno.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torneno.app.net.ytp.Discovery;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** Finding and picking a computer: discovery, a typed address, saved computers, scan. */
@RunWith(RobolectricTestRunner.class)
public class ConnectPageTest {
    @Rule public final Harness.Desktop desktop = new Harness.Desktop(false);

    /**
     * Finds the address field by searching the window's decor view for an EditText.
     */
    private static EditText input(ConnectActivity a) {
        return Views.editText(a.getWindow().getDecorView());
    }

    @Test
    public void discoveredComputerIsListedAndOneTapOpensPairing() {
        ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // Discovery runs asynchronously, so the test polls the view dump until the found count
        // shows one computer.
        Harness.until("found", () -> Views.describe(a.getWindow().getDecorView()).contains("已发现 1 台电脑"));
        Views.click(a, "桌面替身\n127.0.0.1:" + desktop.stub.port);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PairActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("127.0.0.1", i.getStringExtra("host"));
        assertEquals(desktop.stub.port, i.getIntExtra("port", 0));
        assertEquals(desktop.stub.serverId, i.getStringExtra("serverId"));
    }

    @Test
    public void aRestartedDiscoveryRunsItsWholeWindow() throws Exception {
        Discovery d = new Discovery(null);
        d.start();
        // The second start comes 3 s into the first run's window.
        Thread.sleep(3000);
        d.start();
        // The test wakes PASSIVE_COLLECT_MS + 500 ms after the first start (3000 +
        // PASSIVE_COLLECT_MS − 3000 + 500). Discovery must still be running then, because the
        // restart began a fresh window.
        Thread.sleep(Discovery.PASSIVE_COLLECT_MS - 3000 + 500);  // the first run's window is over
        assertTrue(d.isRunning());
        d.stop();
    }

    @Test
    public void typedAddressIsCheckedSavedAndSavedComputersAndScanOpen() {
        // Auto-discovery is turned off before the screen opens, and the screen must show that
        // state.
        Harness.app().settings.autoDiscover = false;
        Harness.app().settings.upsertDevice("s9", "客厅电脑", "10.1.1.9", 8787, "tok");
        ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        Views.withText(a, "已关闭自动发现");

        // A non-numeric port is rejected with an error and no activity starts.
        input(a).setText("10.1.1.7:abc");
        Views.click(a, "连接");
        Views.withText(a, "地址格式不正确");
        assertNull(shadowOf(a).getNextStartedActivity());

        input(a).setText("ws://１０.1.1.7：9100/x");
        Views.click(a, "连接");
        Intent typed = shadowOf(a).getNextStartedActivity();
        assertEquals("10.1.1.7", typed.getStringExtra("host"));
        assertEquals(9100, typed.getIntExtra("port", 0));
        assertEquals("10.1.1.7:9100", Harness.app().settings.manualAddress);

        Views.withText(a, "客厅电脑");
        // Collects every text equal to the connect label, both the typed-address button and each
        // saved card's button.
        List<TextView> connect = Views.texts(a.getWindow().getDecorView()).stream()
                .filter(t -> t.getText().toString().equals("连接")).collect(Collectors.toList());
        connect.get(connect.size() - 1).performClick();  // the saved computer's card is last
        Intent saved = shadowOf(a).getNextStartedActivity();
        assertEquals("10.1.1.9", saved.getStringExtra("host"));
        assertEquals("s9", saved.getStringExtra("serverId"));

        Views.click(a, "扫码配对");
        assertEquals(ScanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void manualAddressAndAnnounceRules() {
        // Surrounding spaces are trimmed and a missing port falls back to the default passed in.
        // The scheme prefix is accepted in upper case too.
        assertArrayEquals(new String[]{"pc.lan", "8787"}, Discovery.parseManualAddress(" pc.lan ", 8787));
        assertArrayEquals(new String[]{"1.2.3.4", "1"}, Discovery.parseManualAddress("WS://1.2.3.4:1", 8787));
        // The rejected inputs cover null, empty, a missing host, an empty port, port 0, port 65536
        // just past the range, and a tab in the text.
        for (String bad : new String[]{null, "", ":8787", "h:", "h:0", "h:65536", "h\t1"}) {
            assertNull(bad, Discovery.parseManualAddress(bad, 8787));
        }
        // normalizeManualAddress pulls the address out of surrounding text. An out-of-range port
        // such as 99999 is dropped, leaving only the host.
        assertEquals("192.168.1.5:8787", Discovery.normalizeManualAddress("电脑 192.168.1.5:8787 里"));
        assertEquals("192.168.1.5", Discovery.normalizeManualAddress("192.168.1.5:99999"));

        // The announce claims port 70000, which is out of range, so the parsed device falls back
        // to 8787. The host comes from the sender address argument, not from the JSON.
        String ann = "{\"t\":\"ytp.announce\",\"v\":1,\"nonce\":\"n1\",\"server\":{\"id\":\"a\",\"name\":\"PC\"},\"port\":70000}";
        Discovery.Device d = Discovery.parseAnnounce(ann, "n1", "10.0.0.2");
        assertEquals("10.0.0.2", d.host);
        assertEquals(8787, d.port);
        // A nonce mismatch, version 2, an empty server id and non-JSON input each give null.
        assertNull(Discovery.parseAnnounce(ann, "other", "10.0.0.2"));
        assertNull(Discovery.parseAnnounce(ann.replace("\"v\":1", "\"v\":2"), null, "h"));
        assertNull(Discovery.parseAnnounce(ann.replace("\"id\":\"a\"", "\"id\":\"\""), null, "h"));
        assertNull(Discovery.parseAnnounce("not json", null, "h"));
    }
}
