package com.zalberio.tab.io.map;

import com.zalberio.tab.SearchConstraint;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Index block implementation. 
 * Format:
 *  - short              0x0001                   Block type
 *  - short              <Number of Index Entrys> Number of Index Entrys
 *  - Array of Index Entrys
 *     - 4 byte signed mbr x min
 *     - 4 byte signed mbr y min
 *     - 4 byte signed mbr x max
 *     - 4 byte signed mbr y max
 *     - 4 byte child block offset
 */
class IndexBlock extends MAPBlock implements RTreeNode {
    // Inner class used to store search Index values
    private final class IndexRecord {
        /**
         * Each record is four 4-byte bounds values plus a 4-byte child offset, which is 20 bytes
         * on disk; MAX_RECORDS is derived from this size.
         */
        private static final int SIZE = 20;
        private IntRect m_bounds = new IntRect();
        private int m_blockOffset = 0;

        /**
         * Default ctor. Constructs an empty IndexRecord instance.
         */
        IndexRecord() {
        }


        /**
         * Constructs a fully specified IndexRecord instance.
         * @param bounds The bounds of the binned geometry.
         * @param offset The block offset of the binned geometry.
         */
        IndexRecord(IntRect bounds,int offset) {
            set(bounds,offset);
        }


        /**
         * Reads this IndexRecord instance from 
         * a ByteBuffer.
         * @param buffer The buffer containing the
         * serialized representation of this IndexRecord instance.
         */
        void read(MIByteBuffer buffer) {
            // Reads in the on-disk order xmin, ymin, xmax, ymax, then offset, and write() must
            // keep exactly the same order.
            int x1 = buffer.getInt();
            int y1 = buffer.getInt();
            int x2 = buffer.getInt();
            int y2 = buffer.getInt();
            m_bounds.set(x1,y1,x2,y2);
            m_blockOffset = buffer.getInt();
        }


        /**
         * Writes this IndexRecord instance to a
         * ByteBuffer.
         * @param buffer The ByteBuffer that will receive the serialized
         * representation of this IndexRecord instance.
         */
        void write(MIByteBuffer buffer) {
            buffer.putInt(m_bounds.xmin);
            buffer.putInt(m_bounds.ymin);
            buffer.putInt(m_bounds.xmax);
            buffer.putInt(m_bounds.ymax);
            buffer.putInt(m_blockOffset);
        }


        /**
         * Setter method that sets this IndexRecord instance.
         * @param bounds The bounds of the binned geometry.
         * @param offset The block offset of the binned geometry.
         */
        void set(IntRect bounds,int offset) {
            m_bounds.set(bounds);
            m_blockOffset = offset;
        }


        /**
         * Returns the bounds of the binned geometry.
         * @return The bounds of the binned geometry.
         */
        IntRect getBounds() {
            // Returns the live rectangle rather than a copy, so callers that call set() on it
            // change this record directly.
            return m_bounds; 
        }


        /**
         * Sets the bounds of the binned geometry.
         * @param bounds The new bounds of the binned geometry.
         */
        void setBounds(IntRect bounds) {
            m_bounds.set(bounds);
        }


        /**
         * Returns the block offset of this IndexRecord.
         * @return The block offset of this IndexRecord.
         */
        int getOffset() { 
            return m_blockOffset; 
        }


        /**
         * Sets the block offset of this IndexRecord.
         * @param offset The new block offset of this IndexRecord.
         */
        void setOffset(int offset) {
            m_blockOffset = offset;
        }
    }


    private static final int HEADER_SIZE = 2;
    /**
     * (512 - 2) / 20 = 25 records per block. The block-type short is not subtracted here, and the
     * header count is stored as a short.
     */
    private static final int MAX_RECORDS = (BLOCK_SIZE - HEADER_SIZE) / IndexRecord.SIZE;
    /**
     * 25 / 2 = 12 after integer division. A non-root block with fewer records than this is
     * condensed into its parent.
     */
    private static final int MIN_RECORDS = MAX_RECORDS/2;
  
