package com.zalberio.tab.styles;

/**
 * This interface holds custom symbol styles.
 */
public interface CustomTABSymbolStyle {
	/**
	 * No custom symbol style.
	 */
	public static final int DEFAULT_STYLE = 0x0000;

	/**
	 * The charset color in the font style is replaced with the selected background color,
	 * so if the background color is black, the font color becomes black, etc.
	 */
	public static final int SHOW_BACKGROUND = 0x0001;

	/**
	 * Selected pen color is applied. Otherwise the pen color specified by the font style will be used.
	 */
	public static final int APPLY_COLORS = 0x0002;

	/**
	 * Combination of styles <code>SHOW_BACKGROUND</code> and <code>APPLY_COLORS</code>.
	 */
	public static final int SHOW_BACKGROUND_AND_COLOR = SHOW_BACKGROUND | APPLY_COLORS;

	/**
	 * Display at actual size. Allows control of the scalability of a symbol with the active coordinate
	 * system. If this flag is specified, the size of the symbol will not scale with the active coordinate
	 * system. If this flag is not specified, the symbol size is based on where it was created and WYSIWYG
	 * occurs between page size and map.
	 */
	public static final int DISPLAY_AT_ACTUAL_SIZE = 0x0004;

	/**
	 * Combination of styles <code>SHOW_BACKGROUND</code> and <code>DISPLAY_AT_ACTUAL_SIZE</code>.
	 */
	public static final int SHOW_BACKGROUND_AND_DISPLAY_AT_ACTUAL_SIZE = SHOW_BACKGROUND | DISPLAY_AT_ACTUAL_SIZE;

	/**
	 * Combination of styles <code>APPLY_COLORS</code> and <code>DISPLAY_AT_ACTUAL_SIZE</code>.
	 */
	public static final int APPLY_COLORS_AND_DISPLAY_AT_ACTUAL_SIZE = APPLY_COLORS | DISPLAY_AT_ACTUAL_SIZE;

	/**
	 * Combination of styles <code>SHOW_BACKGROUND</code>, <code>APPLY_COLORS</code> and
	 * <code>DISPLAY_AT_ACTUAL_SIZE</code>.
	 */
	public static final int USE_ALL_SETTINGS = SHOW_BACKGROUND | APPLY_COLORS | DISPLAY_AT_ACTUAL_SIZE;
}
