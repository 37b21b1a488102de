// Stand-in for the platform interface kd.bos.form.control.events.RateListener: told when the user rates.
package kd.bos.form.control.events;

public interface RateListener {
    void update(RateEvent event);
}
