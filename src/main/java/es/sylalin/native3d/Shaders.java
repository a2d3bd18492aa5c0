/*
 * Holds the GLSL ES 3.00 source for each render pass as paired vertex and fragment strings: flat
 * colour, textured overlay, particles, satellite plane, terrain, water and instanced objects. Most
 * vertex shaders multiply world Y by uExag before applying uVP. The satellite and water vertex
 * shaders instead place their plane at uY. The lit fragment shaders share one model: key and fill
 * lights, a hemisphere-plus-ambient term, ACES tone mapping scaled by uExposure, and exponential
 * fog capped at 80%. Attribute locations are fixed by layout (0 position, 1 normal, 2 UV, 3–9
 * object colour, instance matrix and extras), so vertex arrays must be bound to match.
 */
package es.sylalin.native3d;

/**
 * GLSL ES 3.00 shader sources.
 */
final class Shaders {

    /**
     * Private so the class cannot be instantiated; it only serves its static source strings to the
     * rest of the package.
     */
    private Shaders() {}

    // -- Shared colour helpers: sRGB <-> linear conversion and ACES tone mapping --
    private static final String TONE =
        "vec3 srgbToLin(vec3 c){ return mix(c*0.0773993808, pow(c*0.9478672986+vec3(0.0521327014), vec3(2.4)), vec3(greaterThan(c, vec3(0.04045)))); }\n"
      + "vec3 linToSrgb(vec3 c){ return mix(c*12.92, pow(c, vec3(0.41666))*1.055-vec3(0.055), vec3(greaterThan(c, vec3(0.0031308)))); }\n"
      + "vec3 RRTAndODTFit(vec3 v){ vec3 a=v*(v+0.0245786)-0.000090537; vec3 b=v*(0.983729*v+0.4329510)+0.238081; return a/b; }\n"
      + "vec3 ACES(vec3 c){ const mat3 IM=mat3(vec3(0.59719,0.07600,0.02840),vec3(0.35458,0.90834,0.13383),vec3(0.04823,0.01566,0.83777));\n"
      + "  const mat3 OM=mat3(vec3(1.60475,-0.10208,-0.00327),vec3(-0.53108,1.10813,-0.07276),vec3(-0.07367,-0.00605,1.07602));\n"
      + "  c *= uExposure/0.6; c = IM*c; c = RRTAndODTFit(c); c = OM*c; return clamp(c,0.0,1.0); }\n";

    // ---- Flat-colour pass; fragments above uClipY are discarded ----
    static final String COLOR_FS =
          "#version 300 es\n"
        + "precision highp float;\n"
        + "in float vY; uniform vec3 uColor; uniform float uAlpha; uniform float uClipY; uniform float uExposure; out vec4 frag;\n"
        + TONE
        + "void main(){ if (vY > uClipY) discard; frag = vec4(linToSrgb(ACES(srgbToLin(uColor))), uAlpha); }\n";
    /**
     * vY carries the height after exaggeration, so uClipY in COLOR_FS is compared in exaggerated
     * units. For example, aPos.y = -2 with uExag = 3 gives vY = -6; with uClipY = -5 the test -6 >
     * -5 fails and the fragment is kept. COLOR_FS converts uColor to linear, tone-maps it and
     * converts it back. That round trip lets a flat colour pick up the same exposure response as
     * the lit passes, while uAlpha passes through unchanged.
     */
    static final String COLOR_VS =
          "#version 300 es\n"
        + "layout(location=0) in vec3 aPos;\n"
        + "uniform mat4 uVP; uniform float uExag; out float vY;\n"
        + "void main(){ vec3 w = vec3(aPos.x, aPos.y*uExag, aPos.z); vY = w.y; gl_Position = uVP * vec4(w, 1.0); }\n";

    // ---- Textured overlay (V flipped) ----
    static final String ISO_FS =
          "#version 300 es\nprecision mediump float; in vec2 vUv; uniform sampler2D uTex; out vec4 frag;\n"
        + "void main(){ frag = texture(uTex, vec2(vUv.x, 1.0 - vUv.y)); }\n";
    /**
     * The position is exaggerated exactly as in TERRAIN_VS, so the overlay lands on the terrain
     * surface given the same mesh, uExag and uVP. The UV is forwarded unflipped, and ISO_FS
     * samples at 1 - v, the same V flip TERRAIN_FS applies. Location 1 is not declared here, so a
     * normal buffer bound there is simply ignored.
     */
    static final String ISO_VS =
          "#version 300 es\nlayout(location=0) in vec3 aPos; layout(location=2) in vec2 aUv;\n"
        + "uniform mat4 uVP; uniform float uExag; out vec2 vUv;\n"
        + "void main(){ vUv = aUv; gl_Position = uVP * vec4(aPos.x, aPos.y*uExag, aPos.z, 1.0); }\n";

