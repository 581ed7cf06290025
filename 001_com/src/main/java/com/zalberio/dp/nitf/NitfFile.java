/*
 * Parses a whole NITF file from one stream: first the file header, then each kind of segment in a
 * fixed order of images, graphics, labels, text, data extensions and reserved extensions. For each
 * kind, the header's count decides whether that kind is read at all. The matching descriptor array
 * supplies each segment's subheader length and data length, which the segment object is built
 * with. The method does no seeking of its own, so every segment read starts wherever the previous
 * one left the stream. toString then joins the header and every segment that was read.
 */
package com.zalberio.dp.nitf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class NitfFile extends NitfHeaderDataPair
{

    protected NitfFileHeader fileHeader; // file header
    
    /**
     * Stays null when the header reports no images; otherwise it has one entry per image
     * descriptor, in descriptor order. The other segment arrays below follow the same rule.
     */
    protected ImageSegment[] imageSegments; // image segments
    
    protected NitfDataFieldPair[] graphicSegments; // graphic segments
    
    protected NitfSkipDataField[] labelSegments; // label segments
    
    protected NitfSkipDataFieldCopy[] textSegments; // text segments
    
    protected NitfRecordPair[] desSegments; // Data Extension Segments
    
    protected ReservedExtensionSegment[] resSegments; // Reserved Extension Segments

    
    /**
     * Expects the stream at the start of the file header, since the header is read first with no
     * seek.
     */
    public void read(ImageInputStream in, Properties properties) 
        throws IOException, NitfFormatException
    {
        // read file header
        this.fileHeader = new NitfFileHeader();
        this.fileHeader.read(in);
        
        // read image segments
        if (this.fileHeader.getNUMI() > 0)
        {
            // The array is sized from the descriptor array; NUMI only decides whether this block
            // runs.
            this.imageSegments = new ImageSegment[this.fileHeader.IDESC.length];
            
            for (int i = 0; i < this.fileHeader.IDESC.length; i++)
            {
                // The two lengths are passed on to the subheader and data reference that
                // ImageSegment's constructor creates.
                this.imageSegments[i] = new ImageSegment(this.fileHeader.IDESC[i].getLISH(),
                    this.fileHeader.IDESC[i].getLI());
                // An exception here ends the whole parse and leaves the later entries and arrays
                // null; toString tolerates such gaps.
                this.imageSegments[i].read(in);
            } 
        }
                
        // read graphic segments
        if (this.fileHeader.getNUMS() > 0)
        {
            this.graphicSegments = new NitfDataFieldPair[this.fileHeader.SDESC.length];
            
            for (int i = 0; i < this.fileHeader.SDESC.length; i++)
            {
                this.graphicSegments[i] = new NitfDataFieldPair(this.fileHeader.SDESC[i].getLSSH(),
                    this.fileHeader.SDESC[i].getLS());
                this.graphicSegments[i].read(in);
            } 
        }
        
        // read label segments
        if (this.fileHeader.getNUML() > 0)
        {
            this.labelSegments = new NitfSkipDataField[this.fileHeader.LDESC.length];
            
            for (int i = 0; i < this.fileHeader.LDESC.length; i++)
            {
                this.labelSegments[i] = new NitfSkipDataField(this.fileHeader.LDESC[i].getLLSH(),
                    this.fileHeader.LDESC[i].getLL());
                this.labelSegments[i].read(in);
            } 
        }
        
        // read text segments
        if (this.fileHeader.getNUMT() > 0)
        {
            this.textSegments = new NitfSkipDataFieldCopy[this.fileHeader.TDESC.length];
            
            for (int i = 0; i < this.fileHeader.TDESC.length; i++)
            {
                this.textSegments[i] = new NitfSkipDataFieldCopy(this.fileHeader.TDESC[i].getLTSH(),
                    this.fileHeader.TDESC[i].getLT());
                this.textSegments[i].read(in);
            } 
        }
        
        // read DES segments
        if (this.fileHeader.getNUMDES() > 0)
        {
            this.desSegments = new NitfRecordPair[this.fileHeader.DESDESC.length];
            
            for (int i = 0; i < this.fileHeader.DESDESC.length; i++)
            {
                this.desSegments[i] = new NitfRecordPair(this.fileHeader.DESDESC[i].getLDSH(),
                    this.fileHeader.DESDESC[i].getLD());
                this.desSegments[i].read(in);
            } 
        }
        
        // read RES segments
        if (this.fileHeader.getNUMRES() > 0)
        {
            this.resSegments = new ReservedExtensionSegment[this.fileHeader.RESDESC.length];
            
            for (int i = 0; i < this.fileHeader.RESDESC.length; i++)
            {
                this.resSegments[i] = new ReservedExtensionSegment(this.fileHeader.RESDESC[i].getLRSH(),
                    this.fileHeader.RESDESC[i].getLR());
                this.resSegments[i].read(in);
            } 
        }
    }
    
    
    /**
     * Appends the file header, then each non-null segment in the order read uses, relying on each
     * object's own toString; a null fileHeader, as before read, appends the text null.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append(fileHeader);
        
        // These null checks let this run after a partial read or when a segment kind had a zero
        // count.
        if (imageSegments != null)
        {
            for (int i = 0; i < imageSegments.length; i++)
            {
                if (imageSegments[i] != null)
                {
                    sb.append(imageSegments[i]);
                }
            }
        }
        
        if (graphicSegments != null)
        {
            for (int i = 0; i < graphicSegments.length; i++)
            {
                if (graphicSegments[i] != null)
                {
                    sb.append(graphicSegments[i]);
                }
            }
        }
        
        if (labelSegments != null)
        {
            for (int i = 0; i < labelSegments.length; i++)
            {
                if (labelSegments[i] != null)
                {
                    sb.append(labelSegments[i]);
                }
            }
        }
        
        if (textSegments != null)
        {
            for (int i = 0; i < textSegments.length; i++)
            {
                if (textSegments[i] != null)
                {
                    sb.append(textSegments[i]);
                }
            }
        }
        
        if (desSegments != null)
        {
            for (int i = 0; i < desSegments.length; i++)
            {
                if (desSegments[i] != null)
                {
                    sb.append(desSegments[i]);
                }
            }
        }
        
        if (resSegments != null)
        {
            for (int i = 0; i < resSegments.length; i++)
            {
                if (resSegments[i] != null)
                {
                    sb.append(resSegments[i]);
                }
            }
        }
        
        
        return sb.toString();
    }
    
}
