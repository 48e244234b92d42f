// Stand-in for the host platform: the tenants and accounts of this environment, from table t_dc_account.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {
    private static final String SELECT = "select faccountid, faccountname, ftenantid from t_dc_account";

    private AccountUtils() {
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        return accounts(SELECT + " order by faccountid", new Object[0]);
    }

    public static List<Account> getAllAccounts(String tenantId) {
        return accounts(SELECT + " where ftenantid = ? order by faccountid", new Object[] {tenantId});
    }

    public static Account getAccountById(String accountId) {
        List<Account> accounts = accounts(SELECT + " where faccountid = ?", new Object[] {accountId});
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    public static List<TenantInfo> getAllTenantsByCurrentEnv() {
        return DB.query(DBRoute.base, "select distinct ftenantid, ftenantname from t_dc_account order by ftenantid",
                new Object[0], rs -> {
                    List<TenantInfo> tenants = new ArrayList<>();
                    while (rs.next()) {
                        tenants.add(new TenantInfo(rs.getString(1), rs.getString(2)));
                    }
                    return tenants;
                });
    }

    private static List<Account> accounts(String sql, Object[] params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Account> accounts = new ArrayList<>();
            while (rs.next()) {
                accounts.add(new Account(rs.getString(1), rs.getString(2), rs.getString(3)));
            }
            return accounts;
        });
    }
}