    // Error constants
    private static final String CORRUPT_INDEX_MSG = "Unexpected error: corrupt index encountered.";

    /**
     * Cached union of the record bounds. Every change to the records must reset it to null so that
     * getMAPBlock recomputes it.
     */
    private IntRect m_mbr = null;
    private short m_numRecords = 0;

    /**
     * Stays null until readData() runs or a caller assigns it. A list that has been set directly
     * is never overwritten from the buffer.
     */
    ArrayList m_indexes = null;
  
    private IndexBlock m_parent = null;
    /**
     * Holds the record and block of the last child visited. condense() and split() rely on this
     * state: a parent's m_childRecord must still name the child that is calling back into it.
     */
    private IndexRecord m_childRecord = null;
    private RTreeNode m_childBlock = null;

    /**
     * Create a brand new IndexBlock instance.
     * @param buffer The MIByteBuffer associated with the TABTableImpl instance.
     * @param mapFile The MAPFile instance associated with this IndexBlock.
     * @param position The offset from the beginning of the buffer that this
     * IndexBlock will be written to.
     *
     * Note: the m_indexes ArrayList is only read from the buffer by readData( )
     * while it is still null. A list that has already been set is kept as is.
     */
    IndexBlock(MIByteBuffer buffer,MAPFile mapFile,int position) {
        super(buffer,mapFile,position);
    }


    // Private ctor. Used to construct child nodes.
    private IndexBlock(MIByteBuffer buffer,MAPFile mapFile,int position,IndexBlock parent) {
        super(buffer,mapFile,position);
        m_parent = parent;
    }

    // Returns the MBRs of the index records in this block.
    IntRect[] getIndexes( ) {
        // Sized by m_numRecords, not by the list size, so the two must agree or get() will fail.
        IntRect[] bounds = new IntRect[ m_numRecords ];

        for( int i = 0; 
            i < m_numRecords; 
            i++ ) {
            bounds[ i ] = ( ( IndexRecord )
                            m_indexes.get( i ) ).getBounds( );
        }

        return bounds;
    }

    RTreeNode getChildBlock ( int index ) {
        int pos = ( ( IndexRecord )
                    m_indexes.get( index ) ).
                        getOffset( );

        // Moves the shared buffer to the child, so any read position the caller held in this block
        // is lost.
        getByteBuffer( ).position( pos );
        RTreeNode blk = ( RTreeNode )
                    MAPBlock.getMAPBlock( 
                        getByteBuffer( ),
                        getMAPFile( ) );

        return blk;
    }

    public int getChildCount( ) {
        // Counts list entries, which can differ from m_numRecords while the two are being updated.
        return m_indexes.size( );
    }

    /**
     * Read the number of records (short) that this IndexBlock contains.
     */
    protected void readHeader() {
        // Called by readBlock() right after the block-type short, so the buffer is already past
        // the first 2 bytes.
        m_numRecords = getByteBuffer().getShort();
        // A count that is negative or above 25 could not fit in one block, so it is treated as
        // corruption rather than read past the block end.
        if (m_numRecords < 0 || m_numRecords > MAX_RECORDS) {
            throw new TABRuntimeException(CORRUPT_INDEX_MSG);
        }
    }


    /**
     * Reads in all the IndexRecords that this IndexBlock contains. IMPORTANT: This method is unlike
     * other MAPBlock subclass implementations of this method. This method depends on a call
     * to this classes's readBlock() method. readBlock() will be called apon searches, writes and condenses
     * of IndexBlocks. The records are only read if no record list has been set yet.
     */
    protected void readData() {
        // Rereading is skipped so that an in-memory list assigned by split() is not replaced by
        // stale bytes from the buffer.
        if(m_indexes == null) {
            m_indexes = new ArrayList();
            MIByteBuffer buffer = getByteBuffer();
            for(int i = 0; i < m_numRecords; i++) {
                IndexRecord rec = new IndexRecord();
                rec.read(buffer);
                m_indexes.add(rec);
            }
        }
    }


