/*
 * Checks GpsSidecar.write, which reads a .klf recording and writes "<path>.gps" with one
 * lat,lon,0,depth line per accepted GGA fix. rec() assembles the recordings from NMEA sentences,
 * checksummed by nmea(), and from raw binary frames such as dist(). The tests expect write to
 * return the point count, -1 when the sidecar already exists, and 0 with no file when there is no
 * fix.
 */
package es.sylalin.viewer3d;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsSidecarTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * XOR of every character between $ and *, printed as two uppercase hex digits; each sentence
     * ends in CRLF.
     */
    static String nmea(String body) {
        int cs = 0;
        for (char c : body.toCharArray()) cs ^= c;
        return String.format("$%s*%02X\r\n", body, cs);
    }

    /** KP1 DIST frame: BB 55 00 class id L payload ckA ckB, Fletcher over 00..payload. */
    static byte[] dist(long mm) {
        // The 4-byte payload is the distance in millimetres, little-endian. dist(12340) carries 34
        // 30 00 00 and reads back as a depth of 12.34 m.
        byte[] f = {(byte) 0xBB, 0x55, 0, 0x01, 0x02, 4,
                (byte) mm, (byte) (mm >> 8), (byte) (mm >> 16), (byte) (mm >> 24), 0, 0};
        int a = 0, b = 0;
        // Two running sums mod 256 over byte 2 up to the checksum slots, with b adding each
        // successive a.
        for (int k = 2; k < f.length - 2; k++) { a = (a + (f[k] & 0xFF)) & 0xFF; b = (b + a) & 0xFF; }
        f[f.length - 2] = (byte) a;
        f[f.length - 1] = (byte) b;
        return f;
    }

    File rec(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Strings are wrapped into checksummed NMEA sentences; byte arrays go in unchanged.
        for (Object p : parts) out.write(p instanceof byte[] ? (byte[]) p : nmea((String) p).getBytes(StandardCharsets.US_ASCII));
        File f = tmp.newFile("r.klf");
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    List<String> sidecar(File f) throws Exception {
        return Files.readAllLines(new File(f.getPath() + ".gps").toPath());
    }

    @Test
    public void writesTrackWithDepthsAndNeverOverwrites() throws Exception {
        File f = rec("GPGGA,120000,4023.5000,N,00330.0000,W,1,08,1.0,0.0,M,0.0,M,,",
                "SDDBT,17.1,f,5.2,M,2.8,F",
                "GNGGA,120001,4023.5100,N,00330.0100,W,1,08,1.0,0.0,M,0.0,M,,",
                "SDDBT,19.7,f,6.0,M,3.3,F");
        assertEquals(2, GpsSidecar.write(f));
        // 4023.5000 is 40° 23.5', giving 40.3916667. W makes the longitude negative, so 3° 30'
        // gives -3.5000000. DBT's metre field gives 5.20, and the GNGGA talker counts like GPGGA.
        assertEquals(List.of("40.3916667,-3.5000000,0,5.20", "40.3918333,-3.5001667,0,6.00"), sidecar(f));
        // A second write finds the sidecar already there and returns -1.
        assertEquals(-1, GpsSidecar.write(f));
    }

    @Test
    public void badChecksumAndNoFixAreSkippedBinaryDepthCounts() throws Exception {
        // The checksum is forced to 00 and written raw, so nmea() cannot correct it.
        byte[] bad = "$GPGGA,120002,4100.0000,N,00300.0000,E,1,08,1.0,0.0,M,0.0,M,,*00\r\n".getBytes(StandardCharsets.US_ASCII);
        File f = rec(bad,
                "GPGGA,120003,4200.0000,N,00300.0000,E,0,00,1.0,0.0,M,0.0,M,,",
                "GPGGA,120004,4030.0000,S,00300.0000,E,1,08,1.0,0.0,M,0.0,M,,",
                dist(12340),
                "GPGGA,120005,4031.0000,S,00300.0000,E,1,08,1.0,0.0,M,0.0,M,,");
        // Of the four GGA sentences only the two southern ones count; the bad checksum and fix
        // quality 0 are dropped. 30' S gives -40.5000000. The single 12.34 m binary depth appears
        // on both lines, the fix before it and the one after.
        assertEquals(2, GpsSidecar.write(f));
        assertEquals(List.of("-40.5000000,3.0000000,0,12.34", "-40.5166667,3.0000000,0,12.34"), sidecar(f));
    }

    @Test
    public void nothingToWriteLeavesNoSidecar() throws Exception {
        File f = rec("SDDBT,17.1,f,5.2,M,2.8,F");
        // A depth with no fix gives 0 points, and no sidecar file is created.
        assertEquals(0, GpsSidecar.write(f));
        assertEquals(false, new File(f.getPath() + ".gps").exists());
    }

    @Test
    public void aStraySyncByteOrAShortLengthLosesNoFrame() throws Exception {
        // a stray KP1 start right before a GGA, and a KP2 header whose length (2) is under its own
        // 6 bytes right before a DBT
        File f = rec(new byte[]{(byte) 0xBB},
                "GPGGA,120000,4023.5000,N,00330.0000,W,1,08,1.0,0.0,M,0.0,M,,",
                new byte[]{(byte) 0xCC, 0x55, 2, 0},
                "SDDBT,17.1,f,5.2,M,2.8,F");
        // The stray 0xBB and the too-short KP2 header must not swallow the GGA and DBT bytes that
        // follow them.
        assertEquals(1, GpsSidecar.write(f));
        assertEquals(List.of("40.3916667,-3.5000000,0,5.20"), sidecar(f));
    }
}
