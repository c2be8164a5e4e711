/*
 * Runs a PGX-on-Spark load end to end: it starts a Spark context on a standalone master and reads
 * vertex and edge CSV files into line RDDs. It builds vertex and edge table schemes from a JSON
 * graph config and uses them to parse each line into tuples. It then opens a PGX session, wraps
 * both contexts in a PgxSparkContext and reads the tuple RDDs into a graph, on which it runs
 * pagerank. The session is closed and the Spark context stopped at the end of the try body, and
 * again from the catch block if any step throws.
 */
package oracle.pgx.spark;

import java.io.File;

import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.PgxSparkContext;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.api.VertexProperty;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfigFactory;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestReader {
    private static final Logger LOG = LoggerFactory.getLogger(TestReader.class);

    public static void main(String[] args) {
        JavaSparkContext jsc = null;
        PgxSession pgxSession = null;
        try {
            System.out.println("Start Application");
            SparkConf sparkConf = new SparkConf()
                    .setMaster("spark://127.0.0.1:7077")
                    .setAppName("Test app")
                    .setJars(new String[] {"build/libs/pgx-spark-2.3.0-SNAPSHOT-all.jar"});
            jsc = new JavaSparkContext(sparkConf);
            // The second argument is Spark's minimum partition count for the file, so each RDD
            // starts with at least five partitions.
            JavaRDD<String> vLines = jsc.textFile("src/integrationTest/resources/test_graph_nodes_table.csv", 5);
            JavaRDD<String> eLines = jsc.textFile("src/integrationTest/resources/test_graph_edges_table.csv", 5);

            TwoTablesSparkGraphConfig sparkConfig =
                    (TwoTablesSparkGraphConfig) new TwoTablesSparkGraphConfigFactory(true)
                            .fromFile(new File("src/integrationTest/resources/test_graph.json"));

            // The scheme is captured by the map lambda below, which Spark ships to executors with
            // it, so every task parses against the same column layout.
            final GraphTableScheme vertexTableScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, sparkConfig);
            JavaRDD<GraphVertexTableTuple> vertexRdd = vLines.map((line) -> {
                // Lines are split on plain commas with no quote handling, so the column order must
                // match the vertex scheme exactly.
                String[] cols = line.split(",");
                GraphVertexTableTuple tuple = new GraphVertexTableTuple();
                tuple.set(cols, vertexTableScheme);
                return tuple;
            });

            final GraphTableScheme edgeTableScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, sparkConfig);
            JavaRDD<GraphEdgeTableTuple> edgeRdd = eLines.map((line) -> {
                // Edge lines are parsed the same way, against the edge scheme.
                String[] cols = line.split(",");
                GraphEdgeTableTuple tuple = new GraphEdgeTableTuple();
                tuple.set(cols, edgeTableScheme);
                return tuple;
            });


            ServerInstance pgxInstance = Pgx.getInstance("http://127.0.0.1:8966/pgx");
            pgxSession = pgxInstance.createSession(null);

            PgxSparkContext psc = new PgxSparkContext(jsc, pgxSession);
            LOG.info("Session: {}, spark context: {}, pgx spark context: {}", pgxSession, jsc, psc);

            // Both schemes must be the same instances used to parse their RDDs, since they
            // describe the tuple columns the graph is built from.
            PgxGraph g = psc.read(vertexTableScheme, vertexRdd, edgeTableScheme, edgeRdd, "spark_test_graph");
            // Pagerank arguments are tolerance 0.001, damping 0.85 and at most 100 iterations.
            final VertexProperty<Integer, Double> rank = pgxSession.createAnalyst().pagerank(g, 0.001, 0.85, 100);
            LOG.info("Rank: {}", rank);

            pgxSession.close();
            jsc.stop();
        } catch (Exception e) {
            e.printStackTrace();
            // Either may still be null if the failure happened before it was created, hence the
            // checks.
            if (pgxSession != null) {
                pgxSession.close();
            }
            if (jsc != null) {
                jsc.stop();
            }
        }
    }
}
