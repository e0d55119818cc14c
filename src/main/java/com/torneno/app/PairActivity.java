/*
 * Runs the pairing screen, where the user types the 6-digit code shown on the computer, using the
 * shared connection from App. onCreate either reuses a live connection or starts one from the
 * intent's host and port, and registers this activity as an observer. Digits go into a CodeEntry,
 * and the code is sent only when all six are present and the connection is in NEED_PAIR. A code
 * that is complete before that state is held and sent from onConnChanged when NEED_PAIR arrives.
 * Reaching ACTIVE opens MainActivity and closes this screen.
 */
package com.torneno.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torneno.app.data.SettingsStore;
import com.torneno.app.net.ytp.YtpClient;
import com.torneno.app.ui.Theme;
import com.torneno.app.ui.Ui;
import com.torneno.app.util.CodeEntry;

import java.util.Map;

/**
 * 配对页：输入电脑上显示的 6 位配对码。
 * 连接成功后回到 MainActivity。
 */
public class PairActivity extends Activity implements Conn.Observer {

    /**
     * Intent keys: host, port, name and code are read in both onCreate and onNewIntent, while the
     * channel and reuse flag are read only in onCreate.
     */
    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_CHANNEL = "ytp.channel";
    public static final String EXTRA_SERVER_ID = "serverId";

    // 复用已建立的连接：这里不再发起连接，只做配对交互。
    public static final String EXTRA_EXISTING = "ytp.existing";

    private App app;
    private Conn conn;
    private SettingsStore settings;
    private Theme.Palette palette;

    /**
     * getStringExtra gives null for absent extras, so these are forced to "" in onCreate and
     * onNewIntent, which keeps the length() and equals() calls below from seeing null.
     */
    private String host = "";
    private int port = YtpClient.DEFAULT_PORT;
    private String serverName = "";
    /**
     * Only the value "蓝牙" changes behaviour: updateTargetText then hides host:port.
     */
    private String channelName = "Wi-Fi";
    private boolean reuseExisting;

    /**
     * Holds the typed digits and a submitted flag; while submitted, onKey ignores all keys until
     * the entry is cleared.
     */
    private final CodeEntry entry = new CodeEntry();

    /**
     * Only changes the AUTHENTICATING status text; recomputed whenever the target host or port
     * changes.
     */
    private boolean alreadyPaired;

    private LinearLayout digitsRow;
    private TextView statusText;
    private TextView targetText;
    private LinearLayout keypad;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before any view is built, so every widget
        // created below uses it.
        Theme.apply(this);
        super.onCreate(savedInstanceState);
        app = App.get(this);
        conn = app.conn;
        settings = app.settings;
        palette = Theme.palette(this);

        Intent intent = getIntent();
        host = intent.getStringExtra(EXTRA_HOST);
        port = intent.getIntExtra(EXTRA_PORT, YtpClient.DEFAULT_PORT);
        serverName = intent.getStringExtra(EXTRA_NAME);
        String initialCode = intent.getStringExtra(EXTRA_CODE);
        reuseExisting = intent.getBooleanExtra(EXTRA_EXISTING, false);
        String channel = intent.getStringExtra(EXTRA_CHANNEL);
        if (channel != null && channel.length() > 0) {
            channelName = channel;
        }
        if (host == null) host = "";
        if (serverName == null) serverName = "";

        if (reuseExisting) {
            if (host.length() == 0) host = "";
            // With a reused connection and no name in the intent, the name comes from the live
            // connection instead.
            if (serverName.length() == 0) serverName = conn.getServerName();
            // Only the default "Wi-Fi" label is replaced, so an explicit channel extra is kept
            // even on a Bluetooth link.
            if ("Wi-Fi".equals(channelName) && conn.isBluetooth()) channelName = "蓝牙";
        }

        // The views must exist first: setStatus, updateTargetText and renderDigits all return
        // early while their views are null.
        setContentView(buildUi());
        updateTargetText();

        SettingsStore.Device remembered = settings.findDevice(null, host, port);
        alreadyPaired = remembered != null && remembered.paired();

        // Registered before connect() so the state changes that call triggers reach onConnChanged.
        conn.addObserver(this);

