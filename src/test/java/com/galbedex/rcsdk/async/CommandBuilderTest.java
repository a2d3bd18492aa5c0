package com.galbedex.rcsdk.async;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galbedex.rcsdk.airlink.SysInfoCodec;
import com.galbedex.rcsdk.common.DeviceType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/** The air link's command text: a command name and string args, a reply's args()[0] its status. */
public class CommandBuilderTest {
    private static final CommandBuilder CB = CommandBuilder.INSTANCE;

    @Test
    public void repliesKeepTheirArgsAndTheSkyVersionReadsAsItsCompileDate() {
        // An arg may itself be JSON text (the 1V1 status is sent so).
        String json = "{\"ap_snr\":20,\"msg\":\"a, b\"}";
        ParsedResponse r = CB.parse(CB.encode("CMD_AIRLINK_1V1INFO", "1", json));
        assertEquals("CMD_AIRLINK_1V1INFO", r.cmd());
        assertArrayEquals(new String[]{"1", json}, r.args());
        assertEquals(0, CB.parse(CB.encode("CMD_AIRLINK_GET_AUTO_MCS")).args().length);
        // Bytes that are no command (an RC frame) read as the empty command, which no call waits for.
        assertEquals("", CB.parse(new byte[]{0x55, (byte) 0xAA, 0x52, 0x43, (byte) 0xB1, 0, (byte) 0xE4}).cmd());

        DeviceType was = SdkState.INSTANCE.getDeviceType();
        SdkState.INSTANCE.setDeviceType(DeviceType.G20);
        try {
            SysInfoCodec sky = new SysInfoCodec(1);
            assertEquals("CMD_AIRLINK_SKY_GET_SYS_INFO", CB.parse(sky.getRequest()).cmd());
            // As AirLinkController replies: status, uptime, compile time, software, hardware, firmware.
            String v = sky.decode(CB.encode("CMD_AIRLINK_SKY_GET_SYS_INFO", "1", "3600", "06/23/2025 10:00:00", "s2", "h1", "f3"));
            assertEquals("20250623 f3", v);
            assertEquals(20250623, VersionParser.INSTANCE.parseVersion(v));
        } finally {
            SdkState.INSTANCE.setDeviceType(was);
        }
    }

    @Test
    public void aRequestGoesOutWhileAnotherKeysRequestIsUnanswered() throws Exception {
        BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        AsyncRequestQueue<String> queue = new AsyncRequestQueue<>("test");
        for (String id : new String[]{"AT+VERSION", "AT+DATE"}) {
            queue.enqueue(new AsyncRequestQueue.AsyncRequest<String>(id, () -> sent.add(id), data -> false, 2500, 2, null, null));
            assertEquals(id, sent.poll(1, SECONDS));
        }
    }
}
