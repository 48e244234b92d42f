/*
 * Runs the upgrade step as the platform's upgrade runner does: created by its class name, called
 * before and after the upgrade SQL, its result read back.
 */
package kd.bos.openapi.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Checks the upgrade step that moves third-party web server parameter values into an encoded
 * column. Each test loads three known rows, creates the step by reflection and calls its
 * before-SQL hook, then reads both columns back. The test expects rows whose encoded column is
 * null or blank to get the Base64 of their plain value, and rows that already have one to keep it.
 * In both cases the plain column is expected to become a single space, and a second run must not
 * encode again. A failing query is expected to come back as an unsuccessful result carrying error
 * info, not as a thrown exception.
 */
class Encode3rdWebServerParamsServiceTest {

    /**
     * Created again before every test, so no state carries over between runs of the hook.
     */
    private IUpgradeService service;

    @BeforeEach
    void setUp() throws Exception {
        // The account must be on the thread before any DB call, because the platform's DB and
        // cache calls are scoped per account.
        TestHost.login("acct_h8_upgrade", 1L);
        // Emptying the table first makes the three inserts below the only rows the assertions
        // compare against.
        DB.execute(DBRoute.basedata, "delete from t_bas_3rd_web_server_para");
        // Row 1 has a null encoded column, the plain case that should be encoded.
        DB.update(DBRoute.basedata, "insert into t_bas_3rd_web_server_para values (?, ?, ?)", 1L, "secret", null);
        // Row 2 already has an encoded value ("done"), so only its plain column should change.
        DB.update(DBRoute.basedata, "insert into t_bas_3rd_web_server_para values (?, ?, ?)", 2L, "plain", "done");
        // Row 3's encoded column holds one space, which the test expects to count as empty and be
        // filled like a null one.
        DB.update(DBRoute.basedata, "insert into t_bas_3rd_web_server_para values (?, ?, ?)", 3L, "other", " ");
        // The step is built from its class name through the no-argument constructor, so renaming
        // the class or giving the constructor parameters breaks setup.
        service = (IUpgradeService) Class.forName("kd.bos.openapi.base.Encode3rdWebServerParamsService")
                .getDeclaredConstructor().newInstance();
    }

    /**
     * Maps each entry id to "plain|encoded"; string concatenation turns a null column into the
     * text "null", so a cleared value would show up in the comparison.
     */
    private Map<Long, String> rows() {
        return DB.query(DBRoute.basedata, "select fentryid, fparam_value2, fparam_value2_enp from t_bas_3rd_web_server_para", rs -> {
            Map<Long, String> rows = new HashMap<>();
            while (rs.next()) {
                rows.put(rs.getLong(1), rs.getString(2) + "|" + rs.getString(3));
            }
            return rows;
        });
    }

    private UpgradeResult before() {
        // Both runs pass the same version, app and file arguments, so only the table contents
        // differ between them.
        return service.beforeExecuteSqlWithResult("1.0", "1", "basedata", "upgrade.sql");
    }

    @Test
    void encodesMissingSecretsAndBlanksPlainValuesOnce() {
        assertTrue(before().isSuccess());
        String encoded = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
        String other = Base64.getEncoder().encodeToString("other".getBytes(StandardCharsets.UTF_8));
        // Trace: row 1 "secret"|null becomes " |"+Base64("secret"), row 2 "plain"|"done" becomes "
        // |done", row 3 "other"|" " becomes " |"+Base64("other").
        assertEquals(Map.of(1L, " |" + encoded, 2L, " |done", 3L, " |" + other), rows());

        // Puts a plain value back on row 2, whose encoded column is already filled.
        DB.update(DBRoute.basedata, "update t_bas_3rd_web_server_para set fparam_value2 = ? where fentryid = ?", "later", 2L);
        assertTrue(before().isSuccess());
        // Row 2 keeps "later", showing the second run skips rows that already have an encoded
        // value instead of blanking them again.
        assertEquals(Map.of(1L, " |" + encoded, 2L, "later|done", 3L, " |" + other), rows());
        // The test expects the after-SQL hook to report no success.
        assertFalse(service.afterExecuteSqlWithResult("1.0", "1", "basedata", "upgrade.sql").isSuccess());
    }

    @Test
    void reportsAFailureInItsResult() {
        // Renaming the table makes the step's query fail, which is how the error path is reached.
        DB.execute(DBRoute.basedata, "alter table t_bas_3rd_web_server_para rename to t_bas_3rd_web_server_para_old");
        try {
            UpgradeResult result = before();
            assertFalse(result.isSuccess());
            assertNotNull(result.getErrorInfo());
        } finally {
            DB.execute(DBRoute.basedata, "alter table t_bas_3rd_web_server_para_old rename to t_bas_3rd_web_server_para");
        }
    }
}
