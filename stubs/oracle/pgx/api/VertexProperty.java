/*
 * Stand-in for the graph server's client library: one value per vertex, by vertex id.
 */
package oracle.pgx.api;

import java.util.Map;

public class VertexProperty<ID, V> {
  private final String name;
  private final Map<ID, V> values;

  VertexProperty(String name, Map<ID, V> values) {
    this.name = name;
    this.values = values;
  }

  @Override
  public String toString() {
    return name + values;
  }
}
