/*
 * Keeps one leaf block of the MAP file's R-tree, holding the geometry records that sit under one
 * index entry. A header (byte count, base point, first and last data block offsets) is followed by
 * packed records, which readData parses into m_geoms and writeData serialises back, updating each
 * row's offset in the ID file. add appends a record and splits the block in half when its bytes
 * exceed the space after the header; with no parent, the split builds a new root index block.
 * delete either marks a record or removes it, depending on a system property, and frees the block
 * when it becomes empty. All methods share one MIByteBuffer with the MAP file, so most of them
 * reposition it before reading or writing.
 */
package com.zalberio.tab.io.map;

import com.zalberio.tab.SearchConstraint;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.SystemUtil;
import com.zalberio.util.io.MIByteBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains a number of internal geometry objects.
 * Spatially "close" geometries are grouped together (according to R-tree group number restrictions).
 */
public class GeometryBlock extends MAPBlock implements RTreeNode
{

    private static final String DELETE_PERMANENTLY_SYS = "com.zalberio.tab.deletepermanently";
    private static final boolean DELETE_PERMANENTLY;

    static
    {
        // Read once at class load, defaulting to false; when true, deleted geometries are dropped
        // from the list and the ID file instead of being kept with a deleted mark.
        DELETE_PERMANENTLY = SystemUtil.getSystemProperty(DELETE_PERMANENTLY_SYS, false);
    }

    /**
     * 18 bytes: one short plus four ints. Records start 2 bytes further on, at block offset + 20,
     * because the header itself is written at block offset + 2, so a block has BLOCK_SIZE - 20
     * bytes for records.
     */
    public static final int HEADER_SIZE = 0x12;

    /**
     * Total bytes of records after the header; getGeometry also treats 0 as meaning the header has
     * not been read yet.
     */
    private short  m_numOfBytes      = 0;
    private int    m_firstDataBlock  = 0;
    private int    m_lastDataBlock   = 0;
    private IntPoint m_basePoint       = new IntPoint();
    private ArrayList m_geoms           = new ArrayList();

    /**
     * Null when this block is the root of the tree; delete and split branch on that.
     */
    private IndexBlock m_parent          = null;
    private DataBlock  m_dataBlock       = null;

    GeometryBlock(MIByteBuffer bb, MAPFile mapFile, int offset)
    {
        super(bb, mapFile, offset);
    }

    GeometryBlock(MIByteBuffer bb, MAPFile mapFile, int offset, IndexBlock parent)
    {
        super(bb, mapFile, offset);
        m_parent = parent;
    }

    // Returns a copy of the row ids of the geometries in this block.
    int[] getRowIds()
    {
        int[] rowIds = new int[m_geoms.size()];
        for(int i = 0; i < m_geoms.size(); i++)
            rowIds[i] = ((AbstractGeometry)m_geoms.get(i)).getRowId();
        return rowIds;
    }

    /**
     * Return geometry at pos.
     */
    AbstractGeometry geometryAtPosition(int pos)
    {
            return (AbstractGeometry)m_geoms.get(pos);
    }

    public int getChildCount()
    {
        return m_geoms.size();
    }

    protected void readHeader()
    {
        // Field order must match writeHeader exactly, and the buffer must already sit at block
        // offset + 2.
        m_numOfBytes      = getByteBuffer().getShort();
        m_basePoint.set   (getByteBuffer().getInt(), getByteBuffer().getInt());
        m_firstDataBlock  = getByteBuffer().getInt();
        m_lastDataBlock   = getByteBuffer().getInt();
    }

    protected void writeHeader()
    {
        MIByteBuffer bb = getByteBuffer();
        bb.putShort(m_numOfBytes);
        bb.putInt(m_basePoint.x);
        bb.putInt(m_basePoint.y);
        bb.putInt(m_firstDataBlock);
        bb.putInt(m_lastDataBlock);
    }

