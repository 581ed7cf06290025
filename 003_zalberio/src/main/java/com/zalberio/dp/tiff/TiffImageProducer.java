package com.zalberio.dp.tiff;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This produces raw pixel or packbit-encoded data to image consumers
 */

public class TiffImageProducer implements ImageProducer {
  private RandomAccessFile  file;
  private byte[]            rowBuffer;      // contains uncompressed rows
  private byte[]            decodedRow;     // contains packbit-decoded rows
  private byte[]            packedRow;      // contains packbit-encoded rows

  // required
  private ColorModel    colorModel;
  private Vector        consumers  = new Vector();
  private Hashtable     properties = new Hashtable();

  // region stuff
  private int    stripOffsets[];  // could be shared
  private int    regionX;
  private int    regionY;
  private int    regionWidth;
  private int    regionHeight;
  private int    imageWidth;
  private int    imageHeight;
  private int    outputWidth;     // size of the SMALLEST extent of the requested region and the image bounding box
  private int    outputHeight;

  // packbits stuff
  private boolean packBits;           // is this image packed w/packBits
  private int     rowsPerStrip;       // number of rows in each strip

  private final static boolean DEBUG = false;

  ////////////////////////////////////
  // a region producer constructor  //
  ////////////////////////////////////
  TiffImageProducer(int x, int y, int width, int height,String fileName,
    int[] stripOffsets, ColorModel cmodel,int imageWidth,int imageHeight, int rowsPerStrip
  ) throws Exception {
    // This builds an unpacked producer.
    this(x,y,width,height,fileName,stripOffsets,cmodel,imageWidth,imageHeight,false, rowsPerStrip);
  }

  ////////////////////////////////////
  // a region producer constructor  //
  ////////////////////////////////////
  TiffImageProducer(int x, int y, int width, int height,String fileName,
    int[] stripOffsets, ColorModel cmodel,int imageWidth,int imageHeight,boolean packBits, int rowsPerStrip
  ) throws Exception {
    // store the given origin
    this.regionX=x;
    this.regionY=y;

    // check packbits
    this.packBits = packBits;
    // PackBits rows always decode the whole image row, so this buffer holds a full row.
    decodedRow = new byte[imageWidth];
    // This is the worst-case PackBits size, one header byte per 128 literal bytes. A width of 300
    // needs 303 bytes.
    packedRow  = new byte[imageWidth + (imageWidth + 127) / 128];
    // added region
    this.regionWidth=width;
    this.regionHeight=height;

    this.stripOffsets = stripOffsets;
    this.colorModel = cmodel;
    this.imageWidth=imageWidth;
    this.imageHeight=imageHeight;

    // set the proper width according to x and y and the extent requested
    // if width + the x origin is more than the total width, we need to
    // adjust the output as well
    outputWidth=(regionWidth>(imageWidth-regionX))?(imageWidth-regionX):regionWidth;
    outputHeight=(regionHeight>(imageHeight-regionY))?(imageHeight-regionY):regionHeight;

    rowBuffer=new byte[outputWidth];
    // The file stays open from construction until release().
    file=new RandomAccessFile(fileName,"r");

    // get rows per strip
    this.rowsPerStrip = rowsPerStrip;
  }

  /**
   * Adds a consumer and sends it the complete image data in one pass.
   */
  public synchronized void addConsumer(ImageConsumer ic) {
    // A repeated consumer is ignored. The whole image is sent within this call while holding the
    // lock.
    if (!consumers.contains(ic)) consumers.addElement(ic);
    else return;
    try {
      sendImageHeader(ic);
      sendPixels(ic,regionX,regionY,regionWidth,regionHeight);
      // tell the consumer
      if (isConsumer(ic)) {
        ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
        if (isConsumer(ic)) {
          ic.imageComplete(ImageConsumer.IMAGEERROR);
          removeConsumer(ic);
        }
      }
    } catch (Exception e) {
      // On failure, only a consumer that is still registered is told.
      if (isConsumer(ic)) ic.imageComplete(ImageConsumer.IMAGEERROR);
    }
  }

