/*
 * Builds label theme objects from JDOM XML. createLabelThemeList reads the LabelThemeList child
 * and orders its theme elements by their Level attribute. It then passes each element to
 * createTheme, which picks one of four builders by element name and applies VisibilityConstraints
 * to the result. Each builder looks up the column type in TableInfo so that attribute values are
 * parsed as that type, and gets its LabelProperties from createLabelProperties.
 * createLabelProperties flattens LabelTokenList into text/type pairs and hands constraints and
 * style to helpers. Every method is static and no state is kept; the private constructor prevents
 * instances.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.TableInfo;
import com.zalberio.labeltheme.IndividualValueLabelTheme;
import com.zalberio.labeltheme.LabelTheme;
import com.zalberio.labeltheme.LabelThemeImpl;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.labeltheme.OverrideLabelTheme;
import com.zalberio.labeltheme.RangedLabelTheme;
import com.zalberio.labeltheme.SelectionLabelTheme;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Selection;
import com.zalberio.util.DoublePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Parses label theme information from XML into MapJ label theme objects.
 */
public class LabelThemeReader {

  private static final String columnNameAttr = "ColumnName";
  /**
   * Attribute that holds a theme's name; each theme builder reads it.
   */
  private static final String nameAttr = "Name";

  /**
   * hidden constructor
   */
  private LabelThemeReader() { }

  /**
   * Gets the name of the table column used for per-feature labelling
   */
  public static String getPerFeatureLabelColumn( Element themeRoot ) {
    String columnName = null;
    // A null root yields null; otherwise the LabelStyleColumn child, which may itself be null, is
    // passed to the helper as is.
    if( themeRoot != null ) {
        columnName=LabelXMLHelper.createPerFeatureRenditionInfo( themeRoot.getChild("LabelStyleColumn")).getRenditionColumn();
    }
    return columnName;
  }

  /** 
   * Creates a label theme list from the current element that supports label themes
   * eg., page, mapping context.
   */
  public static LabelThemeList createLabelThemeList( Element themeRoot, 
      TableInfo tableInfo, boolean reverse )
  {
      
    LabelThemeList aLabelThemeList = null;
    // A null root gives a null result, but a root without a LabelThemeList child gives an empty
    // list, so callers can tell the two cases apart.
    if( themeRoot == null )
      return aLabelThemeList;

    aLabelThemeList = new LabelThemeList();

    Element childElement = themeRoot.getChild( "LabelThemeList" );
    List labelThemeList;

    if( childElement == null )
      return aLabelThemeList;

    // JDOM's getChildren returns a live list, so the reverse and sort below reorder the theme
    // elements inside the XML document itself.
    labelThemeList = childElement.getChildren();

    //first we assume that the labels are
    //arranged in a level like this:
    //1,2,3,...
    boolean ordered = true;
    // pos holds the last level matched, so the loop accepts the run 1, 2, 3 and so on; for levels
    // 1, 3, 2 it stops at 3 because 3 is not pos + 1.
    int pos = 0;
    int arrayLen = labelThemeList.size();
    for ( int i = 0; i < arrayLen; i++ ) {
      Element labelTheme = (Element)labelThemeList.get( i );
      try {
        // Each child must carry an integer Level attribute; a value that is not an integer is
        // rethrown as ClassCastException.
        int level = labelTheme.getAttribute( "Level" ).getIntValue();
        if ( level == pos + 1 ) {
          pos = level;
          continue;
        }
        ordered = false;
      } catch ( DataConversionException dcx ) {
        throw new ClassCastException( dcx.getMessage() );
      }
      // Reached only when a level breaks the sequence, since a matching level jumps back with
      // continue.
      break;
    }
    // When levels already run 1..n, the list is only reversed if asked, and the comparator is not
    // needed.
    if( ordered ) {
        // levels are ascending: invert the order only if asked to
        if (reverse){
            // Example: levels 1, 2, 3 with reverse set are added as 3, 2, 1.
            Collections.reverse(labelThemeList);
        }
    }
    else{
        // otherwise sort by level
        Collections.sort(labelThemeList, new LevelComparator(!reverse));
    }


    Element aLT;
    // Themes are added in the final list order, so that order decides the position of each theme
    // in the LabelThemeList.
    for(Iterator iter = labelThemeList.iterator(); iter.hasNext();) {
      aLT = (Element)iter.next();

      LabelTheme theme = createTheme( aLT, tableInfo );
      aLabelThemeList.add( theme, false );
    }
    return aLabelThemeList;
  }

