// Stand-in for the host platform: listens for a toolbar item click.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
