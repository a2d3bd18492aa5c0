/*
 * Builds the triangle meshes for three fish kinds and returns each as an Objects3D.Batch. The
 * bleak body is a tube of rings read straight from its profile table. Each carp body is a tube of
 * rings in profile units, mapped into mesh space by projectX and projectY. Every builder fills one
 * MeshBuilder in a fixed order: body rings, nose and tail caps, then fins, barbels and eyes. The
 * vertex count is recorded right after the caps, and finish smooths normals only over vertices
 * below that count, so the body must always be emitted first.
 */
package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.HashMap;

/** Fish meshes built from profile splines. */
final class FishGeo {
  private static final double YOFF = -0.02;
  /**
   * Scale from carp profile units to mesh units, used by projectX, projectY and every carp depth;
   * for example projectX(1.03) = 0.5 - 1.03*SLM ≈ -0.308, so the carp spans roughly x -0.31 (tail)
   * to 0.5 (nose).
   */
  private static final double SLM = 0.7843137254901962;
  /**
   * Carp tail coordinate; it equals the last z row of COMMON and MIRROR, and ring 0 and the tail
   * cap sit here.
   */
  private static final double S_END = 1.03;

  /**
   * Carp profile rows {z, top height, bottom height}, with z rising from the nose at 0 to the tail
   * at 1.03; read with splineValue, which needs ascending z.
   */
  private static final double[][] COMMON = {
    {0.000,0.002,-0.006},{0.004,0.010,-0.014},{0.010,0.022,-0.025},{0.020,0.033,-0.036},{0.035,0.044,-0.046},
    {0.050,0.056,-0.051},{0.075,0.074,-0.057},{0.100,0.090,-0.063},{0.130,0.106,-0.070},{0.160,0.121,-0.079},
    {0.200,0.144,-0.095},{0.250,0.170,-0.114},{0.300,0.186,-0.130},{0.350,0.193,-0.142},{0.400,0.199,-0.151},
    {0.450,0.202,-0.158},{0.500,0.202,-0.164},{0.550,0.199,-0.169},{0.600,0.190,-0.172},{0.650,0.174,-0.168},
    {0.700,0.159,-0.160},{0.750,0.147,-0.153},{0.800,0.136,-0.145},{0.850,0.119,-0.133},{0.900,0.097,-0.116},
    {0.950,0.077,-0.094},{1.000,0.066,-0.074},{1.030,0.064,-0.070}
  };
  /**
   * Same layout as COMMON; ringYZ also widens this table by 1.17, chosen by comparing the array
   * reference, so it must not be replaced by a copy.
   */
  private static final double[][] MIRROR = {
    {0.000,0.002,-0.008},{0.004,0.010,-0.017},{0.010,0.022,-0.029},{0.020,0.034,-0.040},{0.035,0.046,-0.051},
    {0.050,0.058,-0.058},{0.075,0.077,-0.066},{0.100,0.094,-0.074},{0.130,0.112,-0.084},{0.160,0.128,-0.096},
    {0.200,0.151,-0.114},{0.250,0.175,-0.138},{0.300,0.190,-0.165},{0.350,0.197,-0.190},{0.400,0.200,-0.207},
    {0.450,0.200,-0.215},{0.500,0.197,-0.212},{0.550,0.190,-0.205},{0.600,0.178,-0.200},{0.650,0.165,-0.185},
    {0.700,0.152,-0.167},{0.750,0.139,-0.149},{0.800,0.126,-0.131},{0.850,0.113,-0.115},{0.900,0.100,-0.100},
    {0.950,0.087,-0.087},{1.000,0.076,-0.077},{1.030,0.074,-0.074}
  };
  /**
   * Rows {z, width ratio}: ringYZ multiplies half the body height by this ratio to get the
   * half-width, from 0.50 at the head down to 0.29 at the tail.
   */
  private static final double[][] WR = {
    {0,0.50},{0.03,0.50},{0.10,0.50},{0.20,0.47},{0.30,0.44},{0.45,0.41},{0.60,0.39},{0.80,0.35},{1.00,0.30},{1.03,0.29}
  };
  /**
   * Bleak rows {x, top, bottom, half-width} already in mesh units, with x descending from the head
   * at 0.5 to the tail at -0.345; the descending order is why prof reads it and splineValue does
   * not.
   */
  private static final double[][] BLEAK = {
    {0.5,0.012,-0.004,0.005},{0.48,0.030,-0.025,0.018},{0.44,0.050,-0.045,0.030},{0.38,0.068,-0.063,0.038},
    {0.30,0.082,-0.080,0.043},{0.20,0.092,-0.094,0.045},{0.10,0.095,-0.102,0.045},{0.0,0.090,-0.100,0.042},
    {-0.1,0.078,-0.086,0.036},{-0.2,0.058,-0.062,0.028},{-0.27,0.040,-0.042,0.020},{-0.32,0.028,-0.028,0.014},
    {-0.345,0.025,-0.025,0.012}
  };

  private FishGeo() {}

