package app.map.geo.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Job 11 (browse the map): a newer render or data request cancels the older one still running. */
public class CancelTokenTest {

    @Test
    public void newerIdCancelsOlderToken() {
        AtomicInteger ids = new AtomicInteger();
        CancelToken first = new CancelToken(ids.incrementAndGet(), ids);
        assertFalse(first.isCanceled());
        CancelToken second = new CancelToken(ids.incrementAndGet(), ids);
        assertTrue(first.isCanceled());
        assertFalse(second.isCanceled());
        assertEquals(2, first.lastRenderId());

        TaskCancelToken request = new TaskCancelToken(ids.get(), ids);
        assertFalse(request.isCanceled());
        ids.incrementAndGet();
        assertTrue(request.isCanceled());
    }
}
