/*
 * Converts a data-bound layer's XML description to and from a composite provider that pairs a TAB
 * geometry source with a JDBC join source, and back again. On the read side, the combined URL is
 * split into a geometry part and a join part, and properties are routed by their name prefix. Each
 * half is then handed to a fresh TABLayerXMLHandler or JDBCLayerXMLHandler as a synthetic
 * connection or query element. On the write side, createConnectionElement and createQueryElement
 * produce the same URL scheme, property prefixes and SQL join text that the read methods parse, so
 * changes to one side must be mirrored on the other. No state is kept between calls.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.databinding.Aggregation;
import com.zalberio.dp.databinding.DataBindingDataProvider;
import com.zalberio.dp.databinding.DataBindingDataProviderHelper;
import com.zalberio.dp.databinding.DataBindingTableDescHelper;
import com.zalberio.dp.databinding.JDBCDataProvider;
import com.zalberio.dp.databinding.JDBCDataProviderHelper;
import com.zalberio.dp.databinding.JDBCTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.xmlprot.composer.MapCommonElements;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Handler for data bound layers.
 */
public class DataBindingLayerXMLHandler extends LayerXMLHandlerImpl
{
    /**
     * Alias given to a bound JDBC subquery in generated SQL; createTableDescHelper looks for it to
     * separate the subquery text from the name used in join clauses and in UseQuotes/Owner
     * entries.
     */
    private static final String JDBC_QUERY_ALIAS="JDBCQUERY";
    /**
     * Leading marker of the combined URL; the read methods strip exactly this many characters
     * without checking that the marker is present.
     */
    private static final String DATA_BINDING_PREFIX="databinding:";
    /**
     * Marks where the geometry source URL starts inside the combined URL, and, as a property-name
     * prefix, which properties belong to that source.
     */
    private static final String GEO_SOURCE_KEY="geosource=";
    /**
     * Same role for the JDBC join source; the two segments may come in either order, because each
     * one ends where the other key begins or at the end of the URL.
     */
    private static final String JOIN_SOURCE_KEY="joinsource=";

	/**
	 * Builds the combined provider by splitting the connection element into two standalone
	 * connections and delegating each one to the matching handler.
	 */
	public DataProvider createDataProvider(Element element) throws Exception
	{
		String url=element.getChildText("Url");
		url=url.substring(DATA_BINDING_PREFIX.length());
		Properties geoProperties=new Properties();
        Properties joinProperties=new Properties();
		Element propSet=element.getChild("PropertySet");
		if(propSet!=null)
		{
			List props=propSet.getChildren("Property");
            Iterator iter=props.iterator();
			while(iter.hasNext())
			{
				Element prop=(Element)iter.next();
				String key=prop.getAttributeValue("Name");
				String value=prop.getAttributeValue("Value");
                // Properties with neither prefix are dropped; the prefix is removed so each
                // delegate sees its own plain property names.
                if(key.startsWith(GEO_SOURCE_KEY)) //set up props for file DP
                {
    				geoProperties.put(key.substring(GEO_SOURCE_KEY.length()),value);
                }
                else if(key.startsWith(JOIN_SOURCE_KEY)) //set up props for jdbc DP
                {
                    joinProperties.put(key.substring(JOIN_SOURCE_KEY.length()),value);
                }
			}
		}
        // Example: "geosource=A?p=1joinsource=B" gives offset 10 and end 15, so geoUrl is "A?p=1";
        // the join search below yields "B".
        int offset=url.indexOf(GEO_SOURCE_KEY)+GEO_SOURCE_KEY.length();
        int end=url.indexOf(JOIN_SOURCE_KEY,offset);
        if(end<0)
            end=url.length();
        String geoUrl=url.substring(offset,end);
		// Wrapping each half in its own connection element lets the delegate parse it exactly as
		// it would a standalone layer.
		DataProvider tabDP=new TABLayerXMLHandler().createDataProvider(
                                MapCommonElements.createConnection(geoUrl,null,null,geoProperties));

        offset=url.indexOf(JOIN_SOURCE_KEY)+JOIN_SOURCE_KEY.length();
        end=url.indexOf(GEO_SOURCE_KEY,offset);
        if(end<0)
            end=url.length();
		String joinUrl=url.substring(offset,end);
		DataProvider jdbcDP=new JDBCLayerXMLHandler().createDataProvider(
                                MapCommonElements.createConnection(joinUrl,null,null,joinProperties));

		// The join delegate's result is cast because DataBindingDataProvider needs the
		// JDBC-specific provider type.
		return new DataBindingDataProvider(tabDP,(JDBCDataProvider)jdbcDP);
	}

