/*
 * Stand-in for the graph server's client library: a pair of values.
 */
package oracle.pgx.common;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {
  private A first;
  private B second;

  private Pair() {
  }

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public A getFirst() {
    return first;
  }

  public B getSecond() {
    return second;
  }
}