  /**
   * Cubic Hermite lookup for tables whose first column descends. The search stops at the span with
   * p[i][0] > x >= p[i+1][0], so h is negative and t still runs from 0 to 1. Example on BLEAK:
   * x=0.05 gives i=6, h=-0.1, t=0.5.
   */
  private static double prof(double[][] p, int c, double x) {
    // Outside the table the end rows are returned, so no extrapolation occurs.
    int n=p.length; if(x>=p[0][0]) return p[0][c]; if(x<=p[n-1][0]) return p[n-1][c];
    int i=0; while(i+1<n&&p[i+1][0]>x) i++;
    double x0=p[i][0],x1=p[i+1][0],y0=p[i][c],y1=p[i+1][c],h=x1-x0,t=(x-x0)/h;
    // Each end tangent is the slope across the neighbouring rows; at the first or last span it
    // falls back to the span's own secant.
    double m0=i>0?(y1-p[i-1][c])/(x1-p[i-1][0]):(y1-y0)/h;
    double m1=i+2<n?(p[i+2][c]-y0)/(p[i+2][0]-x0):(y1-y0)/h;
    double t2=t*t,t3=t2*t;
    // Standard Hermite basis: at t=0 this returns y0 and at t=1 it returns y1, so the curve passes
    // through every row.
    return (2*t3-3*t2+1)*y0+(t3-2*t2+t)*h*m0+(-2*t3+3*t2)*y1+(t3-t2)*h*m1;
  }
  /**
   * Same interpolation as prof, for ascending first columns; the search stops at the span with
   * p[i][0] < x <= p[i+1][0].
   */
  private static double splineValue(double[][] p, int c, double x) {
    int n=p.length; if(x<=p[0][0]) return p[0][c]; if(x>=p[n-1][0]) return p[n-1][c];
    int i=0; while(i+1<n&&p[i+1][0]<x) i++;
    double x0=p[i][0],x1=p[i+1][0],y0=p[i][c],y1=p[i+1][c],h=x1-x0,t=(x-x0)/h;
    double m0=i>0?(y1-p[i-1][c])/(x1-p[i-1][0]):(y1-y0)/h;
    double m1=i+2<n?(p[i+2][c]-y0)/(p[i+2][0]-x0):(y1-y0)/h;
    double t2=t*t,t3=t2*t;
    return (2*t3-3*t2+1)*y0+(t3-2*t2+t)*h*m0+(-2*t3+3*t2)*y1+(t3-t2)*h*m1;
  }
  private static double[] mix(double[] a,double[] b,double t){return new double[]{a[0]+(b[0]-a[0])*t,a[1]+(b[1]-a[1])*t,a[2]+(b[2]-a[2])*t};}
  private static double[] lerp(double[] a,double[] b,double t){return mix(a,b,t);}
  private static double[] mul(double[] a,double s){return new double[]{a[0]*s,a[1]*s,a[2]*s};}
  /**
   * Returns a + b*s as a new array; rays uses it to push points along a fin normal.
   */
  private static double[] add(double[] a,double[] b,double s){return new double[]{a[0]+b[0]*s,a[1]+b[1]*s,a[2]+b[2]*s};}
  /**
   * Carp z runs nose to tail while mesh x runs tail to head: z=0 maps to x=0.5.
   */
  private static double projectX(double z){return 0.5-z*SLM;}
  private static double projectY(double y){return (y+YOFF)*SLM;}
  private static double[] point(double z,double y,double x){return new double[]{projectX(z),projectY(y),x};}
  /**
   * Clamped smooth ramp from 0 to 1; it also works with e0 > e1, giving a falling ramp. For
   * example, smoothstep(.1,-.55,-.55) returns 1.
   */
  private static double smoothstep(double e0,double e1,double x){double t=Math.max(0,Math.min(1,(x-e0)/(e1-e0)));return t*t*(3-2*t);}

