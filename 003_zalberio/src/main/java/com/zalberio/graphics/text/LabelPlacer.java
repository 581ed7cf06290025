package com.zalberio.graphics.text;

import com.zalberio.graphics.GraphicsRenderer;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.Renderer2;
import com.zalberio.labeltheme.LabelInfo;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.LabelInfoPool;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * LabelPlacer solves the collision checking for the set of labels that are candidates to be drawn on the same map image.
 * All added labels are collision checked: when two labels overlap, or a label is a disallowed duplicate of another,
 * the label with the higher priority is kept and the other one is handed to the label sink.
 */
public final class LabelPlacer implements Runnable {
	/**
	 * Horizontal codes run 1 to 3 and vertical codes run 10 to 13, so the two sets never collide.
	 */
	private static final int H_ALIGN_LEFT = 1;
	private static final int H_ALIGN_CENTER = 2;
	private static final int H_ALIGN_RIGHT = 3;
	private static final int V_ALIGN_BASELINE = 10;
	private static final int V_ALIGN_TOP = 11;
	private static final int V_ALIGN_CENTER = 12;
	private static final int V_ALIGN_BOTTOM = 13;

	public static final Integer h_align_left = new Integer(LabelPlacer.H_ALIGN_LEFT);
	public static final Integer h_align_center = new Integer(LabelPlacer.H_ALIGN_CENTER);
	public static final Integer h_align_right = new Integer(LabelPlacer.H_ALIGN_RIGHT);
	public static final Integer v_align_baseline = new Integer(LabelPlacer.V_ALIGN_BASELINE);
	public static final Integer v_align_top = new Integer(LabelPlacer.V_ALIGN_TOP);
	public static final Integer v_align_center = new Integer(LabelPlacer.V_ALIGN_CENTER);
	public static final Integer v_align_bottom = new Integer(LabelPlacer.V_ALIGN_BOTTOM);

	/**
	 * Pixels added on each side of the text bounds for the collision box, since halo and box
	 * effects draw beyond the glyphs.
	 */
	private static final int BOX_MARGIN = 5;
	private static final int HALO_MARGIN = 3;
	private static final int DEFAULT_MARGIN = 1;

	public static final int POINT_X_OFFSET = 2;
	public static final int POINT_Y_OFFSET = 0;

	/**
	 * A null transform means all text is measured in unrotated text space. Rotation is applied
	 * later through the per-label transform.
	 */
	private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(null, true, false);

	/**
	 * Guarded by its own monitor, which also carries the wait and notify between addToLabelQueue
	 * and run.
	 */
	private final LinkedList pendingQueue = new LinkedList();
	private final List placedLabels = new ArrayList(100);
	private final List displacedLabels = new ArrayList();

	/**
	 * Scratch space for four corners as x,y pairs, reused on every label, as are transform and
	 * displacedLabels. Only one processLabel call may run at a time.
	 */
	private final double []cornerBuffer = new double[8];

	private final Graphics2D graphics;
	private final double width;
	private final double height;
	/**
	 * Volatile so that run sees the write from endProcessing even outside the lock.
	 */
	private volatile boolean finished = false;
	private AffineTransform transform = new AffineTransform();
	private LabelInfoPool labelSink;
	private LinearUnit unit;

	/**
	 * Creates a label placer for the given image area size and the graphics context
	 * @param width the width of the label area
	 * @param height the height of the label area
	 * @param graphics the graphics context used to render the labels
	 * @param labelSink the sink for suppressed labels
	 * @param unit the linear length unit
	 */
	public LabelPlacer(double width, double height, Graphics2D graphics, LabelInfoPool labelSink, LinearUnit unit) {
		this.width = width;
		this.height = height;
		this.graphics = graphics;
		this.labelSink = labelSink;
		this.unit = unit;

	}

	/**
	 * Clears the queued and the placed labels.
	 */
	public void dispose() {
		pendingQueue.clear();
		placedLabels.clear();
	}

