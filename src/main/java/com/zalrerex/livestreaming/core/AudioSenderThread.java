/*
 * Drains encoded audio from a MediaCodec on its own thread and sends each output buffer two ways:
 * as an FLV audio packet to the RESFlvDataCollecter, and through MuxerManager to a MediaMuxerCore.
 * When the output format changes, the codec-specific data goes out once as a non-droppable header
 * packet and the audio track is registered with the muxer. The loop runs until requestStop sets
 * the stop flag.
 */
package com.zalrerex.livestreaming.core;

import android.media.MediaCodec;

import com.zalrerex.livestreaming.rtmp.RESFlvData;
import com.zalrerex.livestreaming.rtmp.RESFlvDataCollecter;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioSenderThread extends Thread {
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private MediaCodec codec;
	private RESFlvDataCollecter collecter;
	/**
	 * Volatile because requestStop writes it from another thread while run reads it on each pass.
	 */
	private volatile boolean stopped = false;
	/**
	 * Highest presentation time seen so far, in microseconds; only samples above it are passed to
	 * the muxer.
	 */
	private long lastPresentationTimeUs = 0L;
	/**
	 * Weak reference, so this thread does not keep the muxer alive; get() can return null.
	 */
	private WeakReference<MediaMuxerCore> muxerRef;
	/**
	 * Zero means "not yet set"; it becomes the first output buffer's presentation time in
	 * milliseconds.
	 */
	private long baseTimeMs = 0L;

	AudioSenderThread(String name, MediaCodec codec, RESFlvDataCollecter collecter, MediaMuxerCore muxer) {
		super(name);
		this.baseTimeMs = 0L;
		this.codec = codec;
		this.collecter = collecter;
		muxerRef = new WeakReference<MediaMuxerCore>(muxer);
	}

	/**
	 * The loop sees the flag only after the current dequeueOutputBuffer returns, which takes at
	 * most its 5000 microsecond timeout.
	 */
	final void requestStop() {
		stopped = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!stopped) {
			int index = codec.dequeueOutputBuffer(bufferInfo, 5000);
			if (index >= 0) {
				// Example: a first buffer at 2,000,000 us sets the base to 2000 ms, so a later
				// buffer at 2,046,000 us gets a dts of 2046 - 2000 = 46 ms.
				if (this.baseTimeMs == 0L) {
					this.baseTimeMs = (bufferInfo.presentationTimeUs / 1000);
				}
				// Config buffers and empty buffers are skipped here; the codec-specific data is
				// sent from the format-change branch instead.
				if ((bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) && (bufferInfo.size != 0)) {
					ByteBuffer realData = codec.getOutputBuffers()[index];
					((Buffer) realData).position(bufferInfo.offset);
					((Buffer) realData).limit(bufferInfo.offset + bufferInfo.size);
					long presenttime = bufferInfo.presentationTimeUs / 1000 - baseTimeMs;
					// The payload is copied in after the first FLV_AUDIO_TAG_LENGTH bytes, which
					// fillFlvAudioTag fills starting at offset 0.
					int packetLen = realData.remaining() + Packager.FLVPackager.FLV_AUDIO_TAG_LENGTH;
					byte[] finalBuff = new byte[packetLen];
					realData.get(finalBuff, Packager.FLVPackager.FLV_AUDIO_TAG_LENGTH, realData.remaining());
					Packager.FLVPackager.fillFlvAudioTag(finalBuff, 0, false);
					RESFlvData resFlvData = new RESFlvData();
					resFlvData.droppable = true;
					resFlvData.byteBuffer = finalBuff;
					resFlvData.size = packetLen;
					resFlvData.dts = ((int) presenttime);
					resFlvData.flvTagType = RESFlvData.FLV_RTMP_PACKET_TYPE_AUDIO;
					collecter.collect(resFlvData, RESFlvData.FLV_RTMP_PACKET_TYPE_AUDIO);
					// Only strictly increasing timestamps reach the muxer; a duplicate or older
					// time is skipped.
					if (bufferInfo.presentationTimeUs > lastPresentationTimeUs) {
						MuxerManager.addMuxerData(muxerRef.get(), MediaMuxerCore.TRACK_AUDIO, realData, bufferInfo, codec.getOutputFormat());
					}
				}
				if (bufferInfo.presentationTimeUs > lastPresentationTimeUs) {
					lastPresentationTimeUs = bufferInfo.presentationTimeUs;
				}
				// Returns the buffer to the codec, so every read of realData must happen before
				// this call.
				codec.releaseOutputBuffer(index, false);
			} else {
				switch (index) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						// Reads the codec-specific data from the new output format; it goes out as
						// a header packet with dts 0 that may not be dropped.
						ByteBuffer csd0 = codec.getOutputFormat().getByteBuffer("csd-0");
						int packetLen = csd0.remaining() + Packager.FLVPackager.FLV_AUDIO_TAG_LENGTH;
						byte[] finalBuff = new byte[packetLen];
						csd0.get(finalBuff, Packager.FLVPackager.FLV_AUDIO_TAG_LENGTH, csd0.remaining());
						Packager.FLVPackager.fillFlvAudioTag(finalBuff, 0, true);
						RESFlvData resFlvData = new RESFlvData();
						resFlvData.droppable = false;
						resFlvData.byteBuffer = finalBuff;
						resFlvData.size = packetLen;
						resFlvData.dts = 0;
						resFlvData.flvTagType = RESFlvData.FLV_RTMP_PACKET_TYPE_AUDIO;
						collecter.collect(resFlvData, RESFlvData.FLV_RTMP_PACKET_TYPE_AUDIO);
						MuxerManager.addTrackIndex(muxerRef.get(), MediaMuxerCore.TRACK_AUDIO, codec.getOutputFormat());
						break;
				}
			}
		}
		// Runs only after the loop exits on stop.
		bufferInfo = null;
	}
}