    protected void readData()
    {
        MIByteBuffer bb = getByteBuffer();
        // Continues while the position within the block, minus the 20 header bytes, is below
        // m_numOfBytes, and stops at a block boundary. For example, with m_numOfBytes = 50,
        // reading goes on while position % BLOCK_SIZE is below 70.
        while (((bb.position()%BLOCK_SIZE)-(HEADER_SIZE+2) < m_numOfBytes) && (bb.position()%BLOCK_SIZE != 0)) {
            AbstractGeometry geom = AbstractGeometry.getAbstractGeometry(bb, getMAPFile(), this);
            if (geom != null)
                m_geoms.add(geom);
        }
    }

    protected void writeData()
    {
        MIByteBuffer bb = getByteBuffer();

        // Initialize the header and delete any data blocks that are not
        // going to be reused
        m_numOfBytes = 0;
        // The old data block chain is released because the records below are rewritten from
        // scratch.
        if (m_firstDataBlock != 0)
        {
            getMAPFile().deleteBlock(m_firstDataBlock);
            m_firstDataBlock = 0;
            m_lastDataBlock = 0;
        }
        // Cleared so that a geometry's write can call createDataBlock, which throws if a data
        // block already exists.
        m_dataBlock = null;

        // Write the records
        int offset = getFileOffset() + HEADER_SIZE+2;
        bb.position(offset);
        for(int i = 0; i < m_geoms.size(); i++) {
            AbstractGeometry geom = (AbstractGeometry)m_geoms.get(i);
            // A deleted record is still written when permanent deletion is off, but its ID file
            // offset is left untouched.
            if (geom.isDeleted() && DELETE_PERMANENTLY)
            {
                // Skip deleted records so they are removed from the file
            }
            else
            {
                m_numOfBytes += geom.getByteSize();
                geom.write(bb);

                // The buffer is moved to the declared byte size rather than left where write
                // stopped, keeping the records packed as m_numOfBytes counts them.
                offset += geom.getByteSize();
                bb.position(offset);

                // Write the offset of each non-deleted geometry to the ID file
                if (!geom.isDeleted()) {
                    try {
                        getMAPFile().getIDFile().setOffset(geom.getRowId(), geom.getOffset());
                    } catch (IOException ioe) {
                        // Wrapped as unchecked because writeData declares no checked exceptions.
                        throw new RuntimeException(ioe);
                    }
                }
            }

        }

        // pad the block, then write the data block and the header
        offset = bb.position();
        while (bb.position()%BLOCK_SIZE != 0)
            bb.put((byte) 0);

        if (m_dataBlock != null) {
            // Rounded down to a block boundary: with a block size of 512, an offset of 1300
            // becomes 1024.
            m_lastDataBlock = (m_dataBlock.offset()/BLOCK_SIZE) * BLOCK_SIZE;
            m_dataBlock.writeBlock();
        }

        // The header goes last because m_numOfBytes and the data block offsets are only known
        // after every record is written.
        bb.position(getFileOffset()+2);
        writeHeader();

        bb.position(offset);
        if (m_dataBlock != null)
            m_dataBlock.dispose();
    }

    protected int getHeaderSize()
    {
        return HEADER_SIZE;
    }

    void setLastDataBlock(int offset)
    {
        m_lastDataBlock = offset;
    }

    public DataBlock getDataBlock()
    {
        return m_dataBlock;
    }

    public int getFirstDataBlockOffset()
    {
        return m_firstDataBlock;
    }

    public IntPoint getBasePoint()
    {
        return m_basePoint;
    }

