/*
 * Stand-in for the graph server's client library: where the two tables of a graph come from.
 */
package oracle.pgx.config;

public enum TwoTablesDatastore {
  SPARK
}