    // ---- Drifting point-sprite particles, wrapped around uC and masked by uMask ----
    static final String MOTE_FS =
          "#version 300 es\n"
        + "precision mediump float; in float vA; out vec4 frag;\n"
        + "void main(){ vec2 q = gl_PointCoord - 0.5; float t = clamp((length(q) - 0.5) / (0.1 - 0.5), 0.0, 1.0);\n"
        + "  float a = t * t * (3.0 - 2.0 * t) * vA; if (a < 0.01) discard; frag = vec4(0.62, 0.7, 0.6, a); }\n";
    /**
     * The mod wraps each particle into a 12-unit cube centred on uC. With uC.x = 20 and aPos.x =
     * 1: 1 - 20 + 6 = -13, mod(-13, 12) = 11, 11 - 6 = 5, so p.x = 25, inside [14, 26). The mask
     * UV is built from uMO, and points outside (0,1) get zero alpha. Alpha is 0.7 up to a view
     * depth of 4 and fades to 0 at 12. step() keeps only points with exaggerated height at or
     * below -0.05. Size is uPR × clamp(12/dist, 1.5, 8): a depth of 3 gives 4×uPR, and a depth of
     * 1 is capped at 8.
     */
    static final String MOTE_VS =
          "#version 300 es\n"
        + "layout(location=0) in vec3 aPos;\n"
        + "uniform mat4 uVP; uniform mat4 uV; uniform float uTime; uniform float uPR; uniform float uExag; uniform vec3 uC;\n"
        + "uniform sampler2D uMask; uniform vec4 uMO; out float vA;\n"
        + "void main(){ vec3 p = uC + mod(aPos - uC + 6.0, 12.0) - 6.0; float ph = aPos.x * 1.3 + aPos.z * 0.7;\n"
        + "  p += vec3(sin(uTime*0.21+ph), sin(uTime*0.17+ph*1.7)*0.5, cos(uTime*0.19+ph*0.9)) * 0.12;\n"
        + "  vec3 wp = vec3(p.x, p.y * uExag, p.z); float dist = -(uV * vec4(wp, 1.0)).z;\n"
        + "  vec2 mu = vec2((p.x + uMO.x) * uMO.z, (uMO.y - p.z) * uMO.w);\n"
        + "  float inL = (mu.x > 0.0 && mu.y > 0.0 && mu.x < 1.0 && mu.y < 1.0) ? smoothstep(0.3, 0.7, texture(uMask, mu).r) : 0.0;\n"
        + "  vA = (1.0 - smoothstep(4.0, 12.0, dist)) * 0.7 * step(wp.y, -0.05) * inL;\n"
        + "  gl_PointSize = uPR * clamp(12.0 / max(dist, 0.3), 1.5, 8.0); gl_Position = uVP * vec4(wp, 1.0); }\n";

    // ---- Satellite image plane at height uY with brightness/saturation adjustment ----
    static final String SAT_VS =
          "#version 300 es\nlayout(location=0) in vec3 aPos; layout(location=2) in vec2 aUv;\n"
        + "uniform mat4 uVP; uniform float uY; out vec2 vUv;\n"
        + "void main(){ vUv = aUv; gl_Position = uVP * vec4(aPos.x, uY, aPos.z, 1.0); }\n";
    /**
     * When uB is exactly 1.0 the texel passes through untouched. Otherwise the colour is scaled by
     * uB, then pushed from or toward its Rec. 709 luminance with factor s = min(1.25, 0.9 +
     * 0.15·uB). uB = 2 gives s = 1.2, a saturation boost by extrapolating past the colour; uB =
     * 0.5 gives s = 0.975, a slight desaturation. The result is clamped to [0,1]. Unlike the lit
     * passes, no sRGB conversion, tone mapping or fog is applied, and V is not flipped.
     */
    static final String SAT_FS =
          "#version 300 es\nprecision mediump float; in vec2 vUv; uniform sampler2D uTex; uniform float uB; out vec4 frag;\n"
        + "void main(){ vec3 c = texture(uTex, vUv).rgb; if (uB != 1.0) { c *= uB; float s = min(1.25, 0.9 + uB*0.15);\n"
        + "  float l = dot(c, vec3(0.2126, 0.7152, 0.0722)); c = clamp(mix(vec3(l), c, s), 0.0, 1.0); } frag = vec4(c, 1.0); }\n";

