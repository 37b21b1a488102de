// Stand-in for the platform interface kd.bos.form.control.events.TipsListener: told before and after a control shows its tips.
package kd.bos.form.control.events;

public interface TipsListener {
    default void beforeShowTips(BeforeShowTipsEvent evt) {
    }

    default void afterShowTips(AfterShowTipsEvent evt) {
    }
}
