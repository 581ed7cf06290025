package com.zalberio.beans.util;

import java.awt.Component;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * <p>Utility class for common operations
 * on files.</p>
 */
public final class FileDialogUtil {
    private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings"); //$NON-NLS-1$
    private static final String cantOpenTitle =  strings.getString("Cant_Open"); //$NON-NLS-1$
    private static final String fileExistsTitle = strings.getString("File_Exists"); //$NON-NLS-1$
    private static final String fileAlreadyExistsMessage = strings.getString("file_already_exists"); //$NON-NLS-1$
    
    
    /**
     * Prompt the user for a file to open.
     * @param comp 		the component over which to display the 
     * 			JFileChooser dialog.
     * @param fch		A fileChooser which has previously been created
     * 			with any previously applied customizations (such
     * 			as prior directory), or set it to null to create
     * 			a new one.
     * @param directory		the directory under which to locate the file.
     *			Use null if you wish the JFileChooser to use
     * 			the user's current directory.
     * @param title		the title to display in the file chooser.
     * @param errorMessage	the error message to display when the user
     * 			attempts to open a file which is inappropriate
     * 			(usually, a file of the wrong type).
     * @param filter	The ExtensionFitler to use in the FileChooser dialog.
     * @param validExtensions an array of Strings specifying the extensions
     * 			which should be treated as valid by the method.
     */
    public static String getFileToOpenFromUser(Component comp, 
	    JFileChooser fch,
	    String directory,
	    String title,
	    String errorMessage,
	    ExtensionFilter filter,
	    String[] validExtensions) {
	
	// *** INITIALIZE THE FILE CHOOSER ***
	if (fch == null) {
	    if (directory == null) {
		fch = new JFileChooser();
	    } else {
		fch = new JFileChooser(new File(directory));
	    }
	} else {
	    // A supplied chooser keeps its previous directory unless a directory is given here.
	    if (directory!=null) {
		fch.setCurrentDirectory(new File(directory));
	    }
	}
	fch.setFileSelectionMode(JFileChooser.FILES_ONLY);
	fch.setDialogTitle(title);
	fch.setFileFilter(filter);
	int choiceMade = fch.showOpenDialog(comp);
	
	// *** DETERMINE THE FILE THE USER CHOSE ***
	File selFile = fch.getSelectedFile();
	// A cancelled or closed dialog, or one with nothing selected, returns null without showing any
	// message.
	if (selFile==null || choiceMade!=JFileChooser.APPROVE_OPTION) {
	    return null;
	}
	String path = selFile.getPath();

	// *** ENSURE THAT THE FILE HAS A VALID EXTENSION ***
	String fileName = selFile.getName();
	// Only the last four characters are compared, so an extension is matched only if it is three
	// letters plus the dot; "map.tab" yields ".tab" but "a.jpeg" yields "jpeg".
	String currExt = fileName.substring(Math.max(fileName.length()-4,0)).toLowerCase();
	int ind_ext_len = validExtensions.length;
	String[] exts = new String[ind_ext_len];
	for (int m=0; m<ind_ext_len; m++) {
	    exts[m] = validExtensions[m].toLowerCase();
	    // Extensions may be given with or without the leading dot; both "tab" and ".TAB" become
	    // ".tab" before comparing.
	    if (!exts[m].startsWith(".")) {
		exts[m] = new String(".").concat(exts[m]);
	    }
	    if (currExt.equals(exts[m])) {
		return path;
	    }
	}
	
	// *** IF THE FILE HAS NO VALID EXTENSION ***
	// Tell the user their choice wasn't appropriate
	// and return null.
	JOptionPane.showMessageDialog(fch, errorMessage, cantOpenTitle,
		JOptionPane.WARNING_MESSAGE);
	return null;
    }

    /**
     * Prompts for a save path, appending the given extension when the chosen name does not already
     * end in it, and asks before reusing an existing file. Returns null on cancel.
     */
    public static String getFileToSaveFromUser(Component comp, 
	    JFileChooser fch,
	    String directory,
	    String title,
	    ExtensionFilter filter,
	    String ext) {
	
	boolean needFileName = true;
	String path = null;

	if (fch == null) {
	    if (directory == null) {
		fch = new JFileChooser();
	    } else {
		fch = new JFileChooser(new File(directory));
	    }
	} else {
	    if (directory!=null) {
		// Unlike the open case, a supplied chooser gets the directory as its selected file rather
		// than its current directory.
		fch.setSelectedFile(new File(directory));
	    }
	}

	fch.setFileSelectionMode(JFileChooser.FILES_ONLY);
	fch.setDialogTitle(title);
	fch.setFileFilter(filter);

	while (needFileName) {
	    int choiceMade = fch.showSaveDialog(comp);
	    File selFile = fch.getSelectedFile();
	    if (selFile==null || choiceMade!=JFileChooser.APPROVE_OPTION) {
		return null;
	    }
	    path = selFile.getPath();
	    String fileName = selFile.getName();
	    String currExt = fileName.substring(Math.max(fileName.length()-4,0)).toLowerCase();
	    ext = ext.toLowerCase();
	    if (!ext.startsWith(".")) {
		ext = new String(".").concat(ext);
	    }
	    // A name whose last four characters differ from the extension gets it appended, so
	    // "roads.TAB" with ".tab" stays as is, while "roads" becomes "roads.tab".
	    if (currExt.equals(ext)==false) {
		path = path.concat(ext);
	    }
	    needFileName = false;

	    // Check if there already exists a file
	    // with the same name.
	    File newFile = new File(path);
	    if (newFile.exists()) {
		int overwriteAnswer = JOptionPane.showConfirmDialog(comp, fileAlreadyExistsMessage, fileExistsTitle,
			JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

		// Answering No reopens the save dialog; Yes or closing the confirmation keeps the existing
		// path.
		if (overwriteAnswer == JOptionPane.NO_OPTION) {
		    needFileName = true;
		}

	    }
	}
	return path;
    }
    
    /**
     * Replaces a trailing three-letter extension or appends one: "a.txt" with "tab" gives "a.tab",
     * "data" gives "data.tab". A null name or extension returns the name unchanged.
     */
    public static String ensureFileExtension(String fileName, String ext) {
	if (fileName == null || ext == null) {
	    return fileName;
	} else {
	    if (!ext.startsWith(".")) {
		ext = new String(".").concat(ext);
	    }
	    int lenFilename = fileName.length();
	    String newFilename;
	    // Only a dot exactly four characters from the end counts as an extension, so "a.jpeg"
	    // becomes "a.jpeg.tab".
	    if (lenFilename >= 4 && fileName.substring(lenFilename-4).startsWith(".")) {
		newFilename = new StringBuffer().append(fileName.substring(0, lenFilename-4)).append(ext).toString();
	    } else {
		newFilename = new StringBuffer().append(fileName).append(ext).toString();
	    }

	    return newFilename;
	}
    }
}
