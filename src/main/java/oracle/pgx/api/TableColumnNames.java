package oracle.pgx.api;

import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfigBuilder;

/**
 * Helper class that holds default names of table columns
 */
class TableColumnNames {

  /**
   * Built once with builder defaults, so these names follow the defaults and never a user's own
   * config.
   */
  private static final TwoTablesSparkGraphConfig TMP_CONFIG =
      (TwoTablesSparkGraphConfig) new TwoTablesSparkGraphConfigBuilder().build();

  static final String getDefaultVertexKeyColName() {
    return TMP_CONFIG.getNodesKeyColumn();
  }

  static final String getDefaultEdgeKeyColName() {
    return TMP_CONFIG.getEdgesKeyColumn();
  }

  static final String getDefaultToVertexKeyColName() {
    return TMP_CONFIG.getToNidColumn();
  }

  static final String getDefaultFromVertexKeyColName() {
    return TMP_CONFIG.getFromNidColumn();
  }

  static final String getDefaultVertexLabelColName() {
    return TMP_CONFIG.getNodesLabelColumn();
  }

  static final String getDefaultEdgeLabelColName() {
    return TMP_CONFIG.getEdgesLabelColumn();
  }
}
