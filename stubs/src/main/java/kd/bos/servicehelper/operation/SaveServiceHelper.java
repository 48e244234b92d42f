// Stand-in for the host platform: saves records through the ORM stand-in; the save operation
// answers a failed OperationResult when the database refuses the record.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.OrmStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        OrmStore.save(objects);
        return objects;
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            OrmStore.save(objects);
            result.setSuccess(true);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
