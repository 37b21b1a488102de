/*
 * Adds the two employee tabs to the nomination detail page opened by NominationList's hyperlink
 * handler, and fills each tab with the matching nomination entries. After binding, it activates
 * the tab named by the custom parameter "tabName". It then writes the pushed and not-pushed entry
 * counts into the two tab captions. When a tab is selected, a tjga_nominationentry list is
 * embedded in that tab's container, filtered by the "ispush" flag and by the "nominationId" custom
 * parameter.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * Reads every custom parameter from the page's FormShowParameter, so it depends on the opener
 * supplying tabName, nominationId and both person counts.
 */
public class EmployeeListEdit extends HRDataBaseEdit implements TabSelectListener {

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		// The listener is added here so that tabSelected receives switches on "tabap"; without it
		// the tabs would stay empty.
		Tab tab = this.getControl("tabap");
		tab.addTabSelectListener(this);
	}

	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		Tab tab = this.getControl("tabap");
		// 跳转激活对应的tab
		String tabName = (String) this.getView().getFormShowParameter().getCustomParam("tabName");
		// A missing or empty tabName leaves the tab control's default tab active.
		if (HRStringUtils.isNotEmpty(tabName)) {
			tab.activeTab(tabName);
		}

		// 设置页签的名称
		int isPushPersonNum = (Integer) this.getView().getFormShowParameter().getCustomParam("isPushPersonNum");
		// Both counts are unboxed from Integer custom parameters, so the opener must put integer
		// values under these keys.
		int isNotPushPersonNum = (Integer) this.getView().getFormShowParameter().getCustomParam("isNotPushPersonNum");
		// Each caption map has a single entry keyed by the current language name, so only that
		// language's text is replaced; for example, with isPushPersonNum = 3 the first caption's
		// %s becomes 3.
		Map<String, Object> sendEmployeeTabMap = new HashMap<>(1);
		sendEmployeeTabMap.put(RequestContext.getOrCreate().getLang().name(),
				String.format(Locale.ROOT, ResManager.loadKDString("可下发员工（%s）",
						"EmployeeListEdit_0", "tdc-tjga-formplugin",
						new Object[0]), isPushPersonNum));
		Map<String, Object> noSendEmployeeTabMap = new HashMap<>(1);
		noSendEmployeeTabMap.put(RequestContext.getOrCreate().getLang().name(),
				String.format(Locale.ROOT, ResManager.loadKDString("不可下发员工（%s）",
						"EmployeeListEdit_1", "tdc-tjga-formplugin",
						new Object[0]), isNotPushPersonNum));
		Map<String, Object> sendTextMap = new HashMap<>(1);
		Map<String, Object> noSendTextMap = new HashMap<>(1);
		// The localized map is wrapped under the "text" property, which is the metadata key that
		// updateControlMetadata changes on the tab controls.
		sendTextMap.put("text",sendEmployeeTabMap);
		noSendTextMap.put("text",noSendEmployeeTabMap);
		this.getView().updateControlMetadata("sendemployee",sendTextMap);
		this.getView().updateControlMetadata("nosendemployee",noSendTextMap);
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		// Only the two known tab keys build a list; any other tab key does nothing.
		if (HRStringUtils.equals("sendemployee", tabKey)) {
			ListShowParameter listShowParameter = new ListShowParameter();
			// 设置标识
			listShowParameter.setBillFormId("tjga_nominationentry");
			// 目标外层容器
			listShowParameter.getOpenStyle().setTargetKey("sendemployeelist");
			// 设置到容器内显示
			listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			// 查询是否下发字段为是且名单Id是当前名单的数据
			QFilter qFilter = new QFilter("ispush", "=","1");
			// Restricts rows to the current nomination; without this the embedded list would show
			// entries of every nomination.
			qFilter.and("nomination.id", "=", this.getView().getFormShowParameter().getCustomParam("nominationId"));
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			listFilterParameter.getQFilters().add(qFilter);
			listShowParameter.setListFilterParameter(listFilterParameter);
			// 目标tab页键
			listShowParameter.getCustomParams().put("tabKey", tabKey);
			// 目标卡片id
			listShowParameter.getCustomParams().put("nominationId",this.getView().getFormShowParameter().getCustomParam("nominationId"));
			// The embedded list reuses this page's caption, which the opener set to the nomination
			// name.
			listShowParameter.setCaption(this.getView().getFormShowParameter().getCaption());
			// Renders the list inside the "sendemployeelist" container instead of opening a new
			// page.
			this.getView().showForm(listShowParameter);
		} else if (HRStringUtils.equals("nosendemployee", tabKey)) {
			ListShowParameter listShowParameter = new ListShowParameter();
			// 设置标识
			listShowParameter.setBillFormId("tjga_nominationentry");
			// 目标外层容器
			listShowParameter.getOpenStyle().setTargetKey("nosendemployeelist");
			// 设置到容器内显示
			listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			// 查询是否下发字段为否且名单Id是当前名单的数据
			QFilter qFilter = new QFilter("ispush", "=","0");
			// Same query as the first branch, except that it uses ispush "0" and the
			// "nosendemployeelist" container.
			qFilter.and("nomination.id", "=", this.getView().getFormShowParameter().getCustomParam("nominationId"));
			// 目标tab页键
			listShowParameter.getCustomParams().put("tabKey", tabKey);
			// 目标卡片id
			listShowParameter.getCustomParams().put("nominationId",this.getView().getFormShowParameter().getCustomParam("nominationId"));
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			listFilterParameter.getQFilters().add(qFilter);
			listShowParameter.setListFilterParameter(listFilterParameter);
			listShowParameter.setCaption(this.getView().getFormShowParameter().getCaption());
			this.getView().showForm(listShowParameter);
		}
	}
}
