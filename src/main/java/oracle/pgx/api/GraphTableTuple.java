package oracle.pgx.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.pgx.config.GraphPropertyConfig;

/**
 * Base of the vertex and edge table tuples: the ids are the subclass's, the label and the
 * property values (in scheme order) are kept here.
 */
public abstract class GraphTableTuple implements Serializable, Comparable<GraphTableTuple> {
  private String label;
  private final ArrayList<Serializable> properties = new ArrayList<>();

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public List<Serializable> getProperties() {
    return properties;
  }

  public void addProperty(Object property) {
    properties.add((Serializable) property);
  }

  public int getNumProperties() {
    return properties.size();
  }

  /**
   * Reads the ids through setIds, then the label when the scheme has one, then each property
   * parsed by its type, in scheme order.
   */
  public void set(String[] columns, GraphTableScheme scheme) {
    int idx = setIds(columns, scheme);
    if (scheme.getHasLabel()) {
      setLabel(columns[idx++].trim());
    }
    for (GraphPropertyConfig property : scheme.getPropertySchemes()) {
      String column = columns[idx++].trim();
      switch (property.getType()) {
        case BOOLEAN:
          addProperty(Boolean.parseBoolean(column));
          break;
        case INTEGER:
          addProperty(Integer.parseInt(column));
          break;
        case LONG:
          addProperty(Long.parseLong(column));
          break;
        case FLOAT:
          addProperty(Float.parseFloat(column));
          break;
        case DOUBLE:
          addProperty(Double.parseDouble(column));
          break;
        case DATE:
          addProperty(java.sql.Date.valueOf(column));
          break;
        default:
          addProperty(column);
      }
    }
  }

  public abstract void setKey(long key);

  public abstract Comparable getId();

  public abstract Comparable getSrcId();

  public abstract Comparable getDstId();

  public abstract GraphTableScheme.Type getType();

  public abstract void writeIds(DataOutput output) throws IOException;

  public abstract void readIds(DataInput input, GraphTableScheme scheme) throws IOException;

  public abstract void writeIds(ByteBuffer output);

  public abstract void readIds(ByteBuffer input);

  public abstract int setIds(String[] columns, GraphTableScheme scheme);

  /**
   * Tuples with equal ids are ordered by label, a missing label first.
   */
  @Override
  public int compareTo(GraphTableTuple o) {
    if (label == null || o.getLabel() == null) {
      return label == null ? (o.getLabel() == null ? 0 : -1) : 1;
    }
    return label.compareTo(o.getLabel());
  }

  /**
   * Writes an int byte length, then the UTF-8 bytes.
   */
  protected static void putString(ByteBuffer output, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    output.putInt(bytes.length);
    output.put(bytes);
  }
}
