/*
 * Wraps an IOException as the cause of a SearchEngineException.
 */
package com.zalvono.search;

import java.io.IOException;

public class SearchEngineIOException extends SearchEngineException {
  public SearchEngineIOException(IOException e) {
    super(e);
  }
}