  /**
   * Creates a label theme from a label theme element.
   */
  public static LabelTheme createTheme( Element themeElement, TableInfo tableInfo ) {
    LabelThemeImpl aLabelTheme = null;

    // The element name, not an attribute, selects the kind of theme; a name that matches none of
    // the four leaves aLabelTheme null, and applyVisibilityConstraints then does nothing.
    String labelThemeType = themeElement.getName();
    if( labelThemeType.equals( "RangedLabelTheme" ) ) {
      aLabelTheme = createRangedLabelTheme( themeElement, tableInfo );
    } else if( labelThemeType.equals( "OverrideLabelTheme" ) ) {
      aLabelTheme = createOverrideLabelTheme( themeElement );
    } else if( labelThemeType.equals( "IndividualValueLabelTheme" ) ) {
      aLabelTheme = createIndividualValueLabelTheme( themeElement, tableInfo );
    } else if( labelThemeType.equals( "SelectionLabelTheme" ) ) {
      aLabelTheme = createSelectionLabelTheme( themeElement, tableInfo );
    }

    // now apply the enable and zoom min/max attributes
    applyVisibilityConstraints( aLabelTheme, themeElement );

    return aLabelTheme;
  }

  /**
   * Creates an OverrideTheme object
   */
  public static OverrideLabelTheme createOverrideLabelTheme( Element themeElement ) {
    // Name may be absent here, in which case getAttributeValue gives a null theme name.
    String themeName = themeElement.getAttributeValue( nameAttr );

    Element labelPropertiesElement = themeElement.getChild( "LabelProperties" );

    // A missing LabelProperties child gives default properties, because createLabelProperties
    // accepts null.
    LabelProperties props = createLabelProperties( labelPropertiesElement );

    return new OverrideLabelTheme( props, themeName );
  }

   /**
   * Creates a BaseLabelProperties object from the label properties of a label
   * theme element, including its zoom constraints.
   */
  public static BaseLabelProperties createBaseLabelProperties( Element themeElem ) {
    Element labelPropertiesElement = themeElem.getChild( "LabelProperties" );

    LabelProperties props = createLabelProperties( labelPropertiesElement );
    BaseLabelProperties aBaseLabelProperties = new BaseLabelProperties( props );

    // now apply the zoom min/max attributes
    Element visCons = themeElem.getChild( "VisibilityConstraints" );
    // Only the zoom settings are copied here; the enabled flag that applyVisibilityConstraints
    // also sets is not used for base properties.
    if( visCons != null ) {
        VisibilityInfo visInfo = LabelXMLHelper.getVisibilityInfo(visCons);
        aBaseLabelProperties.setZoom(visInfo.isZoomAware());
        aBaseLabelProperties.setZoomMin(visInfo.getZoomMin());
        aBaseLabelProperties.setZoomMax(visInfo.getZoomMax());
    }
    return aBaseLabelProperties;
  }

