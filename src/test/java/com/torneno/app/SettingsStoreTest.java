/*
 * Checks SettingsStore's persistence by writing through one instance and reading through a fresh
 * one over the same PrefsKV storage. It covers a full round trip of settings, a device and a panel
 * button, a migration that turns naturalScroll back on without losing the device, and a damaged
 * stored JSON that yields defaults.
 */
package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.app.core.ActionCatalog;
import com.torneno.app.data.PrefsKV;
import com.torneno.app.data.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    /**
     * Each call builds a new store over the app's preferences, so whatever it reads back must have
     * come from storage, not from a previous object.
     */
    private static SettingsStore fresh() {
        return new SettingsStore(new PrefsKV(Harness.app()));
    }

    @Test
    public void settingsDevicesAndPanelAreReadBackByANewStore() {
        SettingsStore s = fresh();
        s.theme = "dark";
        s.sensitivity = 1.5f;
        s.remoteDirectionMode = "volume";
        s.setGestureAction(ActionCatalog.G_TAP, "key:ctrl+s");
        s.upsertDevice("srv1", "书房电脑", "10.0.0.5", 9000, "abc");
        s.panel.add(new ActionCatalog.Button("b_x", "我的截图", "screenshot", ""));
        s.save();

        SettingsStore back = fresh();
        // The clientId must match, so it is persisted rather than made anew by each store.
        assertEquals(s.clientId, back.clientId);
        assertEquals("dark", back.theme);
        assertEquals(1.5f, back.sensitivity, 0.0001f);
        assertEquals("volume", back.remoteDirectionMode);
        assertEquals("key:ctrl+s", back.gestureAction(ActionCatalog.G_TAP));
        // The device is looked up by its server id alone; the host and port arguments are null and
        // 0.
        SettingsStore.Device d = back.findDevice("srv1", null, 0);
        assertEquals("书房电脑", d.name);
        assertEquals(9000, d.port);
        assertEquals("abc", d.token);
        ActionCatalog.Button last = back.panel.get(back.panel.size() - 1);
        assertEquals("我的截图", last.label);
        assertEquals("screenshot", last.actionId);
    }

    @Test
    public void naturalScrollMigrationKeepsTheRestOfTheBlob() {
        SettingsStore s = fresh();
        s.naturalScroll = false;  // stored without the user-set flag
        // Nothing calls save here, yet the device reads back below, so upsertDevice itself writes
        // the stored blob, with naturalScroll false in it.
        s.upsertDevice("srv1", "书房电脑", "10.0.0.5", 9000, "abc");

        // Reading the blob brings naturalScroll back to true, and the second store shows the
        // device token survived beside it.
        assertTrue(fresh().naturalScroll);
        SettingsStore back = fresh();
        assertEquals("abc", back.findDevice("srv1", null, 0).token);
        assertTrue(back.naturalScroll);
    }

    @Test
    public void corruptBlobFallsBackToDefaults() {
        SettingsStore s = fresh();
        s.theme = "dark";
        s.save();
        // The stored text is cut off after its first field, leaving JSON with no closing brace;
        // the file and key names must match the ones the store reads.
        Harness.app().getSharedPreferences("ytp_settings", 0).edit()
                .putString("ytp.settings.v1", "{\"theme\":\"dark\",").commit();

        SettingsStore back = fresh();
        // The theme is "system" although the broken text holds "dark", so nothing from a partly
        // read blob is kept.
        assertEquals("system", back.theme);
        assertEquals(ActionCatalog.defaultPanel().size(), back.panel.size());
        // A 32-character client id is still present.
        assertEquals(32, back.clientId.length());
        assertTrue(back.devices.isEmpty());
        assertFalse(back.tts);
    }
}
