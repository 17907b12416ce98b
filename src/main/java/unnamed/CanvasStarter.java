/*
 * Thread that runs AppCanvas.initializeFromTask for its canvas once started.
 */
package unnamed;

final class CanvasStarter extends Thread
{
    private final AppCanvas canvas;

    CanvasStarter(final AppCanvas canvas)
    {
        this.canvas = canvas;
    }

    public void run()
    {
        AppCanvas.initializeFromTask(canvas);
    }
}
