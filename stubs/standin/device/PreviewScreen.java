package standin.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for a device's display of camera previews, under Robolectric (which has no TextureView):
 * a shadow of TextureView that gets its SurfaceTexture with the first frame after it is attached
 * to a window, as a device's renderer gives it, and draws the frame that a camera last previewed
 * into that texture, scaled to the view. The camera is {@link PreviewScreen.PreviewCamera}, the
 * device camera stand-in that also previews into the texture it is given; give both in @Config's
 * shadows.
 */
@Implements(TextureView.class)
public class PreviewScreen extends ShadowTextureView {
    /** The last NV21 frame shown on each texture, with its width and height. */
    private static final Map<SurfaceTexture, Object[]> FRAMES = new ConcurrentHashMap<>();

    @RealObject
    private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        // As the first frame drawn after the view is attached.
        view.post(() -> {
            if (view.isAttachedToWindow() && view.getSurfaceTexture() == null) {
                SurfaceTexture texture = new SurfaceTexture(false);
                ReflectionHelpers.setField(view, "mSurface", texture);
                if (view.getSurfaceTextureListener() != null) {
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                }
            }
        });
    }

    @Implementation
    protected void draw(Canvas canvas) {
        Object[] frame = view.getSurfaceTexture() == null ? null : FRAMES.get(view.getSurfaceTexture());
        if (frame != null) {
            int width = (Integer) frame[1];
            int height = (Integer) frame[2];
            canvas.drawBitmap(toBitmap((byte[]) frame[0], width, height), null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }

    /** NV21 (a luma plane, then interleaved V and U at half resolution) to RGB. */
    private static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = (nv21[y * width + x] & 0xff) - 16;
                int chroma = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                int r = clamp((298 * luma + 409 * v + 128) >> 8);
                int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * luma + 516 * u + 128) >> 8);
                pixels[y * width + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** The device camera stand-in, previewing each frame also into the texture it was given. */
    @Implements(Camera.class)
    public static class PreviewCamera extends CameraDevice {
        private volatile SurfaceTexture texture;

        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) {
            this.texture = texture;
        }

        @Override
        public void invokePreviewCallback(byte[] frame) {
            SurfaceTexture shown = texture;
            if (shown != null) {
                Camera.Size size = getParameters().getPreviewSize();
                FRAMES.put(shown, new Object[]{frame, size.width, size.height});
            }
            super.invokePreviewCallback(frame);
        }
    }
}
