/*
 * Holds a symbol's width, height and two colours, and moves them to and from an eight-byte form.
 * The layout is the width and height bytes, then foreground red, green and blue, then background
 * red, green and blue.
 */
package com.zalberio.dp.tab.map;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class PointStyle {
    
    short width, height;
    Color foreground, background;
    
    PointStyle (int w, int h, Color fg, Color bg) {
      // Sizes above 255 are cut down to 255 so that they fit the single byte that write stores.
      width = (short) Math.min (w, 0xFF);
      height = (short) Math.min (h, 0xFF);
      foreground = fg;
      background = bg;
    }

    PointStyle (PointStyle style) {
      this (style.width, style.height, style.foreground, style.background);
    }

    PointStyle () {
      // The default is zero size, black on white.
      this (0, 0, Color.black, Color.white);
    }

    PointStyle (DataInput input) throws IOException {
      read (input);
    }
   
    void read (DataInput input) throws IOException {
      int red, green, blue;
      // Unsigned bytes already range from 0 to 255, so no clamping is needed here.
      width = (short) input.readUnsignedByte ();      
      height = (short) input.readUnsignedByte ();            
      red = input.readUnsignedByte ();
      green = input.readUnsignedByte ();
      blue = input.readUnsignedByte ();
      foreground = new Color (red, green, blue);
      red = input.readUnsignedByte ();
      green = input.readUnsignedByte ();
      blue = input.readUnsignedByte ();
      background = new Color (red, green, blue);
    }
    
    void write (DataOutput output) throws IOException {
      // writeByte keeps only the low eight bits of each value.
      output.writeByte (width);
      output.writeByte (height);
      output.writeByte (foreground.getRed ());
      output.writeByte (foreground.getGreen ());
      output.writeByte (foreground.getBlue ());
      output.writeByte (background.getRed ());
      output.writeByte (background.getGreen ());
      output.writeByte (background.getBlue ());
    }
}
