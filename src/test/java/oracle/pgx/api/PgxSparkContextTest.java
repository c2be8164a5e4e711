/*
 * Runs every read and write form of PgxSparkContext end to end. A GraphServer, a local Spark
 * context with eight threads and one session are set up once, and the bean graph "people" is
 * loaded before any test. Tests read graphs from beans, tuples and DataFrames, write them back as
 * RDDs or DataFrames and compare the text of what returns with the inputs, in input order. Further
 * tests check a sum reduce, that failures inside Spark tasks reach the caller, and the argument
 * checks of PgxSparkContext.
 */
package oracle.pgx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfigBuilder;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.server.GraphServer;
import oracle.pgx.spark.transformers.SumReduce;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.StructType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every read and write form of PgxSparkContext, against the graph server stand-in, from one local Spark context.
 */
public class PgxSparkContextTest {
  private static GraphServer server;
  private static JavaSparkContext jsc;
  private static PgxSession session;
  private static PgxSparkContext psc;

  /**
   * Vertex bean whose getters give the id, the label and the properties age and score; the public
   * no-argument constructor lets the write side build it with newInstance.
   */
  public static class Person implements Serializable {
    private Integer id;
    private String label;
    private int age;
    private Double score;
    /**
     * Package-private field with no getter, so it stays out of the scheme; it records whether the
     * constructor or the factory built the bean.
     */
    String source = "constructor";

    public Person() {
    }

    Person(Integer id, String label, int age, Double score) {
      this.id = id;
      this.label = label;
      this.age = age;
      this.score = score;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public Double getScore() { return score; }
    public void setScore(Double score) { this.score = score; }

    @Override
    public String toString() {
      // Tests compare this text with what comes back, so every field takes part in the round trip.
      return id + ":" + label + ":" + age + ":" + score;
    }
  }

  /**
   * Edge bean with integer source and destination ids, a label and the long property since.
   */
  public static class Knows implements Serializable {
    private Integer srcId;
    private Integer dstId;
    private String label;
    private long since;
    String source = "constructor";

    public Knows() {
    }

    Knows(Integer srcId, Integer dstId, String label, long since) {
      this.srcId = srcId;
      this.dstId = dstId;
      this.label = label;
      this.since = since;
    }

    public Integer getSrcId() { return srcId; }
    public void setSrcId(Integer srcId) { this.srcId = srcId; }
    public Integer getDstId() { return dstId; }
    public void setDstId(Integer dstId) { this.dstId = dstId; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public long getSince() { return since; }
    public void setSince(long since) { this.since = since; }

    @Override
    public String toString() {
      return srcId + ">" + dstId + ":" + label + ":" + since;
    }
  }

  /**
   * Each method takes no arguments and returns one bean class, which is how the write side picks
   * the factory method; it is Serializable because it travels to the executors with the partition
   * function.
   */
  public static class BeanFactory implements Serializable {
    public Person newPerson() {
      Person person = new Person();
      person.source = "factory";
      return person;
    }

    public Knows newKnows() {
      Knows knows = new Knows();
      knows.source = "factory";
      return knows;
    }
  }

  /**
   * Four vertices and five edges; every edge endpoint is one of ids 1 to 4.
   */
  private static final List<Person> PEOPLE = Arrays.asList(new Person(1, "student", 20, 1.5),
      new Person(2, "teacher", 41, 2.5), new Person(3, "student", 22, 3.25), new Person(4, "teacher", 50, 4.0));
  private static final List<Knows> KNOWS = Arrays.asList(new Knows(1, 2, "likes", 2001L),
      new Knows(1, 3, "knows", 2002L), new Knows(2, 4, "knows", 2003L), new Knows(3, 1, "likes", 2004L),
      new Knows(4, 1, "knows", 2005L));