    // ---- Terrain: normal-mapped GGX lighting, optional caustics, exponential fog ----
    static final String TERRAIN_FS =
        "#version 300 es\n"
      + "precision highp float;\n"
      + "uniform vec3 uFogC; uniform float uFogD;\n"
      + "in vec3 vWorld; in vec3 vNor; in vec2 vUv;\n"
      + "uniform sampler2D uMap; uniform sampler2D uNrm;\n"
      + "uniform vec3 uCam;\n"
      + "uniform vec3 uKeyDir; uniform float uKeyI;\n"
      + "uniform vec3 uFillDir; uniform float uFillI;\n"
      + "uniform float uHemiI; uniform float uAmbI;\n"
      + "uniform float uExposure;\n"
      + "uniform float uTime; uniform float uCauI; uniform float uExag;\n"
      + "out vec4 frag;\n"
      + "const float PI = 3.141592653589793; const float RPI = 0.3183098861837907;\n"
      + "float pow2(float x){ return x*x; }\n"
      + "vec3 srgbToLin(vec3 c){ return mix(c*0.0773993808, pow(c*0.9478672986+vec3(0.0521327014), vec3(2.4)), vec3(greaterThan(c, vec3(0.04045)))); }\n"
      + "vec3 linToSrgb(vec3 c){ return mix(c*12.92, pow(c, vec3(0.41666))*1.055-vec3(0.055), vec3(greaterThan(c, vec3(0.0031308)))); }\n"
      + "vec3 F_Schlick(vec3 f0, float f90, float dotVH){ float f = exp2((-5.55473*dotVH-6.98316)*dotVH); return f0*(1.0-f)+f90*f; }\n"
      + "float V_GGX(float a, float nl, float nv){ float a2=pow2(a); float gv=nl*sqrt(a2+(1.0-a2)*pow2(nv)); float gl=nv*sqrt(a2+(1.0-a2)*pow2(nl)); return 0.5/max(gv+gl,1e-6); }\n"
      + "float D_GGX(float a, float nh){ float a2=pow2(a); float d=pow2(nh)*(a2-1.0)+1.0; return RPI*a2/pow2(d); }\n"
      + "vec3 BRDF_GGX(vec3 L, vec3 V, vec3 N, float rough){ float a=pow2(rough); vec3 H=normalize(L+V);\n"
      + "  float nl=clamp(dot(N,L),0.0,1.0), nv=clamp(dot(N,V),0.0,1.0), nh=clamp(dot(N,H),0.0,1.0), vh=clamp(dot(V,H),0.0,1.0);\n"
      + "  return F_Schlick(vec3(0.04),1.0,vh)*(V_GGX(a,nl,nv)*D_GGX(a,nh)); }\n"
      + "vec3 RRTAndODTFit(vec3 v){ vec3 a=v*(v+0.0245786)-0.000090537; vec3 b=v*(0.983729*v+0.4329510)+0.238081; return a/b; }\n"
      + "vec3 ACES(vec3 c){ const mat3 IM=mat3(vec3(0.59719,0.07600,0.02840),vec3(0.35458,0.90834,0.13383),vec3(0.04823,0.01566,0.83777));\n"
      + "  const mat3 OM=mat3(vec3(1.60475,-0.10208,-0.00327),vec3(-0.53108,1.10813,-0.07276),vec3(-0.07367,-0.00605,1.07602));\n"
      + "  c *= uExposure/0.6; c = IM*c; c = RRTAndODTFit(c); c = OM*c; return clamp(c,0.0,1.0); }\n"
      + "float _cau(vec2 p, float t){ p = mod(p*6.2831853, 6.2831853)-250.0; vec2 i=p; float c=1.0; float inten=0.005;\n"
      + "  for(int n=0;n<4;n++){ float tt=t*(1.0-(3.5/float(n+1))); i=p+vec2(cos(tt-i.x)+sin(tt+i.y), sin(tt-i.y)+cos(tt+i.x));\n"
      + "    c += 1.0/length(vec2(p.x/(sin(i.x+tt)/inten), p.y/(cos(i.y+tt)/inten))); }\n"
      + "  c /= 4.0; c = 1.17-pow(c,1.4); return clamp(pow(abs(c),8.0),0.0,3.0); }\n"
      + "void main(){\n"
      + "  vec2 tuv = vec2(vUv.x, 1.0 - vUv.y);\n"
      + "  vec3 albedo = srgbToLin(texture(uMap, tuv).rgb);\n"
      + "  float fd = gl_FrontFacing ? 1.0 : -1.0;\n"
      + "  vec3 Ng = normalize(vNor) * fd;\n"
      + "  vec3 mapN = texture(uNrm, tuv).xyz * 2.0 - 1.0;\n"
      + "  vec3 q0 = dFdx(vWorld), q1 = dFdy(vWorld); vec2 st0 = dFdx(vUv), st1 = dFdy(vUv);\n"
      + "  vec3 q1p = cross(q1, Ng), q0p = cross(Ng, q0);\n"
      + "  vec3 T = q1p*st0.x + q0p*st1.x, B = q1p*st0.y + q0p*st1.y;\n"
      + "  float det = max(dot(T,T), dot(B,B)); float sc = det == 0.0 ? 0.0 : fd * inversesqrt(det);\n"
      + "  vec3 N = normalize(T*(mapN.x*sc) + B*(mapN.y*sc) + Ng*mapN.z);\n"
      + "  vec3 V = normalize(uCam - vWorld);\n"
      + "  vec3 dxy = max(abs(dFdx(Ng)), abs(dFdy(Ng)));\n"
      + "  float rough = min(max(0.84, 0.0525) + max(max(dxy.x,dxy.y),dxy.z), 1.0);\n"
      + "  vec3 dD = vec3(0.0), dS = vec3(0.0);\n"
      + "  float nl = clamp(dot(N, uKeyDir), 0.0, 1.0); vec3 irr = vec3(nl * uKeyI);\n"
      + "  dD += irr * albedo * RPI; dS += irr * BRDF_GGX(uKeyDir, V, N, rough);\n"
      + "  nl = clamp(dot(N, uFillDir), 0.0, 1.0); irr = vec3(nl * uFillI);\n"
      + "  dD += irr * albedo * RPI; dS += irr * BRDF_GGX(uFillDir, V, N, rough);\n"
      + "  float hw = 0.5 * N.y + 0.5;\n"
      + "  vec3 iD = mix(srgbToLin(vec3(0.16863,0.14118,0.09412)), srgbToLin(vec3(0.83922,0.90980,1.0)), hw) * uHemiI + vec3(uAmbI);\n"
      + "  vec3 outL = dD + dS + iD * albedo * RPI;\n"
      + "  if (uCauI > 0.0) { float dd = max(0.0, -vWorld.y / max(uExag, 0.1)); vec2 q = vWorld.xz;\n"
      + "    float cz = 0.65*_cau(q/3.1, uTime*0.42) + 0.35*_cau(vec2(q.y,-q.x)/4.7+0.37, uTime*0.31);\n"
      + "    outL += albedo * uCauI * cz * exp(-dd*0.11); }\n"
      + "  frag = vec4(linToSrgb(ACES(outL)), 1.0);\n"
      + "  { float fd = length(vWorld - uCam); float ff = uFogD > 0.0 ? 0.8 * (1.0 - exp(-fd * uFogD)) : 0.0; frag.rgb = mix(frag.rgb, uFogC, ff); }\n"
      + "}\n";
    /**
     * Dividing the normal's Y by uExag is the inverse-transpose of the vertical stretch, so
     * lighting follows the exaggerated slope. For example, (0.6, 0.8, 0) with uExag = 2 becomes
     * (0.6, 0.4, 0) and normalises to about (0.83, 0.55, 0), which is steeper. uExag must be
     * nonzero here. Because vWorld is exaggerated, TERRAIN_FS measures the view vector, fog
     * distance and caustic depth in that space; the caustic depth divides -y by max(uExag, 0.1).
     * TERRAIN_FS also derives its tangent frame from screen derivatives of vWorld and vUv, so no
     * tangent attribute is needed.
     */
    static final String TERRAIN_VS =
        "#version 300 es\n"
      + "layout(location=0) in vec3 aPos;\n"
      + "layout(location=1) in vec3 aNor;\n"
      + "layout(location=2) in vec2 aUv;\n"
      + "uniform mat4 uVP;\n"
      + "uniform float uExag;\n"
      + "out vec3 vWorld; out vec3 vNor; out vec2 vUv;\n"
      + "void main(){\n"
      + "  vec3 w = vec3(aPos.x, aPos.y * uExag, aPos.z);\n"
      + "  vWorld = w;\n"
      + "  vNor = normalize(vec3(aNor.x, aNor.y / uExag, aNor.z));\n"
      + "  vUv = aUv;\n"
      + "  gl_Position = uVP * vec4(w, 1.0);\n"
      + "}\n";

