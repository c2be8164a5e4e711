/*
 * Converts each bean of a Spark partition into a vertex or edge tuple through reflection and
 * streams the tuples to the partition's PGX connections. The getter array from the scheme holds
 * the id getters first, one for a vertex table and two for an edge table, followed by the property
 * getters; the label getter is looked up apart by name. Conversion is lazy: send pulls each tuple
 * from the iterator, so a bean is read only when it is sent.
 */
package oracle.pgx.spark.transformers;

import java.lang.reflect.Method;
import java.util.Iterator;

import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;

/**
 * Spark partition function for bean RDDs: each bean becomes a tuple through its getters (ids,
 * then the properties in scheme order, and the label when the scheme has one) and is sent like a
 * tuple row.
 */
public class TableReadAndSendGenericMapPartition<V> extends TableReadMapPartition<V> {
    private final Class<V> beanClass;

    public TableReadAndSendGenericMapPartition(final GraphTableScheme tableScheme, final Class<V> beanClass) {
        super(tableScheme);
        this.beanClass = beanClass;
    }

    @Override
    protected Iterator<Integer> readTable(Integer index, Iterator<V> rows) {
        final GraphTableScheme scheme = getTableScheme();
        final boolean isVertex = scheme.getTableType() == GraphTableScheme.Type.VERTEX_TABLE;
        // Number of leading id getters in getMethods that the tuple factory consumes, so the
        // property loop starts after them.
        final int numIds = isVertex ? 1 : 2;
        try {
            // Method objects are not serializable, so they are looked up here, on the executor.
            final Method[] getMethods = GraphTableScheme.extractGetFunctions(beanClass, scheme);
            final Method getLabel = scheme.getHasLabel() ? findMethod(beanClass, "get" + scheme.getLabelColName()) : null;
            final Iterator<GraphTableTuple> tuples = new Iterator<GraphTableTuple>() {
                @Override
                public boolean hasNext() {
                    return rows.hasNext();
                }

                @Override
                public GraphTableTuple next() {
                    final V row = rows.next();
                    try {
                        final GraphTableTuple tuple = isVertex ? GraphVertexTableTuple.getTuple(row, getMethods)
                                : GraphEdgeTableTuple.getTuple(row, getMethods);
                        for (int i = numIds; i < getMethods.length; i++) {
                            tuple.addProperty(getMethods[i].invoke(row));
                        }
                        if (getLabel != null) {
                            tuple.setLabel((String) getLabel.invoke(row));
                        }
                        return tuple;
                    } catch (ReflectiveOperationException e) {
                        // Iterator.next can't throw checked exceptions, so reflective failures are
                        // rethrown unchecked.
                        throw new PgxSparkRuntimeException(e.getClass() + ": " + e.getMessage(), e);
                    }
                }
            };
            return TableReadAndSendMapPartition.send(connections, scheme, tuples);
        } catch (ReflectiveOperationException | java.lang.instrument.IllegalClassFormatException e) {
            throw new PgxSparkRuntimeException(e.getClass() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The bean's declared method with the given name, ignoring case.
     */
    static Method findMethod(final Class<?> beanClass, final String name) throws NoSuchMethodException {
        // Only methods declared on the bean class itself are searched, not inherited ones, and the
        // first name match in reflection order wins.
        for (Method method : beanClass.getDeclaredMethods()) {
            if (method.getName().equalsIgnoreCase(name)) {
                return method;
            }
        }
        // Thrown when no declared method matches, such as a bean with no getter or setter for the
        // label column.
        throw new NoSuchMethodException(beanClass.getName() + "." + name);
    }
}
