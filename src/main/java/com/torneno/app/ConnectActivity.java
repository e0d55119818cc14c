/*
 * Lets the user pick a computer to connect to, either from a local-network scan, a QR scan, a
 * typed address or the list of saved computers, and every path ends in PairActivity. onCreate
 * reads settings and the palette, builds the whole view tree in code, then starts a Discovery
 * scan. Scan callbacks are moved onto the UI thread and update the found list, discoverFinished
 * and discoverError. rebuildDeviceList redraws both lists from that state, and a round counter
 * makes callbacks from an ended scan do nothing. All connect buttons funnel into openPairPage,
 * which passes host, port, name and server id as intent extras.
 */
package com.torneno.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torneno.app.data.SettingsStore;
import com.torneno.app.net.ytp.Discovery;
import com.torneno.app.net.ytp.YtpClient;
import com.torneno.app.ui.Theme;
import com.torneno.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择电脑页：
 *   - 启动/点刷新时自动发现局域网电脑，一点即连；
 *   - 也可扫码配对，或手动输入电脑局域网地址；
 *   - 已保存过的电脑在最下面，可在这里快速连接。
 * 点电脑后进入 PairActivity 完成配对。
 */
public class ConnectActivity extends Activity implements Discovery.Listener {

    /**
     * Taken from the App instance in onCreate; supplies autoDiscover, manualAddress and the saved
     * devices list.
     */
    private SettingsStore settings;
    private Discovery discovery;
    /**
     * Devices from the current scan, in arrival order and kept unique by id; cleared each time a
     * scan starts.
     */
    private final List<Discovery.Device> found = new ArrayList<>();

    /**
     * Set in onCreate before buildUi, which reads its colours throughout.
     */
    private Theme.Palette p;
    /**
     * View fields stay null until buildUi assigns them, which is why rebuildDeviceList and
     * setStatus check for null first.
     */
    private LinearLayout deviceList;
    private TextView statusText;
    private EditText manualInput;
    private LinearLayout savedList;
    private Button refreshBtn;
    /** 是否已经跑完一轮发现（区分“还在搜”“确实没搜到”）。 */
    private boolean discoverFinished;
    /**
     * Non-null only after onError and reset by startDiscovery; while found is empty it outranks
     * discoverFinished, so the list shows the failure instead of the empty state.
     */
    private String discoverError;
    /** Counts discovery rounds (UI thread only); a callback of a round that has ended is dropped. */
    private int round;

    /**
     * Order matters: settings and p must be set before buildUi reads them, and the status line
     * must exist before startDiscovery writes to it.
     */
    @Override protected void onCreate(Bundle b) {
        Theme.apply(this); // 主题须在 super.onCreate 之前应用
        super.onCreate(b);
        App app = App.get(this);
        settings = app.settings;
        p = Theme.palette(this);

        setContentView(buildUi());
        // With auto-discovery off, no scan runs and the list waits for a manual refresh.
        if (settings.autoDiscover) startDiscovery();
        else {
            discoverFinished = true;  // 没有发现在跑：列表不显示“正在搜索”
            setStatus("已关闭自动发现，请手动输入地址", p.textSecondary);
        }
    }

    /**
     * Redraws both lists whenever the page returns to the front, so saved or paired devices
     * changed elsewhere show up. It also applies the discoverFinished flag set at the end of
     * onCreate, after buildUi had already drawn the "searching" state.
     */
    @Override protected void onResume() {
        super.onResume();
        rebuildDeviceList();
    }

    /**
     * stopDiscovery also bumps round, so UI-thread callbacks still queued after this point are
     * ignored.
     */
    @Override protected void onDestroy() {
        stopDiscovery();
        super.onDestroy();
    }

    // ---------- UI ----------

