/*
 * Exercises PrintProductManager's catalogue loading against a ReplacementServer. Before each test
 * the singleton is cleared, and a listener is set that appends the manager's state every time it
 * fires. load() starts a load and waits for a state other than STATE_INITIALISING reported after
 * the call, so the tests read products, variants and positions only once loading has settled. The
 * tests cover a first load and a repeat load that sends no new requests, plus a failed load
 * against a stopped server followed by a retry against a new one.
 */
package com.tortetor.seer.printing;

import com.tortetor.utils.Wait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.server.ReplacementServer;

/** The print catalogue: load states, server order, reloads and default positions. */
@RunWith(RobolectricTestRunner.class)
public class PrintProductManagerTest {
    private final String apiUrl = System.getProperty("seer.api.url", "");
    private ReplacementServer server;
    private PrintProductManager manager;
    /**
     * Filled by the listener in the order it fires; the last entry is the latest reported state.
     */
    private final List<PrintProductManager.ProductLoadState> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start();
        Field instance = PrintProductManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = PrintProductManager.Companion.getInstance();
        // The listener is set before any load, so no state change goes unrecorded.
        manager.setListener(() -> heard.add(manager.getState()));
    }

    @After
    public void tearDown() {
        server.stop();
        System.setProperty("seer.api.url", apiUrl);
    }


    private void load() throws InterruptedException {
        // The size is taken before the call, so only states reported by this load count; a load
        // that reported only STATE_INITIALISING would keep the wait going.
        int before = heard.size();
        manager.loadProducts();
        Wait.until(() -> heard.size() > before
                && heard.get(heard.size() - 1) != PrintProductManager.ProductLoadState.STATE_INITIALISING);
    }

    @Test
    public void loadsTheCatalogueOnceAndKeepsItsObjects() throws Exception {
        // The property is set here rather than in setUp, so the other test can stop the server
        // before pointing at it.
        System.setProperty("seer.api.url", server.url());
        load();
        assertEquals(PrintProductManager.ProductLoadState.STATE_READY, manager.getState());
        assertEquals(2, manager.getProducts().size());
        PrintProductManager.PrintProduct framed = manager.getProducts().get(0);
        assertEquals("Framed poster", framed.getTitle());
        PrintProductManager.PrintVariant white = framed.getVariants().get(1);
        assertEquals("4652", white.getVariantId());
        assertEquals("#ffffff", white.getColorCode());
        assertEquals(0.5, white.getSafeAreaMarginInches(), 0);
        PrintProductManager.PrintVariant poster = manager.getProducts().get(1).getVariants().get(0);
        // The poster has neither colour nor margin, and both come back as null rather than a
        // default value.
        assertNull(poster.getColor());
        assertNull(poster.getSafeAreaMarginInches());

        // the default position keeps its own copy: editing the current one leaves it as it came
        PrintProductManager.PrintFilePosition position = new PrintProductManager.PrintFilePosition(2400, 1800, 2400, 1800, 0, 0, true);
        white.setPrintFilePosition(position);
        white.setDefaultFilePosition(position);
        position.setTop(-300);
        // Setting left on the returned default and reading it again still gives 0, so the getter
        // also returns a copy rather than the stored object.
        white.getDefaultFilePosition().setLeft(-50);
        assertEquals(0, white.getDefaultFilePosition().getTop(), 0);
        assertEquals(0, white.getDefaultFilePosition().getLeft(), 0);

        // a second design screen asks again: the state is reported, products and positions stay
        int catalogueRequests = server.requests().size();
        load();
        assertEquals(PrintProductManager.ProductLoadState.STATE_READY, heard.get(heard.size() - 1));
        assertSame(framed, manager.getProducts().get(0));
        // The position set on the white variant is the same object after the reload, not a new
        // one.
        assertSame(position, manager.getProducts().get(0).getVariants().get(1).getPrintFilePosition());
        assertEquals(catalogueRequests, server.requests().size());
    }

    @Test
    public void anUnreachableShopIsAServerErrorAndALaterLoadRetries() throws Exception {
        // Stopped first, so the property points at an address where nothing answers.
        server.stop();
        System.setProperty("seer.api.url", server.url());
        load();
        assertEquals(PrintProductManager.ProductLoadState.STATE_SERVER_ERROR, manager.getState());
        assertTrue(manager.getProducts().isEmpty());

        // The new server may have a different address, so the property is set again before the
        // retry.
        server = ReplacementServer.start();
        System.setProperty("seer.api.url", server.url());
        load();
        assertEquals(PrintProductManager.ProductLoadState.STATE_READY, manager.getState());
    }
}
