/*
 * Builds the flow-limit rules of the current account for the rule store. An app's rule is kept
 * under "OpenApiApp-<account>-<app number>" and an API's under "OpenApiApi-<account>-<api id>",
 * with the calls per second set on the app (third_app.limitcount) or the API
 * (openapi_apilist.limitcount); 0 sets no limit. compareAndSyncFlowRule compares those limits with
 * the rules already in the store and returns the rules to write: the new ones and those whose
 * count differs. Request type 2 puts a rule in force.
 */
package kd.bos.openapi.base.limit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LimitFlowRuleConfigUtil {

    private static final int REQUEST_TYPE_ENABLED = 2;

    private LimitFlowRuleConfigUtil() {
    }

    public static List<FlowRuleVo> compareAndSyncFlowRule(List<FlowRuleVo> storedRules) {
        Map<String, FlowRuleVo> stored = new HashMap<>();
        for (FlowRuleVo rule : storedRules) {
            stored.put(rule.getResource(), rule);
        }
        String accountId = RequestContext.get().getAccountId();
        QFilter[] limited = new QFilter[] {new QFilter("limitcount", ">", 0)};
        List<FlowRuleVo> changed = new ArrayList<>();
        for (DynamicObject app : QueryServiceHelper.query("third_app", "number,limitcount", limited)) {
            sync("OpenApiApp-" + accountId + "-" + app.getString("number"), app.getInt("limitcount"), stored, changed);
        }
        for (DynamicObject api : QueryServiceHelper.query("openapi_apilist", "id,limitcount", limited)) {
            sync("OpenApiApi-" + accountId + "-" + api.getLong("id"), api.getInt("limitcount"), stored, changed);
        }
        return changed;
    }

    private static void sync(String resId, int count, Map<String, FlowRuleVo> stored, List<FlowRuleVo> changed) {
        FlowRuleVo rule = stored.get(resId);
        if (rule == null) {
            changed.add(createFlowRuleVo(resId, count));
        } else if (rule.getCount() != count || rule.getRequestType() != REQUEST_TYPE_ENABLED) {
            rule.setCount(count);
            rule.setRequestType(REQUEST_TYPE_ENABLED);
            changed.add(rule);
        }
    }

    public static FlowRuleVo createFlowRuleVo(String resId, int count) {
        FlowRuleVo rule = new FlowRuleVo();
        rule.setResource(resId);
        rule.setCount(count);
        rule.setRequestType(REQUEST_TYPE_ENABLED);
        return rule;
    }
}
