package androidx.camera.core.impl;

public interface n1 {
}
