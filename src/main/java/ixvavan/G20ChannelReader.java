package ixvavan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galbedex.rcsdk.KeyManager;
import com.galbedex.rcsdk.RCSDKManager;
import com.galbedex.rcsdk.SDKManagerCallBack;
import com.galbedex.rcsdk.common.DeviceType;
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith;
import com.galbedex.rcsdk.common.callback.KeyListener;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.key.AirLinkKey;
import com.galbedex.rcsdk.key.RemoteControllerKey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * G20ChannelReader — reads the RC channels and the link signal quality
 * through the Galbedex RC SDK and forwards them to native code.
 *
 * On H16 devices a listener on KeyH16Channels is used; on any other device
 * (or if registering fails) KeyChannels is polled with chained get() calls.
 */
public class G20ChannelReader {
    private static final String TAG = "G20ChannelReader";

    /**
     * Holds the application context, so this static field does not keep an activity alive.
     */
    private static Context sContext;
    private static Handler sMainHandler;

    /**
     * Volatile because SDK callbacks and posted runnables read these flags without holding the
     * class lock.
     */
    private static volatile boolean sStarted = false;
    private static volatile boolean sSdkInitialised = false;
    private static volatile boolean sRcConnected = false;

    /**
     * parseQualityString only returns 0..100, so -1 guarantees the first reading differs and is
     * forwarded.
     */
    private static volatile int sLastSignalQuality = -1;
    private static Runnable sSignalPollRunnable = null;

    /**
     * A single shared instance, so cancelListen in registerListener and stop removes exactly the
     * listener that was added.
     */
    private static final KeyListener<int[]> sListener = new KeyListener<int[]>() {
        @Override
        public void onValueChange(int[] oldValue, int[] newValue) {
            if (newValue == null) return;
            try {
                nativeOnChannelsChanged(newValue);
            } catch (Throwable t) {
                Log.e(TAG, "nativeOnChannelsChanged threw: " + t);
            }
        }
    };

