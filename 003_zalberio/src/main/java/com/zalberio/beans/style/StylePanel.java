package com.zalberio.beans.style;

import com.zalberio.beans.util.ColorChooser;
import com.zalberio.beans.util.ColorChangeEvent;
import com.zalberio.beans.util.ColorChangeListener;
import com.zalberio.beans.util.LinearUnitComboBox;
import com.zalberio.beans.util.NumericDocument;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.NamedRendition;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.explorer.NamedResourcePanel;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *  Style selection panel.
 */
public class StylePanel extends NamedResourcePanel implements ActionListener
{
	//
	//	Resource Bundle
	//
	private static final ResourceBundle bundle = ResourceBundle.getBundle( "com.zalberio.jndi.namedres.NamedResourceStrings");

    //
	//	Layout components.
	//
    private BorderLayout layout = new BorderLayout();
    private JPanel westPanel = new JPanel();
    private JPanel eastPanel = new JPanel(layout);
    private JPanel selectedPanel = new JPanel(new GridBagLayout());
    private JPanel southPanel = new JPanel();
    private JLabel sampleLabel = new JLabel(bundle.getString("explorer.label.style.show_sample_as"));
    private JComboBox styleCombo = new JComboBox();

	//
	//	Style button names.
	//
    public static final String BTN_DEFAULT = "Default Style";
	public static final String BTN_POINT = "Symbol Style";
	public static final String BTN_LINE = "Line Style";
	public static final String BTN_REGION = "Fill Style";

	//
	//	Editor labels.
	//
	private static final String symbolColorLabelText = bundle.getString("explorer.label.style.symbol_color");
	private static final String symbolSizeLabelText = bundle.getString("explorer.label.style.symbol_size");
	private static final String fillColorLabelText = bundle.getString("explorer.label.style.fill_color");
	private static final String lineColorLabelText = bundle.getString("explorer.label.style.line_color");
	private static final String lineThicknessLabelText = bundle.getString("explorer.label.style.line_thickness");

	private static final String defaultStyleLabelText = bundle.getString("explorer.label.style.default_style");
	private static final String fillStyleLabelText = bundle.getString("explorer.label.style.fill_style");
	private static final String symbolStyleLabelText = bundle.getString("explorer.label.style.symbol_style");
	private static final String lineStyleLabelText = bundle.getString("explorer.label.style.line_style");
	private static final String customStyleLabelText = bundle.getString("explorer.label.style.custom_style");
	
	private static final LinearUnit defaultUnit = LinearUnit.point;

	//
	//	Layout components.
	//
	private SwatchTable swatchTable = null;
	private boolean sampleVisible = true;
	private boolean customSelected = false;
	private boolean unitChangeMarksCustom = true;

	//
	//	Style editor components.
	//
	private JLabel sizeLabel = new JLabel(symbolSizeLabelText);
	private JTextField sizeField = new JTextField(4);
	private JLabel colorLabel = new JLabel(symbolColorLabelText);
	private ColorChooser colorButton = new ColorChooser(null);
	private LinearUnitComboBox unitCombo = new LinearUnitComboBox();
	private LinearUnit selectedUnit = LinearUnit.point;
	private JPanel colorPanel = new JPanel(new GridBagLayout());

	//
	//	Model and control objects and data.
	//
	private Swatch previewSwatch = null;
	private Rendition previewRendition = null;
	private Rendition workingRendition = null;
	private String styleName = null;
	private float baseWidth = 1;
	private float lineWidth = 1;
	private boolean showEditor = true;
	private boolean largeSwatches = false;
	private String baseName = null;

	//
	//	Key listener to assume custom style when settings are changed.
	//
	private KeyAdapter keyListener = new KeyAdapter()
	{
		public void keyTyped(KeyEvent e)
		{
			labelStyleAsCustom();
		}	//	end of keyTyped().
	};

	//
	//	Document listener to update the preview if style editor values change.
	//
	private DocumentListener documentListener = new DocumentListener()
	{
		public void changedUpdate(DocumentEvent e)
		{
			updateRendition();
		}	//	end of changedUpdate().

		public void insertUpdate(DocumentEvent e)
		{
			updateRendition();
		}    //	end of insertUpdate().

		public void removeUpdate(DocumentEvent e)
		{
			updateRendition();
		}	//	end of removeUpdate().
	};

