/*
 * Holds an array of Inflection objects plus a separate count of used slots; when the array is
 * full, it grows one slot at a time. appendInflection adds at the end with no ordering check,
 * while insertInflection keeps values in strictly ascending order. init rebuilds the table from
 * the count key and numbered keys that getParamList writes.
 */
package com.zalberio.dp.util.grid;

import com.zalberio.util.ParamList;
import com.zalberio.util.ParamListPersistence;

/**
 * 
 * Table of values for interpolating color ranges for grid_obj.
 *
 */
public class InflectionTable implements ParamListPersistence {

  /*****************************************************************************
   *
   * Constructor and object manipulation
   *
   *****************************************************************************/
  public InflectionTable(int number_of_inflections) {
    m_inflections = new Inflection[m_inflectionCount];
  }

  public InflectionTable(ParamList params) throws Exception {
    init(params);
  }

  public int getNumberOfInflections() { return(m_inflectionCount); }
  
  /**
   * There is no check against the count; only positions below getNumberOfInflections are
   * guaranteed to hold entries.
   */
  public Inflection getAt(int position) { return m_inflections[position]; }

  /**
   * Entries are stored in arrival order, so appending out of order breaks the ascending order that
   * insertInflection's search assumes.
   */
  public int appendInflection(Inflection inflection) {
    if (m_inflectionCount == m_inflections.length) {
      expandInflectionTable();
    }
    m_inflections[m_inflectionCount++] = inflection;
    return m_inflectionCount-1;
  }

  /**
   * Returns the index where the inflection lands, or -1 for null. Every comparison below is
   * strict, so a value equal to one already held matches no branch, is not stored, and also gets
   * -1.
   */
  public int insertInflection(Inflection inflection) {
    int n = -1;

    if (inflection == null) {
      return n;
    }

    // The array grows before the position is known, so a rejected equal value can still leave one
    // spare slot.
    if (m_inflectionCount == m_inflections.length) {
      expandInflectionTable();
    }

    if (m_inflectionCount == 0) {
      m_inflections[0] = inflection;
      ++m_inflectionCount;
      return 0;
    } 
    // check ends
    if (inflection.getValue() < m_inflections[0].getValue()) {
      // ripple elements to the right
      for (int i = m_inflectionCount-1; i >= 0; --i) {
        // Shifts every entry one slot right, starting from the top so that none is overwritten;
        // the slot ensured above receives the last one.
        m_inflections[i+1] = m_inflections[i];
      }
      m_inflections[0] = inflection;
      ++m_inflectionCount;
      return 0;
    } else if (inflection.getValue() > m_inflections[m_inflectionCount-1].getValue()) {
      m_inflections[m_inflectionCount++] = inflection;
      n = m_inflectionCount-1;
      return n;
    }
    // insert in the middle
    for (int i = 0; i < m_inflectionCount; ++i) {
      // Example: with 10 and 30 held, inserting 20 matches at i = 0, so 30 moves to slot 2, 20
      // goes to slot 1, and 1 is returned. The read at i+1 never passes the last entry: at i =
      // count-1 the first test fails, because the value is not greater than the last.
      if (inflection.getValue() > m_inflections[i].getValue() &&
          inflection.getValue() < m_inflections[i+1].getValue()) {
        for (int j = m_inflectionCount-1; j > i; --j) {
          m_inflections[j+1] = m_inflections[j];
        }
        m_inflections[i+1] = inflection;
        ++m_inflectionCount;
        n = i+1;
        break;
      }
    }
    return n;
  }
  /* insertInflection */

  private void expandInflectionTable() {
    // The new length is count+1, and this runs only when count equals the length, so each call
    // adds one slot and copies the whole array.
    Inflection[] tempInflections = new Inflection[m_inflectionCount+1];
    for (int i = 0; i < m_inflections.length; ++i) {
      tempInflections[i] = m_inflections[i];
    }
    m_inflections = tempInflections;
  }
  /* expandInflectionTable */

  /*****************************************************************************
   * Utilities
   *****************************************************************************/
  
  public void dump() {
    Inflection pInflection;

    for (int i = 0; i < m_inflectionCount; i++) {
      pInflection = m_inflections[i];
      System.out.print("m_inflection["+i+"]=");
      System.out.print(" "+pInflection.getValue());
      System.out.print(" "+pInflection.getName());
      System.out.println(" "+pInflection.getColor().getRGB());
    }
  }
  /* dump */

  /*****************************************************************************
   *
   * ParamListPersistence methods
   *
   *****************************************************************************/
  public void init(ParamList param) throws Exception {
    // The keys are inflectioncount and then inflectiontable0, inflectiontable1 and so on. Entries
    // are appended in key order without sorting.
    int numIDs = param.getInt(INFLECTION_COUNT_KEY);
    m_inflections = new Inflection[numIDs];
    for (int i = 0; i < numIDs; ++i) {
      String key = INFLECTION_KEY+i;
      appendInflection(new Inflection(param.getParamList(key)));
    }
  }
  /* init */

  
  public ParamList getParamList() {
    ParamList p = new ParamList();
    p.put(INFLECTION_COUNT_KEY, m_inflectionCount);
    for (int i = 0; i < m_inflectionCount; ++i) {
      p.put(INFLECTION_KEY+i, getAt(i).getParamList());
    }
    return p;
  }
  /* getParamList */


  /*****************************************************************************
   *
   * Private implementation
   *
   *****************************************************************************/
  private final static String INFLECTION_KEY = "inflectiontable";
  private final static String INFLECTION_COUNT_KEY = "inflectioncount";
  private Inflection[] m_inflections;
  private int m_inflectionCount;
} 
/* InflectionTable */