  /**
   * Returns true if this consumer is in the collection of image consumers.
   */
  public synchronized boolean isConsumer(ImageConsumer ic) {
    return consumers.contains(ic);
  }

  /**
   * Removes the consumer.
   */
  public synchronized void removeConsumer(ImageConsumer ic) {
    consumers.removeElement(ic);
  }

  /**
   * Starts production by adding the consumer.
   */
  public void startProduction(ImageConsumer ic) {
    addConsumer(ic);
  }

  /**
   * Not implemented; only needed for multipass consumers.
   */
  public void requestTopDownLeftRightResend(ImageConsumer ic) {
  }

  /**
   * Sends dimensions, properties, color model and hints to the consumer.
   */
  private void sendImageHeader(ImageConsumer ic) {
    if (isConsumer(ic)) ic.setDimensions(outputWidth,outputHeight);
    if (isConsumer(ic)) ic.setProperties(properties);
    if (isConsumer(ic)) ic.setColorModel(colorModel);

    // These hints promise whole rows, top to bottom, in one pass, matching sendPixels.
    if (isConsumer(ic)) ic.setHints(ImageConsumer.COMPLETESCANLINES|ImageConsumer.TOPDOWNLEFTRIGHT|ImageConsumer.SINGLEPASS|ImageConsumer.SINGLEFRAME);
  }

  /**
   * Sends the pixels to the consumer, one scanline at a time.
   */
 private void sendPixels(ImageConsumer ic,int x,int y,int width,int height) throws Exception {
   // send out the scanlines
   if (isConsumer(ic)) {
     // Output row j is image row regionY+j.
     for (int j=0;j < outputHeight;j++) {
       if(packBits) {
         // With PackBits each row is its own strip, since the reader rejects RowsPerStrip above 1,
         // so the strip index is the row index.
         file.seek(stripOffsets[regionY+j]);
         // The worst-case length is read, and any bytes past a full row are never decoded.
         file.read(packedRow,0,packedRow.length);
         // pack bits decoder
         int srcIndex = 0;
         int destIndex = 0;
         // Runs cannot be skipped, so the full row is decoded even when only part of it is sent.
         while(destIndex < imageWidth) {
           byte header = packedRow[srcIndex++];
           // A header n from 0 to 127 copies n+1 literal bytes. A header from -1 to -127 repeats
           // the next byte 1-n times, so -3 gives 4 copies.
           if (header >= 0) { // literal, copy the next n+1bytes
             int runLength = 1 + header;
             System.arraycopy(packedRow,srcIndex,decodedRow,destIndex,runLength);
             destIndex+=runLength;
             srcIndex+=runLength;
           } else if (header <= -1 && header >= -127) { // replicate byte
             // replicate
             int runLength = 1 + (header * -1);
             byte data = packedRow[srcIndex++];
             for(int i=0;i<runLength;i++) {
               decodedRow[destIndex++] = data;
             }
           } else {
             // ignore header = -128, really a no-op when implemented
             // in software.
           }
         }
         // The offset regionX picks the region's columns out of the decoded row.
         ic.setPixels(0,j,outputWidth,1,colorModel,decodedRow,regionX,outputWidth);
       } else {
         // we want to jump to the start of the row
         // search through the array of offsets
         int stripnum = (regionY+j)/rowsPerStrip;
         int stripRow = (regionY+j)%rowsPerStrip;
         file.seek(stripOffsets[stripnum]+(stripRow*imageWidth)+regionX);
         file.read(rowBuffer,0,outputWidth);
         ic.setPixels(0,j,outputWidth,1,colorModel,rowBuffer,0,outputWidth);
       }
     }
   }
  }

  /**
   * Releases the file and buffers.
   */
  public void finalize() {
     release();
  }

  /**
   * After release the file and buffers are gone, so the producer cannot send again.
   */
  private void release() {
    try {
      if(file!=null) {
        file.close();
        file=null;
      }
    } catch (Exception e){
        file=null;
    }
    rowBuffer=null;
    decodedRow=null;
    packedRow=null;
    consumers=null;
    properties=null;
    stripOffsets=null;
  }
}
