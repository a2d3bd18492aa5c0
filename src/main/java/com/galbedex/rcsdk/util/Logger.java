/*
 * Writes SDK log messages to logcat under the single tag RCSDK, gated first by
 * SdkState.INSTANCE.isDebugEnabled() and then by the per-instance minimum level. Instances are
 * cached by name in getLogger, while getDefault keeps a separate, lazily created instance with an
 * empty name; both methods are synchronized. The message methods prefix the text with the caller
 * position from callerLocation and cut it with splitChunks before printing. debugAndPersist also
 * hands the message to FileLogger, so it can run even while debug output is off.
 */
package com.galbedex.rcsdk.util;

import android.util.Log;

import com.galbedex.rcsdk.async.FileLogger;
import com.galbedex.rcsdk.async.SdkState;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * SDK 内部统一日志入口。
 * <p>
 * logcat 输出由 {@link SdkState#isDebugEnabled()} 与 level 共同门控；
 * 文件日志开启时，debugAndPersist 的内容同时交给 {@link FileLogger} 写入。
 */
public class Logger {
    public static final String DEFAULT_PREFIX = "";
    public static Logger instance = null;

    /** Debug Log —— 公共唯一 tag */
    public static final String TAG = "RCSDK";

    /**
     * Shared across threads: Hashtable locks each call, and getLogger adds class-level locking so
     * each name is created only once.
     */
    public static Hashtable<String, Logger> loggers = new Hashtable<String, Logger>();

    /** 最低输出级别（android.util.Log 的级别常量） */
    public int level = Log.VERBOSE;

    public String name;
    public Logger(String name) {
        this.name = name;
    }

    /** 按名称获取（不存在则创建并缓存） */
    public static synchronized Logger getLogger(String name) {
        Logger log = loggers.get(name);
        if (log == null) {
            log = new Logger(name);
            loggers.put(name, log);
        }
        return log;
    }

    public final String callerLocation() {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();

        if (sts == null) {
            return null;
        }

        // Skips native frames, Thread frames such as getStackTrace itself, and frames of this
        // logger's class, so the first remaining frame is the code that called the logger; returns
        // null if none remains.
        for (StackTraceElement st : sts) {
            if (st.isNativeMethod()) {
                continue;
            }

            if (st.getClassName().equals(Thread.class.getName())) {
                continue;
            }

            if (st.getClassName().equals(this.getClass().getName())) {
                continue;
            }

            // Produces text shaped like name[ thread: File.java:42 method ].
            return name + "[ " + Thread.currentThread().getName() + ": " + st.getFileName() + ":"
                    + st.getLineNumber() + " " + st.getMethodName() + " ]";
        }

        return null;
    }

    /** info 级别。 */
    public void info(Object msg) {
        if (!SdkState.INSTANCE.isDebugEnabled()) return;
        if (level > Log.INFO) return;
        String callerLocation = callerLocation();
        String message = callerLocation != null ? callerLocation + " - " + msg : msg.toString();
        for (String line : splitChunks(message)) {
            Log.i(TAG, line);
        }
    }

    /**
     * debug 级别，并写入文件日志。
     * <p>
     * 即使 DEBUG 标志关闭，若文件日志已开启，仍将内容写入文件。
     */
    public void debugAndPersist(Object msg) {
        // Returns only when both file logging and debug output are off.
        if (!FileLogger.getInstance().isEnabled() && !SdkState.INSTANCE.isDebugEnabled()) return;

        // 无论是否开启 debug，文件日志至少记录调用位置与内容
        String callerLocation = callerLocation();
        String message = callerLocation != null ? callerLocation + " - " + msg : msg.toString();

        // Logcat gets the text only while debug is on, and this method never checks the level
        // field.
        if (SdkState.INSTANCE.isDebugEnabled()) {
            String output = message;
            for (String line : splitChunks(output)) {
                Log.d(TAG, line);
            }
        }

        // Reached whenever either switch is on, so the file path receives the message even while
        // debug is off.
        FileLogger.getInstance().write(message);
    }

    public void verbose(Object msg) {
        if (!SdkState.INSTANCE.isDebugEnabled()) return;
        if (level > Log.VERBOSE) return;
        String callerLocation = callerLocation();
        String message = callerLocation != null ? callerLocation + " - " + msg : msg.toString();
        for (String line : splitChunks(message)) {
            Log.v(TAG, line);
        }
    }

    public void warn(Object msg) {
        if (!SdkState.INSTANCE.isDebugEnabled()) return;
        if (level > Log.WARN) return;
        String callerLocation = callerLocation();
        String message = callerLocation != null ? callerLocation + " - " + msg : msg.toString();
        for (String line : splitChunks(message)) {
            Log.w(TAG, line);
        }
    }

    public static synchronized Logger getDefault() {
        if (instance == null) {
            instance = new Logger(DEFAULT_PREFIX);
        }
        return instance;
    }

    public void error(Object msg) {
        if (!SdkState.INSTANCE.isDebugEnabled()) return;
        if (level > Log.ERROR) return;
        String callerLocation = callerLocation();
        String message = callerLocation != null ? callerLocation + " - " + msg : msg.toString();
        for (String line : splitChunks(message)) {
            Log.e(TAG, line);
        }
    }

    public void debug(Object msg) {
        if (!SdkState.INSTANCE.isDebugEnabled()) return;
        if (level > Log.DEBUG) return;
        String callerLocation = callerLocation();
        String message = callerLocation != null ? callerLocation + " - " + msg : msg.toString();
        for (String line : splitChunks(message)) {
            Log.d(TAG, line);
        }
    }

    public void errorException(Exception e) {
        if (!SdkState.INSTANCE.isDebugEnabled()) return;
        if (level > Log.ERROR) return;
        // Passes the exception to Log.e, which prints its stack trace; no caller position is
        // added.
        Log.e(TAG, "error", e);
    }

    public void errorWithStack(String msg, Throwable stack) {
        // Gated only by the debug flag; the level field is not consulted.
        if (!SdkState.INSTANCE.isDebugEnabled()) return;
        String callerLocation = callerLocation();
        Log.e(TAG,
                "{Thread:" + Thread.currentThread().getName() + "}[" + name +
                        callerLocation + ":] " + msg + "\n", stack);
    }

    /** 工具：长字符串切片，使 logcat 不被截断 */
    public static List<String> splitChunks(String s) {
        List<String> chunks = new ArrayList<>();
        int CHUNK_SIZE = 3072;
        // Input is trimmed first, so blank text yields an empty list and nothing is logged; 7000
        // characters give pieces of 3072, 3072 and 856.
        String trimmed = s.trim();
        for (int i = 0; i < trimmed.length(); i += CHUNK_SIZE) {
            chunks.add(trimmed.length() <= i + CHUNK_SIZE
                    ? trimmed.substring(i)
                    : trimmed.substring(i, i + CHUNK_SIZE));
        }
        return chunks;
    }
}
