package com.torneno.app.data;

/**
 * 窄口的键值存储接口。
 *
 * 设置层（SettingsStore）只依赖它，不直接依赖 {@link android.content.SharedPreferences}。
 */
public interface KV {

    /** 读取；无该键时返回 {@code def}。 */
    String get(String key, String def);

    /** 写入。 */
    void put(String key, String value);

    /** 删除键。 */
    void remove(String key);
}
