package com.zalberio.dp;

/**
 * Marks a table description whose coordinate system keeps its standard parallels fixed.
 */
public interface ITurnOffFloatingStandardParallel
{
}
