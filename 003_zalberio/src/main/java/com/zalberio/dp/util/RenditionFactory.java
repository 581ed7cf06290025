package com.zalberio.dp.util;

import com.zalberio.dp.RenditionType;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.FileUtilities;
import com.zalberio.util.UnavailableResourceException;
import com.zalberio.util.TokenReader;
import com.zalberio.xmlprot.composer.RenditionXml;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Utility methods for creating Renditions.
 */

public final class RenditionFactory
{
	private final static HashMap m_cache = new HashMap();

	/**
	 * Creates a Rendition from the text of a rendition column: MapBasic clauses (mapbasic), an
	 * XML rendition (mapxtreme), or either one told apart by a leading '&lt;' (determine).
	 *
	 * @return the rendition; null for a null or blank text or the type none
	 */
	public static Rendition createRenditionFromString(String text, RenditionType type)
	throws Exception
	{
		if (text == null || text.trim().length() == 0 || type == null || RenditionType.none.equals(type))
		{
			return null;
		}
		text = text.trim();
		boolean xml = RenditionType.mapxtreme.equals(type)
			|| (RenditionType.determine.equals(type) && text.startsWith("<"));
		return xml ? RenditionXml.createRendition(text) : createFromMapBasic(text);
	}

	/**
	 * Convenience method to create a Rendition object from a series of MapBasic formatted MapBasic tokens.
	 */
	public static Rendition createFromMapBasic(String mbrendition)
	throws Exception
	{
		// The reader is created here and never closed, matching the overload that leaves closing
		// to the caller.
		return createFromMapBasic(new TokenReader(mbrendition));
	}

	/**
	 * Method to create an AWT Rendition object from a series of MapBasic formatted MapBasic tokens.
	 * Does <b>not</b> close the reader.
	 */
	public static Rendition createFromMapBasic(TokenReader reader)
	throws Exception
	{
		Rendition awtPen = null;
		Rendition awtFont = null;
		Rendition awtBrush = null;
		Rendition awtSymbol = null;
		// Reads style clauses in any order until an unknown token; a repeated clause replaces the
		// earlier one of the same kind.
		while(true)
		{
			if(reader.looktok("pen"))
			{

				//Read in the pen style
				reader.gettok();
				reader.matchtok(TokenReader.TOK_LEFTPAREN);
				float width = (float)reader.matchnum();
				// Widths below 11 pass through; 11 and larger values are mapped with (w-10)/10, e.g.
				// 35 becomes 2.5.
				if(width >= 11)
				{
					//widths of 11 and above are rescaled
					width = (width-10)/10;
				}
				reader.matchtok(TokenReader.TOK_COMMA);
				int pattern = (int)reader.matchnum();
				reader.matchtok(TokenReader.TOK_COMMA);
				Color foreground = new Color((int)reader.matchnum());
				reader.matchtok(TokenReader.TOK_RIGHTPAREN);

				awtPen = createPenRendition(pattern, width, foreground);
			}
			else if(reader.looktok("brush"))
			{
				//Read in the brush style
				reader.gettok();
				reader.matchtok(TokenReader.TOK_LEFTPAREN);
				int pattern = (int)reader.matchnum();
				reader.matchtok(TokenReader.TOK_COMMA);
				Color foreground = new Color((int)reader.matchnum());
				Color background = null;
				if(reader.looktok(TokenReader.TOK_COMMA))
				{
					reader.gettok();
					background = new Color((int)reader.matchnum());
				}
				reader.matchtok(TokenReader.TOK_RIGHTPAREN);

				awtBrush = createBrushRendition(pattern, background == null, foreground, background);
			}
			else if(reader.looktok("font"))
			{
				//Read in the font style
				reader.gettok();
				reader.matchtok(TokenReader.TOK_LEFTPAREN);
				String type = reader.matchstring();
				reader.matchtok(TokenReader.TOK_COMMA);
				int sty = (int)reader.matchnum();
				reader.matchtok(TokenReader.TOK_COMMA);
				int pts = (int)reader.matchnum();
				reader.matchtok(TokenReader.TOK_COMMA);
				Color foreground = new Color((int)reader.matchnum());
				Color background = null;
				if(reader.looktok(TokenReader.TOK_COMMA))
				{
					reader.gettok();
					background = new Color((int)reader.matchnum());
				}
				reader.matchtok(TokenReader.TOK_RIGHTPAREN);

				awtFont = createFontRendition(type, sty, pts, foreground, background);
			}
			else if(reader.looktok("symbol"))
			{
				//read in the start of the symbol rendition
				reader.gettok();
				reader.matchtok(TokenReader.TOK_LEFTPAREN);

				// A string token here selects the font-symbol form; its values are read and
				// checked but produce no rendition.
				if(reader.looktok(TokenReader.TOK_STRING))
				{
					// Read in the font settings
					String mfont = reader.matchstring();
					reader.matchtok(TokenReader.TOK_COMMA);
					Color foreground = new Color((int)reader.matchnum());
					reader.matchtok(TokenReader.TOK_COMMA);
					int charcode = (int)reader.matchnum();
					reader.matchtok(TokenReader.TOK_COMMA);
					int textStyle = (int)reader.matchnum();
					boolean bold = (textStyle & 1) != 0;
					boolean italic = (textStyle & 2) != 0;
				}
				else
				{
					//Read in the symbol settings
					String mfont = "MapInfo 3.0 Compatible";
					int textStyle = 0;
					double angle = 0;				
					
					int charcode = (int) reader.matchnum();
                    reader.matchtok(TokenReader.TOK_COMMA);
                    Color foreground = new Color((int)reader.matchnum());
                    reader.matchtok(TokenReader.TOK_COMMA);
                    int symbolsize = (int)reader.matchnum();
                    // The font name, style and angle are optional; without them the defaults set
                    // above are used.
                    if(reader.looktok(TokenReader.TOK_COMMA))
                    {
                    	reader.gettok();
                    	mfont = reader.matchstring();
                    	reader.matchtok(TokenReader.TOK_COMMA);
                    	textStyle = (int)reader.matchnum();
                    	reader.matchtok(TokenReader.TOK_COMMA);
                    	angle = reader.matchnum();
                    }
				
					awtSymbol = createSymbolRendition(charcode, foreground, symbolsize, mfont, textStyle, angle);
				}

				//Read in the end of the symbol rendition
				reader.matchtok(TokenReader.TOK_RIGHTPAREN);
			}
			else
			{
				// break out of the loop when the token is neither a pen, brush, font nor symbol.
				break;
			}
		}
		
		Rendition rendition = new RenditionImpl();

		// Merge order is brush, pen, symbol, font, so for a setting two styles share, the later
		// merge takes effect.
		if(awtBrush!=null)
		{
			rendition.merge(awtBrush);
		}
		if(awtPen!=null)
		{
			rendition.merge(awtPen);
		}
		if(awtSymbol!=null)
		{
			rendition.merge(awtSymbol);
		}
		if(awtFont!=null)
		{
			rendition.merge(awtFont);
		}
		return rendition;
	}

