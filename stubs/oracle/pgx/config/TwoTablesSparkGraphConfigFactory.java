/*
 * Stand-in for the graph server's client library: reads a TwoTablesSparkGraphConfig from a JSON
 * file whose keys are the config's fields; a strict factory refuses unknown keys.
 */
package oracle.pgx.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.pgx.common.util.JsonUtil;

public class TwoTablesSparkGraphConfigFactory {
  private final boolean strict;

  public TwoTablesSparkGraphConfigFactory(boolean strict) {
    this.strict = strict;
  }

  public TwoTablesSparkGraphConfig fromFile(File file) throws IOException {
    String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    return JsonUtil.fromJson(json, TwoTablesSparkGraphConfig.class, strict);
  }
}
