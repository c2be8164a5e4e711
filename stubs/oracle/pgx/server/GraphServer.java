/*
 * Stand-in for the graph server: sessions, the listeners that Spark workers push tables to or pull
 * them from, the graphs built from them, and PageRank. JSON over HTTP on 127.0.0.1, by default on
 * port 8966 under /pgx:  java -cp <spark classpath>:<-all jar> oracle.pgx.server.GraphServer [port]
 */
package oracle.pgx.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.client.RemoteCoreImpl;
import oracle.pgx.client.ServerMessage;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.spark.connection.PgxConnection;
import oracle.pgx.spark.table.GraphTableEot;

public class GraphServer {
  /** How long a listener waits for its Spark workers. */
  static final long LISTENER_TIMEOUT_MS = 120_000;

  private final HttpServer http;
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final AtomicInteger counter = new AtomicInteger();

  /** A session's graphs and its open listeners. */
  static class Session {
    final Map<String, StoredGraph> graphs = new ConcurrentHashMap<>();
    final List<Listener> listeners = new ArrayList<>();
  }

  /** One server socket: it takes connections from Spark workers, each in its own thread. */
  static class Listener {
    final ServerSocket socket;
    final DataListener descriptor;
    final GraphTableScheme.Type side;
    final int connections;
    final List<GraphTableTuple> tuples = new ArrayList<>();
    GraphTableScheme scheme;
    int done;
    Exception failure;

    Listener(GraphTableScheme.Type side, int connections) throws IOException {
      this.socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      this.socket.setSoTimeout((int) LISTENER_TIMEOUT_MS);
      this.descriptor = new DataListener("127.0.0.1", socket.getLocalPort(), System.currentTimeMillis(), LISTENER_TIMEOUT_MS);
      this.side = side;
      this.connections = connections;
    }

    /** Read direction: each connection sends the scheme, its tuples and the EOT, which is echoed. */
    void receive() {
      for (int i = 0; i < connections; i++) {
        try {
          Socket socket = this.socket.accept();
          new Thread(() -> {
            try (Socket s = socket) {
              PgxConnection connection = new PgxConnection(s);
              GraphTableScheme received = connection.readScheme();
              finish(received, connection.readTable(received), null);
            } catch (IOException e) {
              finish(null, null, e);
            }
          }).start();
        } catch (IOException e) {
          finish(null, null, e);
          return;
        }
      }
    }

    /** Write direction: one connection takes the scheme, the tuples and the EOT, and echoes it. */
    void send(GraphTableScheme sendScheme, List<? extends GraphTableTuple> rows) throws IOException {
      try (Socket s = socket.accept()) {
        PgxConnection connection = new PgxConnection(s);
        connection.writeScheme(sendScheme);
        for (GraphTableTuple row : rows) {
          connection.writeTuple(row, sendScheme);
        }
        GraphTableEot eot = new GraphTableEot(descriptor.getPort());
        connection.writeEot(eot);
        connection.flush();
        if (connection.readEot().id != eot.id) {
          throw new IOException("End-of-table error");
        }
      }
    }

    synchronized void finish(GraphTableScheme received, List<GraphTableTuple> rows, Exception e) {
      if (e != null) {
        failure = e;
      } else {
        scheme = received;
        tuples.addAll(rows);
      }
      done++;
      notifyAll();
    }

    synchronized void await() throws Exception {
      while (done < connections && failure == null) {
        long left = descriptor.getOpenTimeMs() + descriptor.getTimeoutMs() - System.currentTimeMillis();
        if (left <= 0) {
          throw new IllegalStateException("listener " + descriptor + " timed out: " + done + " of " + connections + " workers done");
        }
        wait(left);
      }
      if (failure != null) {
        throw failure;
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException ignored) {
        // already closed
      }
    }
  }

