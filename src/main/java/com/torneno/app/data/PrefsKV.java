/*
 * Keeps every KV string in one private SharedPreferences file, so a key that holds a non-string
 * value is removed and then reads as the default.
 */
package com.torneno.app.data;

import android.content.Context;
import android.content.SharedPreferences;

/** {@link KV} 的生产实现：底层是 SharedPreferences。所有写入用 commit() 同步落盘。 */
public final class PrefsKV implements KV {

    private final SharedPreferences sp;

    public PrefsKV(Context context) {
        // Uses the application context so that holding the preferences does not keep the caller's
        // context alive.
        this.sp = context.getApplicationContext()
                .getSharedPreferences("ytp_settings", Context.MODE_PRIVATE);
    }

    @Override
    public String get(String key, String def) {
        try {
            return sp.getString(key, def);
        } catch (ClassCastException ignored) {
            // 该键存在但类型不是字符串。删除它，
            // 以便下次 put() 能写入类型正确的值，而不是每次调用都抛异常。
            sp.edit().remove(key).commit();
            return def;
        }
    }

    @Override
    public void put(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    @Override
    public void remove(String key) {
        sp.edit().remove(key).commit();
    }
}