  /** Kind 2 builds a bleak; any other kind builds a carp, kind 1 being the mirror carp. */
  static Objects3D.Batch build(int kind){
    // Only kind 2 takes the bleak path below, and kind 1 selects MIRROR inside carp.
    if(kind!=2) return carp(kind==1);
    final double[][] p=BLEAK;
    final double[] back={.10,.14,.13},flank={.62,.66,.68},belly={.88,.90,.92};
    final double[] finNear={.55,.58,.58},finFar={.30,.33,.34};
    MeshBuilder builder=new MeshBuilder();
    ArrayList<Double> xs=new ArrayList<>();
    // The head end stops 0.004 short of the first row so the nose vertex added later has room
    // ahead of the last ring.
    double tail=p[p.length-1][0],head=p[0][0]-.004;
    // 47 evenly spaced ring positions from the tail (i=0) to the head (i=46).
    for(int i=0; i<=46; i++) xs.add(tail+(head-tail)*i/46.0);
    int[][] id=new int[xs.size()][];
    for(int i=0; i<xs.size(); i++){
      double x=xs.get(i),top=prof(p,1,x),bot=prof(p,2,x),half=prof(p,3,x);
      // The ring centre is midway between top and bottom, with separate upper and lower
      // half-heights, so the cross-section is two half-ellipses.
      double cy=(top+bot)/2,tS=top-cy,bS=cy-bot;
      id[i]=new int[23];
      // 23 vertices with j=22 at angle 2π repeating j=0 in position but with v=1, so the texture
      // does not wrap back; smoothSeam later merges their normals.
      for(int j=0; j<=22; j++){
        double t=j/22.0,a=Math.PI*t*2,ca=Math.cos(a),sa=Math.sin(a);
        // The half-width shrinks by up to 18% toward the top (ca=1) and is untouched on the lower
        // half.
        double y=cy+(ca>0?tS:bS)*ca,z=sa*half*(1-Math.max(0,ca)*0.18*Math.max(0,ca));
        // Above ca=0.1 the colour blends from flank to back; below it blends from flank to belly,
        // reaching full belly at ca=-0.55.
        double[] col=ca>.1?mix(flank,back,smoothstep(.1,.85,ca)):mix(flank,belly,smoothstep(.1,-.55,ca));
        double dy=y-cy,hy=Math.max(.001,ca>0?tS:bS);
        // dark line across the body with a brighter band just behind it
        double line=.33-dy*.03/hy*dy/hy;
        double shade;
        // The curve sits at x=0.33 at mid-height and 0.30 at top and bottom. Points within 0.009
        // of it are darkened to 0.6, and the band from the curve to 0.07 past it toward the head
        // is brightened, except on the lower belly (ca <= -0.3).
        if(Math.abs(x-line)<.009) shade=.6;
        else if(x>line&&x<line+.07&&ca>-.3) shade=1.05;
        else shade=1;
        // The last 0.018 before the head row is pulled 60% toward the belly colour.
        if(x>p[0][0]-.018) col=mix(col,belly,.6);
        // Near the ring's sides (|ca|<0.12) between x=-0.3 and 0.3, colour is dimmed to 85%, which
        // forms a horizontal stripe.
        if(Math.abs(ca)<.12&&x>-.3&&x<.3) shade*=.85;
        // u is x shifted by 0.5, and v is the ring fraction t.
        id[i][j]=builder.addVertex(x,y,z,mul(col,shade),.5+x,t);
      }
    }
    for(int i=0; i+1<xs.size(); i++)
      for(int j=0; j<22; j++){
        // Quads join ring i to ring i+1. The two triangles use a fixed winding that the tail cap
        // below reverses.
        int a=id[i][j],b=id[i+1][j],c=id[i+1][j+1],d=id[i][j+1];
        builder.addTriangle(a,c,b); builder.addTriangle(a,d,c);
      }
    double last=xs.get(xs.size()-1);
    // A single nose point at x=0.5 closes the head ring with a fan. Its height is taken from the
    // last ring's profile, lifted by 0.004.
    int nose=builder.addVertex(p[0][0],(prof(p,1,last)+prof(p,2,last))/2+.004,0,new double[]{.30,.20,.14},1,.5);
    for(int j=0; j<22; j++) builder.addTriangle(id[xs.size()-1][j],id[xs.size()-1][j+1],nose);
    // A tail point just behind the first ring closes it. The reversed vertex order keeps the fan
    // facing the same way as the body.
    int tailTip=builder.addVertex(tail-.002,(prof(p,1,tail)+prof(p,2,tail))/2,0,back,0,.5);
    for(int j=0; j<22; j++) builder.addTriangle(id[0][j+1],id[0][j],tailTip);
    // Vertex count after the body and both caps; finish smooths normals only below this index, so
    // fins and eyes keep their own flat normals.
    int seam=builder.positions.size()/3;
    // Thin strip hugging the top profile between x -0.02 and -0.11. Outer points rise 0.07 at the
    // front, tapering to 0.012 at the back.
    builder.strip(new double[][]{{-.02,prof(p,1,-.02)-.003},{-.07,prof(p,1,-.07)-.003},{-.11,prof(p,1,-.11)-.003}},
      new double[][]{{-.05,prof(p,1,-.02)+.07},{-.09,prof(p,1,-.07)+.045},{-.125,prof(p,1,-.11)+.012}},
      finNear,finFar);
    // Matching strip under the bottom profile from x -0.1 to -0.26, hanging down 0.055 at the
    // front and 0.006 at the back.
    builder.strip(new double[][]{{-.1,prof(p,2,-.1)+.003},{-.16,prof(p,2,-.16)+.003},{-.22,prof(p,2,-.22)+.003},
                                 {-.26,prof(p,2,-.26)+.003}},
      new double[][]{{-.13,prof(p,2,-.1)-.055},{-.18,prof(p,2,-.16)-.035},{-.23,prof(p,2,-.22)-.025},
                     {-.27,prof(p,2,-.26)-.006}},
      finNear,finFar);
    // Open outline in the x–y plane around the tail. The fan from (-0.34,0) fills it, with no
    // triangle joining the last point back to the first.
    double[][] tailRim={{-.335,.026},{-.4,.065},{-.47,.11},{-.505,.125},{-.49,.09},{-.44,.03},{-.415,0},
                        {-.44,-.03},{-.49,-.09},{-.505,-.125},{-.47,-.11},{-.4,-.065},{-.335,-.026}};
    builder.addFin(new double[]{-.34,0},tailRim,finNear,finFar,0);
    // side is -1 then +1; each pass places one quad at 80% of the half-width near x=0.3, mirrored
    // in z.
    for(int side=-1; side<=1; side+=2){
      double yy=prof(p,2,.3)+.02,s=side,zz=prof(p,3,.3)*s*.8;
      builder.quad(new double[]{.3,yy,zz},new double[]{0.27499999999999997,yy-.004,zz},
        new double[]{0.19999999999999998,yy-.03,zz+s*.03},
        new double[]{0.22999999999999998,yy-.012,zz+s*.035},finNear,finFar);
    }
    // The eye sits at x=0.43, a fifth of the upper half-height above centre. Its depth reuses the
    // body's ring formula with ca=0.2 and sa=√(1-0.04), so it lands on the surface:
    // half*(1-0.18*0.04)*0.98.
    double top=prof(p,1,.43),cy=(prof(p,2,.43)+top)/2,r=top-cy,ey=cy+.2*r;
    double half=prof(p,3,.43),ratio=(ey-cy)/r;
    eyes(builder,.43,ey,half*(1-.18*ratio*ratio)*Math.sqrt(Math.max(0,1-ratio*ratio)),.024,
         new double[]{.80,.80,.74});
    Objects3D.Batch out=finish(builder,seam);
    // These material values are set after finish and override nothing finish sets.
    out.metal=0.55f; out.rough=0.32f; out.scales=3f;
    return out;
  }

