// Stand-in for androidx.core's ContextCompat: only checkSelfPermission, done by the framework call.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