    // ---- Flat water plane at height uY with Blinn highlight ----
    static final String WATER_FS =
        "#version 300 es\n"
      + "precision highp float;\n"
      + "uniform vec3 uFogC; uniform float uFogD;\n"
      + "in vec3 vWorld; uniform vec3 uCam; uniform vec3 uKeyDir; uniform float uKeyI; uniform vec3 uFillDir; uniform float uFillI;\n"
      + "uniform float uHemiI; uniform float uAmbI; uniform float uExposure; uniform float uAlpha; out vec4 frag;\n"
      + "const float RPI = 0.3183098861837907;\n"
      + TONE
      + "vec3 F_Schlick(vec3 f0, float f90, float dotVH){ float f = exp2((-5.55473*dotVH-6.98316)*dotVH); return f0*(1.0-f)+f90*f; }\n"
      + "vec3 blinn(vec3 L, vec3 V, vec3 N, vec3 spec){ vec3 H=normalize(L+V); float nh=clamp(dot(N,H),0.0,1.0), vh=clamp(dot(V,H),0.0,1.0);\n"
      + "  return F_Schlick(spec,1.0,vh)*0.25*(RPI*(90.0*0.5+1.0)*pow(nh,90.0)); }\n"
      + "void main(){\n"
      + "  vec3 col = srgbToLin(vec3(0.10980,0.37255,0.65882)), spec = srgbToLin(vec3(0.53333,0.73333,1.0));\n"
      + "  vec3 V = normalize(uCam - vWorld); vec3 N = vec3(0.0, gl_FrontFacing ? 1.0 : -1.0, 0.0);\n"
      + "  vec3 o = vec3(0.0); float nl;\n"
      + "  nl = clamp(dot(N,uKeyDir),0.0,1.0); o += nl*uKeyI*(col*RPI + blinn(uKeyDir,V,N,spec));\n"
      + "  nl = clamp(dot(N,uFillDir),0.0,1.0); o += nl*uFillI*(col*RPI + blinn(uFillDir,V,N,spec));\n"
      + "  float hw = 0.5*N.y+0.5;\n"
      + "  vec3 iD = mix(srgbToLin(vec3(0.16863,0.14118,0.09412)), srgbToLin(vec3(0.83922,0.90980,1.0)), hw)*uHemiI + vec3(uAmbI);\n"
      + "  o += iD*col*RPI;\n"
      + "  frag = vec4(linToSrgb(ACES(o)), uAlpha);\n"
      + "  { float fd = length(vWorld - uCam); float ff = uFogD > 0.0 ? 0.8 * (1.0 - exp(-fd * uFogD)) : 0.0; frag.rgb = mix(frag.rgb, uFogC, ff); }\n"
      + "}\n";
    /**
     * The incoming Y is discarded and uY is used directly as the world height, without uExag
     * scaling. To line up with exaggerated terrain, uY must therefore already be in exaggerated
     * units. WATER_FS takes its normal as +Y on front faces and -Y on back faces, so seen from
     * below, the lights and the hemisphere blend use the downward normal. vWorld feeds both the
     * view vector for the highlight and the fog distance.
     */
    static final String WATER_VS =
        "#version 300 es\n"
      + "layout(location=0) in vec3 aPos;\n"
      + "uniform mat4 uVP; uniform float uY; out vec3 vWorld;\n"
      + "void main(){ vWorld = vec3(aPos.x, uY, aPos.z); gl_Position = uVP * vec4(vWorld, 1.0); }\n";

