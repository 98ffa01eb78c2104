package androidx.camera.core;

public interface o2 {

    androidx.camera.core.impl.n1 a(
            int width,
            int height,
            int pixelFormat,
            int maxImages,
            long hint);
}
