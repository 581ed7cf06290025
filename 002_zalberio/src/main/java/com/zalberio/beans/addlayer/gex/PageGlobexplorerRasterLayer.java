/*
 * A wizard page that collects the settings for a remote raster layer: an image URL, a metadata
 * URL, client, app and user ids, a layer stack number, a coordinate system name and a table name.
 * The constructor lays these out as three titled row panels in the north, center and south of a
 * BorderLayout. finishInitializing sets the wizard's buttons and pre-fills the coordinate system
 * from the wizard's preferred one. validatePage checks and parses every field, warns on the first
 * problem, and on success gives the wizard a data provider helper and a table description helper.
 * setControlsFromLayer does the reverse, filling the fields from an existing layer's helpers.
 */
package com.zalberio.beans.addlayer.gex;

import com.zalberio.beans.addlayer.AddLayerPage;
import com.zalberio.beans.addlayer.AddLayerWizard;
import com.zalberio.beans.util.SameHeightRowPanel;
import com.zalberio.beans.util.WeakJPasswordField;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderDataProviderHelper;
import com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.util.ControlsUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Controls for adding a GlobeXplorer VIS server layer to a map.
 */
public final class PageGlobexplorerRasterLayer extends AddLayerPage
{
    /**
     * Supplies every label, border title and warning text on this page; the keys passed to
     * showWarning and showServerWarning are looked up here.
     */
    private static final ResourceBundle m_rb = ResourceBundle.getBundle("com.zalberio.beans.addlayer.GlobexplorerAddLayerWizardStrings");
    
    private static final Font LABEL_FONT = ControlsUtil.getFont(Font.PLAIN);
    
    /**
     * The client id is typed into a password field so it is masked on screen; validatePage reads
     * it with getPassword, not getText.
     */
    private WeakJPasswordField m_clientId;
    
    private JTextField m_appId;
    
    private JTextField m_userId;
    
    private JTextField m_layerStack;
    
    private JTextField m_tableName;
    
    private JTextField m_imageUrl;
    
    private JTextField m_metadataUrl;
    
    /**
     * Holds the coordinate system as "codespace:code", for example "EPSG:" followed by a code;
     * validatePage splits it on the colon.
     */
    private JTextField m_coordsysField;

    /**
     * Creates a new instance of this page with the controls already laid out.
     */
    public PageGlobexplorerRasterLayer()
    {
        // The layout must be set before the init methods run, because they add their panels under
        // the NORTH, CENTER and SOUTH constraints.
        setLayout(new BorderLayout());
        
        initNorthPanel();
        initCenterPanel();
        initSouthPanel();
    }
    
    /**
     * <p>Controls the imageUrl and metadataUrl.</p>
     */
    private void initNorthPanel()
    {
        int cols = 40;
        m_imageUrl = new JTextField(cols);
        m_imageUrl.setName("imageUrl");
        
        m_metadataUrl = new JTextField(cols);
        m_metadataUrl.setName("metadataUrl");
        
        SameHeightRowPanel panel = new SameHeightRowPanel(2, 2, 2, 5);
        panel.setBorder(BorderFactory.createTitledBorder(m_rb.getString("GlobeXplorer_Urls")));
        panel.addRow(new JComponent[]{createLabel(m_rb.getString("ImageUrl_Label")), m_imageUrl});
        panel.addRow(new JComponent[]{createLabel(m_rb.getString("MetadataUrl_Label")), m_metadataUrl});
        
        add(panel, BorderLayout.NORTH);
    }
    
