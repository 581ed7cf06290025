package com.zalberio.jndi.namedres;

import com.zalberio.xmlprot.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
* This connects to the Named Resources using a root filesystem/directory.
* Note: the actual file is just the last component of the name, or path, so,
* for example, having "Maps/World/World" just means that the "World" file
* is in the "Maps/World" context.
*/
public class FileNamedResourceRepository implements NamedResourceRepository {

    private String rootDirectory;
    /**
     * Static, so setAllowFetchSubcontext changes this behaviour for every instance.
     */
    private static boolean allowFetchSubcontext = true;

    // Properties important for saving and restoration of resources.
    private static final XMLOutputter outputter = new XMLOutputter("", false, XMLUtils.getPlatformDefaultEncodingAsMIME());
    private static final SAXBuilder builder = XMLUtils.createSAXBuilder(false);

    /**
    * Creates a reference to a root directory that stores named resources.  This
    * must already exist.
    */
    public FileNamedResourceRepository(String rootUrl) throws IOException {
        // Only the URL's path part is used: "file:/data/res" gives "/data/res". Percent escapes
        // such as %20 are not decoded.
        File rootFile = new File((rootDirectory = new URL(rootUrl).getFile()));
        // Only existence is checked, not that the root is a directory.
        if (!rootFile.exists())
            throw new FileNotFoundException("The root resources dir must already exist: " + rootUrl);
    }

