package com.zalberio.adrg.reader;

import com.zalberio.iso8211.DataField;
import com.zalberio.iso8211.DataRecord;
import com.zalberio.iso8211.Iso8211Reader;
import com.zalberio.iso8211.SubField;

import java.awt.Dimension;
import java.io.IOException;

/**
 * Provides methods to read information stored in an ADRG file.
 */
public class AdrgFile
{

    /** HoldinG Coordinate Boundary southwest longitude. */
    private double swLon;

    /** HoldinG Coordinate Boundary southwest latitude. */
    private double swLat;

    /** HoldinG Coordinate Boundary northeast longitude. */
    private double neLon;

    /** HoldinG Coordinate Boundary northeast latitude. */
    private double neLat;

    /** HoldinG Coordinate Boundary southeast longitude. */
    private double seLon;

    /** HoldinG Coordinate Boundary southeast latitude. */
    private double seLat;

    /** HoldinG Coordinate Boundary northwest longitude. */
    private double nwLon;

    /** HoldinG Coordinate Boundary northwest latitude. */
    private double nwLat;

    /** PNC Pixel/line number column */
    private int tileWidth;

    /** PNL Pixel/line number line */
    private int tileHeight;

    /** PCB Pixel compression bits */
    private int pixelCompressionBits;

    /** PVB Pixel value bits */
    private int pixelValueBits;

    /** Whether The ADRG is ASRP or not */
    private boolean isAsrp = false;

    /** Whether The ADRG is USRP or not */
    private boolean isUsrp = false;

    /** Image Dimension */
    private Dimension imageDimension = new Dimension(0, 0);

    /** Tiles Dimension */
    private Dimension tilesDimension = new Dimension(0, 0);

    /** Tile Reader */
    private AbstractTileReader tileSource = null;

    /** Maps each tile to its data tile index, -1 for tiles without data */
    private int[][] tileIndexMap = null;

    /**
     * Scans records up to the first GIN record and takes corners, tile sizes and the tile reader
     * from it. Without a GIN record, the dimensions stay 0x0 and tileSource stays null.
     */
    public AdrgFile(String filename) throws IOException
    {

        Iso8211Reader reader = new Iso8211Reader();
        reader.open(filename);

        // scan through the dat file to find the General Information record
        // this is contained in a data record with type GIN
        boolean endFile = false;
        while (!endFile)
        {
            // read a record from the file
            endFile = !reader.readDRRecord();

            DataRecord record = reader.getDRRecord();

            // get the field of interest
            DataField rtyField = record.getField("001");

            // chech the RTY field for a value of GIN
            SubField rty = rtyField.getSubField("RTY");
            rty.getString();
            if (rty.getString().equals("GIN"))
            {
                SubField prtSubField = record.getField("DSI").getSubField("PRT");
                // USRP is also flagged as ASRP. Both then take the ASRP corner rule, read PCB/PVB
                // and use QalTileReader.
                isAsrp = prtSubField.getString().startsWith("ASRP");
                isUsrp = prtSubField.getString().startsWith("USRP");
                if (isUsrp)
                    isAsrp = true;

                // get the general information field
                DataField genField = record.getField("GEN");
                // get the sub fields
                swLon = genField.getSubField("SWO").getForceDegree();
                swLat = genField.getSubField("SWA").getForceDegree();
                neLon = genField.getSubField("NEO").getForceDegree();
                neLat = genField.getSubField("NEA").getForceDegree();
                // Only the SW and NE corners are read here; the other two assume an axis-aligned
                // box. SW (10,40) and NE (12,42) give NW (10,42) and SE (12,40).
                if (isAsrp)
                {
                    nwLon = swLon;
                    seLon = neLon;
                    nwLat = neLat;
                    seLat = swLat;
                } else
                {
                    nwLon = genField.getSubField("NWO").getForceDegree();
                    nwLat = genField.getSubField("NWA").getForceDegree();
                    seLon = genField.getSubField("SEO").getForceDegree();
                    seLat = genField.getSubField("SEA").getForceDegree();
                }
                genField.getSubField("LSO").getForceDegree();
                genField.getSubField("PSO").getForceDegree();

                // get the spatial reference information field
                DataField sprField = record.getField("SPR");
                sprField.getSubField("NLL").getLong();
                sprField.getSubField("NLS").getLong();
                sprField.getSubField("NUL").getLong();
                sprField.getSubField("NUS").getLong();
                tileWidth = sprField.getSubField("PNC").getLong();
                tileHeight = sprField.getSubField("PNL").getLong();
                // For plain ADRG, PCB and PVB stay 0.
                if (isAsrp)
                {
                    pixelCompressionBits = sprField.getSubField("PCB").getLong();
                    pixelValueBits = sprField.getSubField("PVB").getLong();
                }
                tilesDimension.height = sprField.getSubField("NFL").getLong();
                tilesDimension.width = sprField.getSubField("NFC").getLong();
                // Products are checked before use. The tile-count product sizes the tile index
                // map, and the tile size sizes the blank tile buffers.
                checkedProduct(tileWidth, tileHeight, "tile size");
                checkedProduct(tilesDimension.width, tilesDimension.height, "tile count");
                imageDimension.height = checkedProduct(tilesDimension.height, tileHeight, "image height");
                imageDimension.width = checkedProduct(tilesDimension.width, tileWidth, "image width");

                // reconstruct the file names of the tile data files
                int index = filename.lastIndexOf('/');
                if (index < 0)
                    index = filename.lastIndexOf('\\');
                String tileFilename = filename.substring(0, index + 1) +
                            sprField.getSubField("BAD").getString();

                // This must run after tilesDimension is set, because the map size depends on it.
                tileIndexMap = readTileIndexMap(record);

                // ASRP/USRP tiles and ADRG tiles are read by different readers.
                if (isAsrp)
                    tileSource = new QalTileReader(tileFilename, this);
                else
                    tileSource = new RgbTileReader(tileFilename, this);

                // The reader is closed only on this path, once a GIN record is found.
                reader.close();

                // we have reached the end of the gin record so stop.
                break;
            }
        }
    }


