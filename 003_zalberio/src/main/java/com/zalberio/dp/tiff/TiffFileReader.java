package com.zalberio.dp.tiff;

import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.RandomAccessFile;

/**
 * Processes TIFF-specific information into settings usable by the rest of the
 * classes.
 */
class TiffFileReader {
  /**
   * These are TIFF field type codes, and only TYPE_SHORT and TYPE_LONG are tested.
   */
  final static short TYPE_BYTE      = 1;
  final static short TYPE_ASCII     = 2;
  final static short TYPE_SHORT     = 3;
  final static short TYPE_LONG      = 4;
  final static short TYPE_RATIONAL  = 5;
  final static short TYPE_SBYTE     = 6;
  final static short TYPE_UNDEFINED = 7;
  final static short TYPE_SSHORT    = 8;
  final static short TYPE_SLONG     = 9;
  final static short TYPE_SRATIONAL = 10;
  final static short TYPE_FLOAT     = 11;
  final static short TYPE_DOUBLE    = 12;

  private final static String FORMAT_UNKNOWN_MESSAGE = "Format Unknown";

    RandomAccessFile file;
    boolean    littleEndian=false;
    long       position;
    int        entryCount;
    String     fileName;

    // tiff specifics
    int        width;
    int        height;
    int        samplesPerPixel;
    int        stripOffsets[];
    int        rowsPerStrip = 0;
    IndexColorModel  colorModel;

    // entry stuff
    int firstIfdOffset;
    int tag;
    int valueCount;
    int valueOrOffset;
    int fieldType;

    // compression stuff
    boolean packBits = false;

    private final static boolean DEBUG = false;

