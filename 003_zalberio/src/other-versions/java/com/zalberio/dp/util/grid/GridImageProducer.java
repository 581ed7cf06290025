package com.zalberio.dp.util.grid;

import com.zalberio.dp.Attribute;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.Vector;

public abstract class GridImageProducer implements ImageProducer{
	private static final boolean sharedDebugFlag = false;
	
	private long lastModified;


	// a list of image consumers - it is a list so this producer can produce to
	// more than one consumer in parallel.
  private Vector consumers = new Vector();
  private Hashtable properties = new Hashtable(); // always empty
  /**
   * The default RGB model, so each pixelRow int is packed ARGB.
   */
  private ColorModel colorModel = ColorModel.getRGBdefault(); // for dflt colormodel


  // returns when the caller (ImageConsumer) has been serviced.
  public synchronized void addConsumer(ImageConsumer consumer) {
  	// if this consumer has already been processed by this producer
  	// then the consumer should be ignored.

  	if(consumers.contains(consumer)) {
  		return;
  	}

  	consumers.addElement(consumer);
  	
  	try {
	  	// Production runs synchronously under this producer's lock, in the caller's thread. Every
	  	// callback checks isConsumer first because a consumer may detach itself from inside a
	  	// callback.
	  	initConsumer(consumer);
			sendPixels(consumer, originX, originY, regionEndX, regionEndY);
			
			// end the sequence and detach the consumer
			if (isConsumer(consumer)) {
			  consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
			  if (isConsumer(consumer)) {
			  	consumer.imageComplete(ImageConsumer.IMAGEERROR);
			  	removeConsumer(consumer);
			  }
			}
		} catch (Exception e) {
			if (isConsumer(consumer)) {
		  	consumer.imageComplete(ImageConsumer.IMAGEERROR);  
		  }
		}finally{
			// Runs after every attempt, successful or not, so a subclass must be able to reacquire
			// its resources for the next consumer.
			releaseResources();
		}
  }// end addConsumer method


  public synchronized boolean isConsumer(ImageConsumer consumer) {
  	return consumers.contains(consumer);
  }



  public synchronized void removeConsumer(ImageConsumer consumer) {
  	consumers.removeElement(consumer);
  }



  /**
   * Only registers the consumer; all pixels are delivered before this returns.
   */
  public void startProduction(ImageConsumer consumer) {
  	addConsumer(consumer);
  }



  /**
   * The image is always sent top-down in full rows, so a resend request needs no action.
   */
  public void requestTopDownLeftRightResend(ImageConsumer consumer) {
  	
  } // end requestTopDownLeftRightResend Method



  // helper method
  private void initConsumer(ImageConsumer consumer) {
  	if (isConsumer(consumer))consumer.setDimensions(width, height);
  	if (isConsumer(consumer))consumer.setProperties(properties);
  	if (isConsumer(consumer))consumer.setColorModel(colorModel);
  	if (isConsumer(consumer))consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
  }
  /* initConsumer */

  // helper method
  private void sendPixels(
  	ImageConsumer consumer, 
  	int originX, 
  	int originY, 
  	int regionEndX, 
  	int regionEndY) throws Exception{
  	
  	if(!isConsumer(consumer))
  		return;
			// One complete row per setPixels call, matching the TOPDOWNLEFTRIGHT and
			// COMPLETESCANLINES hints. pixelRow must hold at least width ints.
			for(int j=0; j<height; j++){
				// Rows are offset from originY. With originY 100, j = 3 fills grid row 103.
				fillPixelRow(originX, originY+j, pixelRow);
				consumer.setPixels(0, j, width, 1, colorModel, pixelRow, 0, width);
			}
	}// end sendPixels method
	
	protected abstract void fillPixelRow(int originX, int originY, int[] pixelRow) throws Exception;
	protected abstract void releaseResources();

	public abstract Attribute getCellValue(int row, int col) throws Exception;

	// -------------- tile coordinates -------------- 
	protected int originX;
	protected int originY;
	protected int regionEndX;
	protected int regionEndY;
	// -------------- tile coordinates -------------- 

	// -------------- tile dimensions -------------- 
	protected int width;	// width and height of the produced image
	protected int height;

	// -------------- tile dimensions -------------- 

	protected int[] pixelRow; // buffer for one row of pixels
}