    // ---- Instanced objects: PBR lighting, alpha-to-coverage, procedural scales,
    // rock shading, bump mapping, near-distance dithered fade and fog ----
    static final String OBJ_FS =
        "#version 300 es\n"
      + "precision highp float;\n"
      + "uniform vec3 uFogC; uniform float uFogD; uniform float uNearFade;\n"
      + "in vec3 vWorld; in vec3 vNor; in vec2 vUv; in vec3 vCol; in vec3 vObjP; in float vObjNy; in float vOp;\n"
      + "uniform sampler2D uTex; uniform float uUseTex; uniform float uAlphaTest; uniform vec3 uColor; uniform vec3 uEmis;\n"
      + "uniform float uRough, uMetal, uFlat, uUnlit, uAlpha, uBump, uRock, uScale;\n"
      + "uniform vec3 uCam; uniform vec3 uKeyDir; uniform float uKeyI; uniform vec3 uFillDir; uniform float uFillI; uniform float uHemiI; uniform float uAmbI; uniform float uExposure;\n"
      + "out vec4 frag;\n"
      + "const float RPI = 0.3183098861837907;\n"
      + "float pow2(float x){ return x*x; }\n"
      + "vec3 srgbToLin(vec3 c){ return mix(c*0.0773993808, pow(c*0.9478672986+vec3(0.0521327014), vec3(2.4)), vec3(greaterThan(c, vec3(0.04045)))); }\n"
      + "vec3 linToSrgb(vec3 c){ return mix(c*12.92, pow(c, vec3(0.41666))*1.055-vec3(0.055), vec3(greaterThan(c, vec3(0.0031308)))); }\n"
      + "vec3 F_Schlick(vec3 f0, float f90, float dotVH){ float f = exp2((-5.55473*dotVH-6.98316)*dotVH); return f0*(1.0-f)+f90*f; }\n"
      + "float V_GGX(float a, float nl, float nv){ float a2=pow2(a); float gv=nl*sqrt(a2+(1.0-a2)*pow2(nv)); float gl=nv*sqrt(a2+(1.0-a2)*pow2(nl)); return 0.5/max(gv+gl,1e-6); }\n"
      + "float D_GGX(float a, float nh){ float a2=pow2(a); float d=pow2(nh)*(a2-1.0)+1.0; return RPI*a2/pow2(d); }\n"
      + "vec3 BRDF_GGX(vec3 L, vec3 V, vec3 N, vec3 f0, float rough){ float a=pow2(rough); vec3 H=normalize(L+V);\n"
      + "  float nl=clamp(dot(N,L),0.0,1.0), nv=clamp(dot(N,V),0.0,1.0), nh=clamp(dot(N,H),0.0,1.0), vh=clamp(dot(V,H),0.0,1.0);\n"
      + "  return F_Schlick(f0,1.0,vh)*(V_GGX(a,nl,nv)*D_GGX(a,nh)); }\n"
      + "vec3 RRTAndODTFit(vec3 v){ vec3 a=v*(v+0.0245786)-0.000090537; vec3 b=v*(0.983729*v+0.4329510)+0.238081; return a/b; }\n"
      + "vec3 ACES(vec3 c){ const mat3 IM=mat3(vec3(0.59719,0.07600,0.02840),vec3(0.35458,0.90834,0.13383),vec3(0.04823,0.01566,0.83777));\n"
      + "  const mat3 OM=mat3(vec3(1.60475,-0.10208,-0.00327),vec3(-0.53108,1.10813,-0.07276),vec3(-0.07367,-0.00605,1.07602));\n"
      + "  c *= uExposure/0.6; c = IM*c; c = RRTAndODTFit(c); c = OM*c; return clamp(c,0.0,1.0); }\n"
      + "float sstep(float e0, float e1, float x){ float t = clamp((x-e0)/(e1-e0), 0.0, 1.0); return t*t*(3.0-2.0*t); }\n"
      + "vec3 fishScales(vec3 base, vec2 uv){ float u = uv.x, v = uv.y;\n"
      + "  if (uScale > 2.5) { float on = smoothstep(0.13, 0.17, u) * (1.0 - smoothstep(0.76, 0.79, u));\n"
      + "    float ll = 1.0 - smoothstep(0.004, 0.009, abs(abs(v - 0.5) - 0.25)); return base * (1.0 - 0.18 * ll * on); }\n"
      + "  float on = smoothstep(0.17, 0.205, u) * (1.0 - smoothstep(0.765, 0.785, u));\n"
      + "  if (uScale > 1.5) {\n"
      + "    float d = min(abs(v - 0.25), abs(v - 0.75)); float g = u / 0.030; float i0 = floor(g); vec3 o = base; float hit = 0.0;\n"
      + "    for (int k = 1; k >= 0; k--) { if (hit > 0.5) break; float id = i0 + float(k); float h = fract(sin(id * 12.9898) * 43758.5453);\n"
      + "      float hh = 0.032 * (0.75 + 0.5 * h) * (0.6 + 0.4 * smoothstep(0.18, 0.34, u));\n"
      + "      float r = length(vec2((g - id - 0.5) / 0.78, (d + 0.010 * (fract(h * 7.3) - 0.5)) / hh));\n"
      + "      if (r < 1.0) { hit = 1.0; float rim = smoothstep(0.70, 0.97, r);\n"
      + "        o = mix(vec3(0.62, 0.55, 0.36) * (0.88 + 0.24 * h) * (1.0 - 0.18 * r * r), vec3(0.09, 0.07, 0.035), rim * 0.85); } }\n"
      + "    if (hit < 0.5) { float d2 = abs(min(v, 1.0 - v) - 0.045); float g2 = u / 0.019; float j0 = floor(g2);\n"
      + "      for (int k = 1; k >= 0; k--) { if (hit > 0.5) break; float id = j0 + float(k); float h = fract(sin(id * 78.233) * 43758.5453);\n"
      + "        float r = length(vec2((g2 - id - 0.5) / 0.75, d2 / (0.019 * (0.85 + 0.3 * h))));\n"
      + "        if (r < 1.0) { hit = 1.0; float rim = smoothstep(0.68, 0.97, r); o = mix(vec3(0.40, 0.24, 0.055) * (0.88 + 0.24 * h), vec3(0.06, 0.04, 0.02), rim * 0.8); } } }\n"
      + "    return mix(base, o, on); }\n"
      + "  vec2 g = vec2(u / 0.019, v / 0.0417); float row = floor(g.y); g.x += 0.5 * mod(row, 2.0);\n"
      + "  vec2 f = fract(g) - 0.5; float r = length(vec2(f.x - 0.32, f.y * 0.95));\n"
      + "  float rim = smoothstep(0.50, 0.60, r) * (1.0 - smoothstep(0.70, 0.80, r));\n"
      + "  float aa = 1.0 - smoothstep(0.25, 0.6, max(fwidth(g.x), fwidth(g.y)));\n"
      + "  return base * (1.0 + (0.05 + 0.10 * (1.0 - r) - 0.30 * rim) * on * aa); }\n"
      + "float bumpH(vec2 uv){ return uBump * srgbToLin(texture(uTex, vec2(uv.x, 1.0 - uv.y)).rgb).x; }\n"
      + "void main(){\n"
      + "  if (uNearFade > 0.0) { float dn = length(vWorld - uCam) / uNearFade; float hsh = fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233))) * 43758.5453);\n"
      + "    if (dn < 1.0 && hsh > smoothstep(0.35, 1.0, dn)) discard; }\n"
      + "  vec4 t = uUseTex > 0.5 ? texture(uTex, vec2(vUv.x, 1.0 - vUv.y)) : vec4(1.0);\n"
      + "  if (uUnlit > 0.5) { frag = vec4(t.rgb * uColor * vCol, t.a * uAlpha * vOp); return; }\n"
      + "  float cov = 1.0;\n"
      + "  if (uAlphaTest > 0.0) {\n"
      + "    vec2 ts = vec2(textureSize(uTex, 0)); vec2 du = dFdx(vUv) * ts, dv = dFdy(vUv) * ts;\n"
      + "    float lod = max(0.0, 0.5 * log2(max(dot(du, du), dot(dv, dv))));\n"
      + "    float a = t.a * (1.0 + lod * 0.25);\n"
      + "    cov = clamp((a - uAlphaTest) / max(fwidth(a), 1e-4) + 0.5, 0.0, 1.0);\n"
      + "    if (cov < 0.02) discard; }\n"
      + "  if (uUseTex > 0.5 && t.a > 0.0) t.rgb /= t.a;\n"
      + "  vec3 base = uColor * vCol * (uUseTex > 0.5 ? srgbToLin(t.rgb) : vec3(1.0));\n"
      + "  if (uScale > 0.5 && vUv.x >= 0.0) base = fishScales(base, vUv);\n"
      + "  if (uRock > 0.5) {\n"
      + "    float up = sstep(0.15, 0.85, vObjNy), dn = sstep(-0.1, -0.7, vObjNy);\n"
      + "    float vein = 0.5 + 0.5 * sin(vObjP.x * 9.0 + vObjP.y * 23.0 + sin(vObjP.z * 7.0) * 2.0);\n"
      + "    base *= 1.0 + 0.16 * (vein - 0.5);\n"
      + "    base = mix(base, base * 1.35 + vec3(0.018, 0.022, 0.008), up * 0.7);\n"
      + "    base *= 1.0 - 0.45 * dn; }\n"
      + "  float fd = gl_FrontFacing ? 1.0 : -1.0;\n"
      + "  vec3 N = uFlat > 0.5 ? normalize(cross(dFdx(vWorld), dFdy(vWorld))) : normalize(vNor) * fd;\n"
      + "  vec3 dxy = max(abs(dFdx(N)), abs(dFdy(N)));\n"
      + "  float rough = min(max(uRough, 0.0525) + max(max(dxy.x,dxy.y),dxy.z), 1.0);\n"
      + "  if (uBump > 0.0) {\n"
      + "    vec2 dSTdx = dFdx(vUv), dSTdy = dFdy(vUv); float H0 = bumpH(vUv);\n"
      + "    vec2 dH = vec2(bumpH(vUv + dSTdx) - H0, bumpH(vUv + dSTdy) - H0);\n"
      + "    vec3 sX = normalize(dFdx(vWorld)), sY = normalize(dFdy(vWorld));\n"
      + "    vec3 R1 = cross(sY, N), R2 = cross(N, sX); float det = dot(sX, R1) * fd;\n"
      + "    N = normalize(abs(det) * N - sign(det) * (dH.x * R1 + dH.y * R2)); }\n"
      + "  vec3 V = normalize(uCam - vWorld);\n"
      + "  vec3 diff = base * (1.0 - uMetal); vec3 f0 = mix(vec3(0.04), base, uMetal);\n"
      + "  vec3 o = vec3(0.0);\n"
      + "  float nl = clamp(dot(N, uKeyDir), 0.0, 1.0); o += nl * uKeyI * (diff * RPI + BRDF_GGX(uKeyDir, V, N, f0, rough));\n"
      + "  nl = clamp(dot(N, uFillDir), 0.0, 1.0); o += nl * uFillI * (diff * RPI + BRDF_GGX(uFillDir, V, N, f0, rough));\n"
      + "  vec3 iD = mix(srgbToLin(vec3(0.16863,0.14118,0.09412)), srgbToLin(vec3(0.83922,0.90980,1.0)), 0.5*N.y+0.5) * uHemiI + vec3(uAmbI);\n"
      + "  o += iD * diff * RPI + uEmis;\n"
      + "  frag = vec4(linToSrgb(ACES(o)), cov);\n"
      + "  { float fd = length(vWorld - uCam); float ff = uFogD > 0.0 ? 0.8 * (1.0 - exp(-fd * uFogD)) : 0.0; frag.rgb = mix(frag.rgb, uFogC, ff); }\n"
      + "}\n";
    // Per-instance transform in aM0..aM3, instance colour in aICol, animation parameters in aEx.
    // uSway selects plant sway; uMode selects swimming/drifting animation.
    static final String OBJ_VS =
        "#version 300 es\n"
      + "layout(location=0) in vec3 aPos; layout(location=1) in vec3 aNor; layout(location=2) in vec2 aUv; layout(location=3) in vec3 aCol;\n"
      + "layout(location=4) in vec4 aM0; layout(location=5) in vec4 aM1; layout(location=6) in vec4 aM2; layout(location=7) in vec4 aM3;\n"
      + "layout(location=8) in vec3 aICol; layout(location=9) in vec4 aEx;\n"
      + "uniform mat4 uVP; uniform float uExag; uniform float uTime; uniform float uSway; uniform float uMode;\n"
      + "out vec3 vWorld; out vec3 vNor; out vec2 vUv; out vec3 vCol; out vec3 vObjP; out float vObjNy; out float vOp;\n"
      + "void main(){\n"
      + "  mat3 R = mat3(aM0.xyz, aM1.xyz, aM2.xyz); vec3 T = aM3.xyz;\n"
      + "  vec3 p = aPos; vec3 off = vec3(0.0); vOp = 1.0;\n"
      + "  if (uSway > 1.5) { float ph = aM3.x * 1.7 + aM3.z * 1.3; float k = p.y;\n"
      + "    p.x += sin(uTime*1.1+ph-p.y*5.0)*0.16*k; p.z += cos(uTime*0.8+ph*1.3-p.y*4.0)*0.11*k; }\n"
      + "  else if (uSway > 0.0) { float ph = aM3.x * 1.7 + aM3.z * 1.3; float k = p.y * p.y;\n"
      + "    p.x += sin(uTime*0.9+ph)*0.12*k; p.z += cos(uTime*0.7+ph*1.3)*0.08*k; }\n"
      + "  if (uMode > 2.5) {\n"
      + "    float fi = aEx.x, hd = aEx.y, ph = fi * 1.7;\n"
      + "    float dr = sin(uTime*(0.45+mod(fi,7.0)*0.04)+ph*1.9)*aEx.z;\n"
      + "    off = vec3(cos(hd)*dr, 0.0, -sin(hd)*dr);\n"
      + "    if (uMode < 4.5) {\n"
      + "      float fph = aM3.x*2.3 + aM3.z*1.7; float tl = clamp(0.35 - p.x, 0.0, 1.0);\n"
      + "      p.z += sin(uTime*(5.0+mod(fph,2.0))+fph-p.x*7.0)*0.07*tl*tl;\n"
      + "      float a = sin(uTime*(1.6+mod(fi,5.0)*0.13)+ph)*0.1; float ca = cos(a), sa = sin(a);\n"
      + "      R = mat3(ca,0.0,-sa, 0.0,1.0,0.0, sa,0.0,ca) * R * mat3(1.0,0.0,0.0, 0.0,1.0/uExag,0.0, 0.0,0.0,1.0);\n"
      + "      off.y = sin(uTime*0.7+ph)*0.03;\n"
      + "      if (uMode > 3.5) { float w = sin(uTime*1.3 + aM0.w)*0.06; off += vec3(cos(hd)*w, aEx.w*uExag, -sin(hd)*w); }\n"
      + "    } else vOp = aM0.w;\n"
      + "  }\n"
      + "  vec3 w = R * p + T + off; w.y *= uExag;\n"
      + "  mat3 SM = mat3(1.0, 0.0, 0.0, 0.0, uExag, 0.0, 0.0, 0.0, 1.0) * R;\n"
      + "  vNor = normalize(mat3(cross(SM[1], SM[2]), cross(SM[2], SM[0]), cross(SM[0], SM[1])) * aNor);\n"
      + "  vWorld = w; vUv = aUv; vCol = aCol * aICol; vObjP = aPos; vObjNy = aNor.y;\n"
      + "  gl_Position = uVP * vec4(w, 1.0);\n"
      + "}\n";
}
