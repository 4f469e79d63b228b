/*
 * Shows that with the behaviour flags off, a SELL right after a BUY on the same interest is sent
 * instead of being rate limited. It also shows that a CLOB bid the GUI deleted can be sent again
 * at once, with no send=FALSE step first.
 */
package com.caldadex.gbx.excel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 3, run with JINX_CONFIG_FILE=flags-off.ini: [BEHAVIOR] flags set to false turn the rules off. */
class BehaviorFlagsTest extends AddInTestBase {

    @BeforeAll
    static void startAddIn() throws Exception {
        start();
    }

    @Test
    void flagsOffLetOrdersSkipTheRateLimitAndTheStaleBlocks() throws Exception {
        newInterest(501);
        expect("=gbx.datastore.ready()", "READY");
        expect("=gbx.vm.order(\"I501\", 7, \"BUY\", 100, 5, TRUE)", "PENDING");
        expect("=gbx.vm.order(\"I501\", 7, \"SELL\", 100, 5, TRUE)", "PENDING");

        String cell = expect("=gbx.clob.bid(\"I501\", 1.25, 5, TRUE)", "PENDING");
        confirm(501, "\"status\":\"DELETED\"");
        await(cell, "CANCELLED");
        expect("=gbx.clob.bid(\"I501\", 1.25, 5, TRUE)", "PENDING");
    }
}
