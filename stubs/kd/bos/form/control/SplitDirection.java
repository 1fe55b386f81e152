// Stand-in for the host platform: the panels of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    up, down, left, right
}
