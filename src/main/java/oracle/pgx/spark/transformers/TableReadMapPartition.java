/*
 * Streams one Spark partition's rows to a list of PGX data listeners. call opens a connection to
 * each listener and sends it the table scheme. It then passes the rows to the subclass's
 * readTable, which can use the already filled connections field to write them. Afterwards each
 * connection gets a random end-of-table id that must be echoed back, and the finally block closes
 * every connection. portDescriptors must be set, through the two-argument constructor or
 * setDescriptors, before call runs, because the first loop iterates it.
 */
package oracle.pgx.spark.transformers;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.spark.connection.PgxConnection;
import oracle.pgx.spark.table.GraphTableEot;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.Function2;

public abstract class TableReadMapPartition<RowType> implements Function2<Integer, Iterator<RowType>, Iterator<Integer>> {
    protected static final Logger LOG = LogManager.getLogger(TableReadMapPartition.class);
    /**
     * Shared across instances; it only supplies the end-of-table ids checked in step 3.
     */
    private static final Random RANDOM = new Random();

    protected GraphTableScheme tableScheme;
    /**
     * Null after the one-argument constructor until setDescriptors is called.
     */
    protected ArrayList<DataListener> portDescriptors;
    protected ArrayList<PgxConnection> connections;

    public TableReadMapPartition(final GraphTableScheme tableScheme) {
        this(null, tableScheme);
    }

    public TableReadMapPartition(final ArrayList<DataListener> portDescriptors, final GraphTableScheme tableScheme) {
        this.tableScheme = tableScheme;
        this.portDescriptors = portDescriptors;
        this.connections = new ArrayList<>();
    }

    public void setDescriptors(final ArrayList<DataListener> portDescriptors) {
        this.portDescriptors = portDescriptors;
    }

    @Override
    public Iterator<Integer> call(Integer index, Iterator<RowType> rows) {
        try {
            LOG.info("Started Spark task: " + index + ", descriptor" + this.portDescriptors);
            // Step 1. Connect to all listeners
            for (DataListener portDescriptor : portDescriptors) {
                LOG.info("Try to connect to: " + portDescriptor);
                // An expired descriptor stops the task before connecting; the
                // SocketTimeoutException is wrapped by the catch below.
                if (portDescriptor.isExpired()) {
                    throw new SocketTimeoutException(
                            "Cannot make a connection: socket has been expired: " + index + ", "
                                    + portDescriptor.getOpenTimeMs() + "," + portDescriptor.getTimeoutMs());
                }
                final PgxConnection connection = new PgxConnection(portDescriptor);
                connection.connect();
                // The connection is recorded before the scheme is written, so a failure while
                // writing still lets the finally block close it.
                connections.add(connection);
                connection.writeScheme(tableScheme);
                connection.flush();
                LOG.info("Table scheme: " + tableScheme);
            }

            LOG.info("all connections have made: " + this.connections.size());

            // Step 2. Read data for each partition on Spark
            final Iterator<Integer> ret = readTable(index, rows);

            // The iterator from readTable is returned untouched, with all of its elements.
            LOG.info("data send done: " + this.connections.size());

            // Step 3. Write EOT
            for (PgxConnection connection : connections) {
                // Each connection gets its own random id and must echo it back, e.g. writing id 42
                // and reading 42 passes; any other value aborts the task.
                final GraphTableEot eot = new GraphTableEot(RANDOM.nextInt());
                connection.writeEot(eot);
                connection.flush();
                final GraphTableEot retEOT = connection.readEot();
                if (eot.id != retEOT.id)  {
                    throw new PgxSparkRuntimeException("End-of-table error");
                }
            }

            LOG.info("closing connections: " + this.connections.size());
            return ret;
        } catch (Exception e) {
            // Every failure, including the end-of-table PgxSparkRuntimeException thrown above, is
            // rewrapped with its class and message.
            throw new PgxSparkRuntimeException(e.getClass() + ": " + e.getMessage(), e);
        } finally {
            // Step 4. Close all
            quietlyClose(connections);
        }
    }

    protected GraphTableScheme getTableScheme() {
        // The assert only fires when assertions are enabled with -ea.
        assert tableScheme != null;
        return tableScheme;
    }

    /**
     * Implementations consume the partition's rows and send them over the open connections; the
     * Integer iterator they return is handed back to Spark as is.
     */
    protected abstract Iterator<Integer> readTable(Integer index, Iterator<RowType> rows);

    /**
     * A close that throws is logged and the loop continues, so one failing connection does not
     * leave the others open; null lists and null entries are skipped.
     */
    static void quietlyClose(final Iterable<PgxConnection> connections) {
        if (connections == null) {
            return;
        }
        for (PgxConnection connection : connections) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                final String errorMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
                LOG.error(errorMsg, e);
            }
        }
    }


}
