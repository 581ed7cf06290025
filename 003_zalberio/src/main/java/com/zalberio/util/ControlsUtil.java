package com.zalberio.util;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * Shared look of the desktop program's controls.
 */
public final class ControlsUtil
{
	private ControlsUtil()
	{
	}

	/**
	 * @param style Font.PLAIN, Font.BOLD or Font.ITALIC
	 * @return the look and feel's label font in that style
	 */
	public static Font getFont(int style)
	{
		Font f = UIManager.getFont("Label.font");
		// Fallback for a look and feel without a label font; deriveFont keeps the size.
		return (f == null) ? new Font("Dialog", style, 12) : f.deriveFont(style);
	}
}
