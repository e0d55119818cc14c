/*
 * Holds process-wide state. On start it stores itself in a static field and turns on StrictMode
 * logging for debuggable builds. It then creates the settings store and the connection manager
 * that receives it. Other components reach both through App.get.
 */
package com.torneno.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.StrictMode;

import com.torneno.app.data.PrefsKV;
import com.torneno.app.data.SettingsStore;

/** 全局单例：连接管理器 + 偏好。 */
public class App extends Application {
    private static App instance;
    public Conn conn;
    public SettingsStore settings;

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        // StrictMode 只在可调试包开启；不可调试的包不启用。
        enableStrictModeIfDebuggable();
        // Settings are built first because Conn's constructor takes them.
        settings = new SettingsStore(new PrefsKV(this));
        conn = new Conn(this, settings);
    }

    private void enableStrictModeIfDebuggable() {
        if (!isDebuggable()) return;
        try {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectNetwork().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedClosableObjects().penaltyLog().build());
        } catch (Throwable ignore) { /* 忽略 */ }
    }

    /** Whether this is a debuggable build (StrictMode and the plaintext dev mode depend on it). */
    public boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns the stored instance once set. Otherwise it casts the context's application context,
     * and returns null for a null context or a non-App application.
     */
    public static App get(Context ctx) {
        if (instance != null) return instance;
        if (ctx == null) return null;
        Context a = ctx.getApplicationContext();
        return (a instanceof App) ? (App) a : null;
    }
}
