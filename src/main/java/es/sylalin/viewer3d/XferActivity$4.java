/*
 * Receives KlfMerge progress: scan stores the latest sample and per-millisecond rate that phase-0
 * extrapolation reads, while on switches to phase 1 and reports merge progress directly.
 */
package es.sylalin.viewer3d;

import es.sylalin.native3d.KlfMerge;

class XferActivity$4
implements KlfMerge.Progress2 {
    final Object lock;
    final long startTime;
    final double[] rate;
    final long[] sample;
    final int[] phase;
    final double[] top;
    final String id;

    XferActivity$4(Object lock, long startTime, double[] rate, long[] sample, int[] phase, double[] top, String id) {
        this.lock = lock;
        this.startTime = startTime;
        this.rate = rate;
        this.sample = sample;
        this.phase = phase;
        this.top = top;
        this.id = id;
    }

    @Override
    public void scan(long done, long total) {
        synchronized (this.lock) {
            long now = System.currentTimeMillis();
            // The rate is updated only once work is done and time has passed, so the divisor is
            // never zero or negative.
            if (done > 0L && now > this.startTime) {
                this.rate[0] = (double)done / (now - this.startTime);
            }
            this.sample[0] = done;
            this.sample[1] = total;
            this.sample[2] = now;
        }
    }

    @Override
    public void on(long done, long total) {
        synchronized (this.lock) {
            this.phase[0] = 1;
            // Maps into 0.42..0.64; e.g. 50 of 100 gives 0.53, reported as 530.
            double target = 0.42 + 0.22 * done / Math.max(1L, total);
            if (target > this.top[0]) {
                this.top[0] = target;
            }
            XferActivity.status(this.id, "run", (long)(this.top[0] * 1000.0), 1000L, 0, null);
        }
    }
}