  public GraphServer(int port, String path) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext(path + "/", this::handle);
    http.start();
  }

  public int getPort() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  public static void main(String[] args) throws IOException {
    GraphServer server = new GraphServer(args.length > 0 ? Integer.parseInt(args[0]) : 8966, "/pgx");
    System.out.println("Graph server stand-in listening on http://127.0.0.1:" + server.getPort() + "/pgx");
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String operation = path.substring(path.lastIndexOf('/') + 1);
    ServerMessage answer;
    int status = 200;
    try {
      answer = dispatch(operation, JsonUtil.fromJson(RemoteCoreImpl.readAll(exchange.getRequestBody()), ServerMessage.class));
    } catch (Exception e) {
      answer = new ServerMessage();
      answer.failure = e.getClass().getSimpleName() + ": " + e.getMessage();
      status = 500;
    }
    byte[] body = JsonUtil.toJson(answer).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private ServerMessage dispatch(String operation, ServerMessage request) throws Exception {
    ServerMessage answer = new ServerMessage();
    if (operation.equals("createSession")) {
      answer.session = (request.name == null ? "session" : request.name) + "-" + counter.incrementAndGet();
      sessions.put(answer.session, new Session());
      return answer;
    }
    Session session = sessions.get(request.session);
    if (session == null) {
      throw new IllegalArgumentException("unknown session " + request.session);
    }
    switch (operation) {
      case "closeSession":
        closeListeners(session);
        sessions.remove(request.session);
        break;
      case "createListeners":
        answer.vertexListeners = openListeners(session, request.config, GraphTableScheme.Type.VERTEX_TABLE, request.flag);
        answer.edgeListeners = openListeners(session, request.config, GraphTableScheme.Type.EDGE_TABLE, request.flag);
        break;
      case "readGraph":
        StoredGraph graph = readGraph(session);
        answer.name = request.name == null ? "graph-" + counter.incrementAndGet() : request.name;
        session.graphs.put(answer.name, graph);
        answer.numVertices = graph.vertices.size();
        answer.numEdges = graph.edges.size();
        break;
      case "storeGraph":
        storeGraph(session, request);
        break;
      case "pagerank":
        answer.ranks = graph(session, request.name).pagerank(request.error, request.damping, request.maxIterations);
        break;
      default:
        throw new IllegalArgumentException("unknown operation " + operation);
    }
    return answer;
  }

  private static StoredGraph graph(Session session, String name) {
    StoredGraph graph = session.graphs.get(name);
    if (graph == null) {
      throw new IllegalArgumentException("unknown graph " + name);
    }
    return graph;
  }

  /** One listener per Spark worker of a side that the config does not skip. */
  private static List<DataListener> openListeners(Session session, TwoTablesSparkGraphConfig config,
      GraphTableScheme.Type side, boolean read) throws IOException {
    boolean vertices = side == GraphTableScheme.Type.VERTEX_TABLE;
    List<DataListener> descriptors = new ArrayList<>();
    if (vertices ? config.isSkipNodes() : config.isSkipEdges()) {
      return descriptors;
    }
    int workers = vertices ? config.getNumSparkNodeWorkers() : config.getNumSparkEdgeWorkers();
    for (int i = 0; i < workers; i++) {
      // Every partition of a side connects to every listener of that side.
      Listener listener = new Listener(side, read ? workers : 1);
      synchronized (session.listeners) {
        session.listeners.add(listener);
      }
      descriptors.add(listener.descriptor);
      if (read) {
        new Thread(listener::receive).start();
      }
    }
    return descriptors;
  }

  private static List<Listener> takeListeners(Session session) {
    synchronized (session.listeners) {
      List<Listener> listeners = new ArrayList<>(session.listeners);
      session.listeners.clear();
      return listeners;
    }
  }

  private static void closeListeners(Session session) {
    takeListeners(session).forEach(Listener::close);
  }

  private static StoredGraph readGraph(Session session) throws Exception {
    List<Listener> listeners = takeListeners(session);
    try {
      GraphTableScheme vertexScheme = null;
      GraphTableScheme edgeScheme = null;
      List<GraphTableTuple> vertices = new ArrayList<>();
      List<GraphTableTuple> edges = new ArrayList<>();
      for (Listener listener : listeners) {
        listener.await();
        if (listener.side == GraphTableScheme.Type.VERTEX_TABLE) {
          vertexScheme = listener.scheme;
          vertices.addAll(listener.tuples);
        } else {
          edgeScheme = listener.scheme;
          edges.addAll(listener.tuples);
        }
      }
      return new StoredGraph(vertexScheme, vertices, edgeScheme, edges);
    } finally {
      listeners.forEach(Listener::close);
    }
  }

  /** Sends slice i of n of the graph's vertices and edges through listener i of each side. */
  private static void storeGraph(Session session, ServerMessage request) throws Exception {
    List<Listener> listeners;
    synchronized (session.listeners) {
      listeners = new ArrayList<>(session.listeners);
    }
    List<Thread> threads = new ArrayList<>();
    List<Exception> failures = new ArrayList<>();
    try {
      StoredGraph graph = graph(session, request.name);
      for (GraphTableScheme.Type side : GraphTableScheme.Type.values()) {
        GraphTableScheme scheme = new GraphTableScheme(side, request.config);
        List<GraphTableTuple> rows = graph.select(scheme);
        List<Listener> sideListeners = listeners.stream().filter(l -> l.side == side).collect(Collectors.toList());
        int n = sideListeners.size();
        for (int i = 0; i < n; i++) {
          List<GraphTableTuple> slice = rows.subList(i * rows.size() / n, (i + 1) * rows.size() / n);
          Listener listener = sideListeners.get(i);
          Thread thread = new Thread(() -> {
            try {
              listener.send(scheme, slice);
            } catch (Exception e) {
              synchronized (failures) {
                failures.add(e);
              }
            }
          });
          thread.start();
          threads.add(thread);
        }
      }
      for (Thread thread : threads) {
        thread.join();
      }
      if (!failures.isEmpty()) {
        throw failures.get(0);
      }
    } catch (Exception e) {
      // The waiting Spark tasks fail on the closed sockets instead of hanging.
      closeListeners(session);
      throw e;
    }
    if (request.flag) {
      synchronized (session.listeners) {
        session.listeners.removeAll(listeners);
      }
      listeners.forEach(Listener::close);
    }
  }
}