	private static Rendition createFromURL(String url)
	{
		if(url==null)
		{
			throw new UnavailableResourceException("null Rendition URI");
		}

		Rendition srcRendition = null;
		// The whole lookup and load runs under the cache lock, so one URL is loaded at most once,
		// but every caller waits while any resource is read.
		synchronized(m_cache)
		{
			srcRendition = (Rendition) m_cache.get(url);

			if(srcRendition==null)
			{
				InputStream stream = null;
				//try to open mires resource
				if(url.startsWith("mires"))
				{
					// Drops the six-character "mires:" prefix to get the resource path.
					stream = FileUtilities.getFileAsStream(url.substring(6));
				}
				//otherwise try as complete URL
				else
				{
					try
					{
						stream = (new URL(url)).openStream();
					}
					catch(Exception e){}
				}
				//if we have no resource by now, it's unavailable.
				if(stream!=null)
				{
					try
					{
						srcRendition = RenditionXml.createRendition(stream, "UTF-8");
					}
					finally
					{
						try
						{
							stream.close();
						}
						catch(IOException ioe){}
						stream = null;
					}
					
					// Only successful loads are cached; a missing resource throws each time it is
					// asked for.
					m_cache.put(url, srcRendition);
				}				
				else
				{
					throw new UnavailableResourceException("Rendition resource " + url + " not found. " +
							"Probably need to add mistyles40.jar to classpath.");
				}
			}
		}

		//Return a Typed copy of the shared Rendition
		return(srcRendition.getCopy());
	}