  /**
   * Creates a RangedLabelTheme object.
   */
  public static RangedLabelTheme createRangedLabelTheme( Element themeElement,
      TableInfo tableInfo )
  {
    Element i;
    // Bins are read in document order, and each one is added to the theme in that order.
    Iterator j = themeElement.getChild( "LabelRangeBinSet" ).getChildren( "LabelRangeBin" ).iterator();

    String 	columnName = themeElement.getChildText( "AttName" ),
            themeName = themeElement.getAttribute( nameAttr ).getValue();

    RangedLabelTheme aRangedLabelTheme = new RangedLabelTheme( columnName, themeName );

    // columnType stays -1 when the lookup throws for any reason, such as a column the table does
    // not have, and -1 is then passed on to createAttribute.
    int columnType = -1;
    try {
        columnType = tableInfo.getColumnType( tableInfo.getColumnIndex( columnName ) );
    } catch ( Exception e ) {}

    while( j.hasNext() ) {
      i = (Element)j.next(); // <LabelRangeBin>
      LabelProperties lp = createLabelProperties( i.getChild( "LabelProperties" ));

      // Each bin pairs its AttValue boundary, converted with the column type, with its own
      // LabelProperties.
      aRangedLabelTheme.add( LabelXMLHelper.createAttribute( i.getChild( "AttValue" ), columnType ), lp );
    }
    return aRangedLabelTheme;
  }

  /**
   * Creates an IndividualValueLabelTheme object from a LabelThemeIndividualType element.
   */
  public static IndividualValueLabelTheme createIndividualValueLabelTheme( Element themeElem,
      TableInfo tableInfo )
  {
    String 	columnName = themeElem.getChildText( "AttName" ),
            themeName = themeElem.getAttribute( nameAttr ).getValue();

    IndividualValueLabelTheme theme = new IndividualValueLabelTheme( columnName, themeName );

    List labels =
        themeElem.getChild( "AttValueLabelPropertiesSet" ).getChildren( "AttValueLabelProperties" );

    // As in the ranged theme, a failed column lookup leaves the type at -1 and is not reported.
    int columnType = -1;
    try {
        columnType = tableInfo.getColumnType( tableInfo.getColumnIndex( columnName ) );
    } catch ( Exception e ) {}

    for(Iterator i=labels.iterator();i.hasNext();) {
      Element el = (Element)i.next();
      // <AttValueLabelProperties>
      LabelProperties lp = createLabelProperties(el.getChild( "LabelProperties" ));

      // The AttValue is parsed with the column type, so one stored value matches cells of that
      // type only.
      Attribute match =
          LabelXMLHelper.createAttribute( el.getChild( "AttValue" ), columnType );

      theme.add( match, lp );
    }
    return theme;
  }

  /**
   * Creates a SelectionLabelTheme object.
   */
  public static SelectionLabelTheme createSelectionLabelTheme( Element themeElement,
      TableInfo tableInfo )
  {
    String 	themeName = themeElement.getAttribute( nameAttr ).getValue();

    SelectionLabelTheme aSelectionLabelTheme = new SelectionLabelTheme( themeName );
    // A new empty Selection is set on the theme and then filled in place from the conditions
    // below.
    Selection selection = new com.zalberio.mapj.Selection();
    aSelectionLabelTheme.setSelection( selection );
    
    // The single-column condition takes one AttValue plus an optional AttValueSet of more values,
    // and all of them share the type of the one AttName column.
    Element condition = themeElement.getChild( "AttCondition" );
    if (condition != null) {
        int columnType=LabelXMLHelper.getColumnType(condition.getChildText( "AttName" ),tableInfo);
        SelectionAttributes.addAttributeToSelection( condition.getChild( "AttValue" ), selection, columnType );

        Element attSet = condition.getChild( "AttValueSet" );
        if (attSet != null) {
            for(Iterator i=attSet.getChildren("AttValue").iterator();i.hasNext();) {
                Element attribElement=(Element)i.next();
                SelectionAttributes.addAttributeToSelection(attribElement,selection,columnType);
            }
        }
    }

    // A tuple condition lists its columns in AttNameTuple, and their types are collected in that
    // order, so the n-th AttValue in every tuple is parsed with the n-th column's type.
    condition = themeElement.getChild( "AttTupleCondition" );
    if (condition != null ) {
        List attNames=condition.getChild("AttNameTuple").getChildren("AttName");
        // The 3 is only the initial capacity; any number of AttName children is accepted.
        List ss = new ArrayList(3);
        for (Iterator i = attNames.iterator(); i.hasNext();) {
            Element ae = (Element)i.next();
            String name = ae.getText();
            ss.add(new Integer(LabelXMLHelper.getColumnType(name, tableInfo)));
        }
        // Example: two AttName children give a colTypes array of length 2, one entry per tuple
        // position.
        int[] colTypes = new int[ss.size()];
        for (int i = 0; i < colTypes.length; i++) {
          colTypes[i] = ((Integer)ss.get(i)).intValue();
        }
    
        Element attTuple = condition.getChild("AttValueTuple");
        // A missing AttValueTuple is allowed, since a null element adds nothing.
        SelectionAttributes.addAttributeTupleToSelection(attTuple,selection,colTypes);
        Element attTupleSet = condition.getChild("AttValueTupleSet");
        if (attTupleSet != null) {
            for(Iterator i=attTupleSet.getChildren("AttValueTuple").iterator();i.hasNext();) {
                Element tupleElem=(Element)i.next();
                SelectionAttributes.addAttributeTupleToSelection(tupleElem,selection,colTypes);
            }
        }
    }
    // One set of label properties applies to every feature that the selection matches.
    LabelProperties props = createLabelProperties( themeElement.getChild( "LabelProperties"));
    aSelectionLabelTheme.setLabelProperties( props );
    return aSelectionLabelTheme;
  }

