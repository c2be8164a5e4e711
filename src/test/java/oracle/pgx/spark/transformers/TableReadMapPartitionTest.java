/*
 * Runs TableReadAndSendMapPartition.call against loopback sockets and checks how a partition push
 * ends. The push helper opens a server socket and starts listen on a background thread to act as
 * the receiver. It then hands call a DataListener for that port and a row iterator of numbered
 * vertices. The shift that listen adds to the echoed end-of-table id decides whether the push
 * succeeds.
 */
package oracle.pgx.spark.transformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Iterator;
import java.util.List;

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
  /**
   * A vertex table with integer ids, shared by every test; the listener thread reads whatever
   * scheme call sends, not this field.
   */
  private final GraphTableScheme scheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, IdType.INTEGER);

  @Test
  public void expiredListener() {
    TableReadAndSendMapPartition<GraphVertexTableTuple> push = new TableReadAndSendMapPartition<>(scheme);
    // Open time 0 plus a 1000 ms timeout lies far in the past, so the listener is already expired
    // before call runs; the test expects the failure's cause to be a SocketTimeoutException.
    push.setDescriptors(new ArrayList<>(Arrays.asList(new DataListener("127.0.0.1", 9, 0, 1000))));
    PgxSparkRuntimeException e = assertThrows(PgxSparkRuntimeException.class,
        () -> push.call(0, Collections.emptyIterator()));
    assertTrue(e.getCause() instanceof SocketTimeoutException);
  }

  /** Takes one connection: reads the scheme and the records up to the EOT, and answers its id plus shift. */
  private static void listen(ServerSocket listener, int shift) {
    new Thread(() -> {
      try (Socket socket = listener.accept()) {
        PgxConnection connection = new PgxConnection(socket);
        GraphTableScheme received = connection.readScheme();
        Object record;
        do {
          record = connection.read(received);
        } while (!(record instanceof GraphTableEot));
        // A shift of 0 echoes the id unchanged and call succeeds, while a shift of 1 makes call
        // report an end-of-table error.
        connection.writeEot(new GraphTableEot(((GraphTableEot) record).id + shift));
        connection.flush();
      } catch (IOException ignored) {
        // the push fails on its own
      }
    }).start();
  }

  private Iterator<Integer> push(int shift, int vertices) throws Exception {
    // Port 0 takes any free port, and backlog 1 admits the single connection; closing this server
    // socket after call returns leaves the socket that listen accepted open.
    try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      listen(listener, shift);
      TableReadAndSendMapPartition<GraphVertexTableTuple> push = new TableReadAndSendMapPartition<>(scheme);
      push.setDescriptors(new ArrayList<>(Arrays.asList(
          new DataListener("127.0.0.1", listener.getLocalPort(), System.currentTimeMillis(), 60_000))));
      List<GraphVertexTableTuple> rows = new ArrayList<>();
      for (int i = 0; i < vertices; i++) {
        GraphVertexTableTuple vertex = new GraphVertexTableTuple();
        vertex.setId(i);
        rows.add(vertex);
      }
      return push.call(0, rows.iterator());
    }
  }

  @Test
  public void sentCountComesBack() throws Exception {
    // Two vertices with ids 0 and 1 are pushed, and call yields exactly one value, that count, 2.
    Iterator<Integer> sent = push(0, 2);
    assertEquals(Integer.valueOf(2), sent.next());
    assertFalse(sent.hasNext());
  }

  @Test
  public void endOfTableMismatch() {
    PgxSparkRuntimeException e = assertThrows(PgxSparkRuntimeException.class, () -> push(1, 1));
    assertTrue(e.getMessage().contains("End-of-table error"));
  }
}
