/*
 * Declares the drawing and text-layout operations a screen implementation provides on top of
 * Localizer. These cover measuring characters and styled strings, wrapping text into lines for a
 * width, and drawing text flows, fills and gradients with MIDP Graphics. They also cover creating,
 * loading and scaling Images. Style and Network arguments let measurement and drawing differ per
 * text style and per messaging network.
 */
package com.ralnerex.messenger;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ItemPainter;
import unnamed.Refreshable;

public interface ChatScreen
		extends
			Localizer {
	void reload();

	void setVariant(int variant);

	int getLineHeight(int style);

	Image scaleForScreen(Image source);

	int selectFromArray(int[] values);

	int paletteColor(int[] values);

	void setColor(int color);

	int drawChar(Graphics g, char ch, int x, int y);

	boolean isLargeFont();

	int measureStyled(String text, Network network, int style);

	Image getBackgroundImage();

	void clearImages();

	/**
	 * Takes an explicit width and height in addition to the position that drawFlow receives. Both
	 * methods accept wrap and preformatted flags and a style.
	 */
	int drawFlowAt(Graphics g, Object[] parts, int width, int height, int x,
			int y, boolean wrap, boolean preformatted, int style);

	int drawFlow(Graphics g, Object[] parts, int x, int y, boolean wrap,
			boolean preformatted, int style);

	int drawStyledText(Graphics g, String text, int x, int y, boolean wrap,
			boolean preformatted, Network network);

	String[] wrapText(String text, int preformatted, Network network,
			int width);

	int maxHeight(Object[] payload, int style);

	int elementWidth(Object value, int style);

	int measureChar(char ch, int style);

	int totalWidth(Object[] parts, int style);

	Image loadImage(String resourceName);

	Image getImage(String resourceName);

	int getDialogHeight();

	int getVariant();

	int widthOfRange(Object[] parts, int start, int end, int style);

	void loadMetrics(boolean saveData);

	void addComponent(Refreshable component);

	Image createSolidImage(int width, int height, int color, int alpha);

	Image createImage(int width, int height);

	/**
	 * Overload of wrapText with an extra biased flag; its other parameters match the four-argument
	 * form.
	 */
	String[] wrapText(String text, int preformatted, Network network,
			int width, boolean biased);

	void clearLayout();

	void drawFill(Graphics g, int x, int y, int width, int height, int color,
			int alpha);

	void drawGradientRect(Graphics g, int x, int y, int width, int height,
			int topColor, int bottomColor);

	ItemPainter createText(String customText);

	Image createGradientImage(int width, int height, int topColor,
			int bottomColor, int adjust);

	void paintAll(Graphics g, int width, int height);

	int charWidthOf(char ch, int style);

	int textWidth(String text, int style);

	void drawGradient(Graphics g, int width, int height, int x, int y,
			int topColor, int bottomColor, int adjust);
}
