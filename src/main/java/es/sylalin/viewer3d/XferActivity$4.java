package es.sylalin.viewer3d;

import es.sylalin.native3d.KlfMerge;

class XferActivity$4
implements KlfMerge.Progress2 {
    final /* synthetic */ Object val$lock;
    final /* synthetic */ long val$startTime;
    final /* synthetic */ double[] val$rate;
    final /* synthetic */ long[] val$sample;
    final /* synthetic */ int[] val$phase;
    final /* synthetic */ double[] val$top;
    final /* synthetic */ String val$id;

    XferActivity$4(Object object, long l, double[] dArray, long[] lArray, int[] nArray, double[] dArray2, String string) {
        this.val$lock = object;
        this.val$startTime = l;
        this.val$rate = dArray;
        this.val$sample = lArray;
        this.val$phase = nArray;
        this.val$top = dArray2;
        this.val$id = string;
    }

    @Override
    public void scan(long done, long total) {
        Object object = this.val$lock;
        synchronized (object) {
            long now = System.currentTimeMillis();
            // Rate is items per ms since start, updated only when something is done and time has
            // passed, so it is never zero-divided or reset to zero.
            if (done > 0L && now > this.val$startTime) {
                this.val$rate[0] = (double)done / (double)(now - this.val$startTime);
            }
            this.val$sample[0] = done;
            this.val$sample[1] = total;
            this.val$sample[2] = now;
        }
    }

    @Override
    public void on(long done, long total) {
        Object object = this.val$lock;
        synchronized (object) {
            // Phase 1 makes the ticker skip publishing; merge progress maps into 0.42..0.64, so 50
            // of 100 gives 0.53.
            this.val$phase[0] = 1;
            double target = 0.42 + 0.22 * (double)done / (double)Math.max(1L, total);
            if (target > this.val$top[0]) {
                this.val$top[0] = target;
            }
            XferActivity.status(this.val$id, "run", (long)(this.val$top[0] * 1000.0), 1000L, 0, null);
        }
    }
}
