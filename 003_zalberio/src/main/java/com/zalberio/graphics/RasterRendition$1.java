package com.zalberio.graphics;

/**
 * An empty class: it declares no fields, constructors or methods.
 */
public class RasterRendition$1{}
