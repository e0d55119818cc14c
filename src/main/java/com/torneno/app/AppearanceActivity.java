/*
 * Builds a settings screen for theme, haptics and spoken feedback, writing each choice to App's
 * shared SettingsStore and saving it at once. A theme button saves its key and recreates the
 * activity, so onCreate runs again with the new theme and the current-theme marker. In each toggle
 * row only the row is clickable. A tap flips the stored flag and calls setChecked on a Switch that
 * cannot be clicked. The Switch's listener then saves and gives feedback: a vibration tick or a
 * spoken message.
 */
package com.torneno.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.torneno.app.data.SettingsStore;
import com.torneno.app.ui.Theme;
import com.torneno.app.ui.Tts;
import com.torneno.app.ui.Ui;

/** 外观设置：浅色/深色/系统、触觉反馈、语音播报开关。 */
public class AppearanceActivity extends Activity {

    /**
     * The shared settings object from App; every listener below changes one of its fields and
     * calls save.
     */
    private SettingsStore settings;
    private Theme.Palette palette;
    private App app;
    private LinearLayout content;

    @Override protected void onCreate(Bundle b) {
        Theme.apply(this);
        super.onCreate(b);
        app = App.get(this);
        settings = app.settings;
        palette = Theme.palette(this);
        setContentView(buildUi());
    }

    private View buildUi() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(palette.bg);

