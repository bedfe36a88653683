// Stand-in for the screen behind RenderScript under Robolectric (see the class comment).
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the screen behind RenderScript (under Robolectric its ShadowRenderScript lets
 * YuvToRgbRenderer run, but nothing is drawn): records each frame copied into an Allocation, that
 * is, each YV12 frame the VP8 decoder hands the renderer, then copies it on as Android does.
 */
@Implements(Allocation.class)
public class RenderedFrames {
    public static volatile int count;
    public static volatile byte[] last;

    @RealObject private Allocation allocation;

    @Implementation
    protected void copyFrom(byte[] frame) {
        last = frame.clone();
        count++;
        reflector(AllocationReflector.class, allocation).copyFrom(frame);
    }

    @Resetter
    public static void reset() {
        count = 0;
        last = null;
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Direct
        void copyFrom(byte[] frame);
    }
}
