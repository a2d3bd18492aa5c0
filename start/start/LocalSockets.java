/*
 * Emulates LocalSocket with in-process queues. A process-wide map joins each bound name to that
 * socket's inbox queue. A write copies its bytes into the inbox of the connected peer, and a read
 * takes one datagram at a time from the socket's own inbox. close unbinds the name only if it
 * still points at this socket's queue, then queues an empty end marker. The map is static, so the
 * @Resetter clears it, letting each test start with no bound names.
 */
package start;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Android's local sockets for the Robolectric host, which has none: datagram sockets in the
 * abstract namespace, between threads of this process. bind takes a name, connect names the peer
 * that writes go to, and each read returns one datagram (-1 once closed).
 */
@Implements(LocalSocket.class)
public class LocalSockets {
    /**
     * Maps a bound name to the inbox of the socket bound there. A ConcurrentHashMap lets sockets
     * on different threads bind, look up and unbind without extra locking.
     */
    private static final Map<String, LinkedBlockingQueue<byte[]>> bound = new ConcurrentHashMap<>();
    /**
     * Compared by identity, not content. A zero-length datagram from a peer is a different array,
     * so it arrives as a read of 0 bytes rather than as end of stream.
     */
    private static final byte[] CLOSED = new byte[0];
    private String name;
    private String peer;
    /**
     * Every socket has its own inbox, even if it never binds, so close can always mark it.
     */
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

    @Resetter
    public static void reset() {
        bound.clear();
    }

    @Implementation
    protected void bind(LocalSocketAddress a) throws IOException {
        // putIfAbsent checks and claims the name in one atomic step. A second bind to the same
        // name fails and leaves the first socket's queue bound.
        if (bound.putIfAbsent(a.getName(), queue) != null) throw new IOException("Address already in use");
        name = a.getName();
    }

    @Implementation
    protected void connect(LocalSocketAddress a) throws IOException {
        // Only checks that the peer is bound now. Each write looks the peer up again, so writes
        // fail with "Connection refused" once the peer has closed.
        if (!bound.containsKey(a.getName())) throw new IOException("Connection refused");
        peer = a.getName();
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] b = new byte[1];
                // Goes through the block read with length 1, so all but the first byte of each
                // datagram is dropped. The 0xFF mask makes byte 0xFF read as 255 instead of -1.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                byte[] d;
                try { d = queue.take(); } catch (InterruptedException e) { throw new InterruptedIOException(); }
                if (d == CLOSED) {
                    // Puts the marker back so every later read, on this or another thread, also
                    // returns -1.
                    queue.offer(CLOSED);
                    return -1;
                }
                // A datagram longer than len is cut. For example, a 10-byte datagram read with len
                // 4 returns 4 bytes and the other 6 are lost; the next read takes the next
                // datagram.
                int n = Math.min(len, d.length);
                System.arraycopy(d, 0, b, off, n);
                return n;
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override public void write(byte[] b, int off, int len) throws IOException {
                LinkedBlockingQueue<byte[]> q = peer == null ? null : bound.get(peer);
                if (q == null) throw new IOException("Connection refused");
                // Copying means the caller may reuse its buffer. offer on this unbounded queue
                // never blocks.
                q.offer(Arrays.copyOfRange(b, off, off + len));
            }
        };
    }

    @Implementation
    protected void close() {
        // The two-argument remove unbinds only while the name still maps to this queue. A socket
        // bound to the same name after a reset is therefore left alone.
        if (name != null) bound.remove(name, queue);
        queue.offer(CLOSED);
    }
}
