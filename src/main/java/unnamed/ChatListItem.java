/*
 * Draws and manages one row of the chat list, either bound to an account or showing a plain title.
 * setAccount registers the row as the account's listener, and refresh pulls the display name,
 * custom message and status icon from it. setTitle drops any account and shows centred text
 * instead. Both paths parse the text into line items, measure it against itemWidth and either fix
 * textX or start a time-based scroll that paintHeader advances. The constructor caches a normal
 * and a selected background sized to the row height, and traffic icons stay visible for 1000 ms
 * after markIncoming or markOutgoing.
 */
package unnamed;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.ChatScreen;
import com.ralnerex.messenger.MasterAccount;
import com.ralnerex.messenger.StringParser;
import com.ralnerex.messenger.UiToolkit;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class represents an entry in the chat list.
 */
public final class ChatListItem 
{
    private final MainScreen controller;

    private MasterAccount item = null;
    private String title;
    private String subtitle;
    private Object[] titleLines, subtitleLines;
    private FrameImage avatar;
    private String iconName;
    private int height, avatarWidth, textLeft, itemWidth;
    private int titleWidth, subtitleWidth, textX, midY;
    private int scrollStart;
    private boolean selected = false, visible = true;
    
    private final ItemPainter titlePainter;
    
    private Image background, selectedBackground;
    
    private final Image incomingIcon, outgoingIcon, trafficIcon;
    private final int trafficHeight;
    private int incomingUntil, outgoingUntil;

    private final ChatScreen resources;
    
    /**
     * Constructor
     */
    public ChatListItem(MainScreen controller, ChatScreen resources) 
    {
        this.controller = controller;
        this.resources = resources;
        
        incomingIcon = resources.loadImage("incoming");
        outgoingIcon = resources.loadImage("outgoing");
        trafficIcon = resources.loadImage("traffic");
        
        // Must be set before relayout, which makes the row at least this tall plus 2.
        trafficHeight = trafficIcon.getHeight();
        
        titlePainter = resources.createText("title");
        
        // relayout must run before buildImages, because both cached backgrounds are sized to
        // height.
        relayout();
        buildImages();
    }

    private void buildImages() 
    {
        buildBackground();
        buildSelectedBackground();
    }
    
    private void buildSelectedBackground()
    {
        int w = AppCanvas.getScreenWidth();
        int h = height;
        
        // Same size as the normal background, so paintHeader can swap the two at the origin.
        selectedBackground = resources.createImage(w, h);
        Graphics g = selectedBackground.getGraphics();
        
        int resIndex = resources.selectFromArray(UiToolkit.classicColors);
        int nightIndex = resources.selectFromArray(UiToolkit.nightColors);
        
        resources.drawFill(g, 0, 0, w, h, resIndex, nightIndex);
    }
    
    /**
     * Pre-build and cache background gradient.
     */
    private void buildBackground() 
    {
        // Spans the full screen width, not itemWidth, so the background also lies under the
        // traffic icon strip.
        int w = AppCanvas.getScreenWidth();
        int h = height;
        
        background = resources.createImage(w, h);
        Graphics g = background.getGraphics();
        
        // Fill with white color; leave space for
        // drawing line between items.
        resources.drawFill(g, 0, 0, w, h - 4, 0xFFFFFF, 0xCBC9CA);
        
        // Draw gray line as a separator line between items.
        resources.drawFill(g, 0, 
                h - 4, w, 4, 0xCBC9CA, 0xF7F7F7);
    }

    /**
     * Estimates height of this object.
     */
    public final void relayout() 
    {
        // Large fonts give 1.4 plain line heights, e.g. 20 gives 28. Otherwise the bold line
        // height with a floor of 14 plus 4 is used, e.g. bold 16 gives 20.
        int lineHeight = resources.getLineHeight(Font.STYLE_PLAIN);
        if (resources.isLargeFont())
        {
            height = (2 * lineHeight * 7) / 10;
        }
        else
        {
            height = Math.max(14, resources.getLineHeight(Font.STYLE_BOLD)) + 4;
        }
        
        height = Math.max(height, trafficHeight + 2);
        
        // Vertical centre handed to the text painter for both title and subtitle.
        midY = height / 2;
    }
    
