/*
 * Converts Rendition style objects to and from an XML form: a rendition element holding a style
 * child whose attributes carry fill, stroke, font and symbol settings. Nested renditions are
 * written as sibling pattern, symbol, marker and parallel elements, and style attributes refer to
 * them by "url(#id)". Writing starts at toXmlAsRendition, which gives one PatternCounters to the
 * recursive addStyleAttributes so that every id within one document is distinct. Reading starts at
 * createRendition(Element), which indexes the sibling elements by id in a map. readStyleAttributes
 * then resolves references on demand and replaces each map entry with the parsed object, so a
 * second reference to the same id reuses it. Style and NamedStyle wrappers are handled in both
 * directions.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.graphics.NamedRendition;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.MapXtremeRuntimeException;
import com.zalberio.xmlprot.XMLUtils;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class RenditionXml {

	/**
	 * Every member is static, so the private constructor only keeps the class from being
	 * instantiated.
	 */
	private RenditionXml()
	{

	}

	/**
	 * Create a new Rendition from an InputStream of xml data.
	 * @param inputStream The inputStream.
	 * @param encoding The encoding of the xml data (e.g. "UTF-8").
	 * @return A Rendition.
	 * @throws MapXtremeRuntimeException if any error occurs.
	 */
	public static final Rendition createRendition(InputStream inputStream, String encoding)
	{
		try {
			// An unsupported encoding name fails here. Failures from the Reader overload already
			// arrive as MapXtremeRuntimeException and are wrapped once more by this catch.
			return createRendition(new InputStreamReader(inputStream, encoding));
		}
		catch (Exception e) {
			throw new MapXtremeRuntimeException(e);
		}
	}

	/**
	 * Create a new Rendition from a String of xml data.
	 * @param xml The xml.
	 * @return A Rendition.
	 * @throws MapXtremeRuntimeException if any error occurs.
	 */
	public static final Rendition createRendition(String xml)
	{
		StringReader stringReader = new StringReader(xml);
		return createRendition(stringReader);
	}

	/**
	 * Create a new Rendition from a Reader of xml.
	 * @param reader The Reader.
	 * @return A Rendition.
	 * @throws MapXtremeRuntimeException if any error occurs.
	 */
	public static final Rendition createRendition(Reader reader)
	{
		try {
			SAXBuilder builder = XMLUtils.createSAXBuilder(false);
			// Only the root element is kept, and the Element overload accepts it only if it is
			// named Style, NamedStyle or rendition.
			Element xml = builder.build(reader).getRootElement();
			return createRendition(xml);
		}
		catch (Exception e) {
			throw new MapXtremeRuntimeException(e);
		}
	}


	/**
	 * Return an xml representation of this Rendition.
	 *
	 * The xml will be returned as a &lt;Style&gt; element and can therefore be added as a child to other xml elements that allow a Style child.
	 *
	 * @return Returns an xml <code>Element</code> of type <code>&lt;Style&gt;</code>, or <code>&lt;NamedStyle&gt;</code> depending on
	 * whether it's a named rendition or not.
	 */
	public static final Element toXmlAsStyle(Rendition rend)
	{
		if (rend == null) {
			throw new IllegalArgumentException("null rend found but not expected.");
		}
		if (rend instanceof NamedRendition) {
			NamedRendition namedRend = (NamedRendition) rend;
			// A named rendition without local changes is written as a reference to its name only.
			if (!namedRend.isDirty()) {
				// A named rendition with no local style info.
				return MapCommonElements.createNamedStyle(namedRend);
			}
			else {
				// With local changes, the fully resolved rendition is written as a plain Style, so
				// the output no longer names the original resource.
				rend = namedRend.getResolvedRendition();
			}
		}
		Element style = new Element("Style");
		Element rendition = toXmlAsRendition(rend);
		style.addContent(rendition);
		return style;
	}

	/**
	 * Return an xml representation of this Rendition.
	 *
	 * The xml will be returned as a &lt;rendition&gt; element and can therefore be added as a child to other xml elements that allow a rendition child.
	 *
	 * @return Returns an xml <code>Element</code> of type <code>&lt;rendition&gt;</code>.  Cannot return a <NamedRendition>.
	 */
	public static final Element toXmlAsRendition(Rendition rend)
	{
		if (rend == null) {
			throw new IllegalArgumentException("null rend found but not expected.");
		}
		if (rend instanceof NamedRendition) {
			throw new IllegalArgumentException("Cannot convert NamedRenditions to XML Renditions.");
		}
		Element rendition = new Element("rendition");

		Element style = new Element("style");
		rendition.addContent(style);

		// The counters are created fresh for each call, so ids restart at pat1, sym1, mark1 and
		// parallel1 in every document and stay unique within it.
		PatternCounters counters = new PatternCounters();

		// style receives the attributes, while rendition is the container that collects the
		// pattern, symbol, marker and parallel definitions they reference.
		addStyleAttributes(rend, style, rendition, counters);
		return rendition;
	}



	/**
	 * Return an xml representation of the given Rendition.
	 *
	 * The xml is written as a &lt;rendition&gt; element.
	 *
	 * @param rend The Rendition to convert
	 * @return Returns the <code>&lt;rendition&gt;</code> element as an xml String.  Cannot convert a <NamedRendition>.
	 */
	public static final String toXmlStringAsRendition(Rendition rend)
	{
		if (rend == null) {
			throw new IllegalArgumentException("null specified for rend but not expected.");
		}
		if (rend instanceof NamedRendition) {
			throw new IllegalArgumentException("Cannot convert NamedRenditions to XML Renditions.");
		}
		StringWriter writer = new StringWriter(1024);
		ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
		// The outputter is built with an empty indent and no newlines, so the element comes out as
		// one unbroken line.
		XMLOutputter xmlOut = new XMLOutputter("", false, "UTF-8");
		xmlOut.setOmitEncoding(false);
		try {
			xmlOut.output(toXmlAsRendition(rend), writer);
		}
		catch (IOException ioe) {
			throw new MapXtremeRuntimeException(ioe);
		}
		return writer.toString();
	}

	/**
	 * Return an xml representation of the given Rendition.
	 *
	 * The xml is written as a &lt;Style&gt; element.
	 *
	 * @return Returns the <code>&lt;Style&gt;</code>, or <code>&lt;NamedStyle&gt;</code> element as an xml String, depending on
	 * whether it's a named rendition or not.
	 */
	public static final String toXmlStringAsStyle(Rendition rend)
	{
		if (rend == null) {
			throw new IllegalArgumentException("NULL specified for rend but not expected.");
		}
		StringWriter writer = new StringWriter(1024);
		XMLOutputter xmlOut = new XMLOutputter("", false, "UTF-8");
		try {
			xmlOut.output(toXmlAsStyle(rend), writer);
		}
		catch (IOException ioe) {
			throw new MapXtremeRuntimeException(ioe);
		}
		return writer.toString();
	}


	/**
	 * Create a new Rendition from an xml Style, NamedStyle or rendition element.
	 * @param rendition The element.
	 * @return A Rendition.
	 */
	public static final Rendition createRendition(Element rendition)
	{
		if (rendition == null) {
			throw new IllegalArgumentException("NULL passed in for rendition but not allowed.");
		}

		String name = rendition.getName();
		if (name.equals("Style")) {
			// A Style is unwrapped to its first rendition child, and parsing continues from there
			// as for a bare rendition.
			rendition = rendition.getChild("rendition");
		}
		else if (name.equals("NamedStyle")) {
			try {
				return createNamedRendition(rendition);
			}
			catch (Exception e) {
				throw new MapXtremeRuntimeException(e);
			}
		}
		else if (!name.equals("rendition")) {
			throw new IllegalArgumentException("Found element: " + name + " when expecting Style, NamedStyle, or Rendition.");
		}
		RenditionImpl rend = new RenditionImpl();
		// Maps the id attribute to the element for every sibling of style, so every such sibling
		// must carry an id. A duplicate id keeps the later element. The reading helpers later
		// overwrite entries with parsed Rendition, Marker[] or ParallelLine[] values, which is why
		// the map is untyped.
		Map supplementaryChildren = new HashMap();
		Element style = null;
		for (Element child : (List<Element>)rendition.getChildren()) {
			// If several style children exist, the last one read is the one used.
			if (child.getName().equals("style")) {
				style = child;
			}
			else {
				String id = child.getAttribute("id").getValue();
				supplementaryChildren.put(id, child);
			}
		}

		try {
			readStyleAttributes(style, rend, supplementaryChildren);
		}
		catch (Exception e) {
			throw new MapXtremeRuntimeException(e);
		}
		return rend;
	}


	/**
	 * Reads a ResourceID child with ProviderURL, ResourcePath and ResourceName texts. When
	 * ResourcePath is absent, the two-argument constructor is used with just the URL and the name.
	 */
	private static final NamedRendition createNamedRendition(Element namedRendition) throws NamingException
	{
		Element resourceID = namedRendition.getChild("ResourceID");
		String rootContext = resourceID.getChildText("ProviderURL");
		String name = resourceID.getChildText("ResourcePath");
		String id = resourceID.getChildText("ResourceName");
		if (name != null) {
			return new NamedRendition(rootContext, name, id);
		}
		else {
			return new NamedRendition(rootContext, id);
		}
	}


	/**
	 * Writes every non-null value of rend as an attribute or child of style. Values that are
	 * themselves renditions become definitions appended to rendition and are referenced by url.
	 * This method is also called for symbol and path elements, so those carry the same attribute
	 * set, and the recursion shares counters with the top-level call.
	 */
	private static final void addStyleAttributes(Rendition rend, Element style, Element rendition, PatternCounters counters)
	{
		Object o;
		if ((o = rend.getValue(Rendition.FILL)) != null) {
			String fill = null;
			if (o instanceof Color) {
				fill = toHexColor((Color)o);
			}
			else if (o instanceof Rendition) {
				// For example, the first nested fill in a document yields "url(#pat1)", and its
				// symbol is written as sym1.
				fill = "url(" + addPattern((Rendition)o, rendition, counters) + ")";
			}
			style.addAttribute("fill", fill);
		}
		if ((o = rend.getValue(Rendition.FILL_OPACITY)) != null) {
			style.addAttribute("fill-opacity", o.toString());
		}
		if ((o = rend.getValue(Rendition.STROKE)) != null) {
			String stroke = null;
			if (o instanceof Color) {
				stroke = toHexColor((Color)o);
			}
			else if (o instanceof Rendition) {
				stroke = "url(" + addPattern((Rendition)o, rendition, counters) + ")";
			}
			style.addAttribute("stroke", stroke);
		}
		if ((o = rend.getValue(Rendition.STROKE_OPACITY)) != null) {
			style.addAttribute("stroke-opacity", o.toString());
		}
		// Numbers are written with toString, so a Float width of 2 becomes "2.0".
		if ((o = rend.getValue(Rendition.STROKE_WIDTH)) != null) {
			style.addAttribute("stroke-width", o.toString());
		}
		if ((o = rend.getValue(Rendition.STROKE_LINEJOIN)) != null) {
			String lineJoin = null;
			if (o == Rendition.LineJoin.BEVEL) {
				lineJoin = "bevel";
			}
			else if (o == Rendition.LineJoin.MITER) {
				lineJoin = "miter";
			}
			else if (o == Rendition.LineJoin.ROUND) {
				lineJoin = "round";
			}
			style.addAttribute("stroke-linejoin", lineJoin);
		}
		if ((o = rend.getValue(Rendition.STROKE_LINECAP)) != null) {
			String lineCap = null;
			if (o == Rendition.LineCap.BUTT) {
				lineCap = "butt";
			}
			else if (o == Rendition.LineCap.SQUARE) {
				lineCap = "square";
			}
			else if (o == Rendition.LineCap.ROUND) {
				lineCap = "round";
			}
			style.addAttribute("stroke-linecap", lineCap);
		}
		if ((o = rend.getValue(Rendition.STROKE_MITERLIMIT)) != null) {
			style.addAttribute("stroke-miterlimit", o.toString());
		}
		if ((o = rend.getValue(Rendition.STROKE_DASHOFFSET)) != null) {
			style.addAttribute("stroke-dashoffset", o.toString());
		}
		if ((o = rend.getValue(Rendition.STROKE_DASHARRAY)) != null) {
			// DASHARRAY_NONE is recognized by identity, not by content. Each value is followed by
			// a space, so {4, 2} becomes "4.0 2.0 ", and the reader's tokenizer ignores the
			// trailing space.
			if (o != Rendition.DASHARRAY_NONE) {
				StringBuffer sb = new StringBuffer();
				float[] array = (float[])o;
				for (float element : array) {
					sb.append(element);
					sb.append(' ');
				}
				style.addAttribute("stroke-dasharray", sb.toString());
			}
			else {
				style.addAttribute("stroke-dasharray", "none");
			}
		}
		if ((o = rend.getValue(Rendition.STROKE_MARKERARRAY)) != null) {
			if (o == Rendition.MARKERARRAY_NONE) {
				style.addAttribute("marker-continuous", "none");
			}
			else {
				// All markers of the array go into one marker element, whose id is then referenced
				// from this attribute.
				style.addAttribute("marker-continuous", "url(" + addMarkers((Rendition.Marker[])o, rendition, counters) + ")");
			}
		}
		if ((o = rend.getValue(Rendition.STROKE_PARALLELARRAY)) != null) {
			if (o == Rendition.PARALLELARRAY_NONE) {
				style.addAttribute("parallel-line", "none");
			}
			else {
				style.addAttribute("parallel-line", "url(" + addParallelLines((Rendition.ParallelLine[])o, rendition, counters) + ")");
			}
		}
		// The font family is kept because the symbol-character check below depends on it.
		String fontName = null;
		if ((fontName = (String)rend.getValue(Rendition.FONT_FAMILY)) != null) {
			style.addAttribute("font-family", fontName);
		}
		if ((o = rend.getValue(Rendition.FONT_WEIGHT)) != null) {
			style.addAttribute("font-weight", o.toString());
		}
		Distance fontSize = null;
		if ((fontSize = rend.getDistance(Rendition.FONT_SIZE)) != null) {
			// The size is taken through getDistance, not getValue, so that formatDistance can
			// append the unit.
			style.addAttribute("font-size", formatDistance(fontSize));
		}
		if ((o = rend.getValue(Rendition.FONT_STYLE)) != null) {
			// Any style other than ITALIC is written as normal.
			style.addAttribute("font-style", (o == Rendition.FontStyle.ITALIC) ? "italic" : "normal");
		}
		if ((o = rend.getValue(Rendition.TEXT_DECORATIONS)) != null) {
			// Only the value 1 is written as underline; every other number is written as "none".
			style.addAttribute("text-decoration", ((Number)o).intValue() == 1 ? "underline" : "none");
		}
		if ((o = rend.getValue(Rendition.FILTER_EFFECTS)) != null) {
			String fontMode = null;
			if (o == Rendition.FilterEffects.NONE) {
				fontMode = "none";
			}
			else if (o == Rendition.FilterEffects.BOX) {
				fontMode = "box";
			}
			else if (o == Rendition.FilterEffects.HALO) {
				fontMode = "halo";
			}
			else if (o == Rendition.FilterEffects.OUTLINE) {
				fontMode = "outline";
			}
			style.addAttribute("filter", fontMode);
		}
		if ((o = rend.getValue(Rendition.SYMBOL_MODE)) != null) {
			String mode = null;
			if (o == Rendition.SymbolMode.NONE) {
				mode = "none";
			}
			else if (o == Rendition.SymbolMode.FONT) {
				mode = "font";
			}
			else if (o == Rendition.SymbolMode.IMAGE) {
				mode = "image";
			}
			else if (o == Rendition.SymbolMode.SHAPE) {
				mode = "shape";
			}
			style.addAttribute("symbol-mode", mode);
		}
		if ((o = rend.getValue(Rendition.SYMBOL_TRANSFORM)) != null) {
			StringBuffer matrix = new StringBuffer();
			// getMatrix fills the array in the order m00 m10 m01 m11 m02 m12. The identity
			// transform therefore becomes "matrix(1.0 0.0 0.0 1.0 0.0 0.0 )", the same order the
			// AffineTransform(double[]) constructor reads back.
			AffineTransform at = (AffineTransform)o;
			double[] m = new double[6];
			at.getMatrix(m);
			matrix.append("matrix(");
			for (double element: m) {
				matrix.append(element);
				matrix.append(' ');
			}
			matrix.append(')');
			style.addAttribute("transform", matrix.toString());
		}
		if ((o = rend.getValue(Rendition.SYMBOL_OPACITY)) != null) {
			style.addAttribute("symbol-opacity", o.toString());
		}
		if ((o = rend.getValue(Rendition.SYMBOL_FOREGROUND)) != null) {
			String fill = null;
			if (o instanceof Color) {
				fill = toHexColor((Color)o);
			}
			else if (o instanceof Rendition) {
				fill = "url(" + addPattern((Rendition)o, rendition, counters) + ")";
			}
			style.addAttribute("symbol-foreground", fill);
		}
		if ((o = rend.getValue(Rendition.SYMBOL_BACKGROUND)) != null) {
			String fill = null;
			if (o instanceof Color) {
				fill = toHexColor((Color)o);
			}
			else if (o instanceof Rendition) {
				fill = "url(" + addPattern((Rendition)o, rendition, counters) + ")";
			}
			style.addAttribute("symbol-background", fill);
		}
		if ((o = rend.getValue(Rendition.SYMBOL_URL)) != null) {
			// The image URL is not an attribute: it becomes an image child of style carrying an
			// href.
			Element image = new Element("image");
			style.addContent(image);
			image.addAttribute("href", (String)o);
		}
		String symbolString;
		if ((symbolString = (String)rend.getValue(Rendition.SYMBOL_STRING)) != null) {
			if (symbolString.length() == 1) {
				char c = symbolString.charAt(0);
				// Character 0x1f is only allowed in these fonts and is written as a newline.
				if ((int)c == 0x1f) {
					// The check needs the font family, so FONT_FAMILY must be set whenever the
					// symbol is the single character 0x1f.
					if (fontName == null) {
						throw new IllegalArgumentException("SYMBOL_FONT not set.");
					}
					String lowerFontName = fontName.toLowerCase();
					// The comparison ignores case because the name is lowercased first. For any
					// other font, the character is rejected outright rather than written.
					if (lowerFontName.equals("sansserif") || lowerFontName.equals("mapinfo 3.0 compatible")) {
						symbolString = "\n";
					}
					else {
						throw new IllegalArgumentException("Illegal character in SYMBOL_FONT " + fontName + ":" + Integer.toHexString((int)c));
					}
				}
			}
			// The symbol string becomes the text content of a text child of style.
			Element text = new Element("text");
			style.addContent(text);
			text.setText(symbolString);
		}
		if ((o = rend.getValue(Rendition.SYMBOL_SHAPE)) != null) {
			Element path = new Element("path");
			style.addContent(path);
			Rendition.SymbolShape symbolShape = (Rendition.SymbolShape)o;
			// The shape's own rendition is written onto the path element, and any nested
			// definitions it needs are appended to the shared rendition container.
			addStyleAttributes(symbolShape.getRendition(), path, rendition, counters);
			Shape shape = symbolShape.getShape();
			// Passing a flatness of 1.0 replaces curves with line segments, so only move, line and
			// close segments occur. A curved shape therefore reads back as a polyline, not as its
			// original curves.
			PathIterator iter = shape.getPathIterator(null, 1.0);
			double[] coords = new double[6];
			StringBuffer pathDef = new StringBuffer();
			while (!iter.isDone()) {
				int segType = iter.currentSegment(coords);
				switch (segType) {
				case PathIterator.SEG_CLOSE:
					pathDef.append("Z ");
					break;
				case PathIterator.SEG_LINETO:
					pathDef.append("L ");
					break;
				case PathIterator.SEG_MOVETO:
					pathDef.append("M ");
					break;
				default:
					break;
				}
				// Close carries no coordinates. A unit square, for example, becomes "M 0.0 0.0 L
				// 1.0 0.0 L 1.0 1.0 L 0.0 1.0 Z ".
				if (segType != PathIterator.SEG_CLOSE) {
					pathDef.append(coords[0]);
					pathDef.append(' ');
					pathDef.append(coords[1]);
					pathDef.append(' ');
				}
				iter.next();
			}
			path.addAttribute("d", pathDef.toString());
		}
	}

	/**
	 * This is the inverse of addStyleAttributes: it sets only the keys whose attributes are
	 * present, resolves url references through children, and recurses for path elements. Malformed
	 * numbers throw and are wrapped by the caller.
	 */
	private static final void readStyleAttributes(Element style, Rendition rendition, Map children) throws Exception
	{
		Attribute attr = null;
		if ((attr = style.getAttribute("fill")) != null) {
			// Only fill is trimmed before parsing; the other paint values are used as written.
			String fill = attr.getValue().trim();
			rendition.setValue(Rendition.FILL, parsePaint(fill, children));
		}
		if ((attr = style.getAttribute("fill-opacity")) != null) {
			rendition.setValue(Rendition.FILL_OPACITY, new Float(attr.getValue()));
		}
		if ((attr = style.getAttribute("stroke")) != null) {
			String stroke = attr.getValue();
			rendition.setValue(Rendition.STROKE, parsePaint(stroke, children));
		}
		if ((attr = style.getAttribute("stroke-opacity")) != null) {
			rendition.setValue(Rendition.STROKE_OPACITY, new Float(attr.getValue()));
		}
		if ((attr = style.getAttribute("stroke-width")) != null) {
			rendition.setValue(Rendition.STROKE_WIDTH, new Float(attr.getValue()));
		}
		if ((attr = style.getAttribute("stroke-linejoin")) != null) {
			String strokeLineJoin = attr.getValue();
			Rendition.LineJoin lineJoin = null;
			// An unrecognized join name stores null under STROKE_LINEJOIN; the cap, filter and
			// symbol-mode lookups below behave the same way.
			if (strokeLineJoin.equals("bevel")) {
				lineJoin = Rendition.LineJoin.BEVEL;
			}
			else if (strokeLineJoin.equals("miter")) {
				lineJoin = Rendition.LineJoin.MITER;
			}
			else if (strokeLineJoin.equals("round")) {
				lineJoin = Rendition.LineJoin.ROUND;
			}
			rendition.setValue(Rendition.STROKE_LINEJOIN, lineJoin);
		}
		if ((attr = style.getAttribute("stroke-linecap")) != null) {
			String strokeLineCap = attr.getValue();
			Rendition.LineCap lineCap = null;
			if (strokeLineCap.equals("butt")) {
				lineCap = Rendition.LineCap.BUTT;
			}
			else if (strokeLineCap.equals("square")) {
				lineCap = Rendition.LineCap.SQUARE;
			}
			else if (strokeLineCap.equals("round")) {
				lineCap = Rendition.LineCap.ROUND;
			}
			rendition.setValue(Rendition.STROKE_LINECAP, lineCap);
		}
		if ((attr = style.getAttribute("stroke-miterlimit")) != null) {
			rendition.setValue(Rendition.STROKE_MITERLIMIT, new Float(attr.getValue()));
		}
		if ((attr = style.getAttribute("stroke-dashoffset")) != null) {
			rendition.setValue(Rendition.STROKE_DASHOFFSET, new Float(attr.getValue()));
		}
		if ((attr = style.getAttribute("stroke-dasharray")) != null) {
			float[] dashes = null;
			if (!attr.getValue().equals("none")) {
				// Values are split on spaces. The pair "1 0", a dash of 1 with a gap of 0, is
				// folded into DASHARRAY_NONE, while "4 2" stays as {4.0, 2.0}.
				StringTokenizer st = new StringTokenizer(attr.getValue(), " ");
				int n = st.countTokens();
				dashes = new float[n];
				for (int i = 0; i < n; ++i) {
					dashes[i] = Float.parseFloat(st.nextToken());
				}
				if ((n == 2) && (dashes[0] == 1) && (dashes[1] == 0)) {
					dashes = Rendition.DASHARRAY_NONE;
				}
			}
			else {
				dashes = Rendition.DASHARRAY_NONE;
			}
			rendition.setValue(Rendition.STROKE_DASHARRAY, dashes);
		}
		if ((attr = style.getAttribute("marker-continuous")) != null) {
			String markerUrl = attr.getValue();
			if (markerUrl.equals("none")) {
				rendition.setValue(Rendition.STROKE_MARKERARRAY, Rendition.MARKERARRAY_NONE);
			}
			else {
				// The reference is stripped to its bare id, and the parsed array is cached in
				// children for reuse.
				rendition.setValue(Rendition.STROKE_MARKERARRAY, parseMarkers(extractUrlReference(markerUrl), children));
			}
		}
		if ((attr = style.getAttribute("parallel-line")) != null) {
			String parallelUrl = attr.getValue();
			if (parallelUrl.equals("none")) {
				rendition.setValue(Rendition.STROKE_PARALLELARRAY, Rendition.PARALLELARRAY_NONE);
			}
			else {
				rendition.setValue(Rendition.STROKE_PARALLELARRAY, parseParallelLines(extractUrlReference(parallelUrl), children));
			}
		}
		// Attributes are all read before child elements, so the font family is known when a text
		// child is handled, whatever the attribute order.
		String fontName = null;
		if ((attr = style.getAttribute("font-family")) != null) {
			fontName = attr.getValue();
			rendition.setValue(Rendition.FONT_FAMILY, fontName);
		}
		if ((attr = style.getAttribute("font-weight")) != null) {
			float fontWeight = 0;
			String fontWeightString = attr.getValue();
			fontWeight = Float.valueOf(fontWeightString).floatValue();
			rendition.setValue(Rendition.FONT_WEIGHT, new Float(fontWeight));
		}
		if ((attr = style.getAttribute("font-size")) != null) {
			Distance fontSize = parseDistance(attr.getValue());
			rendition.setValue(Rendition.FONT_SIZE, fontSize);
		}
		if ((attr = style.getAttribute("font-style")) != null) {
			String fontStyleString = attr.getValue();
			// Anything other than "italic" is read as NORMAL.
			rendition.setValue(Rendition.FONT_STYLE, fontStyleString.equals("italic") ? Rendition.FontStyle.ITALIC : Rendition.FontStyle.NORMAL);
		}
		if ((attr = style.getAttribute("text-decoration")) != null) {
			boolean underline = attr.getValue().equals("underline");
			// The decoration is stored as Integer 1 for underline and 0 for anything else,
			// matching the writer's test for 1.
			rendition.setValue(Rendition.TEXT_DECORATIONS, new Integer(underline ? 1 : 0));
		}
		if ((attr = style.getAttribute("filter")) != null) {
			Rendition.FilterEffects fontMode = null;
			String filterType = attr.getValue();
			if (filterType.equals("none")) {
				fontMode = Rendition.FilterEffects.NONE;
			}
			else if (filterType.equals("box")) {
				fontMode = Rendition.FilterEffects.BOX;
			}
			else if (filterType.equals("halo")) {
				fontMode = Rendition.FilterEffects.HALO;
			}
			else if (filterType.equals("outline")) {
				fontMode = Rendition.FilterEffects.OUTLINE;
			}
			rendition.setValue(Rendition.FILTER_EFFECTS, fontMode);
		}
		if ((attr = style.getAttribute("symbol-mode")) != null) {
			Rendition.SymbolMode symbolMode = null;
			String symbolModeString = attr.getValue();
			if (symbolModeString.equals("none")) {
				symbolMode = Rendition.SymbolMode.NONE;
			}
			else if (symbolModeString.equals("font")) {
				symbolMode = Rendition.SymbolMode.FONT;
			}
			else if (symbolModeString.equals("image")) {
				symbolMode = Rendition.SymbolMode.IMAGE;
			}
			else if (symbolModeString.equals("shape")) {
				symbolMode = Rendition.SymbolMode.SHAPE;
			}
			rendition.setValue(Rendition.SYMBOL_MODE, symbolMode);
		}
		if ((attr = style.getAttribute("transform")) != null) {
			String matrix = attr.getValue();
			int start = matrix.indexOf('(');
			int end = matrix.lastIndexOf(')');
			// The code takes the text between the first '(' and the last ')' and expects exactly
			// six space-separated numbers in getMatrix order. With fewer than six, the tokenizer
			// throws.
			matrix = matrix.substring(start + 1, end);
			StringTokenizer st = new StringTokenizer(matrix, " ");
			double[] m = new double[6];
			for (int i = 0; i < 6; ++i) {
				m[i] = Double.parseDouble(st.nextToken());
			}
			rendition.setValue(Rendition.SYMBOL_TRANSFORM, new AffineTransform(m));
		}
		if ((attr = style.getAttribute("symbol-opacity")) != null) {
			rendition.setValue(Rendition.SYMBOL_OPACITY, new Float(attr.getValue()));
		}
		if ((attr = style.getAttribute("symbol-foreground")) != null) {
			String symbolFill = attr.getValue();
			rendition.setValue(Rendition.SYMBOL_FOREGROUND, parsePaint(symbolFill, children));
		}
		if ((attr = style.getAttribute("symbol-background")) != null) {
			String symbolFill = attr.getValue();
			rendition.setValue(Rendition.SYMBOL_BACKGROUND, parsePaint(symbolFill, children));
		}
		// Child elements are applied in document order, so a later child of the same kind
		// overwrites an earlier one.
		List<Element> childElements = style.getChildren();
		for (Element child: childElements) {
			String childName = child.getName();
			if (childName.equals("image")) {
				String imageHref = child.getAttribute("href").getValue();
				rendition.setValue(Rendition.SYMBOL_URL, imageHref);
			}
			else if (childName.equals("text")) {
				String symbolText = child.getText();
				// A single newline in these fonts stands for character 0x1f.
				if ((symbolText.length() == 1) && (symbolText.charAt(0) == '\n')) {
					// Unlike the writer, an unmatched or missing font raises no error here; the
					// newline is simply kept as the symbol text.
					if (fontName != null) {
						if (fontName.equalsIgnoreCase("sansserif") || fontName.equalsIgnoreCase("mapinfo 3.0 compatible")) {
							symbolText = String.valueOf((char)0x1f);
						}
					}
				}
				rendition.setValue(Rendition.SYMBOL_STRING, symbolText);
			}
			else if (childName.equals("path")) {
				// The path's own attributes are read into a separate rendition, using the same
				// children map so that shared definitions are reused.
				RenditionImpl shapeRendition = new RenditionImpl();
				readStyleAttributes(child, shapeRendition, children);
				// Each command token is followed by two numbers except "Z". Any command other than
				// "M" is treated as a line-to. Coordinates are read as float, so doubles written
				// by the writer are narrowed.
				StringTokenizer st = new StringTokenizer(child.getAttributeValue("d"), " ");
				GeneralPath path = new GeneralPath();
				while (st.hasMoreTokens()) {
					String command = st.nextToken();
					if (command.equals("Z")) {
						path.closePath();
						continue;
					}
					float x = Float.parseFloat(st.nextToken());
					float y = Float.parseFloat(st.nextToken());
					if (command.equals("M")) {
						path.moveTo(x, y);
					}
					else {
						path.lineTo(x, y);
					}
				}
				rendition.setValue(Rendition.SYMBOL_SHAPE, new Rendition.SymbolShape(path, shapeRendition));
			}
		}
	}


	/**
	 * Holds the next number for each id prefix, starting at 1. It is shared through the whole
	 * recursion of one toXmlAsRendition call, so nested definitions never receive the same id.
	 */
	private static class PatternCounters {
		public int m_patternNumber;
		public int m_markerNumber;
		public int m_symbolNumber;
		public int m_parallelNumber;

		public PatternCounters()
		{
			m_patternNumber = 1;
			m_markerNumber = 1;
			m_symbolNumber = 1;
			m_parallelNumber = 1;
		}
	}

	private static final String addPattern(Rendition rend, Element rendition, PatternCounters counters)
	{
		Element pattern = new Element("pattern");

		// The pattern number is taken before addSymbol runs, but the pattern is appended after it.
		// The symbol therefore appears first in the document, for example symbol sym1 followed by
		// pattern pat1 containing a use with href "#sym1".
		String id = "pat" + counters.m_patternNumber++;
		pattern.addAttribute("id", id);

		Element use = new Element("use");
		pattern.addContent(use);
		use.addAttribute("href", addSymbol(rend, rendition, counters));

		rendition.addContent(pattern);

		return "#" + id;
	}

	/**
	 * Wraps a nested rendition in a symbol element and returns "#" plus its id. The symbol is
	 * appended before its attributes are written, so any definitions created by the recursion come
	 * after it.
	 */
	private static final String addSymbol(Rendition rend, Element rendition, PatternCounters counters)
	{
		Element symbol = new Element("symbol");
		rendition.addContent(symbol);

		String id = "sym" + counters.m_symbolNumber++;
		symbol.addAttribute("id", id);

		addStyleAttributes(rend, symbol, rendition, counters);

		return "#" + id;
	}

	private static final String addParallelLines(Rendition.ParallelLine[] parallelLines, Element rendition, PatternCounters counters)
	{
		Element parallel = new Element("parallel");
		rendition.addContent(parallel);

		String id = "parallel" + counters.m_parallelNumber++;
		parallel.addAttribute("id", id);

		// Each line gets its own new symbol, even when two lines share an equal rendition, and the
		// offset is stored beside the href on the use element.
		for (Rendition.ParallelLine line: parallelLines) {
			Rendition symbolRendition = line.getRendition();
			float offset = line.getOffset();
			Element use = new Element("use");
			parallel.addContent(use);
			use.addAttribute("href", addSymbol(symbolRendition, rendition, counters));
			use.addAttribute("offset", String.valueOf(offset));
		}

		return "#" + id;
	}

	private static final String addMarkers(Rendition.Marker[] markers, Element rendition, PatternCounters counters)
	{
		Element marker = new Element("marker");
		rendition.addContent(marker);

		String id = "mark" + counters.m_markerNumber++;
		marker.addAttribute("id", id);

		// As with parallel lines, each marker's rendition becomes a new symbol referenced from its
		// own use child.
		for (Rendition.Marker Marker: markers) {
			Rendition symbol = Marker.getRendition();
			Element use = new Element("use");
			marker.addContent(use);
			use.addAttribute("href", addSymbol(symbol, rendition, counters));
		}

		return "#" + id;
	}

	/**
	 * The map entry is either the raw marker element or an array cached by an earlier call. The
	 * first call parses each use child's href, minus its leading '#', into a rendition and stores
	 * the result under the same id, so later references return the same array.
	 */
	private static final Rendition.Marker[] parseMarkers(String id, Map children) throws Exception {
		Object o = null;
		Rendition.Marker[] markers = null;
		if (!((o = children.get(id)) instanceof Rendition.Marker[])) {
			Element marker = (Element)o;
			ArrayList markerList = new ArrayList(2);
			List<Element> markerElements = marker.getChildren();
			for (Element child: markerElements) {
				String symbolID = child.getAttribute("href").getValue().substring(1);
				Rendition rend = resolveRendition(symbolID, children);
				markerList.add(new Rendition.Marker(rend));
			}
			markers = (Rendition.Marker[])markerList.toArray(new Rendition.Marker[markerList.size()]);
			children.put(id, markers);
		}
		else {
			markers = (Rendition.Marker[])o;
		}
		return markers;
	}

	private static final Rendition.ParallelLine[] parseParallelLines(String id, Map children) throws Exception
	{
		Object o = null;
		Rendition.ParallelLine[] lines = null;
		if (!((o = children.get(id)) instanceof Rendition.ParallelLine[])) {
			Element parallelLine = (Element)o;
			ArrayList lineList = new ArrayList(2);
			List<Element> lineElements = parallelLine.getChildren();
			for (Element child: lineElements) {
				// getFloatValue throws if the offset attribute is not a number; the exception
				// travels up to the wrapping catch in createRendition.
				float offset = child.getAttribute("offset").getFloatValue();
				String symbolID = child.getAttribute("href").getValue().substring(1);
				Rendition rend = resolveRendition(symbolID, children);
				lineList.add(new Rendition.ParallelLine(offset, rend));
			}
			lines = (Rendition.ParallelLine[])lineList.toArray(new Rendition.ParallelLine[lineList.size()]);
			children.put(id, lines);
		}
		else {
			lines = (Rendition.ParallelLine[])o;
		}
		return lines;
	}

	/**
	 * Parses a symbol element into a new RenditionImpl on first use and replaces the map entry
	 * with it, so every later reference to that id shares one Rendition instance.
	 */
	private static final Rendition resolveRendition(String id, Map children) throws Exception
	{
		Object o = null;
		Rendition rend = null;
		if ((o = children.get(id)) instanceof Rendition) {
			rend = (Rendition)o;
		}
		else {
			Element symbol = (Element)o;
			rend = new RenditionImpl();
			readStyleAttributes(symbol, rend, children);
			children.put(id, rend);
		}

		return rend;
	}

	/**
	 * The id names a pattern. Its first child is a use element whose href leads to the symbol that
	 * holds the rendition. The resolved rendition is also cached under the pattern id.
	 */
	private static final Rendition resolveUrlRendition(String id, Map children) throws Exception
	{
		Object o = null;
		Rendition rend = null;
		if ((o = children.get(id)) instanceof Rendition) {
			rend = (Rendition)o;
		}
		else {
			Element urlSymbol = (Element)o;
			String symbolID = ((Element)urlSymbol.getChildren().get(0)).getAttribute("href").getValue().substring(1);
			rend = resolveRendition(symbolID, children);
			children.put(id, rend);
		}
		return rend;
	}


	/**
	 * Expects "#RRGGBB" and reads characters 1-2, 3-4 and 5-6 as hex, so "#FF8000" gives red 255,
	 * green 128, blue 0. Shorter strings or colour names throw.
	 */
	private static final Color parseColorWithAlpha(String color, int alpha)
	{
		int r = clampColorComponent(Integer.parseInt(color.substring(1,3), 16));
		int g = clampColorComponent(Integer.parseInt(color.substring(3,5), 16));
		int b = clampColorComponent(Integer.parseInt(color.substring(5,7), 16));
		return new Color(r, g, b, alpha);
	}


	private static final Color parseColor(String color)
	{
		// Alpha is fixed at 255 because opacity travels in its own attributes, and toHexColor
		// writes no alpha either.
		return parseColorWithAlpha(color, 255);
	}


	private static final int clampColorComponent(int v)
	{
		if (v < 0) {
			v = 0;
		}
		else if (v > 255) {
			v = 255;
		}
		return v;
	}


	private static final Object parsePaint(String paint, Map children) throws Exception
	{
		Object fill = null;
		// Any value starting with "url" is treated as a pattern reference; anything else must be a
		// hex colour.
		if (paint.startsWith("url")) {
			String id = extractUrlReference(paint);
			Rendition rend = resolveUrlRendition(id, children);
			fill = rend;
		}
		else {
			fill = parseColor(paint);
		}
		return fill;
	}


	private static final String extractUrlReference(String paint)
	{
		int start = paint.indexOf('(');
		int end = paint.lastIndexOf(')');
		// The offset of 2 skips both '(' and '#', so "url(#pat1)" yields "pat1". This relies on
		// '#' immediately following '('.
		return paint.substring(start + 2, end);
	}


	/**
	 * Each component is padded to two uppercase hex digits, so Color(255, 8, 0) becomes "#FF0800".
	 * The alpha channel is dropped.
	 */
	private static final String toHexColor(Color c)
	{
		StringBuffer color = new StringBuffer(7);
		color.append('#');
		String r = Integer.toHexString(c.getRed()).toUpperCase();
		if (r.length() < 2) {
			color.append('0');
		}
		color.append(r);
		String g = Integer.toHexString(c.getGreen()).toUpperCase();
		if (g.length() < 2) {
			color.append('0');
		}
		color.append(g);
		String b = Integer.toHexString(c.getBlue()).toUpperCase();
		if (b.length() < 2) {
			color.append('0');
		}
		color.append(b);
		return color.toString();
	}

	private static final String formatDistance(Distance distance)
	{
		String dist = String.valueOf(distance.getScalarValue());
		LinearUnit units = distance.getLinearUnit();
		// Points are written without a suffix, so 12 points becomes "12.0". Any other unit appends
		// its abbreviation.
		if (units != LinearUnit.point) {
			dist += units.getAbbreviation();
		}
		return dist;
	}

	private static final Distance parseDistance(String distance)
	{
		int unitStart = distance.length() - 1;
		// The loop scans backwards to the last digit, and everything after it is the unit. For
		// "12.0", unitStart ends at 4, equal to the length, so the unit is point. For "3.5mm", it
		// ends at 3, and the unit is built from "mm" with a value of 3.5.
		while ((unitStart >= 0) && (!(Character.isDigit(distance.charAt(unitStart))))) {
			--unitStart;
		}
		++unitStart;
		LinearUnit unit = null;
		if (unitStart == distance.length()) {
			unit = LinearUnit.point;
		}
		else {
			unit = new LinearUnit(distance.substring(unitStart));
		}
		return new Distance(Double.parseDouble(distance.substring(0, unitStart)), unit);
	}
}
