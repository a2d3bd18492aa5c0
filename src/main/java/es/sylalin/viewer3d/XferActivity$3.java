/*
 * Wakes every 450 ms and invokes publish, except in phase 1, until stop[0] is set or the thread is
 * interrupted.
 */
package es.sylalin.viewer3d;

class XferActivity$3
implements Runnable {
    final boolean[] stop;
    final int[] phase;
    final Runnable publish;

    XferActivity$3(boolean[] stop, int[] phase, Runnable publish) {
        this.stop = stop;
        this.phase = phase;
        this.publish = publish;
    }

    @Override
    public void run() {
        while (!this.stop[0]) {
            try {
                Thread.sleep(450L);
            }
            catch (InterruptedException interrupted) {
                return;
            }
            if (this.stop[0] || this.phase[0] == 1) continue;
            this.publish.run();
        }
    }
}
