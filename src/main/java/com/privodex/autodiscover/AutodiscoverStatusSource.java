package com.privodex.autodiscover;

/**
 * Marker interface.
 *
 */
public interface AutodiscoverStatusSource {
}
