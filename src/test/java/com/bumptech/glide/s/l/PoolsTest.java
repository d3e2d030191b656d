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

    static class Item implements a_2.f_2 {
        final c_2 state = new c_2();

        @Override
        public c_2 j() {
            return state;
        }

        boolean released() throws Exception {
            Field f = c_2.class.getDeclaredField("a");
            f.setAccessible(true);
            return f.getBoolean(state);
        }
    }

    @Test
    public void releasedListComesBackEmptyAndFullPoolRefuses() {
        Pools.Pool<List<String>> pool = a_2.f(1);
        List<String> list = pool.acquire();
        list.add("x");
        List<String> other = pool.acquire();
        assertNotSame(list, other);
        assertTrue(pool.release(list));
        assertFalse(pool.release(other));
        assertTrue(other.isEmpty());
        List<String> again = pool.acquire();
        assertSame(list, again);
        assertTrue(again.isEmpty());
        assertNotSame(list, pool.acquire());
    }

    @Test
    public void pooledObjectsAreFlaggedReleasedAndAcquired() throws Exception {
        Pools.Pool<Item> pool = a_2.d(1, Item::new);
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
