// Stand-in for the platform interface kd.bos.form.field.events.AfterF7SelectListener: told after records were chosen in a base-data field's selection list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