    /**
     * Write the number of records (short) that this IndexBlock contains.
     */
    protected void writeHeader() {
        getByteBuffer().putShort(m_numRecords);
    }


    /**
     * Returns the number of bytes used by the header for this IndexBlock.
     * @return the number of bytes used by the header for this IndexBlock.
     */
    protected int getHeaderSize () {
        return HEADER_SIZE;
    }


    /**
     * Writes out all the IndexRecords that this IndexBlock contains.
     * Writes only the actual records in this instance, not MAX_RECORDS records, which might be writing
     * out garbage at the end.
     */
    protected void writeData() {
        // An empty block writes only its header. Any bytes left over from earlier records stay in
        // the buffer after the count.
        if (m_indexes == null || m_indexes.size() <= 0)
            return;

        MIByteBuffer buffer = getByteBuffer();
        // Loops up to m_numRecords, so the list must hold at least that many entries.
        for( int i = 0; i < m_numRecords; i++) {
            IndexRecord rec = (IndexRecord) m_indexes.get( i );
            rec.write( buffer );
        }
    }


    /**
     * Returns the MBR bounds contained within this IndexBlock.
     * @return The MBR bounds contained within this IndexBlock.
     */
    public IntRect getMBR() {
        // For an empty block the result is whatever initBounds() produces, because no record is
        // merged into it.
        if (m_mbr == null) {
            m_mbr = new IntRect();
            m_mbr.initBounds();
            for (int i = 0;i < m_numRecords;i++) {
                IndexRecord rec = (IndexRecord) m_indexes.get(i);
                m_mbr.merge(rec.getBounds());
            }
        }

        return m_mbr;
    }

    
    // ----------------------------------- Search --------------------------------------------
    // RTree search

    /**
     * Searches every IndexRecord contained in this IndexBlock whose bounds
     * fulfill the constraint, descending into the referenced child blocks.
     * @param rect The rectangle to test for.
     * @param constraint The SearchConstraint that qualifies geometry eligible to
     * be added to the results. The constraint is assumed not to be null.
     * @param results The list of results.
     */
    public void search(IntRect rect,SearchConstraint constraint,List results) {
        for (int i = 0;i < m_numRecords;i++) {
            IndexRecord rec = ( IndexRecord ) m_indexes.get(i);
            // Only children whose bounds pass the constraint are opened. Because every child read
            // moves the shared buffer, the child is read right after it is positioned.
            if (constraint.test(rect,rec.getBounds())) {
                int offset = rec.getOffset();
                MIByteBuffer buffer = getByteBuffer();
                buffer.position(offset);
                short type = MAPBlock.getBlockType(buffer);
                switch (type) {
                case TYPE_INDEX :
                    // An index child that points back at this block or any ancestor would recurse
                    // forever, so the walk is stopped with an error.
                    checkChildOffset(offset);
                    m_childBlock = new IndexBlock(buffer,getMAPFile(),offset,this);
                    break;
                case TYPE_GEOMETRY :
                    m_childBlock = new GeometryBlock(buffer,getMAPFile(),offset,this);
                    break;
                default :
                    throw new TABRuntimeException(CORRUPT_INDEX_MSG);
                }

                m_childRecord = rec;
                m_childBlock.readBlock();
                // When the query fully contains the child's bounds, every leaf below it matches,
                // except under WITHIN. In that case leaves are gathered without testing each one
                // again.
                if (constraint != SearchConstraint.WITHIN && rect.contains(rec.getBounds())) {
                    m_childBlock.getLeafGeometries(results);
                }
                else {
                    m_childBlock.search(rect,constraint,results);
                }
            }
        }
    }


