/*
 * Holds one image segment's subheader and a reference to its data field, and reads pixel blocks
 * (subframes) from the stream on demand. read parses both parts and rejects a band count below one
 * or a block size whose byte count cannot fit an int. It then derives the layout fields that every
 * later block read depends on, treating the data field as one equal slice per band.
 * getCompressedSubframeData seeks into each slice at the block's offset and fills one byte array
 * per band.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class ImageSegment extends NitfHeaderDataPair
{

    protected long dataOffset; // offset of first band in this image
    protected long[] subframeOffsets; // if null, subframes are stored one after another
    protected int subframeSize; // uncompressed size of a subframe
    protected long bandStride; // = length of data field / nbands
    
    public ImageSegment(long lishLength, long liLength)
    {
        super.header = new NitfImageSubheader(lishLength);
        super.dataField = new NitfDataRef(liLength);
    }
    
    public void read(ImageInputStream in, Properties properties) 
        throws IOException, NitfFormatException
    {
        super.header.read(in);
        super.dataField.read(in);
        
        NitfImageSubheader subheader = (NitfImageSubheader)getHeader();
        
        int nBands = subheader.getNBANDS();
        if (nBands <= 0)
        {
            throw new IOException("Invalid number of bands: " + nBands);
        }
        
        // The product is taken in long, so NPPBH 1024, NPPBV 1024 and NBPP 8 give 8,388,608 bits
        // (1,048,576 bytes) with no int overflow; this check keeps the later int cast of the byte
        // count in computeLayout exact.
        long subframeBits = (long)subheader.getNPPBH() * subheader.getNPPBV() *
            subheader.getNBPP();
        if (subframeBits < 0 || (subframeBits + 7) / 8 > Integer.MAX_VALUE)
        {
            throw new IOException("Invalid image block size: " + subframeBits + " bits");
        }
        
        // Runs only after the checks above pass, so NBANDS is nonzero for the division there.
        computeLayout();
    }

    private void computeLayout()
    {
        NitfImageSubheader subheader = (NitfImageSubheader)getHeader();
        NitfDataRef data = (NitfDataRef)getDataField();
        
        long subframeLength = (long)subheader.getNPPBH() * subheader.getNPPBV() *
            subheader.getNBPP(); // in bits
        
        // Round up to a whole byte
        long len = subframeLength / 8;
        // For example, 3 by 3 pixels at 1 bit give 9 bits, so len is 1 and rounds up to 2 bytes.
        if (subframeLength % 8 != 0)
            len += 1;
        
        subframeSize = (int)len;
        
        // Integer division drops any remainder, so a 3,000,001-byte field with 3 bands gives a
        // stride of 1,000,000.
        bandStride = super.dataField.length() / subheader.getNBANDS();
        dataOffset = data.getPosition();
        
        
    }
    
    public void setSubframeOffsets(long[] subframeOffsets)
    {
        this.subframeOffsets = subframeOffsets;
    }
    
    public byte[][] getCompressedSubframeData(int subframeIndex, ImageInputStream in) throws IOException
    {
        NitfImageSubheader subheader = (NitfImageSubheader)getHeader();
        
        int nBands = subheader.getNBANDS();
        long offset;

        if (subframeOffsets != null)
        {
            offset = subframeOffsets[subframeIndex];
        }
        else
        {
            // With no table, block n starts n whole blocks into each band's slice, so block 5 of
            // 4096-byte blocks starts at 20,480.
            offset = (long)subframeIndex * subframeSize;
        }
        
        // A negative offset makes this return null with no read, which NitfImageReader.readTile
        // passes on as a null tile.
        if (offset >= 0)
        {
            if (nBands <= 0 || subframeSize < 0)
            {
                throw new IOException("Invalid image layout: " + nBands + " bands, block size " + subframeSize);
            }
            
            long totalSize = (long)nBands * subframeSize;
            long streamLength = in.length();
            // length() is -1 when the stream's length is unknown, so the check is then skipped.
            if (streamLength >= 0 && totalSize > streamLength)
            {
                throw new IOException("Image block size " + totalSize + " exceeds stream length " + streamLength);
            }
            
            byte[][] data = new byte[nBands][subframeSize];
            
            for (int i = 0; i < nBands; i++)
            {
                // Band i's copy of the block lies i strides past the start of the data, plus the
                // block offset.
                in.seek(dataOffset + i * bandStride + offset);
                in.readFully(data[i]);
            }
            
            return data;
        }
        else
        {
            return null;
        }
        
    }
    
    public int[] getBandOffsets() throws IOException
    {
        NitfImageSubheader subheader = (NitfImageSubheader)getHeader();
        
        int nBands = subheader.getNBANDS();
        
        int[] bandOffsets;
        
        bandOffsets = new int[nBands];
        
        for (int i = 0; i < nBands; i++)
        {
            // The offsets assume bands packed back to back, so 4096-byte blocks give 0, 4096 and
            // 8192.
            bandOffsets[i] = subframeSize * i;
        }
        
        return bandOffsets;
    }
    
}
