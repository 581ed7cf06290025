/*
 * Wraps a feature set so that each feature it returns carries a rendition chosen by a theme list,
 * and hides columns that were fetched only for theming. getTableInfo builds a reduced table
 * description once, together with a map from its column positions to the source's. Before the
 * first feature, getNextFeature installs that map on a single reused wrapper, then swaps in each
 * source feature and its themed rendition. Both paths share the source table description, which is
 * fetched once; other calls pass straight through.
 */
package com.zalberio.dp.theme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.theme.ThemeList;

import java.util.ArrayList;

/**
 * A FeatureSet which applies a ThemeList to a Feature's Rendition.
 *
 */
public class ThemeFeatureSet implements FeatureSet {

    private FeatureSet featureSet;
    private ThemeList themeList;
    private String excludedColumns[];
    /**
     * One wrapper is reused for every feature, so each getNextFeature call overwrites what the
     * previous call returned, and callers must copy what they need before advancing.
     */
    private ThemeFeature reusableFeature = new ThemeFeature();

    private TableInfo tableInfo;
    private TableInfo sourceTableInfo;
    private int columnIndexMap[];

    /**
     * Stays true until the column map has been handed to the wrapper on the first non-null
     * feature.
     */
    private boolean initPending = true;

    /**
     * Construct with an existing FeatureSet and an existing ThemeList.
     */
    public ThemeFeatureSet(FeatureSet fs, ThemeList tl, String ec[]) {
        if(fs == null) {
            throw new IllegalArgumentException("featureSet parameter can not be null");
        }

        if(tl == null) {
            throw new IllegalArgumentException("themeList parameter can not be null");
        }

        this.featureSet = fs;
        this.themeList = tl;
        this.excludedColumns = ec;
    }

    /**
     * Disposes contained FeatureSet and releases all references.
     */
    public void dispose() throws Exception {
        // After this every reference is null, so any further call on this set fails with a
        // NullPointerException.
        this.featureSet.dispose();

        this.featureSet = null;
        this.themeList = null;
        this.excludedColumns = null;
        this.reusableFeature = null;

        this.tableInfo = null;
        this.sourceTableInfo = null;
        this.columnIndexMap = null;
    }

    /**
     * Returns a Feature with a Rendition which has had the ThemeList's Theme's applied.
     */
    public Feature getNextFeature() throws Exception {
        Feature f = this.featureSet.getNextFeature();

        if(f == null) {
            return null;
        } else {
            // getTableInfo is called for its side effect of filling columnIndexMap, which the
            // wrapper uses to translate attribute positions back to the source feature.
            if(this.initPending) {
                this.getTableInfo();
                this.reusableFeature.setAttributeIndices(this.columnIndexMap);
                this.initPending = false;
            }
            this.reusableFeature.setFeature(f);
            // The theme list gets the source feature's own rendition and the unreduced table
            // description, because the theme columns appear only in the source.
            Rendition r = this.themeList.lookup(f, f.getRendition(), this.getSourceTableInfo());
            this.reusableFeature.setRendition(r);

            return this.reusableFeature;
        }
    }

    /**
     * Delegate call to contained FeatureSet.
     */
    public Rendition getRendition() throws Exception {
        return this.featureSet.getRendition();
    }

    /**
     * Returns the contained FeatureSet's TableInfo without the excluded columns.
     */
    public TableInfo getTableInfo() throws Exception {
        // Built on the first call and cached for the life of the set.
        if(this.tableInfo == null) {

            TableInfo ti = this.getSourceTableInfo();

            String colNames[] = null;
            int colTypes[] = null;
            int columnCount = ti.getColumnCount();
            int newColumnCount = columnCount;
            int pKeyInfo[] = ti.getPrimaryKeyInfo();
            int exCount = 0;

            if(this.excludedColumns != null) {
                exCount = this.excludedColumns.length;
                // Only source columns that match an excluded name are taken off the count.
                for(int i = 0; i < columnCount; i++) {
                    String tic = ti.getColumnName(i);

                    for(int ii = 0; ii < exCount; ii++) {
                        if(tic.equalsIgnoreCase(this.excludedColumns[ii])) {
                            newColumnCount--;
                            break;
                        }
                    }
                }
            }

            colNames = new String[newColumnCount];
            colTypes = new int[newColumnCount];

            this.columnIndexMap = new int[newColumnCount];

            // Copies each kept column in source order and records where it came from: source
            // columns ID, NAME, POP with POP excluded give names ID, NAME and the map 0, 1.
            for(int i = 0, idx = 0; i < columnCount; i++) {
                boolean excluded = false;
                String tic = ti.getColumnName(i);

                // exCount is zero when no columns are excluded, so this inner loop is skipped and
                // every column is kept.
                for(int ii = 0; ii < exCount; ii++) {
                    if(tic.equalsIgnoreCase(this.excludedColumns[ii])) {
                        excluded = true;
                        break;
                    }
                }

                if(!excluded) {
                    colNames[idx] = tic;
                    colTypes[idx] = ti.getColumnType(i);
                    this.columnIndexMap[idx] = i;
                    idx++;
                }
            }

            // Now find the primary key indicies
            ArrayList pkiList = new ArrayList(3);
            int pkiCount = 0;

            if (pKeyInfo != null) {
                pkiCount = pKeyInfo.length;
            }

            // Primary key positions are renumbered against the reduced column list, and a key
            // column that was excluded finds no match and is dropped. Unlike the exclusion test,
            // this match is case-sensitive.
            for (int i = 0; i < pkiCount; i++) {
                String pkName = ti.getColumnName(pKeyInfo[i]);

                for (int j = 0; j < colNames.length; j++) {
                    if (pkName.equals(colNames[j])) {
                        // found primary key column
                        pkiList.add(new Integer(j));
                        break;
                    }
                }
            }

            int pkiSize = pkiList.size();
            int[] finalPki = new int[pkiSize];

            for (int i = 0; i < finalPki.length; i++) {
                finalPki[i] = ((Integer)pkiList.get(i)).intValue();
            }

            // The reduced description keeps the source's table, coordinate system and raster flag.
            this.tableInfo = new TableInfoImpl(ti.getTableDesc(), ti.getCoordSys(), colNames, colTypes, newColumnCount, finalPki, ti.hasRaster());

        }

        return this.tableInfo;
    }

    /**
     * Returns the contained FeatureSet's TableInfo, cached after the first call.
     */
    protected TableInfo getSourceTableInfo() throws Exception {
        if (this.sourceTableInfo == null) {
            this.sourceTableInfo = this.featureSet.getTableInfo();
        }

        return this.sourceTableInfo;
    }

    /**
     * Delegate call to contained FeatureSet.
     */
    public boolean isRewindable() {
        return this.featureSet.isRewindable();
    }

    /**
     * Delegate call to contained FeatureSet.
     */
    public void rewind() throws Exception {
        // Only the source is rewound; the wrapper keeps its column map, which stays the same
        // between passes.
        this.featureSet.rewind();
    }
}
