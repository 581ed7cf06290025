/*
 * Base for feature sets that read a table whose geometry lives in a map file. The constructor
 * takes the map file and the attribute reader from the TABTable, reads four switches from params,
 * and builds one DatFeature cursor. Subclasses fill that cursor and return it from getNextFeature,
 * and they assign geometryReader themselves. Iteration only goes forward, and disposing releases
 * the table.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.dat.DatFeature;
import com.zalberio.dp.dat.DatReader;
import com.zalberio.dp.dat.DatTableInfo;
import com.zalberio.dp.tab.TABTable;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.ParamList;

public abstract class AbstractMapFeatureSet implements FeatureSet {

    protected TABTable tabFile;
    protected MapFile mapFile;
    protected DatReader datReader;
    /**
     * Every feature handed out is this one cursor, so each getNextFeature call overwrites what the
     * previous call returned.
     */
    protected DatFeature datCursor;
    protected GeometryReader geometryReader;
    protected boolean wantGeometry = true;
    protected boolean wantRendition = true;
    protected boolean wantLabelRendition = true;
    protected boolean wantLabelPoint = true;
    protected DatTableInfo featureInfo;

    public AbstractMapFeatureSet(TABTable tabFile, String[] columns, CoordSys sys, ParamList params) throws Exception {
        this.tabFile = tabFile;
        mapFile = this.tabFile.getMapFile();
        datReader = this.tabFile.getDATReader();

        // With null params, all four switches keep their default of true.
        if (params != null) {
            wantRendition = params.getBoolean("GetRendition", true);
            wantGeometry = params.getBoolean("GetGeometry", true);
            wantLabelPoint = params.getBoolean("GetLabelPoint", true);
            wantLabelRendition = params.getBoolean("getlabelrendition", true);
        }

        // This is checked only when geometry is wanted, so an attribute-only read still works when
        // the map file is not open.
        if (wantGeometry && !mapFile.isOpen()) {
            throw new Exception("No levels found in .map file.");
        }
        featureInfo = new DatTableInfo(this.tabFile.getTableInfo(), sys, columns, params);
        datCursor = new DatFeature(datReader, featureInfo);
    }


    @Override
    public void dispose() throws Exception {

        // Nulling the table turns a second call, including the one from finalize, into a no-op.
        if (tabFile != null) {
            tabFile.dispose();
            tabFile = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    @Override
    public Rendition getRendition() {
        return wantRendition ? mapFile.getRendition() : null;
    }

    @Override
    public abstract Feature getNextFeature() throws Exception;


    @Override
    public boolean isRewindable() {
        return false;
    }

    @Override
    public void rewind() throws Exception {
        throw new Exception("FeatureSet is not rewindable");
    }

    @Override
    public TableInfo getTableInfo() {
        return this.featureInfo;
    }
}