    public AbstractGeometry getGeometry(int offset)
    {
        // check offset is in the block.
        AbstractGeometry geom = null;
        MIByteBuffer bb = getByteBuffer();
        // Strict bounds: an offset equal to the block start is rejected because the header
        // occupies it; outside the block the result is null.
        if (getFileOffset() < offset && offset < (getFileOffset() + BLOCK_SIZE))
        {
            // read the header before we move the bytebuffer to the actual data,
            // unless of course we have already read the header.
            if (m_numOfBytes == 0)
            {
                // offset - offset % BLOCK_SIZE is the block start, so with 512-byte blocks an
                // offset of 1300 reads the header at 1026.
                bb.position((offset - offset % BLOCK_SIZE) + 2); // we know the offset, but not whether the header has been read.
                readHeader();
            }
            bb.position(offset);
            geom = AbstractGeometry.getAbstractGeometry(bb, getMAPFile(), this);
        }
        return geom;
    }

    public int getGeometryCount()
    {
        return m_geoms.size();
    }

    public void search(IntRect queryRect, SearchConstraint searchConstraint, List results)
    {
        for(int i = 0; i < m_geoms.size(); i++)
        {
            AbstractGeometry geom = (AbstractGeometry)m_geoms.get(i);
            if (!geom.isDeleted())
            {
                // Deleted records never reach the constraint; the constraint alone decides whether
                // a live record matches the query rectangle.
                if (searchConstraint.test(queryRect, geom))
                    results.add(geom);
            }
        }
    }

    public void getLeafGeometries(List geoms)
    {
        for(int i = 0; i < m_geoms.size(); i++)
        {
            AbstractGeometry geom = (AbstractGeometry)m_geoms.get(i);
            if (!geom.isDeleted())
            {
                geoms.add(geom);
            }
        }
    }

    public boolean delete(int offset, AbstractGeometry geomToDelete)
    {
        // Same range test as getGeometry; returning false tells the caller this block does not
        // hold the record.
        if ((getFileOffset() < offset) && (offset < (getFileOffset()+BLOCK_SIZE)))
        {
            // Notify each of the geometries that the block is going to be written
            for (int i=0; i<m_geoms.size(); i++)
            {
                AbstractGeometry g = (AbstractGeometry)m_geoms.get(i);
                g.notifyBlockWrite();
            }

            for(int i=0; i < m_geoms.size(); i++)
            {
                AbstractGeometry test = (AbstractGeometry)m_geoms.get(i);
                // Records are matched by file offset, and only the first match is affected because
                // of the break.
                if (test.getOffset() == offset)
                {
                    if (DELETE_PERMANENTLY)
                    {
                        m_geoms.remove(i);
                        try
                        {
                            // The row id comes from the geometry passed in, not the matched one;
                            // an I/O failure is only logged, and the record stays removed from the
                            // list.
                            getMAPFile().getIDFile().setOffset(geomToDelete.getRowId(), 0);                            
                        }
                        catch (IOException e)
                        {
                            TABLog.getLog().error("IOException occured deleting offset from id file", e);
                        }
                    }
                    else
                    {
                        test.delete();
                    }
                    break;
                }
            }

            // The list can only become empty through permanent deletion, since marking a record
            // leaves it in m_geoms.
            if (m_geoms.size() == 0)
            {
                if (m_parent != null)
                {
                    m_parent.condense (null);
                }
                else
                {
                    // it's the root block
                    MAPFile df = getMAPFile();
                    // For the root, the tree's first offset is reset, the block is freed and one
                    // level is removed.
                    df.setFirstOffset(0);
                    df.deleteBlock(getFileOffset());
                    df.removeLevel();
                }
            }
            else
            {
                // write the block back
                writeBlock();
            }
            return true;
        }
        return false;
    }

