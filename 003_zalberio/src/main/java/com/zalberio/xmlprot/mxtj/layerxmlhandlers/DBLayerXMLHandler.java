/*
 * Translates database layer settings between XML and the fields of a handler. readConnection and
 * readQuery parse connection and query elements into protected fields that subclasses read. Both
 * first call resetFields, so each call starts from defaults and clears values set by any earlier
 * call, including calls to the other method. The write side goes the other way, turning data
 * provider helpers into Connection and ServerQuery or ClientQuery elements. The base URL is
 * stripped from URLs read in and prepended to URLs written out, and one connection pool manager is
 * shared by all instances.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.util.MIConnectionPoolManager;
import com.zalberio.dp.util.ConnectionPools;
import com.zalberio.util.ParamList;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.composer.MapCommonElements;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * Reads and writes general database layer information, including connection,
 * query, styles.
 */
public abstract class DBLayerXMLHandler extends LayerXMLHandlerImpl
{
    
    /**
     * Set only from a ClientQuery; table, useQuotes and owner are set only from a ServerQuery.
     */
    protected String query = null;
    protected String table = null;
    protected boolean useQuotes = false;
    protected String owner = null;
    // if true, a primary key column has to be discovered for the layer
    protected boolean requiresPrimaryKey = false;
    // if true, the layer is a MapDefinitionLayer in a TableInfoRequest
    protected boolean mapDefinitionLayer = false;
    protected String geoColumn = null;
    protected String xColumn = null;
    protected String yColumn = null;
    protected CoordSys coordSys = null;
    /**
     * Key column names in document order; a single DISCOVER_PRIM_KEY_COL entry asks for the key to
     * be discovered, and generatedKey is set with it.
     */
    protected String[] keyColumns = null;
    protected boolean generatedKey = false;
    protected int dimension = 2;
    protected String styleColumn = null;
    /**
     * Stays none unless a FeatureStyleColumn action changes it; the discover action sets
     * determine.
     */
    protected RenditionType styleRenditionType = RenditionType.none;
    protected String labelStyleColumn = null;
    protected RenditionType labelRenditionType = RenditionType.none;
    protected String url = null;
    protected Properties connectionProperties = null;
    protected String driverClass = null;
    /**
     * Prefix removed from incoming Url text and added back in front of outgoing URLs.
     */
    private String baseUrl;

    /**
     * Static, so one pool manager serves every handler instance.
     */
    protected static MIConnectionPoolManager connectionPoolManager = ConnectionPools.createConnectionPoolManager();
    
    
    public DBLayerXMLHandler(String baseUrl)
    {
        this.baseUrl = baseUrl;
        resetFields();
    }
    
    /**
     * Puts every parsed field back to its default; baseUrl is not touched.
     */
    private void resetFields()
    {
        query = null;
        table = null;
        useQuotes = false;
        owner = null;
        geoColumn = null;
        xColumn = null;
        yColumn = null;
        coordSys = null;
        keyColumns = null;
        generatedKey = false;
        dimension = 2;
        styleColumn = null;
        styleRenditionType = RenditionType.none;
        labelStyleColumn = null;
        labelRenditionType = RenditionType.none;
        requiresPrimaryKey = false;
        mapDefinitionLayer = false;
        url = null;
        connectionProperties = null;
        driverClass = null;
    }
    
    public ParamList getDataProviderInitParamList(Element connectionElem)
        throws Exception
    {
        ParamList params = new ParamList();
        Element elem;
        // Keeps the Url text after its first baseUrl.length() characters; with a 5-character
        // baseUrl, Url text of 12 characters leaves the last 7.
        params.put("url", connectionElem.getChildText("Url").substring(baseUrl.length()));
        ParamList connectparams = null;
        String s;
        String user = connectionElem.getChildText("Username");
        String password = connectionElem.getChildText("Password");
        // The nested parameter list is created only when a user, password or property exists; a
        // missing user or password is simply not put.
        if (user != null || password != null)
        {
            connectparams = new ParamList();
            if (user != null)
            {
                connectparams.put("user", user);                                                
            }
            if (password != null)
            {
                connectparams.put("password", password);                                                
            }
        }
        
        elem = connectionElem.getChild("PropertySet");
        if(elem != null)
        {
            Iterator i = elem.getChildren("Property").iterator();
            // Created here when properties exist but neither user nor password did, so the put
            // below always has a list to write to.
            if (i.hasNext() && connectparams == null)
            {
                connectparams = new ParamList();
            }
            while (i.hasNext())
            {
                elem = (Element)i.next();
                s = elem.getAttributeValue("Name");
                
                // the driver class is a data provider parameter, every other
                // property is a connection parameter
                if (s.equals("driverclass"))
                {
                    // driverclass goes into the top-level list, where readConnection reads it
                    // back; every other name becomes a connection property.
                    params.put(s, elem.getAttributeValue("Value"));
                }
                else
                {
                    connectparams.put(
                    	elem.getAttributeValue("Name"), 
                    	elem.getAttributeValue("Value"));
                }
            }
        }
        
        if(connectparams != null)
        {
        	// Nested under connectparams only when at least one entry was added.
        	params.put("connectparams", connectparams);
        }
 
        return params;
    }
    
