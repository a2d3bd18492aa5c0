/*
 * Finds weed and tree targets in one component's per-echo top heights and appends them to the
 * shared weed and trees lists. Tops are stored as integers in hundredths, so each `*0.01` turns
 * them into metres. `forest` picks tall peaks as stands and turns each into a `Tree`. `weedOf`
 * then skips echoes near any stand in the same list, and `lean` fits a tilt to each weed it keeps.
 * `slopeTips` adds separate weeds where a local peak rises above a median of nearby tops on
 * sloping ground.
 */
package es.sylalin.native3d;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Weed and tree detection along the sounding track.
 */
public final class Targets {

    /** A single tall return standing above the local bottom. */
    public static final class Weed { public double x,y,depth,h; public int i,area,span; public double len,con; public int maxC,hiA; public boolean faint,slopeTip,reseated; public double ld=Double.NaN,le=Double.NaN;}
    /** A submerged tree-like feature. */
    public static final class Tree { public double x,y,depth,crown,h,fill,w,dir,con; public int area,i0,i1; public int[] span; public boolean fallen,faint,forest,promoted; public double[] prof;}

    private static final class DS {
        final Pings P;
        final List<Weed> weed;
        final List<Tree> trees;
        final HQ.Result hq;
        final int[] jg;

        /**
         * Parallel range arrays: `c3Run[idx]` to `c3Run[idx+1]` marks one column's slots in
         * `q3Lo`/`q3Hi`. `grow3` keeps `q3Lo`, `q3Hi`, `q3Cell` and `q3Sum` at the same length.
         */
        byte[] q3Lo, q3Hi;
        int[] q3Cell, c3Run;
        double[] q3Sum;
        private void slopeTips(PComp comp){
            // The loop at `k=-30..30` step 2 yields 31 samples, which is exactly this buffer's
            // size.
            var recent=new int[31];
            // `prevIdx` starts far below any index so the six-echo spacing test passes for the
            // first tip.
            var prevX=Double.NaN;var prevY=Double.NaN;int prevIdx=-1000000000;
            for(int i=comp.i0;i<=comp.i1;i++){
                int t=comp.top.get(i);
                if(t==Integer.MIN_VALUE||Float.isNaN(P.X[i]))continue;
                if(i-prevIdx<6)continue;
                boolean lok=true;
                // The top must be a local maximum over ±4 echoes; equal neighbours are allowed,
                // higher ones reject it.
                for(int k=-4;k<=4&&lok;k++){int tj=comp.top.get(i+k);if(tj!=Integer.MIN_VALUE&&tj>t)lok=false;}
                if(!lok)continue;
                int c=0;
                for(int k=-30;k<=30;k+=2){int tj=comp.top.get(i+k);if(tj!=Integer.MIN_VALUE)recent[c++]=tj;}
                // Fewer than 12 valid samples give too thin a median to judge the rise.
                if(c<12)continue;
                Arrays.sort(recent,0,c);
                // Rise over the median of the sampled tops, in metres. Example: `t=120` with
                // median 60 gives `vs=0.6`, which passes at depth 8 where the threshold is
                // `max(0.25,0.4)=0.4`.
                double vs=(t-recent[c>>1])*0.01;
                if(vs<Math.max(0.25,P.D[i]*0.05))continue;
                if(!Double.isNaN(prevX)&&HqMath.hypot(P.X[i]-prevX,P.Y[i]-prevY)<0.25)continue;
                if(hq!=null){
                    int cx=ir(P.X[i]/hq.c),cy=ir(P.Y[i]/hq.c);
                    // Gradient half-width `r` is at least 2 grid cells; positions are scaled by
                    // `hq.c` to index `hq.base` row-major with width `hq.W`.
                    int r=(int)Math.max(2.0,rnd(1.5/hq.c));int w=hq.W;
                    var a=hq.base;
                    // Tips whose gradient window would reach past the grid edge are dropped rather
                    // than clamped.
                    if(cx<r||cy<r||cx>=w-r||cy>=hq.H-r)continue;
                    // bottom gradient around the tip; flat ground is not a slope tip
                    double gg=HqMath.hypot((double)a[cy*w+cx+r]-a[cy*w+cx-r],(double)a[(cy+r)*w+cx]-a[(cy-r)*w+cx])/(r*2*hq.c);
                    if(gg<0.15)continue;
                }
                var wd=new Weed();wd.x=P.X[i];wd.y=P.Y[i];wd.depth=P.D[i];
                // Height is capped at 1.5 m whatever the rise.
                wd.h=Math.min(1.5,vs);wd.i=i;wd.area=comp.area;wd.con=comp.sumC/comp.area;wd.slopeTip=true;
                weed.add(wd);prevX=P.X[i];prevY=P.Y[i];prevIdx=i;
            }
        }
        private void forest(PComp comp,List<int[]> stands){
            var top=comp.top;
            var crowns=new ArrayList<double[]>();
            // `arc` holds cumulative along-track distance per echo and `gls` marks echoes that
            // have a position.
            var arc=new double[comp.i1-comp.i0+1];var gls=new boolean[comp.i1-comp.i0+1];double px=0;int prev=-1;
            for(int i=comp.i0;i<=comp.i1;i++){
                if(Float.isNaN(P.X[i]))continue;
                // Each step adds at most 1.0, so a gap between fixes cannot stretch the arc.
                if(prev>=0)px+=Math.min(1.0,HqMath.hypot((double)P.X[i]-P.X[prev],(double)P.Y[i]-P.Y[prev]));
                arc[i-comp.i0]=px;gls[i-comp.i0]=true;prev=i;
            }
            var rows=new ArrayList<int[]>(); // [idx, t]
            for(int k=0;k<top.size;k++){
                int i=top.keys[k];int t=top.vals[k];
                // Candidates need a top of at least 1.0 m standing 0.4 m above `spread(i)`.
                if(t<100||i<comp.i0||i>comp.i1||!gls[i-comp.i0])continue;
                if(!(t*0.01>=spread(i)+0.4))continue;
                rows.add(new int[]{i,t});
            }
            // Tallest first, so lower peaks near a claimed crown are suppressed by the 1.5 arc
            // test.
            rows.sort(BY_T_DESC);
            for(var rw:rows){
                int i=rw[0];int t=rw[1];double a0=arc[i-comp.i0];
                boolean nearC=false;
                for(var c:crowns)if(Math.abs(c[0]-a0)<1.5){nearC=true;break;}
                if(nearC)continue;
                // The stand extends each way while neighbouring tops stay at half the peak or
                // more.
                int lo=i;while(lo-1>=comp.i0&&top.getOr0(lo-1)>=t*0.5)lo--;
                int hi=i;while(hi+1<=comp.i1&&top.getOr0(hi+1)>=t*0.5)hi++;
                boolean overlap=false;
                // Overlap means the shared span exceeds half the shorter range. For 10..19 against
                // 15..30 the share is 5, not over 5, so the stand is kept.
                for(var s2:stands)if((Math.min(s2[3],hi)-Math.max(s2[2],lo)+1)>Math.min(hi-lo+1,s2[3]-s2[2]+1)*0.5){overlap=true;break;}
                if(overlap)continue;
                double crown=(gls[hi-comp.i0]?arc[hi-comp.i0]:a0)-(gls[lo-comp.i0]?arc[lo-comp.i0]:a0);
                // A crown wider than 3 is kept only if `t>=150` and `t` is at least double the top
                // at `lo` or at `hi`.
                if(crown>3&&(t<150||(t<top.getOr0(lo)*2&&t<top.getOr0(hi)*2)))continue;
                double cr=Math.max(0.3,Math.min(1.6,crown));
                stands.add(new int[]{i,t,lo,hi});crowns.add(new double[]{a0,cr});
                // Stops adding once the list holds 60 stands.
                if(stands.size()>=60)break;
            }
            for(int s=0;s<stands.size();s++){
                var std=stands.get(s);var tr=new Tree();tr.x=P.X[std[0]];tr.y=P.Y[std[0]];tr.depth=P.D[std[0]];
                tr.h=std[1]*0.01;tr.w=crowns.get(s)[1];tr.fill=0.5;
                // Heading runs from the stand's first echo to its last.
                tr.dir=or0(StrictMath.atan2((double)P.Y[std[3]]-P.Y[std[2]],(double)P.X[std[3]]-P.X[std[2]]));
                tr.i0=std[2];tr.i1=std[3];tr.area=comp.area;tr.con=comp.sumC/comp.area;tr.forest=true;
                tr.prof=profOf(top,std[2],std[3]);
                trees.add(tr);
            }
        }
        /**
         * Emits one `Weed` per qualifying echo, skipping echoes within 3 of a stand. Echoes with
         * `t>=80` next to stands must pass a `jag` ratio of at least 3 over at least 6.
         */
        private void weedOf(PComp comp,List<int[]> stands,double along){
            var top=comp.top;double prevX=Double.NaN,prevY=Double.NaN;
            for(int i=comp.i0;i<=comp.i1;i++){
                int t=top.get(i);
                if(t==Integer.MIN_VALUE||t<20||Float.isNaN(P.X[i]))continue;
                boolean clipped=false;
                for(var st:stands)if(i>=st[2]-3&&i<=st[3]+3){clipped=true;break;}
                if(clipped)continue;
                if(!stands.isEmpty()&&t>=80){
                    jag(top,comp.i0,comp.i1,i,jg);
                    if(jg[1]<6||!(((double)jg[0]/jg[1])>=3.0))continue;
                }
                jag(top,comp.i0,comp.i1,i,jg);
                if(t<45&&jg[1]>=6&&((double)jg[0]/jg[1])<1.5)continue;
                double base=spread(i);
                double h=t*0.01;
                // With `base=0.2`, `h` must reach 0.35; below 0.45 it also needs the stricter
                // ratio test.
                if(h<base+0.15)continue;
                if(h<base*1.5+0.15){
                    jag(top,comp.i0,comp.i1,i,jg);if(jg[1]<4)continue;
                    if(!(((double)jg[0]/jg[1])>=3.0))continue;
                }
                // Weeds closer than 0.25 to the previous one are skipped.
                if(!Double.isNaN(prevX)&&HqMath.hypot(P.X[i]-prevX,P.Y[i]-prevY)<0.25)continue;
                // skip hits lying too far below the hq bottom surface
                if(hq!=null){
                    double cx=rnd(P.X[i]/hq.c),cy=rnd(P.Y[i]/hq.c);
                    if(cx>=0&&cy>=0&&cx<hq.W&&cy<hq.H){
                        double floor=hq.base[(int)cy*hq.W+(int)cx];
                        // Allowed depth below the grid floor is `max(0.3, 0.6*h)`; `t=100` allows
                        // 0.6.
                        if(P.D[i]-floor>Math.max(0.3,t*0.6*0.01))continue;
                    }
                }
                var w=new Weed();w.x=P.X[i];w.y=P.Y[i];w.depth=P.D[i];
                w.h=h;w.i=i;w.area=comp.area;w.con=comp.sumC/comp.area;
                w.span=comp.i1-comp.i0+1;w.len=along;w.maxC=comp.maxC;
                w.hiA=comp.hiA;
                lean(comp,i,w);
                weed.add(w);prevX=P.X[i];prevY=P.Y[i];
            }
        }
        // least-squares lean of the tops over ±12 echoes along the track
        private void lean(PComp comp,int i,Weed w){
            var top=comp.top;
            // At most 13 points behind and 12 ahead fit, under the array size of 26.
            var xs=new double[26];var ys=new double[26];
            double sx=0,sy=0,sxx=0,sxy=0,syy=0;int n=0,a=0;
            int prev=-1;double dist=0;
            // Walks backward from `i` so distances are negative behind the echo and positive
            // ahead, putting `i` at 0.
            for(int k=i;k>=Math.max(comp.i0,i-12);k--){
                if(Float.isNaN(P.X[k]))continue;
                if(prev>=0)dist-=HqMath.hypot((double)P.X[k]-P.X[prev],(double)P.Y[k]-P.Y[prev]);
                prev=k;
                int tk=top.get(k);if(tk==Integer.MIN_VALUE)continue;
                xs[a]=dist;ys[a]=tk*0.01;a++;
            }
            prev=i;dist=0;
            for(int k=i+1;k<=Math.min(comp.i1,i+12);k++){
                if(Float.isNaN(P.X[k]))continue;
                dist+=HqMath.hypot((double)P.X[k]-P.X[prev],(double)P.Y[k]-P.Y[prev]);prev=k;
                int tk=top.get(k);if(tk==Integer.MIN_VALUE)continue;
                xs[a]=dist;ys[a]=tk*0.01;a++;
            }
            for(int k=0;k<a;k++){double xv=xs[k],yv=ys[k];sx+=xv;sy+=yv;sxx+=xv*xv;sxy+=xv*yv;syy+=yv*yv;n++;}
            // Centred sums of squares; `Math.max(1,n)` avoids dividing by zero when no points were
            // kept.
            double vx=sxx-sx*sx/Math.max(1,n);
            double vy=syy-sy*sy/Math.max(1,n);
            double vxy=sxy-sx*sy/Math.max(1,n);
            // At least 8 points and nonzero spread in both axes are required, otherwise `ld` and
            // `le` stay NaN.
            if(!(n>=8&&vx>1e-4&&vy>1e-5))return;
            double slope=vxy/vx;double r2=(vxy*vxy)/(vx*vy);
            double lo=Double.POSITIVE_INFINITY,hi=Double.NEGATIVE_INFINITY;
            for(int k=0;k<a;k++){if(ys[k]<lo)lo=ys[k];if(ys[k]>hi)hi=ys[k];}
            // A lean needs slope magnitude between 0.15 and 1.2, a fit `r2` of at least 0.75, and
            // tops varying by 0.2 m or more.
            if(Math.abs(slope)<1.2&&Math.abs(slope)>0.15&&r2>=0.75&&hi-lo>=0.2){
                // direction along the echo window, turned round when the tops fall along it
                int k0=Math.max(comp.i0,i-12);
                int k1=Math.min(comp.i1,i+12);
                double dir=StrictMath.atan2((double)P.Y[k1]-P.Y[k0],(double)P.X[k1]-P.X[k0]);
                if(slope<0)dir+=Math.PI;
                w.ld=toFixed(dir,3);
                // `le` is the tilt angle in radians from the absolute slope.
                w.le=toFixed(StrictMath.atan(Math.abs(slope)),3);
            }
        }
        // index of the range in column idx's run that holds t, or -1
        private int run3(int idx,int t){
            int a=c3Run[idx];int b=c3Run[idx+1];
            // Bounds are read as unsigned 0..255. Returning early when `t` falls below a low bound
            // relies on each column's ranges being in ascending order.
            for(int k=a;k<b;k++){if(t<(q3Lo[k]&0xff))return -1;if(t<=(q3Hi[k]&0xff))return k;}
            return -1;
        }
        // grows the range arrays by half
        private void grow3(){
            // Integer `g+g/2`: 8 grows to 12, while lengths below 2 do not change; `c3Run` is not
            // resized here.
            int g=q3Lo.length;int e=g+(g>>1);
            q3Lo=Arrays.copyOf(q3Lo,e);q3Hi=Arrays.copyOf(q3Hi,e);
            q3Cell=Arrays.copyOf(q3Cell,e);q3Sum=Arrays.copyOf(q3Sum,e);
        }
    }

    /**
     * Orders `[idx, t]` rows by `t`, largest first.
     */
    private static final Comparator<int[]> BY_T_DESC=new Comparator<int[]>(){@Override public int compare(int[]p,int[]q){return Integer.compare(q[1],p[1]);}};

    private static final class PComp {
        /**
         * `top` maps echo index to top height in hundredths over `i0..i1`; `area` divides `sumC`
         * to give each target's `con`.
         */
        OrdMap top=new OrdMap();int i0,i1,area,maxC,hiA;double sumC,sumA;boolean trunk,merged;int rmin,rmax;
    }
}
