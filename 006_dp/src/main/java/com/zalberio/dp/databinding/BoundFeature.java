package com.zalberio.dp.databinding;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;
import java.util.Date;

/**
 * Derived feature class for dealing with bound data to existing tables
 */
public class BoundFeature implements Feature, Serializable
{
	private Feature feature = null;
	private Attribute[] attributes = null;
	private Rendition featureRendition;
	private Rendition labelRendition;
	
	/**
	 * Slots are filled from the spatial feature's own attributes first, then from features, offset
	 * by the spatial feature's attribute count. E.g. 3 spatial attributes and 5 bind columns:
	 * slots 0-2 come from the feature, and slots 3-4 come from features[0] and features[1].
	 */
	BoundFeature(Feature spatialFeature, Attribute[] features,
				 BindTableInfo bindTableInfo,
				 Rendition featureRendition, Rendition labelRendition) throws Exception
	{
		super();
		this.feature = spatialFeature;
		// bindTableInfo must be a TableInfoImpl. Its column count fixes the attribute count for
		// this feature.
		this.attributes= new Attribute[((TableInfoImpl)bindTableInfo).getColumnCount()];
		this.featureRendition = featureRendition;
		this.labelRendition   = labelRendition;
		
		//read in attribute data into Feature
		for (int i = 0; i < ((TableInfoImpl)bindTableInfo).getColumnCount(); i++)
		{
			attributes[i] = createColumnAttribute(i,features, bindTableInfo);
		}
	}
	
	//----------------------------------------------------------------------------------------
	//Feature Interface Methods
	//----------------------------------------------------------------------------------------

	public PrimaryKey getPrimaryKey() throws Exception
	{
		return feature.getPrimaryKey();
	}

	/**
	 * Gets the geometry associated with this feature.
	 * @return Geometry the geometry associated with this feature.
	 */
	public Geometry getGeometry() throws Exception
	{
		return feature.getGeometry();
	}
	
	/**
	 * Returns the number of attributes associated with this feature.
	 * @return an <code>int</code> containing the number of attributes
	 */
	public int getAttributeCount()
	{
		return attributes.length;
	}
	
	/**
	 * Returns the attribute associated with the given index.
	 * @param index the index of the desired attribute
	 * @return the desired attribute
	 */
	public Attribute getAttribute(int index) throws Exception
	{
		// The index is not range-checked, so an out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		return attributes[index];
	}  

	/**
	 * Gets the raster data associated with this feature.
	 * @return The raster data associated with this feature.
	 */		
	public MIRaster getRaster() throws Exception
	{
		return feature.getRaster();
	}

	//----------------------------------------------------------------------------------------
	//Private Class Methods
	//----------------------------------------------------------------------------------------
	/**
	 * Create an attribute value based on the given column data. 
	 * @return the generated <code>Attribute</code>.
	 */
	private Attribute createColumnAttribute(int idx, Attribute[] attribs, 
											BindTableInfo bindTableInfo) throws Exception
	{
	    // When no shared attributes are given, each remaining slot gets a null-valued Attribute
	    // typed from the column code.
	    Attribute retVal = null;
	    
	    //it uses all feature attributes (non-shared tables) first
	    //if there's not enough, uses the tables attributes (shared attributes)
	    if (idx < feature.getAttributeCount())
	    {
			retVal = feature.getAttribute(idx);
	    }
	    else if (attribs != null)
	    {
			retVal = attribs[idx - feature.getAttributeCount()];
	    }
	    else
	    {
			//no attributes, so make 'em up (switch on the table info's column type codes)
			switch (((TableInfoImpl)bindTableInfo).getColumnType(idx))
			{
				// Type code 0 leaves the slot null, so getAttribute returns null for that index.
				case 0 : break;
				
				case 1 : retVal = new Attribute((Boolean)null);	break;
				
				case 2 : retVal = new Attribute((Byte)null); break;	
				
				case 3 :			
				case 4 : retVal = new Attribute((Integer)null); break;
						
				case 5 :			
				case 6 :
				case 9 : retVal = new Attribute((Double)null);	break;	
			
				case 7 : retVal = new Attribute((String)null);	break;	
				
				case 8 : retVal = new Attribute((Date)null);	break;
					
				// An unrecognised type code aborts construction of the whole feature.
				default: throw new Exception("Feature column: " + ((TableInfoImpl)bindTableInfo).getColumnName(idx) +
        					", has unknown data type: " + ((TableInfoImpl)bindTableInfo).getColumnType(idx) );
			}
	    }
				
	    return retVal;
	}
	
	public Rendition getRendition() throws Exception
	{
		// An override applies only when it is present and not a null rendition; otherwise the
		// wrapped feature's rendition is used.
		if (featureRendition != null && !featureRendition.isNull())
			return featureRendition;
		
		return feature.getRendition();
	}
	
	public Rendition getLabelRendition() throws Exception
	{
		// Same fallback rule as getRendition, applied to the label rendition.
		if (labelRendition != null && !labelRendition.isNull())
			return labelRendition;

		return feature.getLabelRendition();
	}
}
