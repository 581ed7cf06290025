package com.zalberio.dp.theme;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.composer.LabelXMLHelper;
import com.zalberio.xmlprot.composer.ThemeXmlReader;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A DataProvider which takes an existing DataProvider and renders
 * the Features in that DataProvider using a ThemeList.
 */
public class ThemeDataProvider implements DataProvider {

    private DataProvider m_dataProvider;

    private Element m_tlElement;
    private ThemeList m_themeList;

    /**
     * Default constructor.
     */
    public ThemeDataProvider() {
    }

    /**
     * Constructor for building from a DataProvider and an xml theme list.
     *
     * @param dp the existing DataProvider
     * @param themeListElement an xml representation of a list of themes
     */
    public ThemeDataProvider(DataProvider dp, Element themeListElement) {
        this.m_dataProvider = dp;
        this.m_tlElement = themeListElement;
    }

    /**
     * Disposes contained DataProvider.
     */
    public void dispose() throws Exception {
        this.m_dataProvider.dispose();
        this.m_dataProvider = null;
        this.m_themeList = null;
    }

    /**
     * Delegate call to provided DataProvider.
     */
    public FeatureSet queryAll(TableDescHelper td, String attributeColumns[], CoordSys c, QueryParams p) throws Exception {
        // Must run before the columns are expanded, because getExpandedColumns reads the primary
        // key flag that this may turn on.
        p = this.modifyQueryParams(p);

        // Every query widens the requested columns with the theme's extra columns, then the
        // wrapping feature set hides those extras again, so callers see only the columns they
        // asked for.
        ExpandedColumns ec = this.getExpandedColumns(attributeColumns, td, p);

        FeatureSet fs = this.m_dataProvider.queryAll(td, ec.columns, c, p);
        // The theme list is built lazily from the first result's table info and cached for later
        // queries.
        ThemeList tl = this.createThemeList(fs.getTableInfo());

        return new ThemeFeatureSet(fs, tl, ec.excludedColumns);
    }

    /**
     * Delegate call to provided DataProvider.
     */
    public FeatureSet queryAtPoint(TableDescHelper td, String attributeColumns[], CoordSys c, DoublePoint dp, CoordSys pointCS, QueryParams p) throws Exception {
        p = this.modifyQueryParams(p);

        ExpandedColumns ec = this.getExpandedColumns(attributeColumns, td, p);

        FeatureSet fs = this.m_dataProvider.queryAtPoint(td, ec.columns, c, dp, pointCS, p);
        ThemeList tl = this.createThemeList(fs.getTableInfo());

        return new ThemeFeatureSet(fs, tl, ec.excludedColumns);
    }

    /**
     * Delegate call to provided DataProvider.
     */
    public FeatureSet queryInRect(TableDescHelper td, String attributeColumns[], CoordSys c, DoubleRect dr, QueryParams p) throws Exception {
        p = this.modifyQueryParams(p);

        ExpandedColumns ec = this.getExpandedColumns(attributeColumns, td, p);

        FeatureSet fs = this.m_dataProvider.queryInRect(td, ec.columns, c, dr, p);
        ThemeList tl = this.createThemeList(fs.getTableInfo());

        return new ThemeFeatureSet(fs, tl, ec.excludedColumns);
    }

    /**
     * Delegate call to provided DataProvider.
     */
    public FeatureSet queryInRegion(TableDescHelper td, String attributeColumns[], CoordSys c, Geometry g, QueryParams p) throws Exception {
        p = this.modifyQueryParams(p);

        ExpandedColumns ec = this.getExpandedColumns(attributeColumns, td, p);

        FeatureSet fs = this.m_dataProvider.queryInRegion(td, ec.columns, c, g, p);
        ThemeList tl = this.createThemeList(fs.getTableInfo());

        return new ThemeFeatureSet(fs, tl, ec.excludedColumns);
    }

