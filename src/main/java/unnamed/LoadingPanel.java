/*
 * A panel that shows either a full splash backdrop or a layout whose spacer child stretches, plus
 * a progress bar kept just above the soft-key bar. The shared splashSource, set through setSource,
 * supplies the soft-key height and the splash owner. layoutChildren reads splashSource
 * unconditionally, so setSource must be called first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.UiToolkit;

public final class LoadingPanel extends StyledPanel {
    private static MainScreen splashSource;
    
    private final SplashScreen splash;
    private final ProgressItem progress;
    
    public LoadingPanel(final String id, final boolean splash, final UiEventListener listener) {
        super(id, listener, UiToolkit.getInstance());
        // Passing true means no SplashScreen is created, which enables the spacer layout in
        // layoutChildren. The id doubles as the splash message.
        this.splash = splash ? null : new SplashScreen(splashSource, false, id);
        progress = new ProgressItem("pbar", "", listener);
        progress.setVisible(false);
    }

    public final void layoutChildren() {
        // The progress item is added the first time layout runs while it is visible, and never
        // added twice.
        if (isProgressVisible() && !containsComponent(progress)) {
            addChild(progress);
        }
        super.layoutChildren();
        if (splash == null) {
            layoutProgress();
        }
        // Centres the progress item on the line one soft-key bar above the bottom of the view.
        progress.setY(viewHeight - (splashSource.getSoftKeys().getBarHeight()) - progress.getHeight() / 2);
    }
    
    /**
     * Gives the last border-suppressed StyledPanel child all the height that the other children
     * and the soft-key bar leave: with viewHeight 300, other children totalling 120 and a 30-pixel
     * bar, the spacer gets 150.
     */
    private void layoutProgress() {
        StyledPanel spacer = null;
        final Vector children = this.getChildren();
        int height = 0;
        for (int i = 0; i < children.size(); i++) {
            UiComponent item = (UiComponent) children.elementAt(i);
            if (item instanceof StyledPanel && ((StyledPanel) item).isSuppressBorder()) {
                spacer = (StyledPanel) item;
            }
            else {
                 height += item.getHeight();
            }
        }
        if (spacer != null) {
            height += splashSource.getSoftKeys().getBarHeight();
            spacer.setHeight(viewHeight - height);
            spacer.setWidth(viewWidth);
            spacer.layoutChildren();
        }
    }
    public final void setProgressVisible(final boolean visible) {
        progress.setVisible(visible);
        // Re-lays out the parent so that a newly visible progress item is added by layoutChildren.
        if (progress.getComponent() != null) {
            progress.getComponent().layoutChildren();
        }
    }
    
    private boolean isProgressVisible() {
        return progress.isVisible();
    }
    
    public final ProgressItem getProgress() {
        return progress;
    }
    
    public final void setText(final String text){
        if (splash != null) {
            splash.setMessage(text);
        }
    }
    
    public final void paint(final Graphics g) {
        if (splash != null) {
            // splashSource may still have been null when the splash was built, so the owner is
            // attached on the first paint after it is set.
            if (!splash.hasOwner() && splashSource != null) {
                splash.setOwner(splashSource);
            }
            splash.paint(g);
        }
        super.paint(g);
    }
    
    public static void setSource(MainScreen screen){
        LoadingPanel.splashSource = screen;
    }
}
