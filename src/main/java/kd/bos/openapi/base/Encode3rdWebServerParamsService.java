/*
 * Before the upgrade SQL runs, this upgrade hook fills the encrypted column fparam_value2_enp of
 * t_bas_3rd_web_server_para for every row that lacks it, then overwrites the plain fparam_value2
 * column on all rows. getUpdateData reads the table and builds the batch of encoded values.
 * beforeExecuteSqlWithResult applies that batch and the clearing update on the same connection and
 * reports the outcome in an UpgradeResult. The after-SQL hook does nothing.
 */
package kd.bos.openapi.base;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.encrypt.Encrypters;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class Encode3rdWebServerParamsService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(Encode3rdWebServerParamsService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set before any work, so the result carries "warning" on both the success
        // path and the failure path.
        result.setEl("warning");
        // The connection comes from the "basedata" route, and try-with-resources closes it even
        // when an update throws.
        try (Connection cn = TX.__getConnection("basedata", false)) {
            result.setLog(ResManager.loadKDString("【修复第三方应用服务器密钥-升级程序】升级开始。", "Encode3rdWebServerParamsService_0", ResSystemType.BASE.getType()));
            List<List<Object>> updateData = getUpdateData(cn);
            // When every row already has an encrypted value, neither update runs, so a rerun
            // leaves the table untouched.
            if (!updateData.isEmpty()) {
                String update_sql1 = "update t_bas_3rd_web_server_para set fparam_value2_enp = ? where fentryid = ?;";
                // Each batch element is [encoded value, entry id], which matches the order of the
                // two placeholders and the VARCHAR, BIGINT type list.
                DbUtil.executeBatch(cn, update_sql1, updateData, Arrays.asList(Types.VARCHAR, Types.BIGINT));
                // This runs only after the batch returns, so if the batch throws, the plain values
                // are never overwritten. It touches every row (where 1 = 1) and sets the column to
                // a single space.
                String update_sql2 = "update t_bas_3rd_web_server_para set fparam_value2 = ? where 1 = 1;";
                DbUtil.executeUpdate(cn, update_sql2, Collections.singletonList(" "), Collections.singletonList(Types.VARCHAR));
            }
            result.setSuccess(true);
            result.setLog(ResManager.loadKDString("【修复第三方应用服务器密钥-升级程序】执行成功。", "Encode3rdWebServerParamsService_1", ResSystemType.BASE.getType()));
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorInfo(StringUtil.getMessage(e));
            String errorInfo = ResManager.loadKDString("【修复第三方应用服务器密钥-升级程序】升级执行异常。", "Encode3rdWebServerParamsService_2", ResSystemType.BASE.getType());
            logger.warn(errorInfo, e);
        }
        return result;
    }

    /**
     * Returns one [encode(fparam_value2), fentryid] pair per row whose encrypted column is null or
     * blank. For example, rows (1,"a",null), (2,"b","x") and (3,"c","") yield
     * [[encode("a"), 1], [encode("c"), 3]].
     */
    private List<List<Object>> getUpdateData(Connection cn) {
        List<List<Object>> batch = new ArrayList<>();
        String sql = "select  fentryid,fparam_value2,fparam_value2_enp from t_bas_3rd_web_server_para where 1=1;";
        List<DataRow> dataRows = DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
        for (DataRow dataRow : dataRows) {
            long id = D.l(dataRow.get("fentryid"));
            String value2 = (String) dataRow.get("fparam_value2");
            String value2_enp = (String) dataRow.get("fparam_value2_enp");
            if (value2_enp == null || value2_enp.isBlank()) {
                List<Object> temp = new ArrayList<>(2);
                temp.add(Encrypters.encode(value2));
                temp.add(id);
                batch.add(temp);
            }
        }
        return batch;
    }

    /**
     * A no-op that returns a fresh, unpopulated result.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
