package oracle.pgx.api.exceptions;

/**
 * Unchecked failure of a transfer between Spark and PGX
 */
public class PgxSparkRuntimeException extends RuntimeException {
  public PgxSparkRuntimeException(String message) {
    super(message);
  }

  public PgxSparkRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
