/*
 * Stand-in for the graph server's client library: what a graph loaded through Spark holds.
 */
package oracle.pgx.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.pojo.GraphPropertyConfigListDeserializer;
import oracle.pgx.common.types.IdType;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

public abstract class AbstractSparkGraphConfig implements Serializable {
  IdType vertexIdType = IdType.INTEGER;
  boolean loadVertexKeys = true;
  boolean loadVertexLabels;
  boolean loadEdgeLabel;
  boolean createEdgeIdMapping;
  @JsonDeserialize(using = GraphPropertyConfigListDeserializer.class)
  ArrayList<GraphPropertyConfig> vertexProps = new ArrayList<>();
  @JsonDeserialize(using = GraphPropertyConfigListDeserializer.class)
  ArrayList<GraphPropertyConfig> edgeProps = new ArrayList<>();

  public IdType getVertexIdType() {
    return vertexIdType;
  }

  public boolean isLoadVertexKeys() {
    return loadVertexKeys;
  }

  public boolean isVertexLabelsLoadingEnabled() {
    return loadVertexLabels;
  }

  public List<GraphPropertyConfig> getVertexProps() {
    return vertexProps;
  }

  public boolean isLoadEdgeKeys() {
    return createEdgeIdMapping;
  }

  public boolean isEdgeLabelLoadingEnabled() {
    return loadEdgeLabel;
  }

  public List<GraphPropertyConfig> getEdgeProps() {
    return edgeProps;
  }
}
