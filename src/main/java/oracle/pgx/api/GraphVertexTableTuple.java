package oracle.pgx.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Tuple type which represents a vertex entry in the underlying table
 */
public class GraphVertexTableTuple extends GraphTableTuple implements Serializable {
  private Comparable id;

  public void setId(Comparable id) {
    this.id = id;
  }

  public Comparable getId() {
    return id;
  }

  /**
   * The key of a vertex is its id.
   */
  @Override
  public void setKey(long key) {
    this.id = key;
  }

  /**
   * Vertices carry a single id, so callers must use getId.
   */
  public Comparable getSrcId() {
    throw new NotImplementedException("not implemented");
  }

  public Comparable getDstId() {
    throw new NotImplementedException("not implemented");
  }

  public GraphTableScheme.Type getType() {
    return GraphTableScheme.Type.VERTEX_TABLE;
  }

  /**
   * Layout: the id as a long, an int or a modified-UTF-8 string, with no type tag.
   */
  public void writeIds(DataOutput output) throws IOException {
    if (this.id instanceof Long) {
      output.writeLong((Long) this.id);
    } else if (this.id instanceof Integer) {
      output.writeInt((Integer) this.id);
    } else if (this.id instanceof String) {
      output.writeUTF((String) this.id);
    } else {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", id.getClass()));
    }
  }

  /**
   * Mirrors writeIds(DataOutput): the id width comes from the scheme.
   */
  public void readIds(DataInput input, GraphTableScheme scheme) throws IOException {
    switch (scheme.getVertexIdType()) {
      case LONG:
        this.id = input.readLong();
        break;
      case INTEGER:
        this.id = input.readInt();
        break;
      case STRING:
        this.id = input.readUTF();
        break;
      default:
        throw new PgxSparkRuntimeException(ErrorMessages
            .getMessage("UNSUPPORTED_KEY_TYPE", scheme.getVertexIdType()));
    }
  }

  /**
   * Layout: an int tag (the IdType ordinal), then the id; a string as an int byte length and its
   * UTF-8 bytes.
   */
  public void writeIds(ByteBuffer output) {
    if (this.id instanceof Long) {
      output.putInt(IdType.LONG.ordinal());
      output.putLong((Long) this.id);
    } else if (this.id instanceof Integer) {
      output.putInt(IdType.INTEGER.ordinal());
      output.putInt((Integer) this.id);
    } else if (this.id instanceof String) {
      output.putInt(IdType.STRING.ordinal());
      putString(output, (String) this.id);
    } else {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", id.getClass()));
    }
  }

  public void readIds(ByteBuffer input) {
    IdType idType = IdType.values()[input.getInt()];
    switch (idType) {
      case LONG:
        this.id = input.getLong();
        break;
      case INTEGER:
        this.id = input.getInt();
        break;
      case STRING:
        byte[] array = new byte[input.getInt()];
        input.get(array);
        this.id = new String(array, StandardCharsets.UTF_8);
        break;
      default:
        throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", idType));
    }
  }

  /**
   * The id is the first column. Returns 1, the index of the first unread column.
   */
  public int setIds(String[] columns, GraphTableScheme scheme) {
    String column = columns[0].trim();
    switch (scheme.getVertexIdType()) {
      case LONG:
        this.id = Long.parseLong(column);
        break;
      case INTEGER:
        this.id = Integer.parseInt(column);
        break;
      case STRING:
        this.id = column;
        break;
      default:
        throw new PgxSparkRuntimeException(ErrorMessages
            .getMessage("UNSUPPORTED_KEY_TYPE", scheme.getVertexIdType()));
    }
    return 1;
  }

  /** Create vertex table tuple from a row **/
  public static <T> GraphVertexTableTuple getTuple(T row, Method[] getMethods) throws IllegalAccessException, InvocationTargetException {
    GraphVertexTableTuple tuple = new GraphVertexTableTuple();
    tuple.setId((Comparable) getMethods[0].invoke(row));
    return tuple;
  }

  @Override
  public int compareTo(GraphTableTuple o) {
    if (this.getId().equals(o.getId())) {
      return super.compareTo(o);
    }
    return this.getId().compareTo(o.getId());
  }

  @Override
  public String toString() {
    return "Vertex[id: " + this.getId() + "]";
  }
}
