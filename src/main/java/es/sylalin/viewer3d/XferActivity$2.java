package es.sylalin.viewer3d;

class XferActivity$2
implements Runnable {
    final /* synthetic */ Object val$lock;
    final /* synthetic */ double[] val$top;
    final /* synthetic */ int[] val$phase;
    final /* synthetic */ long[] val$sample;
    final /* synthetic */ double[] val$rate;
    final /* synthetic */ long[] val$stage;
    final /* synthetic */ String val$id;

    XferActivity$2(Object object, double[] dArray, int[] nArray, long[] lArray, double[] dArray2, long[] lArray2, String string) {
        this.val$lock = object;
        this.val$top = dArray;
        this.val$phase = nArray;
        this.val$sample = lArray;
        this.val$rate = dArray2;
        this.val$stage = lArray2;
        this.val$id = string;
    }

    @Override
    public void run() {
        Object object = this.val$lock;
        synchronized (object) {
            long now = System.currentTimeMillis();
            double target = this.val$top[0];
            if (this.val$phase[0] == 0) {
                // Phase 0 extrapolates the last scan sample by rate times elapsed ms, capped at
                // 0.98 of total, into 0..0.42: 500 done, 2 per ms, 100 ms later, total 1000 gives
                // 0.294.
                target = 0.0 + 0.42 * Math.min(0.98, (double)((double)this.val$sample[0] + this.val$rate[0] * (double)(now - this.val$sample[2])) / (double)Math.max(1L, this.val$sample[1]));
            } else if (this.val$phase[0] == 2) {
                // Phase 2 scales elapsed time over stage[1] into 0.64..1.0.
                target = 0.64 + 0.3600000000000001 * Math.min(0.98, (double)(now - this.val$stage[0]) / (double)Math.max(1L, this.val$stage[1]));
            }
            // top never falls, so a slower sample cannot move the bar back.
            if (target > this.val$top[0]) {
                this.val$top[0] = target;
            }
            XferActivity.status(this.val$id, "run", (long)(this.val$top[0] * 1000.0), 1000L, 0, null);
        }
    }
}
