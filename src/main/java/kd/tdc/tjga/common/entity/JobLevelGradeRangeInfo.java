/*
 * Groups a position's job system, sequence, family and class records with the ids of its level and
 * grade schemes and the level and grade records in its range. It is a plain mutable bean: setters
 * store references as given, lists included, and nothing is filled in automatically.
 */
package kd.tdc.tjga.common.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 职位的职级/职等范围：职位体系、序列、族、类，职级/职等方案与范围
 */
public class JobLevelGradeRangeInfo {

    private DynamicObject jobscm;

    private DynamicObject jobseq;

    private DynamicObject jobfamily;

    private DynamicObject jobclass;

    /**
     * Scheme ids are nullable Long values, kept apart from the DynamicObject records above.
     */
    private Long joblevelScmid;

    private Long jobgradeScmid;

    private List<DynamicObject> joblevelRanges;

    private List<DynamicObject> jobgradeRanges;

    public DynamicObject getJobscm() {
        return jobscm;
    }

    public void setJobscm(DynamicObject jobscm) {
        this.jobscm = jobscm;
    }

    public DynamicObject getJobseq() {
        return jobseq;
    }

    public void setJobseq(DynamicObject jobseq) {
        this.jobseq = jobseq;
    }

    public DynamicObject getJobfamily() {
        return jobfamily;
    }

    public void setJobfamily(DynamicObject jobfamily) {
        this.jobfamily = jobfamily;
    }

    public DynamicObject getJobclass() {
        return jobclass;
    }

    public void setJobclass(DynamicObject jobclass) {
        this.jobclass = jobclass;
    }

    public Long getJoblevelScmid() {
        return joblevelScmid;
    }

    public void setJoblevelScmid(Long joblevelScmid) {
        this.joblevelScmid = joblevelScmid;
    }

    public Long getJobgradeScmid() {
        return jobgradeScmid;
    }

    public void setJobgradeScmid(Long jobgradeScmid) {
        this.jobgradeScmid = jobgradeScmid;
    }

    /**
     * 职级范围，按职级顺序
     */
    public List<DynamicObject> getJoblevelRanges() {
        // Returns the stored list itself, so changes made through it are seen by every holder of
        // this object.
        return joblevelRanges;
    }

    /**
     * Stores the caller's list without copying, so later changes by the caller show through
     * getJoblevelRanges.
     */
    public void setJoblevelRanges(List<DynamicObject> joblevelRanges) {
        this.joblevelRanges = joblevelRanges;
    }

    /**
     * 职等范围，按职等顺序
     */
    public List<DynamicObject> getJobgradeRanges() {
        return jobgradeRanges;
    }

    /**
     * Same sharing as setJoblevelRanges: the list reference is kept, not copied.
     */
    public void setJobgradeRanges(List<DynamicObject> jobgradeRanges) {
        this.jobgradeRanges = jobgradeRanges;
    }
}
