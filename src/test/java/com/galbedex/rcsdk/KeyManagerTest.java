package com.galbedex.rcsdk;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galbedex.rcsdk.common.callback.CompletionCallbackWith;
import com.galbedex.rcsdk.common.callback.KeyListener;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.key.AirLinkKey;
import com.galbedex.rcsdk.key.RemoteControllerKey;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rcdevice.RcDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    private void connect(String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RcDeviceStandIn.setChannels(new int[]{1500, 1500});
        RcDeviceStandIn.start(app, type);
        RCSDKManager.INSTANCE.initSDK(app, new SDKManagerCallBack() {
            @Override public void onRcConnected() { got.add("connected"); }
            @Override public void onRcConnectFail(SkyException e) { got.add("connect fail"); }
            @Override public void onRcDisconnect() { }
        });
        RCSDKManager.INSTANCE.setMainThreadCallBack(false);
        RCSDKManager.INSTANCE.connectToRC();
        assertEquals("connected", got.poll(5, SECONDS));
    }

    private <T> CompletionCallbackWith<T> result() {
        return new CompletionCallbackWith<T>() {
            @Override public void onSuccess(T v) { got.add(v instanceof int[] ? Arrays.toString((int[]) v) : String.valueOf(v)); }
            @Override public void onFailure(SkyException e) { got.add("failure " + e.getClass().getSimpleName()); }
        };
    }

    @After
    public void stopDevice() {
        RcDeviceStandIn.stop();
    }

    @Test
    public void listenReportsChangesOnlyWhileGetAnswersEachRequest() throws Exception {
        connect("H16");
        KeyListener<int[]> listener = (o, n) -> got.add(Arrays.toString(o) + " -> " + Arrays.toString(n));
        KeyManager.INSTANCE.listen(RemoteControllerKey.INSTANCE.getKeyH16Channels(), listener);
        assertEquals("null -> [1500, 1500]", got.poll(2, SECONDS));
        // The H16 RC pushes its channels every 50 ms: the same values again are no change.
        assertNull(got.poll(500, MILLISECONDS));
        RcDeviceStandIn.setChannels(new int[]{1100, 1900});
        assertEquals("[1500, 1500] -> [1100, 1900]", got.poll(2, SECONDS));
        KeyManager.INSTANCE.cancelListen(listener);
        for (int i = 0; i < 2; i++) {
            KeyManager.INSTANCE.get(RemoteControllerKey.INSTANCE.getKeyChannels(), this.<int[]>result());
            assertEquals("[1100, 1900]", got.poll(2, SECONDS));
        }
        RcDeviceStandIn.setChannels(new int[]{1300});
        assertNull(got.poll(500, MILLISECONDS));
    }

    @Test
    public void anUnansweredKeyFailsOnceAfterItsCallsTimeout() throws Exception {
        // The H16 air link (fishsemi stand-in) reports no signal, so the quality is never answered.
        connect("H16");
        long t0 = System.nanoTime();
        KeyManager.INSTANCE.get(AirLinkKey.INSTANCE.getKeyRawSignalQuality(), this.<String>result());
        assertEquals("failure TimeoutException", got.poll(5, SECONDS));
        assertTrue((System.nanoTime() - t0) / 1_000_000 >= 2000);
        assertNull(got.poll(500, MILLISECONDS));
    }
}
