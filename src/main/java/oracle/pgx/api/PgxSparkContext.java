/*
 * Moves graphs between Spark and a remote PGX session in both directions. The read methods take
 * bean RDDs, tuple RDDs with GraphTableScheme descriptions, or DataFrames, build a
 * TwoTablesSparkGraphConfig, ask the core for vertex and edge listener lists, then push each
 * partition to those listeners in Spark jobs while the session reads the graph. The write methods
 * get listeners the same way, run Spark jobs that receive tuples into cached RDDs while the core
 * stores the graph, and can then map those tuples to beans or DataFrames. Each synchronous method
 * calls its asynchronous counterpart and blocks on get. One lazily created SQLContext is shared by
 * the DataFrame paths, and the column-name lists filled in the constructor decide how DataFrame
 * schemas are matched.
 */
package oracle.pgx.api;

import java.io.Serializable;
import java.lang.instrument.IllegalClassFormatException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.client.RemoteCoreImpl;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphConfigBuilder;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesDatastore;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfigBuilder;
import oracle.pgx.spark.transformers.TableConvertMapPartition;
import oracle.pgx.spark.transformers.TableReadAndSendGenericMapPartition;
import oracle.pgx.spark.transformers.TableReadAndSendMapPartition;
import oracle.pgx.spark.transformers.TableReadMapPartition;
import oracle.pgx.spark.transformers.TableReceiveAndWriteMapPartition;
import oracle.pgx.spark.transformers.TypeConvertHelper;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one Spark context and one remote PGX session; the lazy SQLContext creation in several
 * methods has no synchronization, so concurrent first use can create it more than once.
 */
public class PgxSparkContext {


    private static final Logger LOG = LoggerFactory.getLogger(PgxSparkContext.class);

    private final JavaSparkContext sparkContext;
    private final PgxSession       pgxSession;
    /**
     * The remote core issues createListeners and storeGraphWithProperties directly, bypassing the
     * session API.
     */
    private final RemoteCoreImpl   core;

    /**
     * Null until the second constructor stores one, or until getSparkSqlContext,
     * readAsync(DataFrame...) or a frame conversion creates one from sparkContext.
     */
    private SQLContext      sparkSqlContext;
    /**
     * Each list holds the column names, compared case-insensitively, that buildConfig(StructType,
     * StructType) treats as label, key or endpoint columns instead of properties.
     */
    private ArrayList<String> vlabelColName;
    private ArrayList<String> elabelColName;
    private ArrayList<String> vidColName;
    private ArrayList<String> eidColName;
    private ArrayList<String> svidColName;
    private ArrayList<String> dvidColName;

    /**
     * created by the spark context
     *
     * @param sc      the existing spark context
     * @param session the PGX session, must not be embedded
     */
    public PgxSparkContext(JavaSparkContext sc, PgxSession session) {
        this.sparkContext = sc;
        this.sparkSqlContext = null;
        this.pgxSession = session;

        // Embedded sessions are refused before the core is cast, because every read and write path
        // needs a RemoteCoreImpl to create listeners.
        if (session.getServerInstance().isEmbeddedInstance()) {
            throw new IllegalArgumentException("embedded mode not supported");
        } else {
            this.core = (RemoteCoreImpl) session.getCore();
        }

        // Must run here: buildConfig(StructType, StructType) reads these lists and would fail on
        // null lists otherwise.
        initColNames();
    }

    public PgxSparkContext(SQLContext sqlc, PgxSession session) {
        // The delegated constructor resets sparkSqlContext to null, so the given SQLContext is
        // stored only after it returns; the new JavaSparkContext wraps the same underlying
        // SparkContext.
        this(new JavaSparkContext(sqlc.sparkContext()), session);
        this.sparkSqlContext = sqlc;
    }

    /**
     * to retrieve the spark context
     *
     * @return spark context
     */
    public JavaSparkContext getSparkContext() {
        return sparkContext;
    }

    /**
     * to retrieve the pgx session
     *
     * @return pgx session created by the pgx instance
     */
    public PgxSession getPgxSession() {
        return pgxSession;
    }

    /**
     * to retrieve the spark SQL context, creating it if needed
     *
     * @return spark SQL context
     */
    public SQLContext getSparkSqlContext() {
        // Created on first use and reused afterwards, so all DataFrames built here share one
        // SQLContext.
        if (sparkSqlContext == null) {
            sparkSqlContext = new SQLContext(sparkContext);
        }
        return sparkSqlContext;
    }

    /**
     * create the graph asynchronously from two Rdd's
     *
     * @param vertexBeanClass class for vertex bean
     * @param vertexRdd       rdd for vertices
     * @param edgeBeanClass   class for edge bean
     * @param edgeRdd         rdd for edges
     * @param graphName       name of the PGX graph
     * @param <V>             the class type of vertex Bean
     * @param <E>             the class type of edge Bean
     */
    public <V, E> PgxFuture<PgxGraph> readAsync(Class<V>
                                                        vertexBeanClass, JavaRDD<V> vertexRdd,
                                                Class<E> edgeBeanClass, JavaRDD<E> edgeRdd, String graphName) throws IllegalClassFormatException, NoSuchMethodException {

        // buildConfig first checks that the partitions of both RDDs fit in the cluster's default
        // parallelism, then derives properties, labels and the id type from the bean classes.
        TwoTablesSparkGraphConfig graphConfig = (TwoTablesSparkGraphConfig) buildConfig(
                vertexBeanClass, vertexRdd, edgeBeanClass, edgeRdd)
                .build();

        return readInternalAsync(vertexBeanClass, vertexRdd, edgeBeanClass, edgeRdd, graphConfig, graphName);
    }

    private <V, E> PgxFuture<PgxGraph> readAsync(Class<V>
                                                         vertexBeanClass, Dataset<V> vertexDataset,
                                                 Class<E> edgeBeanClass, Dataset<E> edgeDataset, String graphName) throws IllegalClassFormatException, NoSuchMethodException {

        // Datasets are reduced to their underlying JavaRDDs, so this path then behaves exactly
        // like the bean RDD overload.
        return readAsync(vertexBeanClass, vertexDataset.rdd().toJavaRDD(),
                edgeBeanClass, edgeDataset.rdd().toJavaRDD(), graphName);
    }

