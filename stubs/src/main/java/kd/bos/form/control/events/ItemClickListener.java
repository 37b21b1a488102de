// Stand-in for the platform interface kd.bos.form.control.events.ItemClickListener: told when a toolbar or menu item is clicked.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