    private void refresh()
    {
        // Rows without an account have nothing to pull. Titled rows are driven by setTitle
        // instead.
        if (item == null)
        {
            return;
        }
        String newTitle = AppController.getInstance2().resolveDisplayName(item.getDisplayName());
        String newSubtitle = item.getCustomMessage(true); // get trimmed custom message    
        String newIconName = item.getOverallStatus().getIconName();
        
        // Skips all work when the display name can't be resolved or when the name, message and
        // icon are unchanged.
        if (newTitle == null || 
            (newTitle.equals(title) && newSubtitle.equals(subtitle) && newIconName.equals(iconName)))
        {
            return;
        }

        // Don't update list items while the user is disconnected.
        if (controller.isDisconnected())
        {
            return;
        }
        
        subtitle = newSubtitle;
        title = newTitle;
        // The avatar image is rebuilt only when the status icon name changes.
        if (!newIconName.equals(iconName))
        {
            iconName = newIconName;
            avatar = new FrameImage(iconName, 1, resources);
        }
        
        titleLines = new StringParser(title).parseAll(false);
        subtitleLines = new StringParser(subtitle).parseAll(false);
        textLeft = 42;
        
        // Updates this.itemWidth.
        updateWidth();
        
        // Avatar may be null
        avatarWidth = avatar != null ? avatar.getWidth() + 3 : 0;

        // Width of the title, used in paint method
        titleWidth = resources.totalWidth(titleLines, Font.STYLE_BOLD) + 3;

        // The 3 px added to titleWidth above is the gap before the subtitle, which paintHeader
        // draws at textX + titleWidth.
        subtitleWidth = resources.totalWidth(subtitleLines, Font.STYLE_PLAIN);
        // Example: itemWidth 204 and textLeft 42 leave 162 px. A 100 px title and a 50 px subtitle
        // fit and start at textLeft. Wider text starts scrolling from this moment.
        if (titleWidth + subtitleWidth < itemWidth - textLeft)
        {
            // Text fits, no scrolling needed.
            textX = textLeft;
        }
        else
        {
            // paintHeader derives textX from the time elapsed since this value.
            scrollStart = AppCanvas.getElapsedTime();
        }
    }

    /**
     * Shows plain centred text without an account. textLeft is 32 here instead of 42, and there is
     * no subtitle or avatar.
     */
    public final void setTitle(String theTitle) 
    {
        // If a contact is currently assigned, release it first.
        if (item != null) 
        {
            item.removeListener(this);
            // Clear the fields taken from the contact.
            item = null;
            // Zeroing these stops paintHeader from drawing the old contact's subtitle or avatar.
            subtitleLines = null;
            subtitleWidth = avatarWidth = 0;

            subtitle = iconName = "";
            avatar = null;
        }
 
        // An equal title returns before any layout work. refreshLayout clears title first to force
        // a rebuild.
        if (theTitle == null || theTitle.equals(title)) 
        {
            return;
        }

        // Don't update list items while the user is disconnected.
        if (controller.isDisconnected())
        {
            return;
        }
        title = theTitle;
                
        titleLines = new StringParser(title).parseAll(false);
        
        textLeft = 32;
        
        // Updates this.itemWidth.
        updateWidth();
        
        // Width of the title, used in paint method
        titleWidth = resources.totalWidth(titleLines, Font.STYLE_BOLD);
        
        // Centring example: itemWidth 204, textLeft 32 and title width 100 give textX = 32 + (172
        // - 100) / 2 = 68.
        if (titleWidth < itemWidth - textLeft)
        {
            // Center single line text.
            textX = textLeft + ((itemWidth - textLeft - titleWidth) >> 1);
        }
        else
        {
            scrollStart = AppCanvas.getElapsedTime();
        }        
    }

    /**
     * Moves this row's listener registration to the given account and refreshes from it. A null
     * account turns the row into an empty titled row through setTitle with an empty string.
     */
    public final void setAccount(MasterAccount theItem) 
    {
        if (theItem != null) 
        {
            // Assigning the same account again skips removeListener but still registers and
            // refreshes.
            if (item != null && item != theItem)
            {
                item.removeListener(this);
            }
            item = theItem;
            item.setListener(this);
            refresh();
        } 
        else setTitle("");
    }

    public final boolean handleAction(int code) 
    {
        // Code 8 on an account row opens the settings panel, deselects this row and refreshes the
        // contacts list and soft keys. Every code is reported as handled.
        if ((code == 8) && item != null) 
        {
            controller.reloadSettings();
            controller.openPanel("settings_ea", "settings_ea_main");
            setActive(false);
            controller.getContactsList().setAutoScroll(true);
            controller.getContactsList().refresh();
            controller.updateSoftKeys();
        }
        return true;
    }

    public final void onPointer(int softKey) 
    {
        // Soft key 3 acts only on a row that is both selected and visible, and it reuses the code
        // 8 path.
        if (softKey == 3 && isActive() && isVisible()) 
        {
            handleAction(8);
        }
    }

    public final boolean paintHeader(Graphics g) 
    {
        // Selection only swaps the cached background. The same image is also handed to the text
        // painter.
        Image bg = (selected) ? selectedBackground : background;
        g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);

        int trafficIconX, trafficIconY;
        
        // The traffic icon sits 2 px right of the text area. Incoming goes to its right at the top
        // and outgoing below that, each shown only before its deadline.
        trafficIconX = itemWidth + 2;
        
        trafficIconY = (height - trafficHeight) / 2;

