package com.zalberio.beans.addlayer;
/* SKELETON */
public class PageXYp1 extends AddLayerPage {
}
