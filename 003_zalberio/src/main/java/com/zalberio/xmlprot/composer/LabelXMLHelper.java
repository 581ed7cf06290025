package com.zalberio.xmlprot.composer;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.xmlprot.AttNameType;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jdom.Element;

/**
 * Reads the small common pieces of the map definition XML: attribute values, renditions,
 * visibility constraints, property sets, key columns and named resources.
 */
public final class LabelXMLHelper
{
    /**
     * The factory is named as a string in the naming environment, so it is loaded only when
     * resolveNamedResource builds a context.
     */
    private static final String NAMED_RESOURCE_CONTEXT_FACTORY = "com.zalberio.jndi.namedres.NamedResourceContextFactory";

    /**
     * Static helpers only; never instantiated.
     */
    private LabelXMLHelper()
    {
    }

    /** Creates a rendition from a rendition, Style or NamedStyle element; null gives null. */
    public static Rendition createRendition(Element renditionElement)
    {
        return (renditionElement == null) ? null : RenditionXml.createRendition(renditionElement);
    }

    /**
     * Creates an attribute of a TableInfo column type from an AttValue element; an element with
     * IsNull="true" gives a null attribute, a null element gives null.
     */
    public static Attribute createAttribute(Element attValue, int columnType)
    {
        if (attValue == null)
        {
            return null;
        }
        // Only the exact text "true" marks a null value; a missing IsNull or any other text gives
        // a value.
        boolean isNull = "true".equals(attValue.getAttributeValue("IsNull"));
        return XMLAttributeConverter.createAttribute(attValue.getText(), columnType, isNull);
    }

    /**
     * The TableInfo type of a column, or the string type when the table or column is unknown.
     */
    public static int getColumnType(String columnName, TableInfo ti)
    {
        // Any exception from the table info counts as an unknown column, so the read goes on with
        // the string type instead of failing.
        try
        {
            if (ti != null)
            {
                int index = ti.getColumnIndex(columnName);
                // A negative index also falls through to the string type.
                if (index >= 0)
                {
                    return ti.getColumnType(index);
                }
            }
        }
        catch (Exception e)
        {
            // falls through to the string type
        }
        return AttNameType.STRING.getColumnType();
    }

    /** The TableInfo column type of a Type attribute value such as "int". */
    public static int getTableInfoType(String typeName)
    {
        return XMLAttributeConverter.getTableInfoType(typeName);
    }

    /** The Type attribute value of a TableInfo column type. */
    public static String getTableInfoType(int columnType)
    {
        return XMLAttributeConverter.getTypeName(columnType);
    }

    /** The XML type of an attribute's value. */
    public static AttNameType getAttNameType(Attribute a)
    {
        AttNameType t = AttNameType.fromColumnType(a.getType());
        // Column types without an XML type are written as strings.
        return (t == null) ? AttNameType.STRING : t;
    }

    /**
     * Reads a VisibilityConstraints element: IsEnabled, and ZoomConstraints with IsZoomAware,
     * LinearUnit, MinZoom and MaxZoom.
     */
    public static VisibilityInfo getVisibilityInfo(Element visibilityConstraints)
    {
        // Enabled unless IsEnabled reads exactly "false"; a missing IsEnabled element leaves the
        // constraints enabled.
        boolean enabled = !"false".equals(visibilityConstraints.getChildTextTrim("IsEnabled"));
        boolean zoomAware = false;
        Distance zoomMin = null;
        Distance zoomMax = null;
        Element zoom = visibilityConstraints.getChild("ZoomConstraints");
        if (zoom != null)
        {
            zoomAware = "true".equals(zoom.getChildTextTrim("IsZoomAware"));
            Element unitElement = zoom.getChild("LinearUnit");
            // Without a LinearUnit element the zoom bounds are in meters, e.g. MinZoom 500 gives a
            // Distance of 500 meters.
            LinearUnit unit = (unitElement == null) ? LinearUnit.meter : CoordSysXMLCreator.createLinearUnit(unitElement);
            String min = zoom.getChildTextTrim("MinZoom");
            String max = zoom.getChildTextTrim("MaxZoom");
            // A missing bound stays null; text that is not a number throws NumberFormatException.
            if (min != null)
            {
                zoomMin = new Distance(Double.parseDouble(min), unit);
            }
            if (max != null)
            {
                zoomMax = new Distance(Double.parseDouble(max), unit);
            }
        }
        return new VisibilityInfo(enabled, zoomAware, zoomMin, zoomMax);
    }