  /**
   * Creates a LabelProperties object for a given LabelProperties element.
   * A null element yields default properties.
   */
  public static LabelProperties createLabelProperties(Element aLabelPropsElement) {


    LabelProperties props = new LabelProperties();

    // A null element yields default properties without any tokens, constraints or rendition.
    if( aLabelPropsElement == null )
        return props;

    // LabelTokenList is optional.
    Element template = aLabelPropsElement.getChild( "LabelTokenList" );
    if (template != null) {
        Element tokenChild;
		// Flat list in which each token adds a text entry followed by its type; for example,
		// AttName "Name", a NewLineToken and Text "km" give Name, COLUMN, newline, EOL, km, TEXT.
		List expressionToks= new LinkedList();

        // End result is a list of pairs: [ text, type ], where the type is
        // column, text, end of line or tab.
        for( Iterator i = template.getChildren().iterator(); i.hasNext(); ) {
            tokenChild = (Element)i.next(); // LabelToken = AttName | Text | NewLineToken | TabToken

            // The checks run in this order, so a token with several children is taken by the first
            // that matches; a token that matches none adds nothing, which keeps the pairs aligned.
            Element attName = tokenChild.getChild( "AttName");
            if ( attName != null ) {
                expressionToks.add( attName.getText());
                expressionToks.add( ExpressionTokens.TOKEN_TYPE_COLUMN);
            }
			else if (tokenChild.getChildText( "Text" ) != null) {
				String text= tokenChild.getChildText( "Text" );
                expressionToks.add( text);
                expressionToks.add( ExpressionTokens.TOKEN_TYPE_TEXT);
			}
			else if (tokenChild.getChild("NewLineToken") != null) {
                expressionToks.add( "\n");
				expressionToks.add(ExpressionTokens.TOKEN_TYPE_EOL);
			}
			else if (tokenChild.getChild("TabToken") != null) {
                expressionToks.add( "\t");
				expressionToks.add(ExpressionTokens.TOKEN_TYPE_TAB);
			}
        }

		// set multiline mode
        Integer multiLineMode= LabelProperties.MULTILINE_TEXT_OFF;
        String multiLine=template.getAttributeValue("MultiLine");
        if (multiLine!=null) {
            if (multiLine.equals("yes")) {
                multiLineMode=LabelProperties.MULTILINE_TEXT_ON;
            }
            else if (multiLine.equals("compute")) {
                multiLineMode=LabelProperties.MULTILINE_TEXT_COMPUTE;
            }
        }
        // Tokens and the multiline mode are set only when LabelTokenList is present; otherwise
        // props keeps its defaults for both.
        props.setLabelExpressionToks(expressionToks);
        props.setMultiLineTextMode(multiLineMode);
	}

    // Look for LabelConstraints 0|1
    Element aElement = aLabelPropsElement.getChild( "LabelConstraints" );
    // LabelConstraints may appear once or not at all; when it is absent, every constraint keeps
    // its default.
    if( aElement != null )
      applyLabelConstraints( props, aElement );

    // create Style element if specified
    aElement = aLabelPropsElement.getChild( "Style" );
    if( aElement != null ) {
        // The rendition child is passed to the helper even when it is absent.
        Element rendition=aElement.getChild( "rendition" );          
        props.setRendition( LabelXMLHelper.createRendition( rendition) );
    }

    return props;
  }


