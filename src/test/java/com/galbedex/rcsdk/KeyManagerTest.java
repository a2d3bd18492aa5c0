/*
 * Checks KeyManager's listen, get and set against the RC device that RcDeviceStandIn runs, inside
 * a Robolectric sandbox. Every SDK callback is turned into a string on the shared queue got. Each
 * test polls that queue with a timeout, either to assert the next value or, through assertNull, to
 * show that nothing more arrives. Each test calls connect first, which waits for the SDK's
 * connected report. stopDevice then stops the device and disconnects any link left active.
 */
package com.galbedex.rcsdk;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galbedex.rcsdk.async.SdkState;
import com.galbedex.rcsdk.common.callback.CompletionCallback;
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith;
import com.galbedex.rcsdk.common.callback.KeyListener;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.key.AirLinkKey;
import com.galbedex.rcsdk.key.RemoteControllerKey;
import com.galbedex.rcsdk.link.CallbackHolder;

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
    /**
     * Callbacks add to this queue from SDK threads while the test thread polls it, so a blocking
     * queue lets each poll wait with a timeout instead of sleeping.
     */
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    private void connect(String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both channels at 1500 are what the first report of the listen test expects.
        RcDeviceStandIn.setChannels(new int[]{1500, 1500});
        RcDeviceStandIn.start(app, type);
        RCSDKManager.INSTANCE.initSDK(app, new SDKManagerCallBack() {
            @Override public void onRcConnected() { got.add("connected"); }
            @Override public void onRcConnectFail(SkyException e) { got.add("connect fail"); }
            @Override public void onRcDisconnect() { }
        });
        // Callbacks are delivered off the main thread here, so they reach the queue without the
        // main looper being idled.
        RCSDKManager.INSTANCE.setMainThreadCallBack(false);
        RCSDKManager.INSTANCE.connectToRC();
        assertEquals("connected", got.poll(5, SECONDS));
    }

    /**
     * int[] values go through Arrays.toString so the assertions compare contents, for example
     * "[1100, 1900]". A failure is recorded only by its exception class name.
     */
    private <T> CompletionCallbackWith<T> result() {
        return new CompletionCallbackWith<T>() {
            @Override public void onSuccess(T v) { got.add(v instanceof int[] ? Arrays.toString((int[]) v) : String.valueOf(v)); }
            @Override public void onFailure(SkyException e) { got.add("failure " + e.getClass().getSimpleName()); }
        };
    }

    @After
    public void stopDevice() {
        RcDeviceStandIn.stop();
        // A G20 link keeps the air module's helper running until it is disconnected.
        CallbackHolder link = SdkState.INSTANCE.getActiveLink();
        if (link != null) link.disconnect();
    }

    @Test
    public void listenReportsChangesOnlyWhileGetAnswersEachRequest() throws Exception {
        connect("H16");
        KeyListener<int[]> listener = (o, n) -> got.add(Arrays.toString(o) + " -> " + Arrays.toString(n));
        KeyManager.INSTANCE.listen(RemoteControllerKey.INSTANCE.getKeyH16Channels(), listener);
        // The first report has no old value, so null stands on the left.
        assertEquals("null -> [1500, 1500]", got.poll(2, SECONDS));
        // The H16 RC pushes its channels every 50 ms: the same values again are no change.
        assertNull(got.poll(500, MILLISECONDS));
        RcDeviceStandIn.setChannels(new int[]{1100, 1900});
        assertEquals("[1500, 1500] -> [1100, 1900]", got.poll(2, SECONDS));
        // After cancelListen the listener gets nothing more, yet each get below is answered even
        // though the value has not changed between the two requests.
        KeyManager.INSTANCE.cancelListen(listener);
        for (int i = 0; i < 2; i++) {
            KeyManager.INSTANCE.get(RemoteControllerKey.INSTANCE.getKeyChannels(), this.<int[]>result());
            assertEquals("[1100, 1900]", got.poll(2, SECONDS));
        }
        // With the listener cancelled, this change must not reach the queue.
        RcDeviceStandIn.setChannels(new int[]{1300});
        assertNull(got.poll(500, MILLISECONDS));
    }

    @Test
    public void anUnansweredKeyFailsOnceAfterItsCallsTimeout() throws Exception {
        // The H16 air link (fishsemi stand-in) reports no signal, so the quality is never answered.
        connect("H16");
        // The clock starts before the get to show that the failure comes only after at least 2000
        // ms rather than at once.
        long t0 = System.nanoTime();
        KeyManager.INSTANCE.get(AirLinkKey.INSTANCE.getKeyRawSignalQuality(), this.<String>result());
        assertEquals("failure TimeoutException", got.poll(5, SECONDS));
        assertTrue((System.nanoTime() - t0) / 1_000_000 >= 2000);
        // No second failure follows, so an unanswered key is reported just once.
        assertNull(got.poll(500, MILLISECONDS));
    }

    @Test
    public void setReachesTheAirModuleAndARefusalFailsAtOnce() throws Exception {
        // An SDK of another Robolectric sandbox (G20ChannelReaderTest) may still run its helper on the
        // last port: this device gets a port of its own.
        System.clearProperty("rcsdk.port.ar8030Helper");
        connect("G20");
        // The air module answers once the SDK has started its AR8030 helper connection.
        String first = null;
        // Up to 20 tries, 250 ms apart, stopping on the first "false". A null from a timed-out
        // poll or a failure string just leads to another try.
        for (int i = 0; i < 20 && !"false".equals(first); i++) {
            if (i > 0) Thread.sleep(250);
            KeyManager.INSTANCE.get(AirLinkKey.INSTANCE.getKeySetAutoMCS(), this.<Boolean>result());
            first = got.poll(5, SECONDS);
        }
        assertEquals("false", first);
        CompletionCallback done = e -> got.add(e == null ? "done" : e.getClass().getSimpleName());
        // Each set is confirmed by a get that reads the new value back, so the module ends at
        // false.
        for (boolean on : new boolean[]{true, false}) {
            KeyManager.INSTANCE.set(AirLinkKey.INSTANCE.getKeySetAutoMCS(), on, done);
            assertEquals("done", got.poll(5, SECONDS));
            KeyManager.INSTANCE.get(AirLinkKey.INSTANCE.getKeySetAutoMCS(), this.<Boolean>result());
            assertEquals(String.valueOf(on), got.poll(5, SECONDS));
        }
        // Without a link the module refuses: the set fails with its reply, before the call's timeout.
        RcDeviceStandIn.setLink(0, 0);
        long t0 = System.nanoTime();
        KeyManager.INSTANCE.set(AirLinkKey.INSTANCE.getKeySetAutoMCS(), true, done);
        assertEquals("SkyException", got.poll(5, SECONDS));
        assertTrue((System.nanoTime() - t0) / 1_000_000 < 1500);
        // The refused set left the value at false, the last value that was set successfully.
        KeyManager.INSTANCE.get(AirLinkKey.INSTANCE.getKeySetAutoMCS(), this.<Boolean>result());
        assertEquals("false", got.poll(5, SECONDS));
    }
}
