/*
 * Holds one edge row of a graph table, meaning an optional numeric key plus source and destination
 * vertex ids that share one type: Long, Integer or String. It fills these from a reflected row
 * object, from split text columns, or from two binary forms, and it writes them back out in those
 * same binary forms. The DataOutput form depends on the GraphTableScheme to know whether a key is
 * present and which id type to read. The ByteBuffer form carries the key and a type tag itself, so
 * it needs no scheme. Edges sort by source id, then destination id.
 */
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
 * Tuple type which represents an edge entry in the underlying table
 */
public class GraphEdgeTableTuple extends GraphTableTuple implements Serializable {
  /**
   * Sentinel for "no key assigned"; a fresh tuple keeps it until setKey or a read replaces it.
   */
  private static final long INVALID_EDGE_KEY = Long.MAX_VALUE;
  private long edgeKey = INVALID_EDGE_KEY;
  private Comparable srcId;
  private Comparable dstId;

  /**
   * Sets both ends in one call; getTuple uses it to fill a tuple reflected from a row object.
   */
  void setId(Comparable srcId, Comparable dstId) {
    this.srcId = srcId;
    this.dstId = dstId;
  }

  public long getKey() {
    return this.edgeKey;
  }

  @Override
  public final void setKey(long edgeKey) {
    this.edgeKey = edgeKey;
  }

  /**
   * An edge has no single id, so this always throws; callers use getSrcId and getDstId instead.
   */
  public Comparable getId() {
    throw new NotImplementedException("not implemented");
  }

  public Comparable getSrcId() {
    return srcId;
  }

  public Comparable getDstId() {
    return dstId;
  }

  public GraphTableScheme.Type getType() {
    return GraphTableScheme.Type.EDGE_TABLE;
  }

  /**
   * Writes the key only when one was assigned, then the two ids with no type tag. The reader
   * learns the layout from the scheme, so the key must be set exactly when the scheme's
   * getLoadKey() is true. Both ids must have the same one of the three types; a mix such as Long
   * and Integer reaches the exception.
   */
  public void writeIds(DataOutput output) throws IOException {
    if (this.edgeKey != INVALID_EDGE_KEY) {
      output.writeLong(this.edgeKey);
    }

    // write ids of src and dst
    if (this.srcId instanceof Long && this.dstId instanceof Long) {
      output.writeLong((Long) this.srcId);
      output.writeLong((Long) this.dstId);
    } else if (this.srcId instanceof Integer && this.dstId instanceof Integer) {
      output.writeInt((Integer) this.srcId);
      output.writeInt((Integer) this.dstId);
    } else if (this.srcId instanceof String && this.dstId instanceof String) {
      output.writeUTF((String) this.srcId);
      output.writeUTF((String) this.dstId);
    } else {
      throw new PgxSparkRuntimeException(
          ErrorMessages
              .getMessage("UNSUPPORTED_KEY_TYPE", srcId.getClass() + ", " + dstId.getClass()));
    }
  }

  /**
   * Reverses the DataOutput form: it reads a key only if the scheme loads keys, then two ids of
   * the scheme's vertex id type.
   */
  public void readIds(DataInput input, GraphTableScheme scheme) throws IOException {
    if (scheme.getLoadKey()) {
      this.edgeKey = input.readLong();
    }

    IdType idType = scheme.getVertexIdType();
    switch (idType) {
      case LONG:
        this.srcId = input.readLong();
        this.dstId = input.readLong();
        break;
      case INTEGER:
        this.srcId = input.readInt();
        this.dstId = input.readInt();
        break;
      case STRING:
        this.srcId = input.readUTF();
        this.dstId = input.readUTF();
        break;
      default:
        throw new PgxSparkRuntimeException(ErrorMessages
            .getMessage("UNSUPPORTED_KEY_TYPE", scheme.getVertexIdType()));
    }
  }

