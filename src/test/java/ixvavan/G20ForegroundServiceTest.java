/*
 * Starts G20ForegroundService under Robolectric and checks that it runs in the foreground. Its
 * notification must have id 0xC0DE, a title containing G20 and a low-importance channel. The test
 * then fires the notification's content intent and expects IxvaVanActivity on top.
 */
package ixvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

@RunWith(RobolectricTestRunner.class)
public class G20ForegroundServiceTest {

    @Test
    public void keepsAliveWithANotificationThatOpensTheApp() throws Exception {
        Launcher l = new Launcher();
        l.app.startForegroundService(new Intent(l.app, G20ForegroundService.class));
        // Each step that starts or sends something is followed by l.follow() before its result is
        // read; the service is then taken as the first entry of l.services.
        l.follow();
        Service s = l.services.get(0);
        assertEquals(0xC0DE, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("G20"));
        NotificationManager nm = l.app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(n.getChannelId()).getImportance());

        // Sending the content intent stands for a tap on the notification.
        n.contentIntent.send();
        l.follow();
        assertTrue(l.top() instanceof IxvaVanActivity);
    }
}
