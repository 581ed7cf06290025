package com.zalberio.dp.tab;

import com.zalberio.dp.DataProvider;
import com.zalberio.util.Logger;
import com.zalberio.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;

/**
 * A utility class for creating a TAB data provider.
 *
 * Creates the read/write version if it is available and enabled by the
 * system property, otherwise the read only version.
 */
public final class TABDataProviderFactory {
    private static final String SYSTEM_PROPERTY = "com.zalberio.tab.usereadwrite";
    private static final Class[] NO_ARGS = new Class[0];
    /**
     * A single String parameter, used to find the constructor that takes a directory name.
     */
    private static final Class[] ONE_ARG = new Class[] {new String().getClass()};
    private static final Class TAB_READ_WRITE_CLASS;
    private static final Class TAB_READ_ONLY_CLASS;
    private static Class m_tabClass;

    static {
        // create an instance of each implementation to see which are available
        Class rw;
        // The probe creates a throwaway instance. Only an Exception is caught, so an Error, such
        // as a class that fails to link, still escapes this static initialiser.
        try {
            rw = (new CompositeTABDataProvider()).getClass();
        } catch (Exception e) {
            rw = null;
        }
        TAB_READ_WRITE_CLASS = rw;

        Class ro;
        try {
            ro = (new ReadOnlyTABDataProvider()).getClass();
        } catch (Exception e) {
            ro = null;
        }
        TAB_READ_ONLY_CLASS = ro;

        Class tabClass;
        // Read/write is the default when it is available. Only a system property resolving to
        // false forces read-only.
        if (TAB_READ_WRITE_CLASS != null && SystemUtil.getSystemProperty(SYSTEM_PROPERTY, true)) {
            tabClass = TAB_READ_WRITE_CLASS;
        } else {
            tabClass = TAB_READ_ONLY_CLASS;
        }
        m_tabClass = tabClass;
        Logger.getLog().debug("Initialized tab data provider to " + m_tabClass);
    }
    private static Class getTabClass() {
        return m_tabClass;
    }
    /**
     * Set the class of the data provider to create.
     * @param tabClass The class of the data provider to create
     */
    protected static void setTabClass(Class tabClass) {
        // Only the two classes found at load time are accepted. With a null argument, and both
        // probes having failed, the null checks make the call throw instead of accepting null.
        if ((TAB_READ_WRITE_CLASS != null && TAB_READ_WRITE_CLASS == tabClass)
            || (TAB_READ_ONLY_CLASS != null && TAB_READ_ONLY_CLASS == tabClass)) {
            Logger.getLog().debug("Using tab data provider " + tabClass);
            m_tabClass = tabClass;
        } else {
            throw new IllegalArgumentException("Invalid TAB dataprovider " + tabClass);
        }
    }
    // don't let anybody try to instantiate
    private TABDataProviderFactory() {}
    /**
     * A factory method to return the default TAB data provider
     * @return A new instance of a TABDataProvider
     */
    public static final DataProvider getDataProvider() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // Passing null as the varargs array means no arguments. If neither class loaded,
        // getTabClass() returns null and this call throws NullPointerException.
        return (DataProvider)getTabClass().getConstructor(NO_ARGS).newInstance(null);
    }
    /**
     * A factory method to return the default TAB data provider for a set directory
     * @param dirName The directory name for this data provider
     * @return A new instance of a TABDataProvider
     */
    public static final DataProvider getDataProvider(String dirName) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // Every call builds a new instance; nothing is cached.
        return (DataProvider)getTabClass().getConstructor(ONE_ARG).newInstance(dirName);
    }
}
