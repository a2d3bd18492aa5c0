/*
 * Runs G20ChannelReader against RcDeviceStandIn with the natives shadowed, so each native call is
 * stored as text in Natives.calls. The first test sets two channel values and steps the link from
 * weak to strong to none. It then stops the reader and checks four things: the channels were
 * reported, quality 28 was later followed by a higher value, the last quality is 0, and no call
 * arrives after the stop. The second test calls the private parseQualityString by reflection.
 */
package ixvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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
        // Natives.calls is static, so it is cleared before the reader starts.
        Natives.calls.clear();
        RcDeviceStandIn.setChannels(new int[]{1100, 1900});
        RcDeviceStandIn.start(l.app, "G20");
        RcDeviceStandIn.setLink(4, 40);
        G20ChannelReader.init(l.app);
        G20ChannelReader.start();
        l.run(4500);
        // A better link gives a higher quality; no link gives 0.
        RcDeviceStandIn.setLink(15, 0);
        l.run(2500);
        RcDeviceStandIn.setLink(0, 0);
        l.run(2500);
        G20ChannelReader.stop();
        l.run(2500);
        // n is taken 2.5 s after the stop; one more second must add no calls.
        int n = Natives.calls.size();
        l.run(1000);
        RcDeviceStandIn.stop();
        assertTrue(Natives.calls.contains("nativeOnChannelsChanged([1100, 1900])"));
        List<Integer> quality = new ArrayList<>();
        // Non-digits are stripped from each call, so "nativeOnSignalQualityChanged(28)" gives 28.
        for (String c : Natives.calls) if (c.startsWith("nativeOnSignalQualityChanged(")) quality.add(Integer.valueOf(c.replaceAll("\\D", "")));
        int weak = quality.indexOf(28);
        assertTrue(quality.toString(), weak >= 0 && quality.subList(weak, quality.size()).stream().anyMatch(q -> q > 28));
        assertEquals(0, (int) quality.get(quality.size() - 1));
        assertEquals(n, Natives.calls.size());
    }

    @Test
    public void qualityIsTheFirstNumberOfTheText() throws Exception {
        Method parse = G20ChannelReader.class.getDeclaredMethod("parseQualityString", String.class);
        parse.setAccessible(true);
        // The numbers fit a linear scale from -100 dBm (0) to -30 dBm (100): (-72 + 100) / 70 ×
        // 100 = 40. Values are clamped to 0..100, so 250 gives 100. A plain 57 stays 57, and text
        // with no number, or null, gives 0.
        assertEquals(40, parse.invoke(null, "RSSI -72 dBm"));
        assertEquals(100, parse.invoke(null, "-30"));
        assertEquals(0, parse.invoke(null, "-100"));
        assertEquals(100, parse.invoke(null, "{\"signal\":250,\"snr\":-5}"));
        assertEquals(57, parse.invoke(null, "57"));
        assertEquals(0, parse.invoke(null, "no link"));
        assertEquals(0, parse.invoke(null, (Object) null));
    }
}