    /**
     * @see com.zalberio.tab.io.map.RTreeNode#getLeafGeometries
     */
    public void getLeafGeometries(List results) {
        for (int i = 0;i < m_numRecords;i++) {
            IndexRecord rec = (IndexRecord) m_indexes.get(i);
            int offset = rec.getOffset();
            MIByteBuffer buffer = getByteBuffer();
            buffer.position(offset);
            short type = MAPBlock.getBlockType(buffer);
            switch (type) {
            case TYPE_INDEX :
                checkChildOffset(offset);
                m_childBlock = new IndexBlock(buffer,getMAPFile(),offset,this);
                break;
            case TYPE_GEOMETRY :
                m_childBlock = new GeometryBlock(buffer,getMAPFile(),offset,this);
                break;
            default :
                throw new TABRuntimeException(CORRUPT_INDEX_MSG);
            }
            m_childRecord = rec;
            m_childBlock.readBlock();
            m_childBlock.getLeafGeometries(results);
        }
    }



    /**
    * Descends into every child whose bounds contain the geometry's bounds
    * until the entry is deleted.
    *
    * @see com.zalberio.tab.io.map.RTreeNode#delete
    */
    public boolean delete(int geomOffset,AbstractGeometry geom) {
        MIByteBuffer buffer = getByteBuffer();
        for (int i = 0;i < m_numRecords;i++) {
            IndexRecord rec = (IndexRecord) m_indexes.get(i);
            // Only children whose bounds enclose the geometry can hold it. The search stops at the
            // first child that reports a deletion.
            if (geom.getInternalBounds().within(rec.getBounds())) {
                int offset = rec.getOffset();
                buffer.position(offset);
                short type = MAPBlock.getBlockType(buffer);
                switch (type) {
                case TYPE_INDEX:
                    checkChildOffset(offset);
                    m_childBlock = new IndexBlock(buffer, getMAPFile(), offset, this);
                    break;
                case TYPE_GEOMETRY:
                    m_childBlock = new GeometryBlock(buffer,getMAPFile(),offset,this);
                    break;
                // Unused or unknown blocks make this branch fail quietly instead of throwing,
                // unlike search().
                case TYPE_UNUSED:
                    return false;
                default:
                    return false;
                }

                m_childRecord = rec;
                m_childBlock.readBlock();
                boolean rv = m_childBlock.delete(geomOffset,geom);
                if (rv)
                    return rv;
            }
        }

        return false;
    }


    /**
     * Removes the current child record from this block and deletes its block. Index records passed in
     *  are re-added to this block. Otherwise, if this block has become underfull, its leaf records are
     *  collected and handed to the parent for reinsertion; a root with a single remaining entry is removed.
     * @param leaves The list of leaf index records to be reinserted into this block, or null.
     */
    protected void condense(ArrayList leaves) {
        TABLog.getLog().debug("Deleting a child block..."); 
        // m_childRecord must be the record of the child that was just emptied. This depends on
        // delete() setting it before it descends.
        m_indexes.remove(m_childRecord);
        m_numRecords--;
        m_mbr = null;
        getMAPFile().deleteBlock( m_childRecord.getOffset() );

        // A non-null list means a descendant handed up its orphaned leaf records, so they are
        // reinserted here and this block is written. No further condensing happens.
        if (leaves != null) {
            for (int j = 0;j < leaves.size();j++) {
                addRecord((IndexRecord) leaves.get(j));
            }

            writeBlock();
            return;
        }

        // Fewer than 12 records in a non-root block: all leaf records below it go up to the
        // parent, which removes this block and reinserts them.
        if (m_numRecords < MIN_RECORDS && m_parent != null) {
            leaves = new ArrayList();
            getLeaves(leaves);
            if (leaves.size() > 0) {
                m_parent.condense(leaves);
            }
        }
        else if (m_parent == null && m_numRecords < 2) {
            int offset = ((IndexRecord) m_indexes.get(0)).getOffset();
            getMAPFile().setFirstOffset(offset);
            getMAPFile().removeLevel();
            getMAPFile().deleteBlock(getFileOffset());
        }
    }


