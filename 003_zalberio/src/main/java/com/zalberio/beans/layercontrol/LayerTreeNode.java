package com.zalberio.beans.layercontrol;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.tree.DefaultMutableTreeNode;

public class LayerTreeNode extends DefaultMutableTreeNode
{
	/**
	 * Starts as an empty rectangle, so no click counts as inside until setVisibleBounds is called.
	 */
	private Rectangle visibleBounds = new Rectangle(0,0,0,0);
	
	public LayerTreeNode()
	{
		super();
	}
	
	/**
	 * 
	 * @param obj
	 */
	public LayerTreeNode(Object obj)
	{
		super(obj);
	}
	
	/**
	 * 
	 * @param p the click point relative to the node bounds
	 * @return true if the click was inside the 'visible' icon bounds
	 */
	public boolean isClickInVisible(Point p)
	{
		return visibleBounds.contains(p);
	}
	
	/**
	 * 
	 * @return String
	 */
	public String getName()
	{
		return "";
	}

	/**
	 * 
	 * @param r Rectangle
	 */
	public void setVisibleBounds(Rectangle r)
	{
		// The rectangle is stored as given and not copied, so later changes to it by the caller
		// move the hit area.
		visibleBounds = r;
	}
}