    /**
    * Adds a resource to the named resources repository.  If the parent context does
    * not exist for the resource, or if the resource already exists and replace
    * is false, this will return an exception.
    */
    public void addResource(NamedResource res, boolean replace) throws NamingException {
        String fName = res.getFullName();
        // The parent context must already exist; intermediate contexts are never created here.
        checkParentExists(fName);

        // Check to see if the resource already exists.
        File fileName = resolve(fName);
        // replace=false refuses an existing name; replace=true overwrites it.
        if (!replace && fileName.exists())
            throw new NameAlreadyBoundException(fName + " is already bound. Use rebind(Name, Object) to override.");

        OutputStream out = null;
        try {
            // Opening truncates an existing file, so a failed write leaves it partly written.
            out = new FileOutputStream(fileName);
            outputter.output(new Document(res.toXML()), out);
        } catch (IOException e) {
            throw new NamingException(e.getMessage());
        } finally {
            // A close failure is ignored; write failures already surface as NamingException.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore.
                }
            }
        }
    }

    /**
    * Gets the resource from the repository.  If brief is true, the resource
    * is retrieved without any Element.  A directory is returned as a context
    * resource if fetching a subcontext is allowed.
    */
    public NamedResource fetchResource(String ctxName, String rName, boolean brief) throws NamingException {
        String fName = NamedResourceUtils.composeName(ctxName, rName);
        File file = resolve(fName);
        // A missing file is NameNotFoundException whether brief or not.
        if (!file.exists())
            throw new NameNotFoundException(fName + " not found.");

        NamedResource res = new NamedResource(ctxName, rName);

        if (!file.isDirectory()) { // Get the contents.
            // A brief fetch leaves the element and the read-only flag unset.
            if (!brief) {
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    res.set(builder.build(in).getRootElement());
                    // Read-only reflects only whether this process can write the file.
                    res.setReadOnly(!file.canWrite());
                } catch (Exception e) {
                    // The underlying parse or I/O message is dropped.
                    throw new NamingException("An error occurred while retrieving the resource.");
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                            in = null;
                        } catch (IOException e) {
                            /* ignore */
                        }
                    }
                }
            }
        } else if (allowFetchSubcontext) { // Actually a context.
            // A directory is returned as a context resource with no element.
            res.setContext(true);
        } else {
            throw new InvalidNameException(ctxName + " does not refer to a valid named resource.");
        }
        return res;
    }

    /**
     * Sets whether fetching a subcontext is allowed.
     */
    public void setAllowFetchSubcontext(boolean allow){
        allowFetchSubcontext = allow;
    }

    /**
    * This returns a List of the resources in the directory named by the given
    * context and name.
    */
    public List fetchResources(String ctxName, String rName, boolean brief) throws NamingException {
        String fName = NamedResourceUtils.composeName(ctxName, rName);

        File dirFile = resolve(fName);
        if (dirFile.exists()) {
            if (dirFile.isDirectory()) {
                // get all the subfiles
                String[] files = dirFile.list();
                List resources = new ArrayList();
                for (int i = 0; i < files.length; i++) {
                    // Each child name is relative to ctxName. With ctx "Maps", rName "World" and
                    // file "US", this fetches "World/US" in "Maps". When subcontext fetches are
                    // disallowed, one subdirectory aborts the whole listing.
                    resources.add(fetchResource(ctxName, NamedResourceUtils.composeName(rName, files[i]), brief));
                }
                return resources;
            } else {
                throw new InvalidNameException(fName + " is not a valid context");
            }
        } else {
            throw new NameNotFoundException(fName + " not found");
        }
    }

    /**
    * Renames a resource to a new name.  Contexts can't be renamed.
    */
    public void renameResource(String ctxName, String oName, String nName) throws NamingException {
        // Check to see if the name is already bound.
        String nFName = NamedResourceUtils.composeName(ctxName, nName);
        // The target's parent must exist and the target must be free before the old name is
        // checked.
        checkParentExists(nFName);

        File nFile = resolve(nFName);
        if (nFile.exists())
            throw new NameAlreadyBoundException(nFName + " is already bound.");

        // Check to see if the old resource exists.
        String oFName = NamedResourceUtils.composeName(ctxName, oName);
        checkParentExists(oFName);

        File oFile = resolve(oFName);
        if (!oFile.exists())
            throw new NameNotFoundException(oFName + " not found");

        // Only files are renamed; directories are refused.
        if (!oFile.isDirectory()) {
            if (!oFile.renameTo(nFile))
                throw new NamingException("Unable to rename " + oFName + " to " + nFName);
        } else
            throw new NamingException("Can't rename context: " + oFName);
    }

    /**
    * Does nothing for a file repository.
    */
    public void transformResource(NamedResource res) throws NamingException {
        // Not implemented here.
    }

    /**
    * Removes a resource from the repository.  Contexts can't be removed
    * with this method.
    */
    public void removeResource(String ctxName, String rName) throws NamingException {
        String fName = NamedResourceUtils.composeName(ctxName, rName);
        // A missing resource is silently ignored, so removal is idempotent.
        checkParentExists(fName);

        File file = resolve(fName);
        if (file.exists()) {
            if (file.isDirectory())
                throw new NamingException("Can't remove context: " + fName + ".  Use destroySubcontext(name) to remove a context.");
            else
                file.delete();
        }
    }

    /**
    * Creates a context, as a new directory, in the resource repository.  If the
    * context already exists, an exception is thrown.
    */
    public void addResourceContext(String ctxName) throws NamingException {
        // mkdir creates one level only, so the parent context must exist.
        checkParentExists(ctxName);

        File dirFile = resolve(ctxName);
        if (dirFile.exists())
            throw new NameAlreadyBoundException("The given context already exists.");

        if (!dirFile.mkdir())
            throw new NamingException("Unable to create new context.");
    }

    /**
    * Removes a context in the resource repository.  If the context does not exist,
    * an exception should be thrown.
    */
    public void removeResourceContext(String ctxName) throws NamingException {
        File file = resolve(ctxName);
        if (file.exists()) {
            if (file.isDirectory()) {
                // File.delete removes only empty directories, so any failure is reported as "not
                // empty".
                if (!file.delete())
                    throw new ContextNotEmptyException(ctxName + " is not empty.");
            } else {
                throw new NotContextException("Can't remove resource: " + ctxName + ".  Use unbind(name) to remove a resource.");
            }
        } else {
            throw new NameNotFoundException(ctxName + " not found");
        }
    }

    // private methods...

    /**
    * Returns an abstract File object from the given name.
    */
    private File toFile(String name) {
        // An empty name gives the root directory itself.
        return new File(rootDirectory, name);
    }

    /**
    * Returns the File for the given name, making sure it lies within the root directory.
    */
    private File resolve(String name) throws InvalidNameException {
        // Canonical paths resolve ".." and symbolic links. With root "/data/res", the name
        // "../etc" becomes "/data/etc" and is rejected.
        File file = toFile(name);
        String root;
        String path;
        try {
            root = toFile("").getCanonicalPath();
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new InvalidNameException(name + " is not a valid name.");
        }
        // Adding the separator keeps "/data/res2" from matching root "/data/res". The equals test
        // still admits the root itself.
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        if (!path.equals(root) && !path.startsWith(prefix))
            throw new InvalidNameException(name + " is not within the repository.");
        return file;
    }

    /**
    * If the intermediate, parent context for the given name does not exist, a
    * NameNotFoundException is thrown.
    */
    private void checkParentExists(String name) throws NameNotFoundException {
        // The name is not resolved here; resolve, called after this by the callers that check
        // parents, does the containment test.
        File parentFile = toFile(name).getParentFile();
        if (!parentFile.exists())
            throw new NameNotFoundException("Intermediate context does not exist: " + parentFile);
    }

}
