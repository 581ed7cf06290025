package com.zalberio.beans.addlayer;
/* SKELETON */
public interface PageHost {
}
