package com.brilelio.grid;

import java.awt.Color;

/**
 * Holds either a string or a numeric value, fixed by the constructor used. The kind never changes,
 * and the getter or setter for the other kind throws.
 */
public class DictionaryEntry {
    private int order;
    private Color color;
    private String stringValue;
    private double numericValue;
    private boolean numeric = false;//true = Numeric

    /**
     * DictionaryEntry
     *
     * @param order number
     * @param color Color
     * @param value of type String
     */
    public DictionaryEntry(int order, Color color, String value) {
        // A null value is stored as given, but length() then throws NullPointerException.
        this.order = order;
        this.color = color;
        stringValue = value;
    }

    /**
     * DictionaryEntry
     *
     * @param order number
     * @param color Color
     * @param value of type Double
     */
    public DictionaryEntry(int order, Color color, double value) {
        this.order = order;
        this.color = color;
        numericValue = value;
        // This flag is the only thing that selects which of the two value fields is meaningful.
        numeric = true;//true = Numeric
    }

    /**
     * setColor
     *
     * @param color Color
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * setOrder
     *
     * @param order position
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * setValue
     *
     * @param value of type String
     */
    public void setValue(String value) throws Exception {
        // Only string entries accept a string; a numeric entry keeps its value and throws.
        if (!numeric) {
            stringValue = value;
            
        } else {
            throw new Exception("Wrong Data Type");// error
        }
    }

    /**
     * setValue
     *
     * @param value of type Double
     */
    public void setValue(double value) throws Exception {
        // Only numeric entries accept a number; a string entry keeps its value and throws.
        if (numeric) {
            numericValue = value;
        } else {
            throw new Exception("Wrong Data Type");// error
        }
    }

    /**
     * getOrder
     *
     * @return int
     */
    public int getOrder() {
        return order;
    }

    /**
     * length
     *
     * @return int length of type as byte
     */
    public int length() {
        int length;

        // Numeric entries always count 15. String entries count 9 plus the character count, so
        // "abc" gives 12.
        if (numeric) {
            length = 15;
        } else {
            length = 9 + stringValue.length();
        }
        
        return length;
    }

    /**
     * getColor
     *
     * @return Color
     */
    public Color getColor() {
        return color;
    }

    /**
     * getStringValue
     *
     * @return string
     */
    public String getStringValue() throws Exception {
        if (!numeric) {
            return stringValue;
        } else {
            throw new Exception("Wrong Data Type");// error
        }
    }

    /**
     * getNumericValue
     *
     * @return double
     */
    public double getNumericValue() throws Exception {
        if (numeric) {
            return numericValue;
        } else {
            throw new Exception("Wrong Data Type");// error
        }
    }

    /**
     * isNumeric
     *
     * @return true if numeric
     */
    public boolean isNumeric() {
        return numeric;
    }
}