	/**
	 * Uses the same URL and property split as createDataProvider, but yields helpers; both parsers
	 * must stay in step with the format that createConnectionElement writes.
	 */
	public DataProviderHelper createDataProviderHelper(Element element) throws Exception
	{
		String url=element.getChildText("Url");
		url=url.substring(DATA_BINDING_PREFIX.length());
		Properties geoProperties=new Properties();
        Properties joinProperties=new Properties();
		Element propSet=element.getChild("PropertySet");
		if(propSet!=null)
		{
			List props=propSet.getChildren("Property");
            Iterator iter=props.iterator();
			while(iter.hasNext())
			{
				Element prop=(Element)iter.next();
				String key=prop.getAttributeValue("Name");
				String value=prop.getAttributeValue("Value");
                if(key.startsWith(GEO_SOURCE_KEY))
                {
    				geoProperties.put(key.substring(GEO_SOURCE_KEY.length()),value);
                }
                else if(key.startsWith(JOIN_SOURCE_KEY))
                {
                    joinProperties.put(key.substring(JOIN_SOURCE_KEY.length()),value);
                }
			}
		}
        int offset=url.indexOf(GEO_SOURCE_KEY)+GEO_SOURCE_KEY.length();
        int end=url.indexOf(JOIN_SOURCE_KEY,offset);
        if(end<0)
            end=url.length();
        String geoUrl=url.substring(offset,end);
		DataProviderHelper tabDPH=new TABLayerXMLHandler().createDataProviderHelper(
                                MapCommonElements.createConnection(geoUrl,null,null,geoProperties));

        offset=url.indexOf(JOIN_SOURCE_KEY)+JOIN_SOURCE_KEY.length();
        end=url.indexOf(GEO_SOURCE_KEY,offset);
        if(end<0)
            end=url.length();
		String joinUrl=url.substring(offset,end);
		DataProviderHelper jdbcDPH=new JDBCLayerXMLHandler().createDataProviderHelper(
                                MapCommonElements.createConnection(joinUrl,null,null,joinProperties));

		// The casts require the TAB and JDBC handlers to return their specific helper types.
		return new DataBindingDataProviderHelper((TABDataProviderHelper)tabDPH,(JDBCDataProviderHelper)jdbcDPH);
	}

