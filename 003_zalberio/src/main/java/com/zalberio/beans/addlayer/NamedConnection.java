package com.zalberio.beans.addlayer;

/**
 * A named connection offered by the wizard, with the page and data provider helper class of the
 * data source it belongs to.
 */
public class NamedConnection
{
    /**
     * Set only by the constructor; no setters exist.
     */
    private String name;
    private String helperPage;
    private String helperClass;

    public NamedConnection(String name, String helperPage, String helperClass)
    {
        this.name = name;
        this.helperPage = helperPage;
        this.helperClass = helperClass;
    }

    public String getName()
    {
        return name;
    }

    public String getHelperPage()
    {
        return helperPage;
    }

    public String getHelperClass()
    {
        return helperClass;
    }

    /**
     * Returns the name, so a list or combo box showing this object displays it.
     */
    public String toString()
    {
        return name;
    }
}
