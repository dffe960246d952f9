/*
 * A repository error carrying a message and an optional numeric code; callers see the message only
 * after ExceptionFactory.maskMessage has processed it.
 */
package oz.framework.repository;

import oz.framework.policy.ExceptionFactory;

public class RepositoryException extends Exception {
  private String message = "";
  private int errorCode = 0;
  public RepositoryException(String message) {
    this.message = message;
  }
  public RepositoryException(int errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  /**
   * Returns only the masked message, without the class-name prefix that the default toString adds.
   */
  @Override
  public String toString() {
    return ExceptionFactory.maskMessage(message);
  }

  @Override
  public String getMessage() {
    return ExceptionFactory.maskMessage(message);
  }
}