	/**
	 * Parses SQL of the form "SELECT f FROM geo, join WHERE geo.a=join.b AND ...". It builds a TAB
	 * and a JDBC table helper from synthetic elements, plus the column pairs and any aggregations.
	 */
	public TableDescHelper createTableDescHelper(Element element) throws Exception
	{
		Element sq=element.getChild("ServerQuery");
        DataBindingTableDescHelper result=null;
        TABTableDescHelper tabTDH=null;
        JDBCTableDescHelper jdbcTDH=null;
        String geoBindingColumns[]=null;
        String joinBindingColumns[]=null;
        String queryFields=null;
		if(sq!=null)
		{
			Element table=sq.getChild("Table");
			String query=table.getText();
            // Keywords are located on the upper-cased text, so their case does not matter. WHERE
            // is taken from its last occurrence, so a join subquery that has its own WHERE stays
            // inside joinTableName.
            int index=query.toUpperCase().indexOf(" FROM ");
            // Example: "SELECT SUM(pop) FROM states, t WHERE ..." gives queryFields "SUM(pop)".
            queryFields=query.substring(query.toUpperCase().indexOf("SELECT ")+"SELECT ".length(),index).trim();
            // The geometry table name runs from FROM to the first comma after it.
            String geoTableName=query.substring(index+" FROM ".length(),query.indexOf(",",index)).trim();
            String joinTableName=query.substring(query.indexOf(",",index)+1,query.toUpperCase().lastIndexOf(" WHERE ")).trim();
            String alias=null;
            // A subquery written as "(...) AS JDBCQUERY" is split: alias keeps the parenthesised
            // text to pass to the JDBC handler, while joins and attribute lookups use the alias
            // name.
            if(joinTableName.toUpperCase().indexOf(" AS "+JDBC_QUERY_ALIAS)!=-1)
            {
                alias=joinTableName.substring(0,joinTableName.indexOf(" AS "+JDBC_QUERY_ALIAS));
                joinTableName=JDBC_QUERY_ALIAS;
            }
            String clauses=query.substring(query.toUpperCase().lastIndexOf(" WHERE ")+" WHERE ".length());
            // Counts clauses as the number of " AND " separators plus one; the separator is
            // matched with its exact case. Example: "s.a=t.b AND s.c=t.d" gives 2.
            int numClauses=0;
            int offset=0;
            do
            {
                numClauses++;
                offset=clauses.indexOf(" AND ",offset);
                if(offset>-1)
                    offset+=" AND ".length();
            }while(offset>0);

            geoBindingColumns=new String[numClauses];
            joinBindingColumns=new String[numClauses];

            int clauseNum=0;
            offset=0;
            do
            {
                // Each pass takes the text up to the next " AND " or to the end, then skips past
                // the separator.
                int start=offset;
                offset=clauses.indexOf(" AND ",offset);
                if(offset<0)
                    offset=clauses.length();
                String clause=clauses.substring(start,offset);
                // Example: for "states.id=t.sid" with tables "states" and "t", the geo column is
                // the text after "states." up to "=", namely "id", and the join column is "sid".
                // The join name is searched only after "=".
                geoBindingColumns[clauseNum]=clause.substring(clause.indexOf(geoTableName)+geoTableName.length()+1,clause.indexOf("=")).trim();
                joinBindingColumns[clauseNum]=clause.substring(clause.indexOf(joinTableName,clause.indexOf("="))+joinTableName.length()+1).trim();
                clauseNum++;
                offset=offset+" AND ".length();
            } while(offset<clauses.length());

            // Both attributes use the format "table.value;table.value" that createQueryElement
            // writes; each table's value is read after its name and the dot, up to ";" or the end.
            String geoUseQuotes=table.getAttributeValue("UseQuotes");
            String geoOwner=table.getAttributeValue("Owner");
            //assume ;-separated list of 'tablename.attribute'
            Element newTable=new Element(element.getName());
            Element newQuery=new Element("ServerQuery");
            Element newSubTable=new Element("Table");
            newSubTable.addContent(geoTableName);
            if(geoUseQuotes!=null && geoUseQuotes.indexOf(geoTableName)!=-1)
            {
                int startIndex=geoUseQuotes.indexOf(geoTableName);
                startIndex+=geoTableName.length()+1;
                int endIndex=geoUseQuotes.indexOf(";",startIndex);
                if(endIndex<0)
                    endIndex=geoUseQuotes.length();
                // Example: UseQuotes "states.Y;t.N" gives "Y" for states.
                newSubTable.addAttribute("UseQuotes",geoUseQuotes.substring(startIndex,endIndex));
            }
            if(geoOwner!=null && geoOwner.indexOf(geoTableName)!=-1)
            {
                int startIndex=geoOwner.indexOf(geoTableName);
                startIndex+=geoTableName.length()+1;
                int endIndex=geoOwner.indexOf(";",startIndex);
                if(endIndex<0)
                    endIndex=geoOwner.length();
                newSubTable.addAttribute("Owner",geoOwner.substring(startIndex,endIndex));
            }
            newQuery.addContent(newSubTable);
            newTable.addContent(newQuery);
            tabTDH=(TABTableDescHelper)new TABLayerXMLHandler().createTableDescHelper(newTable);

            //create new fake element for JDBClayerxmlhandler, with UseQuotes and Owner if needed
            newTable=new Element(element.getName());
            newQuery=new Element("ServerQuery");
            newSubTable=new Element("Table");
            if(alias!=null)
                newSubTable.addContent(alias);
            else
                newSubTable.addContent(joinTableName);
            if(geoUseQuotes!=null && geoUseQuotes.indexOf(joinTableName)!=-1)
            {
                int startIndex=geoUseQuotes.indexOf(joinTableName);
                startIndex+=joinTableName.length()+1;
                int endIndex=geoUseQuotes.indexOf(";",startIndex);
                if(endIndex<0)
                    endIndex=geoUseQuotes.length();
                newSubTable.addAttribute("UseQuotes",geoUseQuotes.substring(startIndex,endIndex));
            }
            if(geoOwner!=null && geoOwner.indexOf(joinTableName)!=-1)
            {
                int startIndex=geoOwner.indexOf(joinTableName);
                startIndex+=joinTableName.length()+1;
                int endIndex=geoOwner.indexOf(";",startIndex);
                if(endIndex<0)
                    endIndex=geoOwner.length();
                newSubTable.addAttribute("Owner",geoOwner.substring(startIndex,endIndex));
            }
            newQuery.addContent(newSubTable);
            newTable.addContent(newQuery);

			jdbcTDH=(JDBCTableDescHelper)new JDBCLayerXMLHandler().createTableDescHelper(newTable);
		}
        // When there is no ServerQuery, the helper is still built, but with null sub-helpers and
        // null column arrays.
        result=new DataBindingTableDescHelper(tabTDH,jdbcTDH,geoBindingColumns,joinBindingColumns);
        // "*" means plain selection, so no aggregations are recorded. Otherwise each
        // comma-separated "FUNC(col)" maps col to FUNC; for example "SUM(pop), AVG(area)" gives
        // pop→SUM and area→AVG.
        if(queryFields!=null && queryFields.indexOf("*")==-1)
        {
            StringTokenizer strTok=new StringTokenizer(queryFields,",");
            while(strTok.hasMoreTokens())
            {
                String token=strTok.nextToken();
                int aggrIndex=token.indexOf("(");
                result.addAggregation(token.substring(aggrIndex+1,token.indexOf(")")).trim(),
                                        new Aggregation(token.substring(0,aggrIndex).trim()));
            }
        }
		return result;
	}

