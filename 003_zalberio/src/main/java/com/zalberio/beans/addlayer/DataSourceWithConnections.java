/*
 * Extends a data source description with the named connections listed in the same properties
 * table. It reads NamedConnection1, NamedConnection2, ... until the first missing number. For each
 * connection it follows the connection's "_DataSource" value to that data source's helper page and
 * class. If no connection is found, construction fails.
 */
package com.zalberio.beans.addlayer;

import java.util.Properties;
import java.util.Vector;

public class DataSourceWithConnections extends DataSourceDescriptor
{
    //*****************************************************************************
    //  Static variables 
    //*****************************************************************************
    protected static final String namedConnectionPrefix = "NamedConnection";
    protected static final String dataSourceSuffix = "_DataSource";

    //*****************************************************************************
    //  Variable Declarations 
    //*****************************************************************************
    Vector connections = new Vector();

    //*****************************************************************************
    //  Constructors
    //*****************************************************************************
    public DataSourceWithConnections(Properties props, String key)
    {
	super(props, key);
	
	// The loop ends only at the first missing NamedConnectionN, so numbering after a gap is
	// ignored.
	for (int i=1; true; i++)
	{
	    String namedConnectionKey = namedConnectionPrefix+i;
	    
	    String namedConnection = props.getProperty(namedConnectionKey);
	    
	    if (namedConnection==null)
		break;
	    
	    // The helper values come from the referenced data source's keys; for example,
	    // NamedConnection1_DataSource=DataSource2 reads DataSource2_DPHelper_Page and
	    // DataSource2_DPHelper_Class.
	    String dataSourceKey = props.getProperty(namedConnectionKey+dataSourceSuffix);
	    String helperPage = props.getProperty(dataSourceKey+helperPageSuffix);
	    String helperClass = props.getProperty(dataSourceKey+helperClassSuffix);
	    connections.addElement(new NamedConnection(namedConnection, helperPage, helperClass));
	}
	
	// With no named connections the constructor throws, with no message.
	if (connections.size() == 0)
	    throw new RuntimeException();
    }
    
    //*****************************************************************************
    //  Protected Methods
    //*****************************************************************************
    protected Vector getConnections()
    {
	return connections;
    }
}