	/**
	 * Creates a rendition for a brush
	 * @param num MapBasic brush pattern
	 * @param transparent If this is a transparent brush
	 * @param fore fill color, may be null
	 * @param back background color, ignored for transparent brushes
	 */
	public static Rendition createBrushRendition(int num, boolean transparent, java.awt.Color fore, java.awt.Color back)
	{
    	String url =  "mires:mapinfo/brush_";
    	
    	// Pads the pattern number to three digits, e.g. 7 gives brush_007 and 42 gives brush_042;
    	// 100 and above are used as they stand.
    	if (num < 10)
    	{
    		url += "00";
    	}
        else if (num < 100)
        {
            url += "0";
        }
        
        Rendition brush = createFromURL(url+num);
        Object fill = brush.getValue(Rendition.FILL);

        // A fill that is not a Color is treated as a nested Rendition; it is copied before its
        // colours are set so the cached fill is left alone.
        if (fill != null && !(fill instanceof Color))
        {
			//the fill is a nested rendition. modify its symbol colours instead of the fill itself.
        	fill = ((Rendition)fill).getCopy();
        	if(fore != null)
        	{
        		((Rendition)fill).setValue(Rendition.SYMBOL_FOREGROUND, fore);
        	}
        	if(transparent==false)
        	{
        		if (back != null)
        		{
        			((Rendition)fill).setValue(Rendition.SYMBOL_BACKGROUND, back);
        		}
        	}
        	((Rendition)fill).setValue(Rendition.FILTER_EFFECTS,
        	    (transparent)?Rendition.FilterEffects.NONE:Rendition.FilterEffects.BOX);
        	
            brush.setValue(Rendition.FILL, fill);
        }
        else
        {

			if (fore != null)
			{
				brush.setValue(Rendition.FILL, fore);
			}
        }

        return brush;
	}

	/**
	 * create a rendition object from attributes of a text rendition
	 */
	public static Rendition createFontRendition(String fontName, int fontStyle, int size,
					java.awt.Color fgColor, java.awt.Color bgColor)
	{
		Rendition rendition = new RenditionImpl();

		//set up the rendition
		rendition.setValue(Rendition.SYMBOL_FOREGROUND, fgColor);
		if(bgColor!=null)
		{
			rendition.setValue(Rendition.SYMBOL_BACKGROUND, bgColor);
		}
		rendition.setValue(Rendition.FONT_SIZE, new Distance(size, LinearUnit.point));
		if (fontName!=null)
		{
			rendition.setValue(Rendition.FONT_FAMILY, fontName);
		}
		applyFontStyleSettings(rendition, fontStyle);

		return rendition;
	}

	/**
	 * Creates a Rendition for a pen style. The pen resource is looked up by 'penNumber' and then
	 * adjusted by 'sizeFactor'.
	 * @param penNumber the pen number as in the MapBasic pen style table
	 * @param sizeFactor can be used to modify the pen width, dashline length, etc...
	 * @param color pen color
	 */
	public static Rendition createPenRendition(int penNumber, float sizeFactor, Color color)
	{
		//create the url from the pen number
	    String url = "mires:mapinfo/pen_";
	    // Same three-digit padding as brushes, e.g. pen 5 loads pen_005.
	    if (penNumber < 10)
	    {
	        url += "00";
	    }
	    else if (penNumber < 100)
	    {
	        url += "0";
	    }
	    
	    Rendition rend = createFromURL(url + penNumber);
	    renderizePen(penNumber, rend, sizeFactor, color);

	    return rend;
	}

