package oracle.pgx.spark.transformers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.spark.connection.PgxConnection;

import org.apache.spark.api.java.function.Function2;

/**
 * Spark partition function for the write direction: partition i connects to listener i, reads the
 * scheme and the tuples up to the end-of-table marker, echoes the marker and returns the tuples.
 */
public class TableReceiveAndWriteMapPartition<T extends GraphTableTuple> implements Function2<Integer, Iterator<Integer>, Iterator<T>> {
    private final ArrayList<DataListener> portDescriptors;

    public TableReceiveAndWriteMapPartition(final ArrayList<DataListener> portDescriptors) {
        this.portDescriptors = portDescriptors;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<T> call(Integer index, Iterator<Integer> workers) {
        // A side that the config skips gets no listeners, and its partitions stay empty.
        if (portDescriptors.isEmpty()) {
            return Collections.emptyIterator();
        }
        final PgxConnection connection = new PgxConnection(portDescriptors.get(index));
        try {
            connection.connect();
            return (Iterator<T>) connection.readTable(connection.readScheme()).iterator();
        } catch (Exception e) {
            throw new PgxSparkRuntimeException(e.getClass() + ": " + e.getMessage(), e);
        } finally {
            TableReadMapPartition.quietlyClose(Collections.singletonList(connection));
        }
    }
}
