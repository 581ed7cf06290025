/*
 * Extends the table-or-query page, built with flags 0, by turning its validated choices into an
 * IusSpwTableDescHelper stored in the wizard; nothing is stored unless the superclass validation
 * passes.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.iussw.IusSpwTableDescHelper;

public class PageIUSp3 extends PageJDBCp3
{

    public PageIUSp3()
    {
        super(0);
    }

    public boolean validatePage(AddLayerWizard addlayerwizard)
    {
        if(super.validatePage(addlayerwizard))
        {
            IusSpwTableDescHelper iusspwtabledeschelper;
            // A non-null tableName selects the table form with owner and quoting, otherwise the
            // query form is used; without a label column the label rendition type is none.
            if(tableName != null)
                iusspwtabledeschelper = new IusSpwTableDescHelper(tableName, useQuotes, geometryColumn, renditionColumn, renditionType, labelColumn, labelColumn == null ? RenditionType.none : renditionType, coordSys, keyColumn == null ? null : new String[] {keyColumn}, owner);
            else
                iusspwtabledeschelper = new IusSpwTableDescHelper(query, new String[] {keyColumn}, geometryColumn, renditionColumn, renditionType, labelColumn, labelColumn == null ? RenditionType.none : renditionType, coordSys);
            addlayerwizard.setTableDescHelper(iusspwtabledeschelper);
            return true;
        } else
        {
            return false;
        }
    }
}
