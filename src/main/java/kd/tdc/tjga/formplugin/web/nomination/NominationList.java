/*
 * Handles the nomination list page. A hyperlink click opens the employee tab page for one
 * nomination. The "promotiondetail" operation is allowed only when every selected nomination
 * passes a distribution status check. Filter combo options are trimmed, and default filters are
 * set when the list is opened from the workbench. A hyperlink click first loads the nomination
 * through INominationDomainService, then passes its id, statuses, name and pushed and not-pushed
 * entry counts as custom parameters, which EmployeeListEdit reads back.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.domain.service.assessplan.INominationDomainService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;

import org.apache.commons.collections.MapUtils;

public class NominationList extends HRDataBaseList {

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancels the platform's default hyperlink action so that only the custom page below
		// opens.
		args.setCancel(Boolean.TRUE);
		// Loads the focused row's nomination with its entries; the entry collection is needed to
		// compute the tab counts.
		DynamicObject nominationDy = INominationDomainService.getInstance().queryNominationById("", this.getFocusRowPkId());
		FormShowParameter showParameter = new FormShowParameter();
		// 设置标识
		showParameter.setFormId("tjga_employeelist");
		// 设置显示类型，在主页新标签页打开
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 目标tab页键
		showParameter.getCustomParams().put("tabName", "sendemployee");
		// 目标卡片id
		showParameter.getCustomParams().put("nominationId", this.getFocusRowPkId());
		// 栏目字段增加下发状态
		showParameter.getCustomParams().put("dstributestatus",nominationDy.getString("dstributestatus"));
		// 选用评定方案状态
		showParameter.getCustomParams().put("assessplan.planstatus",nominationDy.getString("assessplan.planstatus"));

		// 设置页签的名称
		DynamicObjectCollection nominationEntryDyCol = nominationDy.getDynamicObjectCollection("entryentity");
		// Each entry falls into exactly one of the two lists, so the counts always add up to the
		// entry total; for example, 5 entries with 3 pushed give 3 and 2.
		List<DynamicObject> isPushNominationEntryDyCol = nominationEntryDyCol.stream().filter(nominationEntryDy -> nominationEntryDy.getBoolean("ispush")).collect(Collectors.toList());
		List<DynamicObject> isNotPushNominationEntryDyCol = nominationEntryDyCol.stream().filter(nominationEntryDy -> !nominationEntryDy.getBoolean("ispush")).collect(Collectors.toList());
		showParameter.getCustomParams().put("isPushPersonNum",isPushNominationEntryDyCol.size());
		showParameter.getCustomParams().put("isNotPushPersonNum",isNotPushNominationEntryDyCol.size());
		// 卡片标题
		showParameter.setCaption(nominationDy.getString("name"));
		this.getView().showForm(showParameter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if (HRStringUtils.equals(operateKey, "promotiondetail")) {
			// Only id and dstributestatus are fetched, since the check below needs nothing else;
			// primary keys are parsed as Long, so they must be numeric.
			DynamicObject[] nominationDys = INominationDomainService.getInstance().queryNominations("id,dstributestatus"
					,new QFilter("id", "in",Arrays.stream(this.getSelectedRows().getPrimaryKeyValues()).map(pkId -> Long.valueOf(pkId.toString())).collect(Collectors.toList())));

			// 仅限下发状态为已确认下发的才可操作
			for (DynamicObject nominationDy:nominationDys) {
				String dstributeStatus = nominationDy.getString("dstributestatus");
				// The first selected nomination with status "0" shows one error and cancels the
				// whole operation; for example, if the second of three selected rows has "0",
				// nothing opens.
				if (HRStringUtils.equals(dstributeStatus,"0")) {
					this.getView().showErrorNotification(ResManager.loadKDString("仅可查看下发状态为“已确认下发”的名单的提名明细。", "NominationList_0",
							"tdc-tjga-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// 确认下发成功后刷新列表
		if (HRStringUtils.equals(operateKey, "confirmsend") && args.getOperationResult().isSuccess()) {
			// Refreshing reloads the rows so that the changed distribution status is shown.
			this.getView().invokeOperation("refresh");
		} else if(HRStringUtils.equals(operateKey, "promotiondetail") && args.getOperationResult().isSuccess()) {
			ListShowParameter listShowParameter = new ListShowParameter();
			// 标识
			listShowParameter.setBillFormId("tjga_promotiondetail");
			// 列表视图
			listShowParameter.setFormId("bos_list");
			// 显示类型
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// pageId
			String pageId = String.format("%s_%s_%s_%s", this.getView().getPageId(), "tjga_promotiondetail", RequestContext.get().getLocalSessionId(), SerializationUtils.toJsonString(this.getSelectedRows().getPrimaryKeyValues()));
			// The page id joins this page's id, the form id, the session id and the JSON of the
			// selected keys, so the same selection made from the same page and session always
			// yields the same id.
			listShowParameter.setPageId(pageId);
			// The selected keys are passed as a JSON array of Longs, for example [101,102], for
			// the detail list to read.
			List<Long> nominationIds = Arrays.stream(this.getSelectedRows().getPrimaryKeyValues()).map(pkId -> Long.valueOf(pkId.toString())).collect(Collectors.toList());
			// 选中的名单
			listShowParameter.setCustomParam("nominationIds", SerializationUtils.toJsonString(nominationIds));
			// Marks the caller so that the detail list can tell it was opened from the nomination
			// list.
			listShowParameter.setCustomParam("fromPage","tjga_nomination");
			this.getView().showForm(listShowParameter);
		}
	}

	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		super.listColumnCompareTypesSet(args);
		if (HRStringUtils.equals("assessplan.planstatus", args.getListFieldKey())) {
			List<ValueMapItem> comboItems = args.getComboItems();
			// Removes only the first combo option whose value equals the SAVE status, so that
			// status cannot be chosen in the plan status filter.
			comboItems.stream().filter(comboItem -> HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(), comboItem.getValue())).findFirst().ifPresent(comboItems::remove);
		}
		// 处理评定条件下拉垃圾数据
		else if ("procondition".equals(args.getListFieldKey()) || HRStringUtils.equals("procondition", args.getListFieldKey())) {
			// Removes the first "procondition" option with value "0" from the filter choices.
			args.getComboItems().stream().filter(comboItem ->
					HRStringUtils.equals("0", comboItem.getValue())).findFirst().ifPresent(args.getComboItems()::remove);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
//		是否为首页跳转列表
		Map<String,Object> params = this.getView().getFormShowParameter().getCustomParams();
		String fromWorkTop = MapUtils.getString(params,"fromWorktop");
		// Defaults are applied only when the opener passes a non-empty "fromWorktop" parameter; a
		// normal open keeps the stored filter defaults.
		if (HRStringUtils.isEmpty(fromWorkTop)) return;
		String assessPlanId = MapUtils.getString(params,"assessplan.name");
		for(FilterColumn commonFilterColumn :commonFilterColumns) {
			String fieldName = commonFilterColumn.getFieldName();
//			下发状态默认为未下发
			if("dstributestatus".equals(fieldName)){
				// Sets the distribution status filter to "0", matching the existing default
				// comment.
				commonFilterColumn.setDefaultValue("0");
			}
//			是否有选择 选用评定方案
			if(HRStringUtils.equals(fieldName,"assessplan" +
					".name") && !HRStringUtils.equals(assessPlanId,"0")){
				// A plan value of "0" leaves the plan name filter unchanged; any other value
				// becomes its default.
				commonFilterColumn.setDefaultValue(String.valueOf(assessPlanId));
			}
			if (HRStringUtils.equals(fieldName, "talorg" +
					".name")) {
				// Clears the org name default so that results are not narrowed to one org.
				commonFilterColumn.setDefaultValue(null);
			}
		}
	}

}