    protected void readConnection(Element connectionElem) throws Exception
    {
        resetFields();
        ParamList cParams = getDataProviderInitParamList(connectionElem);
        
        url = cParams.getString("url", null);
        ParamList par;
        if((par = cParams.getParamList("connectparams", null)) != null)
        {
        	// Connection parameters, including user and password, become the Properties handed to
        	// the driver setup.
        	connectionProperties = par.toProperties();
        }
        driverClass = cParams.getString("driverclass", null);
    }
    
    protected void readQuery(Element queryElem) throws Exception
    {
        resetFields();
        
        // Marked as a map definition layer only when it is a MapDefinitionLayer element directly
        // inside TableInfoRequest; such layers are then made to require a primary key.
        if ( queryElem.getName().equals("MapDefinitionLayer") && 
        	queryElem.getParent() != null && 
        	queryElem.getParent().getName().equals("TableInfoRequest") )
        {
            mapDefinitionLayer = true;
        }

        Element sq = queryElem.getChild("ServerQuery");
        Element cq = queryElem.getChild("ClientQuery");
        Element geom = null;
        
        // A ServerQuery wins when both query kinds are present.
        if (sq != null)
        {
			Element table_elem = sq.getChild("Table");
			table = table_elem.getText();
			String str;
			if ((str = table_elem.getAttributeValue("UseQuotes")) != null)
			{
				// Any UseQuotes text other than true, ignoring case, gives false.
				useQuotes = new Boolean(str).booleanValue();
			}
			owner = table_elem.getAttributeValue("Owner");
			geom = sq.getChild("TableGeometry");
        }
        else if (cq != null)
        {
            query = cq.getChildText("Query");
            geom = cq.getChild("QueryGeometry");
        }
        
        Element geomElm = null;

		if (geom != null)
		{
			Element ne;
			// GeoColumn is preferred; the XY columns are read only when no GeoColumn exists.
			if ((geomElm = geom.getChild("GeoColumn")) != null)
			{
				geoColumn = geomElm.getChildText("AttName");
			}
			else if ((geomElm = geom.getChild("XYColumns")) != null)
			{
				xColumn = geomElm.getChildText("XColumn");
				yColumn = geomElm.getChildText("YColumn");
			}
			if ((ne = geom.getChild("CoordinateReferenceSystem")) != null)
			{
				coordSys = CoordSysXMLCreator.createCoordSys(ne);
			}
		}

		// Key columns come from the first source that yields a list: a non-empty KeyColumns
		// element, then the AttName list of a FeatureStyle SelectionTheme condition, then that of
		// a TextLabels SelectionLabelTheme condition.
		List keyAttributeElements = null;
		Element keyColumnsElement = queryElem.getChild("KeyColumns");
		if ((keyColumnsElement != null) && (keyColumnsElement.hasChildren()))
		{
			keyAttributeElements = keyColumnsElement.getChildren("AttName");
		}
		
		if (keyAttributeElements == null)
		{
			Element fs;
			if ((fs = queryElem.getChild("FeatureStyle")) != null &&
				(fs = fs.getChild("FeatureThemeList")) != null &&
				(fs = fs.getChild("SelectionTheme")) != null)
			{
				Element attCondE;
				if ((attCondE = fs.getChild("AttCondition")) != null)
				{					
					keyAttributeElements = attCondE.getChildren("AttName");
				}
				else if ((attCondE = fs.getChild("AttTupleCondition")) != null)
				{					
					keyAttributeElements = attCondE.getChild("AttNameTuple").getChildren("AttName");				
				}
			}
		}

	   	if (keyAttributeElements == null)
		{
			Element lt;
			if ((lt = queryElem.getChild("TextLabels")) != null &&
				(lt = lt.getChild("LabelThemeList")) != null &&
				(lt = lt.getChild("SelectionLabelTheme")) != null)
			{
				Element attCondE;
				if ((attCondE = lt.getChild("AttCondition")) != null)
				{					
					keyAttributeElements = attCondE.getChildren("AttName");
				}
				else if ((attCondE = lt.getChild("AttTupleCondition")) != null)
				{					
					keyAttributeElements = attCondE.getChild("AttNameTuple").getChildren("AttName");				
				}
			}
		}

		int numAttribute;
		// An empty list from whichever source matched leaves keyColumns null.
		if (keyAttributeElements != null &&
			(numAttribute = keyAttributeElements.size()) > 0)
		{
			keyColumns = new String [numAttribute];
			
			for (int i = 0; i < numAttribute; i++)
			{
				keyColumns[i] = ((Element)keyAttributeElements.get(i)).getText();
			}
		}

		//For cq, discover the primary key field; for a server query,
		//check whether the required columns ask for it
		if (keyColumns == null && cq != null)
		{
			// A client query with no keys gets the sentinel column name so the key is discovered,
			// and generatedKey records that the key was not given.
			keyColumns = new String[1];
			keyColumns[0] = "DISCOVER_PRIM_KEY_COL";
			generatedKey = true;
		}
		else if (keyColumns == null && sq != null)
		{
			Element requiredColumnsElement = queryElem.getChild("RequiredColumns");
			if (requiredColumnsElement != null)
			{
				List l = requiredColumnsElement.getChildren("AttName");
				// Stops at the first required column named like the sentinel; if there is none,
				// requiresPrimaryKey stays false.
				for (int xc = 0; xc < l.size() &&
					(requiresPrimaryKey==false); xc++)
				{
					String colname = ((Element)l.get(xc)).getText();
					requiresPrimaryKey = colname.equals("DISCOVER_PRIM_KEY_COL");
				}
			}
		}
		if (keyColumns == null && mapDefinitionLayer == true)
		{
			// mapDefinitionLayer dataProviders must have primary key columns
			requiresPrimaryKey = true;
		}
       /**
        * Get the feature style column.
        */
        Element fs;
		if ((fs = queryElem.getChild("FeatureStyle")) != null &&
			(fs = fs.getChild("FeatureStyleColumn")) != null)
		{
			String action = fs.getAttributeValue("Action");
			// With use, StyleColumn is mandatory and its Format picks mapbasic or mapxtreme; any
			// other format leaves the type at none.
			if (action.equals("use"))
			{
				styleColumn = fs.getChildText("StyleColumn");
				if (styleColumn == null)
				{
					throw new Exception("XML ELEMENT StyleColumn must be present when " +
						   "ELEMENT FeatureStyleColumn has ATTRIBUTE Action=\"" + action + "\"");
				}

				Element styleColElem = fs.getChild("StyleColumn");
				String format = styleColElem.getAttributeValue("Format");
				if (format.equals("mapbasic"))
				{
					styleRenditionType = RenditionType.mapbasic;
				}
				else if (format.equals("mapxtreme"))
				{
					styleRenditionType = RenditionType.mapxtreme;
				}
			}
			else if (action.equals("discover"))
			{
				// discover and none both clear the column; an action with any other value leaves
				// the defaults set by resetFields.
				styleColumn = null;
				styleRenditionType = RenditionType.determine;
			}
			else if (action.equals("none"))
			{
				styleColumn = null;
				styleRenditionType = RenditionType.none;
			}
        }
       /**
        * Get the text label style column.
        */
        Element lt;
		if ((lt = queryElem.getChild("TextLabels")) != null &&
			(lt = lt.getChild("LabelStyleColumn")) != null)
		{
			String action = lt.getAttributeValue("Action");
			// Same rules as the feature style column, applied to the label style fields.
			if (action.equals("use"))
			{
				labelStyleColumn = lt.getChildText("StyleColumn");
				if (labelStyleColumn == null)
				{
					throw new Exception("XML ELEMENT StyleColumn must be present when " +
						   "ELEMENT LabelStyleColumn has ATTRIBUTE Action=\"" + action + "\"");
				}
				Element styleColElem = lt.getChild("StyleColumn");
				String format = styleColElem.getAttributeValue("Format");
				if (format.equals("mapbasic"))
				{
					labelRenditionType = RenditionType.mapbasic;
				}
				else if (format.equals("mapxtreme"))
				{
					labelRenditionType = RenditionType.mapxtreme;
				}
			}
			else if (action.equals("discover"))
			{
				labelStyleColumn = null;
				labelRenditionType = RenditionType.determine;
			}
			else if (action.equals("none"))
			{
				labelStyleColumn = null;
				labelRenditionType = RenditionType.none;
			}
        }
    }

    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception
    {
    	// The helper must be a DBDataProviderHelper; baseUrl is put back in front of the stored
    	// URL before addRemoteUrl is applied.
    	String dbUrl = LayerXMLHandlerImpl.addRemoteUrl(baseUrl + ((DBDataProviderHelper)dpHelper).getUrl(), dpRef);
		
		Properties properties = ((DBDataProviderHelper)dpHelper).getConnectionProperties();
		String driverClass = ((DBDataProviderHelper)dpHelper).getDriverClass();

		// The driver class is written back as a driverclass property, matching how
		// getDataProviderInitParamList separates it on read.
		if (driverClass != null)
		{
			properties.setProperty("driverclass", driverClass);
		}
	   
		return MapCommonElements.createConnection(dbUrl, null, null, properties);
    }
    
