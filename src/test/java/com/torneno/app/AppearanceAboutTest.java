/*
 * Drives the appearance and about screens under Robolectric and checks that each control writes
 * the shared app settings and has a visible effect. Theme is checked on a newly built activity by
 * reading the background of the content view's first child. Haptics and speech are checked through
 * the vibrator and text-to-speech shadows.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;

import com.torneno.app.ui.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Appearance (theme, haptics, voice announcements) and the About page with its licence dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceAboutTest {

    /**
     * Reads the colour of the activity's root layout. It assumes the content view's first child
     * has a plain ColorDrawable background, so the cast throws if that child is painted with any
     * other drawable.
     */
    private static int background(AppearanceActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void themeHapticsAndVoiceSwitches() {
        AppearanceActivity a = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        Views.withText(a, "跟随系统 ●");
        Views.click(a, "深色");
        assertEquals("dark", Harness.app().settings.theme);
        // A second activity is built after the click, and its background and marked label must
        // show the dark theme.
        AppearanceActivity dark = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        assertEquals(Theme.DARK.bg, background(dark));
        Views.withText(dark, "深色 ●");

        Views.click(dark, "按钮震动");
        assertFalse(Harness.app().settings.haptics);
        // The second click turns haptics back on, and the vibrator shadow's last recorded duration
        // is then expected to be 10 ms.
        Views.click(dark, "按钮震动");
        assertTrue(Harness.app().settings.haptics);
        Vibrator vibrator = (Vibrator) Harness.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(10, shadowOf(vibrator).getMilliseconds());

        // The speech engine is made ready before the switch is clicked, so the confirmation phrase
        // can appear as the shadow's last spoken text.
        TextToSpeech tts = Harness.readySpeech();
        Views.click(dark, "盲操时播报动作");
        assertTrue(Harness.app().settings.tts);
        assertEquals("语音播报已开启", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void aboutPageAndLicenceDialog() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Views.withText(a, "版本 1.0.0（1.0.0 / build 1）");
        Views.withText(a, "1. 快进/快退/全屏依赖当前播放器的快捷键");
        Views.click(a, "开源说明");
        // The licence text is in an AlertDialog, so it is searched under the latest dialog's decor
        // view rather than the activity's.
        Views.withText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "本项目为自研代码");
    }
}
