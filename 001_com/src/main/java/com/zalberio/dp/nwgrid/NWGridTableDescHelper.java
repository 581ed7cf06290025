package com.zalberio.dp.nwgrid;

import com.zalberio.dp.tab.TABReader;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class NWGridTableDescHelper extends RasterTableDescHelper {

    /**
     * The rendition comes from the TAB file, named by its path or its file URL. If reading it
     * fails, the error is logged and the helper is still created without that rendition.
     */
    public NWGridTableDescHelper(String tableName) {
        super(tableName, tableName, null, null);
        try {
            String path = tableName;
            try {
                path = new URL(tableName).getFile();
            } catch (MalformedURLException e) {
            }
            TABReader helper = new TABReader(path);
            this.setRasterRendition(helper.getRasterRendition());
        } catch (Exception e) {
            if (Logger.getLog().isErrorEnabled())
                Logger.getLog().error("Error encountered while reading TAB File ",e);
        }
    }
}
