/*
 * Starts the launcher activity that the manifest names and checks that the application object is
 * App. It then checks that the welcome text shows, that 开始连接 starts ConnectActivity and that 使用说明
 * opens a dialog showing the first help step.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void launcherActivityShowsWelcomeStartsConnectAndHelp() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torneno.app");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        Views.withText(a, "用手机遥控电脑");
        Views.click(a, "开始连接");
        // Robolectric records started intents instead of launching them; getNextStartedActivity
        // takes the next one recorded.
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Views.click(a, "使用说明");
        // The dialog most recently shown is taken as the help dialog.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        Views.withText(help.getWindow().getDecorView(), "1. 在电脑上运行");
    }
}