    public void add(AbstractGeometry geom)
    {
        geom.setGeometryBlock(this);
        
        // Notify each of the geometries that the block is going to be written
        for (int i=0; i<m_geoms.size(); i++)
        {
            AbstractGeometry g = (AbstractGeometry)m_geoms.get(i);
            g.notifyBlockWrite();
        }
        
        m_geoms.add(geom);
        m_numOfBytes += geom.getByteSize();

        // Overflow means the records no longer fit in BLOCK_SIZE - 20 bytes.
        if (m_numOfBytes > (BLOCK_SIZE - (HEADER_SIZE + 2)))
        {
            // we have overflowed, split into two geometry blocks.
            split();

            // get the new number of bytes
            m_numOfBytes = 0;
            // Recounted because split moved the second half of the records into the new block.
            for(int i = 0; i < m_geoms.size(); i++)
                m_numOfBytes += ((AbstractGeometry)m_geoms.get(i)).getByteSize();
        }
        // Runs after a split too, so a split block is written twice.
        writeBlock();
    }

    public void split()
    {
        IntRect newMbr = new IntRect();
        newMbr.initBounds();
        // The second half starts at size / 2: with 7 geometries, indices 3 to 6 move and 3 stay.
        for(int i = m_geoms.size()/2; i < m_geoms.size(); i++)
        {
            AbstractGeometry g = (AbstractGeometry)m_geoms.get(i);
            newMbr.merge(g.getInternalBounds());
        }

        int newOffset = getMAPFile().getUnusedOffset();
        GeometryBlock newBlock = new GeometryBlock(getByteBuffer(), getMAPFile(), newOffset, m_parent);
        // The new block's base point is the centre of the moved geometries' bounds; this block
        // keeps its own base point.
        newBlock.m_basePoint = newMbr.center();
        // move the second half of the geometries to the new block
        for(int i = m_geoms.size()/2; i < m_geoms.size(); )
        {
            newBlock.add((AbstractGeometry)m_geoms.get(i));
            m_geoms.remove(i);
        }
        newBlock.writeBlock();
        writeBlock(); // write this one as well

        // update this and the new block's parent
        if (m_parent != null)
        {
            // The parent gains an entry for the new block only.
            m_parent.addRecord(newBlock.getMBR(), newOffset);
        }
        else
        {
            TABLog.getLog().debug ("Splitting root node from geometry block...");
            // split the root block (we need a new root now)
            getMAPFile().addLevel();
            int rootOffset = getMAPFile().getUnusedOffset();
            IndexBlock ib = new IndexBlock(getByteBuffer(), getMAPFile(), rootOffset);
            ib.m_indexes = new ArrayList();
            ib.addRecord(this.getMBR(), this.getFileOffset());
            ib.addRecord(newMbr, newBlock.getFileOffset());
            getMAPFile().setFirstOffset(rootOffset); // set the root offset
            ib.writeBlock();
        }
    }

    public IntRect getMBR()
    {
        IntRect mbr = new IntRect();
        mbr.initBounds();
        for (int i = 0; i < m_geoms.size(); i++)
        {
            AbstractGeometry g = (AbstractGeometry)m_geoms.get(i);
            mbr.merge (g.getInternalBounds());
        }
        return mbr;
    }

    /**
     * Quick access method to get row id directly from buffer.
     */
    static int getRowId(MIByteBuffer bb, int offset)
    {
        int index = bb.position();
        // A record starts with a one-byte type, so the row id int is read one byte past the
        // offset.
        bb.position(offset+1); // skip type
        int rowId = bb.getInt();
        bb.position(index);
        // The top two bits are masked off, so 0x40000005 gives row id 5; the caller's buffer
        // position is restored first.
        return rowId&0x3FFFFFFF; // clear type
    }

    public DataBlock createDataBlock()
    {
        if (m_dataBlock != null)
            throw new TABRuntimeException ("Datablock already exists for geometry block.");

        // The buffer position is saved because creating and rewinding the data block moves the
        // shared buffer.
        int cmpos = getByteBuffer().position();
        m_firstDataBlock = getMAPFile().getUnusedOffset();
        m_dataBlock = new DataBlock(getByteBuffer(), getMAPFile(), m_firstDataBlock);
        m_dataBlock.rewind();
        getByteBuffer().position(cmpos);
        return m_dataBlock;
    }
}
