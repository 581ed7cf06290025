package com.zalberio.beans.addlayer;

import com.zalberio.dp.jdbc.iussw.IusSpwTableDescHelper;

public class PageIUSp3 extends PageJDBCp3
{

    public PageIUSp3()
    {
        super(0);
    }

    public boolean validatePage(AddLayerWizard addlayerwizard)
    {
        // The table description is set only after the superclass validation has succeeded.
        if(super.validatePage(addlayerwizard))
        {
            IusSpwTableDescHelper iusspwtabledeschelper;
            // A non-null table name selects the table form; otherwise the query form is built from
            // the query with the same column settings.
            if(tableName != null)
                iusspwtabledeschelper = new IusSpwTableDescHelper(tableName, owner, geometryColumn, coordSys, renditionType, renditionColumn, labelColumn, layerName, keyColumn, useQuotes);
            else
                iusspwtabledeschelper = new IusSpwTableDescHelper(query, keyColumn, geometryColumn, coordSys, renditionType, renditionColumn, labelColumn, layerName);
            addlayerwizard.setTableDescHelper(iusspwtabledeschelper);
            return true;
        } else
        {
            return false;
        }
    }
}
