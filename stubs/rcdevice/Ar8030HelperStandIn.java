/*
 * Stands in for the AR8030 helper program that the RC SDK's AirLinkController starts
 * ("<helper> -p <port> -d <0|1>"): a program on the remote controller that serves its AR8030 air
 * link module on a loopback TCP port, one JSON object a line each way, as AR8030HelperSocketClient
 * speaks ({"id":n,"cmd":"get_status",...} -> {"id":n,"code":0,"data":...}). It answers the calls
 * the SDK makes while the link is up (init, get_status, get_chan_info, get_1v1_info) and the auto
 * MCS switch (set_auto_mcs, refused while there is no link; get_auto_mcs); the link figures come
 * from the state file that RcDeviceStandIn.setLink writes, read at each request.
 * Plain Java with no library, as it runs in its own process.
 */
package rcdevice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ar8030HelperStandIn {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
    private static final Pattern CMD = Pattern.compile("\"cmd\"\\s*:\\s*\"([^\"]*)\"");
    private static String stateFile;
    private static volatile boolean autoMcs;

    /** args: state file, then the helper's own "-p port -d debug". */
    public static void main(String[] args) throws Exception {
        stateFile = args[0];
        int port = 50002;
        for (int i = 1; i + 1 < args.length; i++) if (args[i].equals("-p")) port = Integer.parseInt(args[i + 1]);
        // Ends with the process that started it.
        ProcessHandle parent = ProcessHandle.current().parent().orElse(null);
        Thread watch = new Thread(() -> {
            while (parent != null && parent.isAlive()) {
                try { Thread.sleep(500); } catch (InterruptedException e) { return; }
            }
            System.exit(0);
        });
        watch.setDaemon(true);
        watch.start();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        // One helper serves the port; another one started meanwhile waits for it to go.
        while (true) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                break;
            } catch (java.net.BindException e) {
                Thread.sleep(500);
            }
        }
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    private static void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                Matcher id = ID.matcher(line), cmd = CMD.matcher(line);
                if (!id.find() || !cmd.find()) continue;
                out.write((answer(id.group(1), cmd.group(1), line) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }

    static String answer(String id, String cmd, String line) throws Exception {
        Properties st = new Properties();
        st.load(new StringReader(new String(Files.readAllBytes(Paths.get(stateFile)), StandardCharsets.UTF_8)));
        boolean linked = Boolean.parseBoolean(st.getProperty("linked", "true"));
        String chan = st.getProperty("chan", "0");
        String data;
        switch (cmd) {
            case "init":
                return "{\"id\":" + id + ",\"code\":0}";
            case "get_status":
                data = "{\"link_status_state\":[" + (linked ? 2 : 0) + "]}";
                break;
            case "get_chan_info":
                data = "{\"acs_chan\":" + chan + ",\"work_chan\":" + chan + ",\"chan_num\":1,\"auto_mode\":1,\"freq\":["
                        + st.getProperty("freq_khz", "0") + "],\"power\":[" + st.getProperty("power", "0") + "]}";
                break;
            case "set_auto_mcs":
                // The switch is the link's MCS mode: with no link there is nothing to switch.
                if (!linked) return "{\"id\":" + id + ",\"code\":-2,\"msg\":\"no link\"}";
                autoMcs = line.matches(".*\"enable\"\\s*:\\s*true.*");
                return "{\"id\":" + id + ",\"code\":0}";
            case "get_auto_mcs":
                data = String.valueOf(autoMcs);
                break;
            case "get_1v1_info":
                data = "{\"ap_snr\":" + st.getProperty("snr", "0") + ",\"dev_snr\":" + st.getProperty("snr", "0")
                        + ",\"ap_ldpc_err\":" + st.getProperty("ldpc_err", "0") + ",\"dev_ldpc_err\":" + st.getProperty("ldpc_err", "0")
                        + ",\"ap_tx_chan\":" + chan + ",\"dev_tx_chan\":" + chan + "}";
                break;
            default:
                return "{\"id\":" + id + ",\"code\":-1,\"msg\":\"unknown command " + cmd + "\"}";
        }
        return "{\"id\":" + id + ",\"code\":0,\"data\":" + data + "}";
    }
}