  @BeforeClass
  public static void start() throws Exception {
    server = new GraphServer(0, "/pgx");
    jsc = new JavaSparkContext("local[8]", "PgxSparkContextTest");
    // The session URL uses server.getPort(), the port the server actually listens on.
    session = Pgx.getInstance("http://127.0.0.1:" + server.getPort() + "/pgx").createSession("test");
    psc = new PgxSparkContext(jsc, session);
    // Vertex beans in two partitions and edge beans in three; this graph is what the people tests
    // read back.
    PgxGraph graph = psc.read(Person.class, jsc.parallelize(PEOPLE, 2), Knows.class, jsc.parallelize(KNOWS, 3), "people");
    assertEquals(4, graph.getNumVertices());
    assertEquals(5, graph.getNumEdges());
  }

  @AfterClass
  public static void stop() {
    session.close();
    jsc.stop();
    server.stop();
  }

  private static <T> String text(List<T> values) {
    return values.stream().map(Object::toString).collect(Collectors.joining(" "));
  }

  private static String tuples(List<? extends GraphTableTuple> tuples) {
    // Edge tuples print as key:src>dst, vertex tuples as their id, each followed by label and
    // properties.
    return tuples.stream().map(t -> (t instanceof GraphEdgeTableTuple ? ((GraphEdgeTableTuple) t).getKey() + ":"
        + t.getSrcId() + ">" + t.getDstId() : t.getId()) + ":" + t.getLabel() + ":" + t.getProperties())
        .collect(Collectors.joining(" "));
  }

  @Test
  public void beansRoundTrip() throws Exception {
    Pair<JavaRDD<Person>, JavaRDD<Knows>> rdds = psc.writeToJavaRdds(Person.class, Knows.class, "people");
    // Matching text in input order shows the write side returns rows in the order they were
    // loaded.
    assertEquals(text(PEOPLE), text(rdds.getFirst().collect()));
    assertEquals(text(KNOWS), text(rdds.getSecond().collect()));
    // No factory was given, so beans come from the no-argument constructor.
    assertEquals("constructor", rdds.getFirst().first().source);
  }

  @Test
  public void beansFromRowFactories() throws Exception {
    Pair<JavaRDD<Person>, JavaRDD<Knows>> rdds =
        psc.writeToJavaRdds(Person.class, new BeanFactory(), Knows.class, new BeanFactory(), "people");
    assertEquals(text(PEOPLE), text(rdds.getFirst().collect()));
    assertEquals(text(KNOWS), text(rdds.getSecond().collect()));
    assertEquals("factory", rdds.getFirst().first().source);
    assertEquals("factory", rdds.getSecond().first().source);
  }

  @Test
  public void edgeBeansOnly() throws Exception {
    // Type arguments are given because the null arguments leave nothing to infer them from; the 4
    // vertices expected are the distinct endpoints 1 to 4 of KNOWS.
    assertEquals(4, psc.<Person, Knows>read(null, null, Knows.class, jsc.parallelize(KNOWS, 2), "knows").getNumVertices());
    // With no vertex class the vertex side is skipped and only the edge RDD is compared.
    Pair<JavaRDD<Person>, JavaRDD<Knows>> rdds = psc.writeToJavaRdds(null, Knows.class, "knows");
    assertEquals(text(KNOWS), text(rdds.getSecond().collect()));
  }

  @Test
  public void tuplesRoundTrip() throws Exception {
    // Vertex ids are longs with a label and properties name and age; edges carry a key, a label
    // and weight; two vertex and three edge workers.
    TwoTablesSparkGraphConfig config = GraphConfigBuilder.forTwoTablesSpark().setVertexIdType(IdType.LONG)
        .setLoadVertexLabels(true).addVertexProperty("name", PropertyType.STRING).addVertexProperty("age", PropertyType.INTEGER)
        .setLoadEdgeLabel(true).setCreateEdgeIdMapping(true).addEdgeProperty("weight", PropertyType.FLOAT)
        .setNumSparkNodeWorkers(2).setNumSparkEdgeWorkers(3).build();
    GraphTableScheme vScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, config);
    GraphTableScheme eScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, config);
    // Column order follows set: id, label, then properties, so "10,a,ann,31" is id 10, label a,
    // name ann, age 31.
    JavaRDD<GraphVertexTableTuple> vertices = jsc.parallelize(Arrays.asList("10,a,ann,31", "20,b,ben,42", "30,a,cy,23"), 2)
        .map(line -> {
          GraphVertexTableTuple tuple = new GraphVertexTableTuple();
          tuple.set(line.split(","), vScheme);
          return tuple;
        });
    // With the key loaded, "7,10,20,x,0.5" is key 7, an edge from 10 to 20, label x, weight 0.5.
    JavaRDD<GraphEdgeTableTuple> edges = jsc.parallelize(Arrays.asList("7,10,20,x,0.5", "5,10,30,y,1.5", "9,20,30,x,2.5",
        "8,30,10,y,3.5"), 3).map(line -> {
          GraphEdgeTableTuple tuple = new GraphEdgeTableTuple();
          tuple.set(line.split(","), eScheme);
          return tuple;
        });

