/*
 * Handles a click on a scheduled import task. click queries the task: once it has ended, it marks
 * the task for clearing and opens a modal form showing the import result read from the task's JSON
 * data. While the task is still running, it opens the modal task progress form instead, unless a
 * progress form is already open. The task, the main view and the job form info all come from
 * AbstractTaskClick.
 */
package kd.bos.openapi.base.task.importTask;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class OpenImportTaskClick extends AbstractTaskClick {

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
			// The task data is read as a JSON object. Only its buildResult and buildJobResultDesc
			// entries are passed on, and a missing key passes null.
			Map<String, Object> map = JacksonUtil.readValue(data, Map.class);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("openapi_importing_asyn_sh");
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
		// Nothing is shown when isExistProgressForm reports an open progress form.
		if (isExistProgressForm()) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_TASKPROGRESS);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// A blank caption leaves the progress form's default caption in place.
		if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
			showParameter.setCaption(getJobFormInfo().getCaption());
		}
		showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
		// The whole job form info is passed as a JSON string under sch_clientjobinfo, together
		// with the task id and the app id taken from its job info.
		String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
		showParameter.getCustomParams().put(CUSTPARAM_CLIENTJOBINFO, jobInfoStr);
		showParameter.getCustomParams().put(CUSTPARAM_TASKID, getTaskId());
		showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
		// showForm is followed by sendFormAction on the main view for the given view, and the new
		// page id is then stored through setProgressPageId.
		view.showForm(showParameter);
		this.getMainView().sendFormAction(view);
		setProgressPageId(showParameter.getPageId());
	}
}
