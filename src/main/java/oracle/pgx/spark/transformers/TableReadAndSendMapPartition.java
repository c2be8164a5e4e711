package oracle.pgx.spark.transformers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.spark.connection.PgxConnection;

/**
 * Spark partition function for tuple RDDs: each row goes to one of the partition's connections,
 * in turn.
 */
public class TableReadAndSendMapPartition<T extends GraphTableTuple> extends TableReadMapPartition<T> {

    public TableReadAndSendMapPartition(final GraphTableScheme tableScheme) {
        super(tableScheme);
    }

    @Override
    protected Iterator<Integer> readTable(Integer index, Iterator<T> rows) {
        return send(connections, getTableScheme(), rows);
    }

    /**
     * Returns an iterator over one element: the number of rows sent.
     */
    static Iterator<Integer> send(final List<PgxConnection> connections, final GraphTableScheme scheme,
                                  final Iterator<? extends GraphTableTuple> rows) {
        int count = 0;
        try {
            while (rows.hasNext()) {
                connections.get(count % connections.size()).writeTuple(rows.next(), scheme);
                count++;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Collections.singletonList(count).iterator();
    }
}
