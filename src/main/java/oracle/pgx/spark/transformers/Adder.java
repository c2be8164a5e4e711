/*
 * Contract for a zero value and a pairwise add over T.
 */
package oracle.pgx.spark.transformers;

interface Adder<T> {

  T zero();

  T add(T s1, T s2);

}
