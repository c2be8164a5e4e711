/*
 * Stand-in for the graph server's client library: runs algorithms on the server.
 */
package oracle.pgx.api;

import java.util.Map;

import oracle.pgx.client.ServerMessage;

public class Analyst {
  private final PgxSession session;

  Analyst(PgxSession session) {
    this.session = session;
  }

  /** PageRank by power iteration; the property holds each vertex's rank, by vertex id. */
  @SuppressWarnings("unchecked")
  public <ID> VertexProperty<ID, Double> pagerank(PgxGraph graph, double error, double damping, int maxIterations) {
    ServerMessage request = session.getCore().request(session.getId(), graph.getName(), null);
    request.error = error;
    request.damping = damping;
    request.maxIterations = maxIterations;
    Map<?, Double> ranks = session.getCore().call("pagerank", request).ranks;
    return new VertexProperty<>("pagerank", (Map<ID, Double>) ranks);
  }
}