    /**
     * Delegate call to provided DataProvider.
     */
    public FeatureSet queryInRadius(TableDescHelper td, String attributeColumns[], CoordSys c, DoublePoint dp, double d, Unit u, QueryParams p) throws Exception {
        p = this.modifyQueryParams(p);

        ExpandedColumns ec = this.getExpandedColumns(attributeColumns, td, p);

        FeatureSet fs = this.m_dataProvider.queryInRadius(td, ec.columns, c, dp, d, u, p);
        ThemeList tl = this.createThemeList(fs.getTableInfo());

        return new ThemeFeatureSet(fs, tl, ec.excludedColumns);
    }

    /**
     * Delegate call to provided DataProvider.
     */
    public FeatureSet queryByPrimaryKey(TableDescHelper td, String attributeColumns[], CoordSys c, PrimaryKey p[], QueryParams qp) throws Exception {
        qp = this.modifyQueryParams(qp);

        ExpandedColumns ec = this.getExpandedColumns(attributeColumns, td, qp);

        FeatureSet fs = this.m_dataProvider.queryByPrimaryKey(td, ec.columns, c, p, qp);
        ThemeList tl = this.createThemeList(fs.getTableInfo());

        return new ThemeFeatureSet(fs, tl, ec.excludedColumns);
    }

    /**
     * Delegate call to provided DataProvider.
     */
    public FeatureSet queryByAttribute(TableDescHelper td, String attributeColumns[], CoordSys c, Attribute a, String p, QueryParams qp) throws Exception {
        qp = this.modifyQueryParams(qp);

        ExpandedColumns ec = this.getExpandedColumns(attributeColumns, td, qp);

        FeatureSet fs = this.m_dataProvider.queryByAttribute(td, ec.columns, c, a, p, qp);
        ThemeList tl = this.createThemeList(fs.getTableInfo());

        return new ThemeFeatureSet(fs, tl, ec.excludedColumns);
    }

    /**
     * Delegate call to provided DataProvider.
     */
    public FeatureSet queryByAttributes(TableDescHelper td, CoordSys c, List columns, List searchColumns, List operators, List tuples, QueryParams qp) throws Exception {
        qp = this.modifyQueryParams(qp);

        ExpandedColumns ec = this.getExpandedColumns((String[]) columns.toArray(new String[0]), td, qp);

        FeatureSet fs = this.m_dataProvider.queryByAttributes(td, c, Arrays.asList(ec.columns), searchColumns, operators, tuples, qp);
        ThemeList tl = this.createThemeList(fs.getTableInfo());

        return new ThemeFeatureSet(fs, tl, ec.excludedColumns);
    }

