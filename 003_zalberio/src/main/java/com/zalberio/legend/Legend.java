package com.zalberio.legend;

import com.zalberio.util.ParamList;

import java.awt.Font;
import java.awt.Insets;
import java.io.OutputStream;

/**
 * A legend: a titled key of renditions and their descriptions that can be shown in Swing or
 * written out as an image.
 */
public interface Legend
{
    public String getTitle();

    public void setTitle(String title);

    public Font getTitleFont();

    public void setTitleFont(Font titleFont);

    public Insets getTitleInsets();

    public void setTitleInsets(Insets insets);

    public Font getLegendKeyFont();

    public void setLegendKeyFont(Font keyFont);

    public Insets getLegendKeyInsets();

    public void setLegendKeyInsets(Insets keyInsets);

    /** Writes the legend as an image of the MIME type (GIF when null) to a file. */
    public void toFile(String fileName, String imageType) throws Exception;

    /** Writes the legend as an image of the MIME type (GIF when null) to a stream. */
    public void toStream(OutputStream out, String imageType) throws Exception;

    public ParamList getParamList();
}