        LinearLayout header = Ui.row(this);
        Ui.pad(this, header, 8, 12, 16, 12);
        View back = Ui.secondaryButton(this, palette, "←", "返回主界面",
            new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        header.addView(back, Ui.lpm(this, 56, 56));
        TextView title = Ui.title(this, getString(R.string.page_appearance), palette);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tLp.leftMargin = Ui.dp(this, 8);
        header.addView(title, tLp);
        root.addView(header);

        ScrollView sv = new ScrollView(this);
        content = Ui.column(this);
        Ui.pad(this, content, 16, 0, 16, 24);
        sv.addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(sv, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        content.addView(Ui.title(this, "主题", palette));
        content.addView(Ui.space(this, 8));
        content.addView(themeButtons());

        content.addView(Ui.space(this, 20));
        content.addView(Ui.title(this, "触觉反馈", palette));
        content.addView(Ui.space(this, 8));
        LinearLayout hapCard = Ui.card(this, palette);
        // 整行可点，Switch 仅作状态展示
        final LinearLayout hr = Ui.row(this);
        LinearLayout hl = Ui.column(this);
        hl.addView(Ui.body(this, "按钮震动", palette));
        hl.addView(Ui.caption(this, "关闭后仍保留视觉状态与文字提示", palette));
        hr.addView(hl, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final Switch hapS = new Switch(this);
        hapS.setChecked(settings.haptics);
        hapS.setContentDescription("触觉反馈开关，当前" + (settings.haptics ? "开启" : "关闭"));
        // Fires on each change of checked state, including setChecked from the row. It stores the
        // value, refreshes the spoken description and ticks only when switching on.
        hapS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton v, boolean checked) {
                settings.haptics = checked; settings.save();
                v.setContentDescription("触觉反馈开关，当前" + (checked ? "开启" : "关闭"));
                if (checked) app.conn.vibrateTick();
            }
        });
        hr.addView(hapS);
        // With the switch not clickable or focusable, touches and accessibility focus go to the
        // row, so the row's listener is the single way to toggle.
        hapS.setClickable(false); hapS.setFocusable(false);
        hr.setClickable(true); hr.setFocusable(true);
        // Keeps the row at least the shared minimum touch size even when its text is short.
        hr.setMinimumHeight(Ui.dp(this, Ui.MIN_TOUCH_DP));
        hr.setContentDescription("触觉反馈开关，当前" + (settings.haptics ? "开启" : "关闭") + "，点击切换");
        hr.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Flips the stored flag, which always matches the switch because only this row
                // changes it. For example haptics true gives nv false, setChecked(false) runs the
                // listener, and the save below stores the same value again.
                boolean nv = !settings.haptics;
                hapS.setChecked(nv);
                settings.haptics = nv; settings.save();
                hapS.setContentDescription("触觉反馈开关，当前" + (nv ? "开启" : "关闭"));
                hr.setContentDescription("触觉反馈开关，当前" + (nv ? "开启" : "关闭") + "，点击切换");
                // setChecked above has already run the switch's listener, which ticks.
            }
        });
        hapCard.addView(hr);
        content.addView(hapCard);

        content.addView(Ui.space(this, 20));
        content.addView(Ui.title(this, "语音播报", palette));
        content.addView(Ui.space(this, 8));
        LinearLayout ttsCard = Ui.card(this, palette);
        final LinearLayout ttr = Ui.row(this);
        LinearLayout ttl = Ui.column(this);
        ttl.addView(Ui.body(this, "盲操时播报动作", palette));
        ttl.addView(Ui.caption(this, "断线与重连成功一定会播报；本机无 TTS 引擎时会静默跳过", palette));
        ttr.addView(ttl, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final Switch ttsS = new Switch(this);
        ttsS.setChecked(settings.tts);
        ttsS.setContentDescription("语音播报开关，当前" + (settings.tts ? "开启" : "关闭"));
        // Announces the new state through Tts.speak on every change, whether turning speech on or
        // off.
        ttsS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton v, boolean checked) {
                settings.tts = checked; settings.save();
                v.setContentDescription("语音播报开关，当前" + (checked ? "开启" : "关闭"));
                Tts.speak(AppearanceActivity.this, checked ? "语音播报已开启" : "语音播报已关闭");
            }
        });
        ttr.addView(ttsS);
        ttsS.setClickable(false); ttsS.setFocusable(false);
        ttr.setClickable(true); ttr.setFocusable(true);
        ttr.setMinimumHeight(Ui.dp(this, Ui.MIN_TOUCH_DP));
        ttr.setContentDescription("语音播报开关，当前" + (settings.tts ? "开启" : "关闭") + "，点击切换");
        ttr.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Same flow as the haptics row: nv is the negated stored flag, setChecked(nv)
                // triggers the listener above, then the flag is saved once more.
                boolean nv = !settings.tts;
                ttsS.setChecked(nv);
                settings.tts = nv; settings.save();
                ttsS.setContentDescription("语音播报开关，当前" + (nv ? "开启" : "关闭"));
                ttr.setContentDescription("语音播报开关，当前" + (nv ? "开启" : "关闭") + "，点击切换");
                // setChecked above has already run the switch's listener, which speaks.
            }
        });
        ttsCard.addView(ttr);
        content.addView(ttsCard);

        content.addView(Ui.space(this, 20));
        content.addView(Ui.caption(this, "提示：深色模式已按 DESIGN 要求保证正文对比度 ≥ 4.5:1。", palette));
        return root;
    }

    /**
     * Builds one equal-width button per theme key. The button whose key equals settings.theme gets
     * a dot, primary text and the container background. If the stored theme matches no key, no
     * button is marked.
     */
    private View themeButtons() {
        LinearLayout card = Ui.card(this, palette);
        final String[] keys = {"light", "dark", "system"};
        final String[] labels = {"浅色", "深色", "跟随系统"};
        LinearLayout row = Ui.row(this);
        for (int i = 0; i < keys.length; i++) {
            // Final copies, so each click listener keeps its own key and label.
            final String k = keys[i];
            final String lbl = labels[i];
            boolean cur = k.equals(settings.theme);
            Button bt = new Button(this);
            bt.setText(lbl + (cur ? " ●" : ""));
            bt.setTextSize(15); bt.setAllCaps(false);
            bt.setTextColor(cur ? palette.primary : palette.text);
            bt.setBackground(Ui.pressedBg(this,
                cur ? palette.primaryContainer : palette.surfaceAlt,
                Theme.alpha(palette.primary, 0.2f), 18));
            bt.setContentDescription("主题：" + lbl + (cur ? "（当前）" : ""));
            bt.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Saving before recreate matters: the rebuilt activity reads settings.theme to
                    // apply the theme and to mark the current button.
                    settings.theme = k; settings.save();
                    // 立即重建当前 Activity 以应用新主题
                    recreate();
                }
            });
            // Width 0 with weight 1 and 4 dp side margins splits the row evenly among the three
            // buttons.
            LinearLayout.LayoutParams bl = Ui.lpm(this, 0, 56);
            bl.weight = 1; bl.leftMargin = Ui.dp(this, 4); bl.rightMargin = Ui.dp(this, 4);
            row.addView(bt, bl);
        }
        card.addView(row);
        return card;
    }
}