    /**
     * Delegate call to provided DataProvider.
     */
    public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDesc, String columnName, QueryParams qp) throws Exception {
        return this.m_dataProvider.queryForColumnStatistics(tableDesc, columnName, qp);
    }

    /**
     * Delegate call to provided DataProvider.
     */
    public TableInfo getTableInfo(TableDescHelper td) throws Exception {
        return this.m_dataProvider.getTableInfo(td);
    }

    /**
     * Determines if the requested AttributeColumns should be modified to accomodate
     * additional Columns required by the theme.
     *
     * @param ac requested AttributeColumns
     * @param td TableDescHelper for which columns are to be expanded
     * @param qp QueryParams
     * @return ExpandedColumns
     * @throws Exception
     */
    private ExpandedColumns getExpandedColumns(String ac[], TableDescHelper td, QueryParams qp) throws Exception {
        String columns[] = ac;
        String excludedColumns[] = null;
        // With no QueryParams the primary key is treated as returned, so key columns are not added
        // as extra columns.
        boolean bretPK = true;

        // Get expanded columns:
        // If columns required for theme rendering are not present in the list
        // of AttributeColumns, add them!
        if(qp != null) {
            bretPK = qp.getPrimaryKey();
        }

        Collection tc = null;

        // A built theme list takes precedence over the xml element once createThemeList has run.
        if(this.m_themeList != null) {
            tc = this.m_themeList.getThemeColumns();
        } else if (this.m_tlElement != null) {
            tc = LabelXMLHelper.getRequiredColumns(this.m_tlElement);
        }

        // tc stays null when neither a theme list nor an xml element is set, so one of them must
        // be present here.
        if(!tc.isEmpty()) {
            // remove primary key cols from the contrib collection
            // if they are already returned
            if(bretPK != false) {
                // Key columns come back with the feature anyway, so they are dropped from the
                // extra columns to avoid asking for them twice.
                TableInfo ti = this.m_dataProvider.getTableInfo(td);
                int ki[] = ti.getPrimaryKeyInfo();

                if(ki != null) {
                    for(int i = 0; i < ki.length; i++) {
                        String keyCol = ti.getColumnName(ki[i]);

                        Iterator cit = tc.iterator();

                        while(cit.hasNext()) {
                            String contribCol = (String)cit.next();

                            // Column names are matched without regard to case, both here and
                            // against the requested columns.
                            if(keyCol.equalsIgnoreCase(contribCol)) {
                                cit.remove();
                            }
                        }
                    }
                }
            }

            // Remove contrib cols in attribute columns
            if(ac != null) {
                for(int acidx = 0; acidx < ac.length; acidx++) {
                    String acCol = ac[acidx];

                    Iterator cit = tc.iterator();

                    while(cit.hasNext()) {
                        String contribCol = (String)cit.next();

                        if(acCol.equalsIgnoreCase(contribCol)) {
                            cit.remove();
                        }
                    }
                }
            }

            if(tc.size() > 0) {
                // Extra columns are appended after the requested ones; e.g. requested [A, B] plus
                // theme column C gives [A, B, C] with C excluded.
                int idxo = (ac == null) ? 0 : ac.length;
                columns = new String[idxo + tc.size()];
                excludedColumns = (String[])tc.toArray(new String[tc.size()]);

                if (ac != null) {
                    System.arraycopy(ac, 0, columns, 0, idxo);
                }

                System.arraycopy(excludedColumns, 0, columns, idxo, excludedColumns.length);
            }
        }

        // When nothing needs adding, columns is the caller's array unchanged and excludedColumns
        // is null.
        return new ExpandedColumns(columns, excludedColumns);
    }

    private QueryParams modifyQueryParams(QueryParams qp) {
        boolean selTheme = false;

        // Before a theme list exists, the xml element is checked for a SelectionTheme child
        // instead.
        if(this.m_themeList != null) {
            for(int i = 0, icount = this.m_themeList.size(); i < icount; i++) {
                if(this.m_themeList.elementAt(i) instanceof SelectionTheme) {
                    selTheme = true;
                    break;
                }
            }
        } else if(this.m_tlElement != null) {
            selTheme = (this.m_tlElement.getChild("SelectionTheme") != null);
        }

        // The key flag is set on a copy, so the caller's params (often the shared
        // QueryParams.m_defaultQP) stay as they were.
        if(selTheme) {
            // Force primary key retrieval when a selection theme is present
            qp = new QueryParams(qp);
            qp.setPrimaryKey(true);
        }

        return qp;
    }

    /**
     * Creates a ThemeList.
     *
     * @param ti TableInfo required for some themes
     * @return ThemeList
     */
    private ThemeList createThemeList(TableInfo ti) {
        // Once built, the same theme list is reused, so the table info of later queries is not
        // used to rebuild it.
        if((this.m_themeList != null)) {
            return this.m_themeList;
        }

        if((this.m_tlElement != null)) {
            this.m_themeList = ThemeXmlReader.createThemeList(this.m_tlElement, ti);
        }

        return this.m_themeList;
    }

    private class ExpandedColumns {
        String columns[];
        String excludedColumns[];

        ExpandedColumns(String c[], String ec[]) {
            this.columns = c;
            this.excludedColumns = ec;
        }
    }
}
