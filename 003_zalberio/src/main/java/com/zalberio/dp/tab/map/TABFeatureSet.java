/*
 * Streams features from a map file by walking its block tree depth first, with an optional filter
 * by rectangle, region geometry or point. The blocks array works as a stack, with one BlockReader
 * per depth and blockIndex marking the top. An index block (type 1) pushes the child of the next
 * header whose bounds meet searchRect. A geometry block (type 2) yields its matching records and
 * is popped once exhausted. Readers keep their positions between calls, so each call resumes where
 * the last one returned.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.tab.TABTable;
import com.zalberio.dp.util.SearchBoxUtil;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.IntRect;
import com.zalberio.util.ParamList;

public class TABFeatureSet extends AbstractMapFeatureSet {

    /**
     * This is in the map file's integer coordinates; it is null when there is no filter, which
     * makes every bounds test pass.
     */
    protected IntRect searchRect;
    protected DoubleRect searchBounds;
    protected DoublePoint searchPoint;
    protected VectorGeometry searchGeometry;
    /**
     * A value of 1 lets the bounding-box test decide alone; any other value adds a GeoUtilities
     * test.
     */
    protected int searchMethod = 1;
    protected BlockHeader blockHeader;
    protected BlockReader[] blocks;
    /**
     * Current depth in blocks; it falls to -1 once the root block is exhausted.
     */
    protected int blockIndex = 0;
    protected boolean firstCall = true;


    public TABFeatureSet(TABTable tabFile, String[] columns, CoordSys sys, ParamList params) throws Exception {

        super(tabFile, columns, sys, params);
        super.geometryReader = new GeometryReader(super.mapFile, sys);
        blockHeader = new BlockHeader();
        // Each depth gets its own reader, which keeps its own position. Only the root is
        // positioned here; the others are positioned when a parent header matches.
        blocks = new BlockReader[super.mapFile.blockCount];
        for (int i = 0; i < super.mapFile.blockCount; i++) {
            blocks[i] = new BlockReader(super.mapFile);
        }
        blocks[0].setPosition(super.mapFile.firstBlockOffset);
    }


    public TABFeatureSet(TABTable tabFile, String[] columns, CoordSys sys, DoubleRect filterRect, ParamList params) throws Exception {

        // searchBounds keeps the rectangle as given, for the fine test, while searchRect holds it
        // converted to the map file's system as an IntRect.
        this(tabFile, columns, sys, params);
        searchBounds = new DoubleRect(filterRect);
        DoubleRect transformedBounds = new DoubleRect();
        CoordTransform transform = new CoordTransform(sys, super.mapFile.getCoordSys());
        transform.forward(filterRect, transformedBounds);
        searchRect = new IntRect(transformedBounds);
        // SearchMethod is read only by the filtering constructors; the unfiltered one keeps 1.
        searchMethod = params == null ? 1 : params.getInt("SearchMethod", 1);

    }


    public TABFeatureSet(TABTable tabFile, String[] columns, CoordSys sys, Geometry filterGeometry, ParamList params) throws Exception {


        this(tabFile, columns, sys, params);
        // geometry type 3 is a region
        if (filterGeometry.getType() != 3) {
            throw new Exception("Search geometry is not a region");
        }
        DoubleRect transformedBounds = new DoubleRect();
        // These bounds are converted from the filter geometry's own coordinate system, not from
        // sys.
        CoordTransform transform = new CoordTransform(filterGeometry.getCoordSys(), super.mapFile.getCoordSys());
        transform.forward(filterGeometry.getBounds(), transformedBounds);
        searchRect = new IntRect(transformedBounds);
        searchMethod = params == null ? 1 : params.getInt("SearchMethod", 1);
        filterGeometry.rewind();
        searchGeometry = new VectorGeometryImpl((VectorGeometry) filterGeometry, sys);
    }


    public TABFeatureSet(TABTable tabFile, String[] columns, CoordSys sys, ParamList params, DoublePoint searchPoint, CoordSys pointSys) throws Exception {
        this(tabFile, columns, sys, params);
        this.searchPoint = new DoublePoint(searchPoint);
        this.searchBounds = SearchBoxUtil.CreateBoxForPoint(searchPoint, sys, pointSys, 6);
        DoubleRect transformedBounds = new DoubleRect();
        CoordTransform transform = new CoordTransform(sys, super.mapFile.getCoordSys());
        transform.forward(searchBounds, transformedBounds);
        searchRect = new IntRect(transformedBounds);
        // Fixed at a value other than 1, so every bounding-box hit also goes through the point
        // test.
        searchMethod = 5;

    }

    private boolean matchesSearch(IntRect bounds, boolean preciseTest) {
        return this.searchRect == null || bounds.intersects(this.searchRect);
    }


    @Override
    public Feature getNextFeature() throws Exception {


        // The whole-map bounds are tested once; if they miss, nothing can match, and the set is
        // disposed before any block is read.
        if (this.firstCall) {
            this.firstCall = false;
            if (!matchesSearch(super.mapFile.bounds, false)) {
                dispose();
                return null;
            }
        }

        // After exhaustion blockIndex is -1, so a later call skips the loop and returns null
        // again.
        while ((this.blockIndex >= 0) && (this.blockIndex < super.mapFile.blockCount)) {

            boolean foundMatch = false;
            BlockReader currentBlock = this.blocks[this.blockIndex];

            switch (currentBlock.blockType()) {


                // index block
                case 1:

                    // For example, an index block with recordCount 3 stops reading once the reader
                    // position reaches 60.
                    int limit = currentBlock.recordCount() * BlockHeader.ENTRIES_PER_BLOCK;
                    MapGeometry geom;

                    while (currentBlock.position() < limit) {

                        blockHeader.read(currentBlock);
                        if (matchesSearch(blockHeader.getBounds(), false)) {

                            // The header's count value positions the reader one level down. The
                            // parent keeps its position, so after the child is popped, scanning
                            // resumes with the header after this one.
                            this.blocks[++this.blockIndex].setPosition(blockHeader.getCount());
                            // continue outer loop with new index

                            foundMatch = true;
                            break;
                        }

                    }
                    break;

                // geometry block
                case 2:

                    int endPos = currentBlock.endPosition();

                    while (currentBlock.position() < endPos) {

                        boolean passedTest = false;

                        // A null result means a record of an unhandled type was skipped.
                        geom = super.geometryReader.readGeometry(currentBlock);

                        if (geom != null && !geom.isDeleted()) {

                            if (matchesSearch(geom.getIntBounds(), true)) {

                                if (searchMethod == 1) {
                                    passedTest = true;
                                } else {
                                    // A point search takes precedence over a region search, which
                                    // takes precedence over the plain rectangle.
                                    if (searchPoint != null) {
                                        passedTest = GeoUtilities.isGeometryAtPoint(geom, searchPoint, searchBounds);
                                    } else if (searchGeometry != null) {
                                        passedTest = GeoUtilities.isGeometryInFeature(geom, searchGeometry, searchMethod);
                                    } else {
                                        passedTest = GeoUtilities.isGeometryInRect(geom, searchBounds, searchMethod);
                                    }
                                }
                            }
                        }

                        if (passedTest) {

                            // The cursor is filled and returned without popping, so the next call
                            // continues with the following record of this block. geom is the
                            // reader's shared instance and is overwritten then.
                            super.datCursor.setRecordIndex(geom.getRecordIndex());
                            if (super.wantGeometry) {
                                geom.setVisible(super.wantLabelPoint);
                                super.datCursor.setGeometry(geom);
                            } else {
                                super.datCursor.setGeometry(null);
                            }
                            super.datCursor.setRendition(super.wantRendition ? geom.getRendition() : null);
                            super.datCursor.setLabelRendition(super.wantLabelRendition ? super.datCursor.computeLabelRendition() : null);
                            return super.datCursor;
                        }
                    }
                    // move on to next block
                    break;

                default:
                    throw new MapFileException("Invalid block type");
            }
            // This pops to the parent after a geometry block runs out, and after an index block in
            // which no header matched.
            if (!foundMatch) {
                this.blockIndex--;
            }
        }
        dispose();
        return null;
    }
}
