package oracle.pgx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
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
 * Every job of PgxSparkContext, against the graph server stand-in, from one local Spark context.
 */
public class PgxSparkContextTest {
  private static GraphServer server;
  private static JavaSparkContext jsc;
  private static PgxSession session;
  private static PgxSparkContext psc;

  public static class Person implements Serializable {
    private Integer id;
    private String label;
    private int age;
    private Double score;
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
      return id + ":" + label + ":" + age + ":" + score;
    }
  }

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

  private static final List<Person> PEOPLE = Arrays.asList(new Person(1, "student", 20, 1.5),
      new Person(2, "teacher", 41, 2.5), new Person(3, "student", 22, 3.25), new Person(4, "teacher", 50, 4.0));
  private static final List<Knows> KNOWS = Arrays.asList(new Knows(1, 2, "likes", 2001L),
      new Knows(1, 3, "knows", 2002L), new Knows(2, 4, "knows", 2003L), new Knows(3, 1, "likes", 2004L),
      new Knows(4, 1, "knows", 2005L));

  @BeforeClass
  public static void start() throws Exception {
    server = new GraphServer(0, "/pgx");
    jsc = new JavaSparkContext("local[8]", "PgxSparkContextTest");
    session = Pgx.getInstance("http://127.0.0.1:" + server.getPort() + "/pgx").createSession("test");
    psc = new PgxSparkContext(jsc, session);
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
    return tuples.stream().map(t -> (t instanceof GraphEdgeTableTuple ? ((GraphEdgeTableTuple) t).getKey() + ":"
        + t.getSrcId() + ">" + t.getDstId() : t.getId()) + ":" + t.getLabel() + ":" + t.getProperties())
        .collect(Collectors.joining(" "));
  }

  @Test
  public void beansRoundTrip() throws Exception {
    Pair<JavaRDD<Person>, JavaRDD<Knows>> rdds = psc.writeToJavaRdds(Person.class, Knows.class, "people");
    assertEquals(text(PEOPLE), text(rdds.getFirst().collect()));
    assertEquals(text(KNOWS), text(rdds.getSecond().collect()));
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
}
