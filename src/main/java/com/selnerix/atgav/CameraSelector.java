package com.selnerix.atgav;

import com.selnerix.atgvpx.CameraConfiguration;

/**
 * A camera choice for VideoSender. Camera selection, configuration and source size come from
 * CameraConfiguration; this adds the activity orientation that suits the chosen camera.
 */
public interface CameraSelector extends CameraConfiguration {
    int correctActivityOrientation();
}