	/**
	 * adjust the render according to pen style
	 * @param renderizedPenNumber pen number
	 * @param renderToModify rendition that is adjusted in place
	 * @param renderizeRatio The pen size ratio to retain certain pen visual look
	 * @param foreground pen color
	 */
	public static void renderizePen(int renderizedPenNumber, Rendition renderToModify, float renderizeRatio, Color foreground)
	{
		Rendition.ParallelLine[] parallels = (Rendition.ParallelLine[])renderToModify.getValue(Rendition.STROKE_PARALLELARRAY);
		Number widthValue = renderToModify.getNumber(Rendition.STROKE_WIDTH);
		float penWidth =  1;

		if(widthValue!=null)
		{
			penWidth =  widthValue.floatValue();
		}

		switch (renderizedPenNumber)
		{
			// Each case below chooses whether the stroke width scales and which colour the
			// parallel lines take; the first ratio passed to renderizeParallelLines scales their
			// widths, the second their offsets.
			case 63:
			case 64:
			case 68:
			{
				//the pen width is kept, only the parallel lines are scaled
				renderToModify.setValue(Rendition.STROKE, foreground);
				renderizeParallelLines(renderizedPenNumber, parallels, renderizeRatio, renderizeRatio, foreground);
				break;
			}
			case 65:
			case 66:
			case 72:
			case 75:
			case 76:
			case 118:
			{
				renderToModify.setValue(Rendition.STROKE, foreground);
				// the parallel lines are black.
				renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);
				renderizeParallelLines(renderizedPenNumber, parallels, 1, renderizeRatio, Color.black);
				break;
			}
			case 67:
			{
				renderToModify.setValue(Rendition.STROKE, foreground);
				renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);
				renderizeParallelLines(renderizedPenNumber, parallels, renderizeRatio, renderizeRatio, Color.black);
				break;
			}
			case 69:
			{
				renderToModify.setValue(Rendition.STROKE, foreground);
				renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);