	/**
	 * The inverse of createDataProvider: it writes "databinding:geosource=<tab
	 * url>joinsource=<jdbc url>" and merges both property sets under their prefixes.
	 */
	public Element createConnectionElement(DataProviderRef dpRef,DataProviderHelper dph) throws Exception
	{
		DataBindingDataProviderHelper helper=(DataBindingDataProviderHelper)dph;
		StringBuffer tempUrl=new StringBuffer(DATA_BINDING_PREFIX);
		Properties props=new Properties();
        tempUrl.append(GEO_SOURCE_KEY);
        Element temp=new TABLayerXMLHandler().createConnectionElement(dpRef,helper.getGeoDataProviderHelper());
        tempUrl.append(temp.getChild("Url").getText());
		Element propSet=temp.getChild("PropertySet");
		if(propSet!=null)
		{
			List propertyElements=propSet.getChildren("Property");
            Iterator iter=propertyElements.iterator();
			while(iter.hasNext())
			{
				Element prop=(Element)iter.next();
				String key=prop.getAttributeValue("Name");
				String value=prop.getAttributeValue("Value");
				// The prefix lets the read methods route each property back to the TAB connection.
				props.put(GEO_SOURCE_KEY+key,value);
			}
		}
        tempUrl.append(JOIN_SOURCE_KEY);
		temp=new JDBCLayerXMLHandler().createConnectionElement(dpRef,helper.getJoinDataProviderHelper());
        tempUrl.append(temp.getChild("Url").getText());
		propSet=temp.getChild("PropertySet");
		if(propSet!=null)
		{
			List propertyElements=propSet.getChildren("Property");
            Iterator iter=propertyElements.iterator();
			while(iter.hasNext())
			{
				Element prop=(Element)iter.next();
				String key=prop.getAttributeValue("Name");
				String value=prop.getAttributeValue("Value");
				// The prefix lets the read methods route each property back to the JDBC
				// connection.
				props.put(JOIN_SOURCE_KEY+key,value);
			}
		}
        String url=tempUrl.toString();
        // Moves the first "?remote=..." segment, from its start up to "joinsource=", to the end of
        // the URL. Example: "databinding:geosource=a.tab?remote=hjoinsource=j" becomes
        // "databinding:geosource=a.tabjoinsource=j?remote=h". When read back, the remote part
        // therefore ends up in the join URL.
        if(url.indexOf("?remote=")!=-1)
        {
            int ri=url.indexOf("?remote=");
            int ji=url.indexOf(JOIN_SOURCE_KEY);
            String remote=url.substring(ri,ji);
            url=url.substring(0,ri)+url.substring(ji)+remote;
        }
		return MapCommonElements.createConnection(url,null,null,props);
	}

