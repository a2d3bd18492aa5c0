/*
 * Stands in for the RC hardware of a Galbedex remote controller, for runs without the device:
 *  - the RC MCU on its serial line (G12/G16/G20/G30/TC3: a pty made with util-linux `script`,
 *    which the SDK opens as its serial port) or on the uart3 local socket (H16). It reads the SDK's
 *    RC frames (header, command, length, payload, XOR) and answers the channel request (0xB1) with
 *    the channel values it was given, one big-endian 16-bit value each; on H16 it also pushes them
 *    every 50 ms, as that MCU streams its channels;
 *  - the AR8030 helper program (G-series air link), installed where the SDK runs it from and
 *    started as the device has it running: see Ar8030HelperStandIn. setLink sets the link figures
 *    it reports;
 *  - the H16 air link's radio, through the fishsemi stand-in: setSignal sets it (down at start).
 * start also sets the system property that tells the SDK the device type.
 * Call lines: rcdevice.RcDeviceStandIn.start @ctx G20 | setChannels 1500,1600,... | setLink 12 3 |
 * setSignal -60 -65 (H16) | stop
 */
package rcdevice;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.fishsemi.sdk.d2dcontrol.D2dController;
import com.galbedex.rcsdk.async.ConnectionDefaults;
import com.galbedex.rcsdk.async.RcSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RcDeviceStandIn {
    private static volatile int[] channels = new int[16];
    private static final List<Process> processes = new ArrayList<>();
    private static final List<Thread> threads = new ArrayList<>();
    private static File stateFile;
    /** The current start; threads of an earlier one end. */
    private static volatile Object session;
    private static LocalSocket h16;

    static {
        Arrays.fill(channels, 1500);
    }

    public static synchronized void start(Context ctx, String type) throws Exception {
        stop();
        session = new Object();
        System.setProperty("rcsdk.device", type);
        if (type.equals("H16")) {
            setSignal(0, 0);
            startH16();
        } else {
            startSerial();
            startHelper(ctx);
        }
        System.out.println("rc device: " + type + " up");
    }

    /** The channel values (µs) the RC answers with from now on. */
    public static void setChannels(int[] values) {
        channels = values.clone();
    }

    /** Link figures the air module reports: SNR of both ends (dB, 0 = no link) and LDPC errors. */
    public static synchronized void setLink(int snr, int ldpcErrors) throws Exception {
        if (stateFile == null) return;
        Files.write(stateFile.toPath(), ("linked=" + (snr > 0) + "\nsnr=" + snr + "\nldpc_err=" + ldpcErrors
                + "\nchan=3\nfreq_khz=2440000\npower=20\n").getBytes(StandardCharsets.UTF_8));
    }

    /** H16 radio: the controller's and the air unit's signal (dBm); 0 for the controller = no link. */
    public static void setSignal(int controllerDbm, int airDbm) {
        D2dController.radio(controllerDbm != 0, controllerDbm, airDbm);
    }

    public static synchronized void stop() {
        session = null;
        for (Process p : processes) p.destroy();
        processes.clear();
        for (Thread t : threads) t.interrupt();
        threads.clear();
        try { if (h16 != null) h16.close(); } catch (Exception ignored) { }
        h16 = null;
    }

    // ---- the RC MCU ----

    /** Answer to one RC frame, or null. */
    static byte[] answer(byte cmd) {
        if (cmd != (byte) 0xB1) return null;
        int[] v = channels;
        byte[] payload = new byte[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            payload[2 * i] = (byte) (v[i] >> 8);
            payload[2 * i + 1] = (byte) v[i];
        }
        return frame(cmd, payload);
    }

    static byte[] frame(byte cmd, byte[] payload) {
        byte[] head = ConnectionDefaults.INSTANCE.getMagicBytesC();
        byte[] f = new byte[head.length + 3 + payload.length];
        System.arraycopy(head, 0, f, 0, head.length);
        f[head.length] = cmd;
        f[head.length + 1] = (byte) payload.length;
        System.arraycopy(payload, 0, f, head.length + 2, payload.length);
        byte x = 0;
        for (int i = 0; i < f.length - 1; i++) x ^= f[i];
        f[f.length - 1] = x;
        return f;
    }

    /** Takes the whole frames off the front of buf and answers them on out. */
    static void answerFrames(ByteArrayOutputStream buf, OutputStream out) throws Exception {
        byte[] head = ConnectionDefaults.INSTANCE.getMagicBytesA();
        byte[] b = buf.toByteArray();
        int i = 0;
        while (true) {
            int at = indexOf(b, head, i);
            if (at < 0) { i = Math.max(i, b.length - head.length + 1); break; }
            if (b.length < at + head.length + 2) { i = at; break; }
            int end = at + head.length + 2 + (b[at + head.length + 1] & 0xFF) + 1;
            if (b.length < end) { i = at; break; }
            byte x = 0;
            for (int k = at; k < end - 1; k++) x ^= b[k];
            byte[] reply = x == b[end - 1] ? answer(b[at + head.length]) : null;
            if (reply != null) {
                out.write(reply);
                out.flush();
            }
            i = end;
        }
        buf.reset();
        buf.write(b, Math.max(0, i), b.length - Math.max(0, i));
    }

    private static int indexOf(byte[] b, byte[] head, int from) {
        outer:
        for (int i = from; i <= b.length - head.length; i++) {
            for (int k = 0; k < head.length; k++) if (b[i + k] != head[k]) continue outer;
            return i;
        }
        return -1;
    }

    /** A pty: `script` runs a shell on its slave side, and its stdin/stdout are the master side. */
    private static void startSerial() throws Exception {
        // The slave side's shell lives as long as this process.
        Process p = new ProcessBuilder("script", "-qfec", "stty raw -echo; tty; while kill -0 " + ProcessHandle.current().pid()
                + " 2>/dev/null; do sleep 1; done", "/dev/null").start();
        processes.add(p);
        InputStream in = p.getInputStream();
        OutputStream out = p.getOutputStream();
        StringBuilder tty = new StringBuilder();
        for (int c; (c = in.read()) != '\n' && c >= 0; ) tty.append((char) c);
        String path = tty.toString().trim();
        System.setProperty("rcsdk.dev.hsPort2", path);
        thread(() -> {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) >= 0; ) {
                buf.write(chunk, 0, n);
                answerFrames(buf, out);
            }
        });
    }

    /** uart3: a datagram local socket at the endpoint the SDK connects to; frames go to the SDK's. */
    private static void startH16() throws Exception {
        LocalSocket s = new LocalSocket(LocalSocket.SOCKET_DGRAM);
        s.bind(new LocalSocketAddress(ConnectionDefaults.INSTANCE.getUart3EndpointName()));
        h16 = s;
        Object at = session;
        thread(() -> {
            // The SDK's end exists once it has connected.
            while (session == at) {
                try { s.connect(new LocalSocketAddress(ConnectionDefaults.INSTANCE.getUart3AppName())); break; }
                catch (Exception e) { Thread.sleep(100); }
            }
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            thread(() -> {
                while (session == at) {
                    synchronized (out) { out.write(answer((byte) 0xB1)); }
                    Thread.sleep(50);
                }
            });
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) >= 0; ) {
                buf.write(chunk, 0, n);
                synchronized (out) { answerFrames(buf, out); }
            }
        });
    }

    // ---- the AR8030 helper ----

    /**
     * Installs the helper stand-in where the SDK runs its helper from, and starts it once, as it
     * runs on the device before the SDK connects to it.
     */
    private static void startHelper(Context ctx) throws Exception {
        File helper = new File(RcSettings.INSTANCE.getHelperPath(ctx));
        stateFile = new File(helper.getParentFile(), "ar8030-link.properties");
        setLink(20, 0);
        String cp = new File(RcDeviceStandIn.class.getResource("Ar8030HelperStandIn.class").toURI()).getParentFile().getParent();
        String java = System.getProperty("java.home") + "/bin/java";
        Files.write(helper.toPath(), ("#!/bin/sh\nexec " + java + " -Xmx16m -cp " + cp + " rcdevice.Ar8030HelperStandIn "
                + stateFile + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        helper.setExecutable(true);
        // A free port, unless the run names one; the SDK reads it from the same property.
        if (System.getProperty("rcsdk.port.ar8030Helper") == null) {
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                System.setProperty("rcsdk.port.ar8030Helper", String.valueOf(free.getLocalPort()));
            }
        }
        String port = System.getProperty("rcsdk.port.ar8030Helper");
        processes.add(new ProcessBuilder(helper.getPath(), "-p", port, "-d", "0").redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start());
    }

    private interface Body { void run() throws Exception; }

    private static synchronized void thread(Body body) {
        Thread t = new Thread(() -> {
            try { body.run(); } catch (Exception ignored) { }
        }, "rc-device");
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }
}
