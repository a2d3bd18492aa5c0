/*
 * Checks how RCSDKManager reports connection results for two device types chosen through the
 * rcsdk.device property, within one test that shares the queue got. An unsupported H30 must fail
 * with NotSupportedException, delivered on the main looper when main-thread callbacks are on. A
 * G20 must stay silent while its RC port file is missing, connect once the file appears, and
 * report a disconnect when the device stops. end stops the device, disconnects any active link and
 * clears the port property.
 */
package com.galbedex.rcsdk;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galbedex.rcsdk.async.SdkState;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.link.CallbackHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rcdevice.RcDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RCSDKManagerTest {
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    @After
    public void end() {
        RcDeviceStandIn.stop();
        CallbackHolder link = SdkState.INSTANCE.getActiveLink();
        if (link != null) link.disconnect();
        // System properties are shared by the whole JVM, so the port path would otherwise carry
        // over into later tests.
        System.clearProperty("rcsdk.dev.hsPort2");
    }

    @Test
    public void anUnsupportedTypeFailsAndAG20FollowsItsRcPort() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RCSDKManager.INSTANCE.initSDK(app, new SDKManagerCallBack() {
            @Override public void onRcConnected() { got.add("connected"); }
            @Override public void onRcConnectFail(SkyException e) {
                got.add("fail " + e.getClass().getSimpleName() + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
            }
            @Override public void onRcDisconnect() { got.add("disconnected"); }
        });
        // H30 has no link in the SDK. With main-thread callbacks the report waits for the main looper.
        System.setProperty("rcsdk.device", "H30");
        RCSDKManager.INSTANCE.setMainThreadCallBack(true);
        RCSDKManager.INSTANCE.connectToRC();
        // Nothing arrives until the main looper is idled, which shows the report was posted there.
        assertNull(got.poll(300, MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fail NotSupportedException on main", got.poll());

        // A G20 whose RC port is not there is reported neither way; the port is opened once it appears,
        // and the RC going away is a disconnect.
        RCSDKManager.INSTANCE.setMainThreadCallBack(false);
        File tty = new File(app.getCacheDir(), "ttyHS2");
        // Deleting the file first makes the port missing when connectToRC runs.
        tty.delete();
        System.setProperty("rcsdk.dev.hsPort2", tty.getPath());
        System.setProperty("rcsdk.device", "G20");
        RCSDKManager.INSTANCE.connectToRC();
        assertNull(got.poll(1, SECONDS));
        RcDeviceStandIn.start(app, "G20");
        // Links the awaited port path to whatever path rcsdk.dev.hsPort2 names once the device has
        // started.
        Files.createSymbolicLink(tty.toPath(), Paths.get(System.getProperty("rcsdk.dev.hsPort2")));
        assertEquals("connected", got.poll(5, SECONDS));
        RcDeviceStandIn.stop();
        // Stopping the device must be reported through onRcDisconnect.
        assertEquals("disconnected", got.poll(5, SECONDS));
    }
}
