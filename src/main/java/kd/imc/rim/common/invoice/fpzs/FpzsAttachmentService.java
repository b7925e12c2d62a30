package kd.imc.rim.common.invoice.fpzs;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * Attachments uploaded through the invoice assistant: the new rim_attach record, its icon and its
 * link to an invoice (rim_attach_relation, relation_type "3", relation_id the serial number).
 */
public class FpzsAttachmentService {

    private FpzsAttachmentService() {
    }

    /**
     * A new, unsaved rim_attach record with a new attach_no, the current user and the page's
     * choices: attach_category (customParam attachCategory), rim_user, expense_id.
     */
    public static DynamicObject newAttachDynamicObj(Map<String, Object> customParam) {
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        attach.set("attach_no", UUID.randomUUID());
        attach.set("create_time", new Date());
        attach.set("user", RequestContext.get().getUserId());
        if (customParam != null) {
            Object category = customParam.get("attachCategory");
            if (category != null && StringUtils.isNotBlank(category.toString())) {
                attach.set("attach_category", Long.valueOf(category.toString().trim()));
            }
            attach.set("rim_user", customParam.get("rimUser"));
            attach.set("expense_id", customParam.get("expenseId"));
        }
        return attach;
    }

    /** The icon of an attachment: the file itself for a PDF (shown by its first page), else "". */
    public static String getAttachIconUrl(String url, String fileFormat) {
        return "pdf".equalsIgnoreCase(fileFormat) ? url : "";
    }

    /** Links the attachment to the invoice, once. */
    public static void saveAttachRelation(String serialNo, String attachId) {
        QFilter[] filters = new QFilter("attach_id", "=", attachId).and("relation_id", "=", serialNo)
                .and("relation_type", "=", "3").toArray();
        if (QueryServiceHelper.exists("rim_attach_relation", filters)) {
            return;
        }
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
        relation.set("attach_id", attachId);
        relation.set("relation_id", serialNo);
        relation.set("relation_type", "3");
        relation.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {relation});
    }
}
