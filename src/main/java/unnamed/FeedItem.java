/*
 * Shows one social feed post as a chat bubble. The title is built from the post's sender and
 * recipient, and an optional caption holds like and comment counts. The provider icon of the
 * post's session is set as the action handler. On every paint the item clears its owner's
 * pending-sync flag and reloads its picture. A select key or pointer release sends the post to the
 * listener as a selection event.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ImageRequest;
import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FeedItem extends ChatBubble 
{
    private final GraphObject post;
    private final boolean skipThumbnail;
    private final Buddy sender;
    
    public FeedItem(GraphObject feedItem, UiEventListener listener, boolean itemCount, boolean disImages)
    {
        // buildTitle is static because it runs inside the super call, before any field is set.
        super(buildTitle(feedItem), feedItem.getDate(), listener);

        skipThumbnail = disImages;
        
        post = feedItem;

        // The flag only controls whether the like and comment count caption is added.
        if (itemCount)
        {
            setCaption(buildCountsText());
        }
        sender = feedItem.getSession();
        setActionHandler(new FrameImage(sender.getProvider().getKey(), 1, UiToolkit.getInstance()));
    
        loadImage();
    }

    /**
     * Runs on every paint, so the image follows the display-picture setting. When that setting is
     * off, or for others' posts when skipThumbnail is set, the image is null.
     */
    private synchronized void loadImage() 
    {
        AppController controller = AppController.getInstance2();
        Image image = null;
        if (controller.getSettings().isShowDp()) 
        {
            if (getPost().isFromMe()) 
            {
                image = loadAvatar(controller);
            } 
            else 
            {
                String pictureUrl = getPost().getPictureUrl();
                image = skipThumbnail ? image : controller.getHistory().getImageForRequest(new ImageRequest("_dp", pictureUrl));
            }
        }
        setImage(image);
    }
    
    private Image loadAvatar(AppController controller)
    {
        return controller.getHistory().getImageFor(sender);
    }

    public final GraphObject getPost() { return post; }

    private void markRead() 
    {
        Contact owner = getPost().getOwner();
        if (owner != null) 
        {
            owner.setPendingSync(false);
        }
    }
    
    public final void paint(Graphics g) 
    {
        // Each paint also clears the owning contact's pending-sync flag, when the post has an
        // owner.
        markRead();
        loadImage();
        super.paint(g);
    }
    
    public final void pointerEvent(int x, int y, int action) 
    {
        if (isFocusable())
        {
            AppController.getInstance2().getViewManager().setFocusedItem(this);
        }
        // Pointer action 3 acts like soft key 8 and sends the selection event.
        if (action == 3)
        {
            onKeyScroll(-1, 8);
        }
    }
    
    public final boolean onKeyScroll(int dir, int softKey) 
    {
        // Soft key 8 sends TEXT_POST_SELECTED or POST_SELECTED with the post as payload, and
        // returns false instead of scrolling.
        if (softKey == 8) 
        {
            listener.handleEvent(new UiEvent(this, chooseAction(), post));
            return false;
        }
        return super.onKeyScroll(dir, softKey);
    }

    private int chooseAction() 
    {
        // Text posts get TEXT_POST_SELECTED only while direct text input is on.
        return post.hasType("txt") && AppController.getInstance2().getSettings().isDirectTextInput()
                ? UiEvent.TEXT_POST_SELECTED : UiEvent.POST_SELECTED;
    }

    private static String buildTitle(GraphObject feedItem) 
    {
        String from = feedItem.getField("from.name");
        String to = feedItem.getField("to.name");
        String toType = feedItem.getField("to.type");
        String title = from;
        // Example: from A to B with type user gives A, the arrow token, then B. A page target, a
        // self post or an empty recipient gives only A.
        if (Utils.isNotEmpty(to) && !to.equals(from) && !"page".equals(toType)) 
        {
            title = new StringBuffer(from).append("`iarrow_right`").append(to).toString();
        }
        return title;
    }
    
    private String buildCountsText() 
    {
        int likes = post.getInt("likes_count", 0);
        int comments = post.getInt("comments_count", 0);
        // Counts above 999 are capped, so 1500 likes show as 999+.
        return new StringBuffer().append("`ifacebook_like_icon`").append(' ')
                .append(likes > 999 ? "999+" : String.valueOf(likes)).append(' ').append(' ')
                .append("`ifacebook_comments_icon`").append(' ')
                .append(comments > 999 ? "999+" : String.valueOf(comments))
                .toString();
    }

    public final boolean isLink() { return post.getField("link.url") != null; }
    
    public final boolean isDownloadable() { return "photo".equals(post.getField("type")); }
    
    public final boolean canView() 
    {
        String body = post.getField("body");
        // Only bodies longer than 300 characters can be viewed.
        return body != null && body.length() > 300;
    }
    
    public final boolean isSkipThumbnail()
    {
        return skipThumbnail;
    }
}