    /**
     * RawSignalQuality llega como STRING. Se toma el primer numero: si es
     * negativo se trata como RSSI y se mapea linealmente a 0-100
     * (-30 o mejor = 100, -100 o peor = 0); si es positivo se recorta a
     * 0..100. Si no parsea, devuelve 0.
     */
    private static int parseQualityString(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            Matcher m = Pattern.compile("-?\\d+").matcher(s);
            if (!m.find()) return 0;
            int v = Integer.parseInt(m.group());
            if (v < 0) {
                if (v >= -30)  return 100;
                if (v <= -100) return 0;
                // Only the first integer counts. "RSSI -72 dBm" gives (28*100)/70 = 40, -65 gives
                // 50, and -31 gives 98 after integer division.
                return ((v + 100) * 100) / 70;
            } else {
                if (v < 0)   return 0;
                if (v > 100) return 100;
                return v;
            }
        } catch (Throwable t) { return 0; }
    }

    /**
     * Must run before start(). Without a context, ensureSdk returns without setting
     * sSdkInitialised, so a later start() retries.
     */
    public static void init(Context ctx) {
        sMainHandler = new Handler(Looper.getMainLooper());
        sContext = ctx.getApplicationContext();
        Log.i(TAG, "init done");
    }

    /**
     * Synchronized and flag-guarded so initSDK and connectToRC are issued once. If either throws,
     * the flag stays false and the next start() tries again.
     */
    private static synchronized void ensureSdk() {
        if (sSdkInitialised) return;
        if (sContext == null) {
            Log.w(TAG, "ensureSdk: no context yet — call init() first");
            return;
        }
        try {
            RCSDKManager.INSTANCE.initSDK(sContext, new SDKManagerCallBack() {
                @Override public void onRcConnected() {
                    sRcConnected = true;
                    Log.i(TAG, "RC connected");
                    // Connection may arrive after start() already fell back to polling. A second
                    // startPolling is ignored because sPollRunnable is already set.
                    if (sStarted) registerListener();
                }
                @Override public void onRcConnectFail(SkyException e) {
                    sRcConnected = false;
                    Log.w(TAG, "RC connect fail: " + e);
                }
                @Override public void onRcDisconnect() {
                    sRcConnected = false;
                    Log.w(TAG, "RC disconnected");
                }
            });

            // Forzar callbacks del SDK en el hilo main.
            RCSDKManager.INSTANCE.setMainThreadCallBack(true);

            RCSDKManager.INSTANCE.connectToRC();
            sSdkInitialised = true;
            Log.i(TAG, "SDK init + connectToRC issued");
        } catch (Throwable t) {
            Log.e(TAG, "ensureSdk failed: " + t);
        }
    }

    private static void registerListener() {
        try {
            DeviceType dt = RCSDKManager.INSTANCE.getDeviceType();
            Log.i(TAG, "deviceType = " + dt);
            if (dt == DeviceType.H16) {
                // H16: ruta del listener nativo en KeyH16Channels.
                KeyManager.INSTANCE.cancelListen(sListener);
                KeyManager.INSTANCE.listen(
                    RemoteControllerKey.INSTANCE.getKeyH16Channels(),
                    sListener);
                Log.i(TAG, "listener registered on KeyH16Channels (H16 path)");
            } else {
                // G20 / fallback: get() encadenado sobre KeyChannels.
                Log.i(TAG, "non-H16 device — using poll mode for KeyChannels");
                startPolling();
            }
        } catch (Throwable t) {
            Log.e(TAG, "registerListener failed, falling back to poll: " + t);
            startPolling();
        }
    }

    // Poll mode for devices where deviceType != H16. Uses KeyChannels with a
    // chained get(): 5 ms after a success, 33 ms after a failure.
    private static Runnable sPollRunnable = null;
    private static void startPolling() {
        // Keeps a single poll chain. stop() clears the field so a later start can begin a fresh
        // one.
        if (sPollRunnable != null) return;
        if (sMainHandler == null) sMainHandler = new Handler(Looper.getMainLooper());
        sPollRunnable = new Runnable() {
            @Override public void run() {
                if (!sStarted) return;
                final Runnable self = this;
                try {
                    // The next poll is posted only from this callback, so at most one get() is
                    // outstanding and the rate follows the SDK's response time.
                    KeyManager.INSTANCE.get(
                        RemoteControllerKey.INSTANCE.getKeyChannels(),
                        new CompletionCallbackWith<int[]>() {
                            @Override public void onSuccess(int[] value) {
                                if (value != null) {
                                    try { nativeOnChannelsChanged(value); }
                                    catch (Throwable ignored) {}
                                }
                                // Chain next poll: 5 ms tras exito, 33 ms tras fallo.
                                if (sStarted && sMainHandler != null && sPollRunnable == self) {
                                    // Reposts only while this chain is current. After stop(), or
                                    // once a newer chain replaced it, a late callback posts nothing.
                                    sMainHandler.postDelayed(self, 5);
                                }
                            }
                            @Override public void onFailure(SkyException e) {
                                if (sStarted && sMainHandler != null && sPollRunnable == self) {
                                    sMainHandler.postDelayed(self, 33);
                                }
                            }
                        });
                } catch (Throwable t) {
                    if (sStarted && sMainHandler != null && sPollRunnable == self) {
                        sMainHandler.postDelayed(self, 33);
                    }
                }
            }
        };
        sMainHandler.post(sPollRunnable);
        Log.i(TAG, "channel poll started — chained, ~5 ms gap");
    }

    public static synchronized void start() {
        sStarted = true;
        // El SDK se inicializa SIEMPRE.
        ensureSdk();
        registerListener();
        startSignalQualityPoll();
        Log.i(TAG, "started — sdkInit=" + sSdkInitialised
              + " rcConnected=" + sRcConnected);
    }

    /**
     * Polling cada 2 s de la calidad del enlace via RawSignalQuality con
     * KeyManager.get().
     */
    private static void startSignalQualityPoll() {
        // Same single-chain guard as startPolling, also cleared by stop().
        if (sSignalPollRunnable != null) return;
        if (sMainHandler == null) sMainHandler = new Handler(Looper.getMainLooper());
        sSignalPollRunnable = new Runnable() {
            @Override public void run() {
                if (!sStarted) return;
                try {
                    KeyManager.INSTANCE.get(
                        AirLinkKey.INSTANCE.getKeyRawSignalQuality(),
                        new CompletionCallbackWith<String>() {
                            @Override public void onSuccess(String raw) {
                                // Trace siempre el raw crudo.
                                Log.i(TAG, "RawSignalQuality.onSuccess raw=[" + raw + "]");
                                int q = parseQualityString(raw);
                                // Only changes reach native code: one call per transition, not one
                                // per poll.
                                if (q != sLastSignalQuality) {
                                    sLastSignalQuality = q;
                                    try { nativeOnSignalQualityChanged(q); }
                                    catch (Throwable ignored) {}
                                }
                            }
                            @Override public void onFailure(SkyException e) {
                                Log.i(TAG, "RawSignalQuality.onFailure: " + e);
                                // A failed read counts as quality 0, reported once until a
                                // successful read yields a different value.
                                if (sLastSignalQuality != 0) {
                                    sLastSignalQuality = 0;
                                    try { nativeOnSignalQualityChanged(0); }
                                    catch (Throwable ignored) {}
                                }
                            }
                        });
                } catch (Throwable ignored) {}
                // Sits outside the try, so polling continues every 2000 ms even when get() throws.
                if (sStarted) sMainHandler.postDelayed(this, 2000);
            }
        };
        sMainHandler.post(sSignalPollRunnable);
        Log.i(TAG, "signal quality poll started @ 1 Hz");
    }

    /**
     * Listener and pending runnables are removed before sStarted is cleared. A get() already in
     * flight may still complete, but its callbacks check sStarted and end the chain.
     */
    public static synchronized void stop() {
        if (!sStarted) return;
        try { KeyManager.INSTANCE.cancelListen(sListener); }
        catch (Throwable t) { Log.w(TAG, "stop: cancelListen threw " + t); }
        if (sPollRunnable != null && sMainHandler != null) {
            sMainHandler.removeCallbacks(sPollRunnable);
            sPollRunnable = null;
        }
        if (sSignalPollRunnable != null && sMainHandler != null) {
            sMainHandler.removeCallbacks(sSignalPollRunnable);
            sSignalPollRunnable = null;
        }
        sStarted = false;
        Log.i(TAG, "stopped");
    }

    public static boolean isStarted() { return sStarted; }

    /**
     * Arranca el foreground service (notificacion persistente) para que el
     * bridge del G20 siga vivo aunque la actividad se cierre.
     */
    public static void startForegroundService(Context ctx) {
        if (ctx == null) return;
        try {
            android.content.Intent svc = new android.content.Intent(
                ctx, G20ForegroundService.class);
            // The started service must call startForeground shortly afterwards, which
            // G20ForegroundService does in its onCreate.
            ctx.startForegroundService(svc);
            Log.i(TAG, "foreground service start requested");
        } catch (Throwable t) {
            Log.e(TAG, "startForegroundService failed: " + t);
        }
    }

    /* Implemented in native code. */
    public static native void nativeOnChannelsChanged(int[] channels);

    /* Implemented in native code; called only when the quality changes. */
    public static native void nativeOnSignalQualityChanged(int quality);
}