    /**
     * <p>Edit controls for the clientId, appId, userId, layerStack and coordsys.</p>
     */
    private void initCenterPanel()
    {
        int cols = 20;
        m_clientId = new WeakJPasswordField(cols);
        m_clientId.setName("clientId");
        
        m_appId = new JTextField(cols);
        m_appId.setName("appId");
        
        m_userId = new JTextField(cols);
        m_userId.setName("userId");
        
        m_layerStack = new JTextField(cols);
        m_layerStack.setName("layerStack");
        
        m_coordsysField = new JTextField(cols);
        m_coordsysField.setName("srsName");
        
        SameHeightRowPanel panel = new SameHeightRowPanel(2, 5, 2, 5);
        panel.setBorder(BorderFactory.createTitledBorder(m_rb.getString("GlobeXplorer_Service_Info")));
        panel.addRow(new JComponent[]{createLabel(m_rb.getString("ClientID_Label")), m_clientId});
        panel.addRow(new JComponent[]{createLabel(m_rb.getString("AppID_Label")), m_appId});
        panel.addRow(new JComponent[]{createLabel(m_rb.getString("UserID_Label")), m_userId});
        panel.addRow(new JComponent[]{createLabel(m_rb.getString("LayerStack_Label")), m_layerStack});
        panel.addRow(new JComponent[]{createLabel(m_rb.getString("SRS_Name_Label")), m_coordsysField});
        
        add(panel, BorderLayout.CENTER);
    }
    
    /**
     * <p>Controls the table name.</p>
     */
    private void initSouthPanel()
    {
        m_tableName = new JTextField(20);
        m_tableName.setName("tableName");
        
        SameHeightRowPanel panel = new SameHeightRowPanel(2, 1, 2, 5);
        panel.setBorder(BorderFactory.createTitledBorder(m_rb.getString("TableName_Title")));
        panel.addRow(new JComponent[]{createLabel(m_rb.getString("TableName_Label")), m_tableName});
        
        add(panel, BorderLayout.SOUTH);
    }
    
    /**
     * <p>Enables the next and finish buttons, and initializes the coordsys.</p>
     */
    public void finishInitializing(AddLayerWizard wizard)
    {
        // Next is enabled and Finish is disabled, so this page cannot end the wizard directly.
        wizard.enableNextButton(true);
        wizard.enableFinishButton(false);
        
        // With no preferred coordinate system the field keeps its text, which is empty on a new
        // page, so validation fails until the user types one.
        CoordSys mapCoordSys = wizard.getPreferedCoordSys();
        if (mapCoordSys != null)
        {
            m_coordsysField.setText(mapCoordSys.getSrsName());
        }
    }

    /**
     * <p>Validates this page, warns the user, if there are any
     * problems and generates the data provider and table description
     * helper for the requested layer.</p>
     */
    public boolean validatePage(AddLayerWizard wizard)
    {
        // ensure all required information has been provided
        
        // check the urls.
        boolean valid = isTextFieldValid(m_imageUrl);
        // Once a check fails, the ternaries skip the remaining checks and valid stays false; the
        // user id field is not checked at all, which is why it may be left blank.
        valid = valid ? isTextFieldValid(m_metadataUrl) : valid;
        
        // check the ids
        valid = valid ? isTextFieldValid(m_metadataUrl) : valid;
        valid = valid ? isTextFieldValid(m_clientId) : valid;
        valid = valid ? isTextFieldValid(m_appId) : valid;
        valid = valid ? isTextFieldValid(m_layerStack) : valid;
        valid = valid ? isTextFieldValid(m_tableName) : valid;
        valid = valid ? isTextFieldValid(m_coordsysField) : valid;
        
        // A single warning covers any blank required field, without saying which one.
        if (!valid)
        {
            showServerWarning("Gex_Only_UserId_Is_Not_Required");
            return false;
        }
        
        // The text must split into exactly two parts. "EPSG:4326" gives ["EPSG", "4326"], and the
        // part after the colon is passed first and the part before it second. "4326" gives one
        // part and "a:b:c" gives three, so both are rejected; "EPSG:" also gives one part, because
        // split drops trailing empty strings.
        String[] splitedFields = m_coordsysField.getText().split(":");
        CoordSys coordsys = null;
        boolean invalid = false;
        if (splitedFields.length == 2)
        {
            coordsys = CoordSysFactory.createCoordSys(splitedFields[1], splitedFields[0]);
            if (coordsys == null)
            {
                // the coordsys represented by the id
                // and sourceId is not supported!
                invalid = true;
            }
        }
        else
        {
            // the coordsys string is ill-formed.
            invalid = true;
        }
        
        // This warning covers both a malformed string and a pair the factory could not turn into a
        // coordinate system.
        if (invalid) 
        {
            // show warning.
            showServerWarning("Gex_Need_Valid_SRS");
            return false;
        }
        
        // ensure they have formed valid URLs
        
        URL imageUrl = null;
        // The URL constructor checks only the syntax and protocol; the server is not contacted
        // here.
        try
        {
            imageUrl = new URL(m_imageUrl.getText());
        }
        catch (MalformedURLException e)
        {
            // show warning
            showWarning("ImageUrl_Label", "URL_Is_Invalid");
            return false;
        }
        
        URL metadataUrl = null;
        try
        {
            metadataUrl = new URL(m_metadataUrl.getText());
        }
        catch (MalformedURLException e)
        {
            // Unlike showServerWarning, this call appends the detail text to the label text to
            // form the message.
            showWarning("MetadataUrl_Label", "URL_Is_Invalid");
            return false;
        }
        
        // The text is trimmed, so " 3 " parses as 3. Anything else, including a number outside the
        // int range, lands in the catch and shows a warning.
        int layerStack = -1;
        try
        {
            layerStack = Integer.parseInt(m_layerStack.getText().trim());
        }
        catch (Exception e)
        {
            showServerWarning("Gex_LayerStack_Must_Be_Integer");
            return false;
        }
        
        String tempUserId = m_userId.getText().trim();
        // A blank user id becomes null, so the data provider leaves the uid parameter out of its
        // requests.
        String userId = tempUserId.length() == 0 ? null : tempUserId;
        
        // construct the helpers and return them.
        ImageBuilderTableDescHelper tdh = new ImageBuilderTableDescHelper(m_tableName.getText().trim(),
                                                          new String(m_clientId.getPassword()),
                                                          m_appId.getText().trim(),
                                                         userId,
                                                         layerStack,
                                                         coordsys);
        // Both URLs are non-null here, because the parse steps above returned early on failure.
        ImageBuilderDataProviderHelper dph = new ImageBuilderDataProviderHelper(imageUrl, metadataUrl);
        wizard.setDataProviderHelper(dph);
        wizard.setTableDescHelper(tdh);
        wizard.setRasterReference(true);
        wizard.setLayerNameRequired(true);
        
        return true;
    }

