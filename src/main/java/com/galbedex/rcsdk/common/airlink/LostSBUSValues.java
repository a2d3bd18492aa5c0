/*
 * Holds the sixteen failsafe SBUS channel values in one fixed array behind getChanN and setChanN
 * pairs, which Kotlin code can also read as chan1 to chan16 properties. Channel N maps to array
 * index N minus 1, so getChan1 reads chan[0] and getChan16 reads chan[15]. A new instance reports
 * 0 for every channel until set.
 */
package com.galbedex.rcsdk.common.airlink;

/**
 * SBUS values the receiver outputs on link loss (failsafe), channels 1 to 16.
 */
public class LostSBUSValues {
    /**
     * Sized 16 and final, so the array is never replaced; setters store any int with no range
     * check.
     */
    private final int[] chan = new int[16];

    public int getChan1() { return chan[0]; }
    public void setChan1(int v) { chan[0] = v; }
    public int getChan2() { return chan[1]; }
    public void setChan2(int v) { chan[1] = v; }
    public int getChan3() { return chan[2]; }
    public void setChan3(int v) { chan[2] = v; }
    public int getChan4() { return chan[3]; }
    public void setChan4(int v) { chan[3] = v; }
    public int getChan5() { return chan[4]; }
    public void setChan5(int v) { chan[4] = v; }
    public int getChan6() { return chan[5]; }
    public void setChan6(int v) { chan[5] = v; }
    public int getChan7() { return chan[6]; }
    public void setChan7(int v) { chan[6] = v; }
    public int getChan8() { return chan[7]; }
    public void setChan8(int v) { chan[7] = v; }
    public int getChan9() { return chan[8]; }
    public void setChan9(int v) { chan[8] = v; }
    public int getChan10() { return chan[9]; }
    public void setChan10(int v) { chan[9] = v; }
    public int getChan11() { return chan[10]; }
    public void setChan11(int v) { chan[10] = v; }
    public int getChan12() { return chan[11]; }
    public void setChan12(int v) { chan[11] = v; }
    public int getChan13() { return chan[12]; }
    public void setChan13(int v) { chan[12] = v; }
    public int getChan14() { return chan[13]; }
    public void setChan14(int v) { chan[13] = v; }
    public int getChan15() { return chan[14]; }
    public void setChan15(int v) { chan[14] = v; }
    public int getChan16() { return chan[15]; }
    public void setChan16(int v) { chan[15] = v; }
}
