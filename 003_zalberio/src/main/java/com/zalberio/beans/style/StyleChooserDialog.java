package com.zalberio.beans.style;
/* SKELETON */
public class StyleChooserDialog extends javax.swing.JDialog {
}
