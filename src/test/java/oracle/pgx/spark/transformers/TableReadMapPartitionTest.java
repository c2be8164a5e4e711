package oracle.pgx.spark.transformers;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.spark.connection.PgxConnection;
import oracle.pgx.spark.table.GraphTableEot;

import org.junit.Test;

/**
 * The failures of a partition push: an expired listener, and an end-of-table id that does not
 * come back.
 */
public class TableReadMapPartitionTest {
  private final GraphTableScheme scheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, IdType.INTEGER);

  @Test
  public void expiredListener() {
    TableReadAndSendMapPartition<GraphVertexTableTuple> push = new TableReadAndSendMapPartition<>(scheme);
    push.setDescriptors(new ArrayList<>(Arrays.asList(new DataListener("127.0.0.1", 9, 0, 1000))));
    PgxSparkRuntimeException e = assertThrows(PgxSparkRuntimeException.class,
        () -> push.call(0, Collections.emptyIterator()));
    assertTrue(e.getCause() instanceof SocketTimeoutException);
  }

  @Test
  public void endOfTableMismatch() throws Exception {
    try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        try (Socket socket = listener.accept()) {
          PgxConnection connection = new PgxConnection(socket);
          GraphTableScheme received = connection.readScheme();
          Object record;
          do {
            record = connection.read(received);
          } while (!(record instanceof GraphTableEot));
          connection.writeEot(new GraphTableEot(((GraphTableEot) record).id + 1));
          connection.flush();
        } catch (IOException ignored) {
          // the push fails on its own
        }
      }).start();
      TableReadAndSendMapPartition<GraphVertexTableTuple> push = new TableReadAndSendMapPartition<>(scheme);
      push.setDescriptors(new ArrayList<>(Arrays.asList(
          new DataListener("127.0.0.1", listener.getLocalPort(), System.currentTimeMillis(), 60_000))));
      GraphVertexTableTuple vertex = new GraphVertexTableTuple();
      vertex.setId(4);
      PgxSparkRuntimeException e = assertThrows(PgxSparkRuntimeException.class,
          () -> push.call(0, Collections.singletonList(vertex).iterator()));
      assertTrue(e.getMessage().contains("End-of-table error"));
    }
  }
}