	/**
	 * Writes the SQL join text and the combined attributes that createTableDescHelper parses back
	 * into the two table helpers.
	 */
	public Element createQueryElement(TableDescHelper tdh) throws Exception
	{
		DataBindingTableDescHelper dbTdh=(DataBindingTableDescHelper)tdh;
		Element query=new Element("ServerQuery");
		Element table=new Element("Table");
		StringBuffer tableSpec=new StringBuffer("SELECT ");
        // Hashtable enumeration order is unspecified, so the SELECT list may not follow the order
        // in which aggregations were added.
        Hashtable aggrs=dbTdh.getAggregations();
        Enumeration aggrKeys=aggrs.keys();
        if(aggrKeys.hasMoreElements())
        {
            boolean first=true;
            while(aggrKeys.hasMoreElements())
            {
                if(first)
                    first=false;
                else
                    tableSpec.append(", ");
                String column=(String)aggrKeys.nextElement();
                Aggregation aggr=(Aggregation)aggrs.get(column);
                tableSpec.append(aggr.toString()).append("(").append(column).append(")");
            }
        }
        else
        {
            tableSpec.append("*");
        }
		tableSpec.append(" FROM ")
			.append(dbTdh.getTABTableDescHelper().getTableName())
			.append(", ");
        String joinTableName=dbTdh.getBindTableDescHelper().getTableName();
        // A bound query, or a table name that contains "(", is written under the JDBCQUERY alias.
        // The alias then replaces the join name in the WHERE clauses and in the attribute entries.
        if (dbTdh.getBindTableDescHelper().getQuery()!=null){
            tableSpec.append("(").append(dbTdh.getBindTableDescHelper().getQuery()).append(")");
            joinTableName=JDBC_QUERY_ALIAS;
            tableSpec.append(" AS "+ JDBC_QUERY_ALIAS);
        } else if(joinTableName.indexOf("(")!=-1) //if there's a query
        {
            tableSpec.append(joinTableName);
            joinTableName=JDBC_QUERY_ALIAS;
            tableSpec.append(" AS "+ JDBC_QUERY_ALIAS);
        }
		else
		{
            tableSpec.append(joinTableName);
		}
		tableSpec.append(" WHERE ");
		// The loop is bounded by the TAB column array but also indexes the bind array at the same
		// position, so the bind array must be at least as long.
		for(int x=0;x<dbTdh.getTABJoinColumns().length;x++)
		{
			if(x>0)
				tableSpec.append(" AND ");
			tableSpec.append(dbTdh.getTABTableDescHelper().getTableName());
			tableSpec.append(".");
			tableSpec.append(dbTdh.getTABJoinColumns()[x]);
			tableSpec.append("=");
			tableSpec.append(joinTableName);
			tableSpec.append(".");
			tableSpec.append(dbTdh.getBindJoinColumns()[x]);
		}
		table.addContent(tableSpec.toString());

		TABLayerXMLHandler tabHandler=new TABLayerXMLHandler();
		JDBCLayerXMLHandler jdbcHandler=new JDBCLayerXMLHandler();
		Element tabQueryEl=tabHandler.createQueryElement(dbTdh.getTABTableDescHelper());
		Element jdbcQueryEl=jdbcHandler.createQueryElement(dbTdh.getBindTableDescHelper());
		Element tabTableEl=tabQueryEl.getChild("Table");
		Element jdbcTableEl=jdbcQueryEl.getChild("Table");
		//combine the UseQuotes and Owner attributes of the geography and jdbc tables
		String useQuotes="";
		if(tabTableEl.getAttributeValue("UseQuotes")!=null)
		{
			useQuotes=useQuotes+dbTdh.getTABTableDescHelper().getTableName()+"."+tabTableEl.getAttributeValue("UseQuotes");
		}
		if(jdbcTableEl.getAttributeValue("UseQuotes")!=null)
		{
			if(!useQuotes.equals(""))
				useQuotes=useQuotes+";";
			useQuotes=useQuotes+joinTableName+"."+jdbcTableEl.getAttributeValue("UseQuotes");
		}
		if(!useQuotes.equals(""))
		{
			table.addAttribute("UseQuotes",useQuotes);
		}
		String owners="";
		if(tabTableEl.getAttributeValue("Owner")!=null)
		{
			owners=owners+dbTdh.getTABTableDescHelper().getTableName()+"."+tabTableEl.getAttributeValue("Owner");
		}
		if(jdbcTableEl.getAttributeValue("Owner")!=null)
		{
			if(!owners.equals(""))
				owners=owners+";";
			owners=owners+joinTableName+"."+jdbcTableEl.getAttributeValue("Owner");
		}
		if(!owners.equals(""))
		{
			table.addAttribute("Owner",owners);
		}

		query.addContent(table);
		return query;
	}

}
