/*
 * Stand-in for the graph server's client library: a socket that the server opened for one Spark
 * worker, and how long it stays open.
 */
package oracle.pgx.api;

import java.io.Serializable;

public class DataListener implements Serializable {
  private String host;
  private int port;
  private long openTimeMs;
  private long timeoutMs;

  private DataListener() {
  }

  public DataListener(String host, int port, long openTimeMs, long timeoutMs) {
    this.host = host;
    this.port = port;
    this.openTimeMs = openTimeMs;
    this.timeoutMs = timeoutMs;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public long getOpenTimeMs() {
    return openTimeMs;
  }

  public long getTimeoutMs() {
    return timeoutMs;
  }

  public boolean isExpired() {
    return System.currentTimeMillis() > openTimeMs + timeoutMs;
  }

  @Override
  public String toString() {
    return "DataListener[" + host + ":" + port + "]";
  }
}
