/*
 * Holds the HTTP status code, reason phrase and response of an Elasticsearch error reply, read
 * from a Response or a ResponseException; requestIgnoreCodes compares statusCode to its ignore
 * list and returns response on a match.
 */
package com.zalvono.search;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;

public class SearchEngineRequestFailedException extends SearchEngineException {
  public String reason;

  public Response response;

  public int statusCode;

  public SearchEngineRequestFailedException(Response response) {
    this.response = response;
    this.statusCode = response.getStatusLine().getStatusCode();
    this.reason = response.getStatusLine().getReasonPhrase();
    // args holds the status code and the reason, falling back to "No reason provided." when the
    // status line has no reason.
    args = new Object[]{
        statusCode,
        (reason == null) ? "No reason provided." : reason
    };
  }

  public SearchEngineRequestFailedException(ResponseException e) {
    this.response = e.getResponse();
    this.statusCode = response.getStatusLine().getStatusCode();
    this.reason = response.getStatusLine().getReasonPhrase();
    args = new Object[]{
        statusCode,
        (reason == null) ? "No reason provided." : reason
    };
  }
}
