/*
 * Thrown for IO failures reaching Elasticsearch and for JSON serialization failures.
 */
package com.zalvono.search;

public class SearchEngineUnavailableException extends SearchEngineException {
  public SearchEngineUnavailableException(Throwable e) {
    super(e);
  }
}
