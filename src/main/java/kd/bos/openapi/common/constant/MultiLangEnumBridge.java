/*
 * Carries the default text, resource key and project of an enum constant's description, so the
 * text is loaded through ResManager in the current language.
 */
package kd.bos.openapi.common.constant;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
