package scratch;

import android.hardware.Camera;
import android.media.*;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecProbeTest {
    @Test
    public void probe() throws Exception {
        for (String type : new String[]{"video/avc", "audio/mp4a-latm"}) {
            MediaCodec c = MediaCodec.createEncoderByType(type);
            MediaFormat f = type.startsWith("video") ? MediaFormat.createVideoFormat(type, 320, 240) : MediaFormat.createAudioFormat(type, 44100, 1);
            f.setInteger(MediaFormat.KEY_BIT_RATE, 100000); f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 400000);
            if (type.startsWith("video")) { f.setInteger(MediaFormat.KEY_FRAME_RATE, 15); f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); f.setInteger(MediaFormat.KEY_COLOR_FORMAT, 21);}
            c.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            c.start();
            int in = c.dequeueInputBuffer(1000);
            System.out.println(type + " in=" + in);
            ByteBuffer b = c.getInputBuffers()[in];
            System.out.println("cap " + b.capacity());
            b.clear(); b.put(new byte[100]);
            c.queueInputBuffer(in, 0, 100, 1000, 0);
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            for (int i = 0; i < 5; i++) { int o = c.dequeueOutputBuffer(bi, 1000); System.out.println("out=" + o + " size=" + bi.size + " flags=" + bi.flags);
              if (o >= 0) c.releaseOutputBuffer(o, false); }
            try { System.out.println("fmt " + c.getOutputFormat()); } catch (Exception e) { System.out.println(e); }
            c.stop(); c.release();
        }
        Camera cam = Camera.open(0);
        System.out.println("cam " + cam + " n=" + Camera.getNumberOfCameras());
        AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096);
        ar.startRecording(); byte[] buf = new byte[2048]; System.out.println("read " + ar.read(buf, 0, 2048) + " state " + ar.getState());
    }
}
