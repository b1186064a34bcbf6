// A colour (uColor) fading smoothly over the cover's height (uData.z) from its top edge
// (uData.y, in window pixels): DIRECTION 3 fades out downwards, DIRECTION 4 fades in.
#ifdef VERTEX
uniform mat4 uMVMatrix;
attribute vec2 a0;

void main() {
    gl_Position = uMVMatrix * vec4(a0, 0.0, 1.0);
}
#else
precision mediump float;
uniform vec4 uColor;
uniform vec4 uData;

void main() {
    float t = clamp((uData.y - gl_FragCoord.y) / uData.z, 0.0, 1.0);
#if DIRECTION == 3
    float a = 1.0 - smoothstep(0.0, 1.0, t);
#else
    float a = smoothstep(0.0, 1.0, t);
#endif
    gl_FragColor = vec4(uColor.rgb, uColor.a * a);
}
#endif
