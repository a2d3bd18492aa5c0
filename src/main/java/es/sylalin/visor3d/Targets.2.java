/*
 * Detects trees, bed plants and rocks along a ping track. It passes per-ping amplitude, offsets,
 * positions and depths to a detection routine and returns the findings in a Struct. Large tracks
 * are first thinned to every second ping, and ping indices in the result are scaled back to the
 * full track. Private helpers compute binned and smoothed quantile baselines, running medians and
 * prominence-ranked peaks over float profiles.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Detección de árboles, plantas del lecho y objetos. */
public final class Targets {

    /** Entrada de la detección de estructuras. */
    public static final class Input {
        public Amp amp; public double[] res, off, depthCol;
        public double[] depth;       /* prof. original por ping */
        public double[] depthView;   /* prof. de la visión */
        public boolean dualChannel;
    }

    public static final class Tree { public double x,y,depth,h,w,fill,con; public int area; public boolean promoted,forest,fallen,faint; public double dir; public int[] span; public double crown; public double[] prof;
        public int i0,i1;
    }
    public static final class Weed { public double x,y,depth,h,len,con; public int area,span,maxC,hiA; public boolean bed,slopeTip,faint; public double ld=Double.NaN,le=Double.NaN; public boolean reseated; public int i; }

    /** Estructuras detectadas sobre una proyección: árboles, plantas del lecho y
     *  rocas. */
    public static final class Struct {
        public final List<Tree> trees = new ArrayList<>();
        public final List<Weed> weed = new ArrayList<>();
        public List<Rocky> rocky;
        public List<Weed> bedHold;
        public byte[] bedP;
        public byte[] bedHt;
        public double[] roughStats;
        public double bedC;
        public int bedW, bedH;
    }

    public static Struct appDetectStructures(Input in, Pings E, boolean disableWeedCohesion) {
        // pc is the usable ping count: the amplitude length capped by E.n, where an E.n of zero
        // means no cap.
        int pc = Math.min(in.amp.n, E.n != 0 ? E.n : in.amp.n);
        /* Mapas grandes (>80k líneas): detección a MITAD de res (paso 2) sobre datos
         * submuestreados; el resultado se remapea a líneas reales. */
        int factor = (pc > 80000 && disableWeedCohesion) ? 2 : 1;
        // The full-resolution call passes E.n rather than pc as the count.
        if (factor == 1) return detectApp(in.amp, in.res, in.off, E.X, E.Y, E.n, in.depthCol, 1);
        // nn rounds up: pc = 100001 with factor 2 gives 50001 samples, the last one taken from
        // ping 100000.
        int nn = (pc + factor - 1) / factor;
        Amp amp2 = in.amp.stride(factor, nn);
        double[] res2 = new double[nn], off2 = new double[nn], dc2 = new double[nn];
        float[] X2 = new float[nn], Y2 = new float[nn];
        for (int i = 0; i < nn; i++) {
            int o = i * factor;
            res2[i] = in.res[o]; off2[i] = in.off[o]; X2[i] = E.X[o]; Y2[i] = E.Y[o]; dc2[i] = in.depthCol[o];
        }
        Struct s = detectApp(amp2, res2, off2, X2, Y2, nn, dc2, factor);
        // Scaling back maps each index to the first ping of its sampled pair, so index 10 becomes
        // ping 20 and odd pings are never referenced.
        for (Tree t : s.trees) { t.i0 *= factor; t.i1 *= factor; }
        for (Weed w : s.weed) w.i *= factor;
        return s;
    }

    /**
     * Sorts the first n values in place, so callers must pass scratch buffers. For even n it
     * returns the upper of the two middle values, and it returns 0 when n is zero.
     */
    private static float median(float[] b, int n) { if (n==0) return 0; Arrays.sort(b,0,n); return b[n>>1]; }
    /** Cuantil por bins de 50 celdas, suavizado después entre bins vecinos. */
    private static float[] smoothMed(float[] v,int bins,double prec) {
        int n=v.length, binSz=50, nb=(n+binSz-1)/binSz;
        float[] bm=new float[nb],buf=new float[Math.max(binSz,nb)];
        for (int b=0;b<nb;b++){ int a=b*binSz,c=Math.min(n,a+binSz); System.arraycopy(v,a,buf,0,c-a); bm[b]=quant(buf,c-a,prec);}
        // Half-width in bins, at least 1. The second pass takes the quantile over up to 2·hw+1
        // neighbouring bin values, clipped at the ends, and each cell then gets its own bin's
        // smoothed value.
        int hw=(int)Math.max(1.0,rnd((double)bins/binSz/2.0));
        float[] bs=new float[nb];
        for (int b=0;b<nb;b++){ int a=Math.max(0,b-hw),c=Math.min(nb,b+hw+1); System.arraycopy(bm,a,buf,0,c-a); bs[b]=quant(buf,c-a,prec);}
        float[] out=new float[n]; for(int i=0;i<n;i++) out[i]=bs[Math.min(nb-1,i/binSz)]; return out;
    }
    /** Cuantil prec de los n primeros valores; prec negativo da la mediana. */
    private static float quant(float[] b,int n,double prec){ if(prec<0) return median(b,n); if(n==0) return 0; Arrays.sort(b,0,n); return b[(int)Math.floor((n-1)*prec)]; }
    private static float[] medFilt(float[] v,int w){
        int n=v.length,h=w>>1; float[] out=new float[n],buf=new float[w];
        // The window covers 2h+1 samples around i. Indices past either end are clamped, so edge
        // values repeat.
        for(int i=0;i<n;i++){ int k=0; for(int d=-h;d<=h;d++) buf[k++]=v[Math.max(0,Math.min(n-1,i+d))]; out[i]=median(buf,k); }
        return out;
    }
    private static final class Peak{ int i,l,r; }
    /** Picos por prominencia; se conservan los más altos, con exclusión de excl celdas alrededor. */
    private static List<Peak> findPeaks(float[] d,double mh,double prom,int excl){
        int n=d.length; List<Peak> all=new ArrayList<>();
        // A candidate must reach mh, exceed its left neighbour and not fall below its right one,
        // so a flat top is reported at its leftmost cell.
        for(int i=1;i<n-1;i++){ double v=d[i]; if(v<mh||v<=d[i-1]||v<d[i+1]) continue;
            // Each side is walked until a strictly higher value, keeping the lowest point seen.
            // Prominence is the height above the higher of the two minima: for d = {0,3,1,5,0},
            // the peak at index 1 stops before the 5, with minima 0 and 1, giving 2.
            int l=i; float L=d[i]; while(l>0&&d[l-1]<=d[i]){l--;if(d[l]<L)L=d[l];}
            int r=i; float R=d[i]; while(r<n-1&&d[r+1]<=d[i]){r++;if(d[r]<R)R=d[r];}
            if((double)d[i]-Math.max(L,R)>=prom){Peak p=new Peak();p.i=i;p.l=l;p.r=r;all.add(p);} }
        all.sort((a,b)->{double da=d[a.i],db=d[b.i]; return db<da?-1:db>da?1:0;});
        List<Peak> kept=new ArrayList<>(); boolean[] blk=new boolean[n];
        // Peaks are taken greedily by descending height, so one inside the ±excl zone of a taller
        // kept peak is dropped. The survivors are returned in index order.
        for(Peak p:all){ if(blk[p.i]) continue; kept.add(p);
            for(int k=Math.max(0,p.i-excl);k<=Math.min(n-1,p.i+excl);k++) blk[k]=true; }
        kept.sort((a,b)->Integer.compare(a.i,b.i)); return kept;
    }

}
