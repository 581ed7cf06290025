package com.zalberio.dp.databinding;

import java.io.Serializable;

/**
 * An SQL aggregate function applied to a bound column when several rows of the bind table join
 * one feature: SUM, AVG, MIN, MAX or COUNT. The string form is the function name, which the
 * data binding provider writes as FUNCTION(column) into the bind query.
 */
public class Aggregation implements Serializable
{
  /**
   * Names must be upper case, because the constructor upper-cases its input before comparing.
   */
  private static final String[] FUNCTIONS = {"SUM", "AVG", "MIN", "MAX", "COUNT"};

  public static final Aggregation SUM = new Aggregation("SUM");
  public static final Aggregation AVG = new Aggregation("AVG");
  public static final Aggregation MIN = new Aggregation("MIN");
  public static final Aggregation MAX = new Aggregation("MAX");
  public static final Aggregation COUNT = new Aggregation("COUNT");

  private final String function;

  /**
   * @param function the name of the aggregate function, in any case
   * @throws IllegalArgumentException if the name is not one of the supported functions
   */
  public Aggregation(String function)
  {
    // " sum " becomes "SUM". A null name stays null, matches nothing and ends in
    // IllegalArgumentException.
    String name = function == null ? null : function.trim().toUpperCase();
    for (int i = 0; i < FUNCTIONS.length; i++)
    {
      if (FUNCTIONS[i].equals(name))
      {
        // Storing the canonical upper-case name makes "avg" and AVG equal, with the same hash
        // code.
        this.function = name;
        return;
      }
    }
    throw new IllegalArgumentException("Unsupported aggregation: " + function);
  }

  public boolean equals(Object o)
  {
    return (o instanceof Aggregation) && ((Aggregation) o).function.equals(function);
  }

  public int hashCode()
  {
    return function.hashCode();
  }

  /**
   * @return the SQL name of the aggregate function
   */
  public String toString()
  {
    return function;
  }
}
