package es.sylalin.viewer3d;

class XferActivity$3
implements Runnable {
    final /* synthetic */ boolean[] val$stop;
    final /* synthetic */ int[] val$phase;
    final /* synthetic */ Runnable val$publish;

    XferActivity$3(boolean[] blArray2, int[] nArray, Runnable runnable) {
        this.val$stop = blArray2;
        this.val$phase = nArray;
        this.val$publish = runnable;
    }

    @Override
    public void run() {
        while (!this.val$stop[0]) {
            try {
                Thread.sleep(450L);
            }
            catch (InterruptedException interrupted) {
                return;
            }
            // Ticks every 450 ms; phase 1 is skipped because on() publishes itself, and stop is
            // rechecked after sleeping.
            if (this.val$stop[0] || this.val$phase[0] == 1) continue;
            this.val$publish.run();
        }
    }
}
