/*
 * Provides the base type for RPF sections read from an image input stream, together with the
 * numeric ids that the location table uses to name each section. A section can be built empty and
 * read later, or built from a stream that it reads right away. Subclasses supply the actual field
 * layout in read. The stream's position before the call decides where parsing starts.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * NOT THREAD SAFE -- it's a stateful object -- so treat it with care
 */
public abstract class RpfSection {
   /**
    * Small ids from 3 to 10, kept apart from the 128 to 153 range below.
    */
   public static final int ID_BOUNDARIES = 3;
   public static final int ID_FRAMES = 4;
   public static final int ID_COVERAGE = 6;
   public static final int ID_COMPRESSION = 8;
   public static final int ID_CLUT = 9;
   public static final int ID_IMAGE = 10;

   /**
    * Ids 128 to 153 are compared with location record ids by findLocation. RpfSectionFactory
    * builds objects for only eight of them.
    */
   public static final int ID_HEADER_SECTION = 128;
   public static final int ID_LOCATION_SECTION = 129;
   public static final int ID_COVERAGE_SECTION = 130;
   public static final int ID_COMPRESSION_SECTION = 131;
   public static final int ID_COMPRESSION_LOOKUP_SUBSECTION = 132;
   public static final int ID_COMPRESSION_PARAMETER_SUBSECTION = 133;
   public static final int ID_COLORGRAY_SECTION_SUBHEADER = 134;
   public static final int ID_COLORMAP_SUBSECTION = 135;
   public static final int ID_IMAGE_DESCR_SUBHEADER = 136;
   public static final int ID_IMAGE_DISPLAY_PARAM_SUBHEADER = 137;
   public static final int ID_MASK_SUBSECTION = 138;
   public static final int ID_COLOR_CONVERTER_SUBSECTION = 139;
   public static final int ID_SPATIAL_DATA_SUBSECTION = 140;
   public static final int ID_ATTRIBUTE_SECTION_SUBHEADER = 141;
   public static final int ID_ATTRIBUTE_SUBSECTION = 142;
   public static final int ID_EXPLICIT_AREAL_TABLE = 143;
   public static final int ID_RELATED_IMAGE_SECTION_SUBHEADER = 144;
   public static final int ID_RELATED_IMAGE_SUBSECTION = 145;
   public static final int ID_REPLACE_UPDATE_SECTION_SUBHEADER = 146;
   public static final int ID_REPLACE_UPDATE_TABLE = 147;
   public static final int ID_BOUNDARY_SECTION_SUBHEADER = 148;
   public static final int ID_BOUNDARY_RECTANGLE_TABLE = 149;
   public static final int ID_FRAME_FILE_INDEX_SUBHEADER = 150;
   public static final int ID_FRAME_FILE_INDEX_SUBSECTION = 151;
   public static final int ID_COLOR_TABLE_SECTION_SUBHEADER = 152;
   public static final int ID_COLOR_TABLE_INDEX_RECORD = 153;

   protected RpfSection() { }

   /**
    * Calls read before any subclass constructor body or field initializer runs. A subclass field
    * given an initializer would overwrite the value just read.
    */
   protected RpfSection(ImageInputStream stream) throws IOException, RpfException {
     this();
     read(stream);
   }

   /**
    * Reading without properties passes null, so a subclass's read must accept a null Properties.
    */
   public void read(ImageInputStream stream) throws IOException, RpfException {
      read(stream, null);
   }

   /**
    * Implementations parse from the stream's current position onward.
    */
   public abstract void read(ImageInputStream stream, Properties properties) throws IOException, RpfException;

}
