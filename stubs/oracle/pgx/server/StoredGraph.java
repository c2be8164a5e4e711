/*
 * Stand-in for the graph server: a graph that the server built from the tuples Spark pushed, its
 * property columns by name, and PageRank over it.
 */
package oracle.pgx.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.config.GraphPropertyConfig;

import org.apache.commons.lang3.SerializationUtils;

class StoredGraph {
  /** The key of an edge that came without one. */
  private static final long NO_KEY = Long.MAX_VALUE;

  final List<GraphTableTuple> vertices;
  final List<GraphTableTuple> edges;
  private final List<String> vertexProps = new ArrayList<>();
  private final List<String> edgeProps = new ArrayList<>();

  /**
   * A missing vertex table gives the edge endpoints as vertices. Edges without keys are numbered
   * in (source, destination) order.
   */
  StoredGraph(GraphTableScheme vertexScheme, List<GraphTableTuple> vertexTuples,
      GraphTableScheme edgeScheme, List<GraphTableTuple> edgeTuples) {
    edges = new ArrayList<>(edgeTuples);
    Collections.sort(edges);
    for (int i = 0; i < edges.size(); i++) {
      if (((GraphEdgeTableTuple) edges.get(i)).getKey() == NO_KEY) {
        edges.get(i).setKey(i);
      }
    }
    if (vertexScheme == null) {
      TreeSet<Comparable> ids = new TreeSet<>();
      edges.forEach(e -> {
        ids.add(e.getSrcId());
        ids.add(e.getDstId());
      });
      vertexTuples = new ArrayList<>();
      for (Comparable id : ids) {
        GraphVertexTableTuple vertex = new GraphVertexTableTuple();
        vertex.setId(id);
        vertexTuples.add(vertex);
      }
    } else {
      vertexScheme.getPropertySchemes().forEach(p -> vertexProps.add(p.getName()));
    }
    if (edgeScheme != null) {
      edgeScheme.getPropertySchemes().forEach(p -> edgeProps.add(p.getName()));
    }
    vertices = new ArrayList<>(vertexTuples);
    Collections.sort(vertices);
  }

  /**
   * Copies of the vertices or edges with the properties that the scheme names, in its order, and
   * the edge key only when the scheme loads keys.
   */
  List<GraphTableTuple> select(GraphTableScheme scheme) {
    boolean isVertex = scheme.getTableType() == GraphTableScheme.Type.VERTEX_TABLE;
    List<String> names = isVertex ? vertexProps : edgeProps;
    List<Integer> columns = new ArrayList<>();
    for (GraphPropertyConfig property : scheme.getPropertySchemes()) {
      int column = names.indexOf(property.getName());
      if (column < 0) {
        throw new IllegalArgumentException("unknown " + (isVertex ? "vertex" : "edge") + " property " + property.getName());
      }
      columns.add(column);
    }
    List<GraphTableTuple> rows = new ArrayList<>();
    for (GraphTableTuple tuple : isVertex ? vertices : edges) {
      GraphTableTuple copy = SerializationUtils.clone(tuple);
      copy.getProperties().clear();
      columns.forEach(column -> copy.addProperty(tuple.getProperties().get(column)));
      if (!isVertex && !scheme.getLoadKey()) {
        copy.setKey(NO_KEY);
      }
      rows.add(copy);
    }
    return rows;
  }

  /**
   * Power iteration from 1/N for every vertex; the rank of vertices without out-edges is spread
   * over all. Stops when the summed change falls under error, or after maxIterations.
   */
  Map<String, Double> pagerank(double error, double damping, int maxIterations) {
    int n = vertices.size();
    Map<Object, Integer> index = new HashMap<>();
    for (int i = 0; i < n; i++) {
      index.put(vertices.get(i).getId(), i);
    }
    int[] outDegree = new int[n];
    List<int[]> links = new ArrayList<>();
    for (GraphTableTuple edge : edges) {
      Integer src = index.get(edge.getSrcId());
      Integer dst = index.get(edge.getDstId());
      if (src != null && dst != null) {
        links.add(new int[] {src, dst});
        outDegree[src]++;
      }
    }
    double[] rank = new double[n];
    java.util.Arrays.fill(rank, 1.0 / n);
    for (int iteration = 0; iteration < maxIterations; iteration++) {
      double dangling = 0;
      for (int i = 0; i < n; i++) {
        if (outDegree[i] == 0) {
          dangling += rank[i];
        }
      }
      double[] next = new double[n];
      java.util.Arrays.fill(next, (1 - damping) / n + damping * dangling / n);
      for (int[] link : links) {
        next[link[1]] += damping * rank[link[0]] / outDegree[link[0]];
      }
      double change = 0;
      for (int i = 0; i < n; i++) {
        change += Math.abs(next[i] - rank[i]);
      }
      rank = next;
      if (change < error) {
        break;
      }
    }
    Map<String, Double> ranks = new LinkedHashMap<>();
    for (int i = 0; i < n; i++) {
      ranks.put(String.valueOf(vertices.get(i).getId()), rank[i]);
    }
    return ranks;
  }
}
