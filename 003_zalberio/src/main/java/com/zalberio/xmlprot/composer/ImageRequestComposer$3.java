package com.zalberio.xmlprot.composer;

/**
 * An empty package-private class with no members.
 */
class ImageRequestComposer$3 {
}
