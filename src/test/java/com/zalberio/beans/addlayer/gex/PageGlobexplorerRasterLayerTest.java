package com.zalberio.beans.addlayer.gex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.beans.addlayer.AddLayerWizard;
import com.zalberio.beans.addlayer.PageDataAccess;
import com.zalberio.beans.addlayer.WizardDriver;
import com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderDataProviderHelper;
import com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;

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

    @Test(timeout = 120000)
    public void buildsTheHelpersOfAnImageBuilderLayer() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        wizard = WizardDriver.open();
        List<String> warnings = WizardDriver.run(wizard, "Image builder", page -> {
            if (page instanceof PageGlobexplorerRasterLayer) {
                WizardDriver.field(page, "imageUrl").setText("http://127.0.0.1:8080/image");
                WizardDriver.field(page, "metadataUrl").setText("http://127.0.0.1:8080/meta");
                WizardDriver.field(page, "clientId").setText("client");
                WizardDriver.field(page, "appId").setText("app");
                WizardDriver.field(page, "userId").setText(" ");
                WizardDriver.field(page, "layerStack").setText(" 7 ");
                WizardDriver.field(page, "srsName").setText("EPSG:4326");
                WizardDriver.field(page, "tableName").setText(" imagery ");
            } else if (page instanceof PageDataAccess) {
                for (JTextField f : WizardDriver.all(page, JTextField.class)) {
                    if (!"url".equals(f.getName())) {
                        f.setText("Imagery");
                    }
                }
            }
        });
        assertEquals("[]", warnings.toString());
        assertTrue(wizard.isFinished());
        assertTrue(wizard.isRasterReference());
        assertEquals("Imagery", wizard.getLayerName());

        ImageBuilderDataProviderHelper dph = (ImageBuilderDataProviderHelper) wizard.getDataProviderHelper();
        assertEquals("http://127.0.0.1:8080/image", dph.getImageUrl().toString());
        assertEquals("http://127.0.0.1:8080/meta", dph.getMetadataUrl().toString());
        assertEquals(LocalDataProviderRef.class, wizard.getDataProviderRef().getClass());
        assertEquals(dph, wizard.getDataProviderRef().getDataProviderHelper());

        ImageBuilderTableDescHelper tdh = (ImageBuilderTableDescHelper) wizard.getTableDescHelper();
        assertEquals("imagery", tdh.getTableName());
        assertEquals("client", tdh.getClientId());
        assertEquals("app", tdh.getAppId());
        assertNull(tdh.getUserId());
        assertEquals(7, tdh.getLayerStack());
        assertEquals("EPSG:4326", tdh.getCoordSys().getSrsName());
    }
}