    private View buildUi() {
        // A fixed top bar sits above a scrolling body that holds the status line, found list, scan
        // button, manual entry and saved list, in that order.
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(p.bg);

        // 标题栏：返回（欢迎页）+ 标题 + 刷新
        LinearLayout top = Ui.row(this);
        Ui.pad(this, top, 8, 12, 16, 12);
        Button back = Ui.secondaryButton(this, p, "←", "返回欢迎页", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        top.addView(back, Ui.lpm(this, 56, 56));
        TextView title = Ui.title(this, getString(R.string.page_connect), p);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        tlp.leftMargin = Ui.dp(this, 8);
        top.addView(title, tlp);
        refreshBtn = Ui.primaryButton(this, p, getString(R.string.connect_refresh),
                "刷新：重新在局域网内搜索电脑", new View.OnClickListener() {
                    @Override public void onClick(View v) { startDiscovery(); }
                });
        top.addView(refreshBtn, Ui.lpm(this, 92, 56));
        root.addView(top);

        ScrollView sc = new ScrollView(this);
        LinearLayout body = Ui.column(this);
        Ui.pad(this, body, 16, 0, 16, 24);
        sc.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll view take all the height left under the top
        // bar.
        root.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // 状态行（发现中/已发现 N 台）
        statusText = Ui.body(this, "", p);
        statusText.setTextColor(p.textSecondary);
        body.addView(statusText);
        body.addView(Ui.space(this, 4));

        // —— 自动发现：一点即连 ——
        body.addView(Ui.title(this, getString(R.string.connect_found), p));
        body.addView(Ui.space(this, 8));
        deviceList = Ui.column(this);
        body.addView(deviceList);

        body.addView(Ui.space(this, 24));
        // 扫码配对
        Button scan = Ui.primaryButton(this, p, getString(R.string.connect_scan),
                getString(R.string.connect_scan_desc), new View.OnClickListener() {
                    @Override public void onClick(View v) { onScanPair(); }
                });
        body.addView(scan, Ui.lpm(this, MATCH_PARENT, 64));
        body.addView(Ui.space(this, 8));
        body.addView(Ui.caption(this,
                "电脑端点「显示配对二维码」，用本页扫码即可自动填入地址与配对码", p));

        // —— 手动输入地址 ——
        body.addView(Ui.space(this, 24));
        body.addView(Ui.title(this, getString(R.string.connect_manual_label), p));
        body.addView(Ui.space(this, 8));
        manualInput = new EditText(this);
        manualInput.setHint(getString(R.string.connect_manual_hint));
        manualInput.setHintTextColor(p.textSecondary);
        manualInput.setTextColor(p.text);
        manualInput.setTextSize(Theme.TEXT_16_BODY);
        manualInput.setSingleLine(true);
        manualInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        manualInput.setBackground(Ui.roundedStroke(this, p.surface, p.divider, 18, 1));
        manualInput.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        manualInput.setMinHeight(Ui.dp(this, Ui.MIN_TOUCH_DP));
        manualInput.setContentDescription("手动输入电脑地址，格式为 IP 或 IP:端口，例如 192.168.1.5:8787");
        // The previously saved manual address is shown in its normalized form, so the field
        // matches what onManualConnect stores.
        if (settings.manualAddress != null && settings.manualAddress.length() > 0) {
            manualInput.setText(Discovery.normalizeManualAddress(settings.manualAddress));
        }
        body.addView(manualInput, Ui.lpm(this, MATCH_PARENT, WRAP_CONTENT));
        body.addView(Ui.space(this, 12));
        Button go = Ui.primaryButton(this, p, getString(R.string.connect_go),
                "连接到手动输入的电脑地址", new View.OnClickListener() {
                    @Override public void onClick(View v) { onManualConnect(); }
                });
        body.addView(go, Ui.lpm(this, MATCH_PARENT, Ui.PRIMARY_BUTTON_DP));

        // —— 已保存的电脑 ——
        body.addView(Ui.space(this, 24));
        body.addView(Ui.title(this, "已保存的电脑", p));
        body.addView(Ui.space(this, 8));
        savedList = Ui.column(this);
        body.addView(savedList);

        rebuildDeviceList();
        return root;
    }

    /** 重建“发现中/已发现”列表 + “已保存电脑”列表。 */
    private void rebuildDeviceList() {
        // Guards calls that arrive before buildUi has created the list containers.
        if (deviceList == null) return;
        deviceList.removeAllViews();
        // With nothing found, one of three states is shown: the error card if onError ran, an
        // empty state with a retry button if the scan finished, or a plain "searching" placeholder
        // otherwise.
        if (found.isEmpty()) {
            if (discoverError != null) {
                deviceList.addView(Ui.stateError(this, p, "△",
                        "搜索失败：" + discoverError + "\n请确认手机与电脑在同一 Wi-Fi，或直接手动输入地址",
                        "重新搜索", "重新搜索局域网内的电脑", new View.OnClickListener() {
                            @Override public void onClick(View v) { startDiscovery(); }
                        }));
            } else if (discoverFinished) {
                deviceList.addView(Ui.emptyState(this, p, "⌕", getString(R.string.connect_none),
                        "重新搜索", "重新搜索局域网内的电脑", new View.OnClickListener() {
                            @Override public void onClick(View v) { startDiscovery(); }
                        }));
            } else {
                deviceList.addView(Ui.emptyState(this, p, "⌕", "正在搜索局域网内的电脑…",
                        null, null, null));
            }
        } else {
            for (final Discovery.Device d : found) {
                // A discovered device counts as paired when a saved entry matches it by id, host
                // and port and that entry reports paired().
                SettingsStore.Device saved = settings.findDevice(d.id, d.host, d.port);
                boolean paired = saved != null && saved.paired();
                String label = d.name + "\n" + d.host + ":" + d.port
                        + (paired ? " · 已配对" : "");
                Button b = Ui.primaryButton(this, p, label,
                        "连接电脑 " + d.name + "，地址 " + d.host + " 端口 " + d.port
                                + (paired ? "，已配对过可直接连接" : ""),
                        new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                // For discovered devices the discovery id is what gets passed on
                                // as the server id.
                                openPairPage(d.host, d.port, d.name, d.id);
                            }
                        });
                LinearLayout.LayoutParams lp = Ui.lpm(this, MATCH_PARENT, 68);
                lp.bottomMargin = Ui.dp(this, 8);
                deviceList.addView(b, lp);
            }
        }

