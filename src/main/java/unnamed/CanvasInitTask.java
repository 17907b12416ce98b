package unnamed;

/**
 * This task initialize the canvas. Initialization is a big job (loading
 * resources, creating controller and viewManager, etc) so that we want to
 * run this job in another thread.
 * 
 */
final class CanvasInitTask implements Runnable {

	private final  AppCanvas canvas;

	CanvasInitTask(AppCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Runs initialization off the paint thread, so the splash keeps painting meanwhile.
	 */
	public final void run() {
		AppCanvas.initializeFromTask(canvas);
	}
}
