// Stand-in for the host platform: an open form's view; it keeps the forms it was asked to show and
// the views it sent actions for, so that they can be read back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class IFormView {
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<IFormView> actionViews = new ArrayList<>();

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public void sendFormAction(IFormView view) {
        actionViews.add(view);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<IFormView> getActionViews() {
        return actionViews;
    }
}
