// Stand-in for the platform interface kd.bos.form.control.events.RowClickEventListener: told when an entry row is clicked.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
