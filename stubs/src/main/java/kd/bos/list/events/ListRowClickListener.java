// Stand-in for the platform interface kd.bos.list.events.ListRowClickListener: told when a list row is clicked.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }
}
