// Stand-in for the host platform: org structure services over bos_org rows (iscompany, parent, orgfunctions as a
// comma list of function codes).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {
    /** Whether the org has the org function (a code of its orgfunctions). */
    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        DynamicObject org = Store.load("bos_org", orgId);
        String functions = org == null ? null : org.getString("orgfunctions");
        return functions != null && Arrays.asList(functions.split(",")).contains(orgFunction);
    }

    /** The company of an org: the org itself or the nearest parent that is a company (id, number, name); empty if none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.load("bos_org", orgId);
        while (org != null && !org.getBoolean("iscompany")) {
            org = org.get("parent") == null ? null : Store.load("bos_org", org.getLong("parent"));
        }
        if (org != null) {
            company.put("id", org.getPkValue());
            company.put("number", org.getString("number"));
            company.put("name", org.getString("name"));
        }
        return company;
    }

    /**
     * The orgs below the org (by parent, at any depth) that have the org function, as a list the caller may add to.
     * The stand-in keeps one org structure, so the view type is not told apart.
     */
    public static List<Long> getFromOrgs(String viewType, long orgId, String orgFunction) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.find("bos_org")) {
            for (DynamicObject up = org; up != null && up.getLong("parent") != 0L; ) {
                if (up.getLong("parent") == orgId) {
                    if (checkOrgFunction(org.getLong("id"), orgFunction)) {
                        ids.add(org.getLong("id"));
                    }
                    break;
                }
                up = Store.load("bos_org", up.getLong("parent"));
            }
        }
        return ids;
    }
}
