/*
 * Declares an empty package-private class with no members.
 */
package com.zalberio.beans.util;

class ColorChooserHelper {
}
