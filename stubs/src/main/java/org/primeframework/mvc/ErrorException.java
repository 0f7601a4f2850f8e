/*
 * Stand-in for Prime MVC's ErrorException, which no registry here serves. It holds only the
 * members that this library calls: a message key, an optional cause and the message arguments.
 */
package org.primeframework.mvc;

public class ErrorException extends RuntimeException {
  public Object[] args;

  public ErrorException(String messageKey) {
    super(messageKey);
  }

  public ErrorException(String messageKey, Throwable cause) {
    super(messageKey, cause);
  }
}
