// Stand-in for the host platform: an upgrade step; the upgrade runner calls it before and after it
// runs an upgrade SQL file, and keeps the results.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
