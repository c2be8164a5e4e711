/*
 * Stand-in for the graph server's client library: one server, reached over HTTP.
 */
package oracle.pgx.api;

import oracle.pgx.client.RemoteCoreImpl;
import oracle.pgx.client.ServerMessage;

public class ServerInstance {
  private final String url;
  private final RemoteCoreImpl core;

  ServerInstance(String url) {
    this.url = url;
    this.core = new RemoteCoreImpl(url);
  }

  public boolean isEmbeddedInstance() {
    return !url.startsWith("http");
  }

  /** Opens a session; its id starts with source when one is given. */
  public PgxSession createSession(String source) {
    ServerMessage request = new ServerMessage();
    request.name = source;
    return new PgxSession(this, core, core.call("createSession", request).session);
  }
}
