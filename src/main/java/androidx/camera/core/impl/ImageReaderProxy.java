package androidx.camera.core.impl;

/** Stand-in for camera-core's ImageReaderProxy, so that ImageReaderProxyProvider compiles. */
public interface ImageReaderProxy {
}
