/*
 * Builds a scrolling connection-settings page in code and keeps it in step with the shared Conn
 * object, which it observes. onCreate takes Conn and SettingsStore from App, builds every view,
 * and only then registers as an observer. After that, each onConnChanged or onLatency callback
 * redraws the status line, and onConnChanged also redraws the saved-device list and can open the
 * pairing page. User actions go one way: buttons and dialogs either call Conn or change
 * SettingsStore, save it and redraw the affected section. The Bluetooth part keeps scan results in
 * an ordered map, merges them with bonded devices and renders one connect button per entry.
 */
package com.torneno.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.torneno.app.data.SettingsStore;
import com.torneno.app.net.bt.BtScanner;
import com.torneno.app.net.ytp.Discovery;
import com.torneno.app.net.ytp.YtpClient;
import com.torneno.app.ui.Theme;
import com.torneno.app.ui.Ui;
import com.torneno.app.util.BtDevices;
import com.torneno.app.util.BtStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 连接设置页：当前连接状态与延迟、断开/重新连接、自动发现开关与手动地址、已保存设备管理
 * （重命名/删除带确认）。连接动作经 Conn 完成。
 */
public class ConnectionSettingsActivity extends Activity implements Conn.Observer {

    /**
     * Shared connection owned by App; this page only observes it and calls it, so it must be
     * detached in onDestroy.
     */
    private Conn conn;
    /**
     * Shared settings object: every change made here is followed by save() or a SettingsStore
     * method call.
     */
    private SettingsStore settings;
    private App app;
    /**
     * Guards the pairing page so it opens at most once per NEED_PAIR episode; it is cleared only
     * when the state reaches ACTIVE.
     */
    private boolean pairPageOpened;
    /**
     * Palette read once in onCreate; all colors on the page come from it.
     */
    private Theme.Palette p;
    /**
     * Stays null until buildUi runs; refresh checks for null so that early callbacks are ignored.
     */
    private TextView statusLine;
    private LinearLayout savedBox;
    private LinearLayout content;
    /**
     * Bluetooth status line and list box; both stay null unless btCard has built them, and every
     * Bluetooth method checks for that.
     */
    private TextView btStatusText;
    private LinearLayout btListBox;
    /**
     * Current scanner; a new scan stops the previous one before replacing it.
     */
    private BtScanner btScanner;
    /**
     * Scan results keyed by normalized address. Insertion order keeps devices in first-seen order,
     * because re-putting an existing key does not move it.
     */
    private final LinkedHashMap<String, BtDevices.Entry> btFound =
            new LinkedHashMap<String, BtDevices.Entry>();
    /**
     * Request code for Bluetooth permission requests; onRequestPermissionsResult reacts only to
     * this code.
     */
    private static final int REQ_BT = 2002;

    @Override
    protected void onCreate(Bundle b) {
        // The theme is applied before super.onCreate and before any view is built, so the palette
        // and widgets pick it up.
        Theme.apply(this);
        super.onCreate(b);
        app = App.get(this);
        conn = app.conn;
        settings = app.settings;
        p = Theme.palette(this);
        // The UI is built before the observer is added, so the first callback already finds
        // statusLine and savedBox in place.
        setContentView(buildUi());
        // From here on Conn calls back into this activity until onDestroy removes it.
        conn.addObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops Conn from calling refresh on a destroyed activity and from holding a
        // reference to it.
        conn.removeObserver(this);
        super.onDestroy();
    }

