/*
 * Checks that RCCmdDecoder2 cuts RC frames out of a byte stream and hands each good one to
 * onRCCmdData exactly once. frame() builds the test frames. They go in one read with junk and a
 * corrupted frame, then split at every offset. The test also checks IntArrayCodec's channel values
 * and request bytes.
 */
package com.galbedex.rcsdk.internal;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.galbedex.rcsdk.codec2.IntArrayCodec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/** The RC's binary frames: header 55 AA 52 43, command, payload length, payload, XOR of all before. */
public class RcFrameTest {

    /**
     * Builds the header, cmd, length and payload, then appends their XOR. For frame(0xB1, 0x52,
     * 0x01) the running XOR goes 0xFF, 0xAD, 0xEE, 0x5F, 0x5D, 0x0F and 0x0E, so that frame ends
     * in 0x0E.
     */
    private static byte[] frame(int cmd, int... payload) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        for (int b : new int[]{0x55, 0xAA, 0x52, 0x43, cmd, payload.length}) f.write(b);
        for (int b : payload) f.write(b);
        byte x = 0;
        for (byte b : f.toByteArray()) x ^= b;
        f.write(x);
        return f.toByteArray();
    }

    @Test
    public void theDecoderCutsWholeFramesWithAGoodChecksumFromAnyReads() throws Exception {
        BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        RCCmdDecoder2 decoder = new RCCmdDecoder2();
        decoder.setDataCallBack(new RCCmdDecoder2.DataCallBack() {
            @Override public void onRCCmdData(byte[] data, int len) { out.add(Arrays.copyOf(data, len)); }
            @Override public void onRCRXData(byte[] data, int len) { }
        });
        // Channels 1500 and 40000, and an odd byte that makes no value.
        byte[] a = frame(0xB1, 0x05, 0xDC, 0x9C, 0x40, 0x07);
        // The checksum's low bit is flipped, so the decoder must drop this frame and still find b
        // right after it.
        byte[] bad = frame(0xB1, 0x01, 0x02);
        bad[bad.length - 1] ^= 1;
        byte[] b = frame(0xB1, 0x04, 0x4C);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // A lone 0x55 followed by a byte that is not the next header byte; the decoder has to
        // resynchronise on a's header.
        read.write(new byte[]{0x55, 0x13});
        read.write(a);
        read.write(bad);
        read.write(b);
        decoder.sendDataToDecode(read.toByteArray());
        assertArrayEquals(a, out.poll(2, SECONDS));
        assertArrayEquals(b, out.poll(2, SECONDS));
        // Payload bytes pair up big-endian: 0x05DC is 1500 and 0x9C40 is 40000. The trailing 0x07
        // has no partner and yields no value.
        assertArrayEquals(new int[]{1500, 40000}, new IntArrayCodec().decode(a));
        // A frame split over two reads, at any byte, comes out once, whole.
        for (int cut = 1; cut < a.length; cut++) {
            decoder.sendDataToDecode(Arrays.copyOf(a, cut));
            // Gives the decoder time to handle the first part, so the null poll shows it holds
            // back an incomplete frame rather than not having run yet.
            Thread.sleep(20);
            assertNull(out.poll());
            decoder.sendDataToDecode(Arrays.copyOfRange(a, cut, a.length));
            assertArrayEquals("cut at " + cut, a, out.poll(2, SECONDS));
        }
        // No split read may leave a second copy of a behind.
        assertNull(out.poll(200, MILLISECONDS));
        // The channel request the SDK sends.
        assertArrayEquals(frame(0xB1, 0x52, 0x01), new IntArrayCodec().getRequest());
    }
}