    // Get a list of leaf IndexRecords. Used in deleting and reinserting geometries during record deletes
    private void getLeaves(ArrayList leaves) {
        // The type of the first child stands for all children, so a block is assumed never to mix
        // index and geometry children.
        IndexRecord rec = (IndexRecord) m_indexes.get(0);
        MIByteBuffer buffer = getByteBuffer();
        buffer.position(rec.getOffset());
        short type = MAPBlock.getBlockType(buffer);

        for (int i = 0;i < m_numRecords;i++) {
            rec = (IndexRecord) m_indexes.get(i);
            switch (type) {
            case TYPE_INDEX :
                checkChildOffset(rec.getOffset());
                IndexBlock child = new IndexBlock(buffer,getMAPFile(),rec.getOffset(),this);
                child.readBlock();
                child.getLeaves(leaves);
                break;
            case TYPE_GEOMETRY :
                leaves.add(rec);
                break;
            default :
                throw new TABRuntimeException(CORRUPT_INDEX_MSG);
            }
        }
    }

  
  // add the indexRecord to this block or a child block,
  //  insert, split, propagate changes to MBRs if needed, etc.
  private void addRecord( IndexRecord indexRec ) {
    MIByteBuffer buffer = getByteBuffer( );
    // check type of child block by checking block type
    // of first child block offset reference.
    buffer.position( ( ( IndexRecord )
                       m_indexes.get( 0 ) ).
                         getOffset( ) );
    // get child type
    if ( MAPBlock.getBlockType( buffer ) != MAPBlock.TYPE_GEOMETRY ) {
      // if not a geometry block, then recurse down to
      //  next level of index node children

      do {
        int branch = 0;

        IndexRecord rec = ( IndexRecord )
                    m_indexes.get( 0 );
        // Chooses the child whose bounds grow least. For example, merging a 2x2 rect into 0..10 x
        // 0..10 when it lies inside gives 0, which beats any enlargement. Ties keep the earlier
        // index.
        long areaIncrease = getAreaIncrease( indexRec.getBounds( ),
                                             rec.getBounds( ) );

        for (int i = 1; i < m_numRecords && i < m_indexes.size(); i++) {
          rec = (IndexRecord) m_indexes.get(i);
          long testArea = getAreaIncrease(indexRec.getBounds(), rec.getBounds());

          if (testArea < areaIncrease) {
            branch = i;
            areaIncrease = testArea;
          }
        }

        m_childRecord = ( IndexRecord ) m_indexes.get( branch );
        checkChildOffset( m_childRecord.getOffset( ) );
        m_childBlock = new IndexBlock(buffer, getMAPFile( ), m_childRecord.getOffset( ), this );
        m_childBlock.readBlock( );

        // if the node chosen to be searched has no children,
        //  remove it and continue searching other children for a fit.
        // Keep doing this until found or there is no more children.
        if( m_childBlock.getChildCount( ) <= 0 ) {
          // An empty child is dropped from this block's records only. Its block is not freed here.
          m_indexes.remove( branch );
          m_numRecords--;
        }
      } while( ( m_childBlock.getChildCount( ) <= 0 ) &&
               ( m_indexes.size( ) > 1 ) );

      ( ( IndexBlock ) m_childBlock ).addRecord( indexRec );

      
      // After inserting, the chosen child's stored bounds are widened to the child's new MBR
      // before this block is written.
      m_childRecord.getBounds().set( m_childBlock.getMBR( ) );
      writeBlock( );
    } else { // geometry blocks
      m_indexes.add( indexRec );
      m_numRecords++;
      m_mbr = null;

      // At 26 records the block no longer fits in 512 bytes, so it is split instead of written.
      if( m_numRecords > MAX_RECORDS ) {
        split( );
      } else {
        writeBlock( );
      }
    }
  }

  /*
   * Appends an index record with the given bounds and child block offset to
   * this block, splitting the block if it overflows. The block is not written.
   */
  void addRecord(IntRect rect, int offset) {
      m_indexes.add(new IndexRecord(rect, offset));
      m_numRecords++;
      m_mbr = null;
    if( m_numRecords > MAX_RECORDS ) {
      split( );
    }
  }

