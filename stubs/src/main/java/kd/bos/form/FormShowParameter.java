// Stand-in for the host platform: what a form is opened with (form id, caption, open style, custom
// parameters, close call-back); each parameter gets its own page id.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter {
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private String formId;
    private String caption;
    private CloseCallBack closeCallBack;

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** How the form is opened. */
    public static class OpenStyle {
        private ShowType showType;

        public ShowType getShowType() {
            return showType;
        }

        public void setShowType(ShowType showType) {
            this.showType = showType;
        }
    }

    /** The call-back the host makes when the opened form closes; the plug-in only passes it on. */
    public static class CloseCallBack {
    }
}