    public Element createQueryElement(TableDescHelper dpHelper) throws Exception
    {
        Element queryElem = null;
        // A table name selects a server query; otherwise the helper's query string is written as a
        // client query.
        if (dpHelper.getTableName() != null)
        {
            queryElem = createServerQuery(dpHelper);
        }
        else 
        {
			queryElem = createClientQuery(dpHelper);
        }
		return queryElem;
    }

	private Element createServerQuery(TableDescHelper dpHelper)
	{
		DBTableDescHelper dbHelper = (DBTableDescHelper)dpHelper;
		Element se = new Element("ServerQuery");
		Element tElem = new Element("Table");
		tElem.addContent(dbHelper.getTableName());
		String owner = dbHelper.getOwner();
		if (owner != null)
		{
			tElem.addAttribute("Owner", owner);
		}
		tElem.addAttribute("UseQuotes", dbHelper.isUseQuotes()?"true":"false");
		
		Element geomElem = new Element("TableGeometry");
		
		String sc = dbHelper.getSpatialColumn();
		if (sc != null)
		{
			Element ne = new Element("AttName");
			ne.addContent(sc);
			geomElem.addContent(new Element("GeoColumn").addContent(ne));
		}
		
		String xColumn = dbHelper.getXColumn();
		if (xColumn != null)
		{
			Element ne = new Element("XYColumns");
			ne.addContent(new Element("XColumn").addContent(xColumn));
			ne.addContent(new Element("YColumn").addContent(dbHelper.getYColumn()));
			geomElem.addContent(ne);
		}
		
		CoordSys cs = dbHelper.getCoordSys();
		if (cs != null)
		{
			geomElem.addContent(CoordSysXMLCreator.createXML(cs));
		}

		se.addContent(tElem);
		// TableGeometry is written only when it holds a geometry column, XY columns or a
		// coordinate system.
		if (geomElem.hasChildren())
		{
			se.addContent(geomElem);
		}
		return se;
	}

	private Element createClientQuery(TableDescHelper dpHelper)
	{
		DBTableDescHelper dbHelper = (DBTableDescHelper)dpHelper;
        Element ce = new Element("ClientQuery");
		Element qe = new Element("Query")
			.addContent(dbHelper.getQueryString());

		Element geomElem = new Element("QueryGeometry");
		if (dbHelper.getSpatialColumn() != null)
		{
			Element ne = new Element("AttName").addContent(dbHelper.getSpatialColumn());
			geomElem.addContent(new Element("GeoColumn").addContent(ne));
		}
		if (dbHelper.getXColumn() != null)
		{
			Element ne = new Element("XYColumns");
			ne.addContent(new Element("XColumn").addContent(dbHelper.getXColumn()));
			ne.addContent(new Element("YColumn").addContent(dbHelper.getYColumn()));
			geomElem.addContent(ne);
		}
		// Unlike the server form, QueryGeometry is always added and always receives a coordinate
		// system element.
		geomElem.addContent(CoordSysXMLCreator.createXML(dbHelper.getCoordSys()));
		ce.addContent(qe).addContent(geomElem);
		return ce;
	}
}