				if(parallels!=null && parallels!=Rendition.PARALLELARRAY_NONE)
				{
					renderizeParallelLines(renderizedPenNumber, parallels, 1.0f, renderizeRatio, foreground);
					//scale the third entry's width
					Rendition paraRend = parallels[2].getRendition();
					paraRend.setValue(Rendition.STROKE_WIDTH,
							paraRend.getNumber(Rendition.STROKE_WIDTH).floatValue()*renderizeRatio);
				}
				break;
			}
			case 70:
			case 71:
			{
				renderToModify.setValue(Rendition.STROKE, foreground);
				renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);
				renderizeParallelLines(renderizedPenNumber, parallels, renderizeRatio, renderizeRatio, Color.black);
				break;
			}
			case 73:
			{
				renderToModify.setValue(Rendition.STROKE, foreground);
				renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);
				renderizeParallelLines(renderizedPenNumber, parallels, 1, renderizeRatio, foreground);
				break;
			}

			case 74:
			{
				renderToModify.setValue(Rendition.STROKE, foreground);
				renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);

				if(parallels!=null && parallels!=Rendition.PARALLELARRAY_NONE)
				{
					renderizeParallelLines(renderizedPenNumber, parallels, 1.0f, renderizeRatio, Color.black);
					renderizePen(renderizedPenNumber, parallels[2].getRendition(), renderizeRatio, Color.black);
				}
				break;
			}

			case 77:
			{
				renderToModify.setValue(Rendition.STROKE, foreground);
				renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);

				if(parallels!=null && parallels!=Rendition.PARALLELARRAY_NONE)
				{
					renderizeParallelLines(renderizedPenNumber, parallels, 1.0f, renderizeRatio, foreground);
					renderizePen(renderizedPenNumber, parallels[2].getRendition(), renderizeRatio, Color.black);
				}
				break;
			}
		    
		    case 78:
		    case 79:
		    case 80:
		    case 86:
		    case 87:
		    case 88:
		    case 94:
		    case 95:
		    case 96:
		    case 102:
		    case 103:
		    case 104:
		    {
		    	//the stroke is black; the parallel lines take the pen color.
		        renderToModify.setValue(Rendition.STROKE, Color.black);
		        renderizeParallelLines(renderizedPenNumber, parallels, renderizeRatio, renderizeRatio, foreground);
		        break;
		    }
		    
			case 81:
			case 89:
			case 97:
			case 105:
		    {
				renderToModify.setValue(Rendition.STROKE, foreground);
		        renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);
		        if(parallels!=null && parallels!=Rendition.PARALLELARRAY_NONE)
		        {
		        	renderizeParallelLines(renderizedPenNumber, parallels, renderizeRatio, renderizeRatio, Color.black);
		        	parallels[0].getRendition().setValue(Rendition.STROKE_WIDTH, 1F);
		        }
		        renderToModify.setValue(Rendition.FILL, foreground);
		        break;
		    }
		    
			case 82:
			case 98:
			case 116:
			case 106:
			case 114:
			case 115:
		    {
		    	renderToModify.setValue(Rendition.STROKE, foreground);
		        renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);
		        renderizeParallelLines(renderizedPenNumber, parallels, renderizeRatio, renderizeRatio, foreground);
		        renderToModify.setValue(Rendition.FILL, foreground);
		        break;
		        
		    }
		    case 83:
			case 91:
			case 99:
			case 107:
		    {
				renderToModify.setValue(Rendition.STROKE, foreground);
		        renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);
		        if(parallels!=null && parallels!=Rendition.PARALLELARRAY_NONE)
		        {
		        	renderizeParallelLines(renderizedPenNumber, parallels, renderizeRatio, renderizeRatio, Color.black);
		        	//set the first entry's width to 1
		        	parallels[0].getRendition().setValue(Rendition.STROKE_WIDTH, 1F);
		        }
		        renderToModify.setValue(Rendition.FILL, foreground);      
		        break;
		    }
			case 84:
			case 85:
			case 92:
			case 93:
			case 100:
			case 101:
			case 108:
			case 109:
		    {
		    	renderToModify.setValue(Rendition.STROKE, foreground);
		        renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);
		        renderizeParallelLines(renderizedPenNumber, parallels, 1, renderizeRatio, Color.black); 
		        renderToModify.setValue(Rendition.FILL, foreground);
		        break;
			}
			default:
			{
		        renderToModify.setValue(Rendition.STROKE, foreground);
		        renderToModify.setValue(Rendition.STROKE_WIDTH, penWidth * renderizeRatio);
		        renderizeParallelLines(renderizedPenNumber, parallels, renderizeRatio, renderizeRatio, foreground);
			}
		}

	    //scale the dash pattern for every pen style.
	    float[] dasharray = (float[])renderToModify.getValue(Rendition.STROKE_DASHARRAY);
		if(	dasharray!= null && dasharray!=Rendition.DASHARRAY_NONE)
		{
			for(int i=0;i<dasharray.length;i++)
			{
				dasharray[i] *= renderizeRatio;
			}
		}
		Number dashoffset = renderToModify.getNumber(Rendition.STROKE_DASHOFFSET);
		if(dashoffset != null)
		{
			renderToModify.setValue(Rendition.STROKE_DASHOFFSET, dashoffset.floatValue() * renderizeRatio);
		}
					
		if (renderToModify.getValue(Rendition.SYMBOL_MODE) == Rendition.SymbolMode.SHAPE)
		{
			//adjust the size of the rendition 		
			renderToModify.setValue(Rendition.SYMBOL_SHAPE, renderizeSymbolShape(renderizedPenNumber, 
								(Rendition.SymbolShape)renderToModify.getValue(Rendition.SYMBOL_SHAPE), renderizeRatio, foreground));
		}
		
		
		//render the rendition linestyle markers recursively
		renderizeMarkers(renderizedPenNumber, (Rendition.Marker[])renderToModify.getValue(Rendition.STROKE_MARKERARRAY),
						renderizeRatio, foreground);
		
	}
	
	/**
	 * Scale a shape symbol and its rendition by the given ratio
	 */
	private static Rendition.SymbolShape renderizeSymbolShape(int renderizedPenNumber, Rendition.SymbolShape shapesym, float ratio, Color foreground)
	{
	    Rendition drendition = shapesym.getRendition();
	    renderizePen(renderizedPenNumber, drendition, ratio, foreground);
	
	    // Scales the outline about the origin, e.g. ratio 2 doubles both width and height of the
	    // shape.
	    GeneralPath centGp = new GeneralPath(shapesym.getShape());
	    AffineTransform scaling = new AffineTransform(ratio, 0, 0, ratio, 0,0);
	    return new Rendition.SymbolShape(centGp.createTransformedShape(scaling), drendition);
	}
	
	/**
	 * adjust the rendition of each line marker
	 */
    private static void renderizeMarkers(int renderizedPenNumber, Rendition.Marker[] markers, float ratio, Color foreground)
    {
        if(markers!=null && markers!=Rendition.MARKERARRAY_NONE)
        {
	        for(Rendition.Marker m : markers)
	        {
	        	renderizePen(renderizedPenNumber, m.getRendition(), ratio, foreground);
	        }
        }
    }

    /**
     * adjust the renditions of the parallel lines and scale their offsets
     */
    private static void renderizeParallelLines(int originPenNumber, Rendition.ParallelLine[] formalParallelLines, float lineRatio,
    				float offsetRatio, Color foreground)
    {
    	if(formalParallelLines!=null && formalParallelLines!=Rendition.PARALLELARRAY_NONE)
        {
            int length = formalParallelLines.length;
            for (int i=0; i<length; i++) 
            {
                Rendition.ParallelLine line = formalParallelLines[i];
                Rendition lineRendition = line.getRendition();
                renderizePen(originPenNumber, lineRendition, lineRatio, foreground);
                // Each entry is replaced with a new ParallelLine because the offset is scaled,
                // e.g. offset 3 with ratio 1.5 becomes 4.5.
                formalParallelLines[i] = new Rendition.ParallelLine(line.getOffset()*offsetRatio, lineRendition);
            }
        }
    }
    

	/**
	 * Construct a Rendition from MapInfo MapBasic SYMBOL() rendition style settings.
	 */
	public static Rendition createSymbolRendition(
	                int symCode,
	                java.awt.Color fgColor,
	                float width,
	                String fontName,
	                int fontStyle,
	                double angle)
	{
		Rendition rendition = new RenditionImpl();

	    //set up the rendition
	    rendition.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
	    // Zero or a negative code leaves no symbol string set.
	    if (symCode > 0)
	    {
	        rendition.setValue(Rendition.SYMBOL_STRING, String.valueOf((char)symCode));
	    }
	    rendition.setValue(Rendition.SYMBOL_FOREGROUND, fgColor);
	    rendition.setValue(Rendition.FONT_SIZE, new Distance(width, LinearUnit.point));
		if (fontName!= null)
		{
			rendition.setValue(Rendition.FONT_FAMILY, fontName);
		}
	    applySymbolFontStyleSettings(rendition, fontStyle);
	    // Only positive angles add a rotation; the sign is flipped before rotating.
	    if (angle > 0)
	    {
	        rendition.setValue(Rendition.SYMBOL_TRANSFORM, 
	            AffineTransform.getRotateInstance(Math.toRadians(-angle)));
	    }

	    return rendition;
	}

    
	private static void applySymbolFontStyleSettings(Rendition rendition, int fontStyle)
	{
	   	boolean isBold = (fontStyle & 0x01) != 0;
	   	boolean isItalic = (fontStyle & 0x02) != 0;
	   	boolean isUnderline = (fontStyle & 0x04) != 0;
	    boolean isHalo = (fontStyle & 0x10) != 0;
	    boolean isShadow = (fontStyle & 0x20) != 0; // unused
	    boolean isTransparent = (fontStyle & 0x100) != 0;

	    rendition.setValue(Rendition.FONT_WEIGHT, (isBold?2.0f:1.0f));
	    rendition.setValue(Rendition.FONT_STYLE, 
	        (isItalic?Rendition.FontStyle.ITALIC:Rendition.FontStyle.NORMAL));
	    rendition.setValue(Rendition.TEXT_DECORATIONS,
	                       new Integer(isUnderline?1:0));
	    
	    // Either bit turns on the halo effect; the halo bit picks black, otherwise white.
	    if (isHalo || isTransparent)
	    {
        	rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO);
        	//halo could be either black or white
        	rendition.setValue(Rendition.SYMBOL_BACKGROUND, isHalo?Color.black:Color.white);
	    }
	    	    	    
	}

	/**
	 * Apply the MapBasic font style bits to a text rendition.
	 * @param rendition   rendition to modify
	 * @param fontStyle   int bit style, 1B for bold, 2B for italic, 4B for underline
	 */
	private static void applyFontStyleSettings(Rendition rendition, int fontStyle)
	{
	   	boolean isBold = (fontStyle & 0x01) != 0;
	   	boolean isItalic = (fontStyle & 0x02) != 0;
	   	boolean isUnderline = (fontStyle & 0x04) != 0;
	    boolean isHalo = (fontStyle & 0x10) != 0;
	    boolean isTransparent = (fontStyle & 0x100) != 0;
	    
	    rendition.setValue(Rendition.FONT_WEIGHT, isBold?2.0f:1.0f);
	    rendition.setValue(Rendition.FONT_STYLE, 
	        (isItalic?Rendition.FontStyle.ITALIC:Rendition.FontStyle.NORMAL));
	    rendition.setValue(Rendition.TEXT_DECORATIONS,
	                       new Integer(isUnderline?1:0));
	    
	    //bit 0x100 selects the halo effect for text
	    rendition.setValue(Rendition.FILTER_EFFECTS, isTransparent?Rendition.FilterEffects.HALO:Rendition.FilterEffects.NONE);
        
        
	    	    
	}
	
}
