/*
 * Thread that runs a resource loader on one file, shows its progress on the progress screen's
 * gauge, then sets the gauge to full.
 */
package com.ralnerex.messenger;

import unnamed.ProgressGauge;
import unnamed.ProgressScreen;

final class LoaderThread extends Thread {
	private final MessengerService service;
	private final String filename;
	private final ResourceLoader loader;

	LoaderThread(MessengerService service, ResourceLoader loader, String filename) {
		this.service = service;
		this.loader = loader;
		this.filename = filename;
	}

	public final void run() {

		ProgressScreen screen = (ProgressScreen) MessengerService.getController(service).getComponent(8).getScreen();
		ProgressGauge gauge = screen.getGauge();

		try {
			loader.load(service, filename, gauge);
		} catch (OutOfMemoryError ex) {
			// When memory runs out, the canvas handles it and the method returns early, so the
			// gauge is left unfilled.
			MessengerService.getApp(service).getCanvas().handleOutOfMemory();
			return;
		}

		gauge.setValue(100);
	}
}
