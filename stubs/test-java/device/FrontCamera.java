// Stand-in for the device's front camera under Robolectric (see the class comment).
package device;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for the device's camera (android.hardware.Camera under Robolectric, on top of its
 * ShadowCamera): one front camera whose preview, once started, delivers a moving YV12 640x480
 * picture 15 times a second to the preview callback, each frame in a buffer queued with
 * addCallbackBuffer (no queued buffer: the frame is dropped), on the looper of the thread that
 * opened the camera. Records the frames delivered and the preview texture it was given.
 */
@Implements(Camera.class)
public class FrontCamera extends ShadowCamera {
    public static final int WIDTH = 640, HEIGHT = 480, FRAME = WIDTH * HEIGHT * 3 / 2;
    public static volatile int framesDelivered;
    public static volatile SurfaceTexture previewTexture;

    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    private Camera.PreviewCallback callback;
    private Handler handler;
    private Thread clock;
    @RealObject private Camera camera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        FrontCamera shadow = Shadow.extract(camera);
        shadow.handler = new Handler(Looper.myLooper());
        shadow.getParameters().set("preview-format-values", "yuv420p");
        return camera;
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        synchronized (buffers) {
            this.callback = callback;
        }
    }

    @Override
    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        synchronized (buffers) {
            buffers.add(buffer);
        }
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        clock = new Thread(() -> {
            try {
                for (int n = 0; ; n++) {
                    Thread.sleep(1000 / 15);
                    final int frame = n;
                    handler.post(() -> deliver(frame));
                }
            } catch (InterruptedException e) {
                // preview stopped
            }
        }, "front camera");
        clock.setDaemon(true);
        clock.start();
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        if (clock != null) {
            clock.interrupt();
            clock = null;
        }
    }

    private void deliver(int n) {
        byte[] buffer;
        Camera.PreviewCallback target;
        synchronized (buffers) {
            target = callback;
            buffer = target != null && isPreviewing() ? buffers.poll() : null;
        }
        if (buffer == null || buffer.length < FRAME) {
            return;
        }
        // Y: a diagonal gradient moving right; V and U: flat planes changing slowly.
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                buffer[y * WIDTH + x] = (byte) (16 + ((x + y + 4 * n) % 200));
        Arrays.fill(buffer, WIDTH * HEIGHT, FRAME, (byte) (96 + n % 64));
        framesDelivered++;
        target.onPreviewFrame(buffer, camera);
    }

    @Resetter
    public static void reset() {
        framesDelivered = 0;
        previewTexture = null;
    }
}
