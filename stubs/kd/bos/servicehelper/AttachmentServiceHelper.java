// Stand-in for the host platform: binds stored files to a bill as bos_attachment rows (fnumber = uid).
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class AttachmentServiceHelper {
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = new DynamicObject("bos_attachment");
            row.set("fnumber", attachment.get("uid"));
            row.set("fbilltype", formId);
            row.set("finterid", pkId);
            row.set("fattachmentpanel", attachKey);
            row.set("fattachmentname", attachment.get("name"));
            row.set("ffileid", attachment.get("url"));
            Store.save(row);
        }
    }
}
