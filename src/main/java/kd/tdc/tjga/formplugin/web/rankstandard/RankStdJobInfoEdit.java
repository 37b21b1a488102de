/*
 * Fills a job-info form from its show parameters once new data is created. The "currbasedon"
 * parameter decides whether the level or the grade fields receive the scheme id and range text and
 * which of them are visible.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.EventObject;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.enums.BasedOnEnum;

public class RankStdJobInfoEdit extends HRDataBaseEdit {


    private static final Log LOGGER = LogFactory.getLog(RankStdJobInfoEdit.class);

    
    @Override
    public void afterCreateNewData(EventObject event) {    	
    	showJobInfo();
    }
    
    private void showJobInfo() {
    	Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();	
    	//职类
    	Object jobidobj = customParams.get("jobid");
    	if(null != jobidobj) {
    		// Both ids are parsed through String.valueOf and Long.parseLong; absent ids leave the
    		// fields untouched.
    		this.getModel().setValue("job", Long.parseLong(String.valueOf(jobidobj)));
    	}
    	//职类子职务
		Object jobscmidobj = customParams.get("jobscmid");
		if(null != jobscmidobj) {
			this.getModel().setValue("jobscm", Long.parseLong(String.valueOf(jobscmidobj)));
		}
		//确定等级范围
		Object levelgraderangetxtobj = customParams.get("levelgraderangetxt");
		//基于什么进行设置
		Object currbasedonobj = customParams.get("currbasedon");
		// String.valueOf turns a missing parameter into "null", which is not the LEVEL code, so it
		// falls into the grade branch.
		String currbasedon = String.valueOf(currbasedonobj);
		// The single "levelgraderangetxt" parameter feeds "levelrangetxt" here and "graderangetxt"
		// in the other branch. The two scheme and range field pairs are shown and hidden opposite
		// each other.
		if(BasedOnEnum.LEVEL.getCode().equals(currbasedon)) {
			Object joblevelscmvidobj = customParams.get("joblevelscmvid");
			if(null != joblevelscmvidobj) {
				this.getModel().setValue("joblevelscmv", Long.parseLong(String.valueOf(joblevelscmvidobj)));
			}
			if(null != levelgraderangetxtobj) {
				this.getModel().setValue("levelrangetxt", String.valueOf(levelgraderangetxtobj));
			}
			this.getView().setVisible(Boolean.FALSE, "jobgradescmv","graderangetxt");
			this.getView().setVisible(Boolean.TRUE, "joblevelscmv","levelrangetxt");
		}else {
			Object jobgradescmvidobj = customParams.get("jobgradescmvid");
			if(null != jobgradescmvidobj) {
				this.getModel().setValue("jobgradescmv", Long.parseLong(String.valueOf(jobgradescmvidobj)));
			}
			if(null != levelgraderangetxtobj) {
				this.getModel().setValue("graderangetxt", String.valueOf(levelgraderangetxtobj));
			}
			this.getView().setVisible(Boolean.TRUE, "jobgradescmv","graderangetxt");
			this.getView().setVisible(Boolean.FALSE, "joblevelscmv","levelrangetxt");
		}
		//确定分类
		Object jobseqfclasstxtobj = customParams.get("jobseqfclasstxt");
		if(null != jobseqfclasstxtobj) {
			// Written only when the parameter is present.
			this.getModel().setValue("jobseqfclasstxt", String.valueOf(jobseqfclasstxtobj));
		}

    }
    
}
