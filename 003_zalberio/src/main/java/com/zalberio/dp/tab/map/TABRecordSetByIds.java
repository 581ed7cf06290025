/*
 * Returns table records in the order their ids appear in the caller's array. When geometry or
 * rendition is wanted, it looks up each id's geometry offset in the table's offset file and reads
 * the record from the map file.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.tab.OffsetFile;
import com.zalberio.dp.tab.TABTable;
import com.zalberio.util.ParamList;

public class TABRecordSetByIds extends AbstractMapFeatureSet {

    protected OffsetFile idReader;
    protected BlockReader geometryBlock;
    protected int idIndex = 0;
    protected int ids[];


    public TABRecordSetByIds(TABTable tabFile, String[] columns, CoordSys sys, ParamList params, int[] ids) throws Exception {
        super(tabFile, columns, sys, params);

        idReader = super.tabFile.getIDReader();
        this.ids = ids;

        // Without geometry or rendition neither object is created. getNextFeature never touches
        // them in that case, because its test on the same two flags fails first.
        if (wantGeometry || wantRendition) {
            geometryBlock = new BlockReader(super.mapFile);
            geometryReader = new GeometryReader(super.mapFile, sys);
        }
    }

    @Override
    public Feature getNextFeature() throws Exception {

        int id, offset;

        if (idIndex < ids.length) {
            int recordCount = super.datReader.getRecordCount();
            while (true) {
                if (idIndex >= ids.length) {
                    dispose();
                    return null;
                }

                id = ids[idIndex++];
                // Ids outside 1 to the record count are skipped silently, and duplicates are
                // returned again. For example, with 10 records, ids {0, 3, 99} yield record 3 and
                // then null.
                if (id >= 1 && id <= recordCount) {
                    break;
                }
            }

            super.datCursor.setRecordIndex(id);
            // An offset of zero or below means no geometry, which leaves the geometry and both
            // renditions null.
            if ((wantGeometry || wantRendition) && (offset = idReader.getOffset(id)) > 0) {

                geometryBlock.setPosition(offset);
                MapGeometry geom = geometryReader.readGeometry(geometryBlock);
                // When only rendition is wanted, the geometry is still read, because the rendition
                // comes from it.
                if (wantGeometry && geom != null) {
                    geom.setVisible(this.wantLabelPoint);
                    super.datCursor.setGeometry(geom);
                } else {
                    super.datCursor.setGeometry(null);
                }
                super.datCursor.setRendition(wantRendition && geom != null ? geom.getRendition() : null);
                super.datCursor.setLabelRendition(wantLabelRendition ? super.datCursor.computeLabelRendition() : null);
            } else {

                super.datCursor.setGeometry(null);
                super.datCursor.setRendition(null);
                super.datCursor.setLabelRendition(null);
            }
            return super.datCursor;
        } else {

            dispose();
            return null;
        }
    }
}
