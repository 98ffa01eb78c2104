/*
 * Declares the factory contract that creates an image reader proxy from its size, pixel format,
 * image limit and a hint value.
 */
package androidx.camera.core;

public interface ImageReaderProxyProvider {

    androidx.camera.core.impl.ImageReaderProxy newInstance(
            int width,
            int height,
            int pixelFormat,
            int maxImages,
            long hint);
}
