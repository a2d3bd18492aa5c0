/*
 * Runs the app once as a single Robolectric JUnit test, driven by system properties. It applies
 * the "before" calls, builds an intent and opens that activity, then runs half a second and
 * screens the first activity. Next it applies the scripted calls and runs for the given seconds (5
 * by default). Finally it screens every activity and writes a PNG of the top one, or of the first
 * if there is no top.
 */
package start;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: {@code mvn test -Dtest=Start [-Dactivity=CLASS] [-Ddata=URI] [-Dextras="k=v;..."]
 * [-Dbefore=CALLS] [-Dcalls="pkg.Class.method args; ..." | -Dcalls=@file] [-Dseconds=N] [-Dpng=FILE]}.
 * Robolectric is the Android host; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.MapBridgeNatives.class, Natives.G20ChannelReaderNatives.class},
        qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Launcher l = new Launcher();
        // Runs before the intent is built and the activity opened, so these calls can set up state
        // that the activity sees at launch.
        l.calls(System.getProperty("start.before"));
        Intent i = l.intent(System.getProperty("start.activity"), System.getProperty("start.data"),
                System.getProperty("start.extras"));
        Activity first = l.open(i);
        l.run(500);
        if (first != null) l.screen(first);
        l.calls(System.getProperty("start.calls"));
        // Seconds may be fractional: "0.5" gives 500 ms.
        l.run((long) (1000 * Double.parseDouble(System.getProperty("start.seconds", "5"))));
        for (Activity a : l.activities) l.screen(a);
        Activity last = l.top() != null ? l.top() : first;
        // An empty start.png skips writing the image; when the property is unset, the image goes
        // to target/start.png.
        String png = System.getProperty("start.png", "target/start.png");
        if (last != null && !png.isEmpty()) l.png(last, new File(png));
    }
}
