package com.zalberio.dp;

import java.io.Serializable;

/**
 * How an attribute search compares a column with a value.
 */
public class AttOperator implements Serializable
{
	/** The column equals the value. */
	public static final AttOperator eq = new AttOperator("=");

	private final String m_operator;

	/**
	 * Protected so that subclasses can define further operators.
	 */
	protected AttOperator(String operator)
	{
		m_operator = operator;
	}

	/** @return the operator as written in SQL */
	public String getOperator()
	{
		return m_operator;
	}

	/** Keeps the shared constant shared after deserialization, so == tests hold. */
	private Object readResolve()
	{
		// Matching is by operator text, so a deserialized "=" becomes eq again. Any other operator
		// stays its own instance.
		return eq.m_operator.equals(m_operator) ? eq : this;
	}

	public String toString()
	{
		return m_operator;
	}
}
