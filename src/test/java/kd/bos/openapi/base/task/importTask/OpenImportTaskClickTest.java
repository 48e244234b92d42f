/*
 * Clicks on an import task, as the task bar hands them to the plug-in: an ended task is cleared
 * and its result form opened from the task data; a running task opens the progress form once.
 */
package kd.bos.openapi.base.task.importTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.AbstractTaskClick.JobFormInfo;
import kd.bos.schedule.form.AbstractTaskClick.JobInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

class OpenImportTaskClickTest {

    @Test
    void endedTaskOpensResultAndRunningTaskOpensProgressOnce() {
        // Both click classes must behave alike except for the result form's caption, which the
        // first leaves null and the second sets.
        check(OpenImportTaskClick::new, null);
        check(OpenImportTaskClick2::new, "OpenApi导入完成");
    }

    private static void check(Supplier<AbstractTaskClick> clicks, String resultCaption) {
        // Both cases share one job, so the check below can show its close callback is handed on as
        // the same object.
        JobFormInfo job = new JobFormInfo("导入API", new JobInfo("openapi"), new FormShowParameter.CloseCallBack());

        // A fresh view and a fresh click for each case keep the shown-form lists apart.
        IFormView main = new IFormView();
        AbstractTaskClick click = clicks.get();
        // An ended task (flag true) whose data JSON supplies the result parameters checked below.
        click.init(main, job, new TaskInfo("t1", true, "{\"buildResult\":[\"ok\"],\"buildJobResultDesc\":\"1 imported\"}"));
        ClickEventArgs e = new ClickEventArgs();
        click.click(e);
        assertTrue(e.isClearTask());
        FormShowParameter result = main.getShownForms().get(0);
        assertEquals("openapi_importing_asyn_sh", result.getFormId());
        assertEquals(ShowType.Modal, result.getOpenStyle().getShowType());
        assertEquals(resultCaption, result.getCaption());
        // buildResult and buildJobResultDesc are copied from the task data, and successCall is
        // added as true.
        assertEquals(List.of("ok"), result.getCustomParams().get("buildResult"));
        assertEquals("1 imported", result.getCustomParams().get("buildJobResultDesc"));
        assertEquals(Boolean.TRUE, result.getCustomParams().get("successCall"));

        main = new IFormView();
        click = clicks.get();
        // A running task with no data.
        click.init(main, job, new TaskInfo("t2", false, null));
        e = new ClickEventArgs();
        // Clicking twice with the same args must still open the progress form only once.
        click.click(e);
        click.click(e);
        assertFalse(e.isClearTask());
        assertEquals(1, main.getShownForms().size());
        FormShowParameter progress = main.getShownForms().get(0);
        assertEquals("sch_taskprogress", progress.getFormId());
        assertEquals("导入API", progress.getCaption());
        Map<String, Object> params = progress.getCustomParams();
        assertEquals("openapi", params.get("ServiceAppId"));
        assertEquals("t2", params.get("sch_taskid"));
        // sch_clientjobinfo holds the job as JSON, and its jobInfo.appId matches ServiceAppId.
        assertEquals("openapi", JSON.parseObject((String) params.get("sch_clientjobinfo")).getJSONObject("jobInfo").getString("appId"));
        assertSame(job.getCloseCallBack(), progress.getCloseCallBack());
        // The main view must be registered as the first action view.
        assertSame(main, main.getActionViews().get(0));
        // The click keeps the page id of the progress form it opened.
        assertEquals(progress.getPageId(), click.getProgressPageId());
    }
}
