package com.zalberio.tab.io.map;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.GeographicCoordinateSystem;
import com.zalberio.coordsys.HorizontalDatum;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.NonEarthCoordinateSystem;
import com.zalberio.coordsys.PrimeMeridian;
import com.zalberio.coordsys.ProjectedCoordinateSystem;
import com.zalberio.coordsys.Projection;
import com.zalberio.coordsys.SpatialReferenceSystem;
import com.zalberio.tab.MITable;
import com.zalberio.tab.SearchConstraint;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.TABMetaData;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.tab.geom.PointGeometry;
import com.zalberio.tab.geom.PolygonGeometry;
import com.zalberio.tab.geom.PolylineGeometry;
import com.zalberio.tab.io.MIFile;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.unit.UnitUtil;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides access to the information stored in a map file.
 */
public final class MAPFile extends MIFile
{
    /** Used to scale coordinates of projected coordinate systems. */
    private static final int EARTH_CIRCUMFERENCE = 4007516;
    static final int DEFAULT_BLOCKSIZE = 512;
    private static final int MAGIC_NUMBER = 42424242;
    private static final int CURRENT_VERSION = 500;
    private static final int MAX_CSYS_PARMS = 6;
    private static final int VERSION_100_BYTES = 105;
    private static final int VERSION_200_BYTES = 216;
    private static final int VERSION_400_BYTES = 256;
    private static final int VERSION_500_BYTES = 312;
    private static final int HEADER_SIZE = VERSION_500_BYTES;

    private IDFile m_idFile;
    private StyleTable m_styleTable = new StyleTable(this);
    private CoordSys m_coordSys;
    
    //coordinate system in which the geometry is stored (along with the
    //offset transforms)
    private CoordSys m_systemCoordSys = null; 
    private AffineTransform m_affineTransform;
    private Projection m_projection = null;
    private RTreeNode m_root = null; // cache the root for faster queries
    byte[] m_geometrySizes = new byte[256];

    int m_magicNumber;
    short m_version;
    short m_blockSize;
    double m_unitsPerCoord;
    IntRect m_entireBounds = new IntRect();
    IntRect m_defaultViewBounds;
    int m_firstBlockOffset;
    int m_firstUnusedOffset;
    int m_firstStyleOffset;
    int m_numPointGeometries;
    int m_numLineGeometries;
    int m_numAreaGeometries;
    int m_numMiscGeometries;
    int m_maxVarLenData;

    //skip 14 bytes.

    byte m_upcUnits;

    //number of levels in the R-Tree Index.
    byte m_numLevels;

    byte m_numShifts;

    // quadrant of the system coordinates; selects the signs of the x and y
    // scale factors
    byte m_sysQuadrant;

    boolean m_bSpherical;

    byte m_numGeometryTypes;
    byte m_numPens;
    byte m_numBrushes;
    byte m_numSymbols;
    byte m_numFonts;
    byte m_numStyleBlocks;

    // skip 4 bytes
    byte m_cSysType;
    byte m_ellipsoid;

    byte m_coordUnits;

    double m_multiplierX;
    double m_multiplierY;
    double m_offsetX;
    double m_offsetY;

    // these are only valid under V200 and above.
    double[] m_cSysParams;
    double m_datumShiftX;
    double m_datumShiftY;
    double m_datumShiftZ;

    //only valid under V400 and above.
    double m_datumRotateX;
    double m_datumRotateY;
    double m_datumRotateZ;
    double m_datumScaleAdjust;
    double m_datumPrimeMeridian;

    //in V500 and above
    boolean m_bProjAffine;
    byte m_userCoordUnits;
    //entries = 6
    double[] m_projAffineInfoBeta;

    // *********************************************************************
    // Constructors:
    // *********************************************************************
    /**
     * Constructs a MAPFile that is used to store the specified table.
     * 
     * @param file - file where the data will be stored
     * @param mode - mode the file is used. Must be one of:
     * <dl>
     * <dd>MIFile.READ_MODE</dd>
     * 
     * <dd>MIFile.WRITE_MODE</dd>
     * 
     * <dd>MIFile.APPEND_MODE</dd>
     * 
     * <dd>MIFile.CREATE_MODE</dd>
     * </dl>
     * @param tfg - <code>MITable</code> for which the mapfile contains geometries.
     * @param idFile - idfile that will be used to index the geometry.
     */
    public MAPFile( File file, int mode, MITable tfg, IDFile idFile )
            throws IOException, FileNotFoundException
    {
        super( file, mode, tfg );
        m_entireBounds.initBounds();
        m_defaultViewBounds = new IntRect();
        m_defaultViewBounds.initBounds();
        m_firstBlockOffset = 0;
        m_cSysParams = new double[ MAX_CSYS_PARMS ];
        m_projAffineInfoBeta = new double[ MAX_CSYS_PARMS ];
        m_idFile = idFile;
        readHeader();
    }

    /**
     * Constructs a MAPFile that is used to store the specified table, based on
     * an existing mapfile object for this file.
     * 
     * @param file -
     *            MAPFile that represents this file.
     * @param tfg -
     *            <code>MITable</code> for which the mapfile contains
     *            geometries.
     * @param idFile -
     *            <code>IDFile</code> that will be used to index the
     *            geometry.
     */
    public MAPFile( MAPFile file, MITable tfg, IDFile idFile ) throws IOException
    {
        super( file, tfg );
        m_entireBounds.initBounds();
        m_defaultViewBounds = new IntRect();
        m_defaultViewBounds.initBounds();
        m_firstBlockOffset = 0;
        m_cSysParams = new double[ MAX_CSYS_PARMS ];
        m_projAffineInfoBeta = new double[ MAX_CSYS_PARMS ];
        m_idFile = idFile;
        readHeader();
    }

