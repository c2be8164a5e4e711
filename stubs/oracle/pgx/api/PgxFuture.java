/*
 * Stand-in for the graph server's client library: a CompletableFuture whose chained stages are
 * PgxFutures too.
 */
package oracle.pgx.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Function;

public class PgxFuture<T> extends CompletableFuture<T> {

  private static <U> PgxFuture<U> of(CompletableFuture<U> stage) {
    PgxFuture<U> future = new PgxFuture<>();
    stage.whenComplete((value, failure) -> {
      if (failure == null) {
        future.complete(value);
      } else {
        future.completeExceptionally(failure);
      }
    });
    return future;
  }

  @Override
  public <U> PgxFuture<U> thenApply(Function<? super T, ? extends U> fn) {
    return of(super.thenApply(fn));
  }

  @Override
  public <U> PgxFuture<U> thenApplyAsync(Function<? super T, ? extends U> fn, Executor executor) {
    return of(super.thenApplyAsync(fn, executor));
  }

  @Override
  public <U> PgxFuture<U> thenCompose(Function<? super T, ? extends CompletionStage<U>> fn) {
    return of(super.thenCompose(fn));
  }

  @Override
  public <U, V> PgxFuture<V> thenCombine(CompletionStage<? extends U> other,
      BiFunction<? super T, ? super U, ? extends V> fn) {
    return of(super.thenCombine(other, fn));
  }
}
