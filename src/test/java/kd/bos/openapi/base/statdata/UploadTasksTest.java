/*
 * Statistics: the upload tasks post signed batches to a local server (the beacon's fixed address
 * mapped by setting) and move their marker only on errcode 0.
 */
package kd.bos.openapi.base.statdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.isc.util.script.misc.AES_ECB_PKCS5;
import kd.bos.openapi.base.TestHost;

/**
 * Each test runs a real upload task against an in-process HTTP server that records what it
 * receives; the settings are JVM system properties, so they are set once for the class and cleared
 * after it.
 */
class UploadTasksTest {
    private static final String ACCOUNT = "h6upload00000001";
    private static final Map<String, String> SETTINGS = new HashMap<>();
    /**
     * The server's handler thread fills these lists and the test thread reads them, hence the
     * thread-safe lists; setUp clears them, so index 0 is the first post of the current test.
     */
    private static final List<String> BODIES = new CopyOnWriteArrayList<>();
    private static final List<String> SIGNATURES = new CopyOnWriteArrayList<>();
    /**
     * The reply the server sends to the next post. It is volatile because the test thread writes
     * it and the server thread reads it. It must be set before a task runs, since the handler
     * calls getBytes on it.
     */
    private static volatile String answer;
    private static HttpServer server;

    private RequestContext ctx;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and the URLs below are built only after start,
        // from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/laddercs/ladderlog", exchange -> {
            BODIES.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            SIGNATURES.add(exchange.getRequestHeaders().getFirst("X-Api-Signature"));
            // Every post gets HTTP 200, so whether a batch counts as accepted rests on the errcode
            // inside the JSON reply.
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        SETTINGS.put("UploadStatDataTask.URL", local + "/laddercs/ladderlog");
        // Maps the beacon's fixed host onto the local server, so its posts reach the same context
        // as the stat upload.
        SETTINGS.put("HttpClientUtils.hostMap", "https://ladder-api.example=" + local);
        SETTINGS.put("mc.tenant.ids", "[{\"joinimprovement\":\"true\"}]");
        SETTINGS.put("is_ship_hash", "true");
        // The key setUp uses to encrypt the signing secret it stores in t_openapi_common_config.
        SETTINGS.put("isc.cipher.key", "h6-cipher-key-16");
        SETTINGS.forEach(System::setProperty);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        SETTINGS.keySet().forEach(System::clearProperty);
    }

    @BeforeEach
    void setUp() {
        // Empty tables and empty capture lists keep each test's rows and posts apart.
        TestHost.clearTables();
        ctx = TestHost.login(ACCOUNT, 1L);
        BODIES.clear();
        SIGNATURES.clear();
        DB.execute(DBRoute.basedata, "insert into t_openapi_common_config (fid, fcommon_key, fcommon_value) values (1, ?, ?)",
            new Object[] {"open_poa_key", new AES_ECB_PKCS5().call(null, new Object[] {"sign-secret", SETTINGS.get("isc.cipher.key")})});
        DB.execute(DBRoute.basedata, "insert into t_open_apiservice (fid, fnumber, furlformat, foperation) values"
            + " (77, 'x_save', '/v2/x/save', 'save')");
        // One summary row, 36 hours old, for api 77 (x_save): 3 calls, of which 2 succeeded, and
        // 900 ms in total.
        DB.execute(DBRoute.basedata, "insert into t_openapi_statdata_sum (ftime, fapiid, fthirdid, fcnt, fsuccesscnt, fcost,"
            + " ftype) values (?, 77, 0, 3, 2, 900, 2)", new Object[] {System.currentTimeMillis() - 36 * 3600_000L});
    }

    @Test
    void statUploadMovesMarkerOnlyOnErrcodeZero() {
        // The first run gets a non-zero errcode. The batch is still posted with fail_cnt 3 - 2 =
        // 1, and no type-99 marker row is written. The doubled escaping shows that the stat data
        // travels as a JSON string inside the body.
        answer = "{\"errcode\":1,\"description\":\"busy\"}";
        new UploadStatDataTask().execute(ctx, new HashMap<>());
        assertTrue(BODIES.get(0).contains("x_save") && BODIES.get(0).contains("\\\"fail_cnt\\\":1"), BODIES.get(0));
        // Both tasks are expected to send an X-Api-Signature header of this length.
        assertEquals(88, SIGNATURES.get(0).length());
        assertNull(marker(99));

        // With errcode 0 the same row is posted again, and the marker now holds a time within the
        // last minute.
        answer = "{\"errcode\":0}";
        new UploadStatDataTask().execute(ctx, new HashMap<>());
        assertTrue(BODIES.get(1).contains("x_save"));
        assertTrue(System.currentTimeMillis() - marker(99) < 60_000L);

        // A third run, after the marker has moved, no longer carries the x_save row, but a body is
        // still posted, with api_id "0".
        new UploadStatDataTask().execute(ctx, new HashMap<>());
        assertTrue(!BODIES.get(2).contains("x_save") && BODIES.get(2).contains("\\\"api_id\\\":\\\"0\\\""), BODIES.get(2));
    }

    @Test
    void beaconUploadReportsDayRowsThroughMappedAddress() {
        answer = "{\"errcode\":0}";
        new UploadBeaconDataTask().execute(ctx, new HashMap<>());
        // avgCostTime 300 is the row's 900 ms spread over its 3 calls, and apiType save is the
        // api's foperation. Quotes here are plain, unlike in the stat body.
        assertTrue(BODIES.get(0).contains("\"avgCostTime\":300") && BODIES.get(0).contains("\"apiType\":\"save\""), BODIES.get(0));
        assertEquals(88, SIGNATURES.get(0).length());
        // The beacon task keeps its own marker in the type-98 row.
        assertNotNull(marker(98));
    }

    /**
     * Reads the ftime of the summary row of that type, or null when there is no such row.
     */
    private static Long marker(int type) {
        return DB.query(DBRoute.basedata, "select ftime from t_openapi_statdata_sum where ftype = ?", new Object[] {type},
            rs -> rs.next() ? rs.getLong(1) : null);
    }
}