    /**
     * Adds the specified geometry to the child whose bounds need the least
     * enlargement, recursively descending down its subnodes, and updates the
     * child's bounds afterwards.
     * @param geom The geometry which will be inserted into the R-Tree. The getInternalBounds() method will be called
     * to determine this geometry's bounds.
     * @see com.zalberio.tab.io.map.RTreeNode#add
     */
    public void add(AbstractGeometry geom) {
        IndexRecord rec = (IndexRecord) m_indexes.get(0);
        int branch = 0;

        // The same least-enlargement rule as addRecord, with the arguments in the opposite order.
        // Ties keep the earliest record.
        long areaIncrease = getAreaIncrease(rec.getBounds(),geom.getInternalBounds());

        for (int i = 1;i < m_numRecords;i++) {
            rec = (IndexRecord) m_indexes.get(i);
            long testArea = getAreaIncrease(rec.getBounds(),geom.getInternalBounds());
            if (testArea < areaIncrease) {
                branch = i;
                areaIncrease = testArea;
            }
        }


        m_childRecord = (IndexRecord) m_indexes.get(branch);
        MIByteBuffer buffer = getByteBuffer();
        buffer.position(m_childRecord.getOffset());
        short type = MAPBlock.getBlockType(buffer);
        switch (type) {
        case TYPE_INDEX :
            checkChildOffset(m_childRecord.getOffset());
            m_childBlock = new IndexBlock(buffer,getMAPFile(),m_childRecord.getOffset(),this);
            break;
        case TYPE_GEOMETRY :
            m_childBlock = new GeometryBlock(buffer,getMAPFile(),m_childRecord.getOffset(),this);
            break;
        default :
            throw new TABRuntimeException("Unexpected error: corrupt index encountered." + " Position=" + m_childRecord.getOffset() + ": " + type);
        }

        // The child is read, then updated, and its new MBR is copied back into this block's record
        // before writing. The ancestors' bounds are updated as the recursion unwinds.
        m_childBlock.readBlock();
        m_childBlock.add(geom);
        m_childRecord.getBounds().set(m_childBlock.getMBR());
        writeBlock();
    }


    /**
     * Split this IndexBlock record, using the quadratic cost algorithm from 
     * R-Trees: A Dynamic Index Structure For Spatial Searching.
     */
    public void split() {
        TABLog.getLog().debug("Splitting index block..."); 

        ArrayList list1 = new ArrayList();
        ArrayList list2 = new ArrayList();
        IntRect bounds1 = new IntRect();
        IntRect bounds2 = new IntRect();

        quadraticCostSplit(list1,bounds1,list2,bounds2);

        // This block keeps the first group at its current offset. The second group goes to a newly
        // allocated block.
        m_indexes = list1;
        m_numRecords = (short) list1.size();

        writeBlock();
        int offset = getMAPFile().getUnusedOffset();
        // The new sibling shares this block's parent, so it is inserted into that parent.
        IndexBlock newBlock = new IndexBlock(getByteBuffer(),getMAPFile(),offset,m_parent);

        newBlock.m_indexes = list2;
        newBlock.m_numRecords = (short) list2.size();
        newBlock.writeBlock();

        if (m_parent != null) {
            // Relies on the parent's m_childRecord still naming this block, as set during the
            // descent.
            m_parent.m_childRecord.setBounds(bounds1);
            // Adding to the parent may overflow it in turn, so splits can propagate up to the
            // root.
            m_parent.addRecord(bounds2, offset);
        }
        else {
            TABLog.getLog().debug("Splitting root node from index block...");
            // Splitting the root grows the tree by one level. The new root holds two records, one
            // for each half.
            getMAPFile().addLevel();
            int rootOffset = getMAPFile().getUnusedOffset();
            IndexBlock newRoot = new IndexBlock(getByteBuffer(),getMAPFile(),rootOffset);

            newRoot.m_indexes = new ArrayList();
            newRoot.addRecord(bounds1,getFileOffset());
            newRoot.addRecord(bounds2,newBlock.getFileOffset());

            getMAPFile().setFirstOffset(rootOffset);

            newRoot.writeBlock();
        }
    }


