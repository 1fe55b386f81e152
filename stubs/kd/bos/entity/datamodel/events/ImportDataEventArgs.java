// Stand-in for the host platform: after one imported row has filled the bill's model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
