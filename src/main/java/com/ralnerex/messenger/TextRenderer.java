package com.ralnerex.messenger;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Measures and draws text straight through the fonts, for the measurers and drawers that cache
 * the results.
 */
public interface TextRenderer
{
	int stringWidth(String text, int fontIndex);
	
	int charWidth(char ch, int fontIndex);
	
	int measureWidth(Object[] parts, int fontIndex);
	
	int measureHeight(Object[] parts, int fontIndex);
	
	Image createImage(int width, int height);
	
	int drawStrings(Graphics g, Object[] parts, int start, int end, int x, int y, boolean centerHoriz, boolean centerVert, int fontIndex);
}
