/*
 * Joins features from a TAB data provider with rows from a JDBC source and hands them out one at a
 * time as combined features. One constructor runs the bind SQL first, collects its join values and
 * queries the TAB side with them. The other takes a TAB feature set that is already open and
 * builds bind SQL limited to that set's join values, split into several WHERE clauses that are run
 * one after another. Both constructors cache the TAB features in a sorted list, and getNextFeature
 * merges that list with the JDBC cursor through getNextTabFeature, getNextBindFeature and
 * getBindAttributes. The connection is borrowed from the JDBCDataProvider and given back in
 * dispose.
 */
package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Feature set that joins the features of a TAB feature set with the records of a
 * JDBC data source on the join columns. Both sides are read in join column order
 * and merged. The set is rewindable; a rewind runs the first bind query again.
 */
public class DataBindingFeatureSet implements FeatureSet
{       
    /**
     * Upper bound on OR-joined tuple conditions in one WHERE clause when there are several join
     * columns; buildWhereClauses starts a new clause each time this many are written.
     */
    private static final int MAX_WHERE_CONDITIONS; 
    static
    {
        // The property is read once, when the class is initialised. If reading it throws (for
        // example a SecurityException), the default of 900 is used. A value that is not an integer
        // makes parseInt throw while the class is being initialised.
        String strMax = null;
     	try
    	{
    	    strMax = System.getProperty("com.zalberio.max.where.items", "900");            
        }
        catch(Exception e)
        {
            strMax = "900";
        }
        finally
        {
            MAX_WHERE_CONDITIONS = Integer.parseInt(strMax);
        }
    }
    /**
     * Upper bound on values in one IN list when there is a single join column; buildWhereClauses
     * closes the list and starts a new clause each time this many values are written.
     */
    private static final int MAX_IN_CONDITIONS; 
    static
    {
        String strMax = null;
     	try
    	{
    	    strMax = System.getProperty("com.zalberio.max.in.items", "900");            
        }
        catch(Exception e)
        {
            strMax = "900";
        }
        finally
        {
            MAX_IN_CONDITIONS = Integer.parseInt(strMax);
        }
    }
    static
    {
        if (Logger.getLog().isDebugEnabled())
        {
             Logger.getLog().debug("Max where conditions used per sql statement: " +   MAX_WHERE_CONDITIONS);
             Logger.getLog().debug("Max number of conditions for an in list: " +   MAX_IN_CONDITIONS);
        }
    }

    /**
     * Table info of the TAB feature set. Its column indexes are the ones held in
     * m_tabFSJoinIndexes, and its columns come first in the combined table info.
     */
    private TableInfo m_tabFSTableInfo = null;
    private Rendition m_tabFSRendition = null;
    /**
     * Filled once in a constructor and sorted by join values so the merge in getNextFeature can
     * walk it forward. dispose sets it to null.
     */
    private ArrayList m_tabFeatures = null; //features in the tabFS
    /**
     * For each join column, in the order of the helper's join column lists, its index in
     * m_tabFSTableInfo. The same position i pairs it with m_bindJoinCols[i] and
     * m_bindJoinAttributes[i].
     */
    private int [] m_tabFSJoinIndexes = null;
    
    /**
     * Null once getNextBindFeature has run out of rows and WHERE clauses; getNextFeature reads
     * null as "no bind records left".
     */
    private ResultSet m_rset = null; //result set of databined dataset
    
    private String [] m_bindJoinCols = null;
    /**
     * Type codes of the bind join columns, taken from the bind table info, in the same order as
     * m_bindJoinCols.
     */
    private int [] m_bindJoinColType = null;
    /**
     * Query run again by rewind. For a table source it holds the first WHERE clause only.
     */
    private final String m_sql; //sql used for forward read
    /**
     * Reused for every row: getBindAttributes overwrites the entries in place. The first array
     * holds the non-join bind columns in combined table info order; the second holds the current
     * row's join values.
     */
    private Attribute[] m_bindDataAttributes;
    private Attribute[] m_bindJoinAttributes;
    /**
     * Reused for every row. getBindAttributes sets them from the rendition columns of the current
     * row, or to null when no such column is configured.
     */
    private Rendition m_featureRendition = new RenditionImpl();
    private Rendition m_labelRendition = new RenditionImpl();
    
    private Connection m_conn = null;
    /**
     * The provider that lent m_conn; dispose hands the connection back to it.
     */
    private JDBCDataProvider m_bindDP = null;
    
    private DataBindingTableInfo m_FeatureSetTableInfo = null;
    private DataBindingTableDescHelper m_tdHelper = null;
     
    /**
     * SQL pieces built once in the second constructor. getNextBindFeature joins them with each
     * WHERE clause in turn. They stay empty in the first constructor.
     */
    private StringBuffer m_select = new StringBuffer();
    private StringBuffer m_from = new StringBuffer();
    
    /**
     * StringBuffers holding " WHERE ..." clauses, each covering one chunk of the sorted TAB join
     * values. An empty list means m_sql is the only bind query.
     */
    private ArrayList m_whereClauseArray = new ArrayList();


    private StringBuffer m_groupBy = new StringBuffer();
    private StringBuffer m_orderBy = new StringBuffer();
    
