package oracle.pgx.spark.table;

/**
 * End-of-table marker. The receiving side echoes it back with the same id.
 */
public class GraphTableEot {
    public final int id;

    public GraphTableEot(int id) {
        this.id = id;
    }
}
