/*
 * Supplies the default column names for keys, edge endpoints and labels. It reads them from a
 * two-tables Spark graph config built by a builder with no settings.
 */
package oracle.pgx.api;

import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfigBuilder;

/**
 * Helper class that holds default names of table columns
 */
class TableColumnNames {

  /**
   * Built once when the class loads and then only read, so every getter returns the builder's
   * default for its column.
   */
  private static final TwoTablesSparkGraphConfig DEFAULT_CONFIG =
      (TwoTablesSparkGraphConfig) new TwoTablesSparkGraphConfigBuilder().build();

  static final String getDefaultVertexKeyColName() {
    return DEFAULT_CONFIG.getNodesKeyColumn();
  }

  static final String getDefaultEdgeKeyColName() {
    return DEFAULT_CONFIG.getEdgesKeyColumn();
  }

  static final String getDefaultToVertexKeyColName() {
    return DEFAULT_CONFIG.getToNidColumn();
  }

  static final String getDefaultFromVertexKeyColName() {
    return DEFAULT_CONFIG.getFromNidColumn();
  }

  static final String getDefaultVertexLabelColName() {
    return DEFAULT_CONFIG.getNodesLabelColumn();
  }

  static final String getDefaultEdgeLabelColName() {
    return DEFAULT_CONFIG.getEdgesLabelColumn();
  }
}