  /**
   * Always writes the 8-byte key, even the sentinel, then the IdType ordinal as a 4-byte tag, then
   * the ids. For example, Long ids take 8+4+8+8 = 28 bytes and Integer ids take 8+4+4+4 = 20.
   */
  public void writeIds(ByteBuffer output) {
    output.putLong(this.edgeKey);

    // write ids of src and dst
    if (this.srcId instanceof Long && this.dstId instanceof Long) {
      output.putInt(IdType.LONG.ordinal());
      output.putLong((Long) this.srcId);
      output.putLong((Long) this.dstId);
    } else if (this.srcId instanceof Integer && this.dstId instanceof Integer) {
      output.putInt(IdType.INTEGER.ordinal());
      output.putInt((Integer) this.srcId);
      output.putInt((Integer) this.dstId);
    } else if (this.srcId instanceof String && this.dstId instanceof String) {
      output.putInt(IdType.STRING.ordinal());
      putString(output, (String) this.srcId);
      putString(output, (String) this.dstId);
    } else {
      throw new PgxSparkRuntimeException(
          ErrorMessages
              .getMessage("UNSUPPORTED_KEY_TYPE", srcId.getClass() + ", " + dstId.getClass()));
    }
  }

  /**
   * The tag is looked up by ordinal, so IdType's constant order must be the same where the buffer
   * was written and where it is read.
   */
  public void readIds(ByteBuffer input) {
    this.edgeKey = input.getLong();

    IdType idType = IdType.values()[input.getInt()];
    switch (idType) {
      case LONG:
        this.srcId = input.getLong();
        this.dstId = input.getLong();
        break;
      case INTEGER:
        this.srcId = input.getInt();
        this.dstId = input.getInt();
        break;
      case STRING:
        // Each string is expected as a 4-byte length followed by that many UTF-8 bytes.
        int length = input.getInt();
        byte[] array = new byte[length];
        input.get(array);
        this.srcId = new String(array, StandardCharsets.UTF_8);
        length = input.getInt();
        array = new byte[length];
        input.get(array);
        this.dstId = new String(array, StandardCharsets.UTF_8);
        break;
      default:
        throw new PgxSparkRuntimeException(ErrorMessages
            .getMessage("UNSUPPORTED_KEY_TYPE", idType));
    }
  }

  /**
   * Consumes columns in order (key if loaded, source, destination), trims each, and returns the
   * index of the next unread column. Example: with keys loaded and LONG ids, {"7", " 1", "2", "x"}
   * gives key 7, src 1, dst 2, and the method returns 3.
   */
  public int setIds(String[] columns, GraphTableScheme scheme) {
    int targetIdx = 0;
    if (scheme.getLoadKey()) {
      this.edgeKey = Long.parseLong(columns[targetIdx++].trim());
    }

    IdType idType = scheme.getVertexIdType();
    if (idType == IdType.LONG) {
      this.srcId = Long.parseLong(columns[targetIdx++].trim());
      this.dstId = Long.parseLong(columns[targetIdx++].trim());
    } else if (idType == IdType.INTEGER) {
      this.srcId = Integer.parseInt(columns[targetIdx++].trim());
      this.dstId = Integer.parseInt(columns[targetIdx++].trim());
    } else if (idType == IdType.STRING) {
      this.srcId = columns[targetIdx++].trim();
      this.dstId = columns[targetIdx++].trim();
    } else {
      throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", idType));
    }

    return targetIdx;
  }

  /** Create edge table tuple from a row **/
  public static <T> GraphEdgeTableTuple getTuple(T row, Method[] getMethods) throws IllegalAccessException, InvocationTargetException {
    GraphEdgeTableTuple tuple = new GraphEdgeTableTuple();
    // Index 0 must be the source getter and index 1 the destination getter, which is the order
    // extractGetFunctions returns for edge tables.
    tuple.setId((Comparable) getMethods[0].invoke(row), (Comparable) getMethods[1].invoke(row));
    return tuple;
  }

  @Override
  public int compareTo(GraphTableTuple o) {
    // Orders by source id, then destination id, and only falls back to the superclass comparison
    // when both are equal. For example, (1,5) against (1,3) compares 5 with 3 and gives a positive
    // result.
    if (this.getSrcId().equals(o.getSrcId())) {
      if (this.getDstId().equals(o.getDstId())) {
        return super.compareTo(o);
      }
      return this.getDstId().compareTo(o.getDstId());
    }
    return this.getSrcId().compareTo(o.getSrcId());
  }

  @Override
  public String toString() {
    return "Edge[srcId: " + this.getSrcId() + ", dstId: " + this.getDstId() + "]";
  }
}
