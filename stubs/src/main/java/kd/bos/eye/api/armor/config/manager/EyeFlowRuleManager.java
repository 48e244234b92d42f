// Stand-in for the host platform: the monitoring center's flow-limit rule store, keeping each rule (as JSON) by resource id.
package kd.bos.eye.api.armor.config.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.eye.api.armor.vo.FlowRuleVo;

public final class EyeFlowRuleManager {
    private static final ArmorDataSource DATA_SOURCE = new ArmorDataSource();

    private EyeFlowRuleManager() {
    }

    public static ArmorDataSource getArmorDataSource() {
        return DATA_SOURCE;
    }

    /** The rules by resource id; a resource given with % matches as in SQL like. */
    public static final class ArmorDataSource {
        private final Map<String, String> rules = new ConcurrentHashMap<>();

        public <T> List<T> getRule(String resource, Class<T> type) {
            Pattern pattern = Pattern.compile(("\\Q" + resource + "\\E").replace("%", "\\E.*\\Q"));
            List<T> found = new ArrayList<>();
            rules.forEach((key, json) -> {
                if (pattern.matcher(key).matches()) {
                    found.add(JSON.parseObject(json, type));
                }
            });
            return found;
        }

        public void updateRule(FlowRuleVo rule) {
            rules.put(rule.getResource(), JSON.toJSONString(rule));
        }

        public void updateRuleLs(List<FlowRuleVo> ruleList) {
            ruleList.forEach(this::updateRule);
        }
    }
}
