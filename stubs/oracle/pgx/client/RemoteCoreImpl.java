/*
 * Stand-in for the graph server's client library: the calls to a remote graph server, as JSON
 * over HTTP, each answered on this core's thread pool.
 */
package oracle.pgx.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.Pair;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.TwoTablesSparkGraphConfig;

public class RemoteCoreImpl {
  private final String baseUrl;
  private final Context context = new Context();

  public RemoteCoreImpl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /** The client's thread pool: it grows as calls and the Spark jobs chained on them need. */
  public static class Context {
    private final ExecutorService executorService = Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "pgx-client");
      thread.setDaemon(true);
      return thread;
    });

    public ExecutorService getExecutorService() {
      return executorService;
    }
  }

  public Context getContext() {
    return context;
  }

  /** Opens one listener per Spark worker of each side; read tells the direction. */
  public PgxFuture<Pair<List<DataListener>, List<DataListener>>> createListeners(String sessionId,
      TwoTablesSparkGraphConfig config, boolean read) {
    ServerMessage request = request(sessionId, null, config);
    request.flag = read;
    return callAsync("createListeners", request).thenApply(answer ->
        new Pair<>(answer.vertexListeners, answer.edgeListeners));
  }

  /** Sends the graph through the session's listeners; they are closed after when closeListeners. */
  public PgxFuture<Void> storeGraphWithProperties(String sessionId, String graphName,
      TwoTablesSparkGraphConfig config, boolean closeListeners) {
    ServerMessage request = request(sessionId, graphName, config);
    request.flag = closeListeners;
    return callAsync("storeGraph", request).thenApply(answer -> null);
  }

  public ServerMessage request(String sessionId, String name, TwoTablesSparkGraphConfig config) {
    ServerMessage request = new ServerMessage();
    request.session = sessionId;
    request.name = name;
    request.config = config;
    return request;
  }

  public PgxFuture<ServerMessage> callAsync(String operation, ServerMessage request) {
    PgxFuture<ServerMessage> future = new PgxFuture<>();
    context.getExecutorService().execute(() -> {
      try {
        future.complete(call(operation, request));
      } catch (RuntimeException e) {
        future.completeExceptionally(e);
      }
    });
    return future;
  }

  public ServerMessage call(String operation, ServerMessage request) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/" + operation).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(JsonUtil.toJson(request).getBytes(StandardCharsets.UTF_8));
      }
      boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
      ServerMessage answer = JsonUtil.fromJson(readAll(ok ? connection.getInputStream()
          : connection.getErrorStream()), ServerMessage.class);
      if (!ok) {
        throw new IllegalStateException(operation + " failed: " + answer.failure);
      }
      return answer;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    in.close();
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
