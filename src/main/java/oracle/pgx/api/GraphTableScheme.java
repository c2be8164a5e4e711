/*
 * Describes the columns of one vertex or edge table: table type, vertex id type, whether key and
 * label columns exist, and the list of property configs. A scheme is built from a Spark graph
 * config, from JSON, or by reflecting on a class's getters with extractScheme. extractFunctions
 * then uses the scheme to pick that class's getters or setters in column order, with ids first and
 * properties after. Tuple classes read getLoadKey and getVertexIdType to lay out their ids.
 */
package oracle.pgx.api;

import java.io.IOException;
import java.io.Serializable;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.common.pojo.GraphPropertyConfigListDeserializer;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.spark.transformers.TypeConvertHelper;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Helper class to represent a scheme of Graph Table
 */
public class GraphTableScheme implements Serializable {
  private static final Logger LOG = LogManager.getLogger(GraphTableScheme.class);

  /**
   * The byte returned by getValue (1 or 2) is the numeric code; it is separate from the enum's
   * ordinal.
   */
  public enum Type {
    VERTEX_TABLE((byte) 1), // table has vertex
    EDGE_TABLE((byte) 2); // table has edge

    byte value;

    Type(byte type) {
      this.value = type;
    }

    public byte getValue() {
      return this.value;
    }
  }

  /**
   * Defaults describe a vertex table with String ids, no label column, no key column and no
   * properties.
   */
  private Type tableType = Type.VERTEX_TABLE;
  private IdType vertexIdType = IdType.STRING;
  private boolean hasLabel = false;
  private boolean loadKey = false;
  @JsonDeserialize(using = GraphPropertyConfigListDeserializer.class)
  private ArrayList<GraphPropertyConfig> propertySchemes;

  public GraphTableScheme() {
  }

  public GraphTableScheme(Type tableType, IdType vertexIdType) {
    this.setType(tableType, vertexIdType);
  }

  /**
   * Copies either the vertex settings or the edge settings of the config, chosen by type; any type
   * other than VERTEX_TABLE takes the edge branch.
   */
  public GraphTableScheme(Type type, AbstractSparkGraphConfig config) {
    this.setType(type, config.getVertexIdType());
    if (type == Type.VERTEX_TABLE) {
      this.setLoadKey(config.isLoadVertexKeys());
      this.setHasLabel(config.isVertexLabelsLoadingEnabled());
      this.setPropertySchemes(config.getVertexProps());
    } else {
      this.setLoadKey(config.isLoadEdgeKeys());
      this.setHasLabel(config.isEdgeLabelLoadingEnabled());
      this.setPropertySchemes(config.getEdgeProps());
    }
  }

  private void setType(Type tableType, IdType vertexIdType) {
    this.setTableType(tableType);
    this.setVertexIdType(vertexIdType);
  }

  public void setHasLabel(boolean hasLabel) {
    this.hasLabel = hasLabel;
  }

  public boolean getHasLabel() {
    return this.hasLabel;
  }

  public void setLoadKey(boolean hasKey) {
    this.loadKey = hasKey;
  }

  public boolean getLoadKey() {
    return this.loadKey;
  }

  public void setTableType(Type tableType) {
    this.tableType = tableType;
  }

  public Type getTableType() {
    return this.tableType;
  }

  public void setVertexIdType(IdType idType) {
    this.vertexIdType = idType;
  }

  public IdType getVertexIdType() {
    return this.vertexIdType;
  }

  /**
   * Obtain label column name
   */
  public String getLabelColName() {
    if (this.getTableType() == Type.VERTEX_TABLE) {
      return TableColumnNames.getDefaultVertexLabelColName();
    } else {
      return TableColumnNames.getDefaultEdgeLabelColName();
    }
  }

  /**
   * Creates the list on first use, so this never returns null. The list returned is the field
   * itself, so adding to it changes the scheme.
   */
  public ArrayList<GraphPropertyConfig> getPropertySchemes() {
    if (this.propertySchemes == null) {
      this.propertySchemes = new ArrayList<GraphPropertyConfig>();
    }

    return this.propertySchemes;
  }

  /**
   * Copies the given list into a new ArrayList, so later changes to the caller's list do not reach
   * the scheme; a null list fails in the copy.
   */
  public GraphTableScheme setPropertySchemes(List<GraphPropertyConfig> list) {
    this.propertySchemes = new ArrayList<>(list);
    return this;
  }

