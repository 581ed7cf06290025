/*
 * Saves map definition text into a FileMapDefContainer over a temporary directory and reads it
 * back by name. A save creates a file of that name in the directory, and a second save under the
 * same name replaces the text. The container's encoding is used both for writing and for reading.
 */
package com.zalberio.mapdefcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileMapDefContainerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String MAPDEF =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MapDefinition MI_XMLProtocolVersion=\"MI_XML_Protocol_MapPersistence_4_0\">"
        + "<MapDefinitionLayerList/></MapDefinition>\n";

    @Test
    public void storesAndFetchesMapDefinitionsByName() throws Exception
    {
        File dir = tmp.newFolder("maps");
        MapDefContainer container = new FileMapDefContainer(dir.getPath());
        container.setEncoding("UTF-8");
        assertFalse(container.mapExists("world.mdf"));

        container.save("world.mdf", MAPDEF);

        assertTrue(new File(dir, "world.mdf").isFile());
        assertTrue(container.mapExists("world.mdf"));
        assertEquals(MAPDEF, container.load("world.mdf"));
    }

    @Test
    public void savingUnderAnExistingNameReplacesTheDefinition() throws Exception
    {
        MapDefContainer container = new FileMapDefContainer(tmp.getRoot().getPath());
        container.setEncoding("UTF-8");
        container.save("m", MAPDEF);
        // Differs only in how the empty element is written, so equality shows that the second text
        // replaced the first.
        String other = MAPDEF.replace("<MapDefinitionLayerList/>", "<MapDefinitionLayerList></MapDefinitionLayerList>");
        container.save("m", other);
        assertEquals(other, container.load("m"));
    }

    @Test
    public void textIsWrittenAndReadInTheContainerEncoding() throws Exception
    {
        MapDefContainer container = new FileMapDefContainer(tmp.getRoot().getPath());
        container.setEncoding("ISO-8859-1");
        String text = "<MapDefinition Name=\"K\u00f6ln\"/>";
        container.save("koeln", text);
        // ISO-8859-1 stores each character, ö included, in one byte, so the file length equals the
        // character count; UTF-8 would need two bytes for ö.
        assertEquals(text.length(), new File(tmp.getRoot(), "koeln").length());
        assertEquals(text, container.load("koeln"));
    }
}
