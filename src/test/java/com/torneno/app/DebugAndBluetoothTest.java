/*
 * Covers two paths that do not go through the touch screen. One is a debug broadcast that replays
 * gestures on the main trackpad. The other is Bluetooth connections through the Robolectric RFCOMM
 * socket shadow, whose streams the desktop stub serves. The Bluetooth tests check first-time
 * pairing, retrying after the computer closes the link, switching from Wi-Fi with the connected
 * computer's token, and keeping Wi-Fi after a failed attempt. A scanner test feeds one
 * ACTION_FOUND broadcast.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.torneno.app.debug.DebugReplayReceiver;
import com.torneno.app.net.bt.BtScanner;
import com.torneno.app.net.bt.RfcommByteTransport;
import com.torneno.app.net.ytp.YtpClient;
import com.torneno.app.util.BtDevices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The debug gesture replay broadcast, and Conn.connectBluetooth over the shadow RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
public class DebugAndBluetoothTest {
    @Rule public final Harness.Desktop desktop = new Harness.Desktop(false);

    @Test
    public void replayBroadcastDrivesTheVisibleTrackpad() throws Exception {
        Harness.pair(desktop.stub);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The intent is limited to the app's own package, and its extra names the gesture to
        // replay.
        Harness.app().sendBroadcast(new Intent(DebugReplayReceiver.ACTION)
                .setPackage(Harness.app().getPackageName()).putExtra("gesture", "three_finger_tap"));
        Touch.idle(200);
        // A replayed three-finger tap must reach the stub as a middle click.
        assertEquals("middle", desktop.stub.await("click", 5000).get("b"));

        Harness.app().sendBroadcast(new Intent(DebugReplayReceiver.ACTION)
                .setPackage(Harness.app().getPackageName()).putExtra("gesture", "two_finger_swipe_up"));
        Touch.idle(500);
        // A replayed two-finger swipe up must reach the stub as a scroll with positive dy.
        assertTrue((Long) desktop.stub.await("scroll", 5000).get("dy") > 0);
    }

    @Test
    public void bluetoothRunsTheSameHandshakeOverRfcomm() throws Exception {
        // BLUETOOTH_CONNECT is granted before connectBluetooth is called.
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(RfcommByteTransport.SERVICE_UUID);
        // Wires the stub to this socket's shadow streams. The test relies on the app's connection
        // using the same streams, so its writes reach the stub and the stub's replies are read
        // back.
        desktop.stub.serveStreams(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        Conn conn = Harness.app().conn;
        conn.connectBluetooth(device);
        // The pairing-code message is already set when connectBluetooth returns, before the state
        // has reached NEED_PAIR.
        assertTrue(conn.getLastAuthError().startsWith("首次通过蓝牙连接需要输入配对码"));
        Harness.until("NEED_PAIR", () -> conn.getState() == YtpClient.State.NEED_PAIR);
        assertTrue(conn.isBluetooth());
        // Pairs with the stub's code, after which key presses must travel over the RFCOMM link.
        conn.pair(desktop.stub.code);
        Harness.until("ACTIVE", conn::isActive);
        assertEquals("已连接（蓝牙）", conn.stateLabel());
        assertTrue(conn.key("esc"));
        assertEquals("esc", desktop.stub.await("key", 5000).get("combo"));

        // After the input stream ends, the client must count at least two backoff attempts and
        // stay on Bluetooth.
        shadowOf(socket).getInputStreamFeeder().close();  // the computer ends the link
        Harness.until("a reconnect attempt", () -> conn.getBackoffAttempt() >= 2);
        assertTrue(conn.isBluetooth());
    }

    @Test
    public void wifiToBluetoothSwitchAuthenticatesWithTheConnectedComputersToken() throws Exception {
        // A second saved computer with another token is added first, so the switch must
        // authenticate with the token of the computer already connected over Wi-Fi.
        Harness.app().settings.upsertDevice("other", "别的电脑", "127.0.0.1", 1, "0123456789abcdef0123456789abcdef");
        Conn conn = Harness.pair(desktop.stub);
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(RfcommByteTransport.SERVICE_UUID);
        desktop.stub.serveStreams(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        conn.connectBluetooth(device);
        Harness.until("ACTIVE over Bluetooth", () -> conn.isActive() && conn.isBluetooth());
        assertTrue(conn.key("esc"));
        assertEquals("esc", desktop.stub.await("key", 5000).get("combo"));
    }

    @Test
    public void scannerReportsFoundDevicesAndAnUnpairedOneStaysUnpaired() {
        // Both the scan permission and an enabled adapter are set, so start returns true and
        // onBlocked, which fails the test, is not called.
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<String> found = new ArrayList<>();
        assertTrue(new BtScanner(Harness.app()).start(new BtScanner.Callback() {
            @Override public void onDevice(String address, String name, boolean paired, int rssi) { found.add(address); }
            @Override public void onScanning(boolean scanning) {}
            @Override public void onFinished() {}
            @Override public void onBlocked(String reason) { fail(reason); }
        }));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        Harness.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcast receivers run on the main looper, so it is idled before the collected
        // addresses are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("00:11:22:33:44:66"), found);

        BtDevices.Entry seen = new BtDevices.Entry("00:11:22:33:44:66", "PC", false, -50);
        // Merging the same unbonded entry twice with a null first argument must keep the first
        // result unbonded.
        assertFalse(BtDevices.merge(null, List.of(seen, seen)).get(0).bonded);
    }

    @Test
    public void failedBluetoothAttemptKeepsTheWifiLink() throws Exception {
        Conn conn = Harness.pair(desktop.stub);
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A closed shadow socket refuses to connect.
        device.createRfcommSocketToServiceRecord(RfcommByteTransport.SERVICE_UUID).close();
        conn.connectBluetooth(device);
        // The last error can be null while the attempt runs, so String.valueOf keeps the poll from
        // throwing.
        Harness.until("the failed attempt", () -> String.valueOf(conn.getLastError()).endsWith("已保留原 Wi-Fi 连接"));
        // The Wi-Fi link must still be ACTIVE and still deliver key presses.
        assertEquals(YtpClient.State.ACTIVE, conn.getState());
        assertTrue(conn.key("esc"));
        assertEquals("esc", desktop.stub.await("key", 5000).get("combo"));
    }
}
