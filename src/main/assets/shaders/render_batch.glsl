// Sprites, coloured quads and polygons. Per vertex: position (a0), texture point (a1), colour
// multiplier (a2) and colour offset (a3); the colour is texture * multiplier + offset.
// PMA: the texture has premultiplied alpha. WITH_DISCARD: drops clear pixels (stencil masks).
#ifdef VERTEX
uniform mat4 uMVMatrix;
attribute vec2 a0;
attribute vec2 a1;
attribute vec4 a2;
attribute vec4 a3;
varying vec2 vUv;
varying vec4 vMultiplier;
varying vec4 vOffset;

void main() {
    gl_Position = uMVMatrix * vec4(a0, 0.0, 1.0);
    vUv = a1;
    vMultiplier = a2;
    vOffset = a3;
}
#else
precision mediump float;
uniform sampler2D uTexture;
varying vec2 vUv;
varying vec4 vMultiplier;
varying vec4 vOffset;

void main() {
    vec4 color = texture2D(uTexture, vUv);
#ifdef PMA
    color.rgb /= max(color.a, 0.0001);
#endif
    color = color * vMultiplier + vOffset;
#ifdef WITH_DISCARD
    if (color.a < 0.01) discard;
#endif
    gl_FragColor = color;
}
#endif
