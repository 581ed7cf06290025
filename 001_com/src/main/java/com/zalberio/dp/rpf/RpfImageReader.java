/*
 * Exposes one RPF frame file as a single tiled Image I/O image. The image is 1536 by 1536 pixels,
 * split into a 6 by 6 grid of 256-pixel tiles. The constructor opens the file and reads the frame
 * headers. It then pulls the compression, lookup, image description, spatial data, mask and
 * coverage sections through the location table, and builds an indexed color model from the
 * color/gray section. readTileRaster fetches one compressed subframe and decodes it through the
 * lookup tables. If that yields nothing, it substitutes a tile filled with the color map's last
 * index. The whole-image read and the metadata calls throw UnsupportedOperationException.
 */
package com.zalberio.dp.rpf;

import com.zalberio.dp.nitf.NitfFormatException;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public class RpfImageReader extends ImageReader {
    private static final int     TILE_WIDTH = 256;
    private static final int     TILE_HEIGHT = 256;
    private static final int[]   BAND_OFFSETS = { 0 };
    private static final int     IMAGE_WIDTH = 1536;   //in pixels
    private static final int     IMAGE_HEIGHT = 1536;  //in pixels
    private static final int     IMAGE_COUNT = 1;      // we only give the first image so this is 1

    protected ImageInputStream stream;
    protected RpfFrame frame;
    protected RpfCompressionSection compressionSection;
    protected RpfLookupSection lookupSection;
    protected RpfImageDescriptionSection imageDescriptionSection;
    protected RpfSpatialDataSection spatialDataSection;
    protected RpfMaskSection maskSection;

    protected IndexColorModel colorModel;
    protected SampleModel sampleModel;

    private static final String FORMAT_NAME = "RPF";
    private RpfCoverageSection coverageSection;
    private List imageTypes;
    private byte[] blankTile;

    public RpfImageReader(File f) throws IOException, NitfFormatException {
        super(null);
        this.stream = new FileImageInputStream(f);
        // RpfFrame reads the headers and the location table from this stream. Each getSection call
        // below seeks within the same stream.
        this.frame = new RpfFrame(this.stream);
        // getSection returns null for a section the location table does not list, or when its read
        // fails. Each result is cast to the class that RpfSectionFactory builds for that id.
        this.compressionSection = (RpfCompressionSection) this.frame.getSection(RpfSection.ID_COMPRESSION_SECTION);
        this.lookupSection = (RpfLookupSection) this.frame.getSection(RpfSection.ID_COMPRESSION_LOOKUP_SUBSECTION);
        this.imageDescriptionSection = (RpfImageDescriptionSection) this.frame.getSection(RpfSection.ID_IMAGE_DESCR_SUBHEADER);
        this.spatialDataSection = (RpfSpatialDataSection) this.frame.getSection(RpfSection.ID_SPATIAL_DATA_SUBSECTION);
        this.maskSection = (RpfMaskSection) this.frame.getSection(RpfSection.ID_MASK_SUBSECTION);
        // When a mask section is present, its subframe offsets are handed to the spatial data
        // section. They then govern where getCompressedSubframeData looks for each tile.
        if (this.maskSection != null) {
            this.spatialDataSection.setSubframeOffsets(this.maskSection.getSubframeOffsets());
        }
        this.coverageSection = (RpfCoverageSection) this.frame.getSection(RpfSection.ID_COVERAGE_SECTION);
        this.colorModel = this.frame.getColorGraySection().getColorModel();
        // One byte band per pixel. The scanline stride equals the tile width, so a 256 by 256 tile
        // occupies 65536 consecutive bytes.
        this.sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                             this.getTileWidth(0),
                             this.getTileHeight(0),
                             1,
                             (1 * this.getTileWidth(0)),   // num bands * tile width
                             RpfImageReader.BAND_OFFSETS);
        this.imageTypes = new ArrayList();
        this.imageTypes.add(new ImageTypeSpecifier(this.colorModel, this.sampleModel));
        
        // determine a fake tile for use in places where the tile is
        // actually just clear space.
        byte clearByte = (byte)(this.colorModel.getMapSize()-1);
        // The blank tile fills every pixel with the color map's highest index. For a map of size
        // N, that index is N - 1.
        this.blankTile = new byte[this.getTileWidth(0)*this.getTileHeight(0)];
        for (int i=0, len=this.blankTile.length; i<len; i++) {
            this.blankTile[i] = clearByte;
        }
    }
 
    public RpfImageReader(String filename) throws NitfFormatException, IOException {
        this(new File(filename));
    }
    
    /**
     * Wraps the raster in an indexed image that uses the frame's color model.
     */
    public BufferedImage readTile(int iIndex, int iCol, int iRow) throws IOException {
        BufferedImage bi = new BufferedImage(this.getTileWidth(iIndex),
                                           this.getTileHeight(iIndex),
                                           BufferedImage.TYPE_BYTE_INDEXED,
					   this.colorModel);
	// readTileRaster gives the raster an origin at the tile's position in the full frame.
	Raster tile = this.readTileRaster(iIndex, iCol, iRow);
	// The raster sits at its place in the frame; it is moved to 0,0 to fill the tile image.
	bi.setData(tile.createTranslatedChild(0, 0));
        return bi;
    }

    public String getFormatName() throws IOException {
        return RpfImageReader.FORMAT_NAME;
    }

   public boolean isImageTiled(int iImage) throws IOException {
      checkImageIndex(iImage);
      return (true);
   }

   public int getTileWidth(int iImage) throws IOException {
      checkImageIndex(iImage);
      return (RpfImageReader.TILE_WIDTH);
   }

   public int getTileHeight(int iImage) throws IOException {
      checkImageIndex(iImage);
      return (RpfImageReader.TILE_HEIGHT);
   }

    /**
     * 1536 equals 6 tiles of 256 pixels, matching the six-per-row subframe numbering in
     * readTileRaster.
     */
    public int getWidth(int iImage) throws IOException {
        checkImageIndex(iImage);
        return RpfImageReader.IMAGE_WIDTH;
    }

    public int getHeight(int iImage) throws IOException {
        checkImageIndex(iImage);
        return RpfImageReader.IMAGE_HEIGHT;
    }

    /**
     * Returns 1 whatever allowSearch is, because only the first image is exposed.
     */
    public int getNumImages(boolean allowSearch) throws IOException {
        return (RpfImageReader.IMAGE_COUNT);
    }

    public ImageTypeSpecifier getRawImageType(int iIndex) throws IOException {
        checkImageIndex(iIndex);
        return (ImageTypeSpecifier) this.imageTypes.get(iIndex);
    }

   /**
    * Closes the stream. An IOException during close is swallowed, so dispose never reports a
    * failure.
    */
   public void dispose () {
      try {
         if(this.stream != null) {
            this.stream.close();
         }
      }
      catch (IOException ioe) {
         return;
      }
   }

   /**
    * Only asks the stream to return to its last mark. Unlike ImageReader's own reset, it leaves
    * the reader's input, listeners and locale untouched.
    */
   public void reset () {
      try {
         if(this.stream != null) {
            this.stream.reset();
         }
      }
      catch (IOException ioe) {
         return;
      }
   }
   
   /**
    * Starts from a zero-size rectangle at the north-west corner and grows it to hold the other
    * three corners. x holds longitude and y holds latitude. For example, corners at longitudes 10
    * and 12 and latitudes 40 and 41 give x=10, y=40, width 2 and height 1.
    */
   public Rectangle2D getGeographicsBounds() {
       Rectangle2D tmp = new Rectangle2D.Double(coverageSection.nwlon, coverageSection.nwlat, 0, 0);
       tmp.add(coverageSection.swlon, coverageSection.swlat);
       tmp.add(coverageSection.nelon, coverageSection.nelat);
       tmp.add(coverageSection.selon, coverageSection.selat);
       return tmp;
   }     

   //Not implemented, use RpfHeader if you want to get meta data
   public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
       throw new UnsupportedOperationException();
   }

   public Iterator getImageTypes(int imageIndex) throws IOException {
      checkImageIndex(imageIndex);
      return this.imageTypes.iterator();
   }

   //Not implemented, use RpfHeader if you want to get meta data
   public IIOMetadata getStreamMetadata() throws IOException {
       throw new UnsupportedOperationException();
   }

   //Not implemented. Use readTile or readTileRaster instead
   public BufferedImage read (int iQuartet, ImageReadParam irParam) throws IOException {
       throw new UnsupportedOperationException();
   }
   
   /**
    * Index 0 is the only image, so any other index is rejected with IllegalArgumentException.
    */
   private static final void checkImageIndex(int iIndex) {
       if (iIndex != 0) throw new IllegalArgumentException("imageIndex must equal 0: " + iIndex);
   }

    public boolean canReadRaster() { return true; }

   /**
    * Subframes are numbered row by row, six per row. For example, tileX 2 and tileY 1 give
    * subframe 1*6+2 = 8.
    */
   public Raster readTileRaster (int iImageIndex, int tileX, int tileY) throws IOException {
       checkImageIndex(iImageIndex);
       int subframeIndex = 0 + tileY * 6 + tileX;
       byte[] subframeData = this.spatialDataSection.getCompressedSubframeData(subframeIndex, this.stream);
       byte[] pixels = null;
       // here we have to do something to get this decompressed image out through the standard interfaces
       if (subframeData != null) {
           // decompressSubframe returns null when the data holds fewer than 3072 bytes (64*32*3).
           // It also returns null when the lookup table has fewer than four rows, or when a 12-bit
           // index points past a lookup block.
           pixels = RpfFrame.decompressSubframe(subframeData, this.lookupSection.clut);
       }
       // A missing or undecodable subframe is replaced by a copy of the blank tile, so the
       // returned raster always holds a full tile.
       if (pixels == null) {
           // we couldn't get this tile compressed so make it really obvious that its blank to avoid
           // confusing users who think that this tile should be showing some useful info.
           pixels = new byte[this.getTileWidth(iImageIndex)*this.getTileHeight(iImageIndex)];
           System.arraycopy(this.blankTile, 0, pixels, 0, pixels.length);  
       }
       // The origin places the tile within the full frame. For example, tileX 2 and tileY 1 give
       // (512, 256).
       Point pt = new Point(tileX*this.getTileWidth(iImageIndex), tileY*this.getTileHeight(iImageIndex));
       return Raster.createRaster(this.sampleModel, new DataBufferByte(pixels, pixels.length), pt);
    }
}
