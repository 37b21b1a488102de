/*
 * Shows a result notice page in one of two layouts, chosen by the "templateNumber" custom
 * parameter: a leader view listing subordinates' applications in a grid, or an employee view of
 * one application. preOpenForm cancels the open when empApplyId or templateNumber is missing; both
 * are required even for the leader view, which reads evalPlanId and msgId instead. beforeBindData
 * loads the applications and calls showLeaderFlexPanelAp or showStaffFlexPanelAp, each of which
 * toggles panel visibility and fills model fields. Listeners registered on the applyentity grid
 * color the result cells through COLOR_MAP and open an application bill when a staff name is
 * clicked.
 */
package kd.tdc.tjga.formplugin.web.resultnotice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.resultnotice.ResultNoticeApplicationService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * <p>结果通知单编辑插件
 *
 */
public class ResultNoticeEdit extends HRDynamicFormBasePlugin implements HyperLinkClickListener,EntryGridBindDataListener {
    private static final Log LOGGER = LogFactory.getLog(ResultNoticeEdit.class);
    /**
     * Looked up once in a static initializer and shared by every plugin instance; only the
     * employee branch of beforeBindData uses it.
     */
    private static final ResultNoticeApplicationService resultNoticeApplicationService =ServiceFactory.getService(ResultNoticeApplicationService.class);
    //员工面板
    public static final String STAFF_FLEX = "staffflexpanelap";
    //上级面板
    public static final String LEADER_FLEX = "leaderflexpanelap";
    //失败结果
    public final static String FAIL_RESULT = "failresult";
    //无效结果
    public final static String INVALID_RESULT = "invalidresult";
    //胜任结果
    public final static String SUCCESS_RESULT = "successresult";
    //申请分录
    public final static String APPLY_ENTITY = "applyentity";
    /**
     * Field keys of the applyentity grid columns; setApplyentity writes them through a
     * TableValueSetter, so their order there must match the order of each row's values.
     */
    public final static String ENTITY_STAFF_NAME = "entitystaffname";
    public final static String ENTITY_STAFF_NUMBER = "entitystaffnumber";
    public final static String ENTITY_STAFF_EMP = "entitystaffemp";
    public final static String ENTITY_SUPJOB_NAME = "entitysupjobname";
    public final static String ENTITY_SUPJOB_GRADE_NAME = "entitysupjobgradename";
    public final static String ENTITY_SUPJOB_LEVEL_NAME = "entitysupjoblevelname";
    public final static String ENTITY_ASSESS_RESULT = "entityassessresult";
    /**
     * Header fields of the employee panel, holding the plan's effective date and the raw
     * assessment result code.
     */
    public final static String STAFF_EFFECT_TIME = "staffeffecttime";
    public final static String APPLY_RESULT = "applyresult";

    //评估结果对应的字体颜色
    private final static HashMap<String, String> COLOR_MAP = new HashMap<>(3);

    static {
        // Maps assessment result codes to grid text colors. The staff panel treats "10" as the
        // nominated result and "20" as a downgrade. Any unmapped code yields a null color, so the
        // cell style carries no foreground color.
        COLOR_MAP.put("10","green");
        COLOR_MAP.put("20","red");
        COLOR_MAP.put("30","red");
    }


