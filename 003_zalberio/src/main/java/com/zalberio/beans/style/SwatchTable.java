package com.zalberio.beans.style;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *  Swatch table implementation.
 */
public class SwatchTable extends JTable
{
	//
	//  Static table definitions.
	//
	static int columnCount = 4;

/**
 *  Construct a default <TT>SwatchTable</TT>.
 */
	public SwatchTable()
	{
		this(null, null, false);

	}	//	end of SwatchTable().

	/**
	 *  Construct a <TT>SwatchTable</TT> from a static list of
	 *  <TT>Swatch</TT> instances and a preview swatch.
	 *
	 *  @param  swatches    The swatches.
	 *  @param  previewSwatch The preview swatch.
	 */
	public SwatchTable(Swatch[] swatches,
					   Swatch previewSwatch,
					   boolean largeSwatches)
	{
		super();
		//
		//	Establish the initial sizing and model.
		//
		setPreferredScrollableViewportSize(new Dimension(214, 224));
		this.swatches = swatches;
		selectedSwatch = previewSwatch;
		blankSwatch = new Swatch("", null, 0, largeSwatches);
		buildModel();

		//
		//	Establish the change support object.
		//
		changeSupport = new PropertyChangeSupport(this);

		//	Establish selection parameters.
		setColumnSelectionAllowed(false);
		setRowSelectionAllowed(false);

		//
		//	Make the cells look like their contents.
		//
		setRowHeight(largeSwatches ? 52 : smallRowHeight);
		// With no header, the grid shows only swatches.
		setTableHeader(null);
		setIntercellSpacing(new Dimension(2, 2));
		setCellSelectionEnabled(true);		//	Be sure individual cells can be selected.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		//
		//	Install our renderer.
		//
		DefaultTableCellRenderer swatchRenderer = new DefaultTableCellRenderer(){
			public void setValue(Object value)
			{
				// The first branch is empty, so null and non-Swatch values are ignored silently. A
				// Swatch value only prints a message.
				if((value == null) || !(value instanceof Swatch)){
				}
				else{
					System.out.println("Error; edits not allowed.");
				}
			}	//	end of setValue().

			public Component getTableCellRendererComponent(JTable table, 
				Object newValue, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Swatch swatch = null;
				Component last = null;

				//	Get the appropriate list element.
				int index = column + row * columnCount;
				// The renderer returns the table's own swatch for the cell index and ignores the
				// incoming value object, except for reading its rendition and selection.
				if((SwatchTable.this.swatches != null) && (index < SwatchTable.this.swatches.length)){
					swatch = SwatchTable.this.swatches[index];
				}
				else{
					swatch = blankSwatch;
				}

				//	Update the new swatch if it represents a valid resource rather than an empty table cell.
				Swatch value = (Swatch) newValue;
				// The blank swatch has no rendition, so empty cells never show as selected and
				// never fire a selection.
				if(value.getRendition() != null){
					//	Show whether the cell is selected or not.
					swatch.showSelected(isSelected);
				}

				//	If the cell was selected, notify any interested parties.
				if(isSelected && (value.getRendition() != null)){
					//	Set the current value of the renderer.
					selectedSwatch.setText(value.getText());
					selectedGeomType = value.getGeometryType();
					selectedSwatch.setGeometryType(value.getGeometryType());

					//	Notify.
					changeSupport.firePropertyChange("Selected", null, value);
				}

				return swatch;
			}	//	end of getTableCellRendererComponent().
	    };	//	end of anonymous DefaultTableCellRenderer subclass.

		setDefaultRenderer(Swatch.class, swatchRenderer);

	}	//	end of SwatchTable() constructor.

	/**
	 *  Define the table model.
	 */
	private void buildModel()
	{
		setModel(new AbstractTableModel(){
		public int getColumnCount()
		{
			return columnCount;
		}

		public int getRowCount()
		{
			// This rounds up so a partly filled last row is still shown. For example, 9 swatches
			// in 4 columns give 3 rows. A null swatch list gives no rows.
			if(swatches == null){
				return 0;
			}
			int rowCount = swatches.length / columnCount;
			if(swatches.length > rowCount * columnCount){
				rowCount++;
			}
			return rowCount;
		}

		public Class getColumnClass(int columnIndex)
		{ 
			return Swatch.class;
		}

		public Object getValueAt(int r, int c)
		{
			Object value = null;
			// Cells are filled row by row, so row 2, column 1 maps to index 9. Cells past the end
			// show the blank swatch.
			int index = c + r * columnCount;
			if((swatches != null) && (index < swatches.length)){
				value = swatches[index];
			}
			else{
				value = blankSwatch;
			}
			return value;
		}

	});
	}	//	end of buildModel().

	/**
	 *  Get the current selected swatch.
	 */
	public Swatch getSelectedSwatch()
	{
		return selectedSwatch;
	}	//	end of getSelectedSwatch().

	/**
	 * Get the selected geometry type.
	 */
	public int getSelectedGeomType()
	{
		return selectedGeomType;
	}	//	end of getSelectedGeomType().

	/**
	 *  Set the selected geometry type.
	 */
	public void setSelectedGeomType(int selectedType)
	{
		selectedGeomType = selectedType;
	}	//	end of setSelectedGeomType().

	/**
	 *  Adds a <TT>PropertyChangeListener</TT> to the listener
	 *  list.
	 *
	 *  @param  listener    A <TT>PropertyChangeListener</TT>
	 *                      object.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		//	JTable's constructor adds its look and feel's listeners before changeSupport is set.
		if(changeSupport == null){
			super.addPropertyChangeListener(listener);
			return;
		}
		changeSupport.addPropertyChangeListener(listener);
	}	//	end of addPropertyChangeListener().

	/**
	 *  Removes a <TT>PropertyChangeListener</TT> from the
	 *  listener list.
	 *
	 *  @param  listener    The <TT>PropertyChangeListener</TT> to
	 *                      be removed.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		changeSupport.removePropertyChangeListener(listener);
	}	//	end of removePropertyChangeListener().

	//
	//	Table data.
	//
	private Swatch[] swatches = null;
	private Swatch selectedSwatch = null;
	private int selectedGeomType = 0;
	private Swatch blankSwatch = null;
	private int selectedRow = -1;
	private int selectedColumn = -1;
	private boolean selectionLocked = false;
	private PropertyChangeSupport changeSupport = null;

	private static final int smallRowHeight = 35;


}	//	end of class SwatchTable().