  public GraphTableScheme addPropertyScheme(GraphPropertyConfig scheme) {

    if (this.propertySchemes == null) {
      this.propertySchemes = new ArrayList<GraphPropertyConfig>();
    }
    this.propertySchemes.add(scheme);
    return this;
  }

  /**
   * Wraps the name and the type's toString() in a name/type map and lets GraphPropertyConfig.parse
   * build the config.
   */
  public GraphTableScheme addPropertyScheme(String name, Object type) {

    if (this.propertySchemes == null) {
      this.propertySchemes = new ArrayList<GraphPropertyConfig>();
    }
    Map<String, String> map = new HashMap<>();
    map.put("name", name);
    map.put("type", type.toString());
    GraphPropertyConfig config = GraphPropertyConfig.parse(map, false, null);
    this.propertySchemes.add(config);
    return this;
  }

  public int getNumProps() {
    return this.getPropertySchemes().size();
  }

  /**
   * Counts the key column if loaded, two id columns for edge tables, the label column if present,
   * and one column per property. Example: an edge table with key, label and 3 properties gives
   * 1+2+1+3 = 7. A vertex table adds nothing for its id here.
   */
  public int getNumCols() {
    int numCols = 0;
    if (this.getLoadKey()) {
      numCols++;
    }
    if (this.getTableType() == Type.EDGE_TABLE) {
      numCols += 2;
    }
    if (this.getHasLabel()) {
      numCols++;
    }

    numCols += this.getNumProps();

    return numCols;
  }

  /**
   * Generate scheme of graph table from a given class
   */
  public static <T> GraphTableScheme extractScheme(Class<T> clazz) throws IllegalClassFormatException, NoSuchMethodException {
    // Only methods declared on the class itself are considered, not inherited ones. Their order,
    // and so the property order, is whatever getDeclaredMethods returns, which the JVM does not
    // fix.
    Method[] getMethods = Arrays.stream(clazz.getDeclaredMethods())
        .filter(m -> m.getName().startsWith("get")).toArray(Method[]::new);

    // distinguish whether the generating table is vertex table or edge table
    GraphTableScheme scheme = new GraphTableScheme();
    GraphTableScheme.Type type;
    IdType idType;
    String labelFieldName;
    // get the type/idType/label/fields and remove the id getters to extract fields
    Method[] fieldGetters;
    // The vertex test runs first, so a class with getId as well as getSrcId/getDstId is treated as
    // a vertex table. The match is case-insensitive, but the lookup that follows asks for the
    // exact name with no parameters.
    if (Arrays.stream(getMethods).filter(e -> e.getName().compareToIgnoreCase("getId") == 0)
        .count() == 1L) {
      // vertex table
      Method getId = clazz.getDeclaredMethod("getId");
      type = Type.VERTEX_TABLE;
      idType = TypeConvertHelper.classTypeToPgxIdType(getId.getReturnType());
      labelFieldName = TableColumnNames.getDefaultVertexLabelColName();
      fieldGetters = Arrays.stream(getMethods)
          .filter(e -> e.getName().compareToIgnoreCase("getId") != 0).toArray(Method[]::new);
    } else if (Arrays.stream(getMethods).filter(e -> e.getName().compareToIgnoreCase("getSrcId") == 0)
        .count() == 1L && Arrays.stream(getMethods)
        .filter(e -> e.getName().compareToIgnoreCase("getDstId") == 0).count() == 1L) {
      // edge table
      Method getSrcId = clazz.getDeclaredMethod("getSrcId");
      Method getDstId = clazz.getDeclaredMethod("getDstId");
      labelFieldName = TableColumnNames.getDefaultEdgeLabelColName();
      // Both ends of an edge must use one id type, because tuples read and write the two ids with
      // the same IdType.
      if (!getSrcId.getReturnType().equals(getDstId.getReturnType())) {
        throw new IllegalClassFormatException("types of srcId and dstId should be same");
      }
      type = Type.EDGE_TABLE;
      idType = TypeConvertHelper.classTypeToPgxIdType(getSrcId.getReturnType());
      // Removes the id getters so that only label and property getters remain.
      fieldGetters = Arrays.stream(getMethods).filter(
          e -> (!e.getName().equals("getSrcId") && e.getName().compareToIgnoreCase("getDstId") != 0))
          .toArray(Method[]::new);
    } else {
      throw new NoSuchMethodException("no id method is given");
    }

    scheme.setType(type, idType);

    for (Method m : fieldGetters) {
      String mName = m.getName().substring("get".length());
      Class<?> classType = m.getReturnType();
      // Each getter must have a declared field whose name matches, ignoring case, after "get" is
      // stripped. The field's own spelling becomes the property name, and get() throws
      // NoSuchElementException if no field matches.
      String requiredName = Arrays.stream(clazz.getDeclaredFields())
          .filter(f -> f.getName().compareToIgnoreCase(mName) == 0)
          .findFirst().get()
          .getName();

      // A field named like the default label column marks the table as labeled instead of becoming
      // a property.
      if (requiredName.equals(labelFieldName)) {
        scheme.setHasLabel(true);
      } else {
        scheme.addPropertyScheme(requiredName, TypeConvertHelper.classTypeToPgxPropertyType(classType));
      }

      LOG.debug(requiredName + ": " + classType + ", "
          + TypeConvertHelper.classTypeToPgxPropertyType(classType));
    }

    return scheme;
  }