    PgxGraph graph = psc.read(vScheme, vertices, eScheme, edges, "tuples");
    assertEquals(3, graph.getNumVertices());
    assertEquals(4, graph.getNumEdges());

    Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>> rdds = psc.writeToJavaRdds(config, "tuples");
    // Two vertex partitions, matching the two vertex workers of the config.
    assertEquals(2, rdds.getFirst().getNumPartitions());
    assertEquals("10:a:[ann, 31] 20:b:[ben, 42] 30:a:[cy, 23]", tuples(rdds.getFirst().collect()));
    // Keys 7, 5, 9, 8 come back unchanged and in input order.
    assertEquals("7:10>20:x:[0.5] 5:10>30:y:[1.5] 9:20>30:x:[2.5] 8:30>10:y:[3.5]", tuples(rdds.getSecond().collect()));
  }

  @Test
  public void dataFramesRoundTrip() throws Exception {
    StructType vStruct = new StructType().add("id", "int").add("label", "string").add("born", "date");
    StructType eStruct = new StructType().add("id", "long").add("srcid", "int").add("dstid", "int").add("weight", "double");
    List<Row> vRows = Arrays.asList(RowFactory.create(1, "a", java.sql.Date.valueOf("1990-01-02")),
        RowFactory.create(2, "b", java.sql.Date.valueOf("2001-03-04")), RowFactory.create(3, "a", java.sql.Date.valueOf("1979-05-06")));
    List<Row> eRows = Arrays.asList(RowFactory.create(10L, 1, 2, 0.5), RowFactory.create(11L, 2, 3, 1.5),
        RowFactory.create(12L, 3, 1, 2.5));
    DataFrame vFrame = psc.getSparkSqlContext().createDataFrame(jsc.parallelize(vRows, 2), vStruct);
    DataFrame eFrame = psc.getSparkSqlContext().createDataFrame(jsc.parallelize(eRows, 2), eStruct);

    // eRows has three rows, hence three edges.
    assertEquals(3, psc.read(vFrame, eFrame, "frames").getNumEdges());

    Pair<DataFrame, DataFrame> frames = psc.writeToDataframes(vStruct, eStruct, "frames");
    assertEquals(text(vRows), text(frames.getFirst().collectAsList()));
    assertEquals(text(eRows), text(frames.getSecond().collectAsList()));
    // The values match, but the written frame's first vertex column is named vid, not id.
    assertEquals("vid", frames.getFirst().schema().fieldNames()[0]);
  }

  @Test
  public void dataFramesFromSchemes() throws Exception {
    // Schemes built from the beans give the frame columns read below: vid, label, age, score for
    // vertices and src, dst, label, since for edges.
    Pair<DataFrame, DataFrame> frames = psc.writeToDataframesAsync(GraphTableScheme.extractScheme(Person.class),
        GraphTableScheme.extractScheme(Knows.class), "people").get();
    assertEquals(text(PEOPLE), text(frames.getFirst().collectAsList().stream().map(r -> r.getAs("vid") + ":"
        + r.getAs("label") + ":" + r.getAs("age") + ":" + r.getAs("score")).collect(Collectors.toList())));
    assertEquals(text(KNOWS), text(frames.getSecond().collectAsList().stream().map(r -> r.getAs("src") + ">"
        + r.getAs("dst") + ":" + r.getAs("label") + ":" + r.getAs("since")).collect(Collectors.toList())));
  }