  /**
   * Growing vertex and index lists. A vertex's index is its position in the lists, so indices
   * returned by addVertex stay valid for the builder's life.
   */
  private static final class MeshBuilder {
    final ArrayList<Float> positions=new ArrayList<>();
    final ArrayList<Float> colors=new ArrayList<>();
    final ArrayList<Float> uvs=new ArrayList<>();
    final ArrayList<Integer> indices=new ArrayList<>();

    /**
     * Each vertex adds three position floats, three colour floats and two uv floats. The return
     * value is the new vertex's index, the count minus one.
     */
    int addVertex(double x,double y,double z,double[] color,double u,double v){
      positions.add((float)x); positions.add((float)y); positions.add((float)z);
      colors.add((float)color[0]); colors.add((float)color[1]); colors.add((float)color[2]);
      uvs.add((float)u); uvs.add((float)v); return positions.size()/3-1;
    }
    /**
     * Vertices from this overload get uv (-1,-1), as do all fin, eye and barbel vertices.
     */
    int addVertex(double[] p,double[] c){return addVertex(p[0],p[1],p[2],c,-1d,-1d);}
    void addTriangle(int a,int b,int c){indices.add(a); indices.add(b); indices.add(c);}

    /**
     * Builds a fan from base to each rim point twice, once at z = y+0.0006 and once at z =
     * y-0.0006, with opposite winding so each layer faces away from the other. The y parameter is
     * used as the z coordinate.
     */
    void addFin(double[] base,double[][] rim,double[] near,double[] far,double y){
      for(int side=0; side<2; side++){
        double off=side==0?0.0006d:-0.0006d;
        int center=addVertex(base[0],base[1],y+off,near,-1,-1);
        int[] ids=new int[rim.length];
        for(int i=0; i<rim.length; i++){
          double d=Math.sqrt((rim[i][0]-base[0])*(rim[i][0]-base[0])+(rim[i][1]-base[1])*(rim[i][1]-base[1]));
          // Rim colour fades from near to far with distance from base, reaching far at 0.12 or
          // more.
          double t=Math.min(1,d/0.12);
          // A rim entry with a third value uses it as its own z instead of y.
          ids[i]=addVertex(rim[i][0],rim[i][1],(rim[i].length>2?rim[i][2]:y)+off,
                           mix(near,far,t),-1,-1);
        }
        for(int i=0; i+1<rim.length; i++){
          if(side==0)addTriangle(center,ids[i],ids[i+1]);
          else addTriangle(center,ids[i+1],ids[i]);
        }
      }
    }

    /**
     * Ribbon between two point lists in the x–y plane, built as two layers at z ±0.0006 with
     * opposite winding. outer must have at least inner.length points, and only that many are used.
     */
    void strip(double[][] inner,double[][] outer,double[] innerColor,double[] outerColor){
      for(int side=0; side<2; side++){
        double off=side==0?0.0006d:-0.0006d;
        int[] a=new int[inner.length],b=new int[outer.length];
        for(int i=0; i<inner.length; i++){
          a[i]=addVertex(inner[i][0],inner[i][1],off,innerColor,-1,-1);
          b[i]=addVertex(outer[i][0],outer[i][1],off,outerColor,-1,-1);
        }
        for(int i=0; i+1<inner.length; i++){
          if(side==0){addTriangle(a[i],b[i],b[i+1]); addTriangle(a[i],b[i+1],a[i+1]);}
          else{addTriangle(a[i],b[i+1],b[i]); addTriangle(a[i],a[i+1],b[i+1]);}
        }
      }
    }

    /**
     * Flat quad a-b-c-d, with a and b coloured near and c and d coloured far.
     */
    void quad(double[] a,double[] b,double[] c,double[] d,double[] near,double[] far){
      int ia=addVertex(a[0],a[1],a[2],near,-1,-1);
      int ib=addVertex(b[0],b[1],b[2],near,-1,-1);
      int ic=addVertex(c[0],c[1],c[2],far,-1,-1);
      int id=addVertex(d[0],d[1],d[2],far,-1,-1);
      addTriangle(ia,ib,ic); addTriangle(ia,ic,id);
      // The second copy reuses the same positions with reversed winding, so the quad has a face on
      // each side.
      ia=addVertex(a[0],a[1],a[2],near,-1,-1);
      ib=addVertex(b[0],b[1],b[2],near,-1,-1);
      ic=addVertex(c[0],c[1],c[2],far,-1,-1);
      id=addVertex(d[0],d[1],d[2],far,-1,-1);
      addTriangle(ia,ic,ib); addTriangle(ia,id,ic);
    }