    /**
     * TiffFileReader reads the Tiff information and prepares for the
     * display operation.
     */
    TiffFileReader(String fileName) throws Exception {
        // The file is closed in the finally block on every path. Only the parsed values and
        // fileName are kept, and each producer reopens the file.
        try {
            // save the fileName for rereads later
            this.fileName = fileName;
            // always open read-only
            file = new RandomAccessFile(fileName,"r");
            long fileLength = file.length();
            // get order
            short order = file.readShort();
            // The first two bytes are "II" or "MM", and they set the byte order for every later
            // read.
            if(order == 0x4949) { // little endian -- intel
                littleEndian = true;
            }
            else if(order!=0x4d4d) // big endian -- motorola
                throw new Exception(FORMAT_UNKNOWN_MESSAGE);

            // The magic number 42 is read in the byte order just chosen.
            if(readWord()!=42) throw new Exception(FORMAT_UNKNOWN_MESSAGE); // need to be 42

            firstIfdOffset=readDword();
            // move to the first IFD
            file.seek(firstIfdOffset);

            entryCount=readWord();

            // Only the first IFD is read. The tag, type and value fields are overwritten for each
            // 12-byte entry.
            for(int i=0;i<entryCount;i++) {
                // read tag
                tag=readWord();
                // type
                fieldType=readWord();
                valueCount = readDword();
                // A single SHORT sits in the first two bytes of the 4-byte value field. The second
                // word is read only to move to the next entry.
                if(fieldType == TYPE_SHORT && valueCount < 2) {
                  valueOrOffset=readWord();
                  readWord();
                } else {
                  valueOrOffset = readDword();
                }

                switch(tag) {
                case 256: // width
                  width=valueOrOffset;
                  break;
                case 257: // height
                  height=valueOrOffset;
                  break;
                case 258: // BitsPerSample
                  if(valueOrOffset!=8) throw new Exception("BPS is not 8 it's "+valueOrOffset);
                  break;
                case 259: // Compression
                  // 1 = none; 32773 = packbits
                  if (valueOrOffset == 32773) {
                    packBits=true;
                  } else if (valueOrOffset != 1) throw new Exception("Unknown compression type");
                  break;
                case 262: // PhotometricInterpretation
                  if(valueOrOffset!=3) throw new Exception("Not an RGB Palette Image");
                  break;
                case 273: // StripOffsets, only long offsets are supported
                  // Offsets take 4 bytes each, so a count needing more bytes than the file holds
                  // is rejected before the array is allocated. A count of 1 uses the inline value.
                  if(valueCount < 1 || (valueCount > 1 && (long)valueCount*4L > fileLength))
                    throw new Exception(FORMAT_UNKNOWN_MESSAGE);
                  stripOffsets = new int[valueCount];
                  if(valueCount == 1) {
                    stripOffsets[0]=valueOrOffset;
                  } else {
                    // The position is saved and restored so the entry loop resumes right after
                    // this entry.
                    long position = file.getFilePointer();
                    file.seek(valueOrOffset);
                    if(fieldType == TYPE_LONG) {
                      for(int iter=0;iter<valueCount;iter++) {
                        stripOffsets[iter]=readDword();
                      }
                    } else throw new Exception("Offsets are Short");
                    file.seek(position);
                  }
                  break;
                case 274: // Orientation
                  if(valueOrOffset!=1) throw new Exception("Orientation not Upper,Left");
                  break;
                case 277: // SamplesPerPixel
                  if(valueOrOffset!=1) throw new Exception("SPP must be 1");
                  break;
                case 278: // Rows per strip, tied to packbits
                  // This relies on Compression (259) having been read already, which the ascending
                  // tag order of TIFF entries gives.
                  if (valueOrOffset > 1 && packBits)
                    throw new Exception("Packbits and RowsPerStrip > 1");
                  rowsPerStrip = valueOrOffset;
                  break;
                case 320: // ColorMap
                  // three planes
                  if(valueCount < 0 || (long)valueCount*2L > fileLength)
                    throw new Exception(FORMAT_UNKNOWN_MESSAGE);
                  // The map holds three planes of valueCount/3 16-bit entries, and only each high
                  // byte is kept. For example, 768 values give 256 colors, and 0xFFFF becomes
                  // 0xFF.
                  int vlen = valueCount/3;
                  byte[] r = new byte[vlen];
                  byte[] g = new byte[vlen];
                  byte[] b = new byte[vlen];
                  long position = file.getFilePointer();
                  // go to the offset
                  file.seek(valueOrOffset);
                  int iter=0;
                  for(iter=0;iter<vlen;iter++)
                    r[iter] = (byte)(readWord()>>8);
                  for(iter=0;iter<vlen;iter++)
                    g[iter] = (byte)(readWord()>>8);
                  for(iter=0;iter<vlen;iter++)
                    b[iter] = (byte)(readWord()>>8);
                  // go back
                  file.seek(position);
                  colorModel = new IndexColorModel(8,vlen,r,g,b);
                  break;
                default:
                }
            }

            // rows per strip is needed to locate the rows
            if (rowsPerStrip == 0) throw new Exception(FORMAT_UNKNOWN_MESSAGE);

            // the image dimensions must be positive and a row must fit in the file
            if (width <= 0 || height <= 0) throw new Exception(FORMAT_UNKNOWN_MESSAGE);
            // A PackBits run of 128 bytes takes 2 bytes, so a packed row may be up to 64 times the
            // file length. A 1000-byte file allows a width of 64000 packed or 1000 uncompressed.
            long maxRowWidth = packBits ? fileLength*64L : fileLength;
            if ((long)width > maxRowWidth) throw new Exception(FORMAT_UNKNOWN_MESSAGE);

        } finally {
           // close
           if(file!=null) {
              file.close();
              file=null;
           }
        }
    }

    /**
     * Creates a producer for the given region of the image.
     */
    ImageProducer createRegionProducer(int x,int y,int width,int height) throws Exception {
       // The full image size is passed so the producer can clamp the region to it.
       return new TiffImageProducer(x,y,width,height,fileName,stripOffsets,colorModel,this.width,this.height,packBits,rowsPerStrip);
    }


    /**
     * Creates a producer for the whole image.
     */
    ImageProducer createProducer() throws Exception {
      return new TiffImageProducer(0,0,width,height,fileName,stripOffsets,colorModel,this.width,this.height,packBits,rowsPerStrip);
    }

    /**
     * Reads an unsigned 16-bit word in the file's byte order.
     */
    private int readWord() throws Exception {
      // The result is unsigned, from 0 to 65535.
      if (littleEndian) { // intel = little endian
        int ret = file.readUnsignedByte();
        ret += file.readUnsignedByte()<<8;
        return ret;
      } else
        return file.readUnsignedShort(); // motorola = big endian
    }

    /**
     * Reads a 32-bit dword in the file's byte order.
     */
    private int readDword() throws Exception {
      // A value with the top bit set comes back negative in both byte orders.
      if (littleEndian) { // byte order
        int ret = file.readUnsignedByte();
        ret += file.readUnsignedByte()<<8;
        ret += file.readUnsignedByte()<<16;
        ret += file.readUnsignedByte()<<24;
        return ret;
      } else
       return file.readInt(); // motorola
    }
}
