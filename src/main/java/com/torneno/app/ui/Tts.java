/*
 * Keeps one shared TextToSpeech engine in static fields, created on the first speak() call; text
 * is dropped until onInit reports success, and shutdown() stops and discards the engine so a later
 * speak() builds a new one.
 */
package com.torneno.app.ui;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 轻量 TextToSpeech 封装。
 *
 * TextToSpeech 是异步的：引擎在构造后初始化，首次 onInit 之前调用
 * speak() 的内容会丢失。全程只 new 一个实例，
 * 所有 speak() 调用共用这个单例。
 */
public final class Tts {

    private Tts() {}

    private static TextToSpeech engine;
    private static boolean available;
    private static boolean initializing;

    /** 确保引擎已创建（初始化异步完成）。 */
    private static void ensure(Context ctx) {
        // While an engine exists or its initialization is still pending, no second engine is
        // created.
        if (engine != null || initializing) return;
        initializing = true;
        try {
            // The application context is passed, so the engine never keeps an Activity alive.
            engine = new TextToSpeech(ctx.getApplicationContext(),
                    new TextToSpeech.OnInitListener() {
                        @Override public void onInit(int status) {
                            // Any status other than SUCCESS leaves speech disabled until shutdown
                            // allows a new attempt.
                            available = (status == TextToSpeech.SUCCESS);
                            if (available && engine != null) {
                                try {
                                    engine.setLanguage(Locale.SIMPLIFIED_CHINESE);
                                } catch (RuntimeException ignored) {}
                            }
                            initializing = false;
                        }
                    });
        } catch (RuntimeException e) {
            initializing = false;
            available = false;
        }
    }

    /** 朗读 `text`。首次调用会触发延迟初始化
     *  （在引擎就绪前该调用丢失）。安全包装——绝不抛出。 */
    public static void speak(Context ctx, String text) {
        if (ctx == null || text == null || text.length() == 0) return;
        try {
            ensure(ctx);
            if (engine != null && available) {
                // QUEUE_FLUSH cuts off any speech in progress, so only the latest text is heard.
                engine.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } catch (RuntimeException ignored) {
            // 朗读失败不能让调用方崩溃。
        }
    }

    /** 停止并释放引擎。 */
    public static void shutdown() {
        try {
            if (engine != null) {
                engine.stop();
                engine.shutdown();
            }
        } catch (RuntimeException ignored) {}
        engine = null;
        available = false;
        initializing = false;  // an engine shut down before onInit must not block the next one
    }
}