    /**
     * Fin made of rays from root[i] to tip[i]. Tips are pushed out along normal by capWidth, while
     * each gap between rays dips back along it. root and tip must be the same length, and a single
     * pair yields no triangles.
     */
    void rays(double[][] root,double[][] tip,double barbRatio,double capWidth,
              double[] normal,double[] flesh,double[] edge,double[] cellar){
      double bring=0.8, iring=0.75, bfrac=0.3, ifrac=0.55, afrac=0.8;
      double lring=0.6, erat=0.5;
      int total=root.length;
      int[] rb=new int[total],ri=new int[total];
      for(int i=0; i<total; i++){
        // Root vertices are flesh at 80% and tip vertices cellar at 75%; these are shared by both
        // neighbouring gaps.
        rb[i]=addVertex(root[i],mul(flesh,bring));
        ri[i]=addVertex(add(tip[i],normal,capWidth),mul(cellar,iring));
      }
      for(int i=0; i+1<total; i++){
        // core lies on the gap's midline a barbRatio fraction from the tip toward the root. For
        // example, 0.04 keeps it close to the tips.
        double[] mb=lerp(root[i],root[i+1],0.5d),mt=lerp(tip[i],tip[i+1],0.5d);
        double[] core=lerp(mt,mb,barbRatio);
        double[] sunk=add(core,normal,-capWidth);
        // rear sits at the gap's root, 0.3 capWidth back. mu sits 55% of the way from that root
        // toward the sunk point and 0.8 capWidth back, which gives the membrane a fold.
        int rear=addVertex(add(mb,normal,-capWidth*bfrac),flesh);
        int no=addVertex(sunk,mix(edge,cellar,erat));
        int mu=addVertex(add(lerp(mb,sunk,ifrac),normal,-capWidth*afrac),
                         mix(flesh,edge,lring));
        // Six triangles fan from the two roots through rear, mu and no to both tips, with no
        // duplicate back layer; the batch is marked double-sided instead.
        addTriangle(rb[i],ri[i],no);
        addTriangle(rb[i],no,mu);
        addTriangle(rb[i],mu,rear);
        addTriangle(rear,mu,rb[i+1]);
        addTriangle(mu,no,rb[i+1]);
        addTriangle(rb[i+1],no,ri[i+1]);
      }
    }
  }

  /**
   * Copies the lists into arrays, gets face normals from Objects3D.normals, then averages them at
   * shared positions among the first seam vertices.
   */
  private static Objects3D.Batch finish(MeshBuilder builder,int seam){
    Objects3D.Batch b=new Objects3D.Batch();
    b.pos=toFloatArray(builder.positions);
    b.vcol=toFloatArray(builder.colors);
    b.uv=toFloatArray(builder.uvs);
    b.idx=new int[builder.indices.size()];
    for(int i=0; i<b.idx.length; i++) b.idx[i]=builder.indices.get(i);
    b.nor=Objects3D.normals(b.pos,b.idx);
    smoothSeam(b,seam);
    // The emissive colour is this colour passed through Objects3D.lin and scaled by 0.45.
    float[] glow=Objects3D.lin(new float[]{0.22745098f,0.20392157f,0.09411765f});
    b.emissR=glow[0]*0.45f; b.emissG=glow[1]*0.45f; b.emissB=glow[2]*0.45f;
    b.doubleSide=true;
    return b;
  }

  /**
   * Returns {height, signed depth, cos a} for angle a on the carp ring at z, with a=0 at the top
   * and a=π at the bottom. Depth is in profile units, before SLM.
   */
  private static double[] ringYZ(double[][] p,double z,double a){
    double top=splineValue(p,1,z),base=splineValue(p,2,z),center=(top+base)/2,tS=top-center,bS=center-base;
    double halfW=(top-base)*0.5*splineValue(WR,1,z)*(p==MIRROR?1.17:1.0);
    double ca=Math.cos(a),sa=Math.sin(a),hy=ca>0?tS:bS;
    // The base factor 1-0.35ca spreads the lower half and narrows the upper half. The back term
    // trims up to 18% near the top, and the last term pinches the belly below ca=-0.35 by up to
    // 30% at ca=-1. At ca=0 depth is halfW/1.053 ≈ 0.95 halfW.
    double cy=center+ca*hy,cx=sa*halfW*((1-ca*.35)/1.053*(1-Math.max(0,ca)*0.18*Math.max(0,ca))*
      (1-Math.pow(Math.max(0,-ca-.35)/.65,1.5)*.3));
    return new double[]{cy,cx,ca};
  }

  /**
   * Gill-edge z for a normalised height y = cos a: 0.28 at mid-height, 0.248 at the top and 0.203
   * at the bottom.
   */
  private static double gill(double y){
    return .248+(1-y*y)*.032-Math.max(0,-y)*0.045*Math.max(0,-y);
  }

