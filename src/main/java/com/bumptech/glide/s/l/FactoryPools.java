package com.bumptech.glide.s.l;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/** Factory methods for pools of various types. */
public final class FactoryPools {

  /**
   * Returns a pool of {@link List List&lt;T&gt;} with a default pool size of 20.
   *
   * @param <T> The type of object that the lists will contain.
   */
  public static <T> Pools.Pool<List<T>> threadSafeList() {
    // The no-argument form uses a maximum of 20 idle lists.
    return threadSafeList(20);
  }

  /**
   * Returns a pool of {@link List List&lt;T&gt;} with the given maximum size. Lists are cleared
   * when they are released back to the pool.
   *
   * @param <T> The type of object that the lists will contain.
   */
  public static <T> Pools.Pool<List<T>> threadSafeList(int size) {
    // SynchronizedPool serializes acquire and release across threads. The size caps only how many
    // idle lists are kept, not how many exist, because acquire creates a new list whenever the
    // pool is empty.
    return build(
        new Pools.SynchronizedPool<List<T>>(size),
        new Factory<List<T>>() {

          @Override
          public List<T> create() {
            return new ArrayList<T>();
          }
        },
        new Resetter<List<T>>() {
          @Override
          public void reset(List<T> list) {
            // Lists are emptied on release, so an acquired list is always empty; ArrayList.clear
            // keeps the list's capacity for reuse.
            list.clear();
          }
        });
  }

  /**
   * Returns a pool of objects implementing {@link Poolable} with the given maximum size.
   *
   * @param size The maximum size of the pool.
   * @param factory The factory that will be used to create new instances when no pooled instances
   *     are available.
   * @param <T> The type of object the pool will hold.
   */
  public static <T extends Poolable> Pools.Pool<T> threadSafe(int size, Factory<T> factory) {
    // The size caps the number of idle objects held. Acquire still creates new ones past it, so at
    // most size objects are kept when released.
    return build(new Pools.SynchronizedPool<T>(size), factory);
  }

  /**
   * Objects implementing Poolable get no reset here; only their released flag changes.
   */
  private static <T extends Poolable> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory) {
    return build(pool, factory, FactoryPools.<T>emptyResetter());
  }

  @SuppressWarnings("unchecked")
  private static <T> Resetter<T> emptyResetter() {
    return (Resetter<T>) EMPTY_RESETTER;
  }

  private static <T> Pools.Pool<T> build(
      Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
    return new FactoryPool<T>(pool, factory, resetter);
  }

  /**
   * A single no-op resetter serves every type because it never reads its argument, so the
   * unchecked cast in emptyResetter() cannot fail when it is used.
   */
  private static final Resetter<Object> EMPTY_RESETTER =
      new Resetter<Object>() {
        @Override
        public void reset(Object object) {
          // Do nothing.
        }
      };

  /** An interface that can be implemented by the pooled Object to keep track of re-use. */
  public interface Poolable {

    /** Returns the {@link ReleaseState} for this object. */
    ReleaseState getReleaseState();
  }

  /**
   * An interface that can be used to reset and prepare objects to be re-used.
   *
   * @param <T> The type of the collection or builder.
   */
  public interface Resetter<T> {
    /**
     * Reset the object. Called before the object is returned to the pool (Not every time the object
     * is retrieved from the pool).
     *
     * @param object The object to reset.
     */
    void reset(T object);
  }

  /**
   * An interface used by the pools to allocate new instances when the pool is empty.
   *
   * @param <T> The type of object used by the pool.
   */
  public interface Factory<T> {
    /** Return a new instance of the object. */
    T create();
  }

  /**
   * Adds three things to any Pools.Pool: a factory fallback on acquire, the Poolable released
   * flag, and a reset on release. It holds no lock of its own, so thread safety is whatever the
   * wrapped pool gives.
   */
  private static final class FactoryPool<T> implements Pools.Pool<T> {
    private final Factory<T> factory;
    private final Resetter<T> resetter;
    private final Pools.Pool<T> pool;

    FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // The wrapped pool returns null when it is empty, so a new instance is created from the
      // factory; the pool never blocks or fails for lack of objects.
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
      }
      // Every acquired object is flagged as not released, whether it came from the pool or was
      // just created, so both paths leave it in the same state.
      if (result instanceof Poolable) {
        ((Poolable) result).getReleaseState().setReleased(false);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      // The flag is set and the reset runs before the object is offered back, even when the
      // wrapped pool is full and rejects it; the returned value tells whether it was kept.
      if (instance instanceof Poolable) {
        ((Poolable) instance).getReleaseState().setReleased(true);
      }
      resetter.reset(instance);
      // For an instance already held, the wrapped androidx pool throws IllegalStateException. By
      // then the flag has been set and the reset has run.
      return pool.release(instance);
    }
  }
}
