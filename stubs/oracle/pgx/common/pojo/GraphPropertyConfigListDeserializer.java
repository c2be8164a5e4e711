/*
 * Stand-in for the graph server's client library: reads a JSON list of property configs, each
 * through GraphPropertyConfig.parse.
 */
package oracle.pgx.common.pojo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.pgx.config.GraphPropertyConfig;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.type.TypeReference;

public class GraphPropertyConfigListDeserializer extends JsonDeserializer<ArrayList<GraphPropertyConfig>> {
  @Override
  public ArrayList<GraphPropertyConfig> deserialize(JsonParser parser, DeserializationContext context)
      throws IOException {
    List<Map<String, Object>> maps = parser.readValueAs(new TypeReference<List<Map<String, Object>>>() { });
    ArrayList<GraphPropertyConfig> configs = new ArrayList<>();
    for (Map<String, Object> map : maps) {
      configs.add(GraphPropertyConfig.parse(map, false, null));
    }
    return configs;
  }
}
