/*
 * Tree node whose user object is a LabelTheme; its display name, copied from the theme at
 * construction and changeable by setName, is what toString shows.
 */
package com.zalberio.beans.layercontrol;

import com.zalberio.labeltheme.LabelTheme;

public class LabelThemeNode extends LayerTreeNode
{
	String name;

	public LabelThemeNode(LabelTheme labelTheme)
	{
		super(labelTheme);
		name = labelTheme.getName();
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


	public LabelTheme getLabelTheme()
	{
		return (LabelTheme) getUserObject();
	}
}
