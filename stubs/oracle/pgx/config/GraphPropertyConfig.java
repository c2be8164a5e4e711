/*
 * Stand-in for the graph server's client library: the name and type of one property.
 */
package oracle.pgx.config;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import oracle.pgx.common.types.PropertyType;

public class GraphPropertyConfig implements Serializable {
  private String name;
  private PropertyType type;

  private GraphPropertyConfig() {
  }

  GraphPropertyConfig(String name, PropertyType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public PropertyType getType() {
    return type;
  }

  /**
   * Reads "name" and "type" (a PropertyType name in any case; defaultType when absent). In strict
   * mode any other key is refused.
   */
  public static GraphPropertyConfig parse(Map<String, ?> map, boolean strict, PropertyType defaultType) {
    if (strict && !Arrays.asList("name", "type").containsAll(map.keySet())) {
      throw new IllegalArgumentException("unknown keys in property config: " + map.keySet());
    }
    Object type = map.get("type");
    if (type == null && defaultType == null) {
      throw new IllegalArgumentException("property config without type: " + map);
    }
    return new GraphPropertyConfig((String) map.get("name"),
        type == null ? defaultType : PropertyType.valueOf(type.toString().toUpperCase(Locale.ROOT)));
  }
}
