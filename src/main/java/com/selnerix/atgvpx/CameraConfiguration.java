/*
 * Supplies VideoEncoder with a camera id, camera setup and source frame size.
 */
package com.selnerix.atgvpx;

import android.hardware.Camera;

public interface CameraConfiguration {
    int selectCamera();

    void configure(Camera camera);

    int getSourceWidth();

    int getSourceHeight();
}