	/**
	 * Adds a label string to be drawn at the given location and orientation. The label is associated with
	 * the given styling and priority properties.
	 * @param point the location where the label should be drawn
	 * @param angle the orientation of the label
	 * @param labelInfo the label to be drawn, label styling and priority
	 * @throws Exception if processing is ended when adding labels
	 */
	public void addToLabelQueue(DoublePoint point, double angle, LabelInfo labelInfo) throws Exception {
		if (finished) {
			throw new Exception("Adding labels after call to endProcessing!");
		} else {
			final PendingLabel pendingLabel = new PendingLabel(point, angle, labelInfo);
			synchronized(pendingQueue) {
				pendingQueue.add(pendingLabel);
				// Wakes run if it is waiting on an empty queue.
				pendingQueue.notify();
			}
		}
	}

	/**
	 * Consumer loop meant for its own thread. It ends only once finished is set and the queue is
	 * drained. An interrupt does not stop it; it checks its condition again and goes back to
	 * waiting.
	 */
	public void run() {
		while (!finished || !pendingQueue.isEmpty()) {
			synchronized (pendingQueue) {
				// Rechecks after every wake, so a spurious wakeup just waits again.
				while (!finished && pendingQueue.isEmpty()) {
					try {
						pendingQueue.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			while (!pendingQueue.isEmpty()) {
				try {
					final PendingLabel pendingLabel;
					synchronized (pendingQueue) {
						// The label is removed under the lock but processed outside it, so
						// producers are not held up while it is measured.
						pendingLabel = (PendingLabel)pendingQueue.removeFirst();
					}
					processLabel(pendingLabel.getPoint(), pendingLabel.getAngle(), pendingLabel.getInfo());
				} catch (Exception e) {
					// A failing label is logged and skipped, and the rest keep being placed.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Signals that no more labels will be added.
	 * @param clear true to discard the labels still waiting in the queue
	 */
	public void endProcessing(boolean clear) {
		// Set before notify, so a waiting run sees it when it wakes.
		finished = true;
		synchronized (pendingQueue) {
			if (clear) {
				// With clear set, queued labels are dropped without going to the label sink.
				pendingQueue.clear();
			}
			pendingQueue.notify();
		}
	}

	/**
	 * Draws the labels that were accepted (passed the collision test).
	 * @param renderer the graphics renderer for the label drawing
	 */
	public void drawAllLabels(Renderer2 renderer) {
		// Labels are drawn in acceptance order; displaced labels were already removed from this
		// list.
		for (Iterator iterator = placedLabels.iterator(); iterator.hasNext();) {
			PlacedLabel placedLabel = (PlacedLabel)iterator.next();
			MultiLineLabel mutlilineLabel = placedLabel.getTextBlock();
			if (mutlilineLabel != null) {
				mutlilineLabel.draw(renderer, placedLabel.getRendition(), placedLabel.getTransform(),
						PlacedLabel.getLabelInfo(placedLabel).getHorizontalAlignment(), PlacedLabel.getLabelInfo(placedLabel).getVerticalAlignment());
			} else {
				renderer.drawString(placedLabel.getLayout(), placedLabel.getLabelString(),
									placedLabel.getRendition(), placedLabel.getTransform());
			}
		}
	}

	/**
	 * Measures the label from the given label info and checks it against the other labels
	 * accepted so far.
	 * @param point the position of the label
	 * @param angle the angle (orientation) of the labels
	 * @param labelInfo the label text and information
	 */
	public void processLabel(DoublePoint point, double angle, LabelInfo labelInfo) {
		// Measures the text, builds a margin box around it in image space, clips the box to the
		// image, and then compares it with every placed label. The label is placed only if it
		// beats every conflicting label.
		final String str = labelInfo.getLabelString();
		final Rendition rendition = labelInfo.getRendition();
		final Map fontAttr = GraphicsRenderer.createFontAttributes(rendition, unit);
		TextLayout textLayout = null;
		MultiLineLabel textBlock = null;
		boolean layout = needsTextLayout(rendition);
		final Font font = GraphicsRenderer.createFont(fontAttr);
		final FontMetrics metrics = graphics.getFontMetrics(font);
		Rectangle2D bounds = null;
		Integer multiLineTextMode = labelInfo.getMultiLineTextMode();
		if (multiLineTextMode == LabelProperties.MULTILINE_TEXT_COMPUTE) {
			// Returns null for short or spaceless text, which then falls through to the
			// single-line path.
			final List lines = wrapText(str);
			if (lines != null) {
				layout |= (labelInfo.getHorizontalAlignment() == LabelProperties.HORIZ_ALIGN_RIGHT);
				textBlock = new MultiLineLabel(lines, font, metrics, FONT_RENDER_CONTEXT, layout);
				bounds = textBlock.getBounds();
			}
		} else if (multiLineTextMode == LabelProperties.MULTILINE_TEXT_ON) {
			final List lines = splitLines(str, '\n');
			if (lines != null) {
				layout |= (labelInfo.getHorizontalAlignment() == LabelProperties.HORIZ_ALIGN_RIGHT);
				textBlock = new MultiLineLabel(lines, font, metrics, FONT_RENDER_CONTEXT, layout);
				bounds = textBlock.getBounds();
			}
		}
		// Single-line path, which also covers a multi-line mode that produced no lines.
		if (textBlock == null) {
			if (layout) {
				textLayout = new TextLayout(str, fontAttr, FONT_RENDER_CONTEXT);
			}
			bounds = font.getStringBounds(str, FONT_RENDER_CONTEXT);
		}
		final DoublePoint offset = labelInfo.getOffset();
		double x = offset.x;
		double y = offset.y;

		// With no text layout, the text is taken as left-to-right.
		final boolean isLeftToRight = textLayout != null ? textLayout.isLeftToRight() : true;
		// x becomes the left edge of the text relative to the anchor. For example, a 40-wide
		// centered label moves x by -20.
		switch (labelInfo.getHorizontalAlignment()) {
			case H_ALIGN_CENTER:
				x += (isLeftToRight ? -1 : 1) * (bounds.getWidth() / 2);
				break;
			case H_ALIGN_LEFT:
				if (!isLeftToRight) {
					x += -bounds.getWidth();
				}
				break;
			case H_ALIGN_RIGHT:
				if (isLeftToRight) {
					x += -bounds.getWidth();
				}
				break;
		}
		Integer verticalAlignment = labelInfo.getVerticalAlignment();
		// A null vertical alignment counts as baseline and leaves y unchanged.
		switch (verticalAlignment == null ? V_ALIGN_BASELINE : verticalAlignment.intValue()) {
			case V_ALIGN_TOP:
				// For example, ascent 12 and descent 3 move y down by 9.
				y += metrics.getAscent() - metrics.getDescent();
				break;
			case V_ALIGN_CENTER:
				y += (bounds.getHeight() - metrics.getDescent()) / 2;
				break;
			case V_ALIGN_BOTTOM:
				y += -metrics.getDescent() + metrics.getAscent() - bounds.getHeight();
				break;
		}
		final AffineTransform transform = this.transform;
		// Translating before rotating turns the box about the anchor point, not about the text
		// origin.
		transform.setToIdentity();
		// The transform is skipped entirely for zero angle at the origin.
		final boolean xformIdentity = angle == 0 && point.x == 0 && point.y == 0;
		if (!xformIdentity) {
			transform.translate(point.x, point.y);
			transform.rotate(angle);
		}
		final Object filterEffects = rendition.getValue(Rendition.FILTER_EFFECTS);
		final int boxMargin;
		if (filterEffects == Rendition.FilterEffects.HALO) {
			boxMargin = HALO_MARGIN;
		} else if (filterEffects == Rendition.FilterEffects.BOX) {
			boxMargin = BOX_MARGIN;
		} else {
			boxMargin = DEFAULT_MARGIN;
		}
		// Box in anchor space. For example, x -20, y 0, a 40 by 15 text and a halo give -23..23 by
		// -3..18.
		double minx = x - boxMargin;
		double ymin = y - boxMargin;
		final double maxx = x + bounds.getWidth() + boxMargin;
		final double maxy = y + bounds.getHeight() + boxMargin;
		// The corner order walks the rectangle edge by edge, which polygonsIntersect relies on
		// when it pairs corner i with corner i+1 mod 4.
		final double []rectCorners = cornerBuffer;
		rectCorners[0] = minx;
		rectCorners[1] = ymin;
		rectCorners[2] = minx;
		rectCorners[3] = maxy;
		rectCorners[4] = maxx;
		rectCorners[5] = maxy;
		rectCorners[6] = maxx;
		rectCorners[7] = ymin;

		if (!xformIdentity) {
			transform.transform(rectCorners, 0, rectCorners, 0, 4);
		}
		Polygon outline = null;
		// With no rotation, bounds becomes the image-space rectangle and no outline is kept.
		// Otherwise the outline holds the corners truncated to int, and bounds becomes the
		// outline's bounding box.
		if (angle == 0) {
			bounds.setRect(rectCorners[0], rectCorners[1], 0, 0);
			bounds.add(rectCorners[2], rectCorners[3]);
			bounds.add(rectCorners[4], rectCorners[5]);
			bounds.add(rectCorners[6], rectCorners[7]);
		} else {
			outline = new Polygon();
			outline.addPoint((int)rectCorners[0], (int)rectCorners[1]);
			outline.addPoint((int)rectCorners[2], (int)rectCorners[3]);
			outline.addPoint((int)rectCorners[4], (int)rectCorners[5]);
			outline.addPoint((int)rectCorners[6], (int)rectCorners[7]);
			bounds.setRect(outline.getBounds2D());
		}
		// This applies only to the stored drawing transform. The box corners were already computed
		// without this shift.
		transform.translate(x, y);
		boolean canDraw = true;
		// clip the label bounds to the image area
		final double tx = bounds.getX();
		final double ty = bounds.getY();
		final double twidth = bounds.getWidth();
		final double theight = bounds.getHeight();
		double tminx = tx;
		double tminy = ty;
		double tcdwidth = twidth;
		double tcdheight = theight;

		// Clips the box to 0..width by 0..height. For example, a box at x -10 that is 50 wide
		// becomes 0..40 and counts as partly outside.
		tminx = Math.max(tminx, 0);
		tminy = Math.max(tminy, 0);
		double tmaxX = Math.min(tx + twidth, width);
		double tmaxY = Math.min(ty + theight, height);
		final double tminwidth = tmaxX - tminx;
		final double tminheight = tmaxY - tminy;
		// A label wholly outside the image is dropped here without being passed to the sink.
		if (tminwidth <= 0 || tminheight <= 0) {
			canDraw = false;
		}
		if (canDraw) {
			LabelPriority labelPriority = labelInfo.getPriority();
			if (tminwidth < tcdwidth || tminheight < tcdheight) {
				// the label is partly outside the image, lower its priority
				labelPriority = new LabelPriority(labelPriority.getGroupPriority(), labelPriority.getIntraLayerPriority() - 5);
				labelInfo.setPriority(labelPriority);
			}

			// Overlap tests use the clipped box, while the stored bounds stay unclipped.
			minx = tminx;
			ymin = tminy;
			tcdwidth = tminwidth;
			tcdheight = tminheight;
			final boolean checkDuplicates = !labelInfo.isDuplicationAllowed();
			final boolean checkOverlap = !labelInfo.isOverlapAllowed();
			for (Iterator iterator = placedLabels.iterator(); iterator.hasNext();) {
				final PlacedLabel placedLabel = (PlacedLabel)iterator.next();
				boolean intersects = true;
				// Duplicates match text ignoring case, wherever they are on the image, and only
				// when this label disallows duplication.
				if (checkDuplicates && str.equalsIgnoreCase(placedLabel.getLabelString())) {
					// Only a strictly higher priority wins, so on a tie the label already placed
					// stays. Beaten labels are only collected here, so they survive if a later
					// placed label blocks this one.
					if (labelPriority.compareTo(placedLabel.getPriority()) > 0) {
						displacedLabels.add(placedLabel);
					} else {
						canDraw = false;
						break;
					}
				} else if (checkOverlap || !placedLabel.isOverlapAllowed()) {
					final Rectangle2D placedBounds = placedLabel.getBounds();
					// A cheap rectangle test comes first. The exact polygon test runs only when at
					// least one side is rotated.
					intersects = placedBounds.intersects(minx, ymin, tcdwidth, tcdheight);
					if (intersects) {
						final Polygon placedOutline = placedLabel.getOutline();
						if (outline != null && placedOutline != null) {
							intersects = polygonsIntersect(outline, placedOutline);
						} else if (outline != null) {
							intersects = outline.intersects(placedBounds);
						} else if (placedOutline != null) {
							intersects = placedOutline.intersects(minx, ymin, tcdwidth, tcdheight);
						}
					}
					if (intersects) {
						if (labelPriority.compareTo(placedLabel.getPriority()) > 0) {
							displacedLabels.add(placedLabel);
						} else {
							canDraw = false;
							break;
						}
					}
				}
			}
			// create the final label
			if (canDraw) {
				// Displaced labels are removed and sent to the sink only after the whole pass
				// succeeds. A stored copy of the transform keeps each label independent of the
				// shared one.
				placedLabels.removeAll(displacedLabels);
				placedLabels.add(new PlacedLabel(labelInfo, textLayout, textBlock, bounds, outline, new AffineTransform(transform)));
			} else {
				labelSink.put(labelInfo);
			}
			if (canDraw) {
				for (Iterator displacedLabelIter = displacedLabels.iterator(); displacedLabelIter.hasNext();) {
					PlacedLabel placedLabel = (PlacedLabel)displacedLabelIter.next();
					labelSink.put(PlacedLabel.getLabelInfo(placedLabel));
				}
			}
			// Cleared on both outcomes, so beaten labels from a failed pass stay placed.
			displacedLabels.clear();
		}
		GraphicsRenderer.releaseFont(fontAttr, font);
	}

	/**
	 * Tests whether two four-cornered polygons intersect, either by crossing edges or
	 * by one containing the other.
	 *
	 * @param polygon1 Polygon object
	 * @param polygon2 Polygon object
	 * @return boolean
	 */
	private boolean polygonsIntersect(Polygon polygon1, Polygon polygon2) {
		// Assumes exactly four points per polygon, as built in processLabel.
		boolean intersect = false;
		int[] polygon1X = polygon1.xpoints;
		int[] polygon1Y = polygon1.ypoints;
		int[] polygon2X = polygon2.xpoints;
		int[] polygon2Y = polygon2.ypoints;

		for (int i = 0; i < 4; i++) {
			int i2 = (i + 1) % 4;
			for (int j = 0; j < 4; j++) {
				int j2 = (j + 1) % 4;
				intersect =
					Line2D.linesIntersect(
						polygon1X[i],
						polygon1Y[i],
						polygon1X[i2],
						polygon1Y[i2],
						polygon2X[j],
						polygon2Y[j],
						polygon2X[j2],
						polygon2Y[j2]);
				if (intersect) {
					break;

				}
			}

			if (intersect) {
				break;
			}
		}

		if (!intersect) {
			// With no crossing edges, the polygons are either apart or one holds the other
			// entirely, so testing one corner of each is enough.
			if (polygon1.contains(polygon2X[0], polygon2Y[0]) || polygon2.contains(polygon1X[0], polygon1Y[0])) {
				intersect = true;

			}
		}

		return intersect;
	}

	/**
	 * Returns null when the text has no space or fewer than 20 characters. Otherwise it breaks at
	 * the spaces nearest to evenly spaced targets.
	 */
	private List wrapText(String str) {
		List lines = null;
		final int strLen = str.length();
		int spaceIdx = str.indexOf(' ');
		if (spaceIdx == -1 || strLen < 20) {
			// no spaces or only a few characters on the label -> return null (no
			// wrapping)
			return lines;
		} else {
			lines = new LinkedList();
			// Space positions are kept in an array that doubles when full.
			int []spaceIdcs = new int[5];
			int numSpaces = 0;
			while (spaceIdx != -1) {
				if (numSpaces >= spaceIdcs.length) {
					final int []newSpaceIdcs = new int[2 * spaceIdcs.length];
					System.arraycopy(spaceIdcs, 0, newSpaceIdcs, 0, spaceIdcs.length);
					spaceIdcs = newSpaceIdcs;
				}
				spaceIdcs[numSpaces++] = spaceIdx;
				spaceIdx = str.indexOf(' ', spaceIdx + 1);
			}
			int startPos = 0;
			// Target line length. For example, 45 characters give 46 / 3 = 15, so the targets are
			// 15 and 30.
			final int lineLen = (strLen + 1) / ((strLen / 20) + 1);
			int lineEnd = lineLen;

			int bestDiff = strLen;
			int bestStartPos = 0;
			for (int s = 0; s < numSpaces; ++s) {
				if (spaceIdcs[s] < lineEnd) {
					bestDiff = lineEnd - spaceIdcs[s];
				} else {
					// Picks whichever is closer to the target: this space, the first at or past
					// it, or the previous space, the last before it.
					final int bestIdx = spaceIdcs[s] - lineEnd < bestDiff ? s : s - 1;
					bestStartPos = spaceIdcs[bestIdx];
					lines.add(str.substring(startPos, bestStartPos));
					startPos = bestStartPos + 1;
					// the rest of the text goes on the last line
					if (lineEnd + lineLen > strLen) {
						break;
					}
					lineEnd += lineLen;
					bestDiff = strLen;
					// Goes on from the first space after the break for the next target, so a
					// space already used cannot be picked again.
					s = bestIdx;
				}
			}
			lines.add(str.substring(startPos));
			return lines;
		}
	}

	/**
	 * Returns null when the separator is absent. A single space before each separator is dropped
	 * and empty segments are kept, so "A \n\nB" gives "A", "", "B". Only the last line is trimmed.
	 */
	private List splitLines(String str, char codepoint) {
		List lines = null;
		int startPos = 0;
		// get the first line separator marker
		int lineSepIdx = str.indexOf(codepoint);
		if (lineSepIdx == -1) {
			// no separators, no splitting
			return lines;
		} else {
			// create a lines array
			lines = new LinkedList();
			String line = null;
			while (lineSepIdx != -1) {
				if (lineSepIdx == 0 ) {
					line = str.substring(startPos, lineSepIdx);
				}
				else if (str.charAt(lineSepIdx - 1) == ' ') {
					line = str.substring(startPos, lineSepIdx - 1);
				}
				else {
					line = str.substring(startPos, lineSepIdx);
				}
				lines.add(line);
				startPos = lineSepIdx + 1;
				lineSepIdx = str.indexOf(codepoint, startPos);
			}
			// add the last line
			lines.add(str.substring(startPos).trim());
			return lines;
		}
	}

	/**
	 * Always false, so no single-line label gets a TextLayout.
	 */
	private boolean needsTextLayout(Rendition rendition) {
		return false;
		
	}

	/**
	 * Captures the arguments of addToLabelQueue. The point is held by reference, not copied.
	 */
	private static final class PendingLabel {
		private final DoublePoint point;
		private final double angle;
		private final LabelInfo info;

		PendingLabel(DoublePoint point, double angle, LabelInfo info) {
			this.point = point;
			this.angle = angle;
			this.info = info;
		}

		DoublePoint getPoint() {
			return point;
		}

		double getAngle() {
			return angle;
		}

		LabelInfo getInfo() {
			return info;
		}

	}
}