    // Quadratic cost split algorithm defined in R-Trees: A Dynamic Index Structure For Spatial Searching. 
    private void quadraticCostSplit(ArrayList list1, IntRect bounds1, ArrayList list2, IntRect bounds2) {
        // Starts at the minimum value so the first pair always becomes the seeds, even when every
        // waste value is negative.
        long d = Long.MIN_VALUE;

        IntRect combined = new IntRect();
        
        IndexRecord seed1 = null;
        IndexRecord seed2 = null;
        IndexRecord testseed1 = null;
        IndexRecord testseed2 = null;
        int s1 = 0;
        int s2 = 0;

        // Quadratic seed pick: chooses the pair whose combined box wastes the most area beyond
        // their own two areas. It needs at least two records, otherwise seed1 stays null.
        for (int i = 0;i < m_indexes.size() - 1 ;i++) {
            testseed1 = ( IndexRecord ) m_indexes.get(i);
            for (int j = i + 1;j < m_indexes.size() ;j++) {
                testseed2 = ( IndexRecord ) m_indexes.get(j);
                combined.set(testseed1.getBounds());
                combined.merge(testseed2.getBounds());
                long test = combined.area() - ( ( testseed1.getBounds().area() ) + 
                                                ( testseed2.getBounds().area() ) );
                if (test > d) {
                    seed1 = testseed1;
                    seed2 = testseed2;
                    s1 = i;
                    s2 = j;
                    d = test;
                }
            }
        }

        list1.add(seed1);
        list2.add(seed2);
        bounds1.initBounds();
        bounds2.initBounds();
        bounds1.merge(seed1.getBounds());
        bounds2.merge(seed2.getBounds());

        for (int i = 0; i < m_indexes.size( ); i++) {
            if( i != s1 && i != s2) {
                IndexRecord rec = ( IndexRecord ) m_indexes.get(i);

                // Once one group has 25 - 12 = 13 records, everything left goes to the other
                // group, so each group keeps at least 12 of the 26.
                if( list1.size( ) == ( MAX_RECORDS - MIN_RECORDS ) ) {
                    list2.add( rec );
                    bounds2.merge( rec.getBounds( ) );
                } else if( list2.size( ) == ( MAX_RECORDS - MIN_RECORDS ) ) {
                    list1.add( rec );
                    bounds1.merge( rec.getBounds( ) );
                } else {
                    long area1 = getAreaIncrease( bounds1, rec.getBounds( ) );
                    long area2 = getAreaIncrease( bounds2, rec.getBounds( ) );

                    if (area1 < area2) {
                        list1.add(rec);
                        bounds1.merge( rec.getBounds( ) );
                    } else if (area1 > area2) {
                        list2.add(rec);
                        bounds2.merge( rec.getBounds( ) );
                    } else if( bounds1.area( ) < bounds2.area( ) ) {
                        // area equal, add to smallest group
                        list1.add(rec);
                        bounds1.merge( rec.getBounds( ) );
                    } else {
                        // default add to list two
                        list2.add(rec);
                        bounds2.merge( rec.getBounds( ) );
                    }
                }
            }
        }
    }


    // Ensures that a child index block offset does not refer back to this block or one of its ancestors.
    private void checkChildOffset(int offset) {
        // Walks this block and its ancestor chain comparing file offsets. A match means the child
        // reference forms a cycle.
        for (IndexBlock blk = this; blk != null; blk = blk.m_parent) {
            if (blk.getFileOffset() == offset) {
                throw new TABRuntimeException(CORRUPT_INDEX_MSG);
            }
        }
    }


    // Get the area that will be added to the specifiec IntRect instance if it is merged with addition.
    private static long getAreaIncrease( IntRect original, 
                                         IntRect addition) {
        IntRect testRect = new IntRect( original );
        testRect.merge( addition );
        // Uses long arithmetic because a merged area of int coordinates can exceed the int range.
        return ( testRect.area( ) - original.area( ) );
    }
}
