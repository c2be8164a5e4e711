/*
 * Stand-in for the graph server's client library: a session on the server, which holds its
 * graphs.
 */
package oracle.pgx.api;

import oracle.pgx.client.RemoteCoreImpl;
import oracle.pgx.client.ServerMessage;
import oracle.pgx.config.TwoTablesSparkGraphConfig;

public class PgxSession {
  private final ServerInstance instance;
  private final RemoteCoreImpl core;
  private final String id;

  PgxSession(ServerInstance instance, RemoteCoreImpl core, String id) {
    this.instance = instance;
    this.core = core;
    this.id = id;
  }

  public ServerInstance getServerInstance() {
    return instance;
  }

  public RemoteCoreImpl getCore() {
    return core;
  }

  public String getId() {
    return id;
  }

  /** Waits on the server for every listener of this session, then builds the graph from them. */
  public PgxFuture<PgxGraph> readGraphWithPropertiesAsync(TwoTablesSparkGraphConfig config, String graphName) {
    ServerMessage request = core.request(id, graphName, config);
    return core.callAsync("readGraph", request).thenApply(answer ->
        new PgxGraph(answer.name, answer.numVertices, answer.numEdges));
  }

  public Analyst createAnalyst() {
    return new Analyst(this);
  }

  public void close() {
    core.call("closeSession", core.request(id, null, null));
  }

  @Override
  public String toString() {
    return "PgxSession[" + id + "]";
  }
}
