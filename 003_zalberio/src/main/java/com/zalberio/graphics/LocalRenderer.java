/*
 * Draws one XML map image request into a Graphics2D, either one given directly or one taken from a
 * BufferedImage. render clears the image to the background color, then walks the request's layers
 * in order. For each layer it queries a data provider for the features inside the image rectangle,
 * and renderFeatureSet draws each feature's raster, point, line, region or text geometry through a
 * GraphicsRenderer. Labels go to a LabelPlacer and are drawn after all layers. The LabelPlacer
 * runs on its own thread or inline, depending on m_bUseLabelThread. Other threads talk to the
 * render loop only through two volatile flags: interrupt sets m_bInterrupt and the timer sets
 * m_bCallbackNow. LabelInfo objects come from a shared pool and go back to it.
 */
package com.zalberio.graphics;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.TextGeometry;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.graphics.text.LabelPlacer;
import com.zalberio.labeltheme.LabelInfo;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.labeltheme.SimpleLabelTheme;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.TimerListener;
import com.zalberio.util.DoubleArrayPool;
import com.zalberio.util.LabelInfoPool;
import com.zalberio.util.TimerThread;
import com.zalberio.util.TimerEvent;
import com.zalberio.xmlprot.composer.ImageRequestComposer;
import com.zalberio.xmlprot.composer.MapImageRequest;
import com.zalberio.xmlprot.composer.DataProviderFactory;
import com.zalberio.xmlprot.composer.MapImageRequestLayers;
import com.zalberio.xmlprot.composer.LayerDefinition;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Set;
import java.util.TooManyListenersException;

import org.jdom.Element;

/** 
 * Turns an ImageRequestComposer into Java 2D calls, which in turn communicate to
 * a Graphics2D instance that was set in the constructor.
 */
public final class LocalRenderer implements Renderer, TimerListener {
  /**
   * Each render's label thread is created in this group. setDaemon(false) keeps the group from
   * being destroyed when its last thread stops, so later renders can still add threads to it.
   */
  private static final ThreadGroup m_labelThreadGroup = 
    new ThreadGroup("labels");

  private static final Rendition m_defaultRend = 
    RenditionImpl.getDefaultRendition();

  /**
   * Shared zero offset that lookup assigns to every region label that has no offset of its own.
   */
  private static final DoublePoint m_pointZero = new DoublePoint();

  /**
   * If true, perform spatial operations on labels on a separate thread.
   * Otherwise, perform them synchronously. 
   * 
   */
  private static boolean m_bUseLabelThread = true;
  static { 
    // The group is static, so this runs once per class load, not once per render.
    m_labelThreadGroup.setDaemon(false); 
    try { 
      // Boolean.valueOf yields true only for "true" in any case, so any other value turns the
      // label thread off. An unset property keeps the default, and a failure such as a security
      // exception leaves it true.
      m_bUseLabelThread = Boolean.valueOf(System.getProperty("com.zalberio.uselabelthread", String.valueOf(m_bUseLabelThread))).booleanValue();
    } catch (Exception e) {}
  }

  /**
   * Both flags are written by other threads, interrupt by the caller and timerTicked by the timer
   * thread, and read by the rendering loop, so they must be volatile.
   */
  private volatile boolean m_bInterrupt;
  private volatile boolean m_bCallbackNow;

  /**
   * At most one listener is held; addRenderListener refuses a second one.
   */
  private RenderListener m_renderListener;

  /**
   * A memory pool of double arrays.
   */
  private DoubleArrayPool m_dblCache = new DoubleArrayPool(128, 128);

  /**
   * Must be non-null before render, which calls setBackground and clearRect on it directly.
   */
  private Graphics2D m_graphics;


  /**
   * Cached PolyShape
   */
  private PolyShape m_shape;

  /**
   * Cantains just a single attribute, for looking up the feature attributes
   * one at a time, during label lookup.
   */

  private Attribute[] m_tmpAttributeArray = new Attribute[1];

  /**
   * lookup draws LabelInfo objects from this pool. A label that is not handed to the LabelPlacer
   * is put back here after its feature is drawn.
   */
  private LabelInfoPool m_labelInfoFactory = new LabelInfoPool();
  /**
   * Non-null only when the image constructor was used. render then builds its GraphicsRenderer
   * from the image instead of from m_graphics.
   */
  private BufferedImage m_bufferedImg;

  /*
   * The url used to invoke rendering.
   */
  private String m_invokingUrl = null;