    /**
     * Builds the whole page top-down: a back bar, then a ScrollView holding the status card, the
     * auto-discover card, the manual address card and the saved-device list. It finishes with
     * refresh, so the status text is correct before the first Conn callback.
     */
    private View buildUi() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(p.bg);
        LinearLayout bar = Ui.row(this);
        Ui.pad(this, bar, 8, 12, 16, 12);
        bar.addView(Ui.secondaryButton(this, p, "←", "返回主界面",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                }), Ui.lpm(this, 56, 56));
        TextView barTitle = Ui.title(this, getString(R.string.page_connection), p);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleLp.leftMargin = Ui.dp(this, 8);
        bar.addView(barTitle, titleLp);
        root.addView(bar);

        ScrollView sv = new ScrollView(this);
        content = Ui.column(this);
        Ui.pad(this, content, 16, 0, 16, 24);
        // fillViewport makes short content still stretch to the screen height.
        sv.setFillViewport(true);
        // 底部留白，避免纵向空间不足时最后一项被裁切。
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), Ui.dp(this, 96));
        sv.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the ScrollView all the height below the bar.
        root.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // 1) 当前连接
        content.addView(Ui.title(this, "当前连接", p));
        content.addView(Ui.space(this, 8));
        LinearLayout status = Ui.card(this, p);
        // Starts empty; refresh fills in the state, latency and backoff text.
        statusLine = Ui.body(this, "", p);
        statusLine.setContentDescription("当前连接状态与心跳延迟");
        status.addView(statusLine);
        status.addView(Ui.space(this, 8));
        LinearLayout act = Ui.row(this);
        // Declared final because the anonymous listeners capture it.
        final Button bRecon = Ui.primaryButton(this, p, "重新连接", "立即重新连接上次的电脑",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Reconnects with no confirmation; only disconnect asks first.
                        conn.reconnectNow();
                    }
                });
        final Button bDisc = Ui.secondaryButton(this, p, "断开连接", "断开与电脑的连接，需确认",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        confirmDisconnect();
                    }
                });
        // Both buttons get zero width and weight 1, so they split the row evenly; the second also
        // gets an 8dp gap.
        LinearLayout.LayoutParams lpR = Ui.lpm(this, 0, 56);
        lpR.weight = 1f;
        act.addView(bRecon, lpR);
        LinearLayout.LayoutParams lpD = Ui.lpm(this, 0, 56);
        lpD.weight = 1f;
        lpD.leftMargin = Ui.dp(this, 8);
        act.addView(bDisc, lpD);
        status.addView(act);
        content.addView(status);

        // 2) 自动发现开关（[ytp] autoDiscover）
        content.addView(Ui.space(this, 20));
        content.addView(Ui.title(this, "自动发现", p));
        content.addView(Ui.space(this, 8));
        LinearLayout disc = Ui.card(this, p);
        LinearLayout discRow = Ui.row(this);
        LinearLayout discText = Ui.column(this);
        discText.addView(Ui.body(this, "自动搜索局域网内的电脑", p));
        discText.addView(Ui.caption(this, "使用 UDP 8788 广播；关闭后只能用下方手动地址连接", p));
        discRow.addView(discText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final Switch swDisc = new Switch(this);
        // The switch starts from the saved value, so the page reflects settings.autoDiscover at
        // the time it opened.
        swDisc.setChecked(settings.autoDiscover);
        swDisc.setContentDescription(
                "自动发现开关，当前" + (settings.autoDiscover ? "开启" : "关闭"));
        swDisc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Fires when the user flips the switch and also when the row handler calls
                // setChecked with a new value; each time it writes and saves the flag.
                settings.autoDiscover = isChecked;
                settings.save();
                button.setContentDescription("自动发现开关，当前" + (isChecked ? "开启" : "关闭"));
            }
        });
        discRow.addView(swDisc);
        // The switch itself is made non-clickable and non-focusable, so the whole row is a single
        // touch and accessibility target and the row listener does the toggling.
        swDisc.setClickable(false);
        swDisc.setFocusable(false);
        discRow.setClickable(true);
        discRow.setFocusable(true);
        // Minimum height keeps the row at least the shared minimum touch size even when its text
        // is short.
        discRow.setMinimumHeight(Ui.dp(this, Ui.MIN_TOUCH_DP));
        discRow.setContentDescription(
                "自动发现开关，当前" + (!settings.autoDiscover ? "关闭" : "开启") + "，点击切换");
        discRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The new value is read from settings, not from the switch. For example, if
                // autoDiscover is true, next is false, the switch turns off and both descriptions
                // change to the off wording.
                boolean next = !settings.autoDiscover;
                swDisc.setChecked(next);
                settings.autoDiscover = next;
                settings.save();
                swDisc.setContentDescription("自动发现开关，当前" + (next ? "开启" : "关闭"));
                // The row description ends with a tap hint, while the switch description does not.
                discRow.setContentDescription("自动发现开关，当前" + (next ? "开启" : "关闭") + "，点击切换");
            }
        });
        disc.addView(discRow);
        content.addView(disc);

        // 3) 手动填写 IP 地址（作为自动发现备选）
        content.addView(Ui.space(this, 20));
        content.addView(Ui.title(this, "手动地址", p));
        content.addView(Ui.space(this, 8));
        LinearLayout manual = Ui.card(this, p);
        final EditText host = new EditText(this);
        host.setHint("例如 192.168.1.5:8787");
        host.setHintTextColor(p.textSecondary);
        host.setTextColor(p.text);
        host.setSingleLine(true);
        // Pre-fills the field with the saved address after it passes through the same normalizer
        // used on save.
        host.setText(Discovery.normalizeManualAddress(settings.manualAddress));
        host.setBackground(Ui.roundedStroke(this, p.surfaceAlt, p.divider, 16, 1));
        Ui.pad(this, host, 12, 12, 12, 12);
        host.setMinHeight(Ui.dp(this, Ui.MIN_TOUCH_DP));
        host.setContentDescription("手动地址输入框，格式 IP 或 IP:端口");
        manual.addView(host, Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        manual.addView(Ui.space(this, 8));
        manual.addView(Ui.primaryButton(this, p, "保存并连接", "保存地址并立即连接",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // hp is null when the text cannot be parsed. Otherwise hp[0] is the host
                        // and hp[1] the port as a string, and YtpClient.DEFAULT_PORT is passed for
                        // text without a port.
                        String[] hp = Discovery.parseManualAddress(host.getText().toString(), YtpClient.DEFAULT_PORT);
                        if (hp == null) {
                            new AlertDialog.Builder(ConnectionSettingsActivity.this)
                                    .setTitle("地址格式不正确")
                                    .setMessage("请按 192.168.1.5 或 192.168.1.5:8787 的格式填写")
                                    .setPositiveButton("知道了", null).show();
                            // On bad input nothing is saved and no connection is attempted.
                            return;
                        }
                        // The normalized form of the typed text is stored, not the parsed pair, so
                        // the field shows the same format when the page reopens.
                        settings.manualAddress = Discovery.normalizeManualAddress(host.getText().toString());
                        settings.save();
                        // The port string from the parser is turned into an int here.
                        conn.connect(hp[0], Integer.parseInt(hp[1]), "");
                        // Redraws the status line at once instead of waiting for the next Conn
                        // callback.
                        refresh();
                    }
                }), Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56));
        content.addView(manual);
        content.addView(Ui.space(this, 20));
        content.addView(Ui.caption(this, "本期仅支持 Wi-Fi 连接（同一局域网内自动发现或手动填地址）。", p));

        // 4) 已保存设备
        content.addView(Ui.space(this, 20));
        content.addView(Ui.title(this, "已保存的电脑", p));
        content.addView(Ui.caption(this, "重命名只改本机显示名；删除会连同配对 token 一起清除", p));
        content.addView(Ui.space(this, 8));
        savedBox = Ui.column(this);
        content.addView(savedBox);
        // Fills the saved-device list once now; onConnChanged and the rename and delete dialogs
        // redraw it later.
        rebuildSaved();

        refresh();
        return root;
    }

    /**
     * 蓝牙区：扫描附近的电脑，列出已配对的以及扫到的，点一个直接走蓝牙连接；
     * 另有「改用 Wi-Fi」与系统蓝牙设置入口。
     */
    private View btCard() {
        // Final because the method returns it after filling it in order: status, scan button,
        // list, then two text buttons.
        final LinearLayout card = Ui.card(this, p);
        // Stored in a field so that scan callbacks and connect attempts can write to it later.
        btStatusText = Ui.body(this, "", p);
        card.addView(btStatusText);
        card.addView(Ui.space(this, 8));
        card.addView(Ui.primaryButton(this, p, "扫描附近的电脑", "扫描附近的电脑，未配对也能直接连接",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        startBtScan();
                    }
                }), Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56));
        card.addView(Ui.space(this, 12));
        btListBox = Ui.column(this);
        card.addView(btListBox);
        card.addView(Ui.space(this, 8));
        card.addView(Ui.textButton(this, p, "改用 Wi-Fi 连接", "改用 Wi-Fi：返回网络连接方式选择",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only closes this page; the caller decides what comes next.
                        finish();
                    }
                }), Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 48));
        card.addView(Ui.textButton(this, p, "打开系统蓝牙设置", "打开系统蓝牙设置，检查电脑是否允许被发现",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openBluetoothSettings();
                    }
                }), Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 48));
        // Fills the list before any scan, so bonded devices show up immediately.
        renderBtList();
        return card;
    }

    /** 扫描附近的电脑；API >= 31 缺少 BLUETOOTH_SCAN/BLUETOOTH_CONNECT 时先请求权限。 */
    private void startBtScan() {
        // The scan runs only when both checks pass; otherwise the method asks for permissions and
        // returns without scanning.
        if (!BtScanner.hasScanPermission(this) || !BtScanner.hasConnectPermission(this)) {
            String[] perms;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                perms = new String[] {Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT};
            } else {
                // Below API 31 the array is empty, so the following check sends no request and the
                // method just returns.
                perms = new String[0];
            }
            if (perms.length > 0) {
                requestPermissions(perms, REQ_BT);
            }
            return;
        }
        // Clears old results first, so each scan starts from an empty list. Bonded devices still
        // appear, because renderBtList merges them in.
        btFound.clear();
        if (btScanner != null) {
            btScanner.stop();
        }
        btScanner = new BtScanner(this);
        // start returns false when the scan cannot start; the status line then shows the blocked
        // hint. Every callback hops to the UI thread before touching views or btFound.
        boolean ok = btScanner.start(new BtScanner.Callback() {
            public void onScanning(final boolean on) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (btStatusText != null) {
                            btStatusText.setText(on ? BtDevices.scanningHint() : "扫描结束");
                        }
                    }
                });
            }
            public void onDevice(final String address, final String name, final boolean bonded, final int rssi) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Addresses are normalized before the validity check, so two forms of the
                        // same address share one map key.
                        String addr = BtDevices.normalizeAddress(address);
                        if (!BtDevices.isValidAddress(addr)) {
                            return; // 非法地址不展示
                        }
                        BtDevices.Entry prev = btFound.get(addr);
                        // A device once reported as bonded stays bonded for the rest of the scan,
                        // even if a later report says otherwise.
                        boolean b = bonded || (prev != null && prev.bonded);
                        // The longer name wins. For example, with a previous name of length 7 and
                        // a new null name (counted as 0), the previous name is kept. With equal
                        // lengths the new name is used. The rssi always comes from the latest
                        // report.
                        String n = prev != null && prev.name.length() > (name != null ? name.length() : 0)
                                ? prev.name : name;
                        btFound.put(addr, new BtDevices.Entry(addr, n, b, rssi));
                        renderBtList();
                    }
                });
            }
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        renderBtList();
                    }
                });
            }
            // Shows the scanner's reason text and still redraws, so bonded devices stay listed.
            public void onBlocked(final String reason) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (btStatusText != null) {
                            btStatusText.setText(reason);
                        }
                        renderBtList();
                    }
                });
            }
        });
        if (!ok && btStatusText != null) {
            btStatusText.setText(BtDevices.scanBlockedHint());
        }
    }

    /** 把「已配对 + 扫到」的蓝牙合并后逐个渲染为可点连接的按钮。 */
    private void renderBtList() {
        // Returns when the Bluetooth card has not been built, which makes all scan callbacks
        // harmless in that case.
        if (btListBox == null) {
            return;
        }
        // Rebuilds the whole list on every call, so each new scan result redraws every button.
        btListBox.removeAllViews();
        List<BtDevices.Entry> scanned =
                new ArrayList<BtDevices.Entry>(btFound.values());
        // Bonded devices are read fresh on each call and merged with a snapshot of the scan
        // results.
        List<BtDevices.Entry> all = BtDevices.merge(BtScanner.bondedEntries(), scanned);
        if (all.isEmpty()) {
            btListBox.addView(Ui.caption(this, BtDevices.emptyHint(), p));
            return;
        }
        // The loop variable is final so that each click handler connects to its own entry.
        for (final BtDevices.Entry e : all) {
            Button b = Ui.secondaryButton(this, p, e.label(), "通过蓝牙连接 " + e.label(),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            connectBtEntry(e);
                        }
                    });
            LinearLayout.LayoutParams lp = Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56);
            lp.bottomMargin = Ui.dp(this, 8);
            btListBox.addView(b, lp);
        }
    }

    private void connectBtEntry(BtDevices.Entry e) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, so the connect is dropped
        // with a toast.
        if (adapter == null) {
            toast("这台设备没有蓝牙");
            return;
        }
        try {
            // getRemoteDevice throws for a malformed address; that failure, and any thrown by
            // connectBluetooth, is caught below.
            BluetoothDevice device = adapter.getRemoteDevice(e.address);
            conn.connectBluetooth(device);
            if (btStatusText != null) {
                btStatusText.setText("正在通过蓝牙连接 " + e.displayName() + " …");
            }
        } catch (Throwable t) {
            if (btStatusText != null) {
                // The failure text is built from the exception class name and message, then mapped
                // to a readable reason by BtDevices.
                btStatusText.setText(BtDevices.linkFailureReason(t.getClass().getName() + ":" + t.getMessage()));
            }
        }
    }

    /**
     * Short toast using this activity as the context.
     */
    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }


    /** 打开系统蓝牙设置；打不开时只提示，不闪退。 */
    private void openBluetoothSettings() {
        try {
            // The catch covers devices with no activity for this settings action, which would
            // otherwise end the app.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        } catch (Throwable t) {
            toast("无法打开系统蓝牙设置");
        }
    }

    /**
     * Maps a BtStatus code to an action. DISABLED and NO_BONDED open Bluetooth settings,
     * NO_PERMISSION asks for BLUETOOTH_CONNECT, and any other code does nothing. Failures are
     * shown in a dialog.
     */
    private void onBtAction(int action) {
        try {
            if (action == BtStatus.DISABLED) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } else if (action == BtStatus.NO_PERMISSION) {
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_BT);
            } else if (action == BtStatus.NO_BONDED) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        } catch (Throwable t) {
            new AlertDialog.Builder(this)
                    .setTitle("无法打开蓝牙设置")
                    .setMessage(String.valueOf(t.getMessage()))
                    .setPositiveButton("知道了", null).show();
        }
    }

    // API 31 起 BLUETOOTH_CONNECT 需要运行时授权。
    private boolean hasBtPermission() {
        // The Build.VERSION_CODES.S check matches API 31, the version from which the permission is
        // checked at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true; // 更早版本无需运行时授权
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are left to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_BT) {
            // 无论授权结果如何都重建本页，以反映最新的权限状态。
            recreate();
        }
    }

    /**
     * Redraws one card per saved device, each with rename and delete buttons. The text placeholder
     * appears when the list is empty, for example after the last device is deleted.
     */
    private void rebuildSaved() {
        if (savedBox == null) {
            return;
        }
        savedBox.removeAllViews();
        if (settings.devices.isEmpty()) {
            savedBox.addView(Ui.body(this, "还没有保存过电脑。连接并配对成功后会自动出现在这里。", p));
            return;
        }
        // Loops over a copy, so a change to settings.devices while the cards are built does not
        // disturb the loop.
        for (final SettingsStore.Device d : new ArrayList<SettingsStore.Device>(settings.devices)) {
            LinearLayout card = Ui.card(this, p);
            LinearLayout.LayoutParams lp = Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(this, 8);
            card.addView(Ui.text(this, d.name, Theme.TEXT_16_BODY, p.text, true));
            card.addView(Ui.caption(this, d.host + ":" + d.port
                    + (d.paired() ? " · 已配对" : " · 未配对")
                    + (d.lastUsed > 0 ? " · 最近使用 " + formatTime(d.lastUsed) : ""), p));
            card.addView(Ui.space(this, 8));
            LinearLayout row = Ui.row(this);
            Button rn = Ui.secondaryButton(this, p, "重命名", "重命名设备 " + d.name,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            askRename(d);
                        }
                    });
            Button del = Ui.secondaryButton(this, p, "删除", "删除设备 " + d.name + "，需确认",
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            confirmDelete(d);
                        }
                    });
            // Same even split as the status buttons: zero width, weight 1, and an 8dp gap before
            // the second button.
            LinearLayout.LayoutParams lr = Ui.lpm(this, 0, 52);
            lr.weight = 1f;
            row.addView(rn, lr);
            LinearLayout.LayoutParams ld = Ui.lpm(this, 0, 52);
            ld.weight = 1f;
            ld.leftMargin = Ui.dp(this, 8);
            row.addView(del, ld);
            card.addView(row);
            savedBox.addView(card, lp);
        }
    }

    /**
     * Formats a timestamp as month-day hour:minute, so a value from March 5 at 14:07 prints as
     * 03-05 14:07. A runtime failure yields an empty string instead of breaking the card.
     */
    private String formatTime(long t) {
        try {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(t));
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The dialog field starts with the current name. The typed text goes to
     * SettingsStore.renameDevice unchanged, and the list is redrawn so the card shows the result.
     */
    private void askRename(final SettingsStore.Device d) {
        final EditText e = new EditText(this);
        e.setText(d.name);
        e.setContentDescription("设备新名称");
        new AlertDialog.Builder(this)
                .setTitle("重命名设备").setView(e)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        settings.renameDevice(d, e.getText().toString());
                        rebuildSaved();
                    }
                }).show();
    }

    /**
     * Nothing is removed until the user confirms. The list is redrawn afterwards, falling back to
     * the empty placeholder when no device is left.
     */
    private void confirmDelete(final SettingsStore.Device d) {
        new AlertDialog.Builder(this)
                .setTitle("删除设备")
                .setMessage("将从本机删除「" + d.name + "」及其配对信息。\n再次使用时需要重新配对。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        settings.removeDevice(d);
                        rebuildSaved();
                    }
                }).show();
    }

    /**
     * Disconnects only after confirmation, then redraws the status line at once instead of waiting
     * for the Conn callback.
     */
    private void confirmDisconnect() {
        new AlertDialog.Builder(this)
                .setTitle("断开连接")
                .setMessage("确定要断开与电脑的连接吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        conn.disconnect();
                        refresh();
                    }
                }).show();
    }

    /**
     * Rebuilds the three-line status text from Conn. The server name is appended only when
     * non-empty, and a negative latency is shown as "--" (and as unknown in the spoken
     * description).
     */
    private void refresh() {
        if (statusLine == null) {
            return;
        }
        String server = conn.getServerName();
        StringBuilder sb = new StringBuilder();
        sb.append("状态：").append(conn.stateLabel());
        if (server.length() > 0) {
            sb.append("（").append(server).append("）");
        }
        sb.append("\n心跳延迟：").append(conn.getLatency() >= 0 ? (conn.getLatency() + " ms") : "--");
        // The backoff count is shown only while the state is RECONNECTING; any other state prints
        // 0. For example, in the third reconnect attempt the line reads attempt 3, and once
        // connected it reads 0.
        sb.append("\n重连退避：第 ").append(conn.getState() == YtpClient.State.RECONNECTING ? "" + conn.getBackoffAttempt()
                : "0").append(" 次");
        statusLine.setText(sb.toString());
        statusLine.setTextColor(
                conn.isActive() ? p.success : p.textSecondary);
        statusLine.setContentDescription("连接状态 " + conn.stateLabel() + "，延迟 "
                + (conn.getLatency() >= 0 ? (conn.getLatency() + " 毫秒") : "未知"));
    }

    /**
     * Called by Conn on any state change. It skips work while finishing, redraws both sections,
     * and opens the pairing page at most once when a Bluetooth connection needs pairing.
     */
    @Override
    public void onConnChanged() {
        if (isFinishing()) {
            return;
        }
        refresh();
        rebuildSaved();
        // All three conditions must hold: the state is NEED_PAIR, the link is Bluetooth, and the
        // page has not been opened yet. Wi-Fi pairing is not started from here.
        if (conn.getState() == YtpClient.State.NEED_PAIR && conn.isBluetooth() && !pairPageOpened) {
            // The flag is set before startActivity, so a repeat callback cannot open a second
            // pairing page even if the first start is still pending.
            pairPageOpened = true;
            try {
                Intent i = new Intent(this, PairActivity.class);
                i.putExtra(PairActivity.EXTRA_EXISTING, true);
                i.putExtra(PairActivity.EXTRA_CHANNEL, "蓝牙");
                i.putExtra(PairActivity.EXTRA_NAME, conn.getServerName());
                startActivity(i);
            } catch (Throwable t) {
                if (btStatusText != null) {
                    // If the pairing page cannot start, the error goes to the Bluetooth status
                    // line; when that line does not exist the failure stays silent.
                    btStatusText.setText("需要配对码，但打不开配对页：" + t.getMessage());
                }
            }
        }
        // Reaching ACTIVE re-arms the guard, so a later NEED_PAIR can open the pairing page again.
        if (conn.getState() == YtpClient.State.ACTIVE) {
            pairPageOpened = false;
        }
    }

    /**
     * This page does not show server messages, so the callback does nothing.
     */
    @Override
    public void onServerMessage(Map<String, Object> msg) {
    }

    /**
     * Each latency update redraws the whole status line, not just the latency part.
     */
    @Override
    public void onLatency(long ms) {
        refresh();
    }
}