        g.drawImage(trafficIcon, 
                    trafficIconX, 
                    trafficIconY, 
                    Graphics.TOP | Graphics.LEFT);

        if (outgoingUntil > AppCanvas.getElapsedTime())
        {
            g.drawImage(outgoingIcon, 
                        trafficIconX + trafficIcon.getWidth(), 
                        trafficIconY + incomingIcon.getHeight(), 
                        Graphics.TOP | Graphics.LEFT);
        }
        
        if (incomingUntil > AppCanvas.getElapsedTime())
        {
            g.drawImage(incomingIcon, 
                        trafficIconX + trafficIcon.getWidth(), 
                        trafficIconY, 
                        Graphics.TOP | Graphics.LEFT);
        }

        paintStatus(g);
        
        // Returns false after the background, icons and status have been painted, when no title
        // has been set yet.
        if (!(titleLines != null)) 
        {
            return false;
        }


        // Recompute initial text X position
        if (titleWidth + subtitleWidth >= itemWidth - textLeft && scrollStart != -1)
        {
             // diff grows more negative over time, so the text moves left 1 px per 25 ms from the
             // screen middle. Width 240 after 1000 ms gives 120 - 40 = 80. Once the whole text has
             // passed textLeft it snaps back to textLeft, and scrollStart -1 stops further
             // scrolling.
             int diff = scrollStart - AppCanvas.getElapsedTime();
             textX = AppCanvas.getScreenWidth() / 2 + diff / 25; 
             if (textX + titleWidth + subtitleWidth < textLeft)
             {
                 // Set beginning text position.
                 textX = textLeft;
                 scrollStart = -1;
             }
        }

        // Set clip for text, X, Y, Width, Height parts
        g.setClip(textLeft, 0, itemWidth - textLeft, height);
        
        // The title is drawn in black. The subtitle colour below depends on selection.
        resources.setColor(0);
        // Paint the title of the item
        titlePainter.paintItems(g, 
                                titleLines, 
                                textX, 
                                midY, 
                                true, 
                                Font.STYLE_BOLD, 
                                bg);

        // Paint the custom message if any
        if (subtitleLines != null) 
        {
            // set white color for selected items
            resources.setColor(isActive() ? 0xFFFFFF : 0x666666);
            // The subtitle starts right after the title, so both scroll together.
            titlePainter.paintItems(g, 
                                subtitleLines, 
                                textX + titleWidth, 
                                midY, 
                                true, 
                                Font.STYLE_PLAIN, 
                                bg);
        }
        
        if (avatar != null) 
        {
            // Cut text that is going under the icon.
            g.setClip(textLeft - avatarWidth, 0, avatarWidth, height);
            // Drawn into the avatarWidth strip that ends at textLeft, centred vertically and
            // raised by 1 px.
            avatar.draw(g, 
                        textLeft - avatarWidth, 
                        (height - avatar.getHeight()) / 2 - 1, 
                        Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    private void paintStatus(Graphics g)
    {
        ServerConnection c = AppController.getInstance2().getCommunicator();
        // The H marker is drawn right of the traffic and incoming icons, only when a communicator
        // exists and its transport is 1.
        if (c != null && c.getTransport() == 1)
        {
            g.setColor(0);
            int statusX = itemWidth + 2 + trafficIcon.getWidth() + incomingIcon.getWidth() + 2;
            int statusY = (height - resources.getLineHeight(Font.STYLE_PLAIN)) / 2;
            g.drawString("H", statusX, statusY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public final int getHeight() 
    {
        // Hidden rows take no vertical space in the list.
        return (visible ? height : 0);
    }
    
    public final void refreshLayout()
    {
        // Clearing title defeats the equality checks in refresh and setTitle, so the lines, widths
        // and text position are recomputed for the current screen width.
        updateWidth();
        String oldTitle = title;
        title = null;
        if (item != null)
        {
            setAccount(item);
        }
        else
        {
            setTitle(oldTitle);
        }
    }

    private void updateWidth()
    {
        // The 36 px right of itemWidth hold the traffic icons and status marker. For example,
        // screen width 240 gives 204.
        itemWidth = AppCanvas.getScreenWidth() - 36;
    }
    
    public final void markIncoming() 
    {
        // paintHeader shows the incoming icon while elapsed time is below this deadline, so for
        // 1000 ms.
        this.incomingUntil = AppCanvas.getElapsedTime() + 1000;
    }

    public final void markOutgoing() 
    {
        this.outgoingUntil = AppCanvas.getElapsedTime() + 1000;
    }

    public final boolean isActive() 
    {
        return selected;
    }

    public final void setActive(boolean selected) 
    {
        this.selected = selected;
    }
    
    public final void setVisible(boolean visible) 
    { 
        this.visible = visible; 
    }
    
    public final boolean isVisible() 
    { 
        return visible; 
    }
}
