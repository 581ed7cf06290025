package com.zalberio.legend;

import com.zalberio.beans.util.LabelTextArea;
import com.zalberio.graphics.image.GifEncoder;
import com.zalberio.util.ParamList;
import com.zalberio.util.AwtParamListConverter;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This abstract class should be extended to create a Legend element. Legend
 * extends JPanel, and can therefore be used in JFrames and other Swing components.
 * <p>
 * This class is not designed to be used directly.  Use a class which derives from it,
 * such as CartographicLegend.
 *
 */
public abstract class LegendImpl extends JPanel implements Legend
{
	/** Reference to resource strings for localized messages used in parameters */
	private static final ResourceBundle STRINGS = ResourceBundle.getBundle("com.zalberio.legend.LegendStrings");

	/** Keys used in serializing and deserializing */
	private static final String TITLE_LABEL_KEY = "titlelabel";
	private static final String KEY_PANEL_KEY = "keypanel";
	private static final String KEY_FONT_KEY = "keyfont";
	/** This key identifies the geometry type; -1 means the geometry type is unknown. **/
	public static final String GEOMETRY_TYPE = "geomtype";

	/** The panel that contains the title label. */
	protected JPanel titlePanel;

	/** The element which displays the legend title. */
	protected LabelTextArea titleLabel;

	/** The panel that contains the legend key, including rows. */
	protected JPanel keyPanel;

	/** The font to use when displaying the legend key, including rows. */
	protected Font keyFont;

	/** The geometry type; -1 if unknown. */
	protected int geometryType;

	/** Layout constraints used for laying out the title and key panels. */
	private GridBagConstraints layoutConstraints = new GridBagConstraints();

	/** Used when exporting as GIF. */
	private static final String GIF_MIME_TYPE = "image/gif";
	/** Used when exporting as JPEG. */
	private static final int JPEG_QUALITY = 75;


	/**
	 * A default constructor, called only by other constructors.
	 */
	protected LegendImpl()
	{
		super(new GridBagLayout());
		this.setBackground(Color.white);

		// initialize the title panel
		this.titlePanel = new JPanel();
		this.titlePanel.setBackground(Color.white);

		// initialize the layout constraints
		this.layoutConstraints.anchor = GridBagConstraints.NORTH;
		// REMAINDER places the title panel and the key panel added later on separate rows.
		this.layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;

		// the titlePanel is positioned at the top
		this.add(this.titlePanel, this.layoutConstraints);
	}

	/**
	 * Constructs an instance of LegendImpl with the specified title and geometry
	 * type.
	 *
	 * @param title The legend title.
	 * @param geometryType The geometry type of the features shown.
	 * @see com.zalberio.legend.CartographicLegend
	 */
	protected LegendImpl(String title, int geometryType)
	{
		this();
		this.titleLabel = new LabelTextArea(title);
		// setTitleFont and setTitleInsets act on titleLabel, so it has to be created first.
		this.setTitleFont(new Font("SansSerif", Font.BOLD, 10));
		this.setTitleInsets(new Insets(5, 5, 3, 5));
		this.keyPanel = new JPanel();
		this.keyPanel.setBackground(Color.white);
		// setLegendKeyInsets sets a border on keyPanel, so the panel must exist first.
		this.setLegendKeyInsets(new Insets(3, 5, 5, 5));
		this.keyFont = new Font("SansSerif", Font.PLAIN, 9);
		this.geometryType = geometryType;
	}

	/**
	 * Constructs an instance of LegendImpl with the specified title and an
	 * unknown geometry type (-1).
	 *
	 * @param title The legend title.
	 */
	protected LegendImpl(String title)
	{
		this(title, -1);
	}

	/**
	 * Constructs an instance of LegendImpl from the specified ParamList.
	 *
	 * @param p The ParamList from which to create an instance of LegendImpl.
	 * @throws Exception If invalid or unsupported data are found.
	 */
	protected LegendImpl(ParamList p) throws Exception
	{
		this();
		this.titleLabel = new LabelTextArea(p.getParamList(TITLE_LABEL_KEY));
		this.keyPanel = AwtParamListConverter.createJPanel(p.getParamList(KEY_PANEL_KEY));
		this.keyPanel.setBackground(Color.white);
		this.keyFont = AwtParamListConverter.createFont(p.getParamList(KEY_FONT_KEY));
		// When the key is missing, the default is the current field value, which is still 0
		// because the no-argument constructor does not set it.
		this.geometryType = p.getInt(GEOMETRY_TYPE, this.geometryType);
	}

	/**
	 * Returns a ParamList representation of this Legend.
	 *
	 * @return A ParamList instance.
	 */
	public ParamList getParamList()
	{
		ParamList p = new ParamList();
		p.put(TITLE_LABEL_KEY, this.titleLabel.getParamList());
		p.put(KEY_PANEL_KEY, AwtParamListConverter.getParamList(this.keyPanel));
		p.put(KEY_FONT_KEY, AwtParamListConverter.getParamList(this.keyFont));
		p.put(GEOMETRY_TYPE, this.geometryType);
		return p;
	}

	/** Lays out the elements which make up the legend. */
	protected void layoutComponents()
	{
		this.titlePanel.add(titleLabel);
		this.add(this.keyPanel, this.layoutConstraints);
	}

	/**
	 * Returns the legend title String.
	 *
	 * @return The legend title String.
	 */
	public String getTitle()
	{
		return this.titleLabel.getText();
	}

	/**
	 * Sets the legend title String.
	 *
	 * @param title The legend title String.
	 */
	public void setTitle(String title)
	{
		this.titleLabel.setText(title);
	}

