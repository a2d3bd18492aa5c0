package ixvavan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.util.Log;

/**
 * IxvaVan: foreground service para el pipeline del joystick G20.
 *
 * Un foreground service mantiene el proceso vivo con una notificacion
 * persistente aunque la actividad se cierre o la app quede en background.
 *
 * Este service NO toca nada del joystick por si mismo; solo mantiene vivo
 * el proceso. La lectura de canales vive en G20ChannelReader.
 */
public class G20ForegroundService extends Service {

    private static final String TAG = "G20FgService";
    private static final String CHANNEL_ID = "ixvavan_g20_bridge";
    private static final int NOTIF_ID = 0xC0DE;

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
        // The channel is ensured first because the notification is built on CHANNEL_ID. Calling
        // startForeground in onCreate meets the deadline that follows startForegroundService.
        startForeground(NOTIF_ID, buildNotification());
        Log.i(TAG, "started — process now kept alive in background for G20 stick bridging");
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // START_STICKY: si Android mata el proceso, lo recrea con intent=null.
        return START_STICKY;
    }

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) { return null; }

    @Override
    public void onTaskRemoved(android.content.Intent rootIntent) {
        // El usuario desliza la app desde recents. El servicio sigue vivo
        // mientras la OS no lo mate.
        Log.i(TAG, "task removed — service keeps running, process kept alive");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "stopping — process may now be killed by the system");
        super.onDestroy();
    }

    private void ensureChannel() {
        NotificationManager nm =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // With this early return, later edits to the name, description or importance never reach
        // an existing channel. Importance cannot be changed after creation anyway.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "Joystick G20 → barco",
            NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Mantiene el bridge entre el mando G20 y el barco "
                        + "activo aunque la app esté cerrada.");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Resuelve la activity por nombre de clase; si falla, la notificacion
     * queda sin tap target.
     */
    private Notification buildNotification() {
        // Tap → abre la app
        android.content.Intent launch = null;
        android.app.PendingIntent contentIntent = null;
        try {
            // Resolved by name at run time. A lookup failure lands in the catch below and leaves
            // contentIntent null.
            Class<?> actCls = Class.forName("ixvavan.IxvaVanActivity");
            launch = new android.content.Intent(this, actCls);
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing activity instance forward
            // instead of stacking a new one.
            launch.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                          | android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            // UPDATE_CURRENT refreshes an existing one with request code 0.
            int pflags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                       | android.app.PendingIntent.FLAG_IMMUTABLE;
            contentIntent = android.app.PendingIntent.getActivity(
                this, 0, launch, pflags);
        } catch (Throwable ignore) {
            // Sin content intent, la notificacion queda sin tap target - igual
            // mantiene el foreground service vivo.
        }

        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
        // Ongoing so the user cannot swipe it away. Alert-once keeps any repost under NOTIF_ID
        // silent.
        b.setContentTitle("IxvaVan — joystick G20 activo")
         .setContentText("Toca para abrir la app")
         .setSmallIcon(android.R.drawable.ic_media_play)
         .setOngoing(true)
         .setOnlyAlertOnce(true);
        if (contentIntent != null) b.setContentIntent(contentIntent);
        return b.build();
    }
}
