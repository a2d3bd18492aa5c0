/*
 * Under the shared lock, turns the current phase's progress into a fraction, raises top[0] only
 * when the new value is higher, and reports top[0] as thousandths through XferActivity.status.
 */
package es.sylalin.viewer3d;

class XferActivity$2
implements Runnable {
    final Object lock;
    final double[] top;
    final int[] phase;
    final long[] sample;
    final double[] rate;
    final long[] stage;
    final String id;

    XferActivity$2(Object lock, double[] top, int[] phase, long[] sample, double[] rate, long[] stage, String id) {
        this.lock = lock;
        this.top = top;
        this.phase = phase;
        this.sample = sample;
        this.rate = rate;
        this.stage = stage;
        this.id = id;
    }

    @Override
    public void run() {
        synchronized (this.lock) {
            long now = System.currentTimeMillis();
            double target = this.top[0];
            if (this.phase[0] == 0) {
                // Phase 0 extrapolates the last scan sample as done plus rate times the
                // milliseconds since it, over total, capped at 0.98 and scaled into 0..0.42; e.g.
                // (500 + 0.5*200)/1000 gives 0.252.
                target = 0.0 + 0.42 * Math.min(0.98, (this.sample[0] + this.rate[0] * (now - this.sample[2])) / Math.max(1L, this.sample[1]));
            } else if (this.phase[0] == 2) {
                target = 0.64 + 0.3600000000000001 * Math.min(0.98, (double)(now - this.stage[0]) / Math.max(1L, this.stage[1]));
            }
            if (target > this.top[0]) {
                this.top[0] = target;
            }
            XferActivity.status(this.id, "run", (long)(this.top[0] * 1000.0), 1000L, 0, null);
        }
    }
}
