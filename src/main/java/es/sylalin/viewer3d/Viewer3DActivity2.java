package es.sylalin.viewer3d;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * El mismo visor con su propio perfil de WebView (sufijo "v3db").
 */
public class Viewer3DActivity2 extends Viewer3DActivity {
    @Override
    protected void onCreate(Bundle saved) {
        // el sufijo del perfil debe fijarse antes de crear cualquier WebView
        try { WebView.setDataDirectorySuffix("v3db"); }
        catch (Throwable ig) {}
        super.onCreate(saved);
    }
}
