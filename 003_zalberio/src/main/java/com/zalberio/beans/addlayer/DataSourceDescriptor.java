/*
 * Builds one data source's description from a Properties table. The value at the given key becomes
 * the name, and keys formed by adding suffixes to that key supply the applet flag, the helper page
 * and class, and the page count. Each numbered page class is then created by reflection and
 * initialized from the same table. The constructor fails with a RuntimeException on a missing
 * count or page class, a page that cannot be created, or a data source that is disallowed while
 * running inside an applet. The getters only return what the constructor stored.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.util.AppletUtils;

import java.util.Properties;
import java.util.Vector;

public class DataSourceDescriptor
{
    //*****************************************************************************
    //  Static variables 
    //*****************************************************************************
    protected static final String dataSourcePrefix = "DataSource";
    /**
     * Each suffix is appended to the constructor's key; for example, key "DataSource1" yields
     * "DataSource1_Page_Count".
     */
    protected static final String allowedInAppletSuffix = "_Allowed_In_Applet";
    protected static final String helperPageSuffix = "_DPHelper_Page";
    protected static final String helperClassSuffix = "_DPHelper_Class";
    protected static final String pageCountSuffix = "_Page_Count";
    protected static final String pageSuffix = "_Page";

    //*****************************************************************************
    //  Variable Declarations 
    //*****************************************************************************
    int unusedIndex =0;
    String name;
    boolean allowedInApplet = false;
    String helperPage;
    String helperClass;
    Vector pages = new Vector();

    //*****************************************************************************
    //  Constructors
    //*****************************************************************************
    public DataSourceDescriptor(Properties props, String key)
    {
	this.name = props.getProperty(key);
	
	// A missing key counts as "true", so a data source is allowed unless it says otherwise; any
	// value other than "true" (in any case) disallows it.
	this.allowedInApplet = props.getProperty(key+allowedInAppletSuffix, "true").equalsIgnoreCase("true");
	if (AppletUtils.isInsideApplet() && !this.allowedInApplet)
	    throw new RuntimeException();
	
	this.helperPage = props.getProperty(key+helperPageSuffix);
	this.helperClass = props.getProperty(key+helperClassSuffix);
	
	String pageCountKey = key+pageCountSuffix;
	String sPageCount = props.getProperty(pageCountKey);
	
	if (sPageCount == null)
	    throw new RuntimeException(buildInvalidValueMessage(pageCountKey, sPageCount));
	
	// Non-numeric text throws NumberFormatException; zero or a negative count skips the loop and
	// leaves the page list empty.
	int pageCount = Integer.parseInt(sPageCount);
	
	for (int i=1; i<=pageCount; i++)
	{
	    // Pages are numbered from 1; with key "DataSource1" and i=2 the key is
	    // "DataSource1_Page2".
	    String pageKey = key+pageSuffix+i;
	    String pageClass = props.getProperty(pageKey);
	    
	    if (pageClass == null)
		throw new RuntimeException(buildInvalidValueMessage(pageKey, pageClass));
	    
	    AddLayerPage page = null;
	    
	    try
	    {
		// The class needs a public no-argument constructor; any failure here, from lookup, cast or
		// initFromProperties, is rethrown with only the class name and without the original cause.
		page = (AddLayerPage)Class.forName(pageClass).newInstance();
		page.initFromProperties(props, pageKey);
		// Pages are stored in their numbered order.
		pages.addElement(page);
	    }
	    catch (Exception e)
	    {
		throw new RuntimeException("Can't load AddLayerPage: "+pageClass);
	    }
	}
    }
    
    //*****************************************************************************
    //  Protected Methods
    //*****************************************************************************
    protected String getName()
    {
	return name;
    }

    

    protected boolean isAllowedInApplet()
    {
	return allowedInApplet;
    }
    
    
    
    protected String getHelperPage()
    {
	return helperPage;
    }
    
    
    
    protected String getHelperClass()
    {
	return helperClass;
    }
    
    
    
    protected Vector getPages()
    {
	// Returns the descriptor's own Vector, so changes made by a caller show up here.
	return pages;
    }
    
    
    
    public String toString()
    {
	return getName();
    }
    
    private String buildInvalidValueMessage(String key, String value)
    {
	return "Invalid " + key + " value:  " + value;
    }
}
