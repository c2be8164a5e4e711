/*
 * Carries graph tables over one TCP socket to or from a PGX data listener, with buffered data
 * streams in both directions. A connection is opened by connect, from a listener's host and port,
 * or by wrapping a socket that is already connected. The scheme goes first, then tuples and one
 * end-of-table marker. Writes stay in the buffer until flush, and each value's encoding follows
 * its scheme column's property type, so both sides must use the same scheme.
 */
package oracle.pgx.spark.connection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.spark.table.GraphTableEot;

/**
 * A TCP connection to one PGX data listener. Both directions use one format: the table scheme as
 * its JSON, then records, each a tag byte followed by a tuple (ids, the label when the scheme has
 * one, the properties in scheme order) or by the int id of the end-of-table marker.
 */
public class PgxConnection {
    /**
     * Tag bytes that start each record; read treats any byte other than EOT as a tuple.
     */
    private static final byte TUPLE = 1;
    private static final byte EOT = 2;

    private final DataListener descriptor;
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;

    public PgxConnection(final DataListener descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Wraps a socket that is already connected, e.g. one accepted by a listener.
     */
    public PgxConnection(final Socket socket) throws IOException {
        // No listener is kept, so connect must not be called on a connection built this way.
        this.descriptor = null;
        open(socket);
    }

    public void connect() throws IOException {
        open(new Socket(descriptor.getHost(), descriptor.getPort()));
    }

    private void open(final Socket socket) throws IOException {
        this.socket = socket;
        this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public void writeScheme(final GraphTableScheme scheme) throws IOException {
        // writeUTF sends a 2-byte length of modified UTF-8, so the scheme's JSON must encode to at
        // most 65535 bytes or the call throws UTFDataFormatException.
        output.writeUTF(scheme.toString());
    }

    public GraphTableScheme readScheme() throws IOException {
        return GraphTableScheme.fromJson(input.readUTF());
    }

    public void writeTuple(final GraphTableTuple tuple, final GraphTableScheme scheme) throws IOException {
        output.writeByte(TUPLE);
        tuple.writeIds(output);
        if (scheme.getHasLabel()) {
            // A missing label goes out as an empty string, so the reader gets "" back, not null.
            output.writeUTF(tuple.getLabel() == null ? "" : tuple.getLabel());
        }
        final List<GraphPropertyConfig> properties = scheme.getPropertySchemes();
        // Values match scheme columns by position, so the tuple needs at least as many properties
        // as the scheme lists.
        for (int i = 0; i < properties.size(); i++) {
            writeValue(properties.get(i).getType(), tuple.getProperties().get(i));
        }
    }

    public void writeEot(final GraphTableEot eot) throws IOException {
        output.writeByte(EOT);
        output.writeInt(eot.id);
    }

    /**
     * Reads the next record: a tuple of the scheme's table type, or the end-of-table marker.
     */
    public Object read(final GraphTableScheme scheme) throws IOException {
        // The tag byte is consumed before the choice, so each call reads one whole record.
        if (input.readByte() == EOT) {
            return new GraphTableEot(input.readInt());
        }
        // The tuple class follows the scheme's table type, and the tuple's readIds decodes the
        // ids' wire form.
        final GraphTableTuple tuple = scheme.getTableType() == GraphTableScheme.Type.VERTEX_TABLE
                ? new GraphVertexTableTuple() : new GraphEdgeTableTuple();
        tuple.readIds(input, scheme);
        if (scheme.getHasLabel()) {
            tuple.setLabel(input.readUTF());
        }
        for (GraphPropertyConfig property : scheme.getPropertySchemes()) {
            tuple.addProperty(readValue(property.getType()));
        }
        return tuple;
    }

    /**
     * Reads the tuples up to the end-of-table marker, and echoes the marker.
     */
    public List<GraphTableTuple> readTable(final GraphTableScheme scheme) throws IOException {
        final List<GraphTableTuple> tuples = new ArrayList<>();
        Object record;
        while (!((record = read(scheme)) instanceof GraphTableEot)) {
            tuples.add((GraphTableTuple) record);
        }
        // Echoing the same marker id tells the sender the table arrived; without flush it would
        // stay in the buffer.
        writeEot((GraphTableEot) record);
        flush();
        return tuples;
    }

    public GraphTableEot readEot() throws IOException {
        // No scheme is passed, so this works only when the next record is the end-of-table marker.
        return (GraphTableEot) read(null);
    }

    public void flush() throws IOException {
        output.flush();
    }

    public void close() throws IOException {
        // Closing the socket also closes its streams; output still in the buffer is not flushed
        // here.
        if (socket != null) {
            socket.close();
        }
    }

    private void writeValue(final PropertyType type, final Serializable value) throws IOException {
        switch (type) {
            case BOOLEAN:
                output.writeBoolean((Boolean) value);
                break;
            case INTEGER:
                output.writeInt(((Number) value).intValue());
                break;
            case LONG:
                output.writeLong(((Number) value).longValue());
                break;
            case FLOAT:
                output.writeFloat(((Number) value).floatValue());
                break;
            case DOUBLE:
                output.writeDouble(((Number) value).doubleValue());
                break;
            case DATE:
                // Dates travel as epoch milliseconds; a java.sql.Date passes this cast, and
                // readValue returns a plain java.util.Date.
                output.writeLong(((Date) value).getTime());
                break;
            default:
                output.writeUTF(value.toString());
        }
    }

    private Serializable readValue(final PropertyType type) throws IOException {
        switch (type) {
            case BOOLEAN:
                return input.readBoolean();
            case INTEGER:
                return input.readInt();
            case LONG:
                return input.readLong();
            case FLOAT:
                return input.readFloat();
            case DOUBLE:
                return input.readDouble();
            case DATE:
                return new Date(input.readLong());
            default:
                return input.readUTF();
        }
    }
}