  /**
   * The carp body is rows+1 rings of cols+1 vertices from the tail to the nose. Both caps follow,
   * then the fins from rays, the barbels and the eyes.
   */
  private static Objects3D.Batch carp(boolean mirror){
    final double[][] p=mirror?MIRROR:COMMON;
    final double[] forest=mirror?new double[]{.055,.065,.045}:new double[]{.11,.105,.06};
    final double[] green=mirror?new double[]{.13,.14,.085}:new double[]{.30,.27,.13};
    final double[] gold=mirror?new double[]{.58,.40,.075}:new double[]{.48,.40,.19};
    final double[] cream=mirror?new double[]{.80,.68,.38}:new double[]{.72,.66,.50};
    final double[] shadow=mirror?new double[]{.10,.11,.075}:new double[]{.16,.15,.09};
    final double[] belly=mirror?new double[]{.50,.36,.10}:new double[]{.36,.31,.17};
    final double[] ember=mirror?new double[]{.55,.32,.18}:new double[]{.60,.36,.17};
    MeshBuilder builder=new MeshBuilder();
    int rows=54,cols=24;
    double[] xs=new double[rows+1];
    // Ring i sits at z = 1.03*(1-i/54)^1.3, so rings crowd toward the nose. The last ring would be
    // at 0 and is clamped to 0.0035 so it stays behind the nose tip.
    for(int i=0; i<=rows; i++) xs[i]=Math.max(0.0035,S_END*Math.pow(1-i/(double)rows,1.3));
    int[][] id=new int[rows+1][cols+1];
    for(int i=0; i<=rows; i++){
      double z=xs[i],x=projectX(z),cy=(splineValue(p,1,z)+splineValue(p,2,z))/2;
      for(int j=0; j<=cols; j++){
        double t=j/(double)cols,a=2*Math.PI*t,ca=Math.cos(a);
        double[] ring=ringYZ(p,z,a);
        // ring[2] is cos a, used here as the normalised height for gill and the colour bands.
        double y=ring[2];
        double rim=gill(y),dist=rim-z;
        // Just ahead of the gill edge (dist from 0.12 down to 0) the ring bulges by up to 1.2% in
        // height and 1.68% in depth, less toward top and bottom.
        double shiver=z<rim?smoothstep(0.12,0,dist)*0.012*(1-Math.abs(y)*0.6):0;
        double bl=cy+(ring[0]-cy)*(1+shiver),dp=ring[1]*(1+shiver*1.4);
        double[] exterior=mirror
          ?(ca>0?mix(gold,mix(green,forest,smoothstep(.45,.95,ca)),smoothstep(-.02,.3,ca))
                :mix(gold,cream,smoothstep(-.35,-.85,ca)))
          :(ca>0?mix(gold,mix(green,forest,smoothstep(.4,.95,ca)),smoothstep(0,.45,ca))
                :mix(gold,cream,smoothstep(-.3,-.8,ca)));
        if(!mirror&&z>.72&&ca<.1)
          exterior=mix(exterior,new double[]{.55,.40,.07},smoothstep(.72,.9,z)*.35*smoothstep(.1,-.5,ca));
        double[] side=ca>-.2?mix(belly,shadow,smoothstep(-.2,.55,ca))
          :mix(belly,cream,smoothstep(-.2,-.85,ca));
        // Across an 0.008 band around the gill edge the colour switches from the exterior palette
        // (behind) to the head palette (ahead).
        double[] col=mix(exterior,side,smoothstep(rim+.004,rim-.004,z));
        double edge=1;
        // The strip just behind the gill edge is darkened to 60%, and the 0.006 just ahead is
        // brightened to 112%.
        if(dist>-.016&&dist<0)edge=.60;
        if(dist>=0&&dist<.006)edge=1.12;
        // The first 0.024 of the snout below ca=0.35 is tinted toward ember, up to 75% at z ≤
        // 0.008.
        if(z<.024&&ca<.35)col=mix(col,ember,smoothstep(.024,.008,z)*.75);
        // Lower-front band of the snout (ca between -0.62 and -0.25) darkens to 45% at z ≤ 0.03,
        // recovering by z = 0.045.
        if(z<.045&&ca<-.25&&ca>-.62)edge*=.45+smoothstep(.03,.045,z)*.55;
        col=mul(col,edge);
        // Depth is scaled by SLM like x and y, and u is x+0.5.
        id[i][j]=builder.addVertex(x,projectY(bl),dp*SLM,col,x+0.5,t);
      }
    }
    for(int i=0; i<rows; i++)
      for(int j=0; j<cols; j++){
        int a=id[i][j],b=id[i+1][j],c=id[i+1][j+1],d=id[i][j+1];
        builder.addTriangle(a,c,b); builder.addTriangle(a,d,c);
      }
    double z=xs[rows];
    // Nose point at projectX(0)=0.5, 0.004 below the last ring's centre height, closing the snout
    // with a fan.
    int tip=builder.addVertex(projectX(0),projectY((splineValue(p,1,z)+splineValue(p,2,z))/2-.004),0,ember,1,.5);
    for(int j=0; j<cols; j++) builder.addTriangle(id[rows][j],id[rows][j+1],tip);
    double z0=S_END;
    // Tail point just behind ring 0 at z=1.03, with the winding reversed as in the bleak.
    int tail=builder.addVertex(projectX(z0)-.002,projectY((splineValue(p,1,z0)+splineValue(p,2,z0))/2),0,forest,0,.5);
    for(int j=0; j<cols; j++) builder.addTriangle(id[0][j+1],id[0][j],tail);
    // Body vertex count; finish only smooths normals below this.
    int seam=builder.positions.size()/3;
    double[] oliveHair=mirror?new double[]{.13,.13,.11}:new double[]{.10,.10,.10};
    double[] mudTip=mirror?new double[]{.07,.075,.07}:new double[]{.05,.05,.06};
    double[] koi=mirror?new double[]{.60,.33,.06}:new double[]{.45,.20,.09};
    double[] kiss=mirror?new double[]{.50,.17,.035}:new double[]{.36,.10,.06};
    double[] monk=mirror?new double[]{.50,.30,.06}:new double[]{.12,.11,.10};
    double[] tangerine=mirror?new double[]{.48,.13,.03}:new double[]{.08,.06,.09};
    double[] side=new double[]{0,0,1};

    int uN=21; double[][] ob=new double[uN][],ot=new double[uN][];
    for(int i=0; i<uN; i++){
      // Ray lengths over 21 rays spanning z 0.465–0.875: the first three are fixed, then they
      // decay exponentially and drop another 0.012 over the last 15%. At t=0.15 this gives
      // 0.030+0.032·e^-0.5 ≈ 0.049; at t=1 it gives about 0.018.
      double t=i/(uN-1.0),zz=.41*t+.465,rn=i==0?.080:i==1?.086:i==2?.068:
        .030+Math.exp(-(t-.10)*10)*.032-smoothstep(.85,1,t)*.012;
      double aa=Math.toRadians(54+t*16),cy=splineValue(p,1,zz)-.006;
      // Each root sits 0.006 under the top profile. Its tip leans toward the tail by sin(54°–70°)
      // and rises by cos of that angle, plus 0.006.
      ob[i]=point(zz,cy,0); ot[i]=point(zz+Math.sin(aa)*rn,cy+.006+rn*Math.cos(aa),0);
    }
    builder.rays(ob,ot,.040,.0035,side,oliveHair,mudTip,mudTip);

    uN=7; double[][] rb=new double[uN][],rt=new double[uN][];
    for(int i=0; i<uN; i++){
      // Seven rays under the bottom profile at z 0.845–0.915. Lengths fall from 0.140 to 0.040 and
      // the rays point downward and tailward.
      double t=i/(uN-1.0),zz=.07*t+.845,rn=.140-Math.pow(t,.8)*.100;
      double aa=Math.toRadians(64+t*12),cy=splineValue(p,2,zz)+.006;
      rb[i]=point(zz,cy,0); rt[i]=point(zz+Math.sin(aa)*rn,cy-.006-rn*Math.cos(aa),0);
    }
    builder.rays(rb,rt,.100,.003,side,koi,kiss,kiss);

    uN=15;
    double[][] tailRim={{1.2,.158},{1.236,.166},{1.258,.152},{1.251,.122},{1.228,.084},{1.204,.047},
                        {1.193,.016},{1.188,-.008},{1.193,-.036},{1.204,-.068},{1.226,-.106},{1.246,-.146},
                        {1.25,-.174},{1.228,-.186},{1.192,-.176}};
    rb=new double[uN][]; rt=new double[uN][];
    // Roots of the 15 tail rays run down from 0.008 inside the top to 0.008 inside the bottom at
    // z=1. They bulge tailward to 1.005 at the middle ray, and each tip is the matching tailRim
    // point.
    double top=splineValue(p,1,1)-.008,base=splineValue(p,2,1)+.008;
    for(int i=0; i<uN; i++){
      double f=i/(uN-1.0),zz=.975+Math.sin(Math.PI*f)*.03;
      rb[i]=point(zz,top+(base-top)*f,0);
      double[] q=tailRim[i]; rt[i]=point(q[0],q[1],0);
    }
    builder.rays(rb,rt,.060,.004,side,monk,tangerine,tangerine);

    for(int side2=-1; side2<=1; side2+=2){
      int un=10; rb=new double[un][]; rt=new double[un][];
      // Root depth is the body surface depth 0.05 above the bottom profile at z=0.262, taken 4%
      // inside so the fin root stays buried.
      double zz=.262,cy=splineValue(p,2,zz)+.05,cx=surfZ(p,zz,cy)*.96;
      for(int i=0; i<un; i++){
        double f=i/(un-1.0),len=.175-f*.075,aa=Math.toRadians(-14-26*f);
        double yy=cy-.026*f,xx=zz+f*.008,ca=Math.cos(aa),sa=Math.sin(aa);
        // Rays point downward and back between -14° and -40°. Each tip moves outward by 13% of its
        // projected length.
        rb[i]=point(xx,yy,side2*cx); rt[i]=point(xx+ca*len,yy+sa*len,side2*(cx+len*SLM*.13));
      }
      // The normal is mostly ±z with a small upward part, so the tips push away from the body on
      // each side.
      builder.rays(rb,rt,.090,.003,new double[]{0,0.12,0.99*side2},koi,lerp(koi,oliveHair,.4),kiss);
      un=8; rb=new double[un][]; rt=new double[un][];
      for(int i=0; i<un; i++){
        // Eight rays from 0.012 above the bottom profile at z 0.465–0.5, angled -24° to -36°.
        // Their depth grows from 0.012 to 0.016 and tips push out by 10% of their length.
        double f=i/(un-1.0),xx=.465+f*.035,len=.135-f*.060,
               aa=Math.toRadians(-24-12*f),yy=splineValue(p,2,xx)+.012,cx2=side2*(.012+f*.004);
        rb[i]=point(xx,yy,cx2); rt[i]=point(xx+Math.cos(aa)*len,yy+Math.sin(aa)*len,cx2+len*side2*SLM*.10);
      }
      builder.rays(rb,rt,.090,.0025,new double[]{0,0.20,0.98*side2},koi,kiss,kiss);
      barbel(builder,point(.012,-.012,side2*.012*SLM),point(.030,-.052,.024*side2*SLM),.0022,ember);
      barbel(builder,point(.038,-.030,.030*side2*SLM),point(.072,-.085,side2*.042*SLM),.0026,ember);
    }
    // Eye disc centre on the body surface at z=0.088, height 0.04; surfZ supplies its depth.
    eyes(builder,projectX(.088),projectY(.04),surfZ(p,.088,.04),0.012549019607843138,
         mirror?new double[]{.70,.62,.40}:new double[]{.72,.52,.16});
    Objects3D.Batch out=finish(builder,seam);
    out.metal=0.08f; out.rough=0.45f; out.scales=mirror?2f:1f;
    return out;
  }

