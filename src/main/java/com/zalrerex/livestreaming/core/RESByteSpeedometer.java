/*
 * Measures byte throughput over a sliding time window. gain records a timestamped byte count, and
 * getSpeed drops expired entries, sums the rest and scales the sum to bytes per second. Each
 * public method holds lock, so recording and reading may run on different threads.
 */
package com.zalrerex.livestreaming.core;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 字节流速度测量
 */
public class RESByteSpeedometer {

	class ByteFrame {

		public ByteFrame(long timestamp, long num) {
			this.timestamp = timestamp;
			this.bytes = num;
		}

		long timestamp;
		long bytes;
	}

	public RESByteSpeedometer(int windowMillis) {
		this.windowMillis = windowMillis;
		frames = new LinkedList<RESByteSpeedometer.ByteFrame>();
	}

	/**
	 * 记录数据
	 * @param byteCnt
	 */
	public void gain(int byteCnt) {
		synchronized (lock) {
			long cur = System.currentTimeMillis();
			frames.addLast(new ByteFrame(cur, byteCnt));
			trimExpired(cur);
		}
	}

	/**
	 * 速度计算
	 * @return
	 */
	public int getSpeed() {
		synchronized (lock) {
			trimExpired(System.currentTimeMillis());
			long sum = 0;
			Iterator<ByteFrame> iterator = frames.iterator();
			while (iterator.hasNext()) {
				sum += iterator.next().bytes;
			}
			// This divides by the whole window, not the time actually spanned, so 3000 bytes kept
			// in a 500 ms window gives 6000 bytes per second.
			return (int) (sum * 1000 / windowMillis);
		}
	}

	/**
	 * 数据重置
	 */
	public void reset() {
		synchronized (lock) {
			frames.clear();
		}
	}

	private void trimExpired(long cur) {
		while (!frames.isEmpty()) {
			ByteFrame frame = frames.getFirst();
			// Entries are appended in time order, so trimming stops at the first one still within
			// windowMillis of cur.
			if (cur - frame.timestamp > windowMillis) {
				frames.removeFirst();
			} else {
				break;
			}
		}
	}

	private final Object lock = new Object();
	private int windowMillis;
	private LinkedList<ByteFrame> frames;
}
