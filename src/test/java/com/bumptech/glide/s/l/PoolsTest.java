/*
 * Tests the pools that FactoryPools builds through the androidx Pools.Pool interface, each with a
 * capacity of one. The list pool is expected to clear a list on release and to refuse a second
 * list once full. The object pool is expected to set a released flag in each item's ReleaseState
 * on release and clear it again on acquire. Item reads that flag through reflection on a field
 * named released.
 */
package com.bumptech.glide.s.l;

import static org.junit.Assert.*;

import androidx.core.util.Pools;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoolsTest {

    static class Item implements FactoryPools.Poolable {
        final ReleaseState state = new ReleaseState();

        @Override
        public ReleaseState getReleaseState() {
            return state;
        }

        /**
         * Reads ReleaseState's "released" field reflectively; setAccessible lets the test read it
         * whatever its visibility, and a renamed field fails the test with NoSuchFieldException.
         */
        boolean released() throws Exception {
            Field f = ReleaseState.class.getDeclaredField("released");
            f.setAccessible(true);
            return f.getBoolean(state);
        }
    }

    @Test
    public void releasedListComesBackEmptyAndFullPoolRefuses() {
        Pools.Pool<List<String>> pool = FactoryPools.threadSafeList(1);
        List<String> list = pool.acquire();
        list.add("x");
        List<String> other = pool.acquire();
        assertNotSame(list, other);
        assertTrue(pool.release(list));
        // The single slot already holds list, so releasing other returns false, yet other is still
        // expected to come back empty.
        assertFalse(pool.release(other));
        assertTrue(other.isEmpty());
        List<String> again = pool.acquire();
        assertSame(list, again);
        assertTrue(again.isEmpty());
        // The acquire above took the only pooled list, so the pool is empty and a new list is
        // expected here.
        assertNotSame(list, pool.acquire());
    }

    @Test
    public void pooledObjectsAreFlaggedReleasedAndAcquired() throws Exception {
        Pools.Pool<Item> pool = FactoryPools.threadSafe(1, Item::new);
        Item item = pool.acquire();
        assertFalse(item.released());
        assertTrue(pool.release(item));
        assertTrue(item.released());
        assertSame(item, pool.acquire());
        assertFalse(item.released());
        Item extra = pool.acquire();
        assertNotSame(item, extra);
        pool.release(item);
        assertFalse(pool.release(extra));
        assertTrue(extra.released());
    }
}