    /**
     * Index of the next TAB feature to take. After getNextTabFeature, the current feature sits at
     * m_tabIndex - 1.
     */
    private int m_tabIndex = 0;
    /**
     * Index in m_whereClauseArray of the clause used by the open result set.
     */
    private int m_whereIndex = 0;
    
    private ComparableFeature m_curTabFeature = null;
    /**
     * True until the first getNextFeature call has loaded both cursors; rewind sets it again.
     */
    private boolean m_bFirstFeature = true;
    /**
     * Set after a match so that the next call moves a cursor before comparing again.
     */
    private boolean m_bGetNextBindFeature = false;
    /**
     * Index of the first TAB feature that matched the current bind row, or -1 when none has
     * matched yet. Moving to the next bind row sends the TAB cursor back here, so several bind
     * rows with the same key each join the same TAB features.
     */
    private int m_matchStart = -1;
    
    /**
     * Runs the bind query first and then queries the TAB features that match
     * the join values found in the bind data.
     */
    public DataBindingFeatureSet(String[] tabColumns, String[] selectedColumns, String tdSQLString,
                JDBCDataProvider dBind, DataProvider tabDataProvider,DataBindingTableDescHelper tdHelper,
                CoordSys tabCoordSys, QueryParams qp)
                     throws Exception
    {
        // The bind data is read twice: once here to collect join values, and once later by
        // getNextFeature. This is why a scrollable result set is asked for at first.
        m_tdHelper = tdHelper;
        m_bindDP = dBind; 
        m_conn = m_bindDP.getConnection();         
        m_sql = tdSQLString;
        String [] tabJoinCols = m_tdHelper.getTABJoinColumns();
         if (Logger.getLog().isDebugEnabled())
        {
             Logger.getLog().debug("Databinding SQL: " + tdSQLString);
        }
        try
        {
            m_rset = m_conn.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                        ResultSet.CONCUR_READ_ONLY).executeQuery(m_sql);                                                                                    
        }
        catch (SQLException ex)
        {
            dispose();
            throw ex;
        }    
        // Join column types come from the bind table info and not from the result set metadata.
        // getResultSetAttribute reads the join values with these codes.
        TableInfo tiRset = m_bindDP.getTableInfo(tdHelper.getBindTableDescHelper());
        m_bindJoinCols = m_tdHelper.getBindJoinColumns();
        m_bindJoinColType = new int[m_bindJoinCols.length];
        for(int i=0; i<m_bindJoinCols.length; i++)
        {
            int ind = tiRset.getColumnIndex(m_bindJoinCols[i]);
            m_bindJoinColType[i] = tiRset.getColumnType(ind);
        }
        TABTableDescHelper tabDescHelper = m_tdHelper.getTABTableDescHelper();
        TableInfo tiTAB = tabDataProvider.getTableInfo(tabDescHelper);

        //create a list of the join attributes present in the DBMS
        //join columns in TAB may not be compared unless they exist in DBMS
        String [] tabJoinColsUnqualified = m_tdHelper.getTABJoinColumns();
        int tabJoinColsType[] = new int[tabJoinColsUnqualified.length];
        for (int i = 0; i < tabJoinColsUnqualified.length; i++)
        {
            int ind = tiTAB.getColumnIndex(tabJoinColsUnqualified[i]);
            tabJoinColsType[i] = tiTAB.getColumnType(ind);
        }
        
        ArrayList joinAtts = new ArrayList();
        // Each bind row gives one tuple of join values, in join column order. Duplicate rows give
        // duplicate tuples; the TAB query receives the list exactly as collected.
        while(m_rset.next())
        {
            AttTuple tuple = new AttTuple();
            for(int i=0; i<m_bindJoinCols.length; i++)
            {
                Attribute att = getResultSetAttribute(m_rset, m_bindJoinCols[i], 
                                                            m_bindJoinColType[i]);
                //integer bind values are compared as doubles against floating point TAB columns
                if ((tabJoinColsType[i] == 6 || 
                                         tabJoinColsType[i] == 5 ||
                                         tabJoinColsType[i] == 9) &&
                           att.getType() == 4)
                {
                    // Code 4 is the code convertColType gives to INTEGER; 5, 6 and 9 are given to
                    // FLOAT, DOUBLE and NUMERIC/DECIMAL. A bind value of 7 compared with a DOUBLE
                    // TAB column is therefore passed as 7.0.
                    att.set((double)att.getInt());
                }
                
                tuple.add(att);
            }
            joinAtts.add(tuple);
        }
        try
        {
	        // A driver may return a less capable result set than the one asked for. When it did,
	        // the query is run again on a plain statement, because the cursor cannot be moved
	        // back.
	        if (m_rset.getType() == ResultSet.TYPE_SCROLL_INSENSITIVE)
	        {
	            //scrollable result set: read again from the start
	            m_rset.beforeFirst();
	        }
	        else
	        {
	            m_rset = m_conn.createStatement().executeQuery(m_sql);
	        }
        }
        catch (SQLException ex)
        {
            dispose();
            throw ex;
        }    
        // Each join column is compared for equality, so the TAB query returns only features whose
        // join values appear in some collected tuple.
        AttOperator[] compareOp = new AttOperator[tabJoinColsUnqualified.length];
        Arrays.fill(compareOp, AttOperator.eq);
        FeatureSet tabFeatureSet = tabDataProvider.queryByAttributes(tabDescHelper,tabCoordSys,
                                                                                       Arrays.asList(tabColumns), Arrays.asList(tabJoinColsUnqualified),
                                                                                       Arrays.asList(compareOp),joinAtts,
                                                                                       qp);
        m_tabFSTableInfo = tabFeatureSet.getTableInfo();
        m_tabFSRendition = tabFeatureSet.getRendition();
        m_tabFSJoinIndexes = new int[tabJoinCols.length];
        for (int i = 0; i < m_tabFSJoinIndexes.length; i++)
        {
            m_tabFSJoinIndexes[i] = m_tabFSTableInfo.getColumnIndex(tabJoinCols[i]);
        }
        
