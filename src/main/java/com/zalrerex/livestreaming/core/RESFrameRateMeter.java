/*
 * Counts frames and, about once per second, converts the count into frames per second. It holds no
 * lock.
 */
package com.zalrerex.livestreaming.core;

/**
 * 帧率记录
 */
public class RESFrameRateMeter {
	private int frameCount;
	private float fps;
	private long last;

	public RESFrameRateMeter() {
		frameCount = 0;
		fps = 0;
		last = 0;
	}

	/**
	 * 计数
	 */
	public void count() {
		long now;
		now = System.currentTimeMillis();
		if (last == 0) {
			last = now;
		}
		// 每秒计算帧率
		if (now - last > 1000) {
			// For example, 45 frames over 1500 ms gives 30 fps. The current call's frame is
			// counted toward the next interval.
			fps = frameCount / (float) (now - last) * 1000;
			last = now;
			frameCount = 0;
		}
		frameCount++;
	}

	public float getFps() {
		// 超过2秒没有更新则返回0
		if (System.currentTimeMillis() - last > 2000) {
			return 0;
		}
		return fps;
	}

	/**
	 * 数据重置
	 */
	public void reSet() {
		frameCount = 0;
		fps = 0;
		last = 0;
	}
}
