/*
 * Stand-in for the graph server's client library: the types a vertex id may have.
 */
package oracle.pgx.common.types;

public enum IdType {
  INTEGER, LONG, STRING
}
