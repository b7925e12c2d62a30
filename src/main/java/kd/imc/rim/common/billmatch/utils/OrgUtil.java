/*
 * Looks up organization and supplier records through the platform's query service.
 * getOrgIdsByTaxNo maps a tax number to the organization IDs of the matching enterprise base-info
 * rows. getSupplier finds an enabled supplier by exact name within the base-data scope of the
 * current request's organization. Both are stateless static helpers.
 */
package kd.imc.rim.common.billmatch.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

public class OrgUtil {

    private static Log LOGGER = LogFactory.getLog(OrgUtil.class);

    private static final String BDM_ENTERPRISE_BASEINFO = "bdm_enterprise_baseinfo";

    /**
     * 根据税号获取组织ID
     *
     * @param taxNo 税号
     * @return 组织ID列表
     */
    public static List<Long> getOrgIdsByTaxNo(String taxNo) {
        // A blank tax number returns an empty list without querying.
        if (StringUtils.isBlank(taxNo)) {
            return new ArrayList<>();
        }
        QFilter qFilter = new QFilter("number", "=", taxNo);
        DynamicObjectCollection collection = QueryServiceHelper.query(BDM_ENTERPRISE_BASEINFO, "org.id as orgId", qFilter.toArray());
        if (CollectionUtils.isEmpty(collection)) {
            return new ArrayList<>();
        }
        // One ID is returned per matching row, so duplicates are kept when several rows share an
        // organization.
        return collection.stream().map(dy -> dy.getLong("orgId")).collect(Collectors.toList());
    }

    /**
     * 根据销方名称获取供应商
     * @param salerName 销方名称
     * @return DynamicObject
     */
    public static DynamicObject getSupplier(String salerName) {
        // An org id of zero or less from the request context falls back to the root organization.
        long orgId = RequestContext.get().getOrgId();
        if (orgId <= 0) {
            orgId = OrgUnitServiceHelper.getRootOrgId();
        }
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        //按当前组织可用范围及启用状态查询供应商
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_supplier","id,name,number", new QFilter[]{baseDataFilter,enableFilter});
        // Name matching is exact and case-sensitive, done in memory over all enabled suppliers in
        // scope, and salerName must be non-null because equals is called on it. The first match in
        // query order wins, and null means no match.
        List<DynamicObject> collect = collection.stream().filter(dy -> salerName.equals(dy.getString("name"))).collect(Collectors.toList());
        DynamicObject supplier = collect.isEmpty() ? null : collect.get(0);
        if (supplier != null) {
            LOGGER.info("当前组织id：{}，由销方名称：{}查询到的供应商ID：{}，名称：{}", orgId, salerName, supplier.getLong("id"), supplier.get("name"));
        }
        return supplier;
    }
}
