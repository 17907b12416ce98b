/*
 * Drives a render loop on its own thread. Each frame waits while the canvas is paused, renders,
 * flushes graphics, then sleeps for the rest of the frame budget. The target rate is adjusted to
 * how long rendering took.
 */
package com.ralnerex.messenger;

import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AppCanvas;

public final class FrameLoop implements Runnable {
	private final AppCanvas gameCanvas;
	private final Clock canvasHolder;
	private int frameRate;

	private boolean stopped;
	private Thread thread;

	protected FrameLoop(int targetFps, AppCanvas canvas, Clock clock) {
		this.gameCanvas = canvas;
		this.canvasHolder = clock;
		this.stopped = true;
		frameRate = targetFps;
	}

	public final synchronized void start() {
		if (stopped) {
			stopped = false;
			thread = new Thread(this);
			thread.start();
		}
	}

	public final synchronized void stop() {
		if (!stopped) {
			stopped = true;
		}
	}

	public final void run() {
		final Thread current = Thread.currentThread();
		int frameCount = 0;
		int fps = 0;
		long windowStart = Clock.now();

		// Restarting replaces thread, so an older loop sees the mismatch and exits.
		while (!stopped && thread == current) {
			try {
				gameCanvas.waitIfPaused();

				final long frameStart = Clock.now();
				gameCanvas.renderFrame(fps);
				((GameCanvas) gameCanvas).flushGraphics();

				final long elapsed = Clock.now() - frameStart;
				// The budget is 1000/frameRate, so frameRate must start above 0. At 20 fps, a 65
				// ms frame gives -15 and lowers the rate, while a 30 ms frame gives 20 and raises
				// it.
				final long sleepTime = 1000 / frameRate - elapsed;
				if (sleepTime < -10L) {
					if (frameRate > 1) {
						--frameRate;
					}
				} else if (sleepTime > 10L && frameRate <= 30) {
					++frameRate;
				}

				if (!stopped) {
					Thread.sleep(sleepTime > 0L ? sleepTime : 0L);
				}

				++frameCount;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			final long now = Clock.now();
			final long delta = now - windowStart;
			// Once a second the frame count becomes the fps passed to renderFrame. Carrying the
			// overshoot keeps the one-second windows aligned.
			if (delta >= 1000L) {
				final long carry = delta - 1000L;
				windowStart = now - carry;
				fps = frameCount;
				frameCount = 0;
			}
		}

		if (thread == current) {
			stopped = true;
		}
	}
}
