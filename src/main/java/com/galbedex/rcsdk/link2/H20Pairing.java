/*
 * Drives a timed radio pairing over the active link by sending AT text commands and watching the
 * text replies. start sends the match-on command; 15 s later a scheduled task sends match-off,
 * enters the waiting state and schedules a 45 s timeout, so a run can fail up to 60 s after start.
 * Incoming text reaches onData, which sends lines to parseLine while the state is a pairing state
 * and to handleLine otherwise. A ^DIPAN or ^DIPANI report whose second field is 1 ends the run
 * with callback.complete; otherwise the timeout ends it with callback.onError. parseLine and the
 * timeout task lock the same instance, so only one of them can finish a run.
 */
package com.galbedex.rcsdk.link2;

import android.text.TextUtils;

import com.galbedex.rcsdk.async.SdkState;
import com.galbedex.rcsdk.async.TaskScheduler;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.link.CallbackHolder;
import com.galbedex.rcsdk.util.Logger;

import java.util.TimerTask;

public class H20Pairing {

    public static final long MATCH_DELAY_MS = 15 * 1000; // 发送对频开始命令后延时几秒发送结束对频开关
    public static final long PAIR_TIMEOUT_MS = 45 * 1000; // 从结束对频开始计时超过45秒这终止对频流程
    public final PairingHandler callback;
    public PairState state = PairState.NONE;

    public TimerTask delayTask;
    public TimerTask timeoutTask;

    /**
     * isPairing decides which branch onData takes, and isWaitConnect gates parseLine and the
     * timeout. H20P_START is pairing but not waiting, so replies during the first 15 s are read
     * but ignored.
     */
    public enum PairState {
        NONE(false, false),
        SUCCESS(false, false),
        H20P_START(true, false),
        H20P_WAIT_CONNECT(true, true);

        public final boolean isPairing;
        public final boolean isWaitConnect;

        PairState(boolean isPairing, boolean isWaitConnect) {
            this.isPairing = isPairing;
            this.isWaitConnect = isWaitConnect;
        }
    }

    public H20Pairing(PairingHandler callback) {
        this.callback = callback;
    }

    public void start() {
        state = PairState.H20P_START;
        sendRaw("AT^MATCH_KEY=1\r\n".getBytes());
        // Cancelling a pending delay task lets start be called again without two match-off sends.
        // An older timeout task left scheduled does nothing while the state is H20P_START, and it
        // is cancelled when the new delay task runs.
        if (delayTask != null) {
            delayTask.cancel();
            delayTask = null;
        }
        delayTask = new TimerTask() {
            @Override
            public void run() {
                // 延时 15 秒后发送结束对频命令
                state = PairState.H20P_WAIT_CONNECT;
                sendRaw("AT^MATCH_KEY=0\r\n".getBytes());
                if (null != timeoutTask) {
                    timeoutTask.cancel();
                    timeoutTask = null;
                }
                timeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Checking the state under the lock turns this into a no-op when parseLine
                        // has already recorded SUCCESS, even if the cancel came too late.
                        synchronized (H20Pairing.this) {
                            if (state.isWaitConnect) {
                                Logger.getDefault().debug("H20对频超时");
                                state = PairState.NONE;
                                callback.onError(new SkyException(0, "ERROR"));
                            }
                        }
                    }
                };
                TaskScheduler.getInstance().schedule(timeoutTask, PAIR_TIMEOUT_MS);
            }
        };
        TaskScheduler.getInstance().schedule(delayTask, MATCH_DELAY_MS);
    }

    public final void sendRaw(byte[] src) {
        // With no active link the command is dropped silently, but start still schedules both
        // timers.
        CallbackHolder link = SdkState.INSTANCE.getActiveLink();
        if (link != null) {
            Logger.getDefault().debug("对频: send " + new String(src));
            link.sendData(LinkType.AIRLINK_RC, src);
        }
    }


    public void onData(LinkType type, byte[] src, int len) {
        // Only the first len bytes of src are used. One reply may carry several CRLF-separated
        // lines.
        byte[] data = new byte[len];
        System.arraycopy(src, 0, data, 0, len);
        String origin = new String(data);
        String[] log = origin.split("\r\n");
        if (!state.isPairing) {
            for (String line : log) {
                if (!TextUtils.isEmpty(line) && !"OK".equals(line)) {
                    // This is a return, not a continue, so the remaining lines of this chunk are
                    // skipped as well.
                    if (line.contains("beginning of system")) {
                        return;
                    }
                    if (line.endsWith("NONE")) {
                        return;
                    }
                    try {
                        // Errors from one line are caught so the rest of the chunk is still
                        // handled.
                        handleLine(line);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            for (String line : log) {
                Logger.getDefault().debug("对频:" + type + "," + origin);
                parseLine(line);
            }
        }
    }

    public final synchronized void parseLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return;
        }

        if (!state.isWaitConnect) {
            return;
        }

        if (line.contains("^DIPAN:")) {
            // Spaces and the prefix are removed, then the second comma field is read: "^DIPAN:
            // 0,1" becomes "0,1", field 1 is 1, and pairing succeeds. Any other value leaves the
            // run waiting, and a missing field or a non-number only logs.
            String txt = line.replace(" ", "").replace("^DIPAN:", "");
            txt = txt.replace("^dipan:", "");
            try {
                int pairState = Integer.parseInt(txt.split(",")[1]);
                if (pairState == 1) {
                    state = PairState.SUCCESS;
                    Logger.getDefault().debug("H20对频成功");
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    }
                    callback.complete();
                }
            } catch (Exception ex) {
                Logger.getDefault().debug("^DIPAN: 协议解析出错:" + ex);
            }
        } else if (line.contains("^DIPANI:")) {
            String txt = line.replace(" ", "").replace("^DIPANI:", "");
            try {
                // Follows the same rule as ^DIPAN: a line such as "^DIPANI:2,1" succeeds because
                // its second field is 1.
                int pairState = Integer.parseInt(txt.split(",")[1]);
                if (pairState == 1) {
                    state = PairState.SUCCESS;
                    Logger.getDefault().debug("H20对频成功");
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    }
                    callback.complete();
                }
            } catch (Exception ex) {
                Logger.getDefault().debug("^DIPANI: 协议解析出错:" + ex);
            }
        }
    }

    public final void handleLine(String txt) {
    }
}
