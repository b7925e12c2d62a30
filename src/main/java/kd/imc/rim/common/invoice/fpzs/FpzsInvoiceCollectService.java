package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.file.FileConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * The invoice assistant's reads and changes of single invoices, for the business systems that
 * reach it through the open API. Maps are keyed by field name.
 */
public class FpzsInvoiceCollectService {

    private static final String FILE_ENTITY = "rim_invoice_file";
    private static final String MODIFY_ENTITY = "rim_invoice_modify_his";
    private static final String FILE_FIELDS = "serial_no,original_type,pdf_url,ofd_url,xml_url,image_url,snapshot_url,"
            + "download_url,pixel,region,rotation_angle";

    /** The invoice with the serial number as {main, file, detail} maps; empty when there is none. */
    public Map<String, Map<String, Object>> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
        Map<String, Map<String, Object>> result = new HashMap<>(4);
        if (StringUtils.isBlank(serialNo)) {
            return result;
        }
        List<Map<String, DynamicObject>> invoices =
                VerifyUtil.queryInvoiceDynamicObjectBySerialNos(Collections.singletonList(serialNo), false);
        if (!invoices.isEmpty()) {
            invoices.get(0).forEach((key, value) -> result.put(key, DynamicObjectUtil.dynamicObjectToMap(value)));
        }
        return result;
    }

    /** Whether the attachment with this number is linked to a bill. */
    public Boolean exsitAttachExpenseRelation(String serialNo) {
        if (StringUtils.isBlank(serialNo)) {
            return Boolean.FALSE;
        }
        List<String> attachIds = new ArrayList<>();
        QueryServiceHelper.query("rim_attach", "id", new QFilter("attach_no", "=", serialNo).toArray())
                .forEach(attach -> attachIds.add(attach.getString("id")));
        if (attachIds.isEmpty()) {
            return Boolean.FALSE;
        }
        return QueryServiceHelper.exists("rim_attach_relation",
                new QFilter("attach_id", "in", attachIds).and("expense_id", "is not null", null).toArray());
    }

    /** The rim_invoice record with the serial number, all fields; null when there is none. */
    public Map<String, Object> loadMainInvoice(String serialNo) {
        if (StringUtils.isBlank(serialNo)) {
            return null;
        }
        return loadOne("rim_invoice", new QFilter("serial_no", "=", serialNo));
    }

    /** The rim_invoice record of the type with this code and number; null when there is none. */
    public Map<String, Object> queryMainInvoice(Long invoiceType, String invoiceCode, String invoiceNo) {
        if (StringUtils.isBlank(invoiceNo)) {
            return null;
        }
        QFilter filter = new QFilter("invoice_no", "=", invoiceNo);
        if (invoiceType != null) {
            filter.and("invoice_type", "=", invoiceType);
        }
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoice_code", "=", invoiceCode);
        }
        return loadOne("rim_invoice", filter);
    }

    /** The air itinerary with the serial number, with its flights under items; null when there is none. */
    public Map<String, Object> queryAirInvoice(String serialNo) {
        return loadDetail(InputInvoiceTypeEnum.AIR_INVOICE.getCode(), serialNo);
    }

    /** The electronic air itinerary with the serial number, with its flights under items; null when there is none. */
    public Map<String, Object> queryAirEleInvoice(String serialNo) {
        return loadDetail(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode(), serialNo);
    }

    /**
     * Keeps the history of a change of an invoice: the values before and after and the keys whose
     * value changed, with the user and the time.
     */
    public void insertModifyHisInfo(JSONObject beforeInvoiceInfo, JSONObject afterInvoiceInfo, String finalSerialNo) {
        JSONObject before = beforeInvoiceInfo == null ? new JSONObject() : beforeInvoiceInfo;
        JSONObject after = afterInvoiceInfo == null ? new JSONObject() : afterInvoiceInfo;
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            if (!Objects.equals(String.valueOf(entry.getValue()), String.valueOf(before.get(entry.getKey())))) {
                changed.add(entry.getKey());
            }
        }
        DynamicObject his = BusinessDataServiceHelper.newDynamicObject(MODIFY_ENTITY);
        his.set("serial_no", finalSerialNo);
        his.set("before_info", before.toJSONString());
        his.set("after_info", after.toJSONString());
        his.set("modify_fields", String.join(",", changed));
        his.set("modifier", RequestContext.get().getUserId());
        his.set("modify_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {his});
    }

    /**
     * Renders the first page of the invoice's PDF (invoice JSON: pdfUrl, else the file of its
     * serialNo) as its image and links it to the invoice's file: {serialNo, imageUrl, snapshotUrl};
     * the image URLs are "" when there is no PDF that can be rendered.
     */
    public JSONObject createImage(String invoice) {
        JSONObject json = StringUtils.isBlank(invoice) ? new JSONObject() : JSON.parseObject(invoice);
        String serialNo = json.getString("serialNo");
        DynamicObject file = StringUtils.isBlank(serialNo) ? null
                : BusinessDataServiceHelper.loadSingle(FILE_ENTITY, FILE_FIELDS,
                        new QFilter("serial_no", "=", serialNo).toArray());
        String pdfUrl = json.getString("pdfUrl");
        if (StringUtils.isBlank(pdfUrl) && file != null) {
            pdfUrl = file.getString("pdf_url");
        }
        String imageUrl = "";
        byte[] pdf = FileUtils.getAttachmentByte(pdfUrl);
        if (pdf != null) {
            try {
                imageUrl = new FileConvertService().pdf2imageByte(pdf,
                        FileUploadUtils.getInvoiceDir("snap") + UUID.randomUUIDZero() + ".jpg");
            } catch (Exception e) {
                imageUrl = "";
            }
        }
        if (StringUtils.isNotEmpty(imageUrl) && file != null) {
            file.set("image_url", imageUrl);
            file.set("snapshot_url", imageUrl);
            SaveServiceHelper.save(new DynamicObject[] {file});
        }
        JSONObject result = new JSONObject();
        result.put("serialNo", serialNo);
        result.put("imageUrl", imageUrl);
        result.put("snapshotUrl", imageUrl);
        return result;
    }

    /** The files of the invoice: {serialNo, originalType, pdfUrl, ofdUrl, xmlUrl, imageUrl, snapshotUrl, ...}; null when none. */
    public JSONObject getFileBySerial(String serialNo) {
        if (StringUtils.isBlank(serialNo)) {
            return null;
        }
        DynamicObject file = QueryServiceHelper.queryOne(FILE_ENTITY, FILE_FIELDS,
                new QFilter("serial_no", "=", serialNo).toArray());
        if (file == null) {
            return null;
        }
        JSONObject result = new JSONObject(new LinkedHashMap<>());
        for (String field : FILE_FIELDS.split(",")) {
            result.put(StringUtils.toCamelCase(field), file.get(field));
        }
        return result;
    }

    private static Map<String, Object> loadOne(String entity, QFilter filter) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, MetadataUtil.getFields(entity), filter.toArray());
        return rows.length == 0 ? null : DynamicObjectUtil.dynamicObjectToMap(rows[0]);
    }

    private static Map<String, Object> loadDetail(Long type, String serialNo) {
        if (StringUtils.isBlank(serialNo)) {
            return null;
        }
        return loadOne(InputInvoiceTypeEnum.getEntity(type), new QFilter("serial_no", "=", serialNo));
    }

}
