// A cloud sheet: the texture's alpha, sampled twice with each layer's offset (uLayer0/1.xy) added
// to its coordinates (a1, a2), is the clouds' density; the clouds (uData, added to uBackground
// by density) lie over the sky's colour at each vertex (a3, premultiplied). COVER: the layers
// cover each other (the denser counts), else they thin each other.
#ifdef VERTEX
uniform mat4 uMVMatrix;
uniform vec4 uLayer0;
uniform vec4 uLayer1;
attribute vec3 a0;
attribute vec2 a1;
attribute vec2 a2;
attribute vec4 a3;
varying vec2 vUv0;
varying vec2 vUv1;
varying vec4 vSky;

void main() {
    gl_Position = uMVMatrix * vec4(a0.xy, 0.0, 1.0);
    vUv0 = a1 + uLayer0.xy;
    vUv1 = a2 + uLayer1.xy;
    vSky = a3;
}
#else
precision mediump float;
uniform sampler2D uTexture;
uniform vec4 uData;
uniform vec4 uBackground;
varying vec2 vUv0;
varying vec2 vUv1;
varying vec4 vSky;

void main() {
    float d0 = texture2D(uTexture, vUv0).a;
    float d1 = texture2D(uTexture, vUv1).a;
#ifdef COVER
    float density = max(d0, d1);
#else
    float density = d0 * d1;
#endif
    vec4 cloud = uBackground + uData * density;
    gl_FragColor = vec4(mix(vSky.rgb, cloud.rgb, cloud.a), max(vSky.a, cloud.a));
}
#endif
