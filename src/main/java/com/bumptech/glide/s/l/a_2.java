package com.bumptech.glide.s.l;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/** Factory methods for pools of various types. */
public final class a_2 {

  /**
   * Returns a pool of {@link List List&lt;T&gt;} with a default pool size of 20.
   *
   * @param <T> The type of object that the lists will contain.
   */
  public static <T> Pools.Pool<List<T>> e() {
    return f(20);
  }

  /**
   * Returns a pool of {@link List List&lt;T&gt;} with the given maximum size. Lists are cleared
   * when they are released back to the pool.
   *
   * @param <T> The type of object that the lists will contain.
   */
  public static <T> Pools.Pool<List<T>> f(int size) {
    return b(
        new Pools.SynchronizedPool<List<T>>(size),
        new d_2<List<T>>() {

          @Override
          public List<T> a() {
            return new ArrayList<T>();
          }
        },
        new g_2<List<T>>() {
          @Override
          public void a(List<T> list) {
            // Lists are emptied on release, so an acquired list is always empty; ArrayList.clear
            // keeps the list's capacity for reuse.
            list.clear();
          }
        });
  }

  /**
   * Returns a pool of objects implementing {@link f_2} with the given maximum size.
   *
   * @param size The maximum size of the pool.
   * @param factory The factory that will be used to create new instances when no pooled instances
   *     are available.
   * @param <T> The type of object the pool will hold.
   */
  public static <T extends f_2> Pools.Pool<T> d(int size, d_2<T> factory) {
    return a(new Pools.SynchronizedPool<T>(size), factory);
  }

  /**
   * Objects implementing f_2 get no reset here; only their released flag changes.
   */
  private static <T extends f_2> Pools.Pool<T> a(Pools.Pool<T> pool, d_2<T> factory) {
    return b(pool, factory, a_2.<T>c());
  }

  @SuppressWarnings("unchecked")
  private static <T> g_2<T> c() {
    return (g_2<T>) a;
  }

  private static <T> Pools.Pool<T> b(
      Pools.Pool<T> pool, d_2<T> factory, g_2<T> resetter) {
    return new e_2<T>(pool, factory, resetter);
  }

  /**
   * A single no-op resetter serves every type because it never reads its argument, so the
   * unchecked cast in c() cannot fail when it is used.
   */
  private static final g_2<Object> a =
      new g_2<Object>() {
        @Override
        public void a(Object object) {
          // Do nothing.
        }
      };

  /** An interface that can be implemented by the pooled Object to keep track of re-use. */
  public interface f_2 {

    /** Returns the {@link c_2} for this object. */
    c_2 j();
  }

  /**
   * An interface that can be used to reset and prepare objects to be re-used.
   *
   * @param <T> The type of the collection or builder.
   */
  public interface g_2<T> {
    /**
     * Reset the object. Called before the object is returned to the pool (Not every time the object
     * is retrieved from the pool).
     *
     * @param object The object to reset.
     */
    void a(T object);
  }

  /**
   * An interface used by the pools to allocate new instances when the pool is empty.
   *
   * @param <T> The type of object used by the pool.
   */
  public interface d_2<T> {
    /** Return a new instance of the object. */
    T a();
  }

  private static final class e_2<T> implements Pools.Pool<T> {
    private final d_2<T> a;
    private final g_2<T> b;
    private final Pools.Pool<T> c;

    e_2(Pools.Pool<T> pool, d_2<T> factory, g_2<T> resetter) {
      this.c = pool;
      this.a = factory;
      this.b = resetter;
    }

    @Override
    public T acquire() {
      // The wrapped pool returns null when it is empty, so a new instance is created from the
      // factory; the pool never blocks or fails for lack of objects.
      T result = c.acquire();
      if (result == null) {
        result = a.a();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          String message = "Created new " + result.getClass();
        }
      }
      // Every acquired object is flagged as not released, whether it came from the pool or was
      // just created, so both paths leave it in the same state.
      if (result instanceof f_2) {
        ((f_2) result).j().b(false /*isReleased*/);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      // The flag is set and the reset runs before the object is offered back, even when the
      // wrapped pool is full and rejects it; the returned value tells whether it was kept.
      if (instance instanceof f_2) {
        ((f_2) instance).j().b(true /*isReleased*/);
      }
      b.a(instance);
      return c.release(instance);
    }
  }
}
