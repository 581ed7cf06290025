package com.zalberio.xmlprot.mxtj.qbxmlhandlers;

import com.zalberio.dp.jdbc.QueryBuilder;

import java.util.Properties;

/**
 * Saves a layer's QueryBuilder in a map definition as a key and a set of properties, and
 * builds it again from them. Handlers are found through QueryBuilderXMLHandlerRegistry and need
 * a public no-argument constructor.
 */
public interface QueryBuilderXMLHandler
{
    /** The key written in QueryBuilderXMLHandlerKey, under which the handler is registered. */
    public String getKey();

    /** The properties that describe a query builder, or null if none are needed. */
    public Properties getProperties(QueryBuilder queryBuilder) throws Exception;

    /** Builds a query builder from the properties written by getProperties (may be null). */
    public QueryBuilder createQueryBuilder(Properties properties) throws Exception;
}