    /** Reads the Property children (Name, Value) of a PropertySet element. */
    public static Properties getProperties(Element propertySet)
    {
        Properties p = new Properties();
        if (propertySet != null)
        {
            for (Iterator it = propertySet.getChildren("Property").iterator(); it.hasNext();)
            {
                Element prop = (Element)it.next();
                String value = prop.getAttributeValue("Value");
                // A Property without Value is stored as an empty string, since Properties does not
                // accept null values.
                p.setProperty(prop.getAttributeValue("Name"), value == null ? "" : value);
            }
        }
        return p;
    }

    /** Reads the PropertySet of an ApplicationData element. */
    public static Properties getApplicationDataProperties(Element applicationData)
    {
        // applicationData must not be null; a missing PropertySet gives empty Properties.
        return getProperties(applicationData.getChild("PropertySet"));
    }

    /**
     * The positions, among the given column names, of the AttName children of a KeyColumns
     * element; an unknown name gives -1, a missing element an empty array.
     */
    public static int[] getPrimaryKeyIndices(Element keyColumns, String[] columnNames)
    {
        if (keyColumns == null)
        {
            return new int[0];
        }
        List names = keyColumns.getChildren("AttName");
        int[] indices = new int[names.size()];
        for (int i = 0; i < indices.length; i++)
        {
            String name = ((Element)names.get(i)).getTextTrim();
            // Stays -1 when no column matches. Matching ignores case and the first match wins,
            // e.g. columns {"ID", "Name"} and AttName "name" give 1.
            indices[i] = -1;
            for (int j = 0; j < columnNames.length; j++)
            {
                if (columnNames[j].equalsIgnoreCase(name))
                {
                    indices[i] = j;
                    break;
                }
            }
        }
        return indices;
    }

    /**
     * The names of the columns a theme list or a TextLabels element reads: the text of every
     * AttName element inside it. The set returned may be changed by the caller.
     */
    public static Set getRequiredColumns(Element themes)
    {
        // Duplicate AttNames appear once in the set.
        Set columns = new HashSet();
        addAttNames(themes, columns);
        return columns;
    }

    /**
     * Searches every level below e, but not inside an AttName element itself.
     */
    private static void addAttNames(Element e, Set columns)
    {
        for (Iterator it = e.getChildren().iterator(); it.hasNext();)
        {
            Element child = (Element)it.next();
            if (child.getName().equals("AttName"))
            {
                columns.add(child.getTextTrim());
            }
            else
            {
                addAttNames(child, columns);
            }
        }
    }

    /**
     * Reads a FeatureStyleColumn or LabelStyleColumn element: with Action "use" the StyleColumn
     * and its Format (mapbasic or mapxtreme), with "discover" no column and the type to be
     * determined, otherwise none.
     */
    public static RenditionInfo createPerFeatureRenditionInfo(Element styleColumnElement)
    {
        String column = null;
        // Stays none for a missing element, an unknown Action, or Action "use" with an unknown
        // Format.
        RenditionType type = RenditionType.none;
        if (styleColumnElement != null)
        {
            String action = styleColumnElement.getAttributeValue("Action");
            if ("use".equals(action))
            {
                Element sc = styleColumnElement.getChild("StyleColumn");
                // Action "use" requires a StyleColumn child.
                column = sc.getText();
                String format = sc.getAttributeValue("Format");
                if ("mapbasic".equals(format))
                {
                    type = RenditionType.mapbasic;
                }
                else if ("mapxtreme".equals(format))
                {
                    type = RenditionType.mapxtreme;
                }
            }
            else if ("discover".equals(action))
            {
                type = RenditionType.determine;
            }
        }
        return new RenditionInfo(column, type);
    }

    /**
     * Fetches the element of a named resource from its ResourceID element (ProviderURL,
     * ResourcePath, ResourceName) through the named resource naming service.
     */
    public static Element resolveNamedResource(Element resourceId) throws NamingException
    {
        // Each call builds its own context from an environment holding only the factory and the
        // provider URL.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, NAMED_RESOURCE_CONTEXT_FACTORY);
        env.put(Context.PROVIDER_URL, resourceId.getChildTextTrim("ProviderURL"));
        Context ctx = new InitialContext(env);
        String path = resourceId.getChildTextTrim("ResourcePath");
        String name = resourceId.getChildTextTrim("ResourceName");
        // A missing or empty ResourcePath looks up the bare name; otherwise e.g. path "styles" and
        // name "road" look up "styles/road".
        String fullName = (path == null || path.length() == 0) ? name : path + "/" + name;
        // The bound object must be a NamedResource, or the cast throws ClassCastException.
        NamedResource resource = (NamedResource)ctx.lookup(fullName);
        return resource.getElement();
    }
}
