/*
 * Checks the rules under the viewer's jobs directly, without the UI. KlfParser reads a file that
 * mixes good frames, a broken checksum, noise, a hand-built KP2 frame and NMEA sentences, and a
 * ping whose resolution changes. SceneBuilder must refuse builds that lack GPS or points, with the
 * matching message. A scene must round-trip through the cache for both ULTRA HD and lite, and
 * palettes must load in order. setUp loads the shipped palette file and points the static
 * SceneBuilder.tmpDir at a temporary cache folder, so the scene tests call it before building.
 */
package es.sylalin.visor3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the viewer's jobs rest on: frame checksums, the "no data" paths, the scene cache, palettes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static void setUp(File cache) throws Exception {
        // The path is relative to the module directory, where the tests run.
        SceneBuilder.loadPalette(new FileInputStream("src/main/assets/ultra3d/app/palettes.bin"), "sepia_new");
        SceneBuilder.tmpDir = cache;
    }

    @Test
    public void parserKeepsFramesWithGoodChecksumsAndCountsTheBadOnes() throws Exception {
        File f = Klf.write(tmp.newFile("p.klf"), 10, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Files.readAllBytes(f.toPath()));
        ByteArrayOutputStream bad = new ByteArrayOutputStream();
        Klf.frame(bad, 0x01, 2, new byte[]{1, 2, 3, 4});
        byte[] b = bad.toByteArray();
        // Flipping bits in the last byte spoils the frame's checksum, so the parser drops it and
        // counts an error.
        b[b.length - 1] ^= 0x55;                                      // checksum broken
        out.write(b);
        // The parser must step over these bytes to the CC 55 header of the KP2 frame that follows.
        out.write(new byte[]{0x13, 0x37, 0x00, (byte) 0xCC});         // noise between frames, a stray sync last
        // KP2 DIST of 7.000 m: CC 55, length 16, nB 3, class 1, id 2 << 3, u32 7000, Fletcher
        byte[] k2 = {(byte) 0xCC, 0x55, 16, 0, 3, 0, 0, 0x01, 0x10, 0, 0x58, 0x1B, 0, 0, 0, 0};
        int x = 0, y = 0;
        // Fletcher sum over bytes 2..13, from the length to the end of the payload: x adds each
        // byte mod 256 and y adds each running x.
        for (int k = 2; k < 14; k++) { x = (x + (k2[k] & 0xff)) & 0xff; y = (y + x) & 0xff; }
        k2[14] = (byte) x; k2[15] = (byte) y;
        out.write(k2);
        out.write("$GPGGA,120000,4000.6000,N,00300.6000,W,1,08,1.0,0.0,M,0.0,M,,*6D\r\n".getBytes("US-ASCII"));
        out.write("$GPGGA,120001,4000.7000,N,00300.7000,W,1,08,1.0,0.0,M,0.0,M,,*00\r\n".getBytes("US-ASCII"));
        try (FileOutputStream o = new FileOutputStream(f)) { out.writeTo(o); }

        // The progress callback is ignored.
        KlfParser.Result r = KlfParser.parseFile(f.getPath(), (e, c, n) -> { });
        assertEquals(10, r.echograms.size());
        assertEquals(40, r.kp1);
        assertEquals(1, r.kp2);
        assertEquals(1, r.nmea);
        assertEquals(2, r.errors);
        // Klf.write gave 10 distances and 10 GPS points; the KP2 frame adds distance 10 (7000 mm
        // is 7.0 m) and the first GGA adds point 10.
        assertEquals(11, r.distances.size());
        assertEquals(7.0, r.distances.get(10).value, 1e-9);
        assertEquals(11, r.gpsTrack.size());
        // 4000.6000 N is 40 degrees 0.6 minutes, or 40.01; 00300.6000 W gives -3.01.
        assertEquals(40.01, r.gpsTrack.get(10).lat, 1e-9);
        assertEquals(-3.01, r.gpsTrack.get(10).lon, 1e-9);
    }

    @Test
    public void aPingAtANewResolutionKeepsItsFirstFrame() throws Exception {
        // ping 1: one frame of 200 samples at 0.05 m; ping 2: 0.1 m, two frames of 100 (offsets 0, 100)
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] f : new int[][]{{0, 50, 200}, {0, 100, 100}, {100, 100, 100}}) {
            // Each payload is three little-endian shorts (offset, the resolution value, 0)
            // followed by f[2] samples, all 40; the callback checks that every delivered column
            // starts with 40.
            java.nio.ByteBuffer c = java.nio.ByteBuffer.allocate(6 + f[2]).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) f[0]).putShort((short) f[1]).putShort((short) 0);
            for (int k = 0; k < f[2]; k++) c.put((byte) 40);
            Klf.frame(out, 0x01, 3, c.array());
        }
        File f = tmp.newFile("res.klf");
        try (FileOutputStream o = new FileOutputStream(f)) { out.writeTo(o); }
        KlfParser.Result r = KlfParser.parseFile(f.getPath(), (e, c, n) -> assertEquals(40, c[0]));
        // The second ping keeps its offset-0 frame although it arrived right after the resolution
        // change, so its two frames join into 200 samples with no gaps.
        assertEquals(2, r.echograms.size());
        assertEquals(200, r.echograms.get(1).len);
        assertEquals(0.1, r.echograms.get(1).res, 1e-9);
        assertEquals(null, r.echograms.get(1).gaps);
    }

    @Test
    public void withoutGpsOrWithTooFewPointsTheSceneSaysWhy() throws Exception {
        setUp(tmp.newFolder("c"));
        // LITE is static and stays set for later builds in the same process.
        SceneBuilder.LITE = true;
        String[] want = {Native3DText.noGps, Native3DText.noData};
        // Record a has 40 pings without GPS and must fail with noGps; record b has GPS but only 6
        // pings and must fail with noData.
        File[] recs = {Klf.write(tmp.newFile("a.klf"), 40, false, false), Klf.write(tmp.newFile("b.klf"), 6, true, false)};
        for (int k = 0; k < 2; k++) {
            try {
                SceneBuilder.build(recs[k].getPath(), true, (s, v) -> { });
                fail();
            } catch (SceneBuilder.UserMsg m) {
                assertEquals(want[k], m.getMessage());
            }
        }
        // The same 6-ping record still gives a 2D scene with 6 columns.
        assertEquals(6, Scene2D.build(recs[1].getPath(), (s, v) -> { }).echo.columns());   // the 2D player still opens
    }

    @Test
    public void anUltraHdSceneCalculatedOnceIsReadBackFromTheCache() throws Exception {
        setUp(tmp.newFolder("c"));
        String klf = Klf.write(tmp.newFile("u.klf"), 40, true, false).getPath();
        try {
            SceneBuilder.LITE = false;
            SceneData first = SceneBuilder.build(klf, true, (s, v) -> { });
            // awaitSave blocks until the background save ends, so the entry exists before the
            // cache-only read.
            SceneCache.awaitSave();
            // With cacheOnly the second build has to come from the cache; equal grid width,
            // heights and fish count show it is the same scene.
            SceneBuilder.cacheOnly = true;                            // as the viewer reads CalcService's scene
            SceneData again = SceneBuilder.build(klf, true, (s, v) -> { });
            assertFalse(again.lite);
            assertEquals(first.gw, again.gw);
            assertArrayEquals(first.height, again.height, 0f);
            assertEquals(first.tg.fish.size(), again.tg.fish.size());
            SceneBuilder.cacheOnly = false;
            SceneBuilder.LITE = true;
            // A lite build is cached under its own entry apart from the ULTRA HD one, and the
            // second lite call reads that entry.
            assertTrue(SceneBuilder.build(klf, true, (s, v) -> { }).lite);
            assertTrue(SceneBuilder.build(klf, true, (s, v) -> { }).lite);   // the lite scene, from its own entry
        } finally {
            // cacheOnly is static, so it is reset even when an assertion fails; LITE is left true.
            SceneBuilder.cacheOnly = false;
        }
    }

    @Test
    public void palettesFollowTheirOrderWithSepiaFirstAndAnUnknownIdTakesTheFirst() throws Exception {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // A palette stream is one JSON line giving the order, then 3072 bytes of LUT per id in
        // that order; here they are filled with 1, 2 and 3 for deep, sepia_new and ice.
        p.write("{\"order\":[\"deep\",\"sepia_new\",\"ice\"]}\n".getBytes("UTF-8"));
        for (int k = 1; k <= 3; k++) { byte[] lut = new byte[3072]; Arrays.fill(lut, (byte) k); p.write(lut); }
        SceneBuilder.loadPalette(new ByteArrayInputStream(p.toByteArray()), "ice");
        // sepia_new moves to the front and the others keep their order, so palLuts[0] is the LUT
        // of 2s, and picking ice makes lut its LUT of 3s.
        assertEquals(Arrays.asList("sepia_new", "deep", "ice"), Arrays.asList(SceneBuilder.palIds));
        assertEquals(2, SceneBuilder.palLuts[0][0]);
        assertEquals(3, SceneBuilder.lut[3071]);
        // An unknown id takes the LUT of the first id in the file's own order, deep, filled with
        // 1s, not the sepia_new put first in palIds.
        SceneBuilder.loadPalette(new ByteArrayInputStream(p.toByteArray()), "nope");
        assertEquals(1, SceneBuilder.lut[0]);
        // Reloading the shipped file leaves the static palette state as the other tests expect it.
        SceneBuilder.loadPalette(new FileInputStream("src/main/assets/ultra3d/app/palettes.bin"), "sepia_new");
        assertEquals("sepia_new", SceneBuilder.palIds[0]);
        assertEquals(3072, SceneBuilder.lut.length);
    }
}
