// Flat colour (col) over positions (a0).
#ifdef VERTEX
uniform mat4 uMVMatrix;
attribute vec2 a0;

void main() {
    gl_Position = uMVMatrix * vec4(a0, 0.0, 1.0);
}
#else
precision mediump float;
uniform vec4 col;

void main() {
    gl_FragColor = col;
}
#endif
