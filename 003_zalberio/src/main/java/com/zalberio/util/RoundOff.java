package com.zalberio.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.UnsupportedTypeException;
import com.zalberio.dp.util.AttributeFactory;

/**
 * A class to use to round up or down data values based on a range.
 * The RoundOff is a rounding value. In the case of data with the largest value
 * of 100 the RoundOff value would be 1.
 * 
 * In the case of data with the largest value
 * > 1000 the RoundOff value will be 10.
 * 
 * On a per data value basis use a RoundOff to round up or round down the 
 * value, based on the RoundOff value.
 */
public class RoundOff
{
    // Boundary condition.  If the range and offset are both small then this
    // value should equal 1.
    private final static int MINIMUM_INT_ROUND_TO_VALUE = 1;
    private final static double MINIMUM_DOUBLE_ROUND_TO_VALUE = 0.1;
    
  /**
   * Set the attribute used to round up and down values.
   * @param attribute The Attribute used to round up and down values.
   */
  public RoundOff( Attribute attribute )
  {
      // The scalar of the attribute becomes the rounding interval and is used as a divisor.
      m_roundTo = attribute.getScalar();
  }

  /**
   * Create a RoundOff with the given rounding interval.
   * @param m_roundTo The interval to round by.
   */
  private RoundOff( double m_roundTo )
  {
      this.m_roundTo = m_roundTo;
  }

  /**
   * Create a RoundOff based on the maximum value expected.
   * The RoundOff value used to round data up or down will be automatically
   * computed based on the size of maximumDataValue.
   * 
   * @param maximumDataValue The largest expected data value.
   * @return A RoundOff that has m_roundTo set to the intervals to round by.
   */
  public static RoundOff compute( double maximumDataValue )
  {
    double ten = 1;

     // ten becomes the smallest power of ten not below the maximum, starting from 1. For example,
     // 1970 gives 10000, so roundTo is 10. 100 gives 100, and since 100/1000 is below the floor,
     // roundTo is 1. Zero, negative and NaN maxima leave ten at 1.
     while (maximumDataValue > ten)
     {
      ten *= 10;
     }
     double roundTo = Math.max(ten/ 1000.0, MINIMUM_INT_ROUND_TO_VALUE);
      
     return new RoundOff(roundTo);  
  }

  /**
   * Round down the incoming Attribute based on the instance variable m_roundTo
   * and get an Attribute.
   * 
   * @param incomingAttribute The Attribute to round down.
   * 
   * @return An Attribute the incomingAttribute rounded down based on m_roundTo.
   */
  public Attribute roundDown( Attribute incomingAttribute )
  {
      Attribute result = null;      
      switch ( incomingAttribute.getType() )
      {
          case 4:
          case 6:
           // Math.floor goes toward negative infinity: with m_roundTo 100, 1970 becomes 1900 and
           // -1970 becomes -2000. A zero m_roundTo makes the quotient infinite or NaN.
           result
               = AttributeFactory.getAttribute ( Math.floor
               ( incomingAttribute.getScalar() / m_roundTo ) * m_roundTo ,
               incomingAttribute.getType() );
            break;
          case 7:
          case 8:
             // Types 7 and 8 are copied unchanged.
             result = AttributeFactory.getAttribute(incomingAttribute);
          break;
              
          default:              
              throw new UnsupportedTypeException( "Can't round down an Attribute of " + incomingAttribute.getTypeAsString() + ( " type." ));              
      }
      return result;
  }

  /**
   * Round up the incoming Attribute based on the instance variable m_roundTo
   * and get an Attribute.
   * 
   * @param incomingAttribute The Attribute to round up.
   * 
   * @return An Attribute the incomingAttribute rounded up based on m_roundTo.
   */

  public Attribute roundUp( Attribute incomingAttribute )
  {
      Attribute result = null;
      switch ( incomingAttribute.getType() )
      {
          case 4:
          case 6:
            result
                = AttributeFactory.getAttribute(Math.ceil
                ( incomingAttribute.getScalar() / m_roundTo ) * m_roundTo ,
                incomingAttribute.getType() );
          break;
          case 7:      
          case 8:
            // Types 7 and 8 move up by one full interval instead of to a multiple: with m_roundTo
            // 100, 1970 becomes 2070.
            result = AttributeFactory.getAttribute(
                    incomingAttribute.getScalar() + m_roundTo, incomingAttribute.getType());
          break;
            
          default:              
          throw new UnsupportedTypeException( "Can't round up an Attribute of " + incomingAttribute.getTypeAsString() + ( " type." ));              
      }
      return result;
  }
  
  
  /** 
   * The amount to round the incoming Attribute to.
   * For example, if m_roundTo is 100 then 1970 will be rounded down to 1900
   * and up to 2000.
   */
  private double m_roundTo;
}
