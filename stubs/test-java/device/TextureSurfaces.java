// Stand-in for the display's side of a TextureView under Robolectric (see the class comment).
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the display's side of a TextureView (Robolectric draws without hardware layers, so
 * a TextureView never gets its SurfaceTexture): when the view is first laid out with a size, as a
 * device does at its first draw, it gets a SurfaceTexture and its listener hears
 * onSurfaceTextureAvailable. Records the views whose surface became available.
 */
@Implements(TextureView.class)
public class TextureSurfaces extends ShadowTextureView {
    public static final List<TextureView> available = new CopyOnWriteArrayList<>();

    @RealObject private TextureView view;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        if (view.getSurfaceTexture() == null && width > 0 && height > 0) {
            SurfaceTexture surface = new SurfaceTexture(0);
            ReflectionHelpers.setField(view, "mSurface", surface);
            available.add(view);
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, width, height);
            }
        }
    }

    @Resetter
    public static void reset() {
        available.clear();
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
