package start;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Android's end of a process for the Robolectric host, where all of the app's processes are one
 * JVM. When a service that runs in a process of its own kills its process, the threads that run
 * that service's code end with it. A killProcess of the main thread's process in the uncaught-exception
 * handler that the start calls ({@link #dying}) does not return, as on a device.
 */
@Implements(android.os.Process.class)
public class Processes extends ShadowProcess {
    static volatile Thread dying;

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        Thread me = Thread.currentThread();
        String svc = pid == android.os.Process.myPid() ? ownProcessService(me.getStackTrace()) : null;
        if (svc != null) for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == me || !runs(t.getValue(), svc)) continue;
            System.out.println("<- " + svc + "'s process ends: thread " + t.getKey().getName() + " ends");
            t.getKey().interrupt();
        }
        if (me == dying) throw new ThreadDeath();
    }

    /** The service among the frames that the manifest puts in a process of its own, if any. */
    private static String ownProcessService(StackTraceElement[] frames) {
        Application app = RuntimeEnvironment.getApplication();
        for (StackTraceElement f : frames) {
            String cls = f.getClassName().split("\\$")[0];
            try {
                if (!Service.class.isAssignableFrom(Class.forName(cls, false, Processes.class.getClassLoader()))) continue;
                ServiceInfo si = app.getPackageManager().getServiceInfo(new ComponentName(app, cls), 0);
                if (si.processName != null && !si.processName.equals(app.getPackageName())) return cls;
            } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
                // not a service of the app
            }
        }
        return null;
    }

    private static boolean runs(StackTraceElement[] frames, String cls) {
        for (StackTraceElement f : frames) {
            if (f.getClassName().equals(cls) || f.getClassName().startsWith(cls + "$")) return true;
        }
        return false;
    }
}
