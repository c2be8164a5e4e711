/*
 * Lets an Adder serve as a Spark Function2, so subclasses that supply zero and add can be passed
 * to reduce-style calls.
 */
package oracle.pgx.spark.transformers;

import org.apache.spark.api.java.function.Function2;

public abstract class SumReduce<T extends Number> implements Adder<T>, Function2<T, T, T> {
  @Override
  public T call(T s1, T s2) {
    return add(s1, s2);
  }
}
