/*
 * Stand-in for the graph server's client library: a graph of a vertex and an edge table that
 * Spark workers push to or pull from the server.
 */
package oracle.pgx.config;

public class TwoTablesSparkGraphConfig extends AbstractSparkGraphConfig {
  TwoTablesDatastore datastore = TwoTablesDatastore.SPARK;
  boolean skipNodes;
  boolean skipEdges;
  int numSparkNodeWorkers = 1;
  int numSparkEdgeWorkers = 1;
  String nodesKeyColumn = "vid";
  String nodesLabelColumn = "label";
  String edgesKeyColumn = "eid";
  String edgesLabelColumn = "label";
  String fromNidColumn = "src";
  String toNidColumn = "dst";

  public boolean isSkipNodes() {
    return skipNodes;
  }

  public boolean isSkipEdges() {
    return skipEdges;
  }

  public int getNumSparkNodeWorkers() {
    return numSparkNodeWorkers;
  }

  public int getNumSparkEdgeWorkers() {
    return numSparkEdgeWorkers;
  }

  public String getNodesKeyColumn() {
    return nodesKeyColumn;
  }

  public String getNodesLabelColumn() {
    return nodesLabelColumn;
  }

  public String getEdgesKeyColumn() {
    return edgesKeyColumn;
  }

  public String getEdgesLabelColumn() {
    return edgesLabelColumn;
  }

  public String getFromNidColumn() {
    return fromNidColumn;
  }

  public String getToNidColumn() {
    return toNidColumn;
  }
}
