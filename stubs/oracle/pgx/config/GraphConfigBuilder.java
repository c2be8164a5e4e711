/*
 * Stand-in for the graph server's client library: where graph config builders start.
 */
package oracle.pgx.config;

public class GraphConfigBuilder {
  public static TwoTablesSparkGraphConfigBuilder forTwoTablesSpark() {
    return new TwoTablesSparkGraphConfigBuilder();
  }
}
