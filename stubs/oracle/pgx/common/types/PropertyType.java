/*
 * Stand-in for the graph server's client library: the types a property may have.
 */
package oracle.pgx.common.types;

import java.util.Locale;

public enum PropertyType {
  BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, STRING, DATE;

  /** The lower-case name, which Spark's StructType.add and GraphPropertyConfig.parse read. */
  @Override
  public String toString() {
    return name().toLowerCase(Locale.ROOT);
  }
}
