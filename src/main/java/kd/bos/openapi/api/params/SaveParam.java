/*
 * The save settings of an operation API, stored as JSON in its saveoperation field: the standard
 * options ("option") and the user's own ("userOptions"); either list is empty when absent.
 */
package kd.bos.openapi.api.params;

import java.util.ArrayList;
import java.util.List;

public class SaveParam {
    private List<Option> option = new ArrayList<>();
    private List<Option> userOptions = new ArrayList<>();

    public List<Option> getOption() {
        return option;
    }

    public void setOption(List<Option> option) {
        this.option = option == null ? new ArrayList<>() : option;
    }

    public List<Option> getUserOptions() {
        return userOptions;
    }

    public void setUserOptions(List<Option> userOptions) {
        this.userOptions = userOptions == null ? new ArrayList<>() : userOptions;
    }
}