	/**
	 * Returns the font used to display the legend title.
	 *
	 * @return The font used to display the legend title.
	 */
	public Font getTitleFont()
	{
		return this.titleLabel.getFont();
	}

	/**
	 * Sets the font used to display the legend title.
	 *
	 * @param titleFont The font used to display the legend title.
	 */
	public void setTitleFont(Font titleFont)
	{
		this.titleLabel.setFont(titleFont);
	}

	/**
	 * Returns the Insets to use when laying out the legend title.
	 *
	 * @return The Insets to use when laying out the legend title.
	 */
	public Insets getTitleInsets()
	{
		return this.titleLabel.getInsets();
	}

	/**
	 * Sets the Insets to use when laying out the legend title.
	 *
	 * @param insets The Insets to use when laying out the legend title.
	 */
	public void setTitleInsets(Insets insets)
	{
		this.titleLabel.setBorder(new EmptyBorder(insets));
	}

	/**
	 * Returns the font used to display the legend key.
	 *
	 * @return The font used to display the legend key.
	 */
	public Font getLegendKeyFont()
	{
		return this.keyFont;
	}

	/**
	 * Sets the font used to display the legend key.
	 *
	 * @param keyFont The font used to display the legend key.
	 */
	public void setLegendKeyFont(Font keyFont)
	{
		this.keyFont = keyFont;
		// make sure all existing rows are displayed in the specified font
		for (int i = 0; i < this.keyPanel.getComponentCount(); i++)
		{
			Component component = this.keyPanel.getComponent(i);
			if (component instanceof LabelTextArea)
			{
				((LabelTextArea)component).setFont(keyFont);
			}
		}
	}

	/**
	 * Returns the Insets to use when laying out the legend key.
	 *
	 * @return The Insets to use when laying out the legend key.
	 */
	public Insets getLegendKeyInsets()
	{
		return this.keyPanel.getInsets();
	}

	/**
	 * Sets the Insets to use when laying out the legend key, that is the
	 * inset around the whole key panel.
	 *
	 * @param keyInsets The Insets to use when laying out the legend key.
	 */
	public void setLegendKeyInsets(Insets keyInsets)
	{
		this.keyPanel.setBorder(new EmptyBorder(keyInsets));
	}

	/**
	 * Writes the legend image to the specified file.
	 *
	 * @param fileName The fully qualified filename for the image to save.
	 * @param imageType A valid MIME type (e.g. "image/jpeg" or "image/gif").
	 * @throws Exception If the output file cannot be opened for writing.
	 */
	public void toFile(String fileName, String imageType) throws Exception
	{
		// open file output stream for buffered writing
		OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
		// If toStream throws, the stream is not closed.
		this.toStream(out, imageType);
		out.close();
	}

	/**
	 * Writes the legend image to the specified OutputStream.
	 *
	 * @param out An OutputStream instance to which to write the image.
	 * @param imageType A valid MIME type (e.g. "image/jpeg" or "image/gif").
	 * @throws Exception If the legend image cannot be created.
	 */
	public void toStream(OutputStream out, String imageType) throws Exception
	{
		BufferedImage backgroundImage;
		JFrame pictureFrame;

		// determine output format
		if (imageType == null)
		{
			imageType = GIF_MIME_TYPE;
		}

		// prepare the frame / image for drawing, but at 1 pixel size
		pictureFrame = new JFrame();
		// A frame with a native peer is needed before createImage can return an image.
		pictureFrame.addNotify();
		pictureFrame.setContentPane(this);
		pictureFrame.pack();
		// This 1x1 paint lays out and renders the legend once, so the second pack and
		// getPreferredSize report the real size.
		backgroundImage = (BufferedImage)pictureFrame.createImage(1, 1);  // make a 1x1 image
		Graphics g = backgroundImage.getGraphics();
		this.paint(g);
		g.dispose();
		g = null;
		backgroundImage.flush();
		backgroundImage = null;

		// resize the frame, and create an image of the correct size
		pictureFrame.pack();
		Dimension size = this.getPreferredSize();
		// the image is at least 95 pixels wide
		backgroundImage = (BufferedImage)pictureFrame.createImage(Math.max(size.width, 95), size.height);

		// render the image
		g = backgroundImage.getGraphics();
		this.paint(g);
		g.dispose();

		Graphics graphicsObj = null;

		// encode the image, then make done with it
		try
		{
			// A null type has already become GIF, and other types go to Jimi, with JPEG encoded at
			// quality 75.
			if (imageType.equalsIgnoreCase(GIF_MIME_TYPE))
			{
				GifEncoder f = new GifEncoder(backgroundImage);
				f.Write(out);
				f = null;
			}
			else if (imageType.equalsIgnoreCase("image/jpeg"))
			{
				JPGOptions options = new JPGOptions();
				options.setQuality(JPEG_QUALITY);
				JimiWriter writer = Jimi.createJimiWriter(imageType, out);
				writer.setSource(backgroundImage);
				writer.setOptions(options);
				writer.putImage(out);
				writer = null;
			}
			else
			{
				Jimi.putImage(imageType, backgroundImage, out);
			}
		}
		catch (Exception ex)
		{
			// Encoding errors are printed and passed on to the caller, since the output may be
			// incomplete.
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			// make sure that if we fail or succeed, that we tidy up the
			// image for garbage collection
			backgroundImage.flush();
			backgroundImage = null;
			if (graphicsObj != null)
			{
				graphicsObj.dispose();
				graphicsObj = null;
			}
			// Disposing the frame releases its native resources, whether or not encoding
			// succeeded.
			pictureFrame.dispose();
			pictureFrame = null;
		}
	}
}
