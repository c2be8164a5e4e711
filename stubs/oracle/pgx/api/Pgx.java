/*
 * Stand-in for the graph server's client library: the entry point to a server.
 */
package oracle.pgx.api;

public class Pgx {
  public static ServerInstance getInstance(String url) {
    return new ServerInstance(url);
  }
}
