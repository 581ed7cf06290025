package com.zalberio.beans.theme;
/* SKELETON */
public class ThemeWizardType {
}