  /**
   * Leaves m_graphics null, so setGraphics must be called before render.
   */
  public LocalRenderer() {  m_bufferedImg = null;  }

  public LocalRenderer(Graphics2D targetGraphics) { m_graphics = targetGraphics; }

  /**
   * Creates a renderer that draws into the given image.
   * @param targetImage the image to draw into; must not be null
   */
  public LocalRenderer(BufferedImage targetImage) { 
    if (targetImage == null) throw new IllegalArgumentException("Null BufferedImage");
      
    m_bufferedImg = targetImage;
    // This Graphics2D is created by the renderer itself, which is why setGraphics disposes it when
    // a different target replaces it.
    m_graphics = (Graphics2D)targetImage.getGraphics();
  }

  public void setGraphics(Graphics2D targetGraphics) {
    // Only a Graphics2D this renderer created from its own image is released. A caller-supplied
    // target is never disposed here, and passing an equal graphics changes nothing.
    if (m_bufferedImg != null && !m_graphics.equals(targetGraphics))
    {
      m_bufferedImg.flush();
      m_bufferedImg = null;
      m_graphics.dispose();
    }
    m_graphics = targetGraphics;
  }

  public Graphics getGraphics() { return m_graphics; }

  public synchronized void addRenderListener(RenderListener renderListener) throws TooManyListenersException { 
    if (this.m_renderListener != null) {
      throw new TooManyListenersException();
    }
    // The rate becomes the TimerThread period in render, so it must be at least 100.
    int nr = renderListener.getNotificationRate();
    if (nr < 100) {
      throw new IllegalArgumentException("RenderListener.getNotificationRate() must be greater than or equal to 100");
    }
    this.m_renderListener = renderListener;
  }

  public synchronized void removeRenderListener(RenderListener renderListener) {
    // A listener other than the registered one is ignored without error.
    if ((m_renderListener != null) && (m_renderListener.equals(renderListener))) {
      m_renderListener = null;
    }
  }

  /**
   * Only raises a flag and returns at once. render checks it between layers and between features,
   * so the feature in progress still finishes.
   */
  public void interrupt() { m_bInterrupt = true; }

  /**
   * Sets the URL used to invoke rendering; it is passed on when
   * creating the data providers of the layers.
   *
   * @param s the invoking URL
   */

  public void setInvokingUrl (String s)
  {
    // Passed to DataProviderFactory.create for every layer of each later render.
    m_invokingUrl =  s;
  }
  public String getInvokingUrl ()
  {
    return m_invokingUrl;
  }
 
    /**
     * Callback function for timer 
     *
     * @param event The timer event
     * @see TimerListener#timerTicked 
     *
     */
  public void timerTicked(TimerEvent event) { 
     // Runs on the timer thread. The actual update callback is made from renderFeatureSet on the
     // rendering thread, before the next feature is drawn.
     m_bCallbackNow = true; 
  }
  /** 
   * render the ImageRequestComposer.  Performs all the rendering
   * operations for a single map.
   */
  public void render(ImageRequestComposer mapImageRequest) throws Exception { 
    // Builds the composer into XML and delegates to render(Element).
    render(mapImageRequest.build()); 
  }