    /**
     * Attaches this plugin as hyperlink and data-bind listener on the apply grid. The null check
     * lets the employee template, which may lack the grid, open without failing.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid entry = getControl(APPLY_ENTITY);
        if (entry != null) {
            entry.addHyperClickListener(this);
            entry.addDataBindListener(this);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent entryGridBindDataEvent) {
        EntryGridBindDataListener.super.entryGridBindData(entryGridBindDataEvent);
        EntryGrid grid = getView().getControl(APPLY_ENTITY);
        DynamicObjectCollection applyDatas = getView().getModel().getEntryEntity(APPLY_ENTITY);
        for (int i = 0; i < applyDatas.size(); i++) {
            DynamicObject applyData = applyDatas.get(i);
            // Reads the code straight from the entry row; an unmapped or empty code gives a null
            // color.
            String color = COLOR_MAP.get(applyData.getString(ENTITY_ASSESS_RESULT));
            List<CellStyle> csList = new ArrayList<>(10);
            CellStyle cs = new CellStyle();
            cs.setForeColor(color);
            cs.setFieldKey(ENTITY_ASSESS_RESULT);
            cs.setRow(i);
            csList.add(cs);
            grid.setCellStyle(csList);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        String templateNumber = (String) getView().getFormShowParameter().getCustomParam("templateNumber");
        /*上级*/
        if (HRStringUtils.equals(templateNumber,"tjga_resultnotice_leader")) {
            //通过url获取参数
            Long planId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("evalPlanId"));
            // Holds all custom parameters; only msgId is read from it here.
            Map<String, Object> map =  getView().getFormShowParameter().getCustomParams();
            //通过url获取，下面需要对该id进行校验
            String msgId = (String) map.get("msgId");
            // Logs the plan and message IDs before any validation so a failed lookup can still be
            // traced.
            LOGGER.info("ResultNoticeEdit-showleaderinfo:planId={0},msgId={1}",String.valueOf(planId),msgId);
            if(HRStringUtils.isEmpty(msgId)){
                return;
            }
            // Looks up the message center entry named in the URL; its params, not the URL, decide
            // which applications are shown.
            Map<String,Object> msgMap = MessageCenterServiceHelper.getMessageById(Collections.singletonList(Long.valueOf(msgId)));
            //消息不存在则不处理
            if(null==msgMap){
                return;
            }
            //检验消息是否存在
            List<MessageInfo> list = (List<MessageInfo>)msgMap.get("messageInfos");
            // A message ID that resolves to no message info is treated like a missing one.
            if(CollectionUtils.isEmpty(list)){
                return;
            }
            MessageInfo msg = list.get(0);
            if(null==msg){
                return;
            }
            // 没有配置相关参数，返回不走
            Map<String,Object> param = msg.getParams();
            // The application IDs stored in the message params limit the notice to the
            // applications that message was sent for; the cast assumes the message stored them as
            // a list of longs.
            List<Long> applyIds = (List<Long>)param.get("empApplyIds");
            if(CollectionUtils.isEmpty(applyIds)){
                return;
            }
            // 查询当次评估下的申请
            HRBaseServiceHelper helper = new HRBaseServiceHelper("tjga_empapply");
            // Filters by both plan and ID, so an application ID from another plan is dropped. The
            // selected fields cover what showLeaderFlexPanelAp and setApplyentity read.
            DynamicObject[] applyDatas = helper.query("id,assessresult,assessplan,adminorghis,promotionid,promoentry,person",new QFilter[]{new QFilter("assessplan", "=",planId),new QFilter("id", "in",applyIds)});
            showLeaderFlexPanelAp(applyDatas);
        }else{
            /*员工*/
            long applyId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("empApplyId"));
            // Logs the application ID parsed from the empApplyId parameter.
            LOGGER.info("ResultNoticeEdit-showleaderinfo-applyId={}",String.valueOf(applyId));
            // Loads the single application through the application service instead of the leader
            // branch's direct query.
            DynamicObject[] applyDatas = resultNoticeApplicationService.getApplyDatas(Collections.singletonList(applyId));
            // 只展示本人的申请
            if (applyDatas[0].getLong("secuser.id") != RequestContext.get().getCurrUserId()) {
                return;
            }
            // Reached only when the application's secuser matches the current user; otherwise the
            // method returned without showing either panel.
            showStaffFlexPanelAp(applyDatas[0]);
        }

    }

    /**
     * Fills the employee panel from one application: plan title, result code, effective date,
     * per-result panel visibility, numbered evaluation texts, the person's name and the job and
     * grade or level names. It hides the leader panel first, so only one layout is visible.
     */
    private void showStaffFlexPanelAp(DynamicObject dyn) {
        this.getView().setVisible(Boolean.FALSE, new String[]{LEADER_FLEX});
        this.getView().setVisible(Boolean.TRUE, new String[]{STAFF_FLEX});
        //方案名称
        String planName = ((DynamicObject)dyn.get("assessplan")).getString("name");
        // Inserts the plan name into the localized sentence; Locale.ROOT keeps the formatting
        // independent of the user's locale.
        String staffPlanName = String.format(Locale.ROOT,ResManager.loadKDString("在%s中，您的职级评定结果如下","ResultNoticeEdit_3","tdc-tjga-formplugin",new Object[0]),planName);
        this.getModel().setValue("staffplanname", staffPlanName);
        //评估结果
        String assessResultNumber = dyn.getString("assessresult");
        this.getModel().setValue(APPLY_RESULT, assessResultNumber);
        //职级生效日期
        Date staffEffectTime = ((DynamicObject)dyn.get("assessplan")).getDate("effecttime");
        this.getModel().setValue(STAFF_EFFECT_TIME, staffEffectTime);
        // "10" turns the result text green through control metadata and hides the invalid and fail
        // panels; "20" hides the success and invalid panels plus the date panel; any other code,
        // including null, hides the fail, success, date and evaluation panels.
        if("10".equals(assessResultNumber)) {
            //提名
            HashMap<String,Object> itemMap = new HashMap<>(1);
            itemMap.put("fc", "#1BA854");
            this.getView().updateControlMetadata(APPLY_RESULT, itemMap);
            //隐藏其他结果
            this.getView().setVisible(Boolean.FALSE, new String[]{INVALID_RESULT, FAIL_RESULT});
        }else if("20".equals(assessResultNumber)) {
            //降级
            this.getView().setVisible(Boolean.FALSE, new String[]{SUCCESS_RESULT, INVALID_RESULT,"flexdateap"});
        }else {
            //淘汰
            this.getView().setVisible(Boolean.FALSE, new String[]{FAIL_RESULT, SUCCESS_RESULT, "flexdateap", "examoverallflex"});
        }
        //评价内容
        DynamicObjectCollection dynamicObjectCollection = dyn.getDynamicObjectCollection("reviewevaluateentry");
        // Adds one label per non-blank evaluation text, numbered without gaps, so entries "A", ""
        // and "B" become "1. A" and "2. B". A single LabelAp is reused; each createControl call
        // captures its current key and name, and the entry row ID serves as the control key.
        if(0 < dynamicObjectCollection.size()) {
            Container container = this.getView().getControl("examoverall");
            LabelAp label = new LabelAp();
            List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(dynamicObjectCollection.size());
            int index = 1;
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String examOverAll = dynamicObject.getString("examoverall");
                if(HRStringUtils.isNotEmpty(examOverAll)) {
                    label.setKey(dynamicObject.getString("id"));
                    label.setName(new LocaleString(index + ". " + examOverAll));
                    label.setLineHeight("1.7");
                    items.add(label.createControl());
                    index++;
                }
            }
            // Adds every label to the examoverall container in one call after the loop.
            container.addControls(items);
        }
        //员工姓名
        String staffName = ((DynamicObject)dyn.get("person")).getString("name");
        this.getModel().setValue("staffname", staffName);
        //新岗位及职层
        DynamicObject promoEntry = (DynamicObject)dyn.get("promoentry");
        String jobName = "";
        String jobGradeName = "";
        // Any basedon value other than the LEVEL code, including null, is treated as grade-based,
        // so the grade fields are used and the level panel is hidden.
        String basedOn = dyn.getString("assessplan.basedon");
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn,BasedOnEnum.LEVEL.getCode());
        String supField = isBasedOnGrade ?"supjobgrade":"supjoblevel";
        String supName = isBasedOnGrade ?"supjobgradename":"supjoblevelname";
        String currField = isBasedOnGrade ?"currjobgrade":"currjoblevel";
        // Names the panel for the base that is not in use; it is hidden at the end of the method.
        String hiddenFlex = isBasedOnGrade ?"flexlevel":"flexgrade";
        // Without a promotion entry, the job and grade or level names stay empty strings.
        if(!HRObjectUtils.isEmpty(promoEntry)){
            // A nominated result shows the target job and grade or level; any other result shows
            // the person's current ones.
            if("10".equals(assessResultNumber)) {
                jobGradeName = promoEntry.getDynamicObject(supField).getString("name");
                jobName =  promoEntry.getDynamicObject("supjob").getString("name");
            }else{
                //取当前岗位及职层
                jobGradeName =  promoEntry.getDynamicObject(currField).getString("name");
                jobName = promoEntry.getDynamicObject("currjob").getString("name");
            }
        }
        //赋值并隐藏另一基数的面板
        this.getModel().setValue("supjobname", jobName);
        // Writes into supjobgradename or supjoblevelname, matching the base chosen above.
        this.getModel().setValue(supName, jobGradeName);
        this.getView().setVisible(Boolean.FALSE, new String[]{hiddenFlex});
    }


    /**
     * 显示评定方案内所属下级人员的职级评定申请
     * @param applyDatas
     */
    private void showLeaderFlexPanelAp(DynamicObject[] applyDatas) {
        // Fills the leader panel. It keeps only the applications whose promotion's first entry row
        // names the current user as handler, shows that handler's name and lists those
        // applications in the grid. It reads the plan from the first queried application, so all
        // applications are assumed to share one plan, which the query's plan filter ensures.
        this.getView().setVisible(Boolean.FALSE, new String[]{STAFF_FLEX});
        this.getView().setVisible(Boolean.TRUE, new String[]{LEADER_FLEX});
        //方案名称
        String planName = (applyDatas[0].getDynamicObject("assessplan")).getString("name");
        String leaderPlanName = String.format(Locale.ROOT,ResManager.loadKDString("在%s中，您部门员工的职级评定结果如下","ResultNoticeEdit_2","tdc-tjga-formplugin",new Object[0]),planName);
        this.getModel().setValue("leaderplanname", leaderPlanName);
        //设置基数展示
        String basedOn = applyDatas[0].getString("assessplan.basedon");
        // Applies the same grade-versus-level rule as the employee panel.
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn,BasedOnEnum.LEVEL.getCode());
        //隐藏的基数
        String hiddenEntryField = isBasedOnGrade ?ENTITY_SUPJOB_LEVEL_NAME:ENTITY_SUPJOB_GRADE_NAME;
        //申请单加载上级面板
        DynamicObjectCollection currApplyDatas = new DynamicObjectCollection();
        // Skips applications with no promotion, no handler on the first promotion entry row, or a
        // handler other than the current user.
        for (DynamicObject applyData:applyDatas) {
            DynamicObject promotion = applyData.getDynamicObject("promotionid");
            if (!HRObjectUtils.isEmpty(promotion) && null != promotion.getDynamicObjectCollection("entryentity")){
                DynamicObjectCollection entryEntitys = promotion.getDynamicObjectCollection("entryentity");
                //校验处理人是否是当前用户
                DynamicObject dynamicObject = entryEntitys.get(0);
                if (null == dynamicObject.getDynamicObject("prohandlersys")){
                    continue;
                }else {
                    if (RequestContext.get().getCurrUserId() == dynamicObject.getDynamicObject("prohandlersys").getLong("id")){
                        currApplyDatas.add(applyData);
                    }
                }
            }
        }
        // When no application matches, the leader name and grid are left unset, but the
        // unused-base column is still hidden.
        if(0!=currApplyDatas.size()){
            DynamicObject promotion = currApplyDatas.get(0).getDynamicObject("promotionid");
            DynamicObject dynamicObject = promotion.getDynamicObjectCollection("entryentity").get(0);
            //过程处理人
            Long id = dynamicObject.getDynamicObject("prohandlersys").getLong("id");
            // Sets the base data field by ID and reads it back as an object so the model supplies
            // the handler's name.
            this.getModel().setValue("basedatafield", id);
            //处理人名称
            DynamicObject baseDataField = (DynamicObject) this.getModel().getValue("basedatafield");
            String name = baseDataField.getString("name");
            this.getModel().setValue("leadername", name);
            //赋值具体负责的人员分录,表格形式展示
            //赋值基数
            setApplyentity(currApplyDatas,isBasedOnGrade);
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{hiddenEntryField});
    }


    /**
     * Rebuilds the apply grid from the given applications inside a model init block and then
     * refreshes the grid control. Each row holds the application ID, the staff name, number and
     * organization, the target job, the grade or level name and the result code.
     */
    private void setApplyentity(DynamicObjectCollection applyDatas,boolean isBasedOnGrade){
        String supField = isBasedOnGrade ?"supjobgrade":"supjoblevel";
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Clears existing rows so that a repeated call replaces the list instead of appending to
        // it.
        model.deleteEntryData(APPLY_ENTITY);
        //对当前数据源进行赋值
        model.beginInit();
        //制作表格数据
        TableValueSetter setter = new TableValueSetter(new String[0]);
        // Fields are added in the same order as the values in each addRow array below; only one of
        // the grade and level columns is included.
        setter.addField("applyid");
        setter.addField(ENTITY_STAFF_NAME);
        setter.addField(ENTITY_STAFF_NUMBER);
        setter.addField(ENTITY_STAFF_EMP);
        setter.addField(ENTITY_SUPJOB_NAME);
        setter.addField(isBasedOnGrade ?ENTITY_SUPJOB_GRADE_NAME:ENTITY_SUPJOB_LEVEL_NAME);
        setter.addField(ENTITY_ASSESS_RESULT);
        EntryGrid grid = getView().getControl(APPLY_ENTITY);
        for (int i = 0; i < applyDatas.size(); i++) {
            DynamicObject applyData = applyDatas.get(i);
            DynamicObject adminOrgHis = applyData.getDynamicObject("adminorghis");
            DynamicObject promoEntry = applyData.getDynamicObject("promoentry");
            // Nested empty checks put null in a cell when the organization, promotion entry,
            // target job or grade or level is missing, instead of failing.
            setter.addRow(new Object[]{
                    applyData.getLong("id"),
                    applyData.getDynamicObject("person").getString("name"),
                    applyData.getDynamicObject("person").getString("number"),
                    HRObjectUtils.isEmpty(adminOrgHis)?null:adminOrgHis.getString("name"),
                    HRObjectUtils.isEmpty(promoEntry)?null:HRObjectUtils.isEmpty(promoEntry.getDynamicObject("supjob"))?null:promoEntry.getDynamicObject("supjob").getString("name"),
                    HRObjectUtils.isEmpty(promoEntry)?null:HRObjectUtils.isEmpty(promoEntry.getDynamicObject(supField))?null:promoEntry.getDynamicObject(supField).getString("name"),
                    applyData.getString("assessresult")
            });
            // Sets the same result color as entryGridBindData, applied by row index before the
            // rows are created.
            String color = COLOR_MAP.get(applyData.getString("assessresult"));
            List<CellStyle> csList = new ArrayList<>(10);
            CellStyle cs = new CellStyle();
            cs.setForeColor(color);
            cs.setFieldKey(ENTITY_ASSESS_RESULT);
            cs.setRow(i);
            csList.add(cs);
            grid.setCellStyle(csList);
        }
        // Creates all rows from the setter in one batch while the model is in init mode.
        model.batchCreateNewEntryRow(APPLY_ENTITY, setter);
        model.endInit();
        // Refreshes the grid control so the rows built during init appear.
        this.getView().updateView(APPLY_ENTITY);
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        super.preOpenForm(preOpenFormEventArgs);
        FormShowParameter formShowParameter = (FormShowParameter) preOpenFormEventArgs.getSource();
        Object applyId = formShowParameter.getCustomParam("empApplyId");
        String templateNumber = (String) formShowParameter.getCustomParam("templateNumber");
        // 如果单据id不存在或者模板id不存在，给提示，并且取消打开
        if (HRObjectUtils.isEmpty(applyId) || HRStringUtils.isEmpty(templateNumber)) {
            // The message tells the user that the bill state has changed and the link is no longer
            // valid.
            preOpenFormEventArgs.setCancelMessage(ResManager.loadKDString("当前单据状态已变更，访问链接已失效。", "ResultNoticeEdit_0", "tdc-tjga-formplugin"));
            preOpenFormEventArgs.setCancel(true);
        }
    }

    /**
     * 分录超链接点击
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only clicks on the staff name column open a bill; other hyperlink columns are ignored.
        String fieldName = evt.getFieldName();
        if (ENTITY_STAFF_NAME.equals(fieldName)) {
           this.showApplyBill();
        }
    }


    /**
     * 打开申请单
     */
    private void showApplyBill() {
        // Uses the grid's current row, which the platform sets to the clicked row, to find the
        // application ID stored in the hidden applyid field.
        int rowIndex = getModel().getEntryCurrentRowIndex(APPLY_ENTITY);
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(APPLY_ENTITY, rowIndex);
        Object pkId = entryRowEntity.get("applyid");
        BillShowParameter parameter = new BillShowParameter();
        // The page ID is derived from the form, the bill ID and the parent view's root page. When
        // it is non-empty it is used, so opening the same bill again can reuse its tab; otherwise
        // the platform assigns a page ID.
        String pageId = TjgaObjectUtils.getUniquePageId("tjga_nopermapproval", pkId, getView().getParentView().getFormShowParameter().getRootPageId());
        if (HRStringUtils.isNotEmpty(pageId)) {
            parameter.setPageId(pageId);
        }
        parameter.setPkId(pkId);
        parameter.setFormId("tjga_nopermapproval");
        parameter.setStatus(OperationStatus.VIEW);
        // The caption substitutes the row's staff name into {0}.
        parameter.setCaption(ResManager.loadKDString("职级申报-{0}", "ResultNoticeEdit_1", "tdc-tjga-formplugin",entryRowEntity.getString(ENTITY_STAFF_NAME)));
        // Opens the application read-only in a new main tab.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }
}