  /**
   * Applies the visiblity constraints from the theme element to a label theme.
   */
  private static final void applyVisibilityConstraints( LabelTheme targetTheme,
      Element fromLabelTheme )
  {
    // A null theme, as createTheme gives for an unknown element name, is skipped.
    if ( targetTheme != null ) {
      Element visConstraints = fromLabelTheme.getChild( "VisibilityConstraints" );
      if ( visConstraints != null ) {
          VisibilityInfo visInfo=LabelXMLHelper.getVisibilityInfo(visConstraints);
          // All four values come from one VisibilityInfo, so a constraints element sets enabled,
          // zoom-aware, minimum and maximum together.
          targetTheme.setEnabled(visInfo.isEnabled());
          targetTheme.setZoom(visInfo.isZoomAware());
          targetTheme.setZoomMin(visInfo.getZoomMin());
          targetTheme.setZoomMax(visInfo.getZoomMax());
      }
    }
  }

/**
 * Applies label constraints to a LabelProperties object from the XML element.
 */
  private static void applyLabelConstraints( LabelProperties props,
      Element aLabelConstraints )
  {
    Element subElem;

	// Allow Duplication
	String booleanVal= aLabelConstraints.getChildText( "AllowDuplication" );
	// Boolean.valueOf gives true only for "true" in any letter case, and false for any other text;
	// a missing child leaves the property unchanged.
	if (booleanVal != null) props.setDuplicationAllowed(Boolean.valueOf(booleanVal));

    // Allow Overlap
	booleanVal= aLabelConstraints.getChildText( "AllowOverlap" );
	if (booleanVal != null) props.setOverlapAllowed(Boolean.valueOf(booleanVal));

    // Do Priority Override
	booleanVal= aLabelConstraints.getChildText( "DoPriorityOverride" );
	if (booleanVal != null) props.setOverridePriority(Boolean.valueOf(booleanVal));

	subElem= aLabelConstraints.getChild( "Priority" );
    if (subElem != null ) {
    	String type= subElem.getAttributeValue( "Type" );
    	String text=subElem.getText();
    	// The text must be a bare integer, because getText is not trimmed and surrounding
    	// whitespace makes parseInt throw NumberFormatException.
    	props.setPriority(Integer.parseInt(text));
    	// Only Type "relative" makes the priority cumulative; a missing or other Type gives false.
    	props.setPriorityCumulative(type != null && type.equals("relative") );
    }

	subElem= aLabelConstraints.getChild( "IntraGroupPriority" );
    if (subElem != null ) {
    	String type= subElem.getAttributeValue( "Type" );
   	    String text=subElem.getText();
		// Parsed in the same way as Priority, with the same need for an untrimmed bare integer.
		props.setIntraGroupPriority(Integer.parseInt(text));
    	props.setIntraGroupPriorityCumulative(type != null && type.equals("relative") );
    }

    // Force Horizontal
  	booleanVal= aLabelConstraints.getChildText( "ForceLabelHorizontal" );
  	if (booleanVal != null) props.setLineLabelHorizontal(Boolean.valueOf(booleanVal));

	// Alignment Hints
    subElem= aLabelConstraints.getChild( "Alignment" );
    if (subElem != null) {
        String horizAlign=subElem.getChildText( "HorizontalAlignment" );
        String vertAlign=subElem.getChildText( "VerticalAlignment" );
        // An unknown or missing alignment keyword passes null to the setter.
        props.setHorizontalAlignment(parseHorizontalAlignment(horizAlign));
        props.setVerticalAlignment(parseVerticalAlignment(vertAlign));
        
    }
    
     // Geometry calculation mode
    subElem= aLabelConstraints.getChild( "LabelGeometry" );
    if (subElem!=null) {
       String action=subElem.getAttributeValue("Action");
       // An unknown or missing Action passes null as the geometry mode.
       props.setGeometryCalculationMode(parseGeometryMode(action));
    }

    subElem = aLabelConstraints.getChild( "Offset" );
    if (subElem != null) {
        String heuristic=subElem.getAttributeValue("UseDefault");
        // UseDefault must be exactly "true"; it then wins over any explicit offsets in the
        // element.
        if (heuristic != null && heuristic.equals("true")) {
            props.setOffset(LabelProperties.DEFAULT_OFFSET);
        }
        else {
            String horizOffset=subElem.getChildText("HorizontalOffset");
            String vertOffset=subElem.getChildText("VerticalOffset");
            // When neither offset is given, no offset is set; a missing one counts as 0, so
            // HorizontalOffset 5 alone gives (5.0, 0.0).
            if (horizOffset!=null || vertOffset!= null) {
                double horiz=horizOffset==null? 0.0 : Double.parseDouble(horizOffset);
                double vert=vertOffset==null? 0.0 : Double.parseDouble(vertOffset);
                props.setOffset(new DoublePoint(horiz,vert));
            }
        }
    }
  }

