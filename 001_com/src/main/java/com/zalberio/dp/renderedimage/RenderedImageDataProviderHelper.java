package com.zalberio.dp.renderedimage;

import com.zalberio.dp.DataProviderHelper;

/**
 * This class is an helper class for the RenderedImageDataProvider class.
 */
public class RenderedImageDataProviderHelper implements DataProviderHelper {
}
