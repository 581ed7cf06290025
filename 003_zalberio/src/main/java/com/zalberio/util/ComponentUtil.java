package com.zalberio.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Places windows on the screen.
 */
public final class ComponentUtil
{
	private ComponentUtil()
	{
	}

	/**
	 * Centers the component on its owner; without an owner shown on screen, on the screen.
	 */
	public static void centerComponentOnOwner(Component owner, Component component)
	{
		// getLocationOnScreen needs a showing owner, hence the screen fallback.
		if (owner == null || !owner.isShowing())
		{
			centerComponentOnScreen(component);
			return;
		}
		Point p = owner.getLocationOnScreen();
		Dimension o = owner.getSize();
		Dimension c = component.getSize();
		// Not clamped: a component larger than its owner may extend past the screen edge.
		component.setLocation(p.x + (o.width - c.width) / 2, p.y + (o.height - c.height) / 2);
	}

	/**
	 * Centers the component on the screen.
	 */
	public static void centerComponentOnScreen(Component component)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle r = component.getBounds();
		// The component's size must already be set. Clamped at 0 so a component larger than the
		// screen keeps its top-left corner visible.
		component.setLocation(Math.max(0, (screen.width - r.width) / 2), Math.max(0, (screen.height - r.height) / 2));
	}
}