  /**
   * Matches exact lowercase keywords only and returns null for null or any other text.
   */
  private static Integer parseHorizontalAlignment(String value) {
      Integer result=null;
      if (value != null) {
          if (value.equals("left")) {
              result=LabelProperties.HORIZ_ALIGN_LEFT;
          }
          else if (value.equals("center")) {
              result=LabelProperties.HORIZ_ALIGN_CENTER;
          }
          else if (value.equals("right")) {
              result=LabelProperties.HORIZ_ALIGN_RIGHT;
          }
          else if (value.equals("default")) {
              result=LabelProperties.HORIZ_ALIGN_DEFAULT;
          }
      }
      return result;
  }
  
  /**
   * Same rule as the horizontal parser: exact lowercase keywords map to constants, and anything
   * else gives null.
   */
  private static Integer parseVerticalAlignment(String value) {
      Integer result=null;
      if (value != null) {
          if (value.equals("baseline")) {
              result=LabelProperties.VERT_ALIGN_BASELINE;
          }
          else if (value.equals("center")) {
              result=LabelProperties.VERT_ALIGN_CENTER;
          }
          else if (value.equals("top")) {
              result=LabelProperties.VERT_ALIGN_TOP;
          }
          else if (value.equals("bottom")) {
              result=LabelProperties.VERT_ALIGN_BOTTOM;
          }
          else if (value.equals("default")) {
              result=LabelProperties.VERT_ALIGN_DEFAULT;
          }
      }
      return result;
  }
  
  /**
   * Null or an unknown value gives null instead of a default mode.
   */
  private static Integer parseGeometryMode(String value) {
      Integer result=null;
      if (value != null) {
          if (value.equals("computed")) {
              result=LabelProperties.GEOMETRY_COMPUTED;
          }
          else if (value.equals("static")) {
              result=LabelProperties.GEOMETRY_STATIC;
          }
          else if (value.equals("default")) {
              result=LabelProperties.GEOMETRY_DEFAULT;
          }
      }
      return result;
  }
}
