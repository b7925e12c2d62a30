package kd.imc.rim.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Invoice-cloud settings per taxpayer, one row per tax number in entity bdm_invoice_cloud_config.
 */
public class InvoiceConfigUtils {

    /** client_id of bdm_invoice_cloud_config (taxno, client_id) for the tax number, or null. */
    public static String getClientIdConfigByTaxNo(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        DynamicObject config = QueryServiceHelper.queryOne("bdm_invoice_cloud_config", "client_id",
                new QFilter("taxno", "=", taxNo).toArray());
        return config == null ? null : config.getString("client_id");
    }
}
