// Stand-in host machinery: the conversion (BOTP). It creates a target bill from each source bill, copying the
// same-named header fields and setting sourcebillid/sourcebilltype, fires the named plugin's afterFieldMapping
// and afterConvert, and stores the targets.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public final class Convert {
    private Convert() {
    }

    public static List<DynamicObject> run(String pluginClass, String source, String ids, String target) {
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        for (String id : ids.split(",")) {
            DynamicObject src = Store.load(source, Long.parseLong(id.trim()));
            if (src == null) {
                continue;
            }
            DynamicObject tgt = new DynamicObject(target);
            for (Map.Entry<String, Object> e : src.values().entrySet()) {
                if (!"id".equals(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)) {
                    tgt.set(e.getKey(), e.getValue());
                }
            }
            tgt.set("sourcebillid", src.getPkValue());
            tgt.set("sourcebilltype", source);
            targets.add(tgt);
            set.add(target, new ExtendedDataEntity(tgt));
        }
        try {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            plugin.setMainTypes(new MainEntityType(source), new MainEntityType(target));
            // Only afterFieldMapping and then afterConvert are fired here. The platform's
            // conversion also raises its other plugin events, such as afterCreateTarget and
            // afterCreateLink, and this stub never calls those.
            plugin.afterFieldMapping(new AfterFieldMappingEventArgs(set));
            plugin.afterConvert(new AfterConvertEventArgs(set));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plugin " + pluginClass, e);
        }
        List<Object> saved = new ArrayList<>();
        for (DynamicObject t : targets) {
            Store.save(t);
            saved.add(t.getPkValue());
        }
        Host.log("convert " + source + " -> " + target + " " + saved);
        return targets;
    }
}