        // Three paths: a reused connection only gets a status line; a known host starts a new
        // connection; with neither, an error shows only when nothing is live, otherwise the screen
        // waits for observer callbacks.
        if (reuseExisting) {
            if (conn.isLive()) {
                setStatus("已通过" + channelName + "连上，请输入电脑显示的 6 位配对码",
                        palette.text);
            } else {
                setStatus("连接已断开，请返回上一页重新选择电脑", palette.danger);
            }
        } else if (host.length() > 0) {
            conn.connect(host, port, serverName);
        } else if (!conn.isLive()) {
            setStatus("没有可用的连接，请返回上一页重新选择电脑", palette.danger);
        }
        // Runs last so its status text, if any, replaces the connection message set above.
        applyCode(initialCode);
    }

    /** 填入外部传入的配对码；拿到完整 6 位且正等待配对时自动提交。 */
    private void applyCode(String code) {
        // Every call replaces the whole entry with the normalized code; an empty result leaves the
        // status untouched. For example, 4 normalized digits show "4 digits filled, please
        // complete 6".
        String normalized = entry.setCode(code);
        renderDigits();
        if (normalized.length() == 0) return;
        if (!entry.complete()) {
            setStatus("已填入 " + normalized.length() + " 位配对码，请补全 6 位",
                    palette.text);
            return;
        }
        if (maybeSubmit()) return;
        // maybeSubmit returned false because the state is not NEED_PAIR yet; onConnChanged sends
        // the code when that state arrives.
        setStatus("已读取配对码，正在连接…", palette.warning);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent() calls return this newer intent.
        setIntent(intent);
        if (intent == null) return;
        String h = intent.getStringExtra(EXTRA_HOST);
        int p = intent.getIntExtra(EXTRA_PORT, YtpClient.DEFAULT_PORT);
        String n = intent.getStringExtra(EXTRA_NAME);
        String code = intent.getStringExtra(EXTRA_CODE);
        if (h == null) h = "";
        if (n == null) n = "";
        // A changed name alone neither reconnects nor clears the digits; only a new host or port
        // does.
        boolean targetChanged = !h.equals(host) || p != port;
        host = h;
        port = p;
        serverName = n;
        updateTargetText();
        if (targetChanged) {
            SettingsStore.Device remembered = settings.findDevice(null, host, port);
            alreadyPaired = remembered != null && remembered.paired();
            // Digits typed for the previous computer are discarded before connecting to the new
            // one.
            entry.clear();
            renderDigits();
            conn.connect(host, port, serverName);
        }
        applyCode(code);
    }

    @Override protected void onDestroy() {
        // Detaches from the shared connection so it stops calling back into a destroyed activity.
        conn.removeObserver(this);
        super.onDestroy();
    }

    private View buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(palette.bg);
        // Stretches the column to at least the screen height when the content is shorter.
        scroll.setFillViewport(true);

        LinearLayout root = Ui.column(this);
        Ui.pad(this, root, 20, 16, 20, 24);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 顶部：页面名 + 目标设备
        root.addView(Ui.title(this, getString(R.string.page_pair), palette));
        targetText = Ui.body(this, "", palette);
        targetText.setTextColor(palette.textSecondary);
        targetText.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams tlp = Ui.lpm(this, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = Ui.dp(this, 8);
        root.addView(targetText, tlp);

        root.addView(Ui.space(this, 16));
        TextView hint = Ui.body(this, getString(R.string.pair_hint), palette);
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(hint);

        // 6 个数字位
        root.addView(Ui.space(this, 20));
        digitsRow = Ui.row(this);
        digitsRow.setGravity(Gravity.CENTER);
        root.addView(digitsRow);
        // digitsRow was null during earlier renderDigits calls, so the cells are first drawn here.
        renderDigits();

        // 配对状态
        root.addView(Ui.space(this, 16));
        statusText = Ui.body(this, "", palette);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        statusText.setContentDescription("配对状态");
        root.addView(statusText);

        // 数字键盘
        root.addView(Ui.space(this, 16));
        keypad = Ui.column(this);
        root.addView(keypad);
        buildKeypad();

        root.addView(Ui.space(this, 16));
        Button back = Ui.secondaryButton(this, palette, "返回选择电脑",
                "返回设备连接页", new View.OnClickListener() {
                    @Override public void onClick(View v) { finish(); }
                });
        root.addView(back, Ui.lpm(this, LinearLayout.LayoutParams.MATCH_PARENT, 56));
        return scroll;
    }

    private void buildKeypad() {
        // 3 行 3 列数字 + 第 4 行的"清空/0/退格"
        String[][] rows = {
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {"清空", "0", "⌫"},
        };
        for (String[] row : rows) {
            LinearLayout line = Ui.row(this);
            line.setGravity(Gravity.CENTER);
            // The visible label is also the key identity passed to onKey, which matches "⌫" and
            // "清空" by string, so renaming a label means changing onKey too.
            for (final String key : row) {
                String desc;
                if ("⌫".equals(key)) {
                    desc = "删除一位数字";
                } else if ("清空".equals(key)) {
                    desc = "清空已输入的数字";
                } else {
                    desc = "数字键 " + key;
                }
                Button b = Ui.primaryButton(this, palette, key, desc, new View.OnClickListener() {
                    @Override public void onClick(View v) { onKey(key); }
                });
                LinearLayout.LayoutParams lp = Ui.lpm(this, 92, 68);
                lp.leftMargin = Ui.dp(this, 6);
                lp.rightMargin = Ui.dp(this, 6);
                lp.bottomMargin = Ui.dp(this, 10);
                line.addView(b, lp);
            }
            keypad.addView(line);
        }
    }

    private void renderDigits() {
        if (digitsRow == null) return;
        // Rebuilds all CodeEntry.LENGTH cells from scratch on each call. For example, with "123"
        // entered, cells 1–3 show digits with a primary border and cells 4–6 show a dash with a
        // divider border.
        digitsRow.removeAllViews();
        for (int i = 0; i < CodeEntry.LENGTH; i++) {
            TextView t = new TextView(this);
            boolean filled = i < entry.length();
            t.setText(filled ? String.valueOf(entry.value().charAt(i)) : "—");
            t.setTextSize(24);
            t.setGravity(Gravity.CENTER);
            t.setTextColor(filled ? palette.text : palette.textSecondary);
            t.setBackground(Ui.roundedStroke(this, palette.surface,
                    filled ? palette.primary : palette.divider, 14, 1.5f));
            t.setContentDescription("第 " + (i + 1) + " 位" + (filled ? "已输入" : "未输入"));
            LinearLayout.LayoutParams lp = Ui.lpm(this, 44, 56);
            lp.leftMargin = Ui.dp(this, 3);
            lp.rightMargin = Ui.dp(this, 3);
            digitsRow.addView(t, lp);
        }
    }

    // ---- 配对交互 ----

    private void onKey(final String key) {
        if (entry.isSubmitted()) return; // 已提交，等配对结果，不接受新的编辑
        if ("⌫".equals(key)) {
            entry.backspace();
        } else if ("清空".equals(key)) {
            entry.clear();
        } else if (entry.append(key)) {
            // Vibrates only when append reports that the digit was accepted.
            conn.vibrateTick();
        }
        renderDigits();
        // Typing the last digit submits at once if pairing is awaited; otherwise the full code
        // waits for NEED_PAIR.
        if (entry.complete()) maybeSubmit();
    }

    /** 能提交就提交（返回 true）。码在连接完成前就填完时返回 false，等 NEED_PAIR 再提交。 */
    private boolean maybeSubmit() {
        if (!entry.complete() || entry.isSubmitted()) return false;
        if (conn.getState() != YtpClient.State.NEED_PAIR) return false;
        submitCode();
        return true;
    }

    private void submitCode() {
        if (entry.isSubmitted() || !entry.complete()) return;
        // Marked before sending so repeated triggers (keys, further callbacks) never send the same
        // code twice.
        entry.markSubmitted();
        setStatus("正在配对…", palette.warning);
        conn.pair(entry.value());
    }

    private void setStatus(String text, int color) {
        if (statusText == null) return;
        statusText.setText(text);
        statusText.setTextColor(color);
    }

    private void updateTargetText() {
        if (targetText == null) return;
        // Falls back to the host when no name is known; Bluetooth shows the channel instead of
        // host:port.
        String name = serverName.length() > 0 ? serverName : host;
        if ("蓝牙".equals(channelName)) {
            targetText.setText(name + "\n当前通道：蓝牙");
        } else {
            targetText.setText(name + "\n" + host + ":" + port);
        }
    }

    // ---- Conn.Observer ----

    @Override public void onConnChanged() {
        // Callbacks can still arrive while the activity is closing after goMain; they are ignored
        // then.
        if (isFinishing()) return;
        YtpClient.State s = conn.getState();
        switch (s) {
            case CONNECTING:
                setStatus("正在连接 " + host + ":" + port + " …", palette.warning);
                break;
            case HANDSHAKING:
                setStatus("已连接，正在握手…", palette.warning);
                break;
            case AUTHENTICATING:
                setStatus(alreadyPaired ? "正在认证已保存的设备…" : "正在配对…",
                        palette.warning);
                break;
            case NEED_PAIR:
                // 已提交过的码不再自动重发：清空后由用户重新输入
                if (entry.isSubmitted()) { entry.clear(); renderDigits(); }
                // 如果码已经填好了，自动提交
                if (entry.complete()) submitCode();
                else setStatus("请输入电脑上显示的 6 位配对码", palette.text);
                break;
            case ACTIVE:
                setStatus(getString(R.string.pair_ok), palette.success);
                // Takes the name the server reports once active, so the target line matches it
                // before leaving.
                if (!serverName.equals(conn.getServerName())) {
                    serverName = conn.getServerName();
                    updateTargetText();
                }
                goMain();
                break;
            case RECONNECTING:
                setStatus(getString(R.string.state_lost), palette.warning);
                break;
            case CLOSED:
                // Uses the connection's last error, or a hint to check the computer service when
                // none is recorded.
                setStatus("连接失败：" + (conn.getLastError() != null
                        ? conn.getLastError() : "请确认电脑端服务已启动"), palette.danger);
                break;
            default:
                break;
        }
        // Checked after every state message and overrides it: while not active, an auth error
        // replaces the status and clears the digits.
        String authError = conn.getLastAuthError();
        if (authError != null && !conn.isActive()) {
            setStatus(authError, palette.danger);
            entry.clear();
            renderDigits();
        }
    }

    @Override public void onServerMessage(Map<String, Object> msg) {}
    @Override public void onLatency(long ms) {}

    private void goMain() {
        Intent main = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the top, clearing activities above it; finish() also
        // closes this screen.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);
        finish();
    }

}
