/*
 * Records the app's native callbacks. Robolectric shadows below replace static native methods of
 * two app classes, and each one forwards to got. got formats the call as name(arg, ...) text,
 * appends it to the shared calls list and, while print is set, echoes it to standard output.
 */
package start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the Qt side's native library: each {@code native} callback of the app is caught here,
 * printed with its arguments and kept in {@link #calls}.
 */
public final class Natives {
    /**
     * Appended to only inside the synchronized got. Nothing in this file clears it, so it keeps
     * every call recorded since the class loaded.
     */
    public static final List<String> calls = new ArrayList<>();
    public static boolean print = true;

    /**
     * synchronized so that callbacks from different threads append to the plain ArrayList one at a
     * time and their printed lines do not interleave.
     */
    static synchronized void got(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            Object a = args[i];
            // An int[] is shown element by element, e.g. [1, 2, 3]; String.valueOf would print
            // only its type and hash. Any other value goes through String.valueOf, so null prints
            // as "null".
            sb.append(a instanceof int[] ? Arrays.toString((int[]) a) : String.valueOf(a));
        }
        String s = sb.append(')').toString();
        calls.add(s);
        if (print) System.out.println("native " + s);
    }

    @Implements(className = "ixvavan.MapBridge")
    public static class MapBridgeNatives {
        /**
         * The map object is recorded only as the text "map" or null, so the list never holds a
         * reference to the map.
         */
        @Implementation public static void nativeOnMapReady(Object map) { got("nativeOnMapReady", map == null ? null : "map"); }
        @Implementation public static void nativeOnMapClick(double lat, double lon) { got("nativeOnMapClick", lat, lon); }
        @Implementation public static void nativeOnMapDoubleTap(double lat, double lon) { got("nativeOnMapDoubleTap", lat, lon); }
        @Implementation public static void nativeOnMapLongClick(double lat, double lon) { got("nativeOnMapLongClick", lat, lon); }
        @Implementation public static void nativeOnMarkerClick(double lat, double lon, String title) { got("nativeOnMarkerClick", lat, lon, title); }
        @Implementation public static void nativeOnCameraIdle(double lat, double lon, float zoom, float bearing) { got("nativeOnCameraIdle", lat, lon, zoom, bearing); }
    }

    @Implements(className = "ixvavan.G20ChannelReader")
    public static class G20ChannelReaderNatives {
        /**
         * Passed as a single argument so got prints the whole array with Arrays.toString.
         */
        @Implementation public static void nativeOnChannelsChanged(int[] channels) { got("nativeOnChannelsChanged", (Object) channels); }
        @Implementation public static void nativeOnSignalQualityChanged(int quality) { got("nativeOnSignalQualityChanged", quality); }
    }
}
