/*
 * Reassembles AiCameraCmd frames from a byte stream one byte at a time. Each feed call moves a
 * state machine through the header, length, sequence, command, payload and CRC bytes, and keeps
 * the partial fields in the instance. It returns a command only on the byte that completes a frame
 * whose CRC matches. A wrong second header byte or a CRC mismatch calls reset, which drops the
 * partial frame and waits for a new 0xaa. Because one instance holds all of a stream's partial
 * state, bytes from different streams must not be fed into the same parser.
 */
package com.galbedex.rcsdk.aicamera;

import com.galbedex.rcsdk.async.ByteConverter;
import com.galbedex.rcsdk.async.CrcUtil;

public class AiCameraCmdParser {

    public static final boolean DEBUG = false;
    public static final int HEADER1 = 0xaa;
    public static final int HEADER2 = 0xa5;
    public static final int TAIL = 0xcd;
    public static final String TAG = "GalbedexAiCameraCmdParser";
    /**
     * Starts in UNINIT, which feed treats the same as IDLE. reset moves the state to IDLE, never
     * back to UNINIT.
     */
    public ParseState state = ParseState.SKY_PARSE_STATE_UNINIT;
    public byte[] payloadBuf;
    public int payloadIndex = 0;

    public int length = 0;
    public int lengthHigh = 0;
    public int lengthLow = 0;
    public int seq = 0;
    public int seqHigh = 0;
    public int seqLow = 0;
    public int controlId = 0;
    public int crcLow = 0;
    public int crcHigh = 0;

    public enum ParseState {
        SKY_PARSE_STATE_UNINIT, SKY_PARSE_STATE_IDLE, SKY_PARSE_STATE_GOT_HEADER, SKY_PARSE_STATE_GOT_LENGTH1, SKY_PARSE_STATE_GOT_LENGTH2, SKY_PARSE_STATE_GOT_SEQ1, SKY_PARSE_STATE_GOT_SEQ2, SKY_PARSE_STATE_GOT_CMD, SKY_PARSE_STATE_GOT_PAYLOAD, SKY_PARSE_STATE_GOT_CRC1, SKY_PARSE_STATE_GOT_CRC2, SKY_PARSE_STATE_GOT_END
    }

    // 日志输出已关闭
    public final void log(String msg) {
    }

    /**
     * Zeroing payloadIndex makes the next payload byte allocate a fresh payloadBuf.
     */
    public final void reset() {
        state = ParseState.SKY_PARSE_STATE_IDLE;
        length = 0;
        lengthHigh = 0;
        lengthLow = 0;
        seq = 0;
        seqHigh = 0;
        seqLow = 0;
        controlId = 0;
        crcLow = 0;
        crcHigh = 0;
        payloadIndex = 0;
    }

    public AiCameraCmd feed(int b) {
        // Masks to 0..255 so that a signed byte passed as an int compares correctly against the
        // 0xaa and 0xa5 constants.
        b = b & 0xff;
        switch (state) {
            case SKY_PARSE_STATE_UNINIT:
            case SKY_PARSE_STATE_IDLE:
                if (b == HEADER1) {
                    state = ParseState.SKY_PARSE_STATE_GOT_HEADER;
                }
                break;
            case SKY_PARSE_STATE_GOT_HEADER:
                if (b == HEADER2) {
                    state = ParseState.SKY_PARSE_STATE_GOT_LENGTH1;
                } else {
                    reset();
                    log("打断 SKY_PARSE_STATE_GOT_HEADER");
                }
                break;
            case SKY_PARSE_STATE_GOT_LENGTH1:
                state = ParseState.SKY_PARSE_STATE_GOT_LENGTH2;
                lengthLow = b;
                break;
            case SKY_PARSE_STATE_GOT_LENGTH2:
                state = ParseState.SKY_PARSE_STATE_GOT_SEQ1;
                lengthHigh = b;
                // Length is little-endian: bytes 0x10 then 0x01 give (0x01 << 8) | 0x10 = 272.
                length = (lengthHigh << 8) | lengthLow;
                break;
            case SKY_PARSE_STATE_GOT_SEQ1:
                state = ParseState.SKY_PARSE_STATE_GOT_SEQ2;
                seqLow = b;
                break;
            case SKY_PARSE_STATE_GOT_SEQ2:
                state = ParseState.SKY_PARSE_STATE_GOT_CMD;
                seqHigh = b;
                seq = (seqHigh << 8) | seqLow;
                break;
            case SKY_PARSE_STATE_GOT_CMD:
                state = ParseState.SKY_PARSE_STATE_GOT_PAYLOAD;
                controlId = b;
                // A zero length means there are no payload bytes, so the next byte goes straight
                // to the CRC state.
                if (length == 0) {
                    payloadBuf = new byte[0];
                    state = ParseState.SKY_PARSE_STATE_GOT_CRC1;
                }
                break;
            case SKY_PARSE_STATE_GOT_PAYLOAD:
                if (payloadIndex == 0) {
                    // The buffer is sized once, on the first payload byte, from the length already
                    // read.
                    payloadBuf = new byte[length];
                }
                payloadBuf[payloadIndex++] = (byte) b;
                if (payloadIndex >= length) {
                    state = ParseState.SKY_PARSE_STATE_GOT_CRC1;
                }
                break;
            case SKY_PARSE_STATE_GOT_CRC1:
                state = ParseState.SKY_PARSE_STATE_GOT_CRC2;
                crcLow = b;
                break;
            case SKY_PARSE_STATE_GOT_CRC2:
                crcHigh = b;
                // The CRC arrives low byte first. The header is rebuilt from the stored bytes so
                // that the checksum covers the same span that AiCameraCmd.toBytes signs, from
                // header through payload.
                int crc = (crcHigh << 8) | crcLow;
                crc = crc & 0xffff;
                byte[] buf = new byte[7 + length];
                buf[0] = (byte) HEADER1;
                buf[1] = (byte) HEADER2;
                buf[2] = (byte) lengthLow;
                buf[3] = (byte) lengthHigh;
                buf[4] = (byte) seqLow;
                buf[5] = (byte) seqHigh;
                buf[6] = (byte) controlId;
                System.arraycopy(payloadBuf, 0, buf, 7, length);
                log("长度 " + length + " ,seq " + seq + " ,cmd " + controlId + " ," + buf.length);
                log(ByteConverter.INSTANCE.toHex(buf));
                int realCrc = CrcUtil.crc16(buf);
                realCrc = realCrc & 0xffff;

                if (realCrc == crc) {
                    state = ParseState.SKY_PARSE_STATE_GOT_END;
                    // Copying gives the caller an array separate from the parser's payloadBuf
                    // field.
                    byte[] payload = new byte[length];
                    System.arraycopy(payloadBuf, 0, payload, 0, length);
                    return new AiCameraCmd(seq, length, controlId, payload);
                } else {
                    log("打断 SKY_PARSE_STATE_GOT_CRC2 " + realCrc + "," + crc);
                    reset();
                }
                break;
            // The byte after the CRC (the tail in a well-formed frame) is consumed here without
            // being compared with TAIL. The parser then returns to IDLE, so the next frame's 0xaa
            // is seen on the following call.
            case SKY_PARSE_STATE_GOT_END:
                state = ParseState.SKY_PARSE_STATE_IDLE;
                reset();
                break;
        }
        return null;
    }

}
