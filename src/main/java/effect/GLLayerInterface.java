/*
 * Callbacks a GL layer implements: rotation change, render request, video size reset.
 */
package effect;

public interface GLLayerInterface {
    void changeRotation(int rotation);
    void requestRender();
    void resetVideoSize(int videoWidth, int videoHeight);
}
