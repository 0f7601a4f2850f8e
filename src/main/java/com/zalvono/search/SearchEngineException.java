/*
 * Common base for the search exceptions; both constructors pass the fixed string
 * "search-exception" to ErrorException, one with a cause.
 */
package com.zalvono.search;

import org.primeframework.mvc.ErrorException;

/**
 * Base class for search engine exceptions.
 */
public class SearchEngineException extends ErrorException {
  public SearchEngineException(Throwable e) {
    super("search-exception", e);
  }

  public SearchEngineException() {
    super("search-exception");
  }
}