  public void render(Element rootElem) throws Exception {
    // Cleared at the start, so an interrupt issued before render is called has no effect.
    m_bInterrupt = false;
    boolean bCallbackError = false;
    //create a timer and start it
    TimerThread timerThread = null;
    GraphicsRenderer renderer = null;
    LabelPlacer labelPlacer = null;
    Thread labelThread = null;
    try {
    // The timer and the begin event exist only when a listener is registered. The timer's ticks
    // drive the update events sent during drawing.
    if (m_renderListener != null)
    {
      timerThread = new TimerThread(this, m_renderListener.getNotificationRate());
      new Thread(timerThread, "Timer thread for " + Thread.currentThread().getName()).start();
      m_renderListener.begin(new RenderEvent(this));
    }

    renderer =
      m_bufferedImg != null ? new GraphicsRenderer(m_bufferedImg) :
        new GraphicsRenderer(m_graphics);

    Element imageRequest = rootElem.getChild("MapImageRequest");

    MapImageRequest theRequest = new MapImageRequest(imageRequest);

    // Pixel rectangle of the whole image with its origin at the top left. For example, 640 by 480
    // gives (0,0)-(640,480). It serves as the query area, the decimation base and the frame.
    DoubleRect screenRect = new DoubleRect(0., 0.,
      theRequest.getImageWidth(), theRequest.getImageHeight());

    m_graphics.setBackground(theRequest.getBackgroundColor());
    // Clears the full image area to the request's background color, so nothing from an earlier
    // drawing remains.
    m_graphics.clearRect(0, 0, theRequest.getImageWidth(),  theRequest.getImageHeight());

    CoordSys imageCoordSys = theRequest.getImageCoordSys();

    labelPlacer = new LabelPlacer(
      theRequest.getImageWidth(), theRequest.getImageHeight(), m_graphics, m_labelInfoFactory,
    theRequest.getMetersPerPixel());

    // When enabled, the LabelPlacer runs as its own thread and consumes labels queued by
    // renderFeatureSet while drawing goes on.
    if (m_bUseLabelThread) {
      labelThread = new Thread(m_labelThreadGroup, labelPlacer,
        Thread.currentThread().getName() + " Labels");
      labelThread.start();
    }

    DataProvider dataProvider = null;

    renderer.setMetersPerPixel(theRequest.getMetersPerPixel());
    
 		  MapImageRequestLayers layers = new MapImageRequestLayers(imageRequest.getChild("MapImageRequestLayerList"));
      Iterator layerIter = layers.iterator();

      // Priority grows by 10 with each layer.
      int priority = 0;

      // Interruption is checked before each layer; layers that have not started are skipped.
      while (layerIter.hasNext() && !m_bInterrupt) 
			{
        Element layerElement = (Element)layerIter.next();
        LayerDefinition layerInfo = new LayerDefinition(layerElement);

        dataProvider = DataProviderFactory.create(layerElement, m_invokingUrl);

        String[] requiredColumns = null;

        Set requiredLabelColumns = layerInfo.getRequiredLabelColumns();
        // A missing label column set counts as zero columns. Label points and label columns are
        // then not requested from the provider, and requiredColumns stays null.
        int requiredLabelColumnCount = (requiredLabelColumns == null) ? 0 : requiredLabelColumns.size();

        boolean requiresLabels = (requiredLabelColumnCount != 0);
        if (requiresLabels) {
          requiredColumns = (String[])requiredLabelColumns.toArray(new String[requiredLabelColumnCount]);
        }

        QueryParams params = new QueryParams();
        params.setPrimaryKey(layerInfo.isPrimaryKeyRequired());
        params.setLabelPoint(requiresLabels);

        TableDescHelper tableDescHelper = layerInfo.getTableDescHelper();

        // Only the TableDescHelperImpl implementation has a parameter list, so other helpers are
        // passed on unchanged.
        if (tableDescHelper instanceof TableDescHelperImpl) ((TableDescHelperImpl)tableDescHelper).getParamList().put("ignore_primary_key_exceptions",new Boolean(true));

        FeatureSet set = null;

        try 
				{
          set = dataProvider.queryInRect(
            tableDescHelper, requiredColumns,
            imageCoordSys, screenRect, params);

          LabelThemeList labelThemeList = layerInfo.getLabelThemeList(set.getTableInfo());

          SimpleLabelTheme labelTheme = null;

          // Each layer raises the priority by 10: the first layer gets 10, the third 30. This
          // value replaces the base label priority unless that priority is marked as overridden.
          priority += 10;
          LabelProperties baseLP = layerInfo.getBaseLabelProperties();
          if (baseLP != null) {
            if (baseLP.isOverridePriority() == false) {
              baseLP.setPriority(priority);
            }
            labelTheme = new SimpleLabelTheme(baseLP);
          }

          renderFeatureSet(renderer, set, requiresLabels, labelPlacer,
            labelTheme, labelThemeList, screenRect );

        } catch (Exception ex) {
          // A failing layer is reported and flagged but does not stop the loop. The error flag
          // reaches the listener in the end event.
          ex.printStackTrace();
          bCallbackError = true;
        } finally {
          if (set != null) {
            // The feature set is released whether drawing succeeded or not.
            set.dispose();
          }
        }
      }

      if (m_bUseLabelThread) {
        // Tells the label thread no more labels are coming and passes the interrupt state. The
        // join makes sure every queued label is processed before drawAllLabels reads the results.
        labelPlacer.endProcessing(m_bInterrupt);
        labelThread.join();
      }

      if (!m_bInterrupt) {
        // Labels are drawn after all layers, so they sit above every feature. They are skipped
        // entirely when interrupted.
        labelPlacer.drawAllLabels(renderer);
      }

      labelPlacer.dispose();

      // The frame is drawn last, over features and labels.
      GraphicsUtil.drawFrame(m_graphics, screenRect);

      if (m_renderListener != null) {
        RenderEvent re = new RenderEvent(this, m_bInterrupt, bCallbackError);
        m_renderListener.end(re);
      }
    } finally {
      // Runs on success and on failure, so the timer never outlives the render.
      if (timerThread != null) {
        timerThread.stop();
        timerThread = null;
      }
      if (renderer != null) {
        renderer.dispose();
      }
      if (labelPlacer != null) {
        // On an exception path the label thread may still be waiting for labels; ending it and
        // joining here keeps it from running on.
        if (m_bUseLabelThread) {
          labelPlacer.endProcessing(true);
          labelThread.join();
          labelThread = null;
        }
        labelPlacer.dispose();
      }
    }
  }

