/*
 * Runs a classic Bluetooth discovery and reports devices, scan state and blocking reasons through
 * a Callback. start() checks for an adapter, that it is enabled and the scan permission. Each
 * failed check calls onBlocked and returns false, before anything is registered. Otherwise a
 * receiver for found/started/finished broadcasts is registered, discovery begins, and a
 * main-thread timeout ends the scan after SCAN_WINDOW_MS. stop() is the shared teardown: it clears
 * pending posts, cancels discovery, unregisters and drops the callback, so later broadcasts are
 * ignored.
 */
package com.torneno.app.net.bt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torneno.app.util.BtDevices;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 经典蓝牙扫描器：检查蓝牙开关与扫描权限后发起 discovery，
 * 通过 {@link Callback} 回报发现的设备、扫描状态与无法扫描的具体原因；
 * 扫描窗口 {@link #SCAN_WINDOW_MS} 到期自动结束。
 */
public final class BtScanner {

    /**
     * onScanning(true) is reported by start() as soon as discovery begins, and again if the
     * DISCOVERY_STARTED broadcast arrives while the callback is set.
     */
    public interface Callback {
        void onDevice(String address, String name, boolean paired, int rssi);
        void onScanning(boolean scanning);
        void onFinished();
        void onBlocked(String reason);
    }

    public static final long SCAN_WINDOW_MS = 12000L;

    private final Context context;
    /**
     * This Handler only hosts the scan timeout; stop() clears every post on it with
     * removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Callback callback;
    private BroadcastReceiver receiver;
    private Runnable timeoutRunnable;

    public BtScanner(Context context) {
        // The application context is kept, so registering and unregistering the receiver always
        // use the same context, whichever context the caller passed.
        this.context = context.getApplicationContext();
    }

    public static boolean hasScanPermission(Context c) {
        // Before Android 12 (API S) these runtime permissions do not exist, so both checks pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return c.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasConnectPermission(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /** 已配对设备列表（蓝牙不可用或读取出错时返回已收集的部分，可能为空）。 */
    public static List<BtDevices.Entry> bondedEntries() {
        List<BtDevices.Entry> out = new ArrayList<BtDevices.Entry>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return out;
        try {
            if (!adapter.isEnabled()) return out;
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null) return out;
            for (BluetoothDevice d : bonded) {
                // If a read throws SecurityException, the name stays null and the address "". The
                // device is still added as paired with rssi 0.
                String name = null; String address = "";
                try { name = d.getName(); } catch (SecurityException ignore) {}
                try { address = d.getAddress(); } catch (SecurityException ignore) {}
                out.add(new BtDevices.Entry(address, name, true, 0));
            }
        } catch (Throwable ignore) {
        }
        return out;
    }

    public boolean start(Callback cb) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) { cb.onBlocked("这台设备没有蓝牙"); return false; }
        // isEnabled() can throw SecurityException; that case is reported as a missing permission
        // rather than a disabled adapter.
        try { if (!adapter.isEnabled()) { cb.onBlocked("蓝牙未开启：请先打开蓝牙再扫描"); return false; } }
        catch (SecurityException se) { cb.onBlocked("缺少蓝牙权限：请允许蓝牙访问后重试（不影响 Wi-Fi）"); return false; }
        if (!hasScanPermission(context)) { cb.onBlocked("缺少蓝牙扫描权限：请允许后重试（不影响 Wi-Fi）"); return false; }
        // This clears a previous scan's timeout, discovery and receiver before a new receiver is
        // registered. The callback is stored after it, since stop() clears it.
        stop();
        callback = cb;
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (d == null) return;
                    String name = null; String address = "";
                    try { name = d.getName(); } catch (SecurityException ignore) {}
                    try { address = d.getAddress(); } catch (SecurityException ignore) {}
                    // A missing RSSI extra is reported as 0.
                    int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    boolean paired;
                    try { paired = d.getBondState() == BluetoothDevice.BOND_BONDED; }
                    catch (SecurityException se) { paired = false; }
                    // callback is null after stop(), so broadcasts delivered late are dropped.
                    if (callback != null) callback.onDevice(address, name, paired, rssi);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    if (callback != null) callback.onScanning(true);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    if (callback != null) { callback.onScanning(false); callback.onFinished(); }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        try {
            context.registerReceiver(receiver, filter);
            // If startDiscovery() refuses, stop() undoes the registration and also clears the
            // callback field. The cb parameter is therefore used to report the block.
            if (!adapter.startDiscovery()) {
                stop();
                cb.onBlocked("无法开始扫描：蓝牙可能正忙，请稍后重试");
                return false;
            }
        } catch (Throwable t) {
            stop();
            // Any exception from registering or starting is turned into a readable reason from its
            // class name and message.
            cb.onBlocked(BtDevices.linkFailureReason(t.getClass().getName() + ":" + t.getMessage()));
            return false;
        }
        cb.onScanning(true);
        // On timeout, discovery is cancelled if it is still running, finish is reported, and the
        // receiver is unregistered; the callback stays set.
        timeoutRunnable = new Runnable() {
            @Override public void run() {
                BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                try { if (a != null && a.isDiscovering()) a.cancelDiscovery(); } catch (Throwable ignore) {}
                if (callback != null) { callback.onScanning(false); callback.onFinished(); }
                unregister();
            }
        };
        main.postDelayed(timeoutRunnable, SCAN_WINDOW_MS);
        return true;
    }

    /**
     * This may be called with no scan running: each step checks for null or ignores exceptions, so
     * it also clears leftovers before a new start().
     */
    public void stop() {
        main.removeCallbacksAndMessages(null);
        timeoutRunnable = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try { if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery(); }
        catch (Throwable ignore) {}
        unregister();
        callback = null;
    }

    private void unregister() {
        // receiver is nulled after unregistering, so a repeated call does nothing.
        if (receiver != null) {
            try { context.unregisterReceiver(receiver); } catch (Throwable ignore) {}
            receiver = null;
        }
    }
}
