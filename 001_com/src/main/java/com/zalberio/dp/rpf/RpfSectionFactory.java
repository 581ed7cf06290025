/*
 * Maps a location-table section id to the RpfSection subclass that parses it. It can optionally
 * fill the new object from a stream. RpfFrame.getSection seeks to a record's offset and then calls
 * the stream variant.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfSectionFactory {
    /**
     * Only the eight ids listed produce an object. Any other id throws a RuntimeException rather
     * than an RpfException, so a caller that catches only RpfException will not stop it.
     */
    public static RpfSection createSection(int id) {
        RpfSection retSection;
        switch (id) {
            case RpfSection.ID_COVERAGE_SECTION:
                retSection = new RpfCoverageSection();
                break;
            case RpfSection.ID_COMPRESSION_SECTION:
                retSection = new RpfCompressionSection();
                break;
            case RpfSection.ID_COMPRESSION_LOOKUP_SUBSECTION:
                retSection = new RpfLookupSection();
                break;
	    case RpfSection.ID_COLORGRAY_SECTION_SUBHEADER:
		retSection = new RpfColorGraySubheader();
		break;
            case RpfSection.ID_COLORMAP_SUBSECTION:
                retSection = new RpfColormapSection();
                break;
            case RpfSection.ID_IMAGE_DESCR_SUBHEADER:
                retSection = new RpfImageDescriptionSection();
                break;
            case RpfSection.ID_MASK_SUBSECTION:
                retSection = new RpfMaskSection();
                break;
            case RpfSection.ID_SPATIAL_DATA_SUBSECTION:
                retSection = new RpfSpatialDataSection();
                break;
    		default:
                throw new RuntimeException("Can't find RPF section with id="+id);
        }
        return retSection;
    }

    /**
     * Delegates with null properties.
     */
    public static RpfSection createSection(int id, ImageInputStream stream)
    throws IOException,RpfException {
        return createSection(id, stream, null);
    }

    public static RpfSection createSection(int id, ImageInputStream stream,
                                           Properties props)
    throws IOException,RpfException {
        // Reading starts wherever the stream currently points. The caller must seek to the
        // section's location first, as RpfFrame.getSection does.
        RpfSection section = createSection(id);
        section.read(stream, props);
        return section;
    }
}