  /**
   * Render a FeatureSet to the map canvas.
   */
  private void renderFeatureSet(GraphicsRenderer renderer, FeatureSet set,
    boolean renderLabels,
    LabelPlacer labelPlacer, SimpleLabelTheme labelTheme, LabelThemeList labelThemeList,
    DoubleRect screenRect) throws Exception {
    Feature feature;

    Rendition setRend = set.getRendition();
    // A null set rendition means nothing is pushed, and the matching pop at the end is skipped
    // too, keeping the rendition stack balanced.
    boolean setImplicitDecimate = (setRend == null);
    // The screen rectangle grown by 8 pixels on each side. For 640 by 480 that is x -8 to 648 and
    // y -8 to 488. Lines and regions entirely outside it come out empty and are neither drawn nor
    // labeled.
    Rectangle2D.Double preDecimateRect =
      new Rectangle2D.Double(screenRect.xmin - 8., screenRect.ymin - 8.,
        screenRect.width() + 16., screenRect.height() + 16.);

    if (!setImplicitDecimate) {
      renderer.pushRendition(setRend);
    }
    while (!m_bInterrupt && (feature = set.getNextFeature()) != null) {
      // The flag is cleared before calling update, so a tick that arrives during the callback
      // leads to one more update later.
      if (m_bCallbackNow && m_renderListener != null) {

        m_bCallbackNow = false;
        m_renderListener.update(new RenderEvent(this));
      }

      // The feature rendition is pushed over the set rendition and popped after this feature. It
      // is in effect while lookup reads the current font size and stroke width.
      Rendition featureRend = feature.getRendition();
      boolean featureImplicitDecimate = (featureRend == null);
      if (!featureImplicitDecimate) {
        renderer.pushRendition(featureRend);
      }

      MIRaster raster = feature.getRaster();
      Geometry geom = feature.getGeometry();

      // Raster features get no lookup and no label.
      if (raster != null) {
        renderer.drawRaster(raster);
      }
      else if (geom != null) {

        LabelInfo labelInfo = null;
        boolean layerDoLabels = false;
        double labelAngle = 0;
        DoublePoint labelPoint = null;
        if (renderLabels) {
          labelInfo =
            lookup(
              feature, set.getTableInfo(),
              labelTheme, labelThemeList, renderer);
          String labelString = labelInfo.getLabelString();
          double iPriority = 
            labelInfo.getPriority().getIntraLayerPriority();

          // A label needs a non-empty string and a non-negative intra-layer priority. In
          // GEOMETRY_COMPUTED mode the geometry's stored label point is dropped, so the point is
          // taken from the drawn shape below.
          if (labelString != null && labelString.length() > 0
              && iPriority >= 0)
          {
            layerDoLabels = true;
            labelPoint = geom.getLabelPoint(null);
            if (  labelPoint != null &&
                  labelInfo.getGeometryCalculationMode() ==
                  LabelProperties.GEOMETRY_COMPUTED){
                    labelPoint = null;
            }

          }
        }

        switch (geom.getType()) {
          case Geometry.TYPE_POINT:
          {
            DoublePoint pt;
            if (geom instanceof VectorGeometry) {
              // a multipoint holds one point per point list; its label goes to the last point
              VectorGeometry points = (VectorGeometry)geom;
              // xy is overwritten by each point, so after the loop it holds the last one. With
              // zero point lists it stays (0,0).
              double[] xy = new double[2];
              geom.rewind();
              for (int i = points.getPointListCount(); i > 0; i--) {
                points.getNextPointList().getNextPoints(xy, 0, 1);
                renderer.drawPoint(xy[0], xy[1]);
              }
              pt = new DoublePoint(xy[0], xy[1]);
            }
            else {
              pt = ((PointGeometry)geom).getPoint(null);
              renderer.drawPoint(pt.x, pt.y);
            }

            if (layerDoLabels) {
              if (labelPoint == null) labelPoint = pt;

              // Fallback only, since lookup already fills offset and alignment for point geometry.
              // A 10-point font gives an offset of (7,-5).
              if (labelInfo.getOffset() == null) {
                float pointSize = renderer.getCurrentFontSizeInPoints();
                labelInfo.setOffset(new DoublePoint(pointSize / 2f + 2f,
                  -pointSize / 2f + 0f));
              }
              if (labelInfo.getHorizontalAlignment() == null) {
                labelInfo.setHorizontalAlignment(
                  LabelPlacer.h_align_left);
              }
            }
          }
          break;

          case Geometry.TYPE_LINE:
          {
            // One PolyShape is reused for every line and region, and its double arrays come from
            // m_dblCache. resetGeometry reloads it with the new geometry against the grown
            // rectangle.
            if (m_shape == null) {
              m_shape = new PolyShape(
                (VectorGeometry)geom, preDecimateRect, m_dblCache);
            }
            else {
              m_shape.resetGeometry(
                (VectorGeometry)geom, preDecimateRect);
            }
            PolyShape shape = m_shape;
            if (!shape.isEmpty()) {
              renderer.drawShape(shape);
              if (layerDoLabels ) {
                // Horizontal line labels keep angle 0; otherwise the angle follows the shape.
                boolean bLineFlag = labelInfo.isLineLabelHorizontal();
                if (labelPoint == null)
                {
                  labelPoint = shape.getLabelPoint();
                }
                if(!bLineFlag)
                  labelAngle = shape.getLabelAngle();
              }
            }
            else {
              /*
               * Geometry is outside of the decimate rectangle,
               * thus not drawn, so supress the label, too.
               */
              layerDoLabels = false;
            }
          }
          break;

          case Geometry.TYPE_REGION:
          {
            if (m_shape == null) {
              m_shape = new PolyShape(
                (VectorGeometry)geom, preDecimateRect, m_dblCache);
            }
            else {
              m_shape.resetGeometry(
                (VectorGeometry)geom, preDecimateRect);
            }

            PolyShape shape = m_shape;
            if (!shape.isEmpty()) {
              // Regions are filled and then outlined. The label point comes from the shape unless
              // the geometry supplied a static one.
              renderer.fillAndDrawShape(shape);
              if (layerDoLabels && labelPoint == null)
                labelPoint = shape.getLabelPoint();
            }
            else {
              /*
               * Geometry is outside of the decimate rectangle,
               * thus not drawn, so supress the label, too.
               */
              layerDoLabels = false;
            }
          }
          break;

          // At rotation 0, sin is -0.0 and cos is 1, so the origin is (b.xmin, b.ymin + h), the
          // lower left of the bounds.
          case 4: // text
          {
            // drawn as a label string is, from the start of its baseline: the corner of the
            // bounds that the angle (counterclockwise) and the height of the text give, y downward
            if (geom instanceof TextGeometry) {
              TextGeometry text = (TextGeometry)geom;
              DoubleRect b = text.getBounds();
              double h = text.getUnrotatedBounds().height();
              double angle = Math.toRadians(text.getRotation());
              double sin = -Math.sin(angle), cos = Math.cos(angle);
              AffineTransform at = AffineTransform.getTranslateInstance(
                sin > 0 ? (cos > 0 ? b.xmin + h * sin : b.xmax) : (cos < 0 ? b.xmax + h * sin : b.xmin),
                sin > 0 ? (cos > 0 ? b.ymax : b.ymax + h * cos) : (cos < 0 ? b.ymin : b.ymin + h * cos));
              at.rotate(angle);
              renderer.drawString(null, text.getText(), text.getRendition(), at);
            }
          }
          break;
        } // End of switch on geometry types.

        // A queued or processed label is not put back in the pool here. Every other case returns
        // labelInfo right away.
        if (layerDoLabels && labelPoint != null) {
          if (m_bUseLabelThread) {
            labelPlacer.addToLabelQueue(
              labelPoint, labelAngle, labelInfo);
          }
          else {
            labelPlacer.processLabel(labelPoint,labelAngle, labelInfo);
          }
        }
        else {
          m_labelInfoFactory.put(labelInfo);
        }
      }

      // Pops only what this feature pushed, so the set rendition is again on top for the next
      // feature.
      if (!featureImplicitDecimate) {
        renderer.popRendition();
      }

    }
    if (!setImplicitDecimate) {
      renderer.popRendition();
    }
  }

