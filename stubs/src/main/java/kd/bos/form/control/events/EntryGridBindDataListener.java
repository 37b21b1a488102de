// Stand-in for the platform interface kd.bos.form.control.events.EntryGridBindDataListener: told when an entry grid
// binds its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent event) {
    }
}
