/*
 * A Swing map component that renders a MapJ into an off-screen buffer and hosts a set of tool
 * actions for mouse, key, tooltip and overlay painting. A paint that finds the buffer missing or
 * stale clears it and starts an asynchronous render. That render goes either through a local
 * renderer that draws straight into the buffer or, when the renderer parameters carry a URL,
 * through an image renderer whose finished image is copied into the buffer. The render listeners
 * then clear renderNeeded and repaint on the event thread, and that paint draws the buffer. Tool
 * selection is held as an index into tools, kept by a property listener and guarded by a veto
 * listener. readObject rebuilds every transient renderer, dispatcher and listener after default
 * deserialization.
 */
package com.zalberio.beans.vmapj;

import com.zalberio.beans.tools.AbstractConstrainedAction;
import com.zalberio.beans.tools.MapTool;
import com.zalberio.beans.tools.ToolTipTextSetter;
import com.zalberio.graphics.AsyncRenderer;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.RenderEvent;
import com.zalberio.graphics.RenderListener;
import com.zalberio.mapj.LayersChangeListener;
import com.zalberio.mapj.LayersChangeNotifier;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapxtreme.client.MapXtremeImageRenderer;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

public class VisualMapJ extends JComponent implements Serializable, Printable
{
  /**
   * Supplies the messages for the veto and the null-argument exceptions, loaded once when the
   * class is initialized.
   */
  private static final ResourceBundle resources = ResourceBundle.getBundle("com.zalberio.beans.vmapj.VisualMapJStrings");

  /**
   * Wraps whichever renderer paintComponent picks for the current pass. It is interrupted before
   * each new render and on every resize.
   */
  private transient AsyncRenderer asyncRenderer = null;
  private transient LocalRenderer localRenderer = null;
  private transient MapXtremeImageRenderer imageRenderer = null;
  /**
   * True means the buffer no longer matches the map. repaint() sets it; the render listeners and
   * the end of paintComponent clear it. It starts true so that the first paint renders.
   */
  private transient boolean renderNeeded = true;

  /**
   * Off-screen image the size of the inset area. It is created lazily in paintComponent and
   * dropped by handleResize.
   */
  private transient Image buffer = null;

  private transient boolean showToolTipsFlag = false;
  /**
   * Makes paintComponent pass the device bounds to mapJ only on the first render; after that
   * handleResize keeps them current.
   */
  private transient boolean deviceBoundsApplied = false;

  // NB: serialized fields.
  private int offsetX = 0;
  /**
   * Pixel offset at which the buffered image is drawn, set through setOffsets and written with the
   * bean.
   */
  private int offsetY = 0;

  private MapJ mapJ = null;

  /**
   * Kept so the getter can return it; setStartupMapDefinition also loads it into mapJ.
   */
  private MapDefParams startupMapDefinition = null;

  private RendererParams rendererParams = null;

  /**
   * Index into tools of the selected tool, or -1 when there is none. Only the tool property
   * listener changes it.
   */
  private int selectedToolIndex = -1;

  /**
   * Checked at the start of every render to decide whether the wait cursor is shown.
   */
  private boolean displayWaitCursor = true;

  /**
   * Holds only the MapTool actions passed to add(). It is serialized, and readObject re-registers
   * each tool with new listeners.
   */
  private Vector tools;
  private PropertyChangeSupport changeSupport = null;

  private transient MapMouseDispatcher mouseDispatcher = null;
  private transient MapKeyDispatcher keyDispatcher = null;

  private transient PropertyChangeListener toolPropertyListener = null;
  private transient VetoableChangeListener toolVetoListener = null;

  /**
   * Cached Class of the default MapJ, resolved the first time the constructor needs one.
   */
  static Class mapJClass;