  public String getImageType() {
    return "";
  }

  /**
   * Fetch the label information associated with this feature. This
   * will consult the label theme that was set for this row set, then
   * consult the label properties that were set on this feature, and
   * finally default missing values to sane values.
   */
  private LabelInfo lookup(
    Feature feature,
    TableInfo featureTILT, // used to compute feature attribute values
    SimpleLabelTheme labelTheme, 
    LabelThemeList labelThemeList,
    GraphicsRenderer gfxRenderer)
    throws Exception {
    // The result comes first from the base theme, then from the feature's label rendition, then
    // from each theme in the list, where later values override earlier ones. Missing offset,
    // alignment and mode then get defaults based on geometry type. Temporary infos return to the
    // pool at once; the caller owns the result.
    LabelInfo labelInfo = m_labelInfoFactory.get();

    if (labelTheme != null) {
      LabelInfo tmpLabelInfo = m_labelInfoFactory.get();
      labelTheme.lookup(feature, featureTILT, tmpLabelInfo);
      labelInfo.merge(tmpLabelInfo);
      m_labelInfoFactory.put(tmpLabelInfo);
    }

    Rendition labelRend = feature.getLabelRendition();
    if (labelRend != null) {
      labelInfo.getRendition().merge(labelRend);
    }

    /*
     * Merge the defaults in first, then let the most recent ones override.
     */

    int labelThemeListSize = labelThemeList.size();
    for (int i=0; i<labelThemeListSize; i++) {
      LabelInfo tmpLabelInfo = m_labelInfoFactory.get();
      LabelInfo themeLabelInfo =
        labelThemeList.elementAt(i).lookup(
          feature, featureTILT, tmpLabelInfo);
      // A theme returning null for this feature adds nothing.
      if (themeLabelInfo != null) {
        labelInfo.merge(themeLabelInfo);
      }
      m_labelInfoFactory.put(tmpLabelInfo);

    }

    Geometry geometry = feature.getGeometry();
    if (geometry != null) {
      int gType = geometry.getType();

      // Defaults are set only when no source gave an offset. A 12-point font gives (8,-6) for
      // points, and stroke width 4 gives (0,-2) for lines, moving the label above the line.
      // Regions get zero. Other geometry types keep a null offset.
      if (labelInfo.getOffset() == null) {
        switch (gType) {
          case Geometry.TYPE_POINT:
            float fontSize = gfxRenderer.getCurrentFontSizeInPoints();
            labelInfo.setOffset(new DoublePoint(fontSize / 2f + 2f,
              -fontSize / 2f + 0f));
            break;
          case Geometry.TYPE_LINE:
            Object widthObj = gfxRenderer.getCurrentRenditionValue(
                Rendition.STROKE_WIDTH);
            float strokeWidth = ((Number)widthObj).floatValue();
            labelInfo.setOffset(new DoublePoint(
              0., -strokeWidth / 2.));
            break;
          case Geometry.TYPE_REGION:
            labelInfo.setOffset(m_pointZero);
            break;
        }
      }

      // Point labels start to the right of the point, while line and region labels are centered on
      // their label point.
      if (labelInfo.getHorizontalAlignment() == null) {
        switch (gType) {
          case Geometry.TYPE_POINT:
            labelInfo.setHorizontalAlignment(LabelPlacer.h_align_left);
            break;
          case Geometry.TYPE_LINE:
            labelInfo.setHorizontalAlignment(LabelPlacer.h_align_center);
            break;
          case Geometry.TYPE_REGION:
            labelInfo.setHorizontalAlignment(LabelPlacer.h_align_center);
            break;
        }
      }

      // GEOMETRY_STATIC is the default, so renderFeatureSet keeps the geometry's stored label
      // point when it has one.
      if (labelInfo.getGeometryCalculationMode() == null) {
        labelInfo.setGeometryCalculationMode(LabelProperties.GEOMETRY_STATIC);
      }

    }
    return labelInfo;
  }

}