    /**
     * Constructs a MAPFile that is used to store the specified table. The
     * header is created from the coordinate system of the given metadata.
     * 
     * @param file -
     *            file where the data will be stored.
     * @param mode -
     *            mode the file is used. Must be one of:
     * 
     * <dl>
     * <dd>MIFile.READ_MODE</dd>
     * 
     * <dd>MIFile.WRITE_MODE</dd>
     * 
     * <dd>MIFile.APPEND_MODE</dd>
     * 
     * <dd>MIFile.CREATE_MODE</dd>
     * </dl>
     * @param tfg -
     *            <code>MITable</code> for which the mapfile contains
     *            geometries.
     * @param idFile -
     *            <code>IDFile</code> that will be used to index the
     *            geometry.
     * @param metaData -
     *            new <code>TABMetaData</code> for the new file.
     */
    public MAPFile( File file, int mode, MITable tfg, IDFile idFile, TABMetaData metaData )
            throws IOException, FileNotFoundException
    {
        super( file, mode, tfg );
        m_entireBounds.initBounds();
        m_defaultViewBounds = new IntRect();
        m_defaultViewBounds.initBounds();
        m_firstBlockOffset = 0;
        m_cSysParams = new double[ MAX_CSYS_PARMS ];
        m_projAffineInfoBeta = new double[ MAX_CSYS_PARMS ];
        m_idFile = idFile;
        try
        {
            createHeader( metaData.getCoordSys() );
        }
        catch ( IOException ioe )
        {
            throw ioe;
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * Returns the IDFile associated with this MAPFile.
     * 
     * @return IDFile
     */
    public IDFile getIDFile()
    {
        return m_idFile;
    }

	protected MIByteBuffer getByteBuffer() throws TABRuntimeException {
		MIByteBuffer buffer = null;
		try {
			buffer = super.getByteBuffer();
		} catch (IOException ioe) {
			throw new RuntimeException (ioe);
		}
		
		return buffer;
	}
    
    /**
     * Queries the R-tree to find all the geometry rowIDs that meet the search
     * criteria.
     * 
     * @param rect -
     *            The bounds used in the search.
     * @param constraint -
     *            The SearchConstraint to use against the bounds that are
     *            stored in the R-tree.
     * @return a list of the geometries that meet the search criteria.
     */
    public List queryWithinRect( DoubleRect rect, SearchConstraint constraint )
    {
        MIByteBuffer buffer = getByteBuffer();
        ArrayList ids = new ArrayList();
        IntRect intrect = toSystemCoordinates( rect );
        // The transform maps the coordinate system to itself, and the intrect used in the search
        // is computed before it is applied to rect.
        CoordTransform transform = new CoordTransform( m_coordSys, m_coordSys );
        transform.forward( rect );
        // If the query rect fails the constraint against the whole file's bounds, the tree is not
        // read and an empty list is returned.
        if ( constraint.test( intrect, m_entireBounds ) )
        {
            // The buffer must be at the root offset before getMAPBlock, which reads the block at
            // the current position.
            buffer.position( m_firstBlockOffset );
            // The root is cached only when it is an IndexBlock; a root that is a single geometry
            // block is read again on each query.
            RTreeNode root = m_root;
            if ( root == null )
            {
                try
                {
                    root = (RTreeNode)MAPBlock.getMAPBlock( buffer,
                            this );
                }
                catch ( ClassCastException cce )
                {
                    throw new TABRuntimeException( "Unexpected block encountered in "
                            + getFileName() + ": " + cce.getMessage() );
                }
                root.readBlock();
                if ( root instanceof IndexBlock )
                {
                    m_root = root;
                }
            }
            root.search( intrect, constraint, ids );
        }
        return ids;
    }

    /**
     * Returns the geometry associated with the given offset.
     * 
     * @param offset -
     *            offset for the geometry in the map file.
     * @return the geometry associated with the offset, or null if its block
     *         is deleted.
     */
    public AbstractGeometry getGeometry( int offset )
    {
        MIByteBuffer buffer = getByteBuffer();
        // Blocks are 512 bytes, so offset - offset % 512 is the start of the block that holds the
        // geometry, e.g. 1300 - 1300 % 512 = 1024.
        buffer.position( offset - offset % DEFAULT_BLOCKSIZE );
        int type = MAPBlock.getBlockType( buffer );
        // Block type 4 marks an unused block, which convertToUnusedBlock writes when a block is
        // deleted, so a geometry whose block was freed reads as null instead of failing.
        if ( type == MAPBlock.TYPE_UNUSED )
        {
            return null;
        }
        // Only a type 2 block is parsed as a GeometryBlock here; any other type means the id file
        // offset points at something that is not a geometry.
        if ( type != MAPBlock.TYPE_GEOMETRY )
        {
            throw new TABRuntimeException( "The offset (" + offset
                    + ") in the id file does not reference a geometry in the"
                    + " map file (" + buffer.getName() + ". Block type "
                    + type + " encountered." );
        }
        GeometryBlock block = new GeometryBlock( buffer, this, offset
                - offset % DEFAULT_BLOCKSIZE );
        return block.getGeometry( offset );
    }

    /**
     * Adds a geometry to the map file. This will update the rtree's bounds,
     * write the offset back in the geometry, and will update the file's entire
     * bounds.
     * 
     * @param geom -
     *            geometry to add
     */
    public void addGeometry( AbstractGeometry geom )
    {
        MIByteBuffer buffer = getByteBuffer();
        geom.setMAPFile( this );
        Style[] styles = geom.getStyles();
        int len = styles.length;
        for ( int i = 0; i < len; i++ )
        {
            Style style = styles[ i ];
            // Styles of type 5 are left out of the style table.
            if(style.getType() == 5)
            	continue;
            m_styleTable.addStyle( styles[ i ] );
        }
        if ( geom instanceof PointGeometry )
        {
            addPointGeometry();
        }
        else if ( geom instanceof PolylineGeometry )
        {
            addLineGeometry();
        }
        else if ( geom instanceof PolygonGeometry )
        {
            addAreaGeometry();
        }
        else
        {
            addMiscGeometry();
        }
        RTreeNode block = null;
        // An offset below 512 or a level count of zero means the file has no R-tree yet, so the
        // first geometry block becomes the root and is allocated here.
        if ( m_firstBlockOffset < 512 || m_numLevels == 0 )
        {
            addLevel();
            // getUnusedOffset may expand the file, so the root offset is taken from it before a
            // block is built at that offset.
            m_firstBlockOffset = getUnusedOffset();
            block = new GeometryBlock( buffer, this, m_firstBlockOffset );
            // Offset 304 is where the header stores the first block offset, read back by
            // readHeader after the two bounds rectangles.
            buffer.putInt( 304, m_firstBlockOffset );
            // The default view is set only when the first geometry goes in, from that geometry's
            // bounds.
            m_defaultViewBounds.merge( geom.getInternalBounds() );
            updateDefaultViewBounds();
            // The entire bounds are reset before the merge below, so a fresh tree takes its bounds
            // from the first geometry alone.
            m_entireBounds.initBounds();
        }
        else
        {
            buffer.position( m_firstBlockOffset );
            // The cast assumes the first block is an R-tree node; a block of another kind fails
            // here with ClassCastException.
            block = (RTreeNode)MAPBlock.getMAPBlock( buffer, this );
            block.readBlock();
        }
        block.add( geom );
        // The entire bounds only grow on add; they are written to the header right after so the
        // file and this object agree.
        m_entireBounds.merge( geom.getInternalBounds() );
        updateEntireBounds();
        // Styles were added to the table at the start of this method, so the style blocks are
        // rewritten after every add.
        writeStyleBlocks();
    }

    /**
     * Deletes the given geometry from the map file, and clears its offset in
     * the id file. This will update the rtree and entire bounds.
     * 
     * @param offset -
     *            offset of the geometry to delete.
     * @param geom -
     *            geometry to delete
     */
    public boolean deleteGeometry( int offset, AbstractGeometry geom ) throws IOException
    {
        MIByteBuffer buffer = getByteBuffer();
        IntRect bounds = geom.getInternalBounds();
        // Bounds are sorted so their min and max edges can be compared with the entire bounds
        // below.
        bounds.sort();
        if ( geom instanceof PointGeometry )
        {
            removePointGeometry();
        }
        else if ( geom instanceof PolylineGeometry )
        {
            removeLineGeometry();
        }
        else if ( geom instanceof PolygonGeometry )
        {
            removeAreaGeometry();
        }
        else
        {
            removeMiscGeometry();
        }
        buffer.position( m_firstBlockOffset );
        RTreeNode block = (RTreeNode)MAPBlock.getMAPBlock( buffer, this );
        block.readBlock();
        boolean deleted = block.delete( offset, geom );
        // The id file offset for the row is cleared whether or not the tree delete reports
        // success.
        m_idFile.setOffset( geom.getRowId(), 0 );

        // Recalculate the entire bounds if any edge of the entire bounds
        // equals an edge of the object being deleted.
        if ( m_entireBounds.xmin == bounds.xmin
                || m_entireBounds.ymin == bounds.ymin
                || m_entireBounds.xmax == bounds.xmax
                || m_entireBounds.ymax == bounds.ymax )
        {
            // The new bounds are taken from the root's MBR in memory and are not written to the
            // header here.
            m_entireBounds = block.getMBR();
        }
        return deleted;
    }

    /**
     * Returns the entire bounds of this map file
     * 
     * @return Bounds of this map file.
     */
    public DoubleRect getBounds()
    {
        return toUserCoordinates( m_entireBounds );
    }

    private void updateDefaultViewBounds()
    {
        MIByteBuffer buffer = getByteBuffer();
        // Offset 288 holds the default view bounds as four ints: xmin, ymin, xmax, ymax.
        buffer.position( 288 );
        buffer.putInt( m_defaultViewBounds.xmin );
        buffer.putInt( m_defaultViewBounds.ymin );
        buffer.putInt( m_defaultViewBounds.xmax );
        buffer.putInt( m_defaultViewBounds.ymax );
    }

    private void updateEntireBounds()
    {
        MIByteBuffer buffer = getByteBuffer();
        // Offset 272 holds the entire bounds as four ints, just before the default view bounds at
        // 288.
        buffer.position( 272 );
        buffer.putInt( m_entireBounds.xmin );
        buffer.putInt( m_entireBounds.ymin );
        buffer.putInt( m_entireBounds.xmax );
        buffer.putInt( m_entireBounds.ymax );
    }

    private void updateByte( int pos, byte v )
    {
        MIByteBuffer buffer = getByteBuffer();
        // The buffer position is saved and restored so a single-field update does not disturb a
        // read or write in progress.
        int curpos = buffer.position();
        buffer.position( pos );
        buffer.put( v );
        buffer.position( curpos );
    }

    private void updateInt( int pos, int v )
    {
        MIByteBuffer buffer = getByteBuffer();
        int curpos = buffer.position();
        buffer.position( pos );
        buffer.putInt( v );
        buffer.position( curpos );
    }

    /**
     * Reads the map file header information from the map file.
     */
    void readHeader() throws IOException
    {
        TABLog.getLog().trace( "MAPFile..." );
        MIByteBuffer buffer = getByteBuffer();
        // The header starts with the 256-byte geometry size table, then the magic number at offset
        // 256.
        buffer.rewind();
        buffer.get( m_geometrySizes );
        m_magicNumber = buffer.getInt();
        if ( m_magicNumber != MAGIC_NUMBER )
        {
            throw new TABRuntimeException( "Invalid MAP header" );
        }
        TABLog.getLog().trace(
                buffer.position() - 4 + "  Magic Number: " + m_magicNumber );
        m_version = buffer.getShort();
        TABLog.getLog().trace(
                buffer.position() - 2 + "  Version: " + m_version );
        m_blockSize = buffer.getShort();
        TABLog.getLog().trace(
                buffer.position() - 2 + "  Block Size: " + m_blockSize );
        m_unitsPerCoord = buffer.getDouble();
        TABLog.getLog().trace(
                buffer.position() - 8 + "  Units per coord: "
                        + m_unitsPerCoord );
        m_entireBounds.set( buffer.getInt(), buffer.getInt(), buffer.getInt(),
                buffer.getInt() );
        TABLog.getLog().trace(
                buffer.position() - 16 + "  Entire Bounds: " + m_entireBounds );
        m_defaultViewBounds.set( buffer.getInt(), buffer.getInt(), buffer
                .getInt(), buffer.getInt() );
        TABLog.getLog().trace(
                buffer.position() - 16 + "  Devault view bounds: "
                        + m_defaultViewBounds );
        m_firstBlockOffset = buffer.getInt();
        TABLog.getLog().trace(
                buffer.position() - 4 + "  First block offset: "
                        + m_firstBlockOffset );
        m_firstUnusedOffset = buffer.getInt();
        TABLog.getLog().trace(
                buffer.position() - 4 + "  First unused offset: "
                        + m_firstUnusedOffset );
        m_firstStyleOffset = buffer.getInt();
        TABLog.getLog().trace(
                buffer.position() - 4 + "  First style offset: "
                        + m_firstStyleOffset );
        m_numPointGeometries = buffer.getInt();
        TABLog.getLog().trace(
                buffer.position() - 4 + "  Num of points: "
                        + m_numPointGeometries );
        m_numLineGeometries = buffer.getInt();
        TABLog.getLog().trace(
                buffer.position() - 4 + "  Num of lines: "
                        + m_numLineGeometries );
        m_numAreaGeometries = buffer.getInt();
        TABLog.getLog()
                .trace(
                        buffer.position() - 4 + "  Num of areas: "
                                + m_numAreaGeometries );
        m_numMiscGeometries = buffer.getInt();
        TABLog.getLog().trace(
                buffer.position() - 4 + "  Num of misc: "
                        + m_numMiscGeometries );
        m_maxVarLenData = buffer.getInt();
        TABLog.getLog().trace(
                buffer.position() - 4 + "  Max var length data: "
                        + m_maxVarLenData );
        // Fourteen bytes after the max var length field are skipped, matching the fourteen zero
        // bytes writeHeader writes.
        buffer.position( buffer.position() + 14 );
        // Masking with 0xff and casting back to byte leaves the signed byte value unchanged; a
        // stored value above 127 reads as negative.
        m_upcUnits = (byte)( buffer.get() & 0xff );
        TABLog.getLog().trace(
                buffer.position() - 1 + "  UPC units: " + m_upcUnits );
        m_numLevels = (byte)( buffer.get() & 0xff );
        TABLog.getLog().trace(
                buffer.position() - 1 + "  Num of levels: " + m_numLevels );
        m_numShifts = (byte)( buffer.get() & 0xff );
        TABLog.getLog().trace(
                buffer.position() - 1 + "  Num of shifts: " + m_numShifts );
        m_sysQuadrant = (byte)( buffer.get() & 0xff );
        TABLog.getLog().trace(
                buffer.position() - 1 + "  Sys quadrant: " + m_sysQuadrant );
        m_bSpherical = ( ( buffer.get() != 0 ) ? true : false );
        TABLog.getLog().trace(
                buffer.position() - 1 + "  Is spherical: " + m_bSpherical );
        m_numGeometryTypes = (byte)( buffer.get() & 0xff );
        TABLog.getLog().trace(
                buffer.position() - 1 + "  Num of geometry types: "
                        + m_numGeometryTypes );
        m_numPens = (byte)( buffer.get() & 0xff );
        TABLog.getLog().trace(
                buffer.position() - 1 + "  Num of pens: " + m_numPens );
        m_numBrushes = (byte)( buffer.get() & 0xff );
        TABLog.getLog().trace(
                buffer.position() - 1 + "  Num of brushes: " + m_numBrushes );
        m_numSymbols = (byte)( buffer.get() & 0xff );
        TABLog.getLog().trace(
                buffer.position() - 1 + "  Num of symbols: " + m_numSymbols );
        m_numFonts = (byte)( buffer.get() & 0xff );
        TABLog.getLog().trace(
                buffer.position() - 1 + "  Num of fonts: " + m_numFonts );
        m_numStyleBlocks = (byte)( buffer.get() & 0xff );
        TABLog.getLog().trace(
                buffer.position() - 1 + "  Num of style blocks: "
                        + m_numStyleBlocks );
        // A file declaring fewer than 51 geometry types gets the built-in size table copied over
        // what was read, so getGeometrySize covers all 51 types.
        if ( m_numGeometryTypes < 51 )
        {
            m_numGeometryTypes = 51;
            System.arraycopy( AbstractGeometry.GEOMETRY_SIZES, 0, m_geometrySizes, 0,
                    AbstractGeometry.GEOMETRY_SIZES.length );
        }
        SpatialReferenceSystem refSystem;
        // Version 200 and later store the full coordinate system; older files only have the
        // spherical flag, units and shift count, handled in the else branch.
        if ( m_version >= 200 )
        {
            // These four bytes are skipped, matching the four zero bytes writeHeader writes before
            // the coordinate system type.
            buffer.position( buffer.position() + 4 ); // skipped 4 bytes
            m_cSysType = (byte)( buffer.get() & 0xff );
            TABLog.getLog().trace(
                    buffer.position() - 1 + "  CoordSys type: " + m_cSysType );
            m_ellipsoid = (byte)( buffer.get() & 0xff );
            TABLog.getLog().trace(
                    buffer.position() - 1 + "  Ellipsoid: " + m_ellipsoid );
            m_coordUnits = (byte)( buffer.get() & 0xff );
            TABLog.getLog().trace(
                    buffer.position() - 1 + "  Coord units: " + m_coordUnits );
            m_multiplierX = buffer.getDouble();
            TABLog.getLog().trace(
                    buffer.position() - 8 + "  MultiplierX: " + m_multiplierX );
            m_multiplierY = buffer.getDouble();
            TABLog.getLog().trace(
                    buffer.position() - 8 + "  MultiplierY: " + m_multiplierY );
            m_offsetX = buffer.getDouble();
            TABLog.getLog().trace(
                    buffer.position() - 8 + "  Offset X: " + m_offsetX );
            m_offsetY = buffer.getDouble();
            TABLog.getLog().trace(
                    buffer.position() - 8 + "  Offset Y: " + m_offsetY );
            // The six projection parameters are read in order and passed unchanged to
            // createReferenceSystem.
            for ( int i = 0; i < MAX_CSYS_PARMS; i++ )
            {
                m_cSysParams[ i ] = buffer.getDouble();
            }
            m_datumShiftX = buffer.getDouble();
            TABLog.getLog().trace(
                    buffer.position() - 8 + "  Datum shift x: " + m_datumShiftX );
            m_datumShiftY = buffer.getDouble();
            TABLog.getLog().trace(
                    buffer.position() - 8 + "  Datum shift y: " + m_datumShiftY );
            m_datumShiftZ = buffer.getDouble();
            TABLog.getLog().trace(
                    buffer.position() - 8 + "  Datum shift z: " + m_datumShiftZ );

            LinearUnit unit = UnitFactory.createLinearUnit( m_coordUnits );
            Ellipsoid ellipsoid = new Ellipsoid( m_ellipsoid );
            HorizontalDatum datum;
            PrimeMeridian primeMeridian;
            // Datum rotation, scale and prime meridian exist only from version 400; older files
            // get a shift-only datum and Greenwich.
            if ( m_version >= 400 )
            {
                m_datumRotateX = buffer.getDouble();
                TABLog.getLog().trace(
                        buffer.position() - 8 + "  Datum rotate x: "
                                + m_datumRotateX );
                m_datumRotateY = buffer.getDouble();
                TABLog.getLog().trace(
                        buffer.position() - 8 + "  Datum rotate y: "
                                + m_datumRotateY );
                m_datumRotateZ = buffer.getDouble();
                TABLog.getLog().trace(
                        buffer.position() - 8 + "  Datum rotate z: "
                                + m_datumRotateZ );
                m_datumScaleAdjust = buffer.getDouble();
                TABLog.getLog().trace(
                        buffer.position() - 8 + "  Datum scale adjust: "
                                + m_datumScaleAdjust );
                m_datumPrimeMeridian = buffer.getDouble();
                TABLog.getLog().trace(
                        buffer.position() - 8 + "  Datum prime meridian: "
                                + m_datumPrimeMeridian );
                datum = new HorizontalDatum( ellipsoid, m_datumShiftX,
                        m_datumShiftY, m_datumShiftZ, m_datumRotateX,
                        m_datumRotateY, m_datumRotateZ, m_datumScaleAdjust );
                primeMeridian = new PrimeMeridian( m_datumPrimeMeridian );
            }
            else
            {
                datum = new HorizontalDatum( ellipsoid, m_datumShiftX,
                        m_datumShiftY, m_datumShiftZ );
                primeMeridian = PrimeMeridian.greenwich;
            }
            refSystem = CoordSys.createReferenceSystem( m_cSysType, unit,
                    datum, primeMeridian, m_cSysParams );
            // The projection affine block is read after the reference system is built; it does not
            // change refSystem, only the CoordSys objects below.
            if ( m_version >= 500 )
            {
                m_bProjAffine = ( ( buffer.get() != 0 ) ? true : false );
                TABLog.getLog().trace(
                        buffer.position() - 1 + "  Proj affine: "
                                + m_bProjAffine );
                m_userCoordUnits = (byte)( buffer.get() & 0xff );
                TABLog.getLog().trace(
                        buffer.position() - 1 + "  User coord units: "
                                + m_userCoordUnits );
                // Six pad bytes sit between the user units byte and the six affine doubles,
                // matching the six zeros writeHeader writes.
                buffer.position( buffer.position() + 6 );
                for ( int i = 0; i < MAX_CSYS_PARMS; i++ )
                {
                    m_projAffineInfoBeta[ i ] = buffer.getDouble();
                    TABLog.getLog().trace(
                            buffer.position() - 8 + "  Proj affine info " + i
                                    + ": " + m_projAffineInfoBeta[ i ] );
                }
            }
        }
        else
        {
            // Old files scale by ten to the shift count, e.g. 6 shifts gives a multiplier of
            // 1,000,000.
            double multiplier = Math.pow( 10.0, m_numShifts );
            if ( m_bSpherical )
            {
                refSystem = GeographicCoordinateSystem.datumless;
            } else {
                refSystem = new NonEarthCoordinateSystem( UnitFactory.createLinearUnit( m_upcUnits ) );
                // For non-earth tables the multiplier is divided by units per coordinate; a zero
                // value is skipped to avoid dividing by zero.
                if ( m_unitsPerCoord != 0 )
                {
                    multiplier /= m_unitsPerCoord;
                }
            }
            m_multiplierY = multiplier;
            m_multiplierX = multiplier;
            m_offsetY = 0;
            m_offsetX = 0;
        }

        // Quadrants 1 and 4 keep x positive; 1 and 2 keep y positive. Quadrant 2 gives xsign -1
        // and ysign 1.
        int xsign = ( ( m_sysQuadrant == 1 || m_sysQuadrant == 4 ) ? 1 : -1 );
        int ysign = ( ( m_sysQuadrant == 1 || m_sysQuadrant == 2 ) ? 1 : -1 );

        double xScale = m_multiplierX * xsign;
        double xOffset = m_offsetX * xsign;
        double yScale = m_multiplierY * ysign;
        double yOffset = m_offsetY * ysign;
        
		// The local affine may be combined with the projection affine below, while
		// m_affineTransform stays the plain system transform used for the coordinate conversions.
		AffineTransform affine = new AffineTransform(xScale, xOffset, yScale, yOffset);
		m_affineTransform = new AffineTransform( xScale, xOffset, yScale, yOffset );
        
        AffineTransform projAffine = null;
        
        if ( m_bProjAffine )
        {
            // m_projection is set only when the affine flag is on and the system is projected.
            if(refSystem instanceof ProjectedCoordinateSystem)
            	m_projection = ((ProjectedCoordinateSystem)refSystem).getProjection();
            projAffine = new AffineTransform( m_projAffineInfoBeta );
            affine = new AffineTransform(projAffine, affine);
        }
		else {
			// Without the flag an identity-like transform is used so both CoordSys objects are
			// built the same way.
			projAffine = new AffineTransform();
        }

        try
        {
        	// m_coordSys holds only the projection affine, while m_systemCoordSys also includes
        	// the scale and offset into stored integer coordinates.
        	m_coordSys = new CoordSys(refSystem, projAffine, m_sysQuadrant, 1.0);
        	m_systemCoordSys = new CoordSys(refSystem, affine, m_sysQuadrant, 1.0);
            TABLog.getLog().debug( "CoordSys: " + m_coordSys.toMapBasicString() );
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }

        // Style tables are read last, after the header fields give the style offset and counts.
        m_styleTable.readStyleTables( buffer );
    }

    public CoordSys getSystemCoordSys() {
		return m_systemCoordSys;
	}

	/**
     * Writes the map file information to the map file.
     */
    public void writeHeader() throws IOException
    {
        TABLog.getLog().trace( "Writing map header" );
        byte zero = 0;
        // A file shorter than the 312-byte header is grown by 1024 zero bytes before any fields
        // are written.
        if ( getFileSize() < HEADER_SIZE )
        {
            super.expandFile( 1024, zero );
        }
        MIByteBuffer buffer = getByteBuffer();
        buffer.position( 0 );
        buffer.put( m_geometrySizes );
        buffer.putInt( m_magicNumber );
        buffer.putShort( m_version );
        buffer.putShort( m_blockSize );
        buffer.putDouble( m_unitsPerCoord );
        buffer.putInt( m_entireBounds.xmin );
        buffer.putInt( m_entireBounds.ymin );
        buffer.putInt( m_entireBounds.xmax );
        buffer.putInt( m_entireBounds.ymax );
        buffer.putInt( m_defaultViewBounds.xmin );
        buffer.putInt( m_defaultViewBounds.ymin );
        buffer.putInt( m_defaultViewBounds.xmax );
        buffer.putInt( m_defaultViewBounds.ymax );
        buffer.putInt( m_firstBlockOffset );
        buffer.putInt( m_firstUnusedOffset );
        buffer.putInt( m_firstStyleOffset );
        buffer.putInt( m_numPointGeometries );
        buffer.putInt( m_numLineGeometries );
        buffer.putInt( m_numAreaGeometries );
        buffer.putInt( m_numMiscGeometries );
        buffer.putInt( m_maxVarLenData );
        for ( int i = 0; i < 14; i++ )
        {
            buffer.put( zero );
        }
        buffer.put( m_upcUnits );
        buffer.put( m_numLevels );
        buffer.put( m_numShifts );
        buffer.put( m_sysQuadrant );
        buffer.put( ( m_bSpherical ? (byte)1 : 0 ) );
        buffer.put( m_numGeometryTypes );
        buffer.put( m_numPens );
        buffer.put( m_numBrushes );
        buffer.put( m_numSymbols );
        buffer.put( m_numFonts );
        buffer.put( m_numStyleBlocks );
        // Each version adds fields in order, so writing stops after what the header version holds,
        // in the same layout readHeader expects.
        if ( m_version >= 200 )
        {
            for ( int i = 0; i < 4; i++ )
            {
                buffer.put( zero );
            }
            buffer.put( m_cSysType );
            buffer.put( m_ellipsoid );
            buffer.put( m_coordUnits );
            buffer.putDouble( m_multiplierX );
            buffer.putDouble( m_multiplierY );
            buffer.putDouble( m_offsetX );
            buffer.putDouble( m_offsetY );
            for ( int i = 0; i < MAX_CSYS_PARMS; i++ )
            {
                buffer.putDouble( m_cSysParams[ i ] );
            }
            buffer.putDouble( m_datumShiftX );
            buffer.putDouble( m_datumShiftY );
            buffer.putDouble( m_datumShiftZ );
        }
        if ( m_version >= 400 )
        {
            buffer.putDouble( m_datumRotateX );
            buffer.putDouble( m_datumRotateY );
            buffer.putDouble( m_datumRotateZ );
            buffer.putDouble( m_datumScaleAdjust );
            buffer.putDouble( m_datumPrimeMeridian );
        }
        if ( m_version >= 500 )
        {
            buffer.put( ( m_bProjAffine ? (byte)1 : 0 ) );
            buffer.put( m_userCoordUnits );
            // Six zero pad bytes keep the affine doubles at the offset readHeader skips to.
            for ( int i = 0; i < MAX_CSYS_PARMS; i++ )
            {
                buffer.put( zero );
            }
            for ( int i = 0; i < MAX_CSYS_PARMS; i++ )
            {
                buffer.putDouble( m_projAffineInfoBeta[ i ] );
            }
        }
        writeStyleBlocks();
    }

    /**
     * Writes the style blocks to the map file information to the map file.
     */
    public void writeStyleBlocks()
    {
        m_styleTable.writeStyleTables( getByteBuffer() );
    }

    /*
     * Used for writing tables
     */
    private void createHeader( CoordSys coordSys ) throws Exception
    {

        m_magicNumber = MAGIC_NUMBER;
        // New files are always written as version 500 with 512-byte blocks and the full 51-type
        // size table.
        m_version = CURRENT_VERSION;
        m_blockSize = DEFAULT_BLOCKSIZE;
        m_numGeometryTypes = 51;
        System.arraycopy( AbstractGeometry.GEOMETRY_SIZES, 0, m_geometrySizes, 0,
                AbstractGeometry.GEOMETRY_SIZES.length );

        m_coordSys = coordSys;

        if ( m_coordSys.isNonEarth() )
        {
            m_cSysType = 0;
            m_coordUnits = (byte)UnitUtil
                    .getLinearUnitIndex( m_coordSys.getLinearUnit() );
        }
        else
        {
            if ( m_coordSys.isLongLat() )
            {
                m_cSysType = 1;
                m_bSpherical = true;
                m_coordUnits = (byte)UnitUtil
                        .getAngularUnitIndex( m_coordSys.getAngularUnit() );
            }
            else
            {
                m_coordUnits = (byte)UnitUtil
                        .getLinearUnitIndex( m_coordSys.getLinearUnit() );
                Projection proj = m_coordSys.getProjection();
                // A projection that is not an MIProProjection is stored as type 0 with no
                // parameters.
                if ( proj instanceof MIProProjection )
                {
                    MIProProjection miproj = (MIProProjection)proj;
                    m_cSysType = (byte)miproj.getType();
                    double[] params = miproj.getParamArray( AngularUnit.degree,
                            miproj.getLinearUnit() );
                    // The parameter array is copied at its own length; more than six entries would
                    // overflow m_cSysParams.
                    System.arraycopy( params, 0, m_cSysParams, 0, params.length );
                }
                else
                {
                    m_cSysType = 0;
                }
            }
            GeographicCoordinateSystem geoCoordSys = m_coordSys
                    .getGeographicCoordinateSystem();
            HorizontalDatum datum = geoCoordSys.getHorizontalDatum();
            PrimeMeridian primeMeridian = geoCoordSys.getPrimeMeridian();
            m_ellipsoid = (byte)datum.getEllipsoid().getIndex();
            m_datumShiftX = datum.getShiftX();
            m_datumShiftY = datum.getShiftY();
            m_datumShiftZ = datum.getShiftZ();
            m_datumRotateX = datum.getRotateX();
            m_datumRotateY = datum.getRotateY();
            m_datumRotateZ = datum.getRotateZ();
            m_datumScaleAdjust = datum.getScaleAdjust();
            m_datumPrimeMeridian = AngularUnit.degree.convert( primeMeridian
                    .getLongitude(), primeMeridian.getAngularUnit() );
        }

        LinearUnit lu = ( coordSys.getLinearUnit() != null ? coordSys
                .getLinearUnit() : LinearUnit.meter );
        // Long/lat data uses quadrant 2 and a scale of 1,000,000, so one degree becomes one
        // million integer units, the same as 6 shifts in readHeader.
        if ( coordSys.isLongLat() )
        {
            m_sysQuadrant = 2;
            m_multiplierX = 1000000;
            m_numShifts = 6;
        }
        else if ( coordSys.isProjected() )
        {
            m_sysQuadrant = 1;
            // Projected scale is 100,000,000 times meters per unit over 4,007,516; for meters that
            // is about 24.95 integer units per meter.
            m_multiplierX = 100000000 * lu.getMetersPerUnit()
                    / EARTH_CIRCUMFERENCE;
            m_numShifts = 1;
        }
        else
        {
            // Non-earth tables are stored at one integer unit per coordinate unit.
            m_sysQuadrant = 1;
            m_multiplierX = 1;
            m_numShifts = 1;
        }
        m_multiplierY = m_multiplierX;
        m_offsetY = 0;
        m_offsetX = 0;

        m_upcUnits = (byte)UnitUtil.getLinearUnitIndex( lu );
        // This is how many linear units there are in one degree, with degrees and meters used when
        // the system has no unit of its own.
        m_unitsPerCoord = UnitUtil.convert( 1.0, ( coordSys
                .getAngularUnit() != null ? coordSys.getAngularUnit()
                : AngularUnit.degree ), lu );

        int xsign = ( ( m_sysQuadrant == 1 || m_sysQuadrant == 4 ) ? 1 : -1 );
        int ysign = ( ( m_sysQuadrant == 1 || m_sysQuadrant == 2 ) ? 1 : -1 );
        // The transform is rebuilt here, as in readHeader, since a new file has no header to read
        // it from.
        m_affineTransform = new AffineTransform( m_multiplierX * xsign,
                m_offsetX * xsign, m_multiplierY * ysign, m_offsetY * ysign );
        // The system CoordSys is built from the header fields the same way readHeader builds it.
        HorizontalDatum sysDatum = new HorizontalDatum( new Ellipsoid( m_ellipsoid ),
                m_datumShiftX, m_datumShiftY, m_datumShiftZ, m_datumRotateX,
                m_datumRotateY, m_datumRotateZ, m_datumScaleAdjust );
        SpatialReferenceSystem sysRefSystem = CoordSys.createReferenceSystem(
                m_cSysType, UnitFactory.createLinearUnit( m_coordUnits ), sysDatum,
                new PrimeMeridian( m_datumPrimeMeridian ), m_cSysParams );
        m_systemCoordSys = new CoordSys( sysRefSystem, new AffineTransform( m_multiplierX * xsign,
                m_offsetX * xsign, m_multiplierY * ysign, m_offsetY * ysign ), m_sysQuadrant, 1.0 );
    }

    /**
     * Returns the geometry size for the given geometry flag
     * 
     * @param geometryType -
     *            geometry flag.
     */
    public int getGeometrySize( int geometryType )
    {
        // The high bit of each size entry is masked off, leaving sizes 0 to 127.
        return m_geometrySizes[ geometryType ] & 0x7F;
    }

    /**
     * Returns the version of the map file.
     */
    short getVersion()
    {
        return m_version;
    }

    /**
     * Returns the block size of the map file.
     */
    short getBlockSize()
    {
        return m_blockSize;
    }

    /**
     * Returns the entire bounds of the table.
     */
    IntRect getEntireBounds()
    {
        return m_entireBounds;
    }

    /**
     * Returns the default view bounds of this map file.
     */
    IntRect getDefaultViewBounds()
    {
        return m_defaultViewBounds;
    }

    /**
     * Returns the view bounds of this map file.
     */
    public DoubleRect getViewBounds()
    {
        return toUserCoordinates( m_defaultViewBounds );
    }

    /**
     * Sets the default view bounds of this map file.
     */
    public void setViewBounds( DoubleRect bounds )
    {
        m_defaultViewBounds = toSystemCoordinates( bounds );
        updateDefaultViewBounds();
    }

    /**
     * Returns the number of point geometry objects in the MAP file
     */
    public int getNumPointGeometries()
    {
        return m_numPointGeometries;
    }

    private void addPointGeometry()
    {
        m_numPointGeometries++;
        // Offsets 316, 320, 324 and 328 hold the point, line, area and misc counts, right after
        // the style offset at 312.
        updateInt( 316, m_numPointGeometries );
    }

    private void removePointGeometry()
    {
        m_numPointGeometries--;
        updateInt( 316, m_numPointGeometries );
    }

    /**
     * Returns the number of line geometry objects in the MAP file
     */
    public int getNumLineGeometries()
    {
        return m_numLineGeometries;
    }

    private void addLineGeometry()
    {
        m_numLineGeometries++;
        updateInt( 320, m_numLineGeometries );
    }

    private void removeLineGeometry()
    {
        m_numLineGeometries--;
        updateInt( 320, m_numLineGeometries );
    }

    /**
     * Returns the number of area geometry objects in the MAP file
     */
    public int getNumAreaGeometries()
    {
        return m_numAreaGeometries;
    }

    private void addAreaGeometry()
    {
        m_numAreaGeometries++;
        updateInt( 324, m_numAreaGeometries );
    }

    private void removeAreaGeometry()
    {
        m_numAreaGeometries--;
        updateInt( 324, m_numAreaGeometries );
    }

    /**
     * Returns the number of misc geometry objects in the MAP file
     */
    public int getNumMiscGeometries()
    {
        return m_numMiscGeometries;
    }

    private void addMiscGeometry()
    {
        m_numMiscGeometries++;
        updateInt( 328, m_numMiscGeometries );
    }

    private void removeMiscGeometry()
    {
        m_numMiscGeometries--;
        updateInt( 328, m_numMiscGeometries );
    }

    /**
     * Increments the number of levels in the MAPFile.
     */
    void addLevel()
    {
        m_numLevels++;
        // Offset 351 is the level count byte, just after the UPC units byte at 350.
        updateByte( 351, m_numLevels );
    }

    /**
     * Decrements the number of levels in the MAPFile.
     */
    void removeLevel()
    {
        m_numLevels--;
        updateByte( 351, m_numLevels );
    }

    /**
     * Returns the number of style blocks in the MAPFile.
     */
    public int getNumStyleBlocks()
    {
        return m_numStyleBlocks;
    }

    /**
     * Sets the number of style blocks in the MAPFile.
     */
    public void setNumStyleBlocks( int v )
    {
        m_numStyleBlocks = (byte)v;
        // Offset 360 holds the style block count, after the four style counts at 356 to 359.
        updateByte( 360, m_numStyleBlocks );
    }

    /**
     * Returns the first style offset in the map file.
     * 
     * @return first block offset of style block in map file.
     */
    public int getFirstStyleOffset()
    {
        return m_firstStyleOffset;
    }

    /**
     * Sets the first style offset of the map file.
     * 
     * @param v -
     *            offset of the first style block.
     */
    public void setFirstStyleOffset( int v )
    {
        m_firstStyleOffset = v;
        updateInt( 312, m_firstStyleOffset );
    }

    /**
     * Sets the number of styles, by type, in the MAP file.
     * 
     * @param pens -
     *            number of pens
     * @param brushes -
     *            number of brushes
     * @param symbols -
     *            number of symbols
     * @param fonts -
     *            number of fonts
     */
    public void setNumberOfStyles( int pens, int brushes, int symbols, int fonts )
    {
        // Each count is stored in one byte, so no more than 255 of each kind are allowed.
        if ( pens > 255 || brushes > 255 || symbols > 255 || fonts > 255 )
        {
            throw new TABRuntimeException( "Exceeded limit of 256 styles" );
        }
        m_numPens = (byte)pens;
        m_numBrushes = (byte)brushes;
        m_numSymbols = (byte)symbols;
        m_numFonts = (byte)fonts;
        MIByteBuffer buffer = getByteBuffer();
        int pos = buffer.position();
        buffer.position( 356 );
        buffer.put( m_numPens );
        buffer.put( m_numBrushes );
        buffer.put( m_numSymbols );
        buffer.put( m_numFonts );
        buffer.position( pos );
    }

    /**
     * Sets the first unused byte offset of the map file.
     * 
     * @param offset -
     *            first unused byte offset
     */
    public void setFirstUnusedOffset( int offset )
    {
        m_firstUnusedOffset = offset;
        updateInt( 308, m_firstUnusedOffset );
    }

    /**
     * Returns the CoordSys of the map file.
     * 
     * @return CoordSys of the map file.
     */
    public CoordSys getCoordSys()
    {
        return m_coordSys;
    }

    /**
     * Sets the offset to the first block.
     * 
     * @param offset -
     *            offset of the first block.
     */
    void setFirstOffset( int offset )
    {
        // The cached root is dropped because it no longer matches the new first block.
        m_root = null;
        m_firstBlockOffset = offset;
        updateInt( 304, m_firstBlockOffset );
    }

    /**
     * Finds an unused block, allocates more disk space if necessary, and
     * returns the offset of the unused space.
     * 
     * @return offset of unused block
     */
    public int getUnusedOffset()
    {
        MIByteBuffer buffer = getByteBuffer();
        int offset = m_firstUnusedOffset;
        // With no free list, the file grows by EXPAND_SIZE blocks; the first new block is returned
        // and the rest are chained as unused from the end backward.
        if ( m_firstUnusedOffset <= 0 )
        {
            try
            {
                offset = buffer.limit();
                expandFile( EXPAND_SIZE * DEFAULT_BLOCKSIZE, (byte)0 );
                // The loop stops before offset, so the returned block is not put on the free list.
                for ( int i = buffer.limit() - DEFAULT_BLOCKSIZE; i > offset; i -= DEFAULT_BLOCKSIZE )
                {
                    convertToUnusedBlock( i );
                }
            }
            catch ( IOException ioe )
            {
                throw new RuntimeException( ioe );
            }
        }
        else
        {
            // Taking the head of the free list moves the list to the next block, or empties it
            // when there is none.
            UnusedBlock block = new UnusedBlock( buffer, this, m_firstUnusedOffset );
            block.readBlock();
            UnusedBlock nextBlock = block.getNextBlock();
            if ( nextBlock != null )
            {
                nextBlock.readBlock();
                setFirstUnusedOffset( nextBlock.getFileOffset() );
            }
            else
            {
                setFirstUnusedOffset( 0 );
            }
        }
        return offset;
    }

    /**
     * Returns the block at the given offset, together with the data blocks
     * chained from it, to the list of unused blocks.
     */
    public void deleteBlock( int offset )
    {
        MIByteBuffer buffer = getByteBuffer();
        int pos = buffer.position();
        buffer.position( offset );
        short type = MAPBlock.getBlockType( buffer );
        int nextBlock;
        int doffset = offset;
        switch ( type )
        {
            case MAPBlock.TYPE_GEOMETRY:
                GeometryBlock geomBlock = new GeometryBlock( buffer, this, offset );
                geomBlock.readBlock();
                doffset = geomBlock.getFirstDataBlockOffset();
                // The data chain is followed only when it lies past the header, differs from this
                // block and is inside the file, which keeps a bad offset from recursing forever.
                if ( doffset > getByteSize() && doffset != offset
                        && doffset < buffer.limit() )
                {
                    deleteBlock( doffset );
                }
                convertToUnusedBlock( offset );
                break;
            case MAPBlock.TYPE_DATA:
            case MAPBlock.TYPE_STYLE:
                Set visited = new HashSet();
                // The visited set and bounds check stop the walk on a chain that loops or runs off
                // the file.
                while ( offset > 0 && offset < buffer.limit()
                        && visited.add( new Integer( offset ) ) )
                {
                    // The next block offset is read before the block is overwritten, since
                    // conversion replaces bytes 2 to 5 with the free list link.
                    nextBlock = buffer.getInt( offset + 4 );
                    convertToUnusedBlock( offset );
                    offset = nextBlock;
                }
                break;
            default:
                convertToUnusedBlock( offset );
        }
        buffer.position( pos );
    }

    private int getByteSize()
    {
        // Version 500 headers use the first 1024 bytes; earlier ones use 512.
        return ( m_version < 500 ? 512 : 1024 );
    }

    private void convertToUnusedBlock( int offset )
    {
        MIByteBuffer buffer = getByteBuffer();
        // Only offsets on a 512-byte boundary can be freed.
        if ( offset % DEFAULT_BLOCKSIZE != 0 )
        {
            throw new TABRuntimeException(
                    "Unable to delete block: position is not "
                            + "at the beginning of a block." );
        }
        // The block gets type 4 and the old list head, then becomes the new head of the free list.
        buffer.putShort( offset, (short)4 );
        buffer.putInt( offset + 2, m_firstUnusedOffset );
        setFirstUnusedOffset( offset );
    }

    /**
     * Returns the style table for this map file.
     * 
     * @return style table
     */
    public StyleTable getStyleTable()
    {
        return m_styleTable;
    }

    // *************************************************************************
    //
    // CoordinateSystem Methods
    //
    // *************************************************************************
    /**
     * Takes an array of points in the map file's coordinate system
     * ("system coordinate") and puts their representation in the m_coordSys
     * coordinate system in the passed-in array.
     */
    public void toUserCoordinates( double[] src, double[] dest )
    {
            // The count is src.length / 2 because src holds x,y pairs; an odd last value is
            // ignored.
            m_affineTransform.safeInverse(src, 0, dest, 0, src.length/2);
    }

    /**
	 * Takes a bounding rect in system coordinates and returns a new rect to
	 * represent the rect in user coordinates.
	 */
	public DoubleRect toUserCoordinates(IntRect src) {
		double[] srcPts = new double[4];
		srcPts[0] = (double) src.xmin;
		srcPts[1] = (double) src.ymin;
		srcPts[2] = (double) src.xmax;
		srcPts[3] = (double) src.ymax;
		toUserCoordinates( srcPts, srcPts );
		return new DoubleRect(srcPts[0], srcPts[1],
				srcPts[2], srcPts[3]);
	}

    /**
	 * Takes a point in system coordinates and returns a new point to represent
	 * the point in user coordinates.
	 */
	public DoublePoint toUserCoordinates(IntPoint src) {
		double[] srcPt = new double[2];
		srcPt[0] = (double) src.x;
		srcPt[1] = (double) src.y;
		toUserCoordinates(srcPt, srcPt);
		return new DoublePoint(srcPt[0], srcPt[1]);
	}

    /**
     * Takes a point in system coordinates and returns a new point to represent
     * the point in user coordinates.
     */
    public DoublePoint toUserCoordinates( DoublePoint src )
    {
        double[] srcPt = new double[ 2 ];
        srcPt[ 0 ] = src.x;
        srcPt[ 1 ] = src.y;
        toUserCoordinates( srcPt, srcPt );
        return new DoublePoint( srcPt[ 0 ], srcPt[ 1 ] );
    }

    /**
	 * Takes an array of points in the m_coordSys coordinate system and returns
	 * their representation in the system (map file's) coordinate system in a
	 * new array.
	 */
	public int[] toSystemCoordinates(double[] src) {

		double[] ddest = new double[src.length];
		int[] idest = new int[src.length];
		toSystemCoordinates( src, ddest );
		for( int i=0; i< ddest.length; i++ )
			idest[i] = (int) ddest[i];
		return idest;
	}

	/**
	 * Takes an array of points in the m_coordSys coordinate system and puts
	 * their representation in the system (map file's) coordinate system in the
	 * passed-in array.
	 */
	public void toSystemCoordinates(double[] src, double[] dest) {
		m_affineTransform.forward( src, 0, dest, 0, src.length/2 );
	}

    public double getScaleFactorX()
    {
        double[] coeff = new double[6];
        m_affineTransform.getCoefficients( coeff );
        // Coefficient 0 is the x scale and 4 the y scale, each carrying the sign set by the
        // quadrant.
        return coeff[0];
    }

    public double getScaleFactorY()
    {
        double[] coeff = new double[6];
        m_affineTransform.getCoefficients( coeff );
        return coeff[4];
    }

    /**
	 * Takes a bounding rect in user coordinates and returns a new rect to
	 * represent the rect in system coordinates.
	 */
	public IntRect toSystemCoordinates(DoubleRect src) {
		double[] srcPts = new double[4];
		srcPts[0] = src.xmin;
		srcPts[1] = src.ymin;
		srcPts[2] = src.xmax;
		srcPts[3] = src.ymax;
		int[] dest = toSystemCoordinates(srcPts);
		return new IntRect(dest[0], dest[1], dest[2], dest[3]);
	}
	
    /**
	 * Takes a point in user coordinates and returns a new point to represent
	 * the point in system coordinates.
	 */
	public IntPoint toSystemCoordinates(DoublePoint src) {
		double[] srcPt = new double[2];
		srcPt[0] = src.x;
		srcPt[1] = src.y;
		int[] dest = toSystemCoordinates(srcPt);
		return new IntPoint(dest[0], dest[1]);
	}

    // ///////////////////////////////////////////
    // debugging stuff
    // //////////////////////////////////////////
    public void printRTree( PrintStream out )
    {
        MIByteBuffer buffer = getByteBuffer();
        // The rows list is built but not used; printing walks the tree from the root.
        ArrayList[] rows = new ArrayList[ m_numLevels ];
        for ( int i = 0; i < rows.length; i++ )
        {
            rows[ i ] = new ArrayList();
        }
        buffer.position( m_firstBlockOffset );
        RTreeNode root = (RTreeNode)MAPBlock.getMAPBlock( buffer, this );
        root.readBlock();
        printNode( out, root, "" );

    }

    private void printNode( PrintStream out, RTreeNode node, String spacing )
    {
        out.println( spacing + " " + ( (MAPBlock)node ).getFileOffset() + ": "
                + node.getMBR() );
        for ( int i = 0; i < node.getChildCount(); i++ )
        {
            if ( node instanceof GeometryBlock )
            {
                GeometryBlock gblock = (GeometryBlock)node;
                AbstractGeometry geom = gblock.geometryAtPosition( i );
                out.println( spacing + "--|--- " + geom.getRowId() + ": "
                        + geom.getInternalBounds() );
            }
            else
            {
                IndexBlock iblock = (IndexBlock)node;
                RTreeNode child = iblock.getChildBlock( i );
                printNode( out, child, spacing + "|-----" );
            }
        }
    }
    
    /**
     * Marks the geometry at the given offset as deleted by setting its
     * deleted flag.
     */
    public void deleteGeometry(int offset) {		
    	MIByteBuffer buffer = getByteBuffer();
    	// Bit 30 of the int one byte past the geometry offset is set to mark it deleted; the
    	// geometry bytes are left as they are.
    	buffer.putInt(offset+1,buffer.getInt(offset+1)| AbstractGeometry.DELETED_MASK);
    }


}
