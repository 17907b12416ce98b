/*
 * Background thread that takes one camera snapshot for a VideoCapture. On success it closes the
 * player and posts SNAPSHOT_TAKEN with the content id and preview to the UI manager while holding
 * the application lock.
 */
package unnamed;

import com.ralnerex.messenger.AppController;

import javax.microedition.media.Player;

final class SnapshotTask extends Thread 
{
    private final String contentId;
    private final VideoCapture video;

    SnapshotTask(VideoCapture owner, String contentId) 
    {
        this.contentId = contentId;
        this.video = owner;
    }
    
    public final void run() 
    {
        // The finally block clears busy on every path, including exceptions, so captureAsync and
        // tryRelease can proceed afterwards.
        try 
        {
            Player player = video.player;
            // The state is checked again here because the player may have been closed or a
            // snapshot stored after captureAsync started the thread.
            if (player != null && player.getState() == Player.STARTED && video.snapshotBytes == null) 
            {
               video.takeSnapshot();
               if (video.getImage() != null) 
               { // if successful
                   video.closePlayer();
                   AppController controller = AppController.getInstance2();
                   synchronized (AppController.getLock())
                   {
                       controller.getUiManager()
                                 .handleEvent(new UiEvent(video, UiEvent.SNAPSHOT_TAKEN, contentId, video.getPreview()));
                   }
               }
            }
        } finally { video.busy = false; }        
    }
}
