/*
 * Checks the sync service against the stub server. A first sync must store every page; a later
 * sync must rewrite the beacons whose updated_at changed and remove those the server reports as
 * deleted; a failed sync must keep what is stored. Data changes between syncs by rewriting the
 * server's file with editData. Each sync's outcome is read from syncResults, which the base
 * class's broadcast receiver fills.
 */
package io.telbevo.proximatesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import io.telbevo.proximatesdk.models.PMBeacon;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.Arrays;

public class PMBeaconSyncManagerTest extends SdkTestBase {

    @Test
    public void syncStoresEveryPageThenRewritesChangedAndDeletesDeleted() throws Exception {
        initialize();
        // The three live beacons fill two pages, and both pages are asked with the same cursor.
        runStartedSync();
        assertEquals(3, DataBaseManager.getInstance(app).getBeaconsList().size());
        PMBeacon shoes = stored("3");
        // The stored UUID must be in lower case.
        assertEquals(shoes.getUuid().toLowerCase(), shoes.getUuid());

        // Changing this row's title, message and updated_at makes beacon 2 count as changed on the
        // next sync.
        editData("Book shop\tnew arrivals are on the front table\toffer.png\t2026-01-01 09:00:00\t2026-01-01 10:00:00",
                "Book fair\tauthors sign today\toffer.png\t2026-01-01 09:00:00\t2026-02-01 10:00:00");
        // Editing the end of this row makes the server report beacon 3 as deleted, as the null
        // check below expects.
        editData("2026-01-01 11:00:00\tfalse", "2026-02-01 11:00:00\ttrue");
        // syncBeacon only starts the service; runStartedSync then runs it.
        PMBeaconSyncManager.syncBeacon(app);
        runStartedSync();

        assertEquals("Book fair", stored("2").getTitle());
        assertEquals("authors sign today", stored("2").getMessage());
        assertNull(stored("3"));
        assertEquals(2, DataBaseManager.getInstance(app).getBeaconsList().size());
        assertEquals(Arrays.asList(true, true), syncResults);
    }

    @Test
    public void storedBeaconWithEqualUpdatedAtIsLeftAsItIs() throws Exception {
        DataBaseManager db = DataBaseManager.getInstance(app);
        String json = "{\"id\":\"9\",\"uuid\":\"8051a8b8-7dde-4153-924f-de89708b3080\",\"major\":1,\"minor\":2,"
                + "\"message\":\"%s\",\"updated_at\":\"2026-01-01\"}";
        // Same id and same updated_at: the second insert keeps the first message, so only a
        // changed updated_at rewrites a stored beacon.
        db.insertBeacons(new Gson().fromJson(String.format(json, "first"), PMBeacon.class));
        db.insertBeacons(new Gson().fromJson(String.format(json, "second"), PMBeacon.class));
        assertEquals("first", stored("9").getMessage());
    }

    @Test
    public void errorAnswerOrServerDownEndsSyncWithFalseAndKeepsBeacons() throws Exception {
        initialize();
        runStartedSync();
        // A server that answers every request with status 500 and no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        pointAt(failing);
        PMBeaconSyncManager.syncBeacon(app);
        runStartedSync();

        // Once stopped, the port refuses connections, and that must also end the sync with false.
        failing.stop(0);
        PMBeaconSyncManager.syncBeacon(app);
        runStartedSync();
        // One good sync, then the 500 answer and the refused connection; the three beacons from
        // the first sync remain throughout.
        assertEquals(Arrays.asList(true, false, false), syncResults);
        assertEquals(3, DataBaseManager.getInstance(app).getBeaconsList().size());
    }
}
