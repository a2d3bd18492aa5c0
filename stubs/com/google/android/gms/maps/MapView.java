// Stand-in for Google Maps SDK's MapView: a FrameLayout that owns a stand-in GoogleMap, draws it, and feeds it
// taps, long presses, drags (pan) and pinches (zoom).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this);
        map.mapType = options.mapType;
        map.ui.compass = options.compass;
        map.ui.mapToolbar = options.mapToolbar;
        map.ui.zoomControls = options.zoomControls;
        map.ui.tilt = options.tiltGestures;
        // A plain OnGestureListener (no double-tap listener) so each tap of a double tap is a click.
        gestures = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            public boolean onDown(MotionEvent e) { return true; }
            public void onShowPress(MotionEvent e) {}
            public boolean onSingleTapUp(MotionEvent e) { map.tap(e.getX(), e.getY()); return true; }
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) { map.pan(dx, dy); return true; }
            public void onLongPress(MotionEvent e) { map.longPress(e.getX(), e.getY()); }
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) { return false; }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) { map.zoomBy(d.getScaleFactor()); return true; }
        });
    }

    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}

    /** Drops the map's pending callbacks (ready, loaded, snapshot, idle). */
    public void onDestroy() { map.main.removeCallbacksAndMessages(null); }

    /** Posts onMapReady on the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) { map.main.post(() -> callback.onMapReady(map)); }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        pinch.onTouchEvent(e);
        gestures.onTouchEvent(e);
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) map.settle();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        map.render(canvas);
        super.dispatchDraw(canvas);
    }
}