  /**
   * Builds the renderers with their listeners, the async renderer, the dispatchers and the tool
   * listeners. It then adopts the given MapJ or, when none is given, instantiates a default one,
   * and wires input, resize and property forwarding.
   */
  protected VisualMapJ( MapJ mapJ )
  {
    tools = new Vector();

    rendererParams = new RendererParams();

    localRenderer = new LocalRenderer();
    // Starts with the URL of the fresh default parameters; paintComponent passes it the current
    // parameters before each image render.
    imageRenderer = new MapXtremeImageRenderer(rendererParams.getURL() );

    try
    {
      // The local renderer draws straight into the buffer, so each progress notification repaints
      // from it and the map appears while it is still being drawn.
      localRenderer.addRenderListener(new RenderListener()
      {
        private int notificationRate = 250; // check every quarter of second.

        public void begin(RenderEvent e)
        {
          if ( isWaitCursorEnabled( VisualMapJ.this ) )
          {
            setCursorOf( VisualMapJ.this, new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR) );
          }
        }

        public void update(RenderEvent e)
        {
          updateDisplay();
        }

        public void end(RenderEvent e)
        {
          updateDisplay();

          updateCursorOf( VisualMapJ.this );
        }

        public int getNotificationRate() { return notificationRate; }

        // renderNeeded is cleared first so that the paint draws the buffer; otherwise that paint
        // would start another render.
        private void updateDisplay()
        {
          setRenderNeededOf( VisualMapJ.this, false );

          // Paint the Visual MapJ now...
          paintImmediatelyOf( VisualMapJ.this );
        }
      } );

      // The image renderer yields one finished image, so progress is ignored. At the end the image
      // is loaded, copied into the buffer and painted.
      imageRenderer.addRenderListener(new RenderListener()
      {
        // Lets the render thread wait until the image has fully loaded before it is drawn.
        private MediaTracker tracker = new MediaTracker( VisualMapJ.this );

        private int notificationRate = 1000; // check every second.

        public void begin(RenderEvent e)
        {
          if ( isWaitCursorEnabled( VisualMapJ.this ) )
          {
            setCursorOf( VisualMapJ.this, new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR) );
          }
        }


        public void update(RenderEvent e) {  }

        public void end(RenderEvent e)
        {
          renderImage();

          updateCursorOf( VisualMapJ.this );
        }

        public int getNotificationRate() { return notificationRate; }


        private void renderImage()
        {
          try
          {
            Image img = getImageRendererOf( VisualMapJ.this ).toImage();

            // The image is copied only if it loaded without error. renderNeeded is cleared either
            // way, so a failed image leaves the buffer showing the background fill that
            // paintComponent put there.
            if( trackImage( img ) )
            {
              getBufferOf( VisualMapJ.this ).getGraphics().drawImage( img, 0, 0, VisualMapJ.this );
            }

            img.flush();

           setRenderNeededOf( VisualMapJ.this, false );

            // Paint the Visual MapJ now...
            paintImmediatelyOf( VisualMapJ.this );
          }
          catch( InterruptedException ie )
          {
            // Ignoring this for now...
          }
          catch( Exception e )
          {
            e.printStackTrace();
          }
        }

        // Registers the image under ID 0, blocks until it finishes loading, then removes it. It
        // returns false when ID 0 reports an error. An interrupted wait still goes on to the error
        // check.
        private boolean trackImage( Image img )
        {
          tracker.addImage( img, 0 );

          try
          {
            tracker.waitForID( 0 );
          }
          catch( InterruptedException ie )
          {
          }

          tracker.removeImage( img );

          return !tracker.isErrorID( 0 );
        }
      });
    }
    catch( java.util.TooManyListenersException tme )
    {
      // If a renderer refuses a listener, the trace is printed and construction carries on.
      tme.printStackTrace();
    }

    // Created after both listeners are registered. It starts with the local renderer, and
    // paintComponent switches its renderer on each render.
    asyncRenderer = new AsyncRenderer( localRenderer );

    // Selects the buffered path in paintComponent. print turns this off for the duration of one
    // page.
    setDoubleBuffered(true);

    // Must exist before the mapJ forwarding listener below, which captures this reference when it
    // is created.
    changeSupport = new PropertyChangeSupport(this);

    mouseDispatcher = new MapMouseDispatcher(this);
    keyDispatcher   = new MapKeyDispatcher(this);

    // Keeps one tool selected. When a tool announces Selected=true, its cursor is applied, its
    // index is stored and the previous tool is deselected. Example: A at 0 is selected and B at 1
    // fires true; the cursor becomes B's, the index becomes 1, and A.setSelected(false) fires
    // false, which returns at once. Deselect events leave the index unchanged.
    toolPropertyListener = new PropertyChangeListener()
    {
      VisualMapJ visualMapJ = VisualMapJ.this;
      public void propertyChange(java.beans.PropertyChangeEvent pce)
      {
        String tag  = pce.getPropertyName();
        if (tag.equals("Enabled"))
        {
          Boolean  valueAsBoolean = (Boolean) pce.getNewValue();
        }
        if (tag.equals("Selected"))
        {
          Boolean valueAsBoolean = (Boolean) pce.getNewValue();
          if(!valueAsBoolean.booleanValue())
          {
            return;
          }

          MapTool oldSelectedTool =  null;

          MapTool newSelectedTool = (MapTool)pce.getSource();
          visualMapJ.setCursor(newSelectedTool.getCursor());
          // A tool missing from tools gives -1, and then only the cursor changes.
          int newSelectedToolIndex = tools.indexOf(newSelectedTool);
          if(newSelectedToolIndex != -1)
          {
            // remember the old tool
            int oldIndex = getSelectedToolIndex( VisualMapJ.this );
            if(oldIndex != -1) oldSelectedTool = (MapTool)tools.elementAt(oldIndex);

            // update the index of the selected tool
            setSelectedToolIndex( VisualMapJ.this, newSelectedToolIndex);

            // The index is moved before the old tool is deselected. The veto listener rejects any
            // Selected change on the tool at the selected index, so deselecting it while it still
            // held the index would be vetoed. Any exception here, a veto included, is ignored.
            try
            {
              // disable old tool
              if(oldSelectedTool != null)
                if(oldSelectedTool.isSelected() == true)
                  oldSelectedTool.setSelected(false);
            }
            catch (Exception e)
            {
            }
          }
        }
      }
    };

    // Vetoes a Selected change on the tool at the selected index, for example any selection change
    // on tool 1 while the index is 1. A tool not in tools gets index -1, which is vetoed only
    // while nothing is selected.
    toolVetoListener = new VetoableChangeListener()
    {
      VisualMapJ visualMapJ = VisualMapJ.this;
      public void vetoableChange(java.beans.PropertyChangeEvent pce) throws java.beans.PropertyVetoException
      {
        MapTool tool = (MapTool)pce.getSource();
        int index = tools.indexOf(tool);
        if (pce.getPropertyName().equals("Selected"))
          if (index == getSelectedToolIndex( VisualMapJ.this ))
          {
            throw new java.beans.PropertyVetoException( getResources().getString("Tool_already_selected"), pce );
          }
      }
    };


    // A null argument, as from the no-argument constructor, creates a default MapJ through
    // Beans.instantiate with this class's loader. A failure there is printed.
    if ( mapJ == null )
    {
      try
      {
        this.mapJ = (MapJ)java.beans.Beans.instantiate( getClass().getClassLoader(),
                                                        (mapJClass == null ?
                                                         mapJClass = classForName("com.zalberio.mapj.MapJ") :
                                                         mapJClass).getName()
                                                      );
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    else
    {
      this.mapJ = mapJ;
    }

    // Forward the MapJ's property changes to this bean's listeners.
    this.mapJ.addPropertyChangeListener(
      new PropertyChangeListener()
      {
        VisualMapJ visualMapJ = VisualMapJ.this;
        PropertyChangeSupport changeSupport = VisualMapJ.this.changeSupport;

        public void propertyChange( PropertyChangeEvent evt )
        {
          String propertyName = evt.getPropertyName();
          // Re-fired through this bean's support, so listeners see this component as the source.
          // PropertyChangeSupport drops an event whose old and new values are equal and non-null.
          changeSupport.firePropertyChange( propertyName, evt.getOldValue(), evt.getNewValue());
        }
      }
    );

    setLayout(new FlowLayout(FlowLayout.LEFT));

    addMouseMotionListener(mouseDispatcher);
    addMouseListener(mouseDispatcher);
    addKeyListener(keyDispatcher);

    // Each resize goes to handleResize, which resets the device bounds and discards the buffer.
    addComponentListener(
            new ComponentAdapter()
            {
               public void componentResized(ComponentEvent componentEvent)
               {
                  handleResize(componentEvent);
               }
            }
    );
  }

  /**
   * Lets the class be created as a bean; the main constructor supplies the default MapJ.
   */
  public VisualMapJ() { this( null ); }

  /**
   * Registers an action with the map. A MapTool joins tools and so takes part in selection,
   * overlays, tooltips and input dispatch. Every action gets the selection listener, and a
   * constrained action also gets the veto listener. A layers listener is subscribed to mapJ and
   * then sent an unspecified layers event at once. A property listener receives this bean's
   * events. An action that matches several types gets each registration, and adding one twice adds
   * it to tools twice.
   */
  public void add(javax.swing.Action action)
  {
    if ( action instanceof MapTool )
    {
      tools.addElement((MapTool) action);
    }

    action.addPropertyChangeListener(toolPropertyListener);

    if (action instanceof AbstractConstrainedAction )
    {
      ((AbstractConstrainedAction)action).addVetoableChangeListener(toolVetoListener);
    }

    if (action instanceof LayersChangeListener )
    {
      getMapJ().addLayersChangeListener((LayersChangeListener)action);
      new LayersChangeNotifier(getMapJ().getLayers()).fireUnspecifiedEvent();
    }

    if (action instanceof PropertyChangeListener )
    {
      addPropertyChangeListener((PropertyChangeListener)action);
    }
  }

  /**
   * Turning tooltips off first unregisters the component from the shared ToolTipManager and fires
   * ShowToolTips when they were on. The live component keeps tooltips off afterwards until
   * setShowToolTips(true) is called.
   */
  private void writeObject(ObjectOutputStream out)
       throws IOException {

    setShowToolTips(false); 	// unregister the ToolTip before writing

    out.defaultWriteObject();
  }


  /**
   * Reads the serialized fields, including mapJ, tools, changeSupport and rendererParams. It then
   * rebuilds each transient member the way the constructor does: renderers and their listeners,
   * the async renderer, render state, dispatchers, tool listeners and the input and resize
   * listeners.
   */
  private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException
  {
    in.defaultReadObject();

    localRenderer = new LocalRenderer();
    // Starts without a URL; paintComponent passes it the restored rendererParams before every
    // image render.
    imageRenderer = new MapXtremeImageRenderer(null);

    try
    {
      // Same behaviour as the constructor's listener: progress and end clear renderNeeded and
      // paint the buffer on the event thread.
      localRenderer.addRenderListener(new RenderListener()
      {
        private int notificationRate = 250; // check every quarter of second.

        public void begin(RenderEvent e)
        {
          if ( isWaitCursorEnabled( VisualMapJ.this ) )
          {
            setCursorOf( VisualMapJ.this, new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR) );
          }
        }

        public void update(RenderEvent e)
        {
          updateDisplay();
        }

        public void end(RenderEvent e)
        {
          updateDisplay();

          updateCursorOf( VisualMapJ.this );
        }

        public int getNotificationRate() { return notificationRate; }

        private void updateDisplay()
        {
          setRenderNeededOf( VisualMapJ.this, false );

          // Paint the Visual MapJ now...
          paintImmediatelyOf( VisualMapJ.this );
        }
      } );

      // Same as the constructor's: at the end the loaded image is copied into the buffer and
      // painted.
      imageRenderer.addRenderListener(new RenderListener()
      {
        private MediaTracker tracker = new MediaTracker( VisualMapJ.this );

        private int notificationRate = 1000; // check every second.

        public void begin(RenderEvent e)
        {
          if ( isWaitCursorEnabled( VisualMapJ.this ) )
          {
            setCursorOf( VisualMapJ.this, new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR) );
          }
        }


        public void update(RenderEvent e) {  }

        public void end(RenderEvent e)
        {
          renderImage();

          updateCursorOf( VisualMapJ.this );
        }

        public int getNotificationRate() { return notificationRate; }


        private void renderImage()
        {
          try
          {
            Image img = getImageRendererOf( VisualMapJ.this ).toImage();

            if( trackImage( img ) )
            {
              getBufferOf( VisualMapJ.this ).getGraphics().drawImage( img, 0, 0, VisualMapJ.this );
            }

            img.flush();

           setRenderNeededOf( VisualMapJ.this, false );

            // Paint the Visual MapJ now...
            paintImmediatelyOf( VisualMapJ.this );
          }
          catch( InterruptedException ie )
          {
            // Ignoring this for now...
          }
          catch( Exception e )
          {
            e.printStackTrace();
          }
        }

        private boolean trackImage( Image img )
        {
          tracker.addImage( img, 0 );

          try
          {
            tracker.waitForID( 0 );
          }
          catch( InterruptedException ie )
          {
          }

          tracker.removeImage( img );

          return !tracker.isErrorID( 0 );
        }
      });
    }
    catch( java.util.TooManyListenersException tme )
    {
      tme.printStackTrace();
    }

    asyncRenderer = new AsyncRenderer( localRenderer );

    // Resets the render state of a fresh component: no buffer, so the first paint allocates one
    // and renders. deviceBoundsApplied is false so that paint also sets mapJ's device bounds to
    // the current size.
    renderNeeded = true;
    buffer = null;

    // Matches writeObject, which turned tooltips off, so the component is not registered with
    // ToolTipManager after reading.
    showToolTipsFlag = false;
    deviceBoundsApplied = false;


    mouseDispatcher = new MapMouseDispatcher(this);
    keyDispatcher   = new MapKeyDispatcher(this);

    // Rebuilt because the listeners were transient; it behaves the same as the constructor's.
    toolPropertyListener = new PropertyChangeListener()
    {
      VisualMapJ visualMapJ = VisualMapJ.this;
      public void propertyChange(java.beans.PropertyChangeEvent pce)
      {
        String tag  = pce.getPropertyName();
        if (tag.equals("Enabled"))
        {
          Boolean  valueAsBoolean = (Boolean) pce.getNewValue();
        }
        if (tag.equals("Selected"))
        {
          Boolean valueAsBoolean = (Boolean) pce.getNewValue();
          if(!valueAsBoolean.booleanValue())
          {
            return;
          }

          MapTool oldSelectedTool =  null;

          MapTool newSelectedTool = (MapTool)pce.getSource();
          visualMapJ.setCursor(newSelectedTool.getCursor());
          int newSelectedToolIndex = tools.indexOf(newSelectedTool);
          if(newSelectedToolIndex != -1)
          {
            // remember the old tool
            int oldIndex = getSelectedToolIndex( VisualMapJ.this );
            if(oldIndex != -1) oldSelectedTool = (MapTool)tools.elementAt(oldIndex);

            // update the index of the selected tool
            setSelectedToolIndex( VisualMapJ.this, newSelectedToolIndex);

            try
            {
              // disable old tool
              if(oldSelectedTool != null)
                if(oldSelectedTool.isSelected() == true)
                  oldSelectedTool.setSelected(false);
            }
            catch (Exception e)
            {
            }
          }
        }
      }
    };

    toolVetoListener = new VetoableChangeListener()
    {
      VisualMapJ visualMapJ = VisualMapJ.this;
      public void vetoableChange(java.beans.PropertyChangeEvent pce) throws java.beans.PropertyVetoException
      {
        MapTool tool = (MapTool)pce.getSource();
        int index = tools.indexOf(tool);
        if (pce.getPropertyName().equals("Selected"))
          if (index == getSelectedToolIndex( VisualMapJ.this ))
          {
            throw new java.beans.PropertyVetoException( getResources().getString("Tool_already_selected"), pce );
          }
      }
    };

    addMouseMotionListener(mouseDispatcher);
    addMouseListener(mouseDispatcher);
    addKeyListener(keyDispatcher);

    addComponentListener(
            new ComponentAdapter()
            {
               public void componentResized(ComponentEvent componentEvent)
               {
                  handleResize(componentEvent);
               }
            }
    );

    // The tools read from the stream carry none of the new listeners, so each one gets the
    // selection listener, and a constrained tool also gets the veto listener.
    for (int index = 0; index < tools.size(); index++)
    {
      javax.swing.Action action = (javax.swing.Action) tools.elementAt(index);
      action.addPropertyChangeListener(toolPropertyListener);
      if (action instanceof AbstractConstrainedAction )
      {
        ((AbstractConstrainedAction)action).addVetoableChangeListener(toolVetoListener);
      }
    }
  }



  /**
   * Every plain repaint marks the buffer stale, so the next paint starts a full render;
   * repaint(false) redraws the buffer as it is.
   */
  public void repaint()
  {
    renderNeeded = true;
    super.repaint();
  }

  public void repaint( boolean renderNeeded)
  {
    this.renderNeeded = renderNeeded;
    super.repaint();
  }

  /**
   * paintComponent fills its whole bounds with the background, so nothing beneath needs painting.
   */
  public boolean isOpaque()
  {
    return true;
  }

  /**
   * Draws the buffer at the offsets when it is valid. When the buffer is missing or stale, it
   * clears the buffer and starts an asynchronous render into it, and leaves the screen to the
   * render listeners. Without double buffering the map is rendered onto g directly. Selected
   * MapPainter tools then paint over the map in inset-relative coordinates.
   */
  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    Rectangle d = getBounds();

    // Erase the display bounds.
    g.setColor(getBackground());
    g.fillRect(0, 0, d.width, d.height);

    Insets i = getInsets();
    d.x = i.left;
    d.y = i.top;
    // Example: bounds of 400x300 with insets of 5 on every side give a drawing area at (5,5) of
    // 390x290.
    d.width -= i.left + i.right;
    d.height -= i.top + i.bottom;

    // Remember the original clip region and set the clip region to the updated bounds.
    Shape oldClip = g.getClip();
    g.clipRect(d.x, d.y, d.width, d.height);

    // Translate the graphics object to the updated bounds.
    // This lets us work with relative coordinates from now on.
    g.translate(d.x, d.y);

    if (isDoubleBuffered())
    {
      // After a resize the buffer is null, so this branch renders at the new size even when
      // renderNeeded is false.
      if (renderNeeded || buffer == null)
      {
        // Buffer is invalid, so rerender.

        // Allocate the buffer lazily.
        if (buffer == null)
        {
          buffer = createImage(d.width, d.height);
        }

        // Set internal MapJ's device bounds once.
        if (!deviceBoundsApplied)
        {
          // Only the first render sets the bounds here; later size changes come through
          // handleResize.
          mapJ.setDeviceBounds(new DoubleRect(0, 0, d.width, d.height));
          deviceBoundsApplied = true;
        }
        // Interrupt asyncRenderer if necessary.
        asyncRenderer.interrupt();

        // Any running render was interrupted just above, before the buffer is cleared and a new
        // render begins.
        Graphics bufferedGraphics = buffer.getGraphics();

        // Clear buffer with background color.
        bufferedGraphics.setColor(getBackground());
        bufferedGraphics.fillRect(0, 0, d.width, d.height);

        // A URL in the renderer parameters selects image rendering. Otherwise the local renderer
        // draws into the buffer's graphics, which lets progress updates show a partly drawn map.
        // If set() rejects the parameters, the trace is printed and the image renderer is still
        // used.
        if( rendererParams.getURL() != null)
        {
          try {
            imageRenderer.set( rendererParams );
          } catch( IllegalArgumentException iae )
          {
            iae.printStackTrace();
          }
          asyncRenderer.setRenderer(imageRenderer);
        }
        else{
          localRenderer.setGraphics((Graphics2D) bufferedGraphics );

          asyncRenderer.setRenderer(localRenderer);
        }

        try
        {
          // An exception while starting the render is printed, and painting goes on to the tool
          // overlays.
          mapJ.render(asyncRenderer);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      // else buffered image is valid, so draw it.
      else
      {
        // Example: setOffsets(10, -5) draws the whole buffered map 10 pixels right and 5 up within
        // the drawing area.
        g.drawImage(buffer, offsetX, offsetY, this);
      }
    }
    else
    {
      // render directly to graphics (this may produce screen flicker).
      try
      {
        // Reached when double buffering is off, as print arranges. The map goes onto g through a
        // new local renderer, and the buffer and async renderer are left alone.
        mapJ.render(new LocalRenderer((Graphics2D) g));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // give the selected tools a chance to paint themselves on the map
    MapTool currentTool;
    // Runs on every path after the map, so overlays sit on top. On a render pass they land on the
    // bare background until the listeners' paint draws the buffer and the overlays again.
    for (int index = 0; index < tools.size(); index++)
    {
      currentTool = (MapTool) tools.elementAt(index);

      if ((currentTool instanceof MapPainter) && (currentTool.isSelected()))
      {
        ((MapPainter) currentTool).paintOnMap(g);
      }
    }

    // Return the graphics object to
    // the top left origin (0, 0) of the screen
    g.translate(-d.x, -d.y);

    // Reset the original clip-region data.
    g.setClip(oldClip);

    // Cleared on every path, so later paints draw the buffer as it stands instead of starting
    // another render, until repaint() marks it stale.
    renderNeeded = false;
  }

  /**
   * Asks the first selected ToolTipTextSetter in tools order. It returns null, meaning no tooltip,
   * when no tool qualifies. ToolTipManager calls it only while setShowToolTips(true) has
   * registered the component.
   */
  public String getToolTipText(MouseEvent event)
  {
    String toolTip = null;

    for (int index = 0; index < tools.size(); index++)
    {
      MapTool currentTool = (MapTool) tools.elementAt(index);

      if ((currentTool instanceof ToolTipTextSetter) && currentTool.isSelected() == true)
      {
        toolTip = ((ToolTipTextSetter) currentTool).getToolTipText(new MapMouseEvent(event));
        break;
      }
    }

    return toolTip;
  }

  /**
   Sets the show ToolTips mode of the VisualMap.
   */
   public void setShowToolTips(boolean show)
   {
     // Acts only on a change of state, so repeated calls neither register twice nor fire duplicate
     // ShowToolTips events.
     if (show && !showToolTipsFlag)
     {
       // register the JComponent to show ToolTips.
       ToolTipManager.sharedInstance().registerComponent(this);
       showToolTipsFlag = true;
       changeSupport.firePropertyChange( "ShowToolTips", Boolean.FALSE, Boolean.TRUE);
     }
     else
     if (!show && showToolTipsFlag)
     {
       // un-register the JComponent to stop showing ToolTips.
       ToolTipManager.sharedInstance().unregisterComponent(this);
       showToolTipsFlag = false;
       changeSupport.firePropertyChange( "ShowToolTips", Boolean.TRUE, Boolean.FALSE);
     }
   }

   /**
   Gets the show ToolTips mode of the VisualMap.
   */
   public boolean isShowToolTips()
   {
     return showToolTipsFlag;
   }

   /**
    * Takes effect at the next render start; no property event is fired.
    */
   public void setDisplayWaitCursor( boolean display )
   {
     displayWaitCursor = display;
   }

   public boolean isDisplayWaitCursor() { return displayWaitCursor; }

   /**
    Gets a vector of all the selected MapTools that
    are MapMouseListeners. (i.e. they have the
    ability to listen to MapMouseEvents)
  */
  protected Vector selectedMouseListeners()
  {
    // A new vector is built on each call, so a listener that changes tool selection during
    // dispatch does not alter the list being walked.
    Vector mouseListeners = new Vector();

    for (int index = 0; index < tools.size(); index++)
    {
      MapTool currentTool = (MapTool) tools.elementAt(index);

      if ((currentTool instanceof MapMouseListener) && currentTool.isSelected() == true) mouseListeners.addElement(currentTool);
    }

    return mouseListeners;
  }

  /**
    Gets a vector of all the selected MapTools that
    are KeyListeners. (i.e. they have the
    ability to listen to KeyEvents)
  */
  protected Vector selectedKeyListeners()
  {
    // Built the same way for key dispatch; tools are tested against the AWT KeyListener interface.
    Vector keyListeners = new Vector();

    for (int index = 0; index < tools.size(); index++)
    {
      MapTool currentTool = (MapTool) tools.elementAt(index);

      if ((currentTool instanceof KeyListener) && currentTool.isSelected() == true) keyListeners.addElement(currentTool);
    }

    return keyListeners;
  }

  /**
   * Example: bounds of 400x300 with 2-pixel insets give device bounds of 396x296. The buffer is
   * flushed and dropped so that paintComponent allocates one at the new size, and repaint() marks
   * a render as needed. The null-named event tells listeners that any property may have changed.
   * An exception from mapJ is printed, and the rest of the steps are then skipped.
   */
  protected void handleResize(ComponentEvent event)
  {
    // Interrupt AsyncRenderer if necessary.
    asyncRenderer.interrupt();

    // Reset the device bounds of the map.
    Rectangle d = getBounds();
    Insets i = getInsets();

    int adjWidth = d.width - i.left - i.right;
    int adjHeight = d.height - i.top - i.bottom;

    try
    {
      mapJ.setDeviceBounds(new DoubleRect(0, 0, adjWidth, adjHeight));

      // Set the buffer to null (forcing re-creation and re-rendering on paint).
      if (buffer != null)
      {
        buffer.flush();
        buffer = null;
      }

      // Repaint.
      repaint();

      changeSupport.firePropertyChange(null, null, null);
     }
     catch( Exception e)
     {
       e.printStackTrace();
     }
  }

  /**
   * Listeners are kept in changeSupport, which fires this bean's own events and the ones forwarded
   * from mapJ.
   */
  public void removePropertyChangeListener( PropertyChangeListener listener )
  {
    changeSupport.removePropertyChangeListener( listener );
  }

  public void addPropertyChangeListener( PropertyChangeListener listener )
  {
    changeSupport.addPropertyChangeListener( listener );
  }

  /**
   * Passes straight to mapJ; this method neither repaints nor fires an event.
   */
  public void setZoom( double zoom ) throws Exception
  {
    mapJ.setZoom( zoom );
  }

  public double getZoom() throws Exception
  {
    return mapJ.getZoom();
  }


  public void setCenter( DoublePoint center) throws Exception
  {
    mapJ.setCenter( center);
  }

  public DoublePoint getCenter() throws Exception
  {
    return mapJ.getCenter();
  }

  public MapJ getMapJ(){ return mapJ; }


  /**
  * Set the RendererParams for image-based rendering.
  *
  * @exception java.lang.IllegalArgumentException Thrown if the params argument
  * is <code>null</code>.
  */
  public void setRendererParams( RendererParams rendParams  ) throws  Exception
  {
    // A null argument throws and keeps the current parameters. The new parameters are used at the
    // next render, when paintComponent checks their URL.
    if( rendParams == null )
    {
      throw new IllegalArgumentException( resources.getString("rendParam_cannot_be_null") );
    }
    else
    {
      this.rendererParams = rendParams ;
    }

    changeSupport.firePropertyChange(null, null, null);
  }

  public RendererParams getRendererParams()
  {
    return this.rendererParams;
  }

  public void interruptRenderer()
  {
    asyncRenderer.interrupt();
  }

  /**
   * The definition is stored before it is loaded. If loadMapDefinition throws, the getter already
   * returns the new definition and no event is fired.
   */
  public void setStartupMapDefinition( MapDefParams mdp ) throws Exception
  {
    if( mdp == null )
    {
      throw new IllegalArgumentException( resources.getString("mapDef_cannot_be_null") );
    }
    else
    {
      this.startupMapDefinition = mdp;
    }

    mapJ.loadMapDefinition( startupMapDefinition.getMapDefContainer(), startupMapDefinition.getMapName());

    changeSupport.firePropertyChange(null, null, null);
  }

  public MapDefParams getStartupMapDefinition()
  {
    return this.startupMapDefinition;
  }
  /**
   * Lets the component hold keyboard focus, which the mouse dispatcher requests so that key events
   * reach the selected tools.
   */
  public boolean isFocusTraversable() {
    return true;
  }


  /**
   * Only moves where the existing buffer is drawn, and nothing is repainted here; repaint(false)
   * shows the shift without rendering again.
   */
  public void setOffsets( int xOffset, int yOffset )
  {
    this.offsetX = xOffset;
    this.offsetY = yOffset;
  }

  /**
   * Reports the current size, so the preferred size follows whatever size the component last
   * received.
   */
  public Dimension getPreferredSize()
  {
    Insets i = getInsets();
    return new Dimension( getBounds().width, getBounds().height);
  }


// Printable implementation

  public int print(Graphics g, PageFormat pageFormat, int pageIndex)
  {
    // only a single page is printed
    if (pageIndex > 0)
    {
      return NO_SUCH_PAGE;
    }

    // print to Graphics2D with double buffering turned off so that the map
    // is rendered directly onto the printer graphics.

    Graphics2D g2d = (Graphics2D) g;
    // Moves the origin to the imageable area, so the map starts inside the page margins.
    g2d.translate( pageFormat.getImageableX(), pageFormat.getImageableY() );
    boolean isDoubleBuffered = isDoubleBuffered();
    setDoubleBuffered(false);
    print(g2d);
    // Puts back the earlier setting, so the screen returns to whichever path it used before
    // printing.
    setDoubleBuffered(isDoubleBuffered);

    return PAGE_EXISTS;
  }

  /**
   * Run after each render: it restores the selected tool's cursor, or the default cursor when the
   * index is -1.
   */
  private void updateCursor()
  {
    if( selectedToolIndex != -1 )
      setCursor( ((MapTool)tools.elementAt( selectedToolIndex )).getCursor() );
    else
      setCursor( new Cursor( Cursor.DEFAULT_CURSOR));
  }



  /**
   * Turns a missing class into NoClassDefFoundError, an Error, so it is not caught by the
   * constructor's catch of Exception.
   */
  static Class classForName(String name)
  {
    try {
      return Class.forName(name);
    }
    catch (java.lang.ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /* Accessors for inner classes */
  static Vector getTools(VisualMapJ v) { return v.tools; }
  /**
   * Static accessors through which the anonymous listeners reach this component's private state.
   */
  static int  getSelectedToolIndex(VisualMapJ v) { return v.selectedToolIndex; }
  static int  setSelectedToolIndex(VisualMapJ v, int index) { return (v.selectedToolIndex = index); }
  static ResourceBundle getResources() { return resources; }
  static boolean isWaitCursorEnabled( VisualMapJ v) { return v.displayWaitCursor; }

  /**
   * The render listeners run on the render thread, while the event thread may wait for that
   * thread (interruptRenderer) holding the component tree lock; cursor changes and painting are
   * therefore handed to the event thread.
   */
  static void onEventThread( Runnable r )
  {
    // Work queued from the render thread runs in the order it was sent. At the end of a render,
    // the paint therefore runs before the cursor update.
    if ( javax.swing.SwingUtilities.isEventDispatchThread() )
      r.run();
    else
      javax.swing.SwingUtilities.invokeLater( r );
  }

  static void updateCursorOf( final VisualMapJ v )
  {
    onEventThread( new Runnable() { public void run() { v.updateCursor(); } } );
  }

  static void setCursorOf( final VisualMapJ v, final Cursor cursor )
  {
    onEventThread( new Runnable() { public void run() { v.setCursor( cursor ); } } );
  }

  static void paintImmediatelyOf( final VisualMapJ v )
  {
    // Paints the whole component at once on the event thread. renderNeeded was cleared beforehand,
    // so paintComponent draws the buffer instead of rendering again.
    onEventThread( new Runnable() { public void run() { v.paintImmediately( 0, 0, v.getWidth(), v.getHeight() ); } } );
  }

  static boolean setRenderNeededOf( VisualMapJ v, boolean renderNeeded )
  {
    // Set directly from the render thread, not through onEventThread, so the flag is already false
    // when the queued paint runs.
    return v.renderNeeded = renderNeeded;
  }

  static MapXtremeImageRenderer getImageRendererOf( VisualMapJ v )
  {
    return v.imageRenderer;
  }

  static Image getBufferOf( VisualMapJ v )
  {
    return v.buffer;
  }
}
