package es.sylalin.visor3d;

import android.util.Log;

/**
 * Background scene calculation. It runs calcApart with SceneBuilder.LITE forced false and posts
 * the code to the ui handler.
 */
class Viewer3D$63 implements Runnable {
    final Viewer3D this$0;
    final /* synthetic */ boolean val$low;
    
    Viewer3D$63(final Viewer3D this$0, final boolean val$low) {
        this.this$0 = this$0;
        this.val$low = val$low;
    }
    
    @Override
    public void run() {
        final boolean low = this.val$low;
        int n;
        try {
            final boolean lite = SceneBuilder.LITE;
            // LITE is static, so the finally block restores it even if calcApart throws.
            SceneBuilder.LITE = false; // este calculo SI puede ser ALTO
            try {
                n = this.this$0.calcApart(this.val$low);
                // Red de seguridad: si la calidad ALTA no termina, se repliega
                // a LIGERA (salvo visor cerrado o generación ya superada).
                if (n != 2 && !low && !this.this$0.closed && this.this$0.myGen == Viewer3D.GEN) {
                    Log.w("Native3D", "ULTRA HD alta no termino -> ligera");
                    // The retry also runs with LITE false, which is only restored after it.
                    n = this.this$0.calcApart(true);
                }
            }
            finally {
                SceneBuilder.LITE = lite;
            }
        }
        catch (Throwable t) {
            Log.w("Native3D", "3D en segundo plano: " + t);
            // Any Throwable, including Errors, is reported as 3. Only 2 counts as finished.
            n = 3;
        }
        final int result = n;
        // Posted in every case, failure included, so calcDone always runs once per job.
        this.this$0.ui.post(new Viewer3D$63$1(this, result));
    }
}
