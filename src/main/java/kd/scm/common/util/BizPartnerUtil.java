/*
 * Finds the suppliers that belong to the current user's business partners, together with each
 * supplier's enable flag. It runs two queries: the current user's partner links give the partner
 * ids, and those ids give the suppliers.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴工具
 */
public class BizPartnerUtil {

    /**
     * 当前用户所属商务伙伴的供应商及其启用状态
     *
     * @return 供应商id -> 启用状态(1 启用，0 禁用)
     */
    public static Map<Long, Integer> getSupplierWithEnableStatusByUserOfBizPartner() {
        // Reads the user from the request context, so the result changes with whoever is set as
        // the current user.
        final DynamicObjectCollection partnerUsers = QueryServiceHelper.query("bos_bizpartneruser", "bizpartner",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getUserId())});
        final List<Object> bizPartners = new ArrayList<>(partnerUsers.size());
        for (DynamicObject partnerUser : partnerUsers) {
            bizPartners.add(partnerUser.get("bizpartner"));
        }
        // Only suppliers whose business partner is linked to the current user are returned.
        final DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,enable",
                new QFilter[]{new QFilter("bizpartner", "in", bizPartners)});
        final Map<Long, Integer> supplierMap = new HashMap<>(suppliers.size());
        for (DynamicObject supplier : suppliers) {
            // The enable value is parsed as an integer; a non-numeric value throws
            // NumberFormatException.
            supplierMap.put((Long) supplier.getPkValue(), Integer.valueOf(supplier.getString("enable")));
        }
        return supplierMap;
    }
}
