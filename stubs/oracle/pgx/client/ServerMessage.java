/*
 * Stand-in for the graph server's client library: a request to, or an answer from, the graph
 * server stand-in, sent as JSON over HTTP.
 */
package oracle.pgx.client;

import java.util.List;
import java.util.Map;

import oracle.pgx.api.DataListener;
import oracle.pgx.config.TwoTablesSparkGraphConfig;

public class ServerMessage {
  public String session;
  public String name;
  public TwoTablesSparkGraphConfig config;
  public boolean flag;
  public double error;
  public double damping;
  public int maxIterations;
  public List<DataListener> vertexListeners;
  public List<DataListener> edgeListeners;
  public long numVertices;
  public long numEdges;
  public Map<String, Double> ranks;
  public String failure;
}
