/*
 * Thrown by deserialize when an Elasticsearch response body cannot be read or parsed.
 */
package com.zalvono.search;

public class SearchEngineResponseException extends SearchEngineException {
  public SearchEngineResponseException(Throwable e) {
    super(e);
  }

  public SearchEngineResponseException() {
    super();
  }
}
