package oracle.pgx.spark.transformers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;

import org.apache.spark.api.java.function.Function2;

/**
 * Spark partition function that turns tuples into beans through the bean's setters (ids, then the
 * properties in scheme order, and the label when the scheme has one). A bean comes from its
 * no-argument constructor, or, with a row factory, from the factory's public no-argument method
 * that returns the bean class.
 */
public class TableConvertMapPartition<S extends GraphTableTuple, T> implements Function2<Integer, Iterator<S>, Iterator<T>> {
    private final Class<T> beanClass;
    private final Object rowFactory;
    private final GraphTableScheme scheme;

    public TableConvertMapPartition(final Class<T> beanClass) {
        this(beanClass, null);
    }

    public TableConvertMapPartition(final Class<T> beanClass, final Object rowFactory) {
        this.beanClass = beanClass;
        this.rowFactory = rowFactory;
        try {
            // Built here, so the property order is the one the driver built the config with.
            this.scheme = GraphTableScheme.extractScheme(beanClass);
        } catch (Exception e) {
            throw new PgxSparkRuntimeException(e.getClass() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Iterator<T> call(Integer index, Iterator<S> tuples) throws Exception {
        final Method[] setMethods = GraphTableScheme.extractSetFunctions(beanClass, scheme);
        final Method setLabel = scheme.getHasLabel()
                ? TableReadAndSendGenericMapPartition.findMethod(beanClass, "set" + scheme.getLabelColName()) : null;
        Method create = null;
        if (rowFactory != null) {
            for (Method method : rowFactory.getClass().getMethods()) {
                if (method.getParameterCount() == 0 && method.getReturnType().equals(beanClass)) {
                    create = method;
                }
            }
            if (create == null) {
                throw new NoSuchMethodException("no method of " + rowFactory.getClass() + " returns " + beanClass);
            }
        }

        final List<T> beans = new ArrayList<>();
        while (tuples.hasNext()) {
            final S tuple = tuples.next();
            final T bean = beanClass.cast(create == null ? beanClass.newInstance() : create.invoke(rowFactory));
            int idx = 0;
            if (tuple.getType() == GraphTableScheme.Type.VERTEX_TABLE) {
                setMethods[idx++].invoke(bean, tuple.getId());
            } else {
                setMethods[idx++].invoke(bean, tuple.getSrcId());
                setMethods[idx++].invoke(bean, tuple.getDstId());
            }
            for (Object property : tuple.getProperties()) {
                setMethods[idx++].invoke(bean, property);
            }
            if (setLabel != null) {
                setLabel.invoke(bean, tuple.getLabel());
            }
            beans.add(bean);
        }
        return beans.iterator();
    }
}
