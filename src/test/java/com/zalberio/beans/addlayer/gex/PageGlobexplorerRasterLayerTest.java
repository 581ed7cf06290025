package com.zalberio.beans.addlayer.gex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.beans.addlayer.AddLayerWizard;
import com.zalberio.beans.addlayer.PageDataAccess;
import com.zalberio.beans.addlayer.WizardDriver;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderDataProviderHelper;
import com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.MapJ;

import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The image builder source of the Add Layer wizard: its page takes the service's addresses and
 * ids and gives the wizard the helpers of an image builder raster layer, read locally.
 */
public class PageGlobexplorerRasterLayerTest {

    private AddLayerWizard wizard;

    @After
    public void close() {
        if (wizard != null) {
            wizard.dispose();
        }
    }

    /**
     * Opens the wizard for a map in the given coordinate system, as the layer control does, and
     * fills the page, with the given SRS name unless it is null, and the data access page.
     */
    private List<String> run(CoordSys mapCoordSys, String srsName) throws Exception {
        wizard = WizardDriver.open();
        // Set before the pages are shown, as the layer control does. Null means no map system.
        wizard.setPreferedCoordSys(mapCoordSys);
        return WizardDriver.run(wizard, "Image builder", page -> {
            if (page instanceof PageGlobexplorerRasterLayer) {
                WizardDriver.field(page, "imageUrl").setText("http://127.0.0.1:8080/image");
                WizardDriver.field(page, "metadataUrl").setText("http://127.0.0.1:8080/meta");
                WizardDriver.field(page, "clientId").setText("client");
                WizardDriver.field(page, "appId").setText("app");
                // A blank user id is expected to come back as null.
                WizardDriver.field(page, "userId").setText(" ");
                // Surrounding spaces are expected to be trimmed and the rest read as the number 7.
                WizardDriver.field(page, "layerStack").setText(" 7 ");
                // When null, the SRS field keeps whatever the page filled in from the map.
                if (srsName != null) {
                    WizardDriver.field(page, "srsName").setText(srsName);
                }
                // Expected back trimmed, as "imagery".
                WizardDriver.field(page, "tableName").setText(" imagery ");
            } else if (page instanceof PageDataAccess) {
                for (JTextField f : WizardDriver.all(page, JTextField.class)) {
                    // Every data-access field except the URL gets "Imagery", the layer name
                    // checked below.
                    if (!"url".equals(f.getName())) {
                        f.setText("Imagery");
                    }
                }
            }
        });
    }

    @Test(timeout = 120000)
    public void buildsTheHelpersOfAnImageBuilderLayer() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // With no map system, the SRS comes only from the field.
        List<String> warnings = run(null, "EPSG:4326");
        assertEquals("[]", warnings.toString());
        assertTrue(wizard.isFinished());
        assertTrue(wizard.isRasterReference());
        assertEquals("Imagery", wizard.getLayerName());

        ImageBuilderDataProviderHelper dph = (ImageBuilderDataProviderHelper) wizard.getDataProviderHelper();
        assertEquals("http://127.0.0.1:8080/image", dph.getImageUrl().toString());
        assertEquals("http://127.0.0.1:8080/meta", dph.getMetadataUrl().toString());
        assertEquals(LocalDataProviderRef.class, wizard.getDataProviderRef().getClass());
        // The reference must hold the same helper the wizard returns.
        assertEquals(dph, wizard.getDataProviderRef().getDataProviderHelper());

        ImageBuilderTableDescHelper tdh = (ImageBuilderTableDescHelper) wizard.getTableDescHelper();
        assertEquals("imagery", tdh.getTableName());
        assertEquals("client", tdh.getClientId());
        assertEquals("app", tdh.getAppId());
        assertNull(tdh.getUserId());
        assertEquals(7, tdh.getLayerStack());
        assertEquals("EPSG:4326", tdh.getCoordSys().getSrsName());
    }

    /** The SRS field starts with the name of the map's system, which the page accepts. */
    @Test(timeout = 120000)
    public void takesTheSrsOfTheMapsCoordSys() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // No SRS is typed, so the page must accept the name it filled in from the map's display
        // system.
        assertEquals("[]", run(new MapJ().getDisplayCoordSys(), null).toString());
        assertEquals("EPSG:4326", ((ImageBuilderTableDescHelper) wizard.getTableDescHelper()).getCoordSys().getSrsName());
    }
}
