package ixvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rcdevice.RcDeviceStandIn;
import start.Launcher;
import start.Natives;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Natives.G20ChannelReaderNatives.class)
public class G20ChannelReaderTest {

    @Test
    public void channelsAndLinkQualityReachNativeUntilStop() throws Exception {
        Launcher l = new Launcher();
        l.print = false;
        Natives.print = false;
        Natives.calls.clear();
        RcDeviceStandIn.setChannels(new int[]{1100, 1900});
        RcDeviceStandIn.start(l.app, "G20");
        RcDeviceStandIn.setLink(8, 12);
        G20ChannelReader.init(l.app);
        G20ChannelReader.start();
        l.run(4500);
        G20ChannelReader.stop();
        l.run(2500);
        int n = Natives.calls.size();
        l.run(1000);
        RcDeviceStandIn.stop();
        assertTrue(Natives.calls.contains("nativeOnChannelsChanged([1100, 1900])"));
        // The raw quality is the air link's 1V1 text; its first number is ap_ldpc_err.
        assertTrue(Natives.calls.contains("nativeOnSignalQualityChanged(12)"));
        assertEquals(n, Natives.calls.size());
    }

    @Test
    public void qualityIsTheFirstNumberOfTheText() throws Exception {
        Method parse = G20ChannelReader.class.getDeclaredMethod("parseQualityString", String.class);
        parse.setAccessible(true);
        assertEquals(40, parse.invoke(null, "RSSI -72 dBm"));
        assertEquals(100, parse.invoke(null, "-30"));
        assertEquals(0, parse.invoke(null, "-100"));
        assertEquals(100, parse.invoke(null, "{\"signal\":250,\"snr\":-5}"));
        assertEquals(57, parse.invoke(null, "57"));
        assertEquals(0, parse.invoke(null, "no link"));
        assertEquals(0, parse.invoke(null, (Object) null));
    }
}
