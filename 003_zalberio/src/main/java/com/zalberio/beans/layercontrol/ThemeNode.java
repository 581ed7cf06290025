/*
 * Tree node holding a Theme; it copies the theme's name, lets setName replace it, and toString
 * displays it.
 */
package com.zalberio.beans.layercontrol;

import com.zalberio.theme.Theme;

public class ThemeNode extends LayerTreeNode
{
	String name;

	public ThemeNode(Theme theme)
	{
		super(theme);
		name = theme.getName();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return getName();
	}


	public Theme getTheme()
	{
		return (Theme) getUserObject();
	}
}