    /**
     * The product is computed in long, so overflow is caught: 65536 x 65536 = 4294967296 exceeds
     * Integer.MAX_VALUE and throws. Negative inputs throw; zero passes.
     */
    private static int checkedProduct(int a, int b, String what) throws IOException
    {
        long product = (long) a * (long) b;
        if (a < 0 || b < 0 || product > Integer.MAX_VALUE)
            throw new IOException("Invalid " + what + " in ADRG file: " + a + " x " + b);
        return (int) product;
    }

    public void close()
    {
        try{
            ((Iso8211Reader)this.tileSource).close();
        }catch(IOException e){
            // ignored
        }
    }

    /**
     *  Read and return the Tile Index Map from the GIN DRRecord.
     *  For ADRG TILEINDEXMAP is used to map TILEIDS to where in the data
     *  file the data actually is
     */
    private int[][] readTileIndexMap(DataRecord gin)
    {
        // TIM is an optional record so won't always be there.
        DataField timField = null;

        // A missing TIM field leaves every entry at 0.
        try{
            timField = gin.getField("TIM");
        }catch(Exception e){
            // no TIM so timField stays null
        }

        // one entry per tile
        int[][] map = new int[getTilesDimension().width * getTilesDimension().height][2];

        if (timField != null)
        {
            // One row per tile, indexed row-major as row * width + col, the same order
            // readTileRaster uses.
            for (int i = 0; i < map.length; i++)
            {
                // TSI 0 becomes -1 (no data), any other TSI is reduced by one, so TSI 5 maps to 4.
                int tsi = timField.getSubField("*TSI", i).getLong();
                // if the TSI is 0 there is no tile data, store as -1. Otherwise
                // TSI is the adrg TILE ID so decrement by 1 for the mapped location.
                if (tsi == 0)
                    tsi = -1;
                else
                    tsi -= 1;
                map[i][0] = tsi;
            }
        }
        return map;
    }

    public int[] getRGB(int tileid) throws IOException
    {
        // A file without a GIN record has a null tileSource, so this throws NullPointerException.
        return tileSource.getRGB(tileid);
    }


    public byte[][] getRGBs(int tileid) throws IOException
    {
        return tileSource.getRGBs(tileid);
    }

    public int[][] getTIM()
    {
        return tileIndexMap;
    }

    /**
     * Returns the live field, not a copy; changing it changes this file's dimension.
     */
    public Dimension getDimension()
    {
        return this.imageDimension;
    }

    public Dimension getTilesDimension()
    {
        return this.tilesDimension;
    }

    /**
     * Get nwLon.
     * @return double
     */
    public double getNWLon()
    {
        return nwLon;
    }

    /**
     * Get nwLat.
     * @return double
     */
    public double getNWLat()
    {
        return nwLat;
    }

    /**
     * Get swLon.
     * @return double
     */
    public double getSWLon()
    {
        return swLon;
    }

    /**
     * Get swLat.
     * @return double
     */
    public double getSWLat()
    {
        return swLat;
    }

    /**
     * Get neLon.
     * @return double
     */
    public double getNELon()
    {
        return neLon;
    }

    /**
     * Get neLat.
     * @return double
     */
    public double getNELat()
    {
        return neLat;
    }

    /**
     * Get seLon.
     * @return double
     */
    public double getSELon()
    {
        return seLon;
    }

    /**
     * Get seLat.
     * @return double
     */
    public double getSELat()
    {
        return seLat;
    }

    public int getPNC()
    {
        return tileWidth;
    }

    public int getPNL()
    {
        return tileHeight;
    }

    public int getPCB()
    {
        return pixelCompressionBits;
    }

    public int getPVB()
    {
        return pixelValueBits;
    }
}