        // 已保存的电脑：每台一个卡片，点“连接”重连。
        if (savedList != null) {
            savedList.removeAllViews();
            // The saved list is rebuilt from settings.devices on every call, independent of the
            // scan state.
            if (settings.devices.isEmpty()) {
                TextView none = Ui.body(this, "还没有保存过电脑", p);
                none.setTextColor(p.textSecondary);
                savedList.addView(none);
            } else {
                for (final SettingsStore.Device d : settings.devices) {
                    LinearLayout card = Ui.card(this, p);
                    LinearLayout.LayoutParams lp = Ui.lpm(this, MATCH_PARENT, WRAP_CONTENT);
                    lp.bottomMargin = Ui.dp(this, 8);
                    TextView name = Ui.text(this, d.name, Theme.TEXT_16_BODY, p.text, true);
                    TextView info = Ui.caption(this,
                            d.host + ":" + d.port + (d.paired() ? " · 已配对" : " · 未配对"), p);
                    card.addView(name);
                    card.addView(info);
                    card.addView(Ui.space(this, 8));

                    Button connect = Ui.primaryButton(this, p, "连接",
                            "连接到已保存的电脑 " + d.name,
                            new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    // Saved devices reconnect using their stored serverId rather
                                    // than a fresh scan result.
                                    openPairPage(d.host, d.port, d.name, d.serverId);
                                }
                            });
                    card.addView(connect, Ui.lpm(this, MATCH_PARENT, 56));

                    savedList.addView(card, lp);
                }
            }
        }
    }

    /**
     * Null name or server id become empty strings, so PairActivity always receives string extras;
     * manual connect passes empty strings for both.
     */
    private void openPairPage(String host, int port, String name, String serverId) {
        Intent i = new Intent(this, PairActivity.class);
        i.putExtra(PairActivity.EXTRA_HOST, host);
        i.putExtra(PairActivity.EXTRA_PORT, port);
        i.putExtra(PairActivity.EXTRA_NAME, name == null ? "" : name);
        i.putExtra(PairActivity.EXTRA_SERVER_ID, serverId == null ? "" : serverId);
        startActivity(i);
    }

    /** 打开 ScanActivity 扫码配对；打不开时在状态行提示。 */
    private void onScanPair() {
        // Any failure to start the scanner, including a Throwable, becomes a warning on the status
        // line rather than a crash.
        try {
            startActivity(new Intent(this, ScanActivity.class));
        } catch (Throwable t) {
            setStatus(getString(R.string.connect_scan_unavailable), p.warning);
        }
    }

    private void onManualConnect() {
        String raw = manualInput.getText().toString();
        // A null result means the input is rejected; otherwise parts[0] is the host and parts[1]
        // the port as a decimal string. YtpClient.DEFAULT_PORT (8787) is handed to the parser
        // alongside the input.
        String[] parts = Discovery.parseManualAddress(raw, YtpClient.DEFAULT_PORT);
        // On rejection the status line explains the expected form and nothing is saved or opened.
        if (parts == null) {
            setStatus("地址格式不正确，正确写法如 192.168.1.5:8787", p.danger);
            return;
        }
        settings.manualAddress = Discovery.normalizeManualAddress(raw);
        settings.save();
        openPairPage(parts[0], Integer.parseInt(parts[1]), "", "");
    }

    // ---------- 发现 ----------

    private void startDiscovery() {
        // Stopping first increments round, which silences the previous scan's listener before the
        // new one captures the current value.
        stopDiscovery();
        found.clear();
        discoverFinished = false;
        discoverError = null;
        setStatus("正在搜索局域网内的电脑…", p.warning);
        // Drawing right away replaces the old results with the "searching" placeholder, since
        // found is empty and both flags are reset.
        rebuildDeviceList();
        // Each listener remembers its round. If round is 3 here and the user taps refresh,
        // stopDiscovery makes it 4, and every later callback from this listener sees 3 ≠ 4 and is
        // dropped.
        final int r = round;
        discovery = new Discovery(new Discovery.Listener() {
            @Override public void onDeviceFound(final Discovery.Device d) {
                // The wrapper checks the round on the UI thread. The activity's own handlers then
                // post their work once more, so the visible update happens in a later UI-thread
                // message.
                runOnUiThread(new Runnable() { @Override public void run() {
                    if (r == round) ConnectActivity.this.onDeviceFound(d);
                }});
            }
            @Override public void onFinished(final List<Discovery.Device> devices) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    if (r == round) ConnectActivity.this.onFinished(devices);
                }});
            }
            @Override public void onError(final Exception e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    if (r == round) ConnectActivity.this.onError(e);
                }});
            }
        });
        discovery.start();
    }

    private void stopDiscovery() {
        // round is incremented even when no scan exists, so calling this twice is harmless.
        round++;
        if (discovery != null) { discovery.stop(); discovery = null; }
    }

    private void setStatus(String msg, int color) {
        if (statusText == null) return;
        statusText.setText(msg);
        statusText.setTextColor(color);
    }

    /**
     * A device whose id is already present replaces the old entry in place, keeping its position,
     * and the "found N" status changes only for new ids. If A and B are found and A then reports a
     * new host, A stays at index 0 and the count stays 2.
     */
    @Override public void onDeviceFound(final Discovery.Device d) {
        runOnUiThread(new Runnable() { @Override public void run() {
            for (int i = 0; i < found.size(); i++) {
                if (found.get(i).id.equals(d.id)) { found.set(i, d); rebuildDeviceList(); return; }
            }
            found.add(d);
            setStatus("已发现 " + found.size() + " 台电脑", p.success);
            rebuildDeviceList();
        }});
    }

    /**
     * The final status uses the size of the list Discovery reports, while the buttons still come
     * from found.
     */
    @Override public void onFinished(final List<Discovery.Device> devices) {
        runOnUiThread(new Runnable() { @Override public void run() {
            discoverFinished = true;
            if (devices.isEmpty()) {
                setStatus(getString(R.string.connect_none), p.warning);
            } else {
                setStatus("发现 " + devices.size() + " 台电脑，点击即可连接", p.success);
            }
            rebuildDeviceList();
        }});
    }

    @Override public void onError(final Exception e) {
        runOnUiThread(new Runnable() { @Override public void run() {
            // Marking the scan finished alongside the error keeps the list from staying on
            // "searching", because the error branch in rebuildDeviceList is checked first.
            discoverFinished = true;
            // A null exception or message still gets readable text here, so the error state in
            // the list always has a message to show.
            discoverError = e == null || e.getMessage() == null ? "未知错误" : e.getMessage();
            setStatus("搜索失败：" + discoverError + "（可手动输入地址）", p.danger);
            rebuildDeviceList();
        }});
    }
}
