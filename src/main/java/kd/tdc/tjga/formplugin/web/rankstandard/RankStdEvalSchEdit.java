/*
 * Drives an evaluation-scheme sub-form that sits two view levels below a rank-standard form. When
 * created, it fills its fields from the show parameters. It then copies edits of the review form,
 * sum-score flag and judgment way into the matching "rankstdrentry" row of the grandparent. A row
 * matches when its "joblevelv" or "jobgradev" id equals this form's "currlevel" or "currgrade" id;
 * the grandparent's "basedon" value picks which pair is used. The "reviewformv" field is switched
 * to the record's "boid" before F7 selection and back to "sourcevid" afterwards.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.IsSumScoreEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormIsScoreEnum;

public class RankStdEvalSchEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, EntryGridBindDataListener {


    private static final Log LOGGER = LogFactory.getLog(RankStdEvalSchEdit.class);

    //注册监听事件
    @Override
	public void registerListener(EventObject e){
    	
    	// Hooking both F7 events on "reviewformv" is what makes beforeF7Select and afterF7Select
    	// below run for that field.
    	super.registerListener(e);
    	//评估表单
    	BasedataEdit reviewformvEdit = this.getView().getControl("reviewformv");
    	reviewformvEdit.addBeforeF7SelectListener(this);
    	reviewformvEdit.addAfterF7SelectListener(this);    	
    }
	
    @Override
    public void afterCreateNewData(EventObject event) {    	
    	buildContent();
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
    	// Every property change, whatever its name, first swaps a current-version review form back
    	// to its "sourcevid" before the change is pushed to the grandparent entry.
    	String name = args.getProperty().getName();
		//评估表单
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject reviewformv = dataEntity.getDynamicObject("reviewformv");
		if(null != reviewformv) {
			if(HRStringUtils.equals(reviewformv.getString("iscurrentversion"),"true")) {
				this.getModel().setValue("reviewformv", reviewformv.getLong("sourcevid"));
			}
		}
		updateRankStdReviewFormvEntry(name);
    }
    
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Only "reviewformv" is handled, and nothing happens while it is empty.
		String propertyName = beforeF7SelectEvent.getProperty().getName();
		if("reviewformv".equals(propertyName)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObject reviewformv = dataEntity.getDynamicObject("reviewformv");
			if(null == reviewformv) {
				return;
			}
			//选择前切换到业务对象的当前版本
			if(!HRStringUtils.equals(reviewformv.getString("iscurrentversion"),"true")) {
				// A record whose "iscurrentversion" is not "true" is replaced by its "boid" record
				// before the selection list opens.
				this.getModel().setValue("reviewformv", reviewformv.getLong("boid"));
			}
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
		// The field is identified here by the source control's key, whereas beforeF7Select uses
		// the property name.
		Control source=(Control) afterF7SelectEvent.getSource();
		String key = source.getKey();
		if("reviewformv".equals(key)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObject reviewformv = dataEntity.getDynamicObject("reviewformv");
			if(null == reviewformv) {
				return;
			}
			//选择后切换回来源版本
			if(HRStringUtils.equals(reviewformv.getString("iscurrentversion"),"true")) {
				// Undoes the switch made in beforeF7Select: a current-version record picked in the
				// list is replaced by its "sourcevid" record.
				this.getModel().setValue("reviewformv", reviewformv.getLong("sourcevid"));
			}
		}
	}
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
    }
    
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// The operation source is cast to AbstractOperate to read its key, and only "previewscm"
		// triggers further work.
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String opKey = operate.getOperateKey();
		if("previewscm".equals(opKey)) {
			previewEvalScm();
		}
	}
	

	
    
	//定制化
    private void buildContent() {
    	// Hidden first, so every early return below leaves the sum-score field hidden.
    	this.getView().setVisible(Boolean.FALSE, "issumscore");
    	IFormView capentryParentView = this.getView().getParentView();
    	// Both the parent view and the grandparent rank-standard view must exist, otherwise no
    	// field is filled.
    	if(null == capentryParentView) {
    		return;
    	}
    	IFormView rankStdView = capentryParentView.getParentView();
    	if(null == rankStdView) {
    		return;
    	}
    	Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();	
    	if(null != customParams.get("reviewformvid")) {
        	// The id goes through String.valueOf and then Long.parseLong, so a Long or a numeric
        	// string both work; other text throws NumberFormatException.
        	this.getModel().setValue("reviewformv", Long.parseLong(String.valueOf(customParams.get("reviewformvid"))));
        	//将评估表单也处理下
        	OperationStatus status = this.getView().getFormShowParameter().getStatus();
        	if(!OperationStatus.VIEW.equals(status)) {
        		// Outside VIEW status the field is set twice, first to the record's "boid" and
        		// then to "sourcevid". The data entity is read again after each setValue, so the
        		// second read sees the record the first call stored.
        		DynamicObject dataEntity = this.getModel().getDataEntity();
        		DynamicObject reviewformv = dataEntity.getDynamicObject("reviewformv");
        		this.getModel().setValue("reviewformv", reviewformv.getLong("boid"));
        		DynamicObject reviewformv2 = dataEntity.getDynamicObject("reviewformv");
        		this.getModel().setValue("reviewformv", reviewformv2.getLong("sourcevid"));
        	}
    	}
    	if(null != customParams.get("jobLevelGradeId")) {
    		String currbasedon = rankStdView.getModel().getDataEntity().getString("basedon");
        	// Only the LEVEL code sends the id to "currlevel". Any other "basedon" value,
        	// including null, sends it to "currgrade".
        	if(BasedOnEnum.LEVEL.getCode().equals(currbasedon)) {
        		this.getModel().setValue("currlevel", Long.parseLong(String.valueOf(customParams.get("jobLevelGradeId"))));
        	}else {
        		this.getModel().setValue("currgrade", Long.parseLong(String.valueOf(customParams.get("jobLevelGradeId"))));
        	}
    	}
    	// Set on every call, so a missing "issumscore" parameter stores null.
    	this.getModel().setValue("issumscore", customParams.get("issumscore"));
    	if(null != customParams.get("judgeevalway")) {
    		this.getModel().setValue("judgeevalway", customParams.get("judgeevalway"));
    	}
    	
    	
    	//评估表单
    	DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject reviewformv = dataEntity.getDynamicObject("reviewformv");
		// The sum-score field is shown only when a review form is set and its "isscore" differs
		// from NO_SCORE.
		if(null != reviewformv) {
			String isscore = reviewformv.getString("isscore");
			if(ReviewFormIsScoreEnum.NO_SCORE.getValue().equals(isscore)) {
				this.getView().setVisible(Boolean.FALSE, "issumscore");
			}else {
				this.getView().setVisible(Boolean.TRUE, "issumscore");
			}
		}else {
			this.getView().setVisible(Boolean.FALSE, "issumscore");
		}
    	    	
    }
    
    private void previewEvalScm() {
    	// The whole preview is skipped when there is no parent view.
    	IFormView capentryParentView = this.getView().getParentView();
    	if(null != capentryParentView) {
    		IFormView rankStdView = capentryParentView.getParentView();
        	if(null == rankStdView) {
        		return;
        	}
        	String currbasedon = rankStdView.getModel().getDataEntity().getString("basedon");
        	DynamicObject currlevelgrade = null;
        	DynamicObject dataEntity = this.getModel().getDataEntity();
        	if(BasedOnEnum.LEVEL.getCode().equals(currbasedon)) {
        		currlevelgrade = dataEntity.getDynamicObject("currlevel");
        	}else {
        		currlevelgrade = dataEntity.getDynamicObject("currgrade");
        	}
        	// Without a current level or grade there is no row to select, so nothing is previewed.
        	if(null == currlevelgrade) {
        		return;
        	}
        	
        	DynamicObject reviewformv = dataEntity.getDynamicObject("reviewformv");
        	// A missing review form only resets the sum-score flag to empty; the preview still
        	// runs.
        	if(null == reviewformv) {
        		this.getModel().setValue("issumscore", IsSumScoreEnum.SUM_SCORE_EMPTY.getValue());
        	}
        	
        	Long currlevelgradeid = currlevelgrade.getLong("id");
        	// This is the same grandparent view as rankStdView.
        	IFormView rankStdParentView = capentryParentView.getParentView();
        	EntryGrid entryGrid = rankStdParentView.getControl("rankstdrentry");
        	DynamicObject rankStdParentDataEntity = rankStdParentView.getModel().getDataEntity(true);
        	String currBaseOn = rankStdParentDataEntity.getString("basedon");
        	DynamicObjectCollection rankstdrentry = rankStdParentDataEntity.getDynamicObjectCollection("rankstdrentry");
        	// Defaults to 0, so when no row matches, the first row is selected. Example: row ids
        	// 11, 22, 33 with current id 22 give index 1.
        	int selectIndex = 0;
        	for(int i = 0; i<rankstdrentry.size() ; i++) {
        		DynamicObject row = rankstdrentry.get(i);
        		DynamicObject joblevelgradev = null;
        		if(BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
        			joblevelgradev = row.getDynamicObject("joblevelv");
        		}else {
        			joblevelgradev = row.getDynamicObject("jobgradev");
        		}
        		if(null == joblevelgradev) {
        			continue;
        		}
        		Long joblevelgradeid = joblevelgradev.getLong("id");
        		// nullSafeEquals compares the boxed ids by value, so equal Long objects match even
        		// when they are not the same instance.
        		if(ObjectUtils.nullSafeEquals(currlevelgradeid, joblevelgradeid)) {
        			selectIndex = i;
        			break;
        		}
        	}
        	// The row is selected before the grandparent's own "previewscm" runs. The
        	// grandparent's actions are then sent through this view.
        	entryGrid.selectRows(selectIndex);
        	rankStdParentView.invokeOperation("previewscm");
        	this.getView().sendFormAction(rankStdParentView);
    	}
    	
    }
    
    
    //将评估表单更新到入口表中
    private void updateRankStdReviewFormvEntry(String name) {
    	// Only these three fields are mirrored; other property names change nothing.
    	if("reviewformv".equals(name) 
    			|| "issumscore".equals(name)
    			|| "judgeevalway".equals(name)
    			) {
        	//父组件是配置的入口
        	IFormView tabView = this.getView().getParentView();
        	if(null == tabView) {
        		return;
        	}
        	//父视图父组件是职级体系标准,需要刷新下入口表
        	IFormView rankStdView = tabView.getParentView();
        	if(null == rankStdView) {
        		return;
        	}
        	DynamicObject dataEntity = this.getModel().getDataEntity();
        	// Only a grandparent of entity "tjga_rankstandardinfo" is updated.
        	if(!"tjga_rankstandardinfo".equals(rankStdView.getEntityId())) {
        		return;
        	}
        	String currbasedon = rankStdView.getModel().getDataEntity().getString("basedon");
        	DynamicObject currlevelgrade = null;
        	if(BasedOnEnum.LEVEL.getCode().equals(currbasedon)) {
        		currlevelgrade = dataEntity.getDynamicObject("currlevel");
        	}else {
        		currlevelgrade = dataEntity.getDynamicObject("currgrade");
        	}
        	if(null == currlevelgrade) {
        		return;
        	}
        	Long currlevelgradeid = currlevelgrade.getLong("id");
        	
        	DynamicObject rankstddataentity = rankStdView.getModel().getDataEntity(true);
        	DynamicObjectCollection rankstdrentry = rankstddataentity.getDynamicObjectCollection("rankstdrentry");
        	// The loop does not stop at the first match, so every row with the same level or grade
        	// id is updated.
        	for(int i = 0 ; i< rankstdrentry.size(); i++) {
        		DynamicObject entryrow = rankstdrentry.get(i);
        		DynamicObject joblevelgradev = null;
        		if(BasedOnEnum.LEVEL.getCode().equals(currbasedon)) {
        			joblevelgradev = entryrow.getDynamicObject("joblevelv");
        		}else {
        			joblevelgradev = entryrow.getDynamicObject("jobgradev");
        		}
        		if(null == joblevelgradev) {
        			continue;
        		}
        		Long joblevelgradevid = joblevelgradev.getLong("id");
        		if(!ObjectUtils.nullSafeEquals(joblevelgradevid, currlevelgradeid)) {
        			continue;
        		}
        		if("reviewformv".equals(name)) {
            		DynamicObject reviewformv = dataEntity.getDynamicObject("reviewformv");
            		if(null == reviewformv) {
            			// A cleared review form empties the row's flag and review form, and hides
            			// this form's sum-score field.
            			this.getView().setVisible(Boolean.FALSE, "issumscore");
            			this.getModel().setValue("issumscore",IsSumScoreEnum.SUM_SCORE_EMPTY.getValue());
            			entryrow.set("issumscore",IsSumScoreEnum.SUM_SCORE_EMPTY.getValue());
            			entryrow.set("reviewformv",null);
            		}else {
            			if(null == reviewformv) {
            				return;
            			}
            			entryrow.set("reviewformv",reviewformv);
            			String isscore = reviewformv.getString("isscore");
            			// A NO_SCORE form stores an empty flag and hides the field, which is not
            			// mandatory. Any other form stores SUM_SCORE_YES and shows the field as
            			// mandatory.
            			if(ReviewFormIsScoreEnum.NO_SCORE.getValue().equals(isscore)) {
            				this.getView().setVisible(Boolean.FALSE, "issumscore");
                			entryrow.set("issumscore",IsSumScoreEnum.SUM_SCORE_EMPTY.getValue());
                			this.getModel().setValue("issumscore",IsSumScoreEnum.SUM_SCORE_EMPTY.getValue());
                			ComboEdit comboEdit = this.getControl("issumscore");
                			comboEdit.setMustInput(false);
            				this.getView().updateView("issumscore");
            			}else {
            				entryrow.set("issumscore",IsSumScoreEnum.SUM_SCORE_YES.getValue());
            				this.getModel().setValue("issumscore",IsSumScoreEnum.SUM_SCORE_YES.getValue());
            				this.getView().setVisible(Boolean.TRUE, "issumscore");
            				ComboEdit comboEdit = this.getControl("issumscore");
            				comboEdit.setMustInput(true);
            				this.getView().updateView("issumscore");
            			}
            		}
        		}
            	if("issumscore".equals(name)) {
            		String issumscore = dataEntity.getString("issumscore");
            		// Copied as-is, including null.
            		entryrow.set("issumscore", issumscore);
            	}
            	if("judgeevalway".equals(name)) {
            		String judgeevalway = dataEntity.getString("judgeevalway");
            		// A null judgment way leaves the row's previous value.
            		if(null != judgeevalway) {
            			entryrow.set("judgeevalway", judgeevalway);
            		}
            	}
        	}
        	// The entry cache is refreshed and the entry control redrawn under its type name. Then
        	// the grandparent's actions are sent through this view so the changed rows show.
        	rankStdView.getModel().updateEntryCache(rankstdrentry);
        	rankStdView.updateView(rankstdrentry.getDynamicObjectType().getName());
        	this.getView().sendFormAction(rankStdView);
    	}
    	
    }
    
    
}
