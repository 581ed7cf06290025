package com.zalberio.beans.addlayer;
/* SKELETON */
public class PageJDBCp3 extends AddLayerPage {
}
