package com.zalberio.beans.layercontrol;
/* SKELETON */
public class LabelOptionsDialog extends javax.swing.JDialog {
}