  /**
   * Sum with 0 as identity, used to check SumReduce through Spark's reduce.
   */
  static class IntSum extends SumReduce<Integer> {
    @Override
    public Integer zero() {
      return 0;
    }

    @Override
    public Integer add(Integer s1, Integer s2) {
      return s1 + s2;
    }
  }

  @Test
  public void sumReduce() {
    // 1 + 2 + ... + 100 = 100 * 101 / 2 = 5050, summed across four partitions.
    assertEquals(5050, (int) jsc.parallelize(java.util.stream.IntStream.rangeClosed(1, 100).boxed()
        .collect(Collectors.toList()), 4).reduce(new IntSum()));
  }

  /** A vertex bean that Spark can't ship to its tasks. */
  public static class Unshippable {
    private Integer id;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
  }

  @Test
  public void failuresReachTheCaller() {
    // The failure is expected through the future within 30 seconds, with NotSerializableException
    // in its message.
    ExecutionException push = assertThrows(ExecutionException.class, () -> psc.readAsync(Unshippable.class,
        jsc.parallelize(Arrays.asList(new Unshippable()), 1), Knows.class, jsc.parallelize(KNOWS, 1), "unshippable")
        .get(30, TimeUnit.SECONDS));
    assertTrue(push.getMessage(), push.getMessage().contains("NotSerializableException"));

    ExecutionException store = assertThrows(ExecutionException.class,
        () -> psc.writeToJavaRdds(Person.class, Knows.class, "missing"));
    // the server's answer and the receive tasks meeting the listeners it closed race to end the call
    String failure = store.getMessage();
    assertTrue(failure, failure.contains("unknown graph missing") || failure.contains("TableReceiveAndWriteMapPartition"));
  }

  @Test
  public void configRules() {
    GraphTableScheme vScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, IdType.INTEGER);
    GraphTableScheme eScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, IdType.INTEGER);
    // 5 vertex and 4 edge partitions, nine in all, are more than the eight threads of local[8].
    JavaRDD<GraphVertexTableTuple> vertices = jsc.parallelize(Arrays.asList(new GraphVertexTableTuple()), 5);
    JavaRDD<GraphEdgeTableTuple> edges = jsc.parallelize(Arrays.asList(new GraphEdgeTableTuple()), 4);
    PgxSparkRuntimeException cores = assertThrows(PgxSparkRuntimeException.class,
        () -> psc.read(vScheme, vertices, eScheme, edges, "cores"));
    assertEquals("Not enough spark cores available", cores.getMessage());

    // An INTEGER vertex scheme against a LONG edge scheme is refused even with empty RDDs.
    GraphTableScheme longEdges = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, IdType.LONG);
    PgxSparkRuntimeException schemes = assertThrows(PgxSparkRuntimeException.class,
        () -> psc.read(vScheme, jsc.emptyRDD(), longEdges, jsc.emptyRDD(), "schemes"));
    assertEquals("Vertex Id types of nodes and edges are different", schemes.getMessage());

    DataFrame vFrame = psc.getSparkSqlContext().createDataFrame(jsc.<Row>emptyRDD(), new StructType().add("id", "int"));
    // The int id column against long srcid and dstid gives the same id-type mismatch for
    // DataFrames.
    DataFrame eFrame = psc.getSparkSqlContext().createDataFrame(jsc.<Row>emptyRDD(),
        new StructType().add("srcid", "long").add("dstid", "long"));
    PgxSparkRuntimeException frames = assertThrows(PgxSparkRuntimeException.class, () -> psc.read(vFrame, eFrame, "frames"));
    assertEquals("Vertex Id types of nodes and edges are different", frames.getMessage());

    // Null frames are refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> psc.read((DataFrame) null, null, "none"));
  }
}
