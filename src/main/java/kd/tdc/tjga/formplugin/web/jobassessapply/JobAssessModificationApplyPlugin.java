package kd.tdc.tjga.formplugin.web.jobassessapply;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;

/**
 * description: 员工职级变更申请表
 */
public class JobAssessModificationApplyPlugin extends HRDynamicFormBasePlugin implements JobAssessApplyConstants {
}
