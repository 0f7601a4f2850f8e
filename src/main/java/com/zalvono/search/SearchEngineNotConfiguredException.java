package com.zalvono.search;

/**
 * An exception if the SearchEngine was used before it was configured.
 */
public class SearchEngineNotConfiguredException extends SearchEngineException {
}
