package com.zalberio.tab;

/**
 * Empty package-private class with no members.
 */
class SearchConstraint$1 {
}