       //cache off tab features
        m_tabFeatures = new ArrayList();
        Feature feat = null;
        while((feat = tabFeatureSet.getNextFeature()) != null)
        {
            // The final true is passed for every cached feature. The list is sorted right after
            // the set is read and disposed, because the merge needs the TAB side in ascending key
            // order.
            m_tabFeatures.add(new ComparableFeature(feat, m_tabFSJoinIndexes, true));
        }
        tabFeatureSet.dispose();
        Collections.sort(m_tabFeatures);
        
        //create and set up table info for DBMS data set
        initFeatureSetTableInfo(tiRset, selectedColumns);
        m_bindDataAttributes = new Attribute[m_FeatureSetTableInfo.getBindColumnNames().length];
        m_bindJoinAttributes = new Attribute[m_bindJoinCols.length];
    }
    
    /**
     * Uses an already open TAB feature set: caches and sorts its features, then builds bind SQL
     * restricted to their join values. The TAB set is disposed here, so the caller must not use it
     * afterwards.
     */
    public DataBindingFeatureSet(String [] selectCols, FeatureSet tabFS,
                        DataBindingTableDescHelper tdHelper, JDBCDataProvider dDP) throws Exception
    {
        m_tdHelper = tdHelper; 
        m_tabFSTableInfo = tabFS.getTableInfo();
        m_tabFSRendition = tabFS.getRendition();
        String [] tabJoinColumns = m_tdHelper.getTABJoinColumns();
        m_tabFSJoinIndexes = new int[tabJoinColumns.length];
        for (int i = 0; i < m_tabFSJoinIndexes.length; i++)
        {
            m_tabFSJoinIndexes[i] = m_tabFSTableInfo.getColumnIndex(tabJoinColumns[i]);
        }
        Feature feat = null;
        m_tabFeatures = new ArrayList();
        while((feat = tabFS.getNextFeature()) != null)
        {
            m_tabFeatures.add(new ComparableFeature(feat, m_tabFSJoinIndexes, true));
        }
        tabFS.dispose();
        // The sorted order matters twice: buildWhereClauses skips duplicates only when they are
        // adjacent, and the merge needs ascending keys.
        Collections.sort(m_tabFeatures);
        
        m_bindDP = dDP;        
        m_conn = m_bindDP.getConnection();
        
        m_bindJoinCols = m_tdHelper.getBindJoinColumns();
        TableInfo tabInfo = m_bindDP.getTableInfo(tdHelper.getBindTableDescHelper());
        
        m_bindJoinColType = new int[m_bindJoinCols.length];
        for(int i=0; i<m_bindJoinCols.length; i++)
        {
            int ind = tabInfo.getColumnIndex(m_bindJoinCols[i]);
            m_bindJoinColType[i] = tabInfo.getColumnType(ind);
        } 
        
        
        // Only a table source gets generated SQL. A query source uses its stored query unchanged,
        // so its rows are not limited to the TAB join values.
        if (m_tdHelper.getBindTableDescHelper().isTable())
        {
            DataBindingDataProvider.buildSelectClause(m_select, selectCols, m_tdHelper);
            DataBindingDataProvider.buildFromClause(m_from, m_tdHelper);
            // Only the first selected column is checked: if it is aggregated, a GROUP BY clause is
            // added.
            if (selectCols.length>0 && tdHelper.isColumnAggregated(selectCols[0]))
            {
                DataBindingDataProvider.buildGroupByClause(m_groupBy, m_tdHelper);
            }
            DataBindingDataProvider.buildOrderByClause(m_orderBy, m_tdHelper);

            if (m_tabFeatures.size() == 0)
            {
                // With no TAB features, this condition can never be true. The query still runs and
                // gives column metadata, but it returns no rows.
                StringBuffer tempWhere = new StringBuffer(" WHERE abs(1)=2");
                m_whereClauseArray.add(tempWhere);
            }
            else
            {
                buildWhereClauses(m_tdHelper.getBindTableDescHelper().isUseQuotes());
            }
        
            StringBuffer sbTotSQL = new StringBuffer();
            sbTotSQL.append(m_select);
            sbTotSQL.append(m_from);
            // Only the first WHERE clause goes into m_sql. getNextBindFeature runs the others once
            // this result set is used up.
            sbTotSQL.append((StringBuffer)m_whereClauseArray.get(0));
            sbTotSQL.append(m_groupBy);
            sbTotSQL.append(m_orderBy);
            m_sql = sbTotSQL.toString();
        }
        else
        {
            m_sql = m_tdHelper.getBindTableDescHelper().getQuery();
        }

        if (Logger.getLog().isDebugEnabled())
        {
             Logger.getLog().debug("Databinding SQL (0): " + m_sql);
        }
        try
        {
            // Unlike the first constructor, a forward-only statement is enough here, because the
            // rows are read only once, by the merge.
            m_rset = m_conn.createStatement().executeQuery(m_sql);                                                                                    
            
            //create and set up table info for DBMS data set
            initFeatureSetTableInfo(tabInfo, selectCols); 
        }
        catch (SQLException ex)
        {
            dispose();
            throw ex;
        }    
        // Sized from the combined table info, so this must come after initFeatureSetTableInfo.
        m_bindDataAttributes = new Attribute[m_FeatureSetTableInfo.getBindColumnNames().length];
        m_bindJoinAttributes = new Attribute[m_bindJoinCols.length];
    }
    
    
    
    /**
     * 
     * @see com.zalberio.dp.FeatureSet#dispose()
     */
    public void dispose() throws Exception
    {
        // Can be called more than once. The fields it closes are set to null, so a second call
        // does nothing more. The constructors also call it before rethrowing an SQLException.
        m_tabFeatures = null;
        if (m_rset != null)
        {
            m_rset.close();
            m_rset = null;
        }
        if (m_conn != null)
        {
            m_bindDP.returnConnection(m_conn);
            m_conn = null;
        }
    }

    /**
     * @see com.zalberio.dp.FeatureSet#getNextFeature()
     */
    public Feature getNextFeature() throws Exception
    {
        // Merge join: both sides are ordered by join key. The side with the smaller key moves
        // forward, and equal keys produce a combined feature. Example with TAB keys A,A,B and bind
        // keys A,A,B: the calls return A0+row1, A1+row1, A0+row2 (geometry rewound), A1+row2,
        // B+row3, then null.
        Feature retFeat = null;
        
        if (m_bFirstFeature)
        {
            //in initialization
            if(m_tabFeatures == null)
            {
                // After dispose, m_tabFeatures is null and the first call ends at once.
                return null;
            }
            getNextTabFeature();
            
            getNextBindFeature();
            
            m_bFirstFeature = false;
        }
       
        if (m_bGetNextBindFeature)
        {
            m_bGetNextBindFeature = false;
            // Compares the next TAB feature with the bind row that was just matched;
            // m_bindJoinAttributes still holds that row's values.
            if (m_tabIndex < m_tabFeatures.size() &&
                    compareToBind((ComparableFeature)m_tabFeatures.get(m_tabIndex)) == 0)
            {
                //the next tab feature joins the same bind record
                getNextTabFeature();
            }
            else
            {
                getNextBindFeature();
                //go back to the first tab feature that joined the previous bind record
                m_tabIndex = m_matchStart;
                // This reset only makes sense while getNextFeature keeps m_matchStart valid: a
                // match always sets it before m_bGetNextBindFeature is set.
                m_matchStart = -1;
                getNextTabFeature();
            }
        }
        
        boolean bGetFeature = false;
        while(!bGetFeature && m_curTabFeature != null)
        {
            if(m_rset  == null)
            {
                //no more bind records
                if (m_tdHelper.getReturnNonBoundTABRecord())
                {
                    ComparableFeature cFeat = m_curTabFeature;
                    // A feature that was already joined to a bind row is not returned again
                    // without bind data.
                    if(cFeat.alreadyReturned())
                    {
                            getNextTabFeature();
                            continue;
                    }
                    else
                    {
                        // Null bind attributes and renditions mark a TAB feature that has no bind
                        // row.
                        retFeat = new DataBindingFeature(cFeat, null, m_FeatureSetTableInfo,
                         null, null);
                        getNextTabFeature();
                        bGetFeature = true;
                    }     
                }
                else
                {
                    // Clearing the current feature ends the loop, and the call returns null.
                    m_curTabFeature = null;
                }
            }
            else
            {
                //both sets have data
                getBindAttributes(m_bindDataAttributes, m_bindJoinAttributes,
                                            m_featureRendition, m_labelRendition );
                int comp = 0;
                int i=0;
                // Lexicographic comparison: the first join column that differs decides. For
                // example, (5,"b") sorts before (5,"c").
                while(i<m_tabFSJoinIndexes.length && comp == 0)
                {
                    Attribute attTab = m_curTabFeature.getAttribute(m_tabFSJoinIndexes[i]);
                    comp = attTab.compareTo(m_bindJoinAttributes[i++]);                   
                }
                
                //both sets should be sorted the same way
                if (comp < 0)
                {
                    //move tab                 
                    if(m_curTabFeature.alreadyReturned())
                    {
                        // A feature that has been joined to some bind row is never sent out again
                        // as unbound.
                        getNextTabFeature();
                    }
                    else
                    {
                        if (m_tdHelper.getReturnNonBoundTABRecord())
                        {
                            ComparableFeature cFeat = m_curTabFeature;
                            retFeat = new DataBindingFeature(cFeat, null, m_FeatureSetTableInfo,
                                                                                null, null);
                            getNextTabFeature();
                            bGetFeature = true;
                        }
                        else
                        {
                            getNextTabFeature();
                        }
                    }
                    
                }
                else if (comp > 0)
                {
                    //move bind                    
                    getNextBindFeature();
                }
                else        
                {
                    //valid databinding feature
                    ComparableFeature cFeat = m_curTabFeature;
                    if (cFeat.alreadyReturned())
                    {
                        //the same tab feature joins more than one dbms record,
                        //so its geometry has to be read again
                        if (cFeat.getGeometry() != null)
                        {
                            cFeat.getGeometry().rewind();
                        }
                    }
                    
                    retFeat = new DataBindingFeature(cFeat, m_bindDataAttributes,
                                                         m_FeatureSetTableInfo, m_featureRendition,
                                                         m_labelRendition);
                    m_curTabFeature.setReturned(true);
                    if (m_matchStart == -1)
                    {
                        // m_tabIndex already points past the current feature, so the index of the
                        // current feature is m_tabIndex - 1.
                        m_matchStart = m_tabIndex - 1;
                    }
                    bGetFeature = true;
                    // The cursors move on at the start of the next call rather than now. When the
                    // bind cursor moves, the TAB cursor goes back to the first feature that joined
                    // this record, so those TAB features can match the following bind record too.
                    m_bGetNextBindFeature = true; //simply move on to next bind record
                }
            }
        }
        return retFeat; 
    }
    
    /**
     * Same lexicographic comparison as in the merge loop. It returns negative, zero or positive as
     * the feature's join values sort before, equal to or after the current bind row.
     */
    private int compareToBind(ComparableFeature feat) throws Exception
    {
        int comp = 0;
        for (int i=0; i<m_tabFSJoinIndexes.length && comp == 0; i++)
        {
            comp = feat.getAttribute(m_tabFSJoinIndexes[i]).compareTo(m_bindJoinAttributes[i]);
        }
        return comp;
    }

    /**
     * @param useQuotes whether the bind join column names are quoted
     */
    private void buildWhereClauses(boolean useQuotes) throws Exception
    {
        
        // Walks the sorted TAB features and skips values equal to the previous one, so each key
        // appears once. For example, with a single join column, values 1,1,2 and a limit of 2, the
        // result is a single clause " WHERE col IN (1,2)". Because the chunks follow the sorted
        // list, each later clause covers keys that come after the keys of the earlier ones.
        String quoteChar = useQuotes ? "\"" : "";
           
        if (m_tabFSJoinIndexes.length == 1)
        {
            StringBuffer whereClause = new StringBuffer(" WHERE ");            
            whereClause.append(quoteChar + m_bindJoinCols[0] + quoteChar);
            whereClause.append(" IN (");            
            int count=0;
            boolean bFirst = true;
            Attribute lastAtt = null; 
            for(int i=0; i<m_tabFeatures.size(); i++)
            {
               Attribute a = ((Feature)m_tabFeatures.get(i)).getAttribute(m_tabFSJoinIndexes[0]);
               
               // Only neighbouring values are compared. This removes every duplicate because
               // m_tabFeatures is sorted.
               if (i > 0 && lastAtt.equals(a))
               {
                   continue; //same value as before, skip - no dupes
               }
               lastAtt = a;
               
               if (bFirst)
               {
                    bFirst = false;
               }
               else
               {
                   whereClause.append(",");               
               }
               String testValue = a.getString();
               
               // Code 7 is the code convertColType gives to CHAR and VARCHAR. Such values are
               // quoted, with inner quotes doubled: O'Neil becomes 'O''Neil'. Other values are
               // written as they are.
               if (a.getType() == 7)
               {
                    whereClause.append("'");
                    whereClause.append(testValue.replaceAll("'", "''"));
                    whereClause.append("'");
               }
               else
               {
                    whereClause.append(testValue);
               }
                    count++;
                    if (count % MAX_IN_CONDITIONS == 0)
                    {
                        whereClause.append(")");
                        m_whereClauseArray.add(whereClause);
    
                        whereClause = new StringBuffer(" WHERE ");
                        whereClause.append(quoteChar + m_bindJoinCols[0] + quoteChar);
                        whereClause.append(" IN (");            
                        count=0;
                        bFirst = true;
                    }
                
            }
            // The if skips an empty tail: when the last value filled a chunk exactly, the clause
            // was already added and the new one still has no values.
            if (count>0)
            {   
                whereClause.append(")");
                m_whereClauseArray.add(whereClause);
            }
        }
        else
        {       
            // With several join columns, each distinct tuple becomes "(c1=v1 AND c2=v2)", and the
            // tuples are joined with OR.
            StringBuffer whereClause = new StringBuffer(" WHERE ");
            int count=0;
            boolean bFirst = true;
            Attribute [] lastAtts = new Attribute[m_bindJoinCols.length];
            Attribute [] thisAtts = new Attribute[m_bindJoinCols.length];
            for(int i=0; i<m_tabFeatures.size(); i++)
            {
                Feature feat = (Feature)m_tabFeatures.get(i);
                for (int j=0; j<m_bindJoinCols.length; j++)
                {
                    thisAtts[j] = feat.getAttribute(m_tabFSJoinIndexes[j]);
                }
                
                // lastAtts holds nulls only at i == 0, and this test is skipped then.
                if (i > 0 && Arrays.equals(lastAtts, thisAtts))
                {
                   continue; //same values as before, skip - no dupes
                } 
                for (int j=0; j<thisAtts.length; j++)
                {
                    // The values are copied one by one, because thisAtts is refilled on the next
                    // iteration.
                    lastAtts[j] = thisAtts[j];
                }
               
                if (bFirst)
                {
                    bFirst = false;
                }
                else
                {
                    whereClause.append(" OR ");               
                }
                
                whereClause.append("(");
                boolean bFirst2 = true;
               
                for(int j=0; j<thisAtts.length; j++)
                {
                    Attribute a = thisAtts[j];
                    String testValue = a.toString();
                    
                    if (bFirst2)
                    {
                        bFirst2 = false;
                    }
                    else
                    {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(quoteChar + m_bindJoinCols[j] + quoteChar);
                    whereClause.append("=");
               
                    if (a.getType() == 7)
                    {
                        whereClause.append("'");
                        whereClause.append(testValue.replaceAll("'", "''"));
                        whereClause.append("'");
                    }
                    else
                    {
                        whereClause.append(testValue);
                    }
                }
                whereClause.append(")");

                count++;
                if (count % MAX_WHERE_CONDITIONS == 0)
                {
                    m_whereClauseArray.add(whereClause);
    
                    whereClause = new StringBuffer(" WHERE ");
    
                    count=0;
                    bFirst = true;   
                    
                }                    
            }
            
            if (count>0)
            {   
                m_whereClauseArray.add(whereClause);
            }
        }
        
         if (Logger.getLog().isDebugEnabled())
        {
             Logger.getLog().debug("Number of SQL where statements: " +   m_whereClauseArray.size());
        }
    }

     /**
      * Advances the bind cursor and returns the result set, or null when no rows are left. When a
      * result set runs out and more WHERE clauses exist, the next query is run. The recursive call
      * then skips any query that returns no rows.
      */
     private ResultSet getNextBindFeature() throws Exception
    {   
        if(m_rset ==null)
        {
            return null;
        }
        if (m_rset.next())
        {
            //move bind
            return m_rset;
        }
        else if (m_whereIndex+1< m_whereClauseArray.size())
        {
            //else close current result set and create a new one with the
            //next where clause
            m_whereIndex++;
            
                StringBuffer sbTotSQL = new StringBuffer();
            sbTotSQL.append(m_select);
            sbTotSQL.append(m_from);
            sbTotSQL.append((StringBuffer)m_whereClauseArray.get(m_whereIndex));
            sbTotSQL.append(m_groupBy);
            sbTotSQL.append(m_orderBy);
            String sql = sbTotSQL.toString();
             if (Logger.getLog().isDebugEnabled())
            {
                 Logger.getLog().debug("Databinding SQL ("  + m_whereIndex + "): " + sql);
            }
            try
            {
                m_rset.close();
                m_rset = m_conn.createStatement().executeQuery(sql);                                                                                    
                return getNextBindFeature();
            }
            catch (SQLException ex)
            {
                dispose();
                throw ex;
            }
        }
        else
        {
            //cleanup
            m_rset.close();
            m_rset = null;
            return m_rset;
        }
    }

    /**
     * Reads the attributes and renditions of the current
     * record of the result set
     */
    private void getBindAttributes(Attribute [] bindAtts, Attribute [] joinAtts,
    						Rendition featureRendition, Rendition labelRendition) throws Exception
    {   
        // Takes the types from the result set metadata through convertColType. A column whose JDBC
        // type has no code gets -1, and getResultSetAttribute then throws.
        ResultSetMetaData rsmd = m_rset.getMetaData();
        int colCount = rsmd.getColumnCount();
                
        //bind columns follow the tab columns in the feature set table info
        int attOffset = m_FeatureSetTableInfo.getColumnCount() -  
                                  m_FeatureSetTableInfo.getBindColumnNames().length;
        
        for (int i=1; i<=colCount; i++)
        {
            String colName = rsmd.getColumnName(i).trim();            
            int colType = convertColType(rsmd.getColumnType(i), rsmd.getColumnTypeName(i));
            Attribute att = getResultSetAttribute(m_rset, colName, colType);            
            
            boolean bMatch = false;
            int colIndex = -1;
            // The loop stops on the first match, so colIndex is the position of that join column.
            // Names are compared without regard to case.
            for (int j=0; j<m_bindJoinCols.length && !bMatch; j++)
            {
                bMatch = colName.equalsIgnoreCase(m_bindJoinCols[j]);
                colIndex = j;
            }
            
            if (bMatch)             
            {
                joinAtts[colIndex] = att;            
            }
            else
            {
           
	            // A non-join column whose name is also a TAB column is left out, because the
	            // combined table info holds that name only once, as a TAB column.
	            if(!m_FeatureSetTableInfo.isTABAttribute(colName))
	            {
	                colIndex = m_FeatureSetTableInfo.getColumnIndex(colName);
	                if (colIndex != -1)
	                {
	                    bindAtts[colIndex - attOffset] = att;
	                }
	            }
                
                //see if this the rendition column
                if(     m_tdHelper.getRenditionColumn() != null &&
                        colName.equalsIgnoreCase(m_tdHelper.getRenditionColumn()))
                {
                    Rendition renditionFromString = 
                        RenditionFactory.createRenditionFromString(
                            m_rset.getString(i),
                            m_tdHelper.getRenditionType());
                    featureRendition.set(
                        renditionFromString);
                }
                else if (m_tdHelper.getRenditionColumn() == null) {
                    featureRendition.set(null);
                }
                
                if ( m_tdHelper.getLabelRenditionColumn() != null &&
                         colName.equalsIgnoreCase(m_tdHelper.getLabelRenditionColumn() ))
                {
                    Rendition labRendition = 
                        RenditionFactory.createRenditionFromString(
                            m_rset.getString(i),
                            m_tdHelper.getLabelRenditionColumnType());
                    labelRendition.set(labRendition);
                }
                else if (m_tdHelper.getLabelRenditionColumn() == null)
                {
                    labelRendition.set(null);
                }
                
            }
        }
    }
    
    /**
     * Builds a typed Attribute from the named column, using the type codes that convertColType
     * produces. SQL NULL becomes a typed null Attribute, not the 0 or false that JDBC getters
     * return.
     */
    private Attribute getResultSetAttribute(ResultSet rset, String colName,
      												     int colType )      												     
      												     throws Exception 
    {    
		Attribute retAtt = new Attribute(0);  
		             
        switch (colType)
        {
            case 1:
                retAtt.set(rset.getBoolean(colName));
                if (rset.wasNull()) retAtt.set((Boolean)null);
                break;
            case 2: 
                //fall through
            case 4: 
                retAtt.set(rset.getInt(colName));
                if (rset.wasNull()) retAtt.set((Integer)null);
                break;
            case 3: 
                retAtt.set(rset.getShort(colName));
                if (rset.wasNull()) retAtt.set((Integer)null);
                break;
            case 5:
                //fall through
            case 6:
                //fall through
            case 9:
                retAtt.set(rset.getDouble(colName));
                if (rset.wasNull()) retAtt.set((Double)null);
                break;
            case 7: 
                // Strings are trimmed, so CHAR padding does not affect join comparisons or output.
                String retStr = rset.getString(colName);
                if (retStr!=null)
                {
                    retStr = retStr.trim();
                }
                retAtt.set(retStr);
                break;
            case 8:
                // Code 8 covers DATE, TIME and TIMESTAMP (see convertColType); all of them are
                // read with getDate.
                retAtt.set(rset.getDate(colName));
		        break;
		    default:
		        throw new Exception("Feature column: " + colName + ", " +
		                    "has unknown data type: " + colType); 
        }                    
        return retAtt;
    }   
    
    
    
    /**
     * Maps a JDBC type to this class's column type codes. Any type not listed gets -1.
     */
    protected int convertColType(int jdbcType, String typeName)
    {
        int colType = -1;
        switch(jdbcType)
        {
            case java.sql.Types.BIT:
                colType = 1;
            	break;        	
            case java.sql.Types.CHAR:
                //fall through
            case java.sql.Types.VARCHAR:
                colType = 7;
                break;
            case java.sql.Types.NUMERIC:
               colType = 9;
               break;
            case java.sql.Types.DECIMAL:
                colType = 9;
                break;
            case java.sql.Types.INTEGER: 
                colType = 4;
                break;
            case java.sql.Types.SMALLINT:
            	// Some drivers report a boolean column as SMALLINT with the type name "boolean";
            	// such columns get code 1, the same as BIT. The name check is case-sensitive.
            	if (typeName.equals("boolean"))
                colType = 1;                	
            else
               colType = 3;
          
            break;      
            case java.sql.Types.FLOAT: 
                colType = 5;
                break;
            case java.sql.Types.DOUBLE: 
                colType = 6;
                break;
            case java.sql.Types.DATE:
                //fall through
            case java.sql.Types.TIME:
                //fall through
            case java.sql.Types.TIMESTAMP:
                colType = 8;
                break;
             //all unknown types (BLOB, CLOB, BINARY, STRUCT, etc...)
            default:
                break;
        }
        
        return colType;
    }
    
    /**
     * Takes the feature at m_tabIndex and then increments m_tabIndex. At the end of the list it
     * sets the current feature to null, which ends the merge loop.
     */
    private void getNextTabFeature()
    {
        if(m_tabIndex<m_tabFeatures.size())
        {
            m_curTabFeature = (ComparableFeature)m_tabFeatures.get(m_tabIndex++);
        }
        else
        {
            m_curTabFeature = null;
        }
    }
    
    /**
     * @see com.zalberio.dp.FeatureSet#getRendition()
     */
    public Rendition getRendition() throws Exception
    {
        // Returns the TAB set's rendition. Per-row renditions travel inside each
        // DataBindingFeature.
        return m_tabFSRendition;
    }

    /**
     * @see com.zalberio.dp.FeatureSet#getTableInfo()
     */
    public TableInfo getTableInfo() throws Exception
    {
        return m_FeatureSetTableInfo;
    }

    /**
     * Builds the combined layout: all TAB columns first, then the bind columns that are not join
     * columns, are selected (when selectCols is not null) and do not share a name with a TAB
     * column. The array is sized for the largest case and trimmed afterwards. For example, with 3
     * TAB columns and 4 bind columns (1 join column, 1 selected new column, 1 selected duplicate,
     * 1 unselected), 6 slots are made and 4 kept.
     */
    private void initFeatureSetTableInfo(TableInfo tiRset, String[] selectCols)
        throws Exception
    {
        String [] bindColsTab = new String[m_tabFSTableInfo.getColumnCount()+
        									         tiRset.getColumnCount()-
        									         m_bindJoinCols.length];
        int [] bindColsTabTypes = new int[bindColsTab.length];
        
        int bindColIndex = 0;
        //tab columns are taken from the tabFS Table Info        
        for(int i=0; i<m_tabFSTableInfo.getColumnCount(); i++)
        {
            bindColsTab[i] = m_tabFSTableInfo.getColumnName(i);
            bindColsTabTypes[i] = m_tabFSTableInfo.getColumnType(i);
            bindColIndex++;
        }
        
        //columns from the DBMS are added if they are not join columns,
        //are selected (when a selection is given) and are not
        //found in the tab table info
        int biColCountUnique = m_tabFSTableInfo.getColumnCount();
        
        // Index of the first bind column added, or -1 when none is added. It is passed to
        // DataBindingTableInfo as it stands.
        int nFirstTabAttribute = -1;
        for(int i=0; i<tiRset.getColumnCount(); i++)
        {
            boolean bMatch = false;
            String attName = tiRset.getColumnName(i);
            for(int j=0; j<m_bindJoinCols.length && !bMatch; j++)
            {
                bMatch = m_bindJoinCols[j].equalsIgnoreCase(attName);
            }
            
            if(!bMatch)
            {
                if(selectCols != null)
                {
                    boolean bSelected = false;
                    for(int j=0; j<selectCols.length&&!bSelected; j++)
                    {
                        bSelected = selectCols[j].equalsIgnoreCase(attName);
                    }
                    if(!bSelected)
                    {
                        continue;
                    }
                }
                // Name comparison is left to getColumnIndex. A match drops the bind column in
                // favour of the TAB column.
                int matchIndex = m_tabFSTableInfo.getColumnIndex(attName);
                if (matchIndex == -1)
                {
                    if(nFirstTabAttribute == -1)
                    {
                        nFirstTabAttribute = biColCountUnique;
                    }
                    //current colName not found in the tab columns list 
                    bindColsTab[biColCountUnique] = attName;
                    bindColsTabTypes[biColCountUnique++] =  tiRset.getColumnType(i);
                    bindColIndex++;
                }                
            }
        }
        
        if(bindColIndex < bindColsTab.length)
        {
            String[] tempSTR = new String[bindColIndex];
            int[]  tempINT = new int[tempSTR.length];
            
            for(int i=0; i<bindColIndex; i++)
            {
                tempSTR[i] = bindColsTab[i];
                tempINT[i] = bindColsTabTypes[i];
            }
            bindColsTab = tempSTR;
            bindColsTabTypes = tempINT;
        }
        
        m_FeatureSetTableInfo = new DataBindingTableInfo("", m_tabFSTableInfo.getCoordSys(),
        										      bindColsTab, bindColsTabTypes,
        										      nFirstTabAttribute,    
                                                      m_tabFSTableInfo.getPrimaryKeyInfo(),
                                                      m_tabFSTableInfo.hasRaster(),
                                                      m_tabFSTableInfo.getBounds());
    }
    /**
     * @see com.zalberio.dp.FeatureSet#isRewindable()
     */
    public boolean isRewindable()
    {
        // Always true, because rewind runs the bind query again and the TAB features are held in
        // memory.
        return true;
    }

    /**
     * @see com.zalberio.dp.FeatureSet#rewind()
     */
    public void rewind() throws Exception
    {
        // Resets both cursors and the match state, so the next getNextFeature starts the merge
        // from the beginning, as on the first call. The cached, sorted TAB features are kept.
        m_tabIndex = 0;
        m_whereIndex = 0;
        m_matchStart = -1;
        m_curTabFeature = null;
        m_bFirstFeature = true;        
        m_bGetNextBindFeature = false;
        
        if (Logger.getLog().isDebugEnabled())
        {
             Logger.getLog().debug("Databinding SQL - rewind: " + m_sql);
        }
        
        try
        {
            // The result set that was open before this call is closed with its statement first.
            if (m_rset != null)
            {
                // When the bind rows were used up, m_rset is already null and there is nothing to
                // close.
                m_rset.getStatement().close();
            }
            // Runs m_sql again, which for a table source is the first WHERE clause; later clauses
            // follow through getNextBindFeature once m_whereIndex has been reset.
            m_rset = m_conn.createStatement().executeQuery(m_sql);                                                                                    
        }
        catch (SQLException ex)
        {
            dispose();
            throw ex;
        }    
    }

}
