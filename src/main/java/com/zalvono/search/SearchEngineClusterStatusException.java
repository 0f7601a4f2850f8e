/*
 * Marker subtype of SearchEngineException that adds no state or behavior.
 */
package com.zalvono.search;

public class SearchEngineClusterStatusException extends SearchEngineException {
}
