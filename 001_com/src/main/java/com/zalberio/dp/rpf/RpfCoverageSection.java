/*
 * Models an RPF coverage section: four corner latitude/longitude pairs, followed by resolution and
 * interval values. Building it from a stream reads all twelve doubles at the current position in
 * one pass. RpfFrame and RpfImageReader each build one by seeking to the location recorded for the
 * coverage section. RpfImageReader turns the corners into a bounding rectangle.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfCoverageSection extends RpfSection {
    /**
     * Corner pairs in the order the stream stores them: north-west, south-west, north-east and
     * south-east. Each corner is a latitude and then a longitude.
     */
    public double nwlat;
    public double nwlon;
    public double swlat;
    public double swlon;
    public double nelat;
    public double nelon;
    public double selat;
    public double selon;
    public double nsVertRes;
    public double ewHorRes;
    public double latInterval;
    public double lonInterval;
    
    public RpfCoverageSection() { }
    
    public RpfCoverageSection(ImageInputStream stream) throws IOException,
    RpfException {
    	super(stream);
    }
    
    /**
     * Consumes 96 bytes: twelve doubles of 8 bytes each. The stream's current byte order is used,
     * and the order of the assignments must match the stored field order. A short stream stops
     * with an IOException and leaves the later fields at their earlier values.
     */
    public void read(ImageInputStream stream, Properties properties)
    throws IOException, RpfException {
    	nwlat = stream.readDouble();
    	nwlon = stream.readDouble();
    	swlat = stream.readDouble();
    	swlon = stream.readDouble();
    	nelat = stream.readDouble();
    	nelon = stream.readDouble();
    	selat = stream.readDouble();
    	selon = stream.readDouble();
    	nsVertRes = stream.readDouble();
    	ewHorRes = stream.readDouble();
    	latInterval = stream.readDouble();
    	lonInterval = stream.readDouble();
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Coverage Section:\n");
        buffer.append(" nw (lat/lon) = (" + nwlat + ", " + nwlon + ")\n");
        buffer.append(" sw (lat/lon) = (" + swlat + ", " + swlon + ")\n");
        buffer.append(" ne (lat/lon) = (" + nelat + ", " + nelon + ")\n");
        buffer.append(" se (lat/lon) = (" + selat + ", " + selon + ")\n");
        buffer.append(" ns vertical resolution = " + nsVertRes + "\n");
        buffer.append(" ew horizontal resolution = " + ewHorRes + "\n");
        buffer.append(" lat interval = " + latInterval + "\n");
        buffer.append(" lon interval = " + lonInterval + "\n");
        return buffer.toString();
    }
}
