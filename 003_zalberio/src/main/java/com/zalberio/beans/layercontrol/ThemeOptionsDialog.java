package com.zalberio.beans.layercontrol;
/* SKELETON */
public class ThemeOptionsDialog extends javax.swing.JDialog {
}
