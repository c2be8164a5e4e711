/*
 * Stand-in for the graph server's client library: JSON through codehaus Jackson. Objects are
 * written and read by their fields; unknown fields are ignored unless strict.
 */
package oracle.pgx.common.util;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtil {
  private static final ObjectMapper LENIENT = mapper(false);
  private static final ObjectMapper STRICT = mapper(true);

  private static ObjectMapper mapper(boolean strict) {
    ObjectMapper mapper = new ObjectMapper();
    mapper.setVisibility(JsonMethod.ALL, Visibility.NONE);
    mapper.setVisibility(JsonMethod.FIELD, Visibility.ANY);
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, strict);
    return mapper;
  }

  public static String toJson(Object value) throws IOException {
    return LENIENT.writeValueAsString(value);
  }

  public static <T> T fromJson(String json, Class<T> type) throws IOException {
    return fromJson(json, type, false);
  }

  public static <T> T fromJson(String json, Class<T> type, boolean strict) throws IOException {
    return (strict ? STRICT : LENIENT).readValue(json, type);
  }
}