    /**
     * Fills the fields from a layer made with these helper types; the casts throw
     * ClassCastException for any other layer. The layer stack is written back as decimal text and
     * the coordinate system as its SRS name, so validatePage can parse them again. A null user id
     * clears the user id field, because JTextComponent.setText treats null as empty.
     */
    public void setControlsFromLayer(DataLayer dl)
    {
        ImageBuilderDataProviderHelper dph = (ImageBuilderDataProviderHelper) dl.getDataProviderRef().getDataProviderHelper();
        ImageBuilderTableDescHelper tdh = (ImageBuilderTableDescHelper) dl.getTableDescHelper();
        
        m_imageUrl.setText(dph.getImageUrl().toString());
        m_metadataUrl.setText(dph.getMetadataUrl().toString());
        
        m_clientId.setText(tdh.getClientId());
        m_appId.setText(tdh.getAppId());
        m_userId.setText(tdh.getUserId());
        m_layerStack.setText(String.valueOf(tdh.getLayerStack()));
        m_tableName.setText(tdh.getTableName());
        m_coordsysField.setText(tdh.getCoordSys().getSrsName());
    }
    
    /**
     * <p>Creates a JLabel that uses the correct display font.</p>
     */
    private JLabel createLabel(String text)
    {
        JLabel label = new JLabel(text);
        label.setFont(LABEL_FONT);
        return label;
    }

    /**
     * Null, empty and whitespace-only text all count as missing.
     */
    private boolean isTextFieldValid(JTextField f)
    {
        return ((f.getText() != null) && (f.getText().trim().length() != 0) );
    }
    
    private void showServerWarning(String key)
    {
        showWarning(key, null);
    }

    /**
     * With a null detailKey only the main text is shown; otherwise the two looked-up texts are
     * joined with no separator. The dialog is modal and centered on this page.
     */
    private void showWarning(String mainKey, String detailKey)
    {
        String message = m_rb.getString(mainKey);
        String title = "Example Maps";
        JOptionPane.showMessageDialog(this, 
                                      detailKey == null ? message : message + m_rb.getString(detailKey), 
                                      title,
                                      JOptionPane.WARNING_MESSAGE
                                      );
    }
}