  /**
   * Draws an eye on both sides: each is a sclera disc of 12 segments, then a pupil disc 0.55 times
   * as wide. Winding flips with side so both face outward.
   */
  private static void eyes(MeshBuilder builder,double x,double y,double z,double radius,
                           double[] scleraColor){
    double[] pupil=new double[]{0.020,0.020,0.020};
    for(int side=1; side>=-1; side-=2){
      for(int part=0; part<2; part++){
        double r=part==0?radius:radius*0.55d;
        // Each disc is lifted 0.0015 off the surface, and the pupil another 0.0006 so it draws
        // over the sclera.
        double zz=side*(z+0.0015d+(part==1?0.0006d:0d));
        double[] color=part==0?scleraColor:pupil;
        int center=builder.addVertex(x,y,zz,color,-1,-1);
        int segs=12; int[] rim=new int[segs];
        for(int i=0; i<segs; i++){
          double a=i/(double)segs*Math.PI*2;
          // Only sclera rims are pulled back 0.0012 toward the body, making a shallow cone; pupil
          // rims stay flat.
          rim[i]=builder.addVertex(x+Math.cos(a)*r,y+Math.sin(a)*r,
                                   zz-0.0012d*side*(part==0?1:0),color,-1,-1);
        }
        for(int i=0; i<segs; i++)
          if(side>0) builder.addTriangle(center,rim[i],rim[(i+1)%segs]);
          else builder.addTriangle(center,rim[(i+1)%segs],rim[i]);
      }
    }
  }