    @Deprecated
    public PgxFuture<PgxGraph> readAsync(GraphTableScheme vScheme, JavaRDD<GraphVertexTableTuple> vertexRdd,
                                         GraphTableScheme eScheme, JavaRDD<GraphEdgeTableTuple> edgeRdd, String graphName) {

        // Schemes define properties, labels and the edge key mapping, while the RDDs decide worker
        // counts and which side is skipped.
        TwoTablesSparkGraphConfig graphConfig = (TwoTablesSparkGraphConfig) buildConfig(vScheme, vertexRdd, eScheme, edgeRdd).build();

        return readInternalAsync(graphConfig, vertexRdd, edgeRdd, graphName);
    }

    /**
     * create graph from two data frames
     *
     * @param vertexDataFrame the dataFrame for vertices
     * @param edgeDataFrame   the dataFrame for edges
     * @param graphName       name for the created pgx graph, will be automatically generated if null
     * @return future for the PgxGraph
     * @throws ExecutionException   if asynchronous execution failed
     * @throws InterruptedException if main thread was interrupted
     */
    public PgxFuture<PgxGraph> readAsync(DataFrame vertexDataFrame, DataFrame edgeDataFrame, String graphName)
            throws ExecutionException, InterruptedException {

        // The SQLContext is not used by this method itself; it is prepared here so later frame
        // conversions on this instance find one.
        if (sparkSqlContext == null) {
            sparkSqlContext = new SQLContext(sparkContext);
        }

        // The config comes from the DataFrame schemas by column name, while the conversions below
        // read each row by position, so the columns must be ordered as the convert methods expect.
        TwoTablesSparkGraphConfig graphConfig = (TwoTablesSparkGraphConfig) buildConfig(vertexDataFrame, edgeDataFrame).build();

        // A null frame gives a null RDD, which the push stage treats as nothing to send for that
        // side.
        JavaRDD<GraphVertexTableTuple> vertexRdd = vertexDataFrame == null ? null : convertFrameToVertexRdd(graphConfig, vertexDataFrame);
        JavaRDD<GraphEdgeTableTuple> edgeRdd = edgeDataFrame == null ? null : convertFrameToEdgeRdd(graphConfig, edgeDataFrame);

        return readInternalAsync(graphConfig, vertexRdd, edgeRdd, graphName);
    }

