/*
 * Either paints a splash screen with a message or, without a splash, sizes a visible ad child to
 * fill the height left by the other children and the command bar. A static MainScreen set through
 * setSplashCallback supplies the command bar and the splash owner. layoutChildren reads it without
 * a check, so it must be set first. An optional progress bar is added once it is made visible, and
 * it stays centred on the command bar's top edge.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StatusPanel extends BaseAdView {
	private final SplashScreen splash;
	private static MainScreen splashCallback;
	private final TextFieldItem progressBar;
	
	public StatusPanel(String label, boolean withoutSplash, UiEventListener listener) {
		super(label, listener);
		// The callback is read here, so a panel built before setSplashCallback gives its splash a
		// null owner until paint attaches one.
		splash = withoutSplash ? null : new SplashScreen(splashCallback, false, label);
		progressBar = new TextFieldItem("pbar", "", listener);
		progressBar.setVisible(false);
	}
	
	public void layoutChildren() {
		if (progressBar.isVisible() && !containsChild(progressBar))
			addChild(progressBar);
		super.layoutChildren();
		
		// ads host support
		if (splash == null) {
			BaseAdView ad = null;
			Vector children = getChildren();
			int hgt = 0;
			for (int i = 0; i < children.size(); i++) {
				UiComponent ch = (UiComponent) children.elementAt(i);
				// Only the last visible ad found gets sized; visible ads are left out of the
				// height sum, while every other child is counted.
				if (ch instanceof BaseAdView && ((BaseAdView) ch).isVisibleAd()) {
					ad = (BaseAdView) ch;
					continue;
				}
				hgt += ch.getHeight();
			}
			if (ad != null) {
				// With viewHeight 320, other children at 120 and a bar of 40, the ad gets 160 and
				// is then laid out at the inner width.
				final int avail = viewHeight - (hgt + splashCallback.getCommandBar().getBarHeight());
				ad.setHeight(avail);
				ad.layout(innerWidth);
				ad.layoutChildren();
			}
		}
		progressBar.setTop(viewHeight - splashCallback.getCommandBar().getBarHeight() - progressBar.getHeight() / 2);
	}
	
	public void showProgress(boolean enabled) {
		progressBar.setVisible(enabled);
		// Laying out the parent again lets layoutChildren add the bar the first time it is shown.
		if (progressBar.getParent() != null) {
			progressBar.getParent().layoutChildren();
		}
	}
	
	public TextFieldItem getProgressBar() {
		return progressBar;
	}

	public void setText(String text) {
		if (splash != null) {
			splash.setMessage(text);
		}
	}
	
	public void paint(Graphics g) {
		if (splash != null) {
			if (!splash.hasOwner() && splashCallback != null) {
				splash.setOwner(splashCallback);
			}
			splash.paint(g);
		}
		super.paint(g);
	}

	public static void setSplashCallback(MainScreen splashCallback) {
		StatusPanel.splashCallback = splashCallback;
	}

}
