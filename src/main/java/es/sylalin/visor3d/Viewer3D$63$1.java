package es.sylalin.visor3d;

class Viewer3D$63$1 implements Runnable {
    final /* synthetic */ Viewer3D$63 this$1;
    final /* synthetic */ int val$result;
    
    Viewer3D$63$1(final Viewer3D$63 this$1, final int val$result) {
        this.this$1 = this$1;
        this.val$result = val$result;
    }
    
    @Override
    public void run() {
        // Runs on the ui handler, so calcDone gets the background result on that thread.
        this.this$1.this$0.calcDone(this.val$result);
    }
}
