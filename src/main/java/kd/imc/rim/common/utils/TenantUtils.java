package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tenant and taxpayer lookups. A taxpayer is a row of bdm_enterprise_baseinfo: number (tax number),
 * name, org (its organisation), authtype and taxpayertype ("2" for a small-scale taxpayer). The tax
 * organisation of an organisation is the nearest one, itself or up its bos_org parent chain, that
 * has such a row.
 */
public class TenantUtils {

    private static final String ENTERPRISE = "bdm_enterprise_baseinfo";

    private static final String ENTERPRISE_FIELDS = "number,name,org.id as orgId,authtype,taxpayertype";

    private static final String SMALL_SCALE_TAXPAYER = "2";

    /** The tenant of the current request. */
    public static String getTenantNo() {
        return RequestContext.get().getTenantId();
    }

    /** number of the bdm_enterprise_baseinfo row of the org's tax organisation, or null. */
    public static String getTaxNoByOrgId(Long orgId) {
        DynamicObject enterprise = getTaxEnterprise(orgId);
        return enterprise == null ? null : enterprise.getString("number");
    }

    /** The org's tax organisation (bdm_enterprise_baseinfo org, bos_org parent), or 0 when none. */
    public static Long getTaxOrgId(Long orgId) {
        DynamicObject enterprise = getTaxEnterprise(orgId);
        return enterprise == null ? 0L : enterprise.getLong("orgId");
    }

    /**
     * The organisation registered in bdm_enterprise_baseinfo (number, org) under the tax number,
     * preferring the org or its nearest bos_org parent; the org's own tax organisation when the tax
     * number is not registered.
     */
    public static Long getTaxOrgId(Long orgId, String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return getTaxOrgId(orgId);
        }
        DynamicObjectCollection enterprises = QueryServiceHelper.query(ENTERPRISE, ENTERPRISE_FIELDS,
                new QFilter("number", "=", taxNo).toArray(), "id");
        if (enterprises.isEmpty()) {
            return getTaxOrgId(orgId);
        }
        Set<Long> taxOrgIds = new HashSet<>();
        for (DynamicObject enterprise : enterprises) {
            taxOrgIds.add(enterprise.getLong("orgId"));
        }
        for (Long id : getOrgChain(orgId)) {
            if (taxOrgIds.contains(id)) {
                return id;
            }
        }
        return enterprises.get(0).getLong("orgId");
    }

    /** The bdm_enterprise_baseinfo row of the tax number (number, name, orgId, authtype, taxpayertype), or null. */
    public static Map<String, String> getTaxInfo(String taxNo) {
        DynamicObject enterprise = getEnterprise(taxNo);
        if (enterprise == null) {
            return null;
        }
        Map<String, String> taxInfo = new HashMap<>(8);
        taxInfo.put("number", enterprise.getString("number"));
        taxInfo.put("name", enterprise.getString("name"));
        taxInfo.put("orgId", enterprise.getString("orgId"));
        taxInfo.put("authtype", enterprise.getString("authtype"));
        taxInfo.put("taxpayertype", enterprise.getString("taxpayertype"));
        return taxInfo;
    }

    /** name of the bdm_enterprise_baseinfo row of the tax number, or null. */
    public static String getCompanyNameByTaxNo(String taxNo) {
        DynamicObject enterprise = getEnterprise(taxNo);
        return enterprise == null ? null : enterprise.getString("name");
    }

    /** Whether taxpayertype of the bdm_enterprise_baseinfo row of the tax number is "2" (small-scale). */
    public static boolean isSmallScaleTaxpayer(String taxNo) {
        DynamicObject enterprise = getEnterprise(taxNo);
        return enterprise != null && SMALL_SCALE_TAXPAYER.equals(enterprise.getString("taxpayertype"));
    }

    /**
     * The organisations of the tax number (bdm_enterprise_baseinfo number, org) with their bos_org
     * children (parent), down to children registered under another tax number; empty when none.
     */
    public static List<Long> queryChildOrgIdList(String taxNo) {
        List<Long> orgIds = new ArrayList<>();
        if (StringUtils.isBlank(taxNo)) {
            return orgIds;
        }
        for (DynamicObject enterprise : QueryServiceHelper.query(ENTERPRISE, "org.id as orgId",
                new QFilter("number", "=", taxNo).toArray(), "id")) {
            Long orgId = enterprise.getLong("orgId");
            if (orgId > 0 && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        Set<Long> otherTaxOrgIds = new HashSet<>();
        for (DynamicObject enterprise : QueryServiceHelper.query(ENTERPRISE, "org.id as orgId",
                new QFilter("number", "!=", taxNo).toArray())) {
            otherTaxOrgIds.add(enterprise.getLong("orgId"));
        }
        List<Long> parents = new ArrayList<>(orgIds);
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
                    new QFilter("parent.id", "in", parents).toArray())) {
                Long id = org.getLong("id");
                if (!orgIds.contains(id) && !otherTaxOrgIds.contains(id)) {
                    orgIds.add(id);
                    children.add(id);
                }
            }
            parents = children;
        }
        return orgIds;
    }

    private static DynamicObject getEnterprise(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        return QueryServiceHelper.queryOne(ENTERPRISE, ENTERPRISE_FIELDS, new QFilter("number", "=", taxNo).toArray());
    }

    private static DynamicObject getTaxEnterprise(Long orgId) {
        for (Long id : getOrgChain(orgId)) {
            DynamicObject enterprise = QueryServiceHelper.queryOne(ENTERPRISE, ENTERPRISE_FIELDS,
                    new QFilter("org.id", "=", id).toArray());
            if (enterprise != null) {
                return enterprise;
            }
        }
        return null;
    }

    /** The org followed by its bos_org parents, nearest first. */
    private static List<Long> getOrgChain(Long orgId) {
        List<Long> chain = new ArrayList<>();
        Long id = orgId;
        while (id != null && id > 0 && !chain.contains(id)) {
            chain.add(id);
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "parent.id as parentId",
                    new QFilter("id", "=", id).toArray());
            id = org == null ? null : org.getLong("parentId");
        }
        return chain;
    }
}
