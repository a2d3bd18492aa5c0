/*
 * Builds the outgoing byte frame for a camera command: a two-byte header, little-endian length and
 * sequence, one command byte, the payload, then a CRC-16 over everything before it and a tail
 * byte. AiCameraCmdParser produces instances of this class by reading the same layout byte by
 * byte.
 */
package com.galbedex.rcsdk.aicamera;

import com.galbedex.rcsdk.async.CrcUtil;

public class AiCameraCmd {

    public static final int HEADER1 = 0xaa;
    public static final int HEADER2 = 0xa5;
    public static final int TAIL = 0xcd;

    /**
     * 0xaa, 0xa5, lenL, lenH, seqL, seqH, command, payload, crcL, crcH, 0xcd
     * crc为从0xaa到payload结束的数据的校验值
     */

    public int seq, len, controlId;
    public byte[] payload;

    public AiCameraCmd(int seq, int len, int controlId, byte[] payload) {
        this.seq = seq;
        this.len = len;
        this.controlId = controlId;
        this.payload = payload;
    }

    public int getControlId() {
        return controlId;
    }

    /**
     * 获取payload数据
     *
     * @return payload数据
     */
    public byte[] getPayload() {
        return payload;
    }

    public int getLen() {
        return len;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * 转为未加密的数据包，payload数据未进行处理的原始数据。
     *
     * @return 带校验值和结束符的完整数据包
     */
    public byte[] toBytes() {
        // The first len+7 bytes are the span the CRC covers. Only len payload bytes are copied, so
        // len, not payload.length, sets the frame size.
        byte[] buf = new byte[len + 7];
        buf[0] = (byte) HEADER1;
        buf[1] = (byte) HEADER2;
        buf[2] = (byte) (len & 0xff);
        buf[3] = (byte) ((len >> 8) & 0xff);
        buf[4] = (byte) (seq & 0xff);
        buf[5] = (byte) ((seq >> 8) & 0xff);
        // Only the low 8 bits of controlId fit into the single command byte.
        buf[6] = (byte) (controlId & 0xff);
        System.arraycopy(payload, 0, buf, 7, len);
        int crc = CrcUtil.crc16(buf);
        // Adds three bytes for CRC low, CRC high and tail. For len=2 the frame is 12 bytes, with
        // the CRC at indices 9 and 10 and the tail at 11.
        byte[] res = new byte[len + 10];
        System.arraycopy(buf, 0, res, 0, buf.length);
        res[res.length - 3] = (byte) (crc & 0xff);
        res[res.length - 2] = (byte) ((crc >> 8) & 0xff);
        res[res.length - 1] = (byte) TAIL;
        return res;
    }

    @Override
    public String toString() {
        return "GalbedexAiCameraCmd{" + "seq=" + seq + ", len=" + len + ", controlID=" + controlId + '}';
    }
}
