/*
 * Builds theme objects from JDOM elements of a theme list. createThemeList puts the child elements
 * in Level order, then passes each one to createTheme, which picks a builder from the element's
 * name. Each builder reads the Name attribute, looks up column types through the TableInfo so
 * attribute values parse to the right type, and builds renditions from nested Style elements.
 * Selection themes turn single values and value tuples into primary keys held in one Selection,
 * and visibility constraints are applied after the theme is built. All methods are static and keep
 * no state between calls.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.Bin;
import com.zalberio.theme.IndividualValueTheme;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.RangedTheme;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeImpl;
import com.zalberio.theme.ThemeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class ThemeXmlReader
{
    private static final String nameAttribute = "Name";
    private static final String levelAttribute = "Level";
    private static final String renditionElement = "rendition";

	private ThemeXmlReader()
	{	
	}
    
    public static ThemeList createThemeList(Element themeListRef, TableInfo fti)
    {
        ThemeList tl = new ThemeList();
        List children = themeListRef.getChildren();
        // Level expected for the next child, starting at 1.
        int next = 1;
        
        // if our children array is already numbered 1,2,...
        // then we do not need to sort it
        boolean ordered = true;
        try
        {
            for(Iterator ci = children.iterator(); ci.hasNext();)
            {
                Element child= (Element)ci.next();
                // Example: Levels 1,2,4 pass the first two checks and fail at the third, so the
                // list is sorted; 1,2,3 passes every check and the sort is skipped.
                ordered = (child.getAttribute(levelAttribute).getIntValue() == next++);
                if(!ordered) break;
            }
        }
        catch(DataConversionException e)
        {
            throw new ClassCastException(e.getMessage());
        }

        // Collections.sort reorders the child list in place, ascending by Level, so themes are
        // added to the list in Level order.
        if(!ordered) Collections.sort(children, new LevelComparator());
        
        for(Iterator ci = children.iterator(); ci.hasNext();) 
        {
        	Element child = (Element) ci.next(); 
            tl.add(createTheme(child, fti), false);
        }
        return tl;
    }
    
    public static Theme createTheme(Element themeRef, TableInfo fti)
    {
        // Stays null for an element name that none of the four branches match; applyVisibility
        // ignores null, and null is returned.
        ThemeImpl theme = null;
        String name = themeRef.getName();
        if (name.equals("OverrideTheme"))
        {
            theme = createOverrideTheme(themeRef);
        } 
        else if (name.equals("RangedTheme"))
        {
            theme = createRangedTheme(themeRef, fti);
        } 
        else if (name.equals("IndividualValueTheme"))
        {
            theme = createIndividualValueTheme(themeRef, fti);
        }
        else if (name.equals("SelectionTheme"))
        {
            theme = createSelectionTheme(themeRef, fti);
        }

		applyVisibility(theme, themeRef);
        
        return theme;
    }

    public static OverrideTheme createOverrideTheme(Element themeRef)
    {
        Rendition stringRendition = null, pointRendition = null,
            lineRendition = null, regionRendition = null;
        String name = themeRef.getAttribute(nameAttribute).getValue();
        // A common style, taken from NamedStyle or else Style, gives one rendition for every
        // geometry kind and takes precedence over the per-kind styles below.
        Element commonStyleElem = themeRef.getChild("CommonStyle");

        if (commonStyleElem != null)
        {
            Element namedStyleElem = commonStyleElem.getChild("NamedStyle");
            if (namedStyleElem == null)
            {
                namedStyleElem = commonStyleElem.getChild("Style");
            }
            stringRendition = RenditionXml.createRendition(namedStyleElem);
        }
        
        if (stringRendition != null)
        {
            return new OverrideTheme(stringRendition, name);
        }
        else
        {
            // Without a common rendition, point, line and region each get their own; a kind whose
            // style element is absent passes null to the theme.
            Element pointStyleElem = themeRef.getChild("PointStyle"),
                lineStyleElem = themeRef.getChild("LineStyle"),
                regionStyleElem = themeRef.getChild("RegionStyle");
            if (pointStyleElem != null)
            {
                pointRendition = LabelXMLHelper.createRendition(pointStyleElem
                    .getChild("Style").getChild(renditionElement));
            }
            
            if (lineStyleElem != null)
            {
                lineRendition = LabelXMLHelper.createRendition(lineStyleElem
                    .getChild("Style").getChild(renditionElement));
            }

            if (regionStyleElem != null)
            {
                regionRendition = LabelXMLHelper.createRendition(regionStyleElem
                    .getChild("Style").getChild(renditionElement));
            }
            
            return new OverrideTheme(regionRendition, lineRendition, pointRendition, name);            
        }
        
    }
    
    public static RangedTheme createRangedTheme(Element themeRef, TableInfo fti)
    {
        Iterator i = themeRef.getChild("RangeBinSet").getChildren("RangeBin").iterator();
        String attributeName = themeRef.getChildText("AttName");
        Vector<Bin> empty = new Vector<Bin>();
        Vector<Rendition> renditions = new Vector<Rendition>();
        String name = themeRef.getAttribute(nameAttribute).getValue();

        // The theme starts with empty bin and rendition lists and then gets one bin per RangeBin,
        // in document order.
        RangedTheme theme = new RangedTheme(attributeName, empty, renditions, name);
        // The column type tells createAttribute how to parse each AttValue text into an attribute
        // of the matching kind.
        int type = LabelXMLHelper.getColumnType(attributeName, fti);
        Bin bin;

        while (i.hasNext())
        {
            Element binElem = (Element)i.next();
            Element attributeValueElem = binElem.getChild("AttValue");
            Element renditionElem = binElem.getChild("Style").getChild(renditionElement);
            bin = new Bin(LabelXMLHelper.createAttribute(attributeValueElem, type),
                LabelXMLHelper.createRendition(renditionElem));
            theme.add(bin);
        }
        return theme;
    }
    
    public static IndividualValueTheme createIndividualValueTheme(
        Element themeRef, TableInfo fti)
    {
        String attributeName = themeRef.getChildText("AttName");
        String name = themeRef.getAttribute(nameAttribute).getValue();
        Attribute attributeValue;
        Rendition r;
        IndividualValueTheme theme = new IndividualValueTheme(attributeName, name);
        int type = LabelXMLHelper.getColumnType(attributeName, fti);
        
        // Without AttValueStyleSet the theme has no values mapped and keeps only its name and
        // column.
        Element attValueStyleSetElem = themeRef.getChild("AttValueStyleSet");
        if (attValueStyleSetElem != null)
        {
            for (Iterator i = attValueStyleSetElem.getChildren("AttValueStyle").iterator();
                i.hasNext();)
            {
                Element attValueStyleElem = (Element)i.next();
                attributeValue = LabelXMLHelper.createAttribute(
                	attValueStyleElem.getChild("AttValue"), type);
                r = LabelXMLHelper.createRendition(
                	attValueStyleElem.getChild("Style").getChild(renditionElement));
                theme.add(attributeValue, r);
            }
        }
        
        return theme;        
    }

    public static SelectionTheme createSelectionTheme(Element themeRef, TableInfo fti)
    {
        String name = themeRef.getAttribute(nameAttribute).getValue();
        SelectionTheme theme = new SelectionTheme(name);
        // Keys from a single-column condition and from a tuple condition both go into this one
        // Selection.
        Selection selection = new Selection();
        theme.setSelection(selection);
        String attributeName;
        int type;

    	Element attConditionElem = themeRef.getChild("AttCondition");
        if (attConditionElem != null)
        {
            attributeName = attConditionElem.getChildText("AttName");
            type = LabelXMLHelper.getColumnType(attributeName, fti);
            
            // The leading AttValue and each AttValue in AttValueSet all use the column type of the
            // condition's one AttName.
            addSingleKey(attConditionElem.getChild("AttValue"), selection, type);

            // if the attValueSet exists, then add other keys
            Element attValueSet = attConditionElem.getChild("AttValueSet");
            if (attValueSet != null) 
            {
                for (Iterator i = attValueSet.getChildren("AttValue").iterator();
                    i.hasNext();)
                {
                    addSingleKey((Element)i.next(), selection, type);
                }
            }
            
        }

        final Element attTupleConditionElem = themeRef.getChild("AttTupleCondition");
        if (attTupleConditionElem != null)
        {
            Iterator i = attTupleConditionElem.getChild("AttNameTuple")
                    .getChildren("AttName").iterator();
            // Column types are kept in AttName order, so position j of every tuple is parsed with
            // the type of the j-th column.
            List<Integer> typeList = new ArrayList<Integer>(3);

            while(i.hasNext())
            {
                attributeName = ((Element)i.next()).getText();
                Integer typeObject = new Integer(LabelXMLHelper.getColumnType(attributeName, fti));
                typeList.add(typeObject);
            }

            // unbox the column types
            int typeArr[] = new int[typeList.size()];
            Integer typeObject;
            for (int j = 0; j < typeArr.length; j++)
            {
                typeObject = typeList.get(j);
                typeArr[j] = typeObject.intValue();
            }

            Element attTupleElement = attTupleConditionElem.getChild("AttValueTuple");
            // Example: with AttNames A and B, typeArr has length 2, and each tuple needs exactly
            // two AttValue children to become a two-part key.
            addTupleKey(attTupleElement, selection, typeArr);

            final Element attTupleSetElement = attTupleConditionElem.getChild("AttValueTupleSet");
            if (attTupleSetElement != null)
            {
                for (i = attTupleSetElement.getChildren("AttValueTuple").iterator();
                    i.hasNext();)
                {
                    addTupleKey((Element)i.next(), selection, typeArr);
                }
            }
        }

		// the rendition comes from the Style element
        theme.setRendition(LabelXMLHelper.createRendition(
			themeRef.getChild("Style").getChild(renditionElement)));

        return theme;
    }

	private static final void applyVisibility(Theme t, Element e)
	{
		// t is null for unrecognized theme elements; without VisibilityConstraints the theme keeps
		// its own defaults.
		if (t != null)
		{
			e = e.getChild("VisibilityConstraints");
			if (e != null) 
			{
				VisibilityInfo vi = LabelXMLHelper.getVisibilityInfo(e);
				t.setEnabled(vi.isEnabled());
				t.setZoom(vi.isZoomAware());
				t.setZoomMin(vi.getZoomMin());
				t.setZoomMax(vi.getZoomMax());
			}
		}
	}

	private static final void addSingleKey(Element attValueElement, Selection selection, int type)
	{
		if (attValueElement != null)
		{
			// An AttValue that createAttribute turns into null adds no key.
			Attribute attribute = LabelXMLHelper.createAttribute(attValueElement, type);
			if (attribute != null)
			{
				selection.add(new PrimaryKey(attribute));
			}
		}
    }

	private static final void addTupleKey(Element attValueTupleElement, Selection selection, int[] typeArr)
	{
		if (attValueTupleElement != null)
		{
			int attributeIndex = 0;
			Attribute attributeList[] = new Attribute[typeArr.length];
            for (Iterator j = attValueTupleElement.getChildren("AttValue").iterator();
				j.hasNext();)
            {
                Element attValueElement = (Element)j.next();
                attributeList[attributeIndex] = LabelXMLHelper.createAttribute(attValueElement,
                    typeArr[attributeIndex]);
                attributeIndex++;
            }

			// Only a tuple with exactly one value per column becomes a key; for example, one
			// AttValue for two columns leaves attributeIndex at 1, and the tuple is dropped.
			if (attributeIndex == attributeList.length)
			{
				selection.add(new PrimaryKey(attributeList));
			}
        }
    }
}
