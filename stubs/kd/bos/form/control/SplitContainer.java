// Stand-in for the host platform: a split container; hiding a panel is logged.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        log("hidepanel " + direction + " " + hide + ": " + key);
    }
}
