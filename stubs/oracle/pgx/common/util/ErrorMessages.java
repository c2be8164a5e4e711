/*
 * Stand-in for the graph server's client library: builds an error message from its key and
 * arguments.
 */
package oracle.pgx.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class ErrorMessages {
  public static String getMessage(String key, Object... args) {
    return key + ": " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
  }
}