  private static void barbel(MeshBuilder builder,double[] a,double[] b,double radius,
                             double[] color){
    // Two crossed triangles from a to b, one spanning 2·radius in x and one in y, so the whisker
    // shows from more than one direction. Tips are 80% as bright.
    int v0=builder.addVertex(a[0]+radius,a[1],a[2],color,-1,-1);
    int v1=builder.addVertex(a[0]-radius,a[1],a[2],color,-1,-1);
    int v2=builder.addVertex(b[0],b[1],b[2],mul(color,0.80),-1,-1);
    builder.addTriangle(v0,v1,v2);
    int v3=builder.addVertex(a[0],a[1]+radius,a[2],color,-1,-1);
    int v4=builder.addVertex(a[0],a[1]-radius,a[2],color,-1,-1);
    int v5=builder.addVertex(b[0],b[1],b[2],mul(color,0.80),-1,-1);
    builder.addTriangle(v3,v4,v5);
  }

  /** Bisects the ring angle where the surface height reaches {@code red} and returns its projected depth. */
  private static double surfZ(double[][] profile,double z,double red){
    // Assumes ring height falls steadily from a=0 (top) to a=π (bottom). Forty halvings narrow the
    // angle to π/2^40.
    double a=0,b=Math.PI;
    for(int i=0; i<40; i++){
      double m=(a+b)/2;
      if(ringYZ(profile,z,m)[0]>red)a=m; else b=m;
    }
    // A height above the ring top converges to angle 0 and one below the bottom to π; both give
    // depth 0.
    return Math.abs(ringYZ(profile,z,(a+b)/2)[1])*SLM;
  }

  /** Averages the normals of body vertices sharing a position so the wrap-around seam shades smoothly. */
  private static void smoothSeam(Objects3D.Batch batch,int vertices){
    // Keys are rounded positions, so the duplicated j=0 and last-column vertices of each ring fall
    // into one group and sum their normals.
    HashMap<String,float[]> sums=new HashMap<>();
    for(int i=0; i<vertices; i++){
      String k=key(batch.pos,i);
      float[] s=sums.get(k); if(s==null){s=new float[3];sums.put(k,s);}
      s[0]+=batch.nor[i*3]; s[1]+=batch.nor[i*3+1]; s[2]+=batch.nor[i*3+2];
    }
    for(int i=0; i<vertices; i++){
      float[] s=sums.get(key(batch.pos,i));
      float mag=(float)Math.sqrt(s[0]*s[0]+s[1]*s[1]+s[2]*s[2]);
      // A zero sum leaves the vertex's normal as it was; any other vertex, grouped or not, gets
      // the normalised sum.
      if(mag>0){batch.nor[i*3]=s[0]/mag; batch.nor[i*3+1]=s[1]/mag; batch.nor[i*3+2]=s[2]/mag;}
    }
  }

  private static String key(float[] p,int i){
    // Coordinates are rounded to 1e-5, so positions closer than that share a key; for example
    // 0.123456 gives 12346.
    return Math.round(p[i*3]*1e5)+","+Math.round(p[i*3+1]*1e5)+","+Math.round(p[i*3+2]*1e5);
  }

  private static float[] toFloatArray(ArrayList<Float> values){
    float[] out=new float[values.size()];
    for(int i=0; i<out.length; i++) out[i]=values.get(i);
    return out;
  }
}