    private <V, E> PgxFuture<PgxGraph> readInternalAsync(Class<V>
                                                                 vertexBeanClass, JavaRDD<V> vertexRdd,
                                                         Class<E> edgeBeanClass, JavaRDD<E> edgeRdd,
                                                         TwoTablesSparkGraphConfig graphConfig, String graphName) {

        GraphTableScheme vertexTableScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, graphConfig);
        GraphTableScheme edgeTableScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, graphConfig);
        // A null bean class gives a null function; that side is never pushed then, because
        // buildConfig only allows a null bean class together with no data on that side.
        TableReadAndSendGenericMapPartition<V> vFunction = vertexBeanClass == null ? null : new TableReadAndSendGenericMapPartition<>(vertexTableScheme, vertexBeanClass);
        TableReadAndSendGenericMapPartition<E> eFunction = edgeBeanClass == null ? null : new TableReadAndSendGenericMapPartition<>(edgeTableScheme, edgeBeanClass);

        return readInternalAsync(graphConfig, vertexRdd, edgeRdd, graphName, vFunction, eFunction);
    }


    private PgxFuture<PgxGraph> readInternalAsync(TwoTablesSparkGraphConfig graphConfig,
                                                  JavaRDD<GraphVertexTableTuple> vertexRdd,
                                                  JavaRDD<GraphEdgeTableTuple> edgeRdd,
                                                  String graphName) {
        GraphTableScheme vertexTableScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, graphConfig);
        GraphTableScheme edgeTableScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, graphConfig);
        // Tuple RDDs need no bean mapping, so the plain push function is used; both functions are
        // built even for a null RDD but run only when the RDD and its listener list are present.
        TableReadAndSendMapPartition<GraphVertexTableTuple> vFunction = new TableReadAndSendMapPartition<>(vertexTableScheme);
        TableReadAndSendMapPartition<GraphEdgeTableTuple> eFunction = new TableReadAndSendMapPartition<>(edgeTableScheme);

        return readInternalAsync(graphConfig, vertexRdd, edgeRdd, graphName, vFunction, eFunction);
    }


    private <V, E> PgxFuture<PgxGraph> readInternalAsync(TwoTablesSparkGraphConfig graphConfig,
                                                         JavaRDD<V> vertexRdd,
                                                         JavaRDD<E> edgeRdd,
                                                         String graphName,
                                                         TableReadMapPartition<V> vFunction,
                                                         TableReadMapPartition<E> eFunction) {

        // Both push stages below start once the listener lists arrive, and they run concurrently
        // on the core executor. The returned future follows the server-side read command, and
        // fails at once when a push stage fails.
        PgxFuture<Pair<List<DataListener>, List<DataListener>>> listenersPromise = core.createListeners(getPgxSession().getId(), graphConfig, true);
        ExecutorService executorService = core.getContext().getExecutorService();

        // The vertex and edge pushes are separate Spark jobs started on the core executor, so
        // neither waits for the other or for the read command.
        PgxFuture<Long> vertexPushPromise = listenersPromise.thenApplyAsync(listeners -> {
            LOG.debug("vertex listeners: {}", listeners.getFirst());

            List<DataListener> vListeners = listeners.getFirst();
            long count = 0;
            if (vertexRdd != null && vListeners != null && vListeners.size() > 0) {
                // A fresh ArrayList, which is Serializable, is handed to the function before it is
                // shipped to Spark executors with the job.
                vFunction.setDescriptors(new ArrayList<>(vListeners));
                // mapPartitionsWithIndex alone is lazy; count() forces the job so each partition
                // actually sends its rows. The count is the number of elements the partition
                // function returns.
                count = vertexRdd.mapPartitionsWithIndex(vFunction, true).count();
            }
            return count;
        }, executorService);


        PgxFuture<Long> edgePushPromise = listenersPromise.thenApplyAsync(listeners -> {
            LOG.debug("edge listeners: {}", listeners.getSecond());

            List<DataListener> eListeners = listeners.getSecond();
            long count = 0;
            // With no RDD, a null or empty listener list, this side sends nothing and reports 0.
            if (edgeRdd != null && eListeners != null && eListeners.size() > 0) {
                eFunction.setDescriptors(new ArrayList<>(eListeners));
                count = edgeRdd.mapPartitionsWithIndex(eFunction, true).count();
            }
            return count;
        }, executorService);

        // The read command is sent once listeners exist, in parallel with the pushes, so the
        // server can consume data while Spark sends it.
        PgxFuture<PgxGraph> graphPromise = listenersPromise.thenCompose(arg -> {
            LOG.debug("Graph read command sent");
            return getPgxSession().readGraphWithPropertiesAsync(graphConfig, graphName);
        });
        // Only failures of the pushes reach the caller; their counts are discarded, and success
        // still comes solely from the read command.
        failWith(vertexPushPromise, graphPromise);
        failWith(edgePushPromise, graphPromise);
        return graphPromise;
    }

    public <V, E> PgxFuture<Pair<JavaRDD<V>, JavaRDD<E>>> writeToJavaRddsAsync(Class<V>
                                                                                       vertexBeanClass, Class<E> edgeBeanClass, String graphName)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {

        // No RDDs exist yet, so this config carries no worker counts from partitions; only
        // properties, labels and the id type come from the bean classes.
        TwoTablesSparkGraphConfig graphConfig = (TwoTablesSparkGraphConfig)
                buildConfig(vertexBeanClass, edgeBeanClass)
                        .build();

        PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> writePromise = writeToJavaRddsInternalAsync(graphConfig, graphName);

        // Bean conversion is a lazy Spark transformation over the cached tuple RDDs, so it does
        // not receive the data again. A null bean class gives a null RDD for its side.
        return writePromise.thenApply(rddPair -> {
            // With vertexBeanClass null but a vertex tuple RDD received, the pair still holds null
            // for vertices.
            JavaRDD<V> vertexRdd = vertexBeanClass == null ? null : rddPair.getFirst().mapPartitionsWithIndex(new TableConvertMapPartition<>(vertexBeanClass), true);
            JavaRDD<E> edgeRdd = edgeBeanClass == null ? null : rddPair.getSecond().mapPartitionsWithIndex(new TableConvertMapPartition<>(edgeBeanClass), true);
            return new Pair<>(vertexRdd, edgeRdd);
        });
    }


    public <V, E> PgxFuture<Pair<JavaRDD<V>, JavaRDD<E>>> writeToJavaRddsAsync(Class<V>
                                                                                       vertexBeanClass, Object vRowFactory, Class<E> edgeBeanClass, Object eRowFactory, String
                                                                                       graphName) throws ExecutionException,
            InterruptedException, IllegalClassFormatException, NoSuchMethodException {

        TwoTablesSparkGraphConfig graphConfig = (TwoTablesSparkGraphConfig)
                buildConfig(vertexBeanClass, edgeBeanClass)
                        .build();

        PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> writePromise = writeToJavaRddsInternalAsync(graphConfig, graphName);

        return writePromise.thenApply(rddPair -> {
            // Same as the overload above, except each bean mapping also receives the caller's row
            // factory object.
            JavaRDD<V> vertexRdd = vertexBeanClass == null ? null : rddPair.getFirst().mapPartitionsWithIndex(new TableConvertMapPartition<>(vertexBeanClass, vRowFactory), true);
            JavaRDD<E> edgeRdd = edgeBeanClass == null ? null : rddPair.getSecond().mapPartitionsWithIndex(new TableConvertMapPartition<>(edgeBeanClass, eRowFactory), true);
            return new Pair<>(vertexRdd, edgeRdd);
        });
    }

    public PgxFuture<Pair<DataFrame, DataFrame>> writeToDataframesAsync(StructType
                                                                                vStruct, StructType eStruct, String graphName) throws ExecutionException,
            InterruptedException {

        // Column names in the schemas decide the id type, labels, edge key and properties through
        // the name lists filled in initColNames.
        TwoTablesSparkGraphConfig graphConfig = (TwoTablesSparkGraphConfig) buildConfig(vStruct, eStruct).build();

        PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> javaRddsPromise =
                writeToJavaRddsInternalAsync(graphConfig, graphName);

        // The conversions only define Spark transformations over the cached tuple RDDs; no new job
        // runs when the future completes.
        return javaRddsPromise.thenApply(rddPair ->
                new Pair<>(
                        convertVertexRddToFrame(graphConfig, rddPair.getFirst()),
                        convertEdgeRddToFrame(graphConfig, rddPair.getSecond())));
    }

    public PgxFuture<Pair<DataFrame, DataFrame>> writeToDataframesAsync(GraphTableScheme vScheme,
                                                                        GraphTableScheme eScheme, String graphName) throws ExecutionException,
            InterruptedException {

        // buildConfig(GraphTableScheme, GraphTableScheme) takes the id type from the vertex
        // scheme, or from the edge scheme when the vertex scheme is null.
        TwoTablesSparkGraphConfig graphConfig = (TwoTablesSparkGraphConfig) buildConfig(vScheme, eScheme).build();

        PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> javaRddsPromise =
                writeToJavaRddsInternalAsync(graphConfig, graphName);

        return javaRddsPromise.thenApply(rddPair ->
                new Pair<>(
                        convertVertexRddToFrame(graphConfig, rddPair.getFirst()),
                        convertEdgeRddToFrame(graphConfig, rddPair.getSecond())));
    }

    private <V, E> PgxFuture<Pair<Dataset<V>, Dataset<E>>> writeToDatasetsAsync(Class<V> vertexBeanClass,
                                                                                Class<E> edgeBeanClass, String graphName)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {

        TwoTablesSparkGraphConfig graphConfig = (TwoTablesSparkGraphConfig)
                buildConfig(vertexBeanClass, edgeBeanClass)
                        .build();

        writeToJavaRddsInternalAsync(graphConfig, graphName);
        return null;
    }

    public PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> writeToJavaRddsAsync(
            TwoTablesSparkGraphConfig graphConfig, String graphName) throws ExecutionException,
            InterruptedException {

        // Takes a finished config, so no schema extraction or parallelism check happens on this
        // path.
        return writeToJavaRddsInternalAsync(graphConfig, graphName);
    }

    private PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>>
    writeToJavaRddsInternalAsync(TwoTablesSparkGraphConfig graphConfig, String graphName) throws ExecutionException,
            InterruptedException {

        // Listeners are requested with false here and with true on the read path. The store
        // command below is chained on the same listener future but not returned. The result
        // completes only when both cached RDDs are ready, and fails at once when the store fails.
        PgxFuture<Pair<List<DataListener>, List<DataListener>>> listenersPromise = core.createListeners(getPgxSession().getId(), graphConfig, false);
        ExecutorService executorService = core.getContext().getExecutorService();
        PgxFuture<JavaRDD<GraphVertexTableTuple>> verticesPromise = listenersPromise.thenApplyAsync(listeners -> {
            LOG.debug("vertex listeners: {}", listeners.getFirst());
            // Receiving side: with getNumSparkNodeWorkers() equal to 3 the list is [0, 1, 2], one
            // element per receiving partition.
            List<Integer> vList = new ArrayList<>(graphConfig.getNumSparkNodeWorkers());

            for (int i = 0; i < graphConfig.getNumSparkNodeWorkers(); i++) {
                vList.add(i);
            }

            // parallelize with as many slices as elements gives each partition one element, so
            // partition indexes 0 to n-1 line up with the worker count in the config.
            JavaRDD<Integer> baseVertexRdd = getSparkContext().parallelize(vList, graphConfig.getNumSparkNodeWorkers());
            // The receiving function reads from the vertex listeners by partition index and turns
            // what arrives into vertex tuples.
            JavaRDD<GraphVertexTableTuple> vertexRdd = baseVertexRdd.mapPartitionsWithIndex(
                    new TableReceiveAndWriteMapPartition<>(new ArrayList<>(listeners.getFirst())), true);

            // cache() must come before count(): count() runs the receive job once, and the cached
            // result is what later transformations read instead of receiving again.
            vertexRdd.cache();
            vertexRdd.count();
            return vertexRdd;
        }, executorService);

        PgxFuture<JavaRDD<GraphEdgeTableTuple>> edgesPromise = listenersPromise.thenApplyAsync(listeners -> {
            LOG.debug("edge listeners: {}", listeners.getSecond());
            List<Integer> eList = new ArrayList<>(graphConfig.getNumSparkEdgeWorkers());
            for (int i = 0; i < graphConfig.getNumSparkEdgeWorkers(); i++) {
                eList.add(i);
            }

            JavaRDD<Integer> baseEdgeRdd = getSparkContext().parallelize(eList, graphConfig.getNumSparkEdgeWorkers());
            JavaRDD<GraphEdgeTableTuple> edgeRdd = baseEdgeRdd.mapPartitionsWithIndex(
                    new TableReceiveAndWriteMapPartition<>(new ArrayList<>(listeners.getSecond())), true);

            edgeRdd.cache();
            edgeRdd.count();
            return edgeRdd;
        }, executorService);

        // The store command starts once listeners exist, in parallel with both receive jobs; its
        // result value is never used.
        PgxFuture<?> storePromise = listenersPromise.thenCompose(arg -> {
            LOG.debug("Graph store command sent");
            return core.storeGraphWithProperties(getPgxSession().getId(), graphName, graphConfig, true);
        });

        // Completes only after both receive jobs have cached their RDDs; if either job throws, the
        // combined future fails with that error.
        PgxFuture<Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>>> rddsPromise =
                verticesPromise.thenCombine(edgesPromise, (vertexRddArg, edgeRddArg) -> new Pair<>(vertexRddArg, edgeRddArg));
        failWith(storePromise, rddsPromise);
        return rddsPromise;
    }

    /**
     * Fails the result as soon as the stage fails, without waiting for the result's own stages.
     */
    private static void failWith(CompletableFuture<?> stage, CompletableFuture<?> result) {
        // Success of the stage does nothing, so the result still completes through its own stages;
        // if result is already complete, completeExceptionally leaves it unchanged.
        stage.whenComplete((value, e) -> {
            if (e != null) {
                result.completeExceptionally(e);
            }
        });
    }

    private DataFrame convertVertexRddToFrame(TwoTablesSparkGraphConfig config, JavaRDD<GraphVertexTableTuple> vertexRdd) {
        // Ensures a SQLContext exists even if this instance was never given one.
        if (sparkSqlContext == null) {
            sparkSqlContext = new SQLContext(sparkContext);
        }

        StructType scheme;
        boolean enableLabel = config.isVertexLabelsLoadingEnabled();
        // The key column type follows the vertex id type, for example LONG gives a long column;
        // any other id type throws before any Spark work starts.
        switch (config.getVertexIdType()) {
            case INTEGER:
                scheme = new StructType().add(TableColumnNames.getDefaultVertexKeyColName(), "int");
                break;
            case LONG:
                scheme = new StructType().add(TableColumnNames.getDefaultVertexKeyColName(), "long");
                break;
            case STRING:
                scheme = new StructType().add(TableColumnNames.getDefaultVertexKeyColName(), "string");
                break;
            default:
                throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", config.getVertexIdType()));
        }

        // Column order is key, then label if vertex labels are loaded, then properties in config
        // order; the row builder below must add values in the same order.
        if (enableLabel) {
            scheme = scheme.add(TableColumnNames.getDefaultVertexLabelColName(), "string");
        }

        for (GraphPropertyConfig prop : config.getVertexProps()) {
            // The property type's toString is used as the Spark type name, so that text must be
            // one that StructType.add(String, String) can parse.
            scheme = scheme.add(prop.getName(), prop.getType().toString());
        }

        // Example: id 7, label "person", properties [30, "Ann"] with labels enabled give the row
        // [7, "person", 30, "Ann"].
        JavaRDD<Row> rowRdd = vertexRdd.map(vertexTuple -> {
            ArrayList<Object> args = new ArrayList<>(1 + vertexTuple.getNumProperties());
            args.add(vertexTuple.getId());

            if (enableLabel) {
                args.add(vertexTuple.getLabel());
            }

            List<Serializable> properties = vertexTuple.getProperties();
            if (properties != null) {
                for (int i = 0; i < properties.size(); i++) {
                    // Spark SQL date columns take java.sql.Date, so java.util.Date values are
                    // replaced in the property list itself with a java.sql.Date of the same
                    // milliseconds; java.sql.Date values match too and are simply rewrapped.
                    if (properties.get(i) instanceof Date) {
                        properties.set(i, new java.sql.Date(((Date) properties.get(i)).getTime()));
                    }
                }
                args.addAll(properties);
            }

            // A null property list yields a row with only key and label, which then has fewer
            // values than the schema has columns.
            return RowFactory.create(args.toArray(new Object[args.size()]));
        });

        return getSparkSqlContext().createDataFrame(rowRdd, scheme);
    }

    DataFrame convertEdgeRddToFrame(TwoTablesSparkGraphConfig config, JavaRDD<GraphEdgeTableTuple> edgeRdd) {
        if (sparkSqlContext == null) {
            sparkSqlContext = new SQLContext(sparkContext);
        }

        StructType scheme;
        // Starts at 2 for source and destination; numCols only sizes each row's list. Example:
        // key, label and two properties give 2 + 1 + 1 + 2 = 6.
        int numCols = 2;
        boolean enableKey = config.isLoadEdgeKeys();
        boolean enableLabel = config.isEdgeLabelLoadingEnabled();

        // The edge key column, when loaded, is always a long and comes first.
        if (enableKey) {
            scheme = new StructType().add(TableColumnNames.getDefaultEdgeKeyColName(), "long");
            numCols += 1;
        } else {
            scheme = new StructType();
        }

        // Both endpoint columns use the vertex id type, so edges and vertices share one id column
        // type.
        switch (config.getVertexIdType()) {
            case INTEGER:
                scheme = scheme.add(TableColumnNames.getDefaultFromVertexKeyColName(), "int")
                        .add(TableColumnNames.getDefaultToVertexKeyColName(), "int");
                break;
            case LONG:
                scheme = scheme.add(TableColumnNames.getDefaultFromVertexKeyColName(), "long")
                        .add(TableColumnNames.getDefaultToVertexKeyColName(), "long");
                break;
            case STRING:
                scheme = scheme.add(TableColumnNames.getDefaultFromVertexKeyColName(), "string")
                        .add(TableColumnNames.getDefaultToVertexKeyColName(), "string");
                break;
            default:
                throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", config.getVertexIdType()));
        }


        if (enableLabel) {
            scheme = scheme.add(TableColumnNames.getDefaultEdgeLabelColName(), "string");
            numCols += 1;
        }

        for (GraphPropertyConfig prop : config.getEdgeProps()) {
            scheme = scheme.add(prop.getName(), prop.getType().toString());
            numCols += 1;
        }

        // The lambda needs an effectively final copy of the column count.
        final int numFinalCols = numCols;

        // Values go in schema order: key if loaded, source id, destination id, label if loaded,
        // then properties.
        JavaRDD<Row> rowRdd = edgeRdd.map(edgeTuple -> {
            ArrayList<Object> args = new ArrayList<>(numFinalCols);

            if (enableKey) {
                args.add(edgeTuple.getKey());
            }

            args.add(edgeTuple.getSrcId());
            args.add(edgeTuple.getDstId());

            if (enableLabel) {
                args.add(edgeTuple.getLabel());
            }

            List<Serializable> properties = edgeTuple.getProperties();
            if (properties != null) {
                for (int i = 0; i < properties.size(); i++) {
                    // As for vertices, java.util.Date values become java.sql.Date in the tuple's
                    // own property list.
                    if (properties.get(i) instanceof Date) {
                        properties.set(i, new java.sql.Date(((Date) properties.get(i)).getTime()));
                    }
                }
                args.addAll(properties);
            }

            return RowFactory.create(args.toArray(new Object[args.size()]));
        });

        return getSparkSqlContext().createDataFrame(rowRdd, scheme);
    }

    JavaRDD<GraphVertexTableTuple> convertFrameToVertexRdd(TwoTablesSparkGraphConfig config, DataFrame dataFrame) {
        final boolean enableLabel = config.isVertexLabelsLoadingEnabled();
        final IdType keyType = config.getVertexIdType();

        // Columns are read by position, not name: first the id, then the label when enabled, and
        // every remaining column is a property.
        return dataFrame.javaRDD().map(row -> {
            int colIdx = 0;

            GraphVertexTableTuple tuple = new GraphVertexTableTuple();
            // The getter must match the Spark column type; a LONG id type on an int column fails
            // in getLong when the job runs.
            switch (keyType) {
                case INTEGER:
                    tuple.setId(row.getInt(colIdx++));
                    break;
                case LONG:
                    tuple.setId(row.getLong(colIdx++));
                    break;
                case STRING:
                    tuple.setId(row.getString(colIdx++));
                    break;
                default:
                    throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", keyType));
            }

            if (enableLabel) {
                tuple.setLabel(row.getString(colIdx++));
            }

            // Starts after the id and optional label; with labels on and five columns, columns 2
            // to 4 become properties.
            for (int i = colIdx; i < row.length(); i++) {
                tuple.addProperty(row.get(i));
            }

            return tuple;
        });
    }

    JavaRDD<GraphEdgeTableTuple> convertFrameToEdgeRdd(TwoTablesSparkGraphConfig config, DataFrame dataFrame) {
        final boolean enableKey = config.isLoadEdgeKeys();
        final boolean enableLabel = config.isEdgeLabelLoadingEnabled();
        final IdType keyType = config.getVertexIdType();

        return dataFrame.javaRDD().map(row -> {
            int colIdx = 0;

            GraphEdgeTableTuple tuple = new GraphEdgeTableTuple();

            // Positional layout: optional long key, source, destination, optional label, then
            // properties.
            if (enableKey) {
                tuple.setKey(row.getLong(colIdx++));
            }

            switch (keyType) {
                case INTEGER:
                    // Source id sits at colIdx and destination at colIdx + 1; both are read with
                    // the same getter, so both columns need the vertex id type.
                    tuple.setId(row.getInt(colIdx), row.getInt(colIdx + 1));
                    break;
                case LONG:
                    tuple.setId(row.getLong(colIdx), row.getLong(colIdx + 1));
                    break;
                case STRING:
                    tuple.setId(row.getString(colIdx), row.getString(colIdx + 1));
                    break;
                default:
                    throw new PgxSparkRuntimeException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", keyType));
            }

            // Moves past both endpoint columns; with a key column colIdx goes from 1 to 3.
            colIdx += 2;

            if (enableLabel) {
                tuple.setLabel(row.getString(colIdx++));
            }

            for (int i = colIdx; i < row.length(); i++) {
                tuple.addProperty(row.get(i));
            }

            return tuple;
        });
    }

    /**
     * create the graph from two Rdd's synchronously
     *
     * @param vertexBeanClass class for vertex bean
     * @param vertexRdd       rdd for vertices
     * @param edgeBeanClass   class for edge bean
     * @param edgeRdd         rdd for edges
     * @param graphName       name of the PGX graph
     * @param <V>             the class type of vertex Bean
     * @param <E>             the class type of edge Bean
     * @return instance of PgxGraph
     * @throws ExecutionException   if asynchronous execution failed
     * @throws InterruptedException if main thread was interrupted
     */
    public <V, E> PgxGraph read(Class<V>
                                        vertexBeanClass, JavaRDD<V> vertexRdd,
                                Class<E> edgeBeanClass, JavaRDD<E> edgeRdd, String graphName)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {

        // Blocks until the read command finishes or a push fails; failures surface as
        // ExecutionException.
        return readAsync(vertexBeanClass, vertexRdd, edgeBeanClass, edgeRdd, graphName).get();
    }

    private <V, E> PgxGraph read(Class<V>
                                         vertexBeanClass, Dataset<V> vertexDataset,
                                 Class<E> edgeBeanClass, Dataset<E> edgeDataset, String graphName)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {

        // Blocks on the Dataset variant, which runs through the bean RDD path.
        return readAsync(vertexBeanClass, vertexDataset,
                edgeBeanClass, edgeDataset, graphName).get();
    }

    /**
     * create the graph from two Rdd's synchronously
     *
     * @param vScheme   specify using GraphTableScheme
     * @param vertexRdd rdd for vertices
     * @param eScheme   specify using GraphTableScheme
     * @param edgeRdd   rdd for edges
     * @param graphName name of the PGX graph
     * @return instance of PgxGraph
     * @throws ExecutionException   if asynchronous execution failed
     * @throws InterruptedException if main thread was interrupted
     */
    @Deprecated
    public PgxGraph read(GraphTableScheme vScheme, JavaRDD<GraphVertexTableTuple> vertexRdd,
                         GraphTableScheme eScheme, JavaRDD<GraphEdgeTableTuple> edgeRdd, String graphName)
            throws InterruptedException, ExecutionException {

        // Blocks on the deprecated scheme-based read.
        return readAsync(vScheme, vertexRdd, eScheme, edgeRdd, graphName).get();
    }

    /**
     * create graph from two data frames synchronously
     *
     * @param vertexDataFrame the dataFrame for vertices
     * @param edgeDataFrame   the dataFrame for edges
     * @param graphName       name for the created pgx graph, will be automatically generated if null
     * @return instance of PgxGraph
     * @throws InterruptedException if main thread was interrupted
     * @throws ExecutionException   if asynchronous execution failed
     */
    public PgxGraph read(DataFrame vertexDataFrame, DataFrame edgeDataFrame, String graphName)
            throws InterruptedException, ExecutionException {

        // Blocks on the DataFrame read; a null graph name is passed through to the session.
        return readAsync(vertexDataFrame, edgeDataFrame, graphName).get();
    }

    /**
     * write a graph to two data frames
     *
     * @param vStruct   schema of the vertex table
     * @param eStruct   schema of the edge table
     * @param graphName the name of PGX graph
     * @return a tuple with the first entry being the vertex table and the second entry being the
     * edge table as data frames of {@link Row}.
     */
    public Pair<DataFrame, DataFrame> writeToDataframes(StructType vStruct, StructType eStruct,
                                                        String graphName) throws ExecutionException,
            InterruptedException {

        // Blocks until both vertex and edge frames are defined over received, cached data.
        return writeToDataframesAsync(vStruct, eStruct, graphName).get();
    }

    /**
     * write graph to two Rdd's synchronously
     *
     * @param graphConfig two tables graph configuration
     * @param graphName   the name of Pgx graph
     * @return a tuple with the first entry being the vertex table and the second entry being the
     * edge table as RDD's of {@link GraphVertexTableTuple} and {@link GraphEdgeTableTuple}
     * @throws ExecutionException   if asynchronous execution failed
     * @throws InterruptedException if main thread was interrupted
     * @see TwoTablesSparkGraphConfigBuilder
     */
    public Pair<JavaRDD<GraphVertexTableTuple>, JavaRDD<GraphEdgeTableTuple>> writeToJavaRdds(
            TwoTablesSparkGraphConfig graphConfig, String graphName)
            throws ExecutionException, InterruptedException {

        // Calls the internal write directly; the public async overload with the same arguments
        // does the same.
        return writeToJavaRddsInternalAsync(graphConfig, graphName).get();
    }

    public <V, E> Pair<JavaRDD<V>, JavaRDD<E>> writeToJavaRdds(Class<V>
                                                                       vertexBeanClass, Class<E> edgeBeanClass, String graphName) throws ExecutionException,
            InterruptedException, IllegalClassFormatException, NoSuchMethodException {

        // Blocks until both tuple RDDs are cached, then returns the bean RDDs mapped from them.
        return writeToJavaRddsAsync(vertexBeanClass, edgeBeanClass, graphName).get();
    }

    public <V, E> Pair<JavaRDD<V>, JavaRDD<E>> writeToJavaRdds(Class<V>
                                                                       vertexBeanClass, Object vRowFactory, Class<E> edgeBeanClass, Object eRowFactory, String graphName)
            throws ExecutionException, InterruptedException, IllegalClassFormatException, NoSuchMethodException {

        // Blocks as above, with the given row factories passed to the bean mapping.
        return writeToJavaRddsAsync(vertexBeanClass, vRowFactory, edgeBeanClass, eRowFactory, graphName).get();
    }


    private TwoTablesSparkGraphConfigBuilder buildConfig(GraphTableScheme vScheme,
                                                         JavaRDD<GraphVertexTableTuple> vertexRdd, GraphTableScheme eScheme,
                                                         JavaRDD<GraphEdgeTableTuple> edgeRdd) {
        // && binds tighter than ||: this throws when both schemes are null, or when both RDDs are
        // null.
        if (vScheme == null && eScheme == null || vertexRdd == null && edgeRdd == null) {
            throw new PgxSparkRuntimeException("both of nodes rdd and edges rdd cannot be null");
        }

        // Throws before any config is built if the partitions of both RDDs exceed the default
        // parallelism.
        Pair<Integer, Integer> numWorkers = adjustNumWorkers(vertexRdd, edgeRdd);
        int numVPartitions = numWorkers.getFirst();
        int numEPartitions = numWorkers.getSecond();

        TwoTablesSparkGraphConfigBuilder builder = buildConfig(vScheme, eScheme);
        // These calls override the skip flags set from the schemes, so a side is skipped exactly
        // when its RDD is null.
        builder.setDatastore(TwoTablesDatastore.SPARK)
                .setNumSparkNodeWorkers(numVPartitions)
                .setNumSparkEdgeWorkers(numEPartitions)
                .setSkipNodes(vertexRdd == null)
                .setSkipEdges(edgeRdd == null);

        return builder;
    }

    private TwoTablesSparkGraphConfigBuilder buildConfig(GraphTableScheme vScheme,
                                                         GraphTableScheme eScheme) {

        IdType idType;
        // When both schemes are given their vertex id types must match; otherwise the one present
        // decides, and at least one must be non-null.
        if (vScheme != null && eScheme != null) {
            if (vScheme.getVertexIdType() != eScheme.getVertexIdType()) {
                throw new PgxSparkRuntimeException("Vertex Id types of nodes and edges are different");
            }
            idType = vScheme.getVertexIdType();
        } else if (vScheme != null) {
            idType = vScheme.getVertexIdType();
        } else {
            idType = eScheme.getVertexIdType();
        }

        // Each side's skip flag starts from whether its scheme is null; callers with RDDs may
        // override it.
        TwoTablesSparkGraphConfigBuilder builder = GraphConfigBuilder.forTwoTablesSpark()
                .setVertexIdType(idType)
                .setDatastore(TwoTablesDatastore.SPARK)
                .setSkipNodes(vScheme == null)
                .setSkipEdges(eScheme == null);
        if (vScheme != null) {
            vScheme.getPropertySchemes().forEach(property -> {
                builder.addVertexProperty(property.getName(), property.getType());
            });

            // Label loading follows the scheme's own flag on each side.
            builder.setLoadVertexLabels(vScheme.getHasLabel());
        }

        if (eScheme != null) {
            eScheme.getPropertySchemes().forEach(property -> {
                builder.addEdgeProperty(property.getName(), property.getType());
            });

            builder.setLoadEdgeLabel(eScheme.getHasLabel());
            // The edge scheme's getLoadKey decides whether an edge key mapping is created.
            builder.setCreateEdgeIdMapping(eScheme.getLoadKey());
        }

        return builder;
    }

    private TwoTablesSparkGraphConfigBuilder buildConfig(DataFrame vertexDataFrame, DataFrame edgeDataFrame) {
        // One frame may be null, which then skips that side; both null is rejected.
        if (vertexDataFrame == null && edgeDataFrame == null) {
            throw new IllegalArgumentException("vertexDataFrame and edgeDataFrame NULL");
        }

        StructType vScheme = vertexDataFrame == null ? null : vertexDataFrame.schema();
        StructType eScheme = edgeDataFrame == null ? null : edgeDataFrame.schema();

        // RDDs are taken only to count partitions for the parallelism check and worker counts.
        JavaRDD<Row> vRDD = vertexDataFrame == null ? null : vertexDataFrame.toJavaRDD();
        JavaRDD<Row> eRDD = edgeDataFrame == null ? null : edgeDataFrame.toJavaRDD();

        Pair<Integer, Integer> numWorkers = adjustNumWorkers(vRDD, eRDD);
        int numVPartitions = numWorkers.getFirst();
        int numEPartitions = numWorkers.getSecond();

        // Properties, labels and the id type come from column names in the schemas.
        TwoTablesSparkGraphConfigBuilder builder = buildConfig(vScheme, eScheme);
        builder.setNumSparkNodeWorkers(numVPartitions)
                .setNumSparkEdgeWorkers(numEPartitions)
                .setSkipNodes(vertexDataFrame == null)
                .setSkipEdges(edgeDataFrame == null);

        return builder;
    }

    private TwoTablesSparkGraphConfigBuilder buildConfig(StructType vScheme, StructType eScheme) {
        if (vScheme == null && eScheme == null) {
            throw new PgxSparkRuntimeException("both of nodes scheme and edges scheme cannot be null");
        }

        TwoTablesSparkGraphConfigBuilder builder = GraphConfigBuilder.forTwoTablesSpark().setDatastore(
                TwoTablesDatastore.SPARK);

        // -1 means no id column seen yet; afterwards it holds the ordinal of the first id type
        // found, against which every later endpoint column is checked.
        int idTypeOrdinal = -1;

        if (vScheme != null) {
            StructField[] fields = vScheme.fields();
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    // The column name is trimmed and lowercased, while each candidate is only
                    // lowercased, so a candidate with surrounding spaces never matches.
                    String loweredColName = fields[i].name().trim().toLowerCase();
                    // Checks run in order, so a vertex column matching both the id and label lists
                    // counts as the id.
                    if (vidColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        IdType idType = TypeConvertHelper.sparkDataTypeToPgxIdType(fields[i].dataType());
                        idTypeOrdinal = idType.ordinal();
                        builder.setVertexIdType(idType);
                    } else if (vlabelColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        builder.setLoadVertexLabels(true);
                    } else {
                        // Unmatched columns become properties under their original, untrimmed
                        // name, in schema order.
                        builder.addNodeProperty(fields[i].name(), TypeConvertHelper.sparkDataTypeToPgxPropertyType(fields[i].dataType()));
                    }
                }
            }
        }

        if (eScheme != null) {
            StructField[] fields = eScheme.fields();
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    String loweredColName = fields[i].name().trim().toLowerCase();
                    // On the edge table a column named "id" means the edge key, not a vertex id,
                    // because this check comes before the endpoint checks.
                    if (eidColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        builder.setCreateEdgeIdMapping(true);
                    } else if (svidColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        IdType idType = TypeConvertHelper.sparkDataTypeToPgxIdType(fields[i].dataType());
                        // Example: a vertex "id" column of int type followed by an edge "srcid"
                        // column of long type gives different ordinals, so this throws.
                        if (idTypeOrdinal >= 0 && idTypeOrdinal != idType.ordinal()) {
                            throw new PgxSparkRuntimeException("Vertex Id types of nodes and edges are different");
                        }
                        idTypeOrdinal = idType.ordinal();
                        builder.setVertexIdType(idType);
                    } else if (dvidColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        IdType idType = TypeConvertHelper.sparkDataTypeToPgxIdType(fields[i].dataType());
                        if (idTypeOrdinal >= 0 && idTypeOrdinal != idType.ordinal()) {
                            throw new PgxSparkRuntimeException("Vertex Id types of nodes and edges are different");
                        }
                        idTypeOrdinal = idType.ordinal();
                        builder.setVertexIdType(idType);
                    } else if (elabelColName.stream().anyMatch(it -> it.toLowerCase().equals(loweredColName))) {
                        builder.setLoadEdgeLabel(true);
                    } else {
                        builder.addEdgeProperty(fields[i].name(), TypeConvertHelper.sparkDataTypeToPgxPropertyType(fields[i].dataType()));
                    }
                }
            }
        }

        // A null schema skips its side; if no id column matched at all, no id type is set on the
        // builder here.
        builder.setSkipNodes(vScheme == null).setSkipEdges(eScheme == null);
        return builder;
    }

    private <V, E> TwoTablesSparkGraphConfigBuilder buildConfig(Class<V>
                                                                        vertexBeanClass, JavaRDD<V> vertexRdd, Class<E> edgeBeanClass, JavaRDD<E> edgeRdd)
            throws IllegalClassFormatException, NoSuchMethodException {

        // Checks parallelism before the bean classes are inspected, so an oversized job fails
        // without extracting schemes.
        Pair<Integer, Integer> numWorkers = adjustNumWorkers(vertexRdd, edgeRdd);

        TwoTablesSparkGraphConfigBuilder builder = buildConfig(vertexBeanClass, edgeBeanClass);
        builder.setNumSparkNodeWorkers(numWorkers.getFirst())
                .setNumSparkEdgeWorkers(numWorkers.getSecond());

        return builder;
    }

    private <V, E> TwoTablesSparkGraphConfigBuilder buildConfig(Class<V>
                                                                        vertexBeanClass, Class<E> edgeBeanClass) throws IllegalClassFormatException, NoSuchMethodException {

        // At least one bean class is required; a null one means that side is skipped.
        if (vertexBeanClass == null && edgeBeanClass == null) {
            throw new PgxSparkRuntimeException("both of nodes rdd and edges rdd cannot be null");
        }

        GraphTableScheme vScheme = vertexBeanClass == null ? null : GraphTableScheme.extractScheme(vertexBeanClass);
        GraphTableScheme eScheme = edgeBeanClass == null ? null : GraphTableScheme.extractScheme(edgeBeanClass);
        // Without a vertex bean, the vertex id type comes from the edge bean's source and destination ids.
        IdType idType = (vScheme != null ? vScheme : eScheme).getVertexIdType();

        // Both sides start skipped with labels off; each present scheme below turns its side on
        // and enables labels only if the scheme has them.
        TwoTablesSparkGraphConfigBuilder builder = (TwoTablesSparkGraphConfigBuilder) ((TwoTablesSparkGraphConfigBuilder) new TwoTablesSparkGraphConfigBuilder().setVertexIdType(idType)
                .setDatastore(TwoTablesDatastore.SPARK)
                .setSkipEdges(true)
                .setSkipNodes(true)
                .setLoadVertexLabels(false))
                .setLoadEdgeLabel(false);

        // Properties are added in the order the scheme lists them, which is the order the bean
        // mapping reads them.
        if (vScheme != null) {
            vScheme.getPropertySchemes().forEach(config -> {
                builder.addVertexProperty(config.getName(), config.getType());
            });
            builder.setSkipNodes(false);
            if (vScheme.getHasLabel()) {
                builder.setLoadVertexLabels(true);
            }
        }
        if (eScheme != null) {
            eScheme.getPropertySchemes().forEach(config -> {
                builder.addEdgeProperty(config.getName(), config.getType());
            });
            builder.setSkipEdges(false);
            if (eScheme.getHasLabel()) {
                builder.setLoadEdgeLabel(true);
            }
        }

        return builder;
    }

    private Pair<Integer, Integer> adjustNumWorkers(JavaRDD<?> vertexRdd, JavaRDD<?> edgeRdd) {

        // A null RDD counts as zero partitions, so only the present side needs cores.
        int numVPartitions = vertexRdd == null ? 0 : vertexRdd.getNumPartitions();
        int numEPartitions = edgeRdd == null ? 0 : edgeRdd.getNumPartitions();

        int numCores = getSparkContext().defaultParallelism();

        // Example: 4 vertex and 6 edge partitions need 10; with a default parallelism of 8 this
        // throws, while with 12 it returns (4, 6).
        if (numVPartitions + numEPartitions > numCores) {
            LOG.error("Not enough cores available(needed:{}, actual:{}). You need at least {} cores in your session",
                    numVPartitions + numEPartitions, numCores, numVPartitions + numEPartitions);
            throw new PgxSparkRuntimeException("Not enough spark cores available");
        }

        return new Pair<>(numVPartitions, numEPartitions);
    }

    private void initColNames() {
        vlabelColName = new ArrayList<>();

        // Each list pairs a short literal with the default column name from TableColumnNames;
        // matching lowercases both sides, so case does not matter.
        vlabelColName.add("label");
        vlabelColName.add(TableColumnNames.getDefaultVertexLabelColName());

        elabelColName = new ArrayList<>();

        elabelColName.add("label");
        elabelColName.add(TableColumnNames.getDefaultEdgeLabelColName());

        vidColName = new ArrayList<>();

        // "id" is also an edge key name; the two lists are only ever compared against columns of
        // their own table.
        vidColName.add("id");
        vidColName.add(TableColumnNames.getDefaultVertexKeyColName());

        eidColName = new ArrayList<>();

        eidColName.add("id");
        eidColName.add(TableColumnNames.getDefaultEdgeKeyColName());

        svidColName = new ArrayList<>();

        // Both endpoint lists set the same vertex id type in buildConfig, so either name form
        // yields the same config.
        svidColName.add("srcid");
        svidColName.add(TableColumnNames.getDefaultToVertexKeyColName());

        dvidColName = new ArrayList<>();

        dvidColName.add("dstid");
        dvidColName.add(TableColumnNames.getDefaultFromVertexKeyColName());
    }

}