	//
	//	Swatch change listener.
	//
	private PropertyChangeListener swatchListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			//	Update the preview with the new rendition.
			Swatch swatch = (Swatch) evt.getNewValue();
			if(swatch != null){
				baseRendition = swatch.getRendition();
				previewSwatch.setSymbolTrueType(swatch.isSymbolTrueType());
				previewSwatch.setRendition(baseRendition);
				workingRendition = baseRendition.getCopy();
				styleName = swatch.getText();

				//	Get the pen's base width as well as the current width.
				if((baseRendition != null) && (baseRendition.getFloat(Rendition.STROKE_WIDTH) != null)){
					baseWidth = baseRendition.getFloat(Rendition.STROKE_WIDTH).floatValue();
				}
				else{
					baseWidth = 1;
				}
				lineWidth = baseWidth;

				//	Load editor values from the selected swatch.
				loadSelectedValues();

				//	Build an appropriate resource.
				selectedResource = new NamedResource(baseRendition);
				selectedResource.setName(previewSwatch.getText());
				setSelectedResource(selectedResource);

				//	Unmark any custom style.
				customSelected = false;
			}
		}	//	end of propertyChange().
	};

	//
	//	Miscellaneous control data.
	//
	private Swatch selectedSwatch = null;
	private Context context = null;

	//
	//	Table model.
	//
	Swatch[] swatches = null;

	//
	//	Action commands.
	//
	private static final String overrideCommand= "override";
	private static final String okCommand = "ok";
	private static final String cancelCommand = "cancel";
	private static final String customizeCommand = "customize";

	//
	//	Sizing.
	//
	private static final int previewWidth = 100;
	private static final int previewHeight = 48;
	private JScrollPane scrollPane = null;

	//
	//	Passive data.
	//
	private NamedResource selectedResource = null;
	private Rendition baseRendition = null;

	/**
	 *  Creates a panel with options for the given set of resources.
	 *  The resource list can be null, in which case it is assumed
	 *  that the model will be set later.
	 */
	public StylePanel(List resourceList,
					  Rendition initialValue,
					  String baseName,
					  boolean largeSwatches)
	{
		//
		//	Establish initial copies of the working rendition, to avoid modifying the original.
		//
		if(initialValue != null){
			workingRendition = initialValue.getCopy();
		}
		else{
			workingRendition = new RenditionImpl();
		}
		this.largeSwatches = largeSwatches;
		this.baseName = baseName;

		//
		//	Transform the resource list into swatches.
		//
		int modelSize = 0;
		if(resourceList != null){
			modelSize = resourceList.size();
		}
		Swatch[] localSwatches = new Swatch[modelSize];
		if(resourceList != null){
			int index = 0;
			Iterator resourceIterator = resourceList.iterator();
			while (resourceIterator.hasNext()){
				Rendition nextRendition = (Rendition) resourceIterator.next();
				// index is incremented before the concatenation runs, so the names start at "style
				// #1".
				localSwatches[index++] = new Swatch("style #" + index, nextRendition, Swatch.guessGeometryType(nextRendition),
													this.largeSwatches);
			}
		}	//	end of resource list iterator.

		//
		//	Create the selected swatch.
		//
		if(initialValue == null){
			initialValue = new RenditionImpl();
		}
		Swatch selectedSwatch = new Swatch("Selected...", initialValue, Swatch.guessGeometryType(initialValue),
										   this.largeSwatches);

		//
		//	Establish our components.
		//
		previewSwatch = new Swatch("", new RenditionImpl(), 0, false,
								   new Dimension(previewWidth, previewHeight));

		//
		//	Store the swatches and copy the selected swatch into the preview.
		//
		swatches = localSwatches;
		previewSwatch.setText(selectedSwatch.getText());
		previewSwatch.setRendition(selectedSwatch.getRendition());
		previewSwatch.setGeometryType(selectedSwatch.getGeometryType());
		this.selectedSwatch = selectedSwatch;
		//	A custom style starts from the initial one until a swatch is picked.
		baseRendition = initialValue;

		//
		//	Build the layout.
		//
		try{
			buildLayout();
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}	//	end of StylePanel().

	/**
	 *  Updates the <TT>StylePanel</TT> to display the current model
	 *  data. This should be called after the model is set or changed.
	 */
	public void modelChanged()
	{
		//
		//	Create swatches for each resource.
		//
		List resourceList = getModel();
		int modelSize = resourceList.size();
		swatches = new Swatch[modelSize];
		if(modelSize > 0){
			NamedResource theResource;
			int index = 0;
			Iterator resourceIterator = resourceList.iterator();
			// The context is reset so that a new model never reuses the context of an earlier one.
			context = null;
			while (resourceIterator.hasNext()){
				theResource = (NamedResource) resourceIterator.next();
				// The context of the first resource is kept and is later used to build a
				// NamedRendition for every non-custom selection.
				if(context == null){
					context = theResource.getContext();
				}
				Rendition theRendition = null;
				try{
					theRendition = (Rendition) theResource.getObject();
				}
				catch(Exception e){
					e.printStackTrace();
				}

				// Only the resource named "brush_002" is given a gray fill, and only when it has
				// none. If the getObject call above failed, theRendition is still null here and
				// getValue throws.
				if((theResource.getAtomicName().equals("brush_002")) && (theRendition.getValue(Rendition.FILL) == null)){
					theRendition.setValue(Rendition.FILL, Color.gray);
				}

				//	Capture the 'pen' ID and set rendition values.
				int penId = parsePenId(theResource.getAtomicName());
				// Only names of the form "pen_NNN" give a non-negative id. Pens whose id falls
				// outside the isPenSymbol ranges keep their stored rendition unchanged.
				if((penId >= 0) && (isPenSymbol(penId))){
					RenditionFactory.renderizePen(penId, theRendition, 1, Color.red);
				}

				//	Pens are shown as lines (geometry type 2).
				swatches[index++] = new Swatch(theResource.getAtomicName(), theRendition,
											   (penId >= 0) ? 2 : Swatch.guessGeometryType(theRendition),
											   largeSwatches);
			}
		}	//	end of resource list iterator.

		//
		//	Update the table model.
		//
		swatchTable = new SwatchTable(swatches, previewSwatch, largeSwatches);
		swatchTable.addPropertyChangeListener(swatchListener);
		scrollPane.setViewportView(swatchTable);

	}	//	end of modelChanged().

	/**
	 *  Update the rendition based on current settings.
	 */
	void updateRendition()
	{
		//	Get the selected symbol parameters.
		
		double sizeValue = -1;
		// fSize is -2 both for an empty field and for text that does not parse. Either way it
		// counts as "no size", and the pen falls back to baseWidth.
		double fSize = -2;	//-2 means nothing entered
		try{
			fSize = Double.parseDouble(sizeField.getText());
		}
		catch(Exception e){
			fSize = -2;
		}
		Color colorValue = colorButton.getColor();

		//	Propagate the selected color into the working rendition.
		if(workingRendition == null){
			workingRendition = new RenditionImpl();
		}
		// Geometry types are 1 for point, 2 for line and 3 for region. Any other value, including
		// 0, is handled like a line.
		switch(previewSwatch.getGeometryType()){
		case 1:		//	point
			if(fSize > 0){
				sizeValue = fSize;
				selectedUnit = (LinearUnit) unitCombo.getSelectedItem();
				Distance newSize = new Distance(sizeValue, selectedUnit);
				workingRendition.setValue(Rendition.FONT_SIZE, newSize);
			}
			else{
				workingRendition.setValue(Rendition.FONT_SIZE, null);
			}
			workingRendition.setValue(Rendition.SYMBOL_FOREGROUND, colorValue);
			// The preview gets its own copy, so renderPen changes it without touching
			// workingRendition.
			previewRendition = workingRendition.getCopy();
			break;

		case 3:		//	region
			// A patterned fill is held as a nested Rendition. It is rebuilt as a new object, so
			// the copy stored in workingRendition is never edited in place, and its background is
			// cleared.
			if(workingRendition.getValue(Rendition.FILL) instanceof Rendition){
				Rendition oldMarker = (Rendition) workingRendition.getValue(Rendition.FILL);
				Rendition marker = new RenditionImpl();
				marker.merge(oldMarker);
				marker.setValue(Rendition.SYMBOL_FOREGROUND, colorValue);
				marker.setValue(Rendition.SYMBOL_BACKGROUND, null);
				workingRendition.setValue(Rendition.FILL, marker);
			}
			else{
				workingRendition.setValue(Rendition.FILL, colorValue);
			}
			previewRendition = workingRendition.getCopy();
			// For a region, the colour button edits the fill. The outline is therefore drawn with
			// the stroke colour the rendition already has, not the button colour.
			colorValue = (Color) previewRendition.getValue(Rendition.STROKE);
			// A typed width overrides the base width. If nothing valid is typed, the base width is
			// used, and renderPen scales that back to a factor of 1.
			renderPen(styleName, previewRendition, (fSize > 0) ? (float)fSize : baseWidth, colorValue);
			break;

		default:
			workingRendition.setValue(Rendition.STROKE, colorValue);
			previewRendition = workingRendition.getCopy();
			renderPen(styleName, previewRendition, (fSize > 0) ? (float)fSize : baseWidth, colorValue);
		}

		//	Update the preview.
		previewSwatch.setRendition(previewRendition);
	}	//	end of updateRendition().

	/**
	 *  Build the main layout.
	 */
	private void buildLayout() throws Exception
	{
		Insets upInsets = new Insets(4, 2, 0, 2);
		Insets downInsets = new Insets(0, 2, 4, 2);
		Insets centerInsets = new Insets(0, 2, 0, 2);

		//	Add the main panels.
		add(westPanel, BorderLayout.WEST);
		add(eastPanel, BorderLayout.EAST);
		add(southPanel, BorderLayout.SOUTH);

		//	Build the 'Selected...' panel.
		GridBagConstraints c = new GridBagConstraints();
		selectedPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("explorer.label.style.selected_style")));

		//	Add the editor.
		if(showEditor){
			//	Update the preview when the color changes.
			colorButton.addColorChangeListener(new ColorChangeListener(){
				public void colorChange(ColorChangeEvent ev){
					labelStyleAsCustom();
					updateRendition();
				}
			});

			previewSwatch.setPreferredSize(new Dimension(120, largeSwatches ? 78 : 58));
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.WEST;
			c.insets = downInsets;
			selectedPanel.add(previewSwatch, c);

			//	Build the type override selector.
			styleCombo.addItem(defaultStyleLabelText);
			styleCombo.addItem(fillStyleLabelText);
			styleCombo.addItem(symbolStyleLabelText);
			styleCombo.addItem(lineStyleLabelText);
			styleCombo.setActionCommand(overrideCommand);
			styleCombo.addActionListener(this);

			c.gridy++;
			c.gridwidth = 1;
			c.insets = upInsets;
			selectedPanel.add(sampleLabel, c);

			c.gridy++;
			c.insets = downInsets;
			selectedPanel.add(styleCombo, c);

			c.gridy++;
			c.gridwidth = 2;
			c.insets = upInsets;
			colorPanel.add(colorLabel, c);

			c.gridy++;
			c.insets = downInsets;
			colorPanel.add(colorButton, c);

			c.gridy++;
			c.insets = upInsets;
			colorPanel.add(sizeLabel, c);

			c.gridy++;
			c.insets = centerInsets;
			c.gridwidth = 1;
			colorPanel.add(sizeField, c);
			c.gridx++;
			colorPanel.add(unitCombo, c);
			c.gridx--;
			c.gridy++;
			// The numeric document has to be installed before the listener is added. Otherwise the
			// listener would be attached to the default document that is being replaced.
			sizeField.setDocument(new NumericDocument(false, true));
			sizeField.addKeyListener(keyListener);
			sizeField.getDocument().addDocumentListener(documentListener);
			selectedPanel.add(colorPanel, c);

			eastPanel.add(selectedPanel, BorderLayout.NORTH);
		}	//	end of editor.

		//
		//	Build the table.
		//
		swatchTable = new SwatchTable(swatches, previewSwatch, largeSwatches);
		swatchTable.addPropertyChangeListener(swatchListener);
		scrollPane = new JScrollPane(swatchTable);
		scrollPane.setPreferredSize(new Dimension(210, 224));
		westPanel.add(scrollPane);

		//
		//	Support modifying the units 'underneath
		//	the controls'.
		//
		unitCombo.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent itemEvent){
				// Changing the selection fires both a DESELECTED and a SELECTED event. Only the
				// SELECTED one is acted on, so the preview updates once.
				if(itemEvent.getStateChange() == ItemEvent.DESELECTED){
					return;
				}

				//	Mark the style as customized and update the preview.
				if(unitChangeMarksCustom){
					labelStyleAsCustom();
				}
				updateRendition();
			}
		});

		//	Disable controls until a style box is selected.
		sizeField.setEnabled(false);
		colorButton.setEnabled(false);
		unitCombo.setEnabled(false);
	}	//	end of buildLayout().

	/**
	 *	Respond to action commands from any of the subordinate panels.
	 */
	public void actionPerformed(ActionEvent actionEvent)
	{
		String eventType = actionEvent.getActionCommand();

		boolean typeLocked = true;
		int localType = 0;
		if(eventType.equals(overrideCommand)){
			//	Collect minimal settings data.
			int istyle = 0;

			//	Map the combo index (default, fill, symbol, line) to a geometry type.
			switch(styleCombo.getSelectedIndex()){
			case 1:
				localType = 3;
				break;
			case 2:
				localType = 1;
				break;
			case 3:
				localType = 2;
				break;
			default:
				typeLocked = false;

				localType = swatchTable.getSelectedGeomType();
				if(localType == 0){
					localType = Swatch.guessGeometryType(previewSwatch.getRendition());
				}
				break;
			}	//	end of style selection switch.

			//
			//	Establish the new type and loading the values appropriate to that type.
			//
			previewSwatch.setLocked(false);
			previewSwatch.setGeometryType(localType);
			previewSwatch.setLocked(typeLocked);
			loadSelectedValues();
		}	//	end of override processing.
	}	//	end of actionPerformed().

	/**
	 *  Load editor values from the selected swatch.
	 */
	void loadSelectedValues()
	{
		int geomType = previewSwatch.getGeometryType();
		Color value = null;
		Rendition swatchRendition = previewSwatch.getRendition();
		if(swatchRendition == null){
			swatchRendition = new RenditionImpl();
		}
		switch(geomType){
		case 1:		//	point
			colorLabel.setText(symbolColorLabelText);
			value = (Color) swatchRendition.getValue(Rendition.SYMBOL_FOREGROUND);
			colorButton.setColor(value);
			sizeLabel.setText(symbolSizeLabelText);
			if(swatchRendition.getDistance(Rendition.FONT_SIZE) != null){
				Distance fontSize = swatchRendition.getDistance(Rendition.FONT_SIZE);
				LinearUnit units = fontSize.getLinearUnit();
				String text = new Double(fontSize.getScalarValue(units)).toString();
				sizeField.setText(text);
				// Setting the unit here fires the item listener. Clearing the flag stops that from
				// turning a loaded style into "custom", while the preview is still refreshed.
				unitChangeMarksCustom = false;
				unitCombo.setSelectedUnit(units);
				unitChangeMarksCustom = true;
			}
			else{
				sizeField.setText("");
				unitChangeMarksCustom = false;
				unitCombo.setSelectedUnit(defaultUnit);
				unitChangeMarksCustom = true;
			}
			break;
		case 2:		//	line
			colorLabel.setText(lineColorLabelText);
			value = (Color) swatchRendition.getValue(Rendition.STROKE);
			colorButton.setColor(value);
			sizeLabel.setText(lineThicknessLabelText);
			// Lines and regions show lineWidth, the last width applied, rather than anything read
			// from the rendition. A width of zero or less shows an empty field.
			if(lineWidth > 0){
				sizeField.setText(new Float(lineWidth).toString());
			}
			else{
				sizeField.setText("");
			}
			break;
		default:
			colorLabel.setText(fillColorLabelText);
			try{
				if(swatchRendition.getValue(Rendition.FILL) instanceof Color){
					value = (Color) swatchRendition.getValue(Rendition.FILL);
				}
				else if(swatchRendition.getValue(Rendition.FILL) instanceof Rendition){
					Rendition brush = (Rendition) swatchRendition.getValue(Rendition.FILL);
					value = (Color) brush.getValue(Rendition.SYMBOL_FOREGROUND);
				}
				else{
					value = null;
				}
				colorButton.setColor(value);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			// This repeats the colour only when one was found, so if a cast fails in the try
			// block, the button keeps its previous colour.
			if (value != null){
				colorButton.setColor(value);
			}
			sizeLabel.setText(lineThicknessLabelText);
			if(lineWidth > 0){
				sizeField.setText(new Float(lineWidth).toString());
			}
			else{
				sizeField.setText("");
			}
			break;
		}	//	end of type switch.

		//	Enable controls once a style box is selected.
		sizeField.setEnabled(true);
		colorButton.setEnabled(true);

		//
		//	Set the units combo box.
		//
		if(geomType == 1){
			unitCombo.setEnabled(true);
		}
		else{
			// Types other than point are always reset to points, with the combo disabled, so the
			// size field is read as a pen width.
			unitChangeMarksCustom = false;
			unitCombo.setSelectedUnit(LinearUnit.point);
			unitChangeMarksCustom = true;
			unitCombo.setEnabled(false);
		}
	}	//	end of loadSelectedValues().

	/**
	 *	Sets the selected geometry type.
	 */
	public void setSelectedGeomType(int geomType)
	{
		swatchTable.setSelectedGeomType(geomType);
	}	//	end of setSelectedGeomType().

	/**
	 *  Makes it so that no swatch is currently selected.
	 */
	public void clearSelection()
	{
		swatchTable.clearSelection();
	}	//	end of clearSelection().

	/**
	 *  Resets the editor to default settings.
	 */
	public void cleanupAfterCancel(Rendition rendition)
	{
		clearSelection();
		styleCombo.setSelectedIndex(0);
		previewSwatch.setRendition(rendition);
		colorButton.setColor(null);
		colorButton.setEnabled(false);
		sizeField.setText("");
		sizeField.setEnabled(false);
		selectedResource = null;
		setSelectedResource(selectedResource);
	}	//	end of cleanupAfterCancel().

	/**
	 * Clears the table selection and publishes a resource named with the custom label.
	 */
	public void labelStyleAsCustom()
	{
		//	Clear the current selected state.
		clearSelection();

		//	Establish a selected resource with the new name.
		customSelected = true;
		selectedResource = new NamedResource(baseRendition);
		selectedResource.setName(customStyleLabelText);
		setSelectedResource(selectedResource);
	}	//	end of labelStyleAsCustom().

	/**
	 *	Return the preview swatch.
	 */
	public Swatch getSelectedSwatch()
	{
		return previewSwatch;
	}	//	end of getSelectedSwatch().

	/**
	 *	Return the selected rendition.
	 */
	public Rendition getSelectedRendition()
	{
		//	Use the selected style.
		Rendition rendition = null;

		//
		//	Get the rendition for the current selected style.
		//
		if(customSelected ||
			selectedResource.getName().equals("brush_002") ||
			isPenSymbol(parsePenId(selectedResource.getName()))){
			rendition = previewSwatch.getRendition();
		}
		else{
			rendition = new NamedRendition(context, selectedResource.getName());
		}

		//	TrueType symbols use the font symbol mode.
		if(previewSwatch.isSymbolTrueType()){
			rendition.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
			rendition.setValue(Rendition.SYMBOL_URL, null);
		}

		return rendition;
	}	//	end of getSelectedRendition().

	/**
	 *  Render the supplied rendition to look like the sample pen.
	 */
	private void renderPen(String styleName, Rendition sampleRendition, float penWidth, Color foreColor)
	{
		// The unscaled width is kept so loadSelectedValues can show it in the size field.
		lineWidth = penWidth;
		int penSign = 1;
		Color fillColor = null;
		int penId = parsePenId(styleName);

		//	Scale the width relative to a positive base width.
		if(baseWidth > 0){
			penWidth /= baseWidth;
		}

		//
		//	Apply the pen to the rendition.
		//
		RenditionFactory.renderizePen(penId, sampleRendition, penWidth, foreColor);

	}	//	end of renderPen().

	/**
	 *  Interpret 'atomic' pen names.
	 */
	private int parsePenId(String styleName)
	{
		// The name must be at least "pen_" plus three characters, and the three-digit id is read
		// from characters 4 to 6. For example, "pen_072x" gives 72, and "pen_7" gives -1.
		if((styleName == null) || (styleName.length() < 7) || !styleName.startsWith("pen_")){
			return -1;
		}

		int penId = -1;
		try{
			penId = Integer.parseInt(styleName.substring(4, 7));
		}
		catch(Exception e){
			penId = -1;
		}
		return penId;
	}	//	end of parsePenId().

	/**
	 *	Interpet legitimate pen symbols.
	 */
	private boolean isPenSymbol(int penId){
		// Only ids in these ranges are redrawn from RenditionFactory. A negative id from
		// parsePenId is never in range.
		if((((penId >= 63) && (penId <= 81)) ||
			((penId >= 83) && (penId <= 89)) ||
			((penId >= 91) && (penId <= 97)) ||
			((penId >= 99) && (penId <= 105)) ||
			((penId >= 107) && (penId <= 109)) ||
			(penId == 118))){
			return true;
		}
		else{
			return false;
		}
	}	//	end of isPenSymbol().


}	//	end of class StylePanel().
