// Stand-in for the host platform: the view of a list form (standin.FormView carries it out).
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public abstract class ListView implements IListView {
}
