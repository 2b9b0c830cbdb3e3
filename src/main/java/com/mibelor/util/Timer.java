/*
 * A wall-clock deadline; call start() first, because startMs begins at 0 and timeOut() would
 * otherwise report true at once.
 */
package com.mibelor.util;

/**
 * A deadline: start() begins it, timeOut() tells whether the given milliseconds have passed.
 */
public class Timer {
	private final long timeOutMs;
	private long startMs;

	public Timer(long timeOutMs) {
		this.timeOutMs = timeOutMs;
	}

	public void start() {
		startMs = System.currentTimeMillis();
	}

	public boolean timeOut() {
		return System.currentTimeMillis() - startMs >= timeOutMs;
	}
}
