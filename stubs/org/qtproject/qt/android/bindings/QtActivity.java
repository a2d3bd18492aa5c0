// Stand-in for Qt's QtActivity (the Qt host activity): a plain Activity; no Qt runtime is loaded.
// Like the Qt host, it sets its own layout (where the Qt UI and the views it hosts go) on create.
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class QtActivity extends Activity {

    public QtActivity() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) { return super.dispatchTouchEvent(ev); }
}
