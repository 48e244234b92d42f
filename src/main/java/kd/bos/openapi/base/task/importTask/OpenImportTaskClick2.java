/*
 * Responds to a click on a scheduled import task by checking its state. If the task has ended,
 * click asks for the task to be cleared and opens a modal result form with a localized caption,
 * filled from the task's JSON data. Otherwise it opens the modal task progress form, unless
 * isExistProgressForm reports one already open. Task data, the main view and the job form info are
 * all obtained through AbstractTaskClick.
 */
package kd.bos.openapi.base.task.importTask;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class OpenImportTaskClick2 extends AbstractTaskClick {

	public static final String IMPORT_API = "importapi";
	/**
	 * 任务进度窗体
	 */
	public static final String FORMID_TASKPROGRESS = "sch_taskprogress";
	/**
	 * 作业信息
	 */
	public static final String CUSTPARAM_CLIENTJOBINFO = "sch_clientjobinfo";
	public static final String CUSTPARAM_TASKID = "sch_taskid";

	@Override
	public void click(ClickEventArgs e) {
		final TaskInfo taskInfo = this.queryTask();
		IFormView mainView = this.getMainView();
		if (taskInfo.isTaskEnd()) {
			e.setClearTask(true);
			// 任务完成，就打开import result 页面
			String data = taskInfo.getData();
			// The task data is parsed as a JSON object, and only buildResult and
			// buildJobResultDesc are forwarded. A key that is absent is forwarded as null.
			Map<String, Object> map = JacksonUtil.readValue(data, Map.class);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("openapi_importing_asyn_sh");
			// The caption is loaded through ResManager under key ImportService2 of the
			// bos-open-base project.
			showParameter.setCaption(ResManager.loadKDString("OpenApi导入完成", "ImportService2", "bos-open-base"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("buildResult", map.get("buildResult"));
			showParameter.setCustomParam("buildJobResultDesc", map.get("buildJobResultDesc"));
			showParameter.setCustomParam("successCall", Boolean.TRUE);
			mainView.showForm(showParameter);
		} else {
			// 还没完成，就打开进度信息
			showProgressForm(mainView);
		}
	}

	private void showProgressForm(IFormView view) {
		if (isExistProgressForm()) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_TASKPROGRESS);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The job form caption replaces the default caption only when it is not blank.
		if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
			showParameter.setCaption(getJobFormInfo().getCaption());
		}
		// The progress form receives the service app id, the serialized job form info and the task
		// id as custom parameters, plus the job's close callback.
		showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
		String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
		showParameter.getCustomParams().put(CUSTPARAM_CLIENTJOBINFO, jobInfoStr);
		showParameter.getCustomParams().put(CUSTPARAM_TASKID, getTaskId());
		showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
		// After showForm, sendFormAction is sent from the main view for this view. The page id of
		// the new form is then saved with setProgressPageId.
		view.showForm(showParameter);
		this.getMainView().sendFormAction(view);
		setProgressPageId(showParameter.getPageId());
	}
}