  public static <T> Method[] extractGetFunctions(
      Class<T> clazz,
      GraphTableScheme scheme) throws NoSuchMethodException, IllegalClassFormatException {
    return extractFunctions(clazz, scheme, "get");
  }

  public static <T> Method[] extractSetFunctions(
      Class<T> clazz,
      GraphTableScheme scheme) throws NoSuchMethodException, IllegalClassFormatException {
    return extractFunctions(clazz, scheme, "set");
  }

  /**
   * Returns the id methods followed by one method per property, in the scheme's property order.
   * The label method is never included. Example: for an edge scheme with property "weight" and
   * prefix "get", the result is [getSrcId, getDstId, getWeight].
   */
  public static <T> Method[] extractFunctions(
      Class<T> clazz,
      GraphTableScheme scheme,
      String prefix) throws NoSuchMethodException, IllegalClassFormatException {
    // collect the id methods first, then the property methods
    ArrayList<Method> array = new ArrayList<>();
    if (scheme.getTableType() == Type.VERTEX_TABLE) {
      List<Method> idMethods =
          Arrays.stream(clazz.getDeclaredMethods())
              .filter(f -> f.getName().compareToIgnoreCase(prefix + "Id") == 0)
              .collect(Collectors.toList());
      // Names are matched ignoring case and overloads count separately, so two setId overloads are
      // reported as ambiguous.
      if (idMethods.size() == 0) {
        throw new NoSuchMethodException("no id method is given");
      } else if (idMethods.size() > 1) {
        throw new IllegalClassFormatException("ambiguous id methods: " + idMethods);
      }
      array.add(idMethods.get(0));
    } else {
      // Source before destination, because callers such as getTuple read index 0 as the source and
      // index 1 as the destination.
      for (String suffix : (new String[] {"SrcId", "DstId"})) {
        List<Method> idMethods =
            Arrays.stream(clazz.getDeclaredMethods())
                .filter(f -> f.getName().compareToIgnoreCase(prefix + suffix) == 0)
                .collect(Collectors.toList());
        if (idMethods.size() == 0) {
          throw new NoSuchMethodException("no id method is given");
        } else if (idMethods.size() > 1) {
          throw new IllegalClassFormatException("ambiguous id methods: " + idMethods);
        }
        array.add(idMethods.get(0));
      }
    }
    // The first case-insensitive match wins for each property; a missing method throws
    // NoSuchElementException.
    for (GraphPropertyConfig config : scheme.getPropertySchemes()) {
      String name = config.getName();
      array.add(Arrays.stream(clazz.getDeclaredMethods())
          .filter(f -> f.getName().compareToIgnoreCase(prefix + name) == 0)
          .findFirst().get());
    }

    return array.toArray(new Method[array.size()]);
  }

  @Override
  public String toString() {
    // Renders the scheme as JSON; a serialization failure yields an empty string rather than an
    // exception.
    try {
      return JsonUtil.toJson(this);
    } catch (IOException e) {
      return "";
    }
  }

  /**
   * Inverse of toString; the property list goes through its own deserializer.
   */
  static public GraphTableScheme fromJson(String json) throws IOException {
    return (GraphTableScheme) JsonUtil.fromJson(json, GraphTableScheme.class);
  }
}
