/*
 * Records a label that LabelPlacer accepted, together with the geometry computed for it:
 * axis-aligned bounds, a rotated outline (null when the angle was zero), a copy of the drawing
 * transform, and either a TextLayout or a MultiLineLabel. Text, rendition, priority and overlap
 * flags are read from the LabelInfo on each call, so later changes to it show through.
 */
package com.zalberio.graphics.text;

import com.zalberio.graphics.Rendition;
import com.zalberio.labeltheme.LabelInfo;

import java.awt.Polygon;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

final class PlacedLabel {
	private final TextLayout layout;
	private final Rectangle2D bounds;
	private final Polygon outline;
	private final AffineTransform transform;
	private final LabelInfo labelInfo;
	private final MultiLineLabel textBlock;

	PlacedLabel(LabelInfo labelInfo, TextLayout layout, MultiLineLabel textBlock, Rectangle2D bounds, Polygon outline, AffineTransform transform) {
		this.labelInfo = labelInfo;
		this.layout = layout;
		this.textBlock = textBlock;

		this.bounds = bounds;
		this.outline = outline;
		this.transform = transform;
	}

	LabelPriority getPriority() {
		return labelInfo.getPriority();
	}

	String getLabelString() {
		return labelInfo.getLabelString();
	}

	boolean isOverlapAllowed() {
		return labelInfo.isOverlapAllowed();
	}

	boolean isDuplicationAllowed() {
		return labelInfo.isDuplicationAllowed();
	}

	Rectangle2D getBounds() {
		return bounds;
	}

	Polygon getOutline() {
		return outline;
	}

	AffineTransform getTransform() {
		return transform;
	}

	TextLayout getLayout() {
		return layout;
	}

	MultiLineLabel getTextBlock() {
		return textBlock;
	}

	Rendition getRendition() {
		return labelInfo.getRendition();
	}

	/**
	 * LabelPlacer uses this to hand displaced labels' info to the label sink and to read alignment
	 * when drawing.
	 */
	static LabelInfo getLabelInfo(PlacedLabel placedLabel) {
		return placedLabel.labelInfo;
	}
}
