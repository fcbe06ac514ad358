package standin.device;

import android.hardware.Camera;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a device's camera, microphone and media encoders, under Robolectric (a shadow of
 * android.hardware.Camera; give it in @Config's shadows and call install()). A previewing camera
 * delivers NV21 frames of one solid colour (teal) at its preview size and frame rate to its
 * preview callback; a released camera refuses to preview, as a device's does. install() adds a
 * back and a front camera, a microphone that gives silence at real-time pace, and H.264 and AAC
 * encoders that pass each input through as one output frame and give the codec data (SPS/PPS,
 * AudioSpecificConfig) in their output format. The back camera's teal is darker, as the RTC
 * engine stand-in's is.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
    private static final byte TEAL_Y = (byte) 121;
    private static final byte TEAL_U = (byte) 160;
    private static final byte TEAL_V = (byte) 64;
    /** The back camera's teal: half as bright. */
    private static final byte DARK_TEAL_Y = (byte) 68;
    private static final byte DARK_TEAL_U = (byte) 144;
    private static final byte DARK_TEAL_V = (byte) 96;
    private volatile Thread frames;

    public static void install() {
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                return sizeInBytes;
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, new PassThrough(
                new byte[]{0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, (byte) 0x95}, new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80})));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(64 << 10, 64 << 10, new PassThrough(
                new byte[]{0x12, 0x08}, null)));
    }

    @Implementation
    @Override
    protected void startPreview() {
        if (isReleased()) {
            throw new RuntimeException("Camera is being used after Camera.release() was called");
        }
        super.startPreview();
        if (frames == null) {
            Camera.Parameters parameters = getParameters();
            final Camera.Size size = parameters.getPreviewSize();
            final int fps = parameters.getPreviewFrameRate() > 0 ? parameters.getPreviewFrameRate() : 15;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(ReflectionHelpers.getField(this, "id"), info);
            final boolean back = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
            final byte y = back ? DARK_TEAL_Y : TEAL_Y;
            final byte u = back ? DARK_TEAL_U : TEAL_U;
            final byte v = back ? DARK_TEAL_V : TEAL_V;
            frames = new Thread("CameraDevice") {
                @Override
                public void run() {
                    int luma = size.width * size.height;
                    byte[] frame = new byte[luma * 3 / 2];
                    Arrays.fill(frame, 0, luma, y);
                    for (int i = luma; i + 1 < frame.length; i += 2) {
                        frame[i] = v;
                        frame[i + 1] = u;
                    }
                    while (frames == this) {
                        invokePreviewCallback(frame.clone());
                        try {
                            Thread.sleep(1000 / fps);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            frames.start();
        }
    }

    @Implementation
    @Override
    protected void stopPreview() {
        Thread running = frames;
        frames = null;
        if (running != null) {
            running.interrupt();
        }
        super.stopPreview();
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    /**
     * An encoder that gives its input back as output and puts its codec data into the format.
     */
    private static class PassThrough implements ShadowMediaCodec.CodecConfig.Codec {
        private final byte[] csd0;
        private final byte[] csd1;

        PassThrough(byte[] csd0, byte[] csd1) {
            this.csd0 = csd0;
            this.csd1 = csd1;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
        }

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
            if (csd1 != null) {
                format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
            }
        }
    }
}
