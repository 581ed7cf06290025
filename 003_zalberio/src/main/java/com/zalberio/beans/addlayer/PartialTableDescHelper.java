package com.zalberio.beans.addlayer;
/* SKELETON */
public class PartialTableDescHelper {
}
