/*
 * Raising an alarm: without a configuration one default log per window; a configured one is filled,
 * sent and logged with the channel's message id, and goes out again only after its interval.
 */
package kd.bos.openapi.base.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.common.model.AlarmTypeEnum;
import kd.bos.openapi.common.model.OpenApiAlarmMsgResult;
import kd.bos.openapi.common.util.OpenApiAlarmSdkUtil;

/**
 * Sends slow-interface alarms through OpenApiAlarmSdkUtil and checks the rows it leaves in the
 * alarm log and message tables. Without any alarm configuration, a call sends nothing and writes a
 * single default log row, even when called twice. After a channel, a user and an enabled
 * configuration with its links are inserted, one message is built from the title and content
 * templates and logged with its message id. A repeat is suppressed until the log's creation time
 * is older than the configured interval.
 */
class OpenApiAlarmServiceImplTest {
    /**
     * These values fill the #{count} and #{requestUrl} placeholders of the configured templates.
     */
    private static final Map<String, String> VALUES = Map.of("count", "2", "requestUrl", "/v2/slow");

    @BeforeEach
    void setUp() {
        // Tables are emptied before each test, so the interval check sees no alarm logs from an
        // earlier run.
        TestHost.clearTables();
        TestHost.login("h6alarm000000001", 1L);
    }

    @Test
    void alarmIsSentOncePerInterval() {
        assertTrue(OpenApiAlarmSdkUtil.sendMsg(AlarmTypeEnum.SLOWINTERFACE, VALUES).isEmpty());
        assertTrue(OpenApiAlarmSdkUtil.sendMsg(AlarmTypeEnum.SLOWINTERFACE, VALUES).isEmpty());
        // Two calls leave one default log row (config id 0, type "1", status "1"), so the second
        // call falls inside the window of the first.
        assertEquals(List.of(List.of("1", "1")), TestHost.rows("select falarmtype, fstatus from t_openapi_alarmlog where falarmconfig = 0"));

        exec("insert into t_msg_channel (fid, fnumber, fname) values (11, 'email', 'Email')");
        exec("insert into t_sec_user (fid, fnumber, fname) values (21, 'ann', 'Ann')");
        // Config 31 is enabled for alarm type "1" with an interval of 30; its title and content
        // use the placeholders filled from VALUES.
        exec("insert into t_openapi_alarmconfig (fid, fnumber, fname, falarmtype, fenable, finterval, fmsgtitle,"
            + " fmsgtemplate) values (31, 'AC1', 'slow', '1', '1', 30, 'Slow #{count}', '#{requestUrl} is slow')");
        // Links config 31 to channel 11 (email) and to receiver 21 (Ann) through its two link
        // tables.
        exec("insert into t_openapi_alarmconfig_msgtype (fpkid, fid, fbasedataid) values (41, 31, 11)");
        exec("insert into t_openapi_alarmconfig_receiverids (fpkid, fid, fbasedataid) values (42, 31, 21)");

        List<OpenApiAlarmMsgResult> results = OpenApiAlarmSdkUtil.sendMsg(AlarmTypeEnum.SLOWINTERFACE, VALUES);
        assertEquals(1, results.size());
        List<List<Object>> sent = TestHost.rows("select ftitle, fcontent, fnotifytype, fuserids, fid from t_msg_message");
        assertEquals(1, sent.size());
        // Trace: "Slow #{count}" with count=2 gives "Slow 2", and the notify type is the channel
        // number "email", sent to user id "21".
        assertEquals(List.of("Slow 2", "/v2/slow is slow", "email", "21"), sent.get(0).subList(0, 4));
        // The alarm log ties config 31 and channel 11 to the message row's id and stores the
        // receiver by name.
        assertEquals(List.of(List.of(31L, 11L, sent.get(0).get(4), "Ann")),
            TestHost.rows("select falarmconfig, fmsgtype, fchannelmsgid, frecevers from t_openapi_alarmlog where falarmconfig = 31"));

        // A third call inside the interval is expected to send nothing and add no message row.
        assertTrue(OpenApiAlarmSdkUtil.sendMsg(AlarmTypeEnum.SLOWINTERFACE, VALUES).isEmpty());
        assertEquals(1, TestHost.rows("select fid from t_msg_message").size());

        // Every log is moved 40 minutes back, past the configured interval of 30, so the next call
        // sends again.
        DB.execute(DBRoute.basedata, "update t_openapi_alarmlog set fcreatetime = ?",
            new Object[] {new Date(System.currentTimeMillis() - 40 * 60_000L)});
        assertEquals(1, OpenApiAlarmSdkUtil.sendMsg(AlarmTypeEnum.SLOWINTERFACE, VALUES).size());
        assertEquals(2, TestHost.rows("select fid from t_msg_message").size());
    }

    private static void exec(String sql) {
        DB.execute(DBRoute.basedata, sql);
    }

}
