/*
 * Converts AWT insets, dimensions and fonts to ParamList key/value lists and back, and converts a
 * panel by the insets of its border. Each getParamList writes fixed keys that the matching create
 * method reads back, and any missing key falls back to a default.
 */
package com.zalberio.util;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Stores AWT values of the legends in ParamLists and makes them again from them.
 * A panel is stored by the insets of its border.
 */
public final class AwtParamListConverter
{
	private AwtParamListConverter()
	{
	}

	public static ParamList getParamList(Insets insets)
	{
		ParamList pl = new ParamList();
		pl.put("top", insets.top);
		pl.put("left", insets.left);
		pl.put("bottom", insets.bottom);
		pl.put("right", insets.right);
		return pl;
	}

	public static Insets createInsets(ParamList pl)
	{
		// Missing keys read as 0, so an empty ParamList gives zero insets.
		return new Insets(pl.getInt("top", 0), pl.getInt("left", 0), pl.getInt("bottom", 0), pl.getInt("right", 0));
	}

	public static ParamList getParamList(Dimension d)
	{
		ParamList pl = new ParamList();
		pl.put("width", d.width);
		pl.put("height", d.height);
		return pl;
	}

	public static Dimension createDimension(ParamList pl)
	{
		return new Dimension(pl.getInt("width", 0), pl.getInt("height", 0));
	}

	public static ParamList getParamList(Font font)
	{
		ParamList pl = new ParamList();
		pl.put("name", font.getName());
		pl.put("style", font.getStyle());
		pl.put("size", font.getSize());
		return pl;
	}

	public static Font createFont(ParamList pl)
	{
		// For example, a list holding only size 12 gives a plain SansSerif font of size 12.
		return new Font(pl.getString("name", "SansSerif"), pl.getInt("style", Font.PLAIN), pl.getInt("size", 9));
	}

	public static ParamList getParamList(JPanel panel)
	{
		// Only the insets are kept: createJPanel restores them as an EmptyBorder, so any drawn
		// border comes back as empty space of the same size.
		return getParamList(panel.getInsets());
	}

	public static JPanel createJPanel(ParamList pl)
	{
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(createInsets(pl)));
		return panel;
	}
}
