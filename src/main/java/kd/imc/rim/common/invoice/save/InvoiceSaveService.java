/*
 * Saves one invoice given as JSON into rim_invoice, into the detail entity of its type and, when
 * file links are given, into rim_invoice_file, all inside one transaction. save first resolves the
 * type. It then looks the invoice up by tenant, type, code and number and creates a main row with
 * a serial number when none is found. Next it fills the main row through a fixed sequence of
 * setters, copies the shared columns onto the detail row and writes the detail, main and file rows
 * together. The static tables map each column to the JSON keys it is read from, so both camelCase
 * and snake_case input are accepted. notOverrideOrg and notSetUserRelationIfExist only set control
 * keys in the JSON, which save reads later.
 */
package kd.imc.rim.common.invoice.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * Saves a standard invoice (camelCase keys) into rim_invoice and the detail entity of its type,
 * both under one serial number. An invoice already stored for the tenant with the same type, code
 * and number is updated in place; a new one gets a new serial number.
 */
public class InvoiceSaveService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceSaveService.class);

    /**
     * Main invoice entity, queried by findMain, newSerialNo and notSetUserRelationIfExist; its
     * serial_no links each invoice to its detail row and its file row.
     */
    protected static final String MAIN_ENTITY = "rim_invoice";

    /**
     * File entity written by saveFile, keyed by tenant and serial number.
     */
    protected static final String FILE_ENTITY = "rim_invoice_file";

    /** Keys of the invoice JSON that steer the save instead of being invoice data. */
    private static final Set<String> CONTROL_KEYS = new HashSet<>(Arrays.asList("items", "invoiceType",
            "invoice_type", "serialNo", "serial_no", "oldSerialNo", "override", "overrideOrg", "needUserRelation",
            "org", "org_id", "orgId", "tax_org", "rim_user", "delete", "tenant_no", "tenantNo", "id", "mainId",
            "wxPush", "fileName", "fileIndex", "ext_info", "extInfo"));

    /** Head columns filled from the invoice, with the keys the value may come under. */
    private static final String[][] HEAD_FIELDS = { { "invoice_code", "invoiceCode" },
            { "invoice_no", "invoiceNo" }, { "invoice_date", "invoiceDate" },
            { "invoice_amount", "invoiceAmount" }, { "total_tax_amount", "totalTaxAmount", "taxAmount" },
            { "total_amount", "totalAmount" }, { "buyer_name", "buyerName" }, { "buyer_tax_no", "buyerTaxNo" },
            { "saler_name", "salerName" }, { "saler_tax_no", "salerTaxNo" }, { "check_code", "checkCode" },
            { "remark", "remark" }, { "check_status", "checkStatus" }, { "invoice_status", "invoiceStatus" },
            { "electronic_no", "electronicNo" }, { "original_state", "originalState" },
            { "original_time", "originalTime" }, { "collect_type", "collectType" },
            { "deduction_flag", "deductionFlag" }, { "salelist_complete", "salelistComplete" } };

    /** Deduction columns and their keys. */
    private static final String[][] DEDUCTION_FIELDS = { { "authenticate_flag", "authenticateFlag" },
            { "authenticate_time", "authenticateTime" }, { "select_time", "selectTime" },
            { "tax_period", "taxPeriod" }, { "deduction_purpose", "deductionPurpose" },
            { "not_deductible_type", "notDeductibleType" }, { "effective_tax_amount", "effectiveTaxAmount" },
            { "manage_status", "manageStatus" } };

    /** Tax-recorded (bookkeeping) columns and their keys. */
    private static final String[][] TAX_RECORDED_FIELDS = { { "tax_recorded_status", "taxRecordedStatus" },
            { "tax_recorded_purpose", "taxRecordedPurpose" }, { "tax_recorded_time", "taxRecordedTime" },
            { "tax_recorded_period", "taxRecordedPeriod" } };

    /** Columns holding a month, given as yyyyMM. */
    private static final Set<String> MONTH_FIELDS = new HashSet<>(Arrays.asList("tax_period", "tax_recorded_period"));

    /** Head columns holding a date or a time. */
    private static final Set<String> DATE_FIELDS = new HashSet<>(Arrays.asList("invoice_date", "original_time",
            "authenticate_time", "select_time", "tax_recorded_time"));

    /**
     * Fixed type of this service; when null, save and checkInvoiceExist read the type from the
     * invoiceType or invoice_type key of each invoice.
     */
    protected Long invoiceType;

    /**
     * Leaves the type null, so every call takes the type from the JSON.
     */
    public InvoiceSaveService() {
    }

    protected InvoiceSaveService(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * The save service of the type, given as its id (or as the invoice cloud's type code); null for
     * an unknown type.
     */
    public static InvoiceSaveService newInstance(String invoiceType) {
        // typeOf gives null for a missing or non-numeric value, and this method then returns a
        // null service rather than throwing.
        Long type = typeOf(invoiceType);
        return type == null ? null : new InvoiceSaveService(type);
    }

    /** The invoice cloud's type code of this service's type. */
    public String getInvoiceType() {
        return InputInvoiceTypeEnum.getAwsType(invoiceType);
    }

    /**
     * Fails with MsgException on a null invoice, an unknown type or a blank number, before any
     * database access. With no match, a new main row gets a serial number, invoice_status "0" and
     * delete "1", and the head fields of the JSON may then overwrite these. The detail row found
     * or created under that serial number then receives the data keys and copies of the shared
     * main columns.
     */
    public InvoiceSaveResult save(JSONObject invoice) {
        if (invoice == null) {
            throw new MsgException("0001", "发票数据为空");
        }
        // A fixed service type takes precedence over the type given in the JSON.
        Long type = invoiceType != null ? invoiceType : typeOf(CommonUtils.getJsonValue(invoice, Object.class, "invoiceType", "invoice_type"));
        String entity = InputInvoiceTypeEnum.getEntity(type);
        if (entity == null) {
            throw new MsgException("0001", "不支持的发票类型：" + CommonUtils.getJsonValue(invoice, Object.class, "invoiceType", "invoice_type"));
        }
        String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, "invoiceNo", "invoice_no");
        if (StringUtils.isBlank(invoiceNo)) {
            throw new MsgException("0001", "发票号码不能为空");
        }
        String tenantNo = TenantUtils.getTenantNo();
        // A stored match turns this save into an update of that row; the serial number then comes
        // from the stored row and oldSerialNo is ignored.
        DynamicObject main = findMain(tenantNo, type, CommonUtils.getJsonValue(invoice, String.class, "invoiceCode", "invoice_code"), invoiceNo);
        boolean isNew = main == null;
        Date now = new Date();
        if (isNew) {
            main = BusinessDataServiceHelper.newDynamicObject(MAIN_ENTITY);
            // newSerialNo reuses oldSerialNo only when no stored invoice holds it yet.
            main.set("serial_no", newSerialNo(invoice.getString("oldSerialNo")));
            main.set("tenant_no", tenantNo);
            main.set("invoice_type", type);
            main.set("createtime", now);
            main.set("invoice_status", "0");
            main.set("delete", "1");
        }
        String serialNo = main.getString("serial_no");
        // The detail row is looked up by serial number alone, so an existing main row without a
        // detail row gets a fresh detail row here.
        DynamicObject detail = findDetail(entity, serialNo);
        if (detail == null) {
            detail = BusinessDataServiceHelper.newDynamicObject(entity);
            detail.set("serial_no", serialNo);
            detail.set("createtime", now);
        }

        // Order matters: head fields come first because setOrg and setMainInvoiceInfo read
        // buyer_tax_no from the row, and setMainInvoiceInfo fills tax_org only when setOrg left it
        // empty.
        setHeadFields(main, invoice, isNew, type);
        setOrg(main, invoice, isNew, type);
        setUserRelation(main, invoice, isNew);
        setDeductionFieldValue(type, main, invoice);
        setTaxRecordedStatus(main, invoice);
        setSourceAndRiskLevel(invoice, main);
        setMainInvoiceInfo(main);

        // Data keys go to the detail row first; the loop below then overwrites the shared columns
        // with the values the main row ended up with, so both rows agree even where main kept
        // stored values or filled defaults.
        setDetailFields(detail, invoice);
        for (String field : new String[] { "tenant_no", "invoice_type", "org", "tax_org", "delete", "rim_user",
                "invoice_code", "invoice_no", "invoice_date", "invoice_amount", "total_tax_amount", "total_amount",
                "invoice_status", "check_status", "deduction_flag", "effective_tax_amount", "resource",
                "collect_type" }) {
            detail.set(field, main.get(field));
        }
        // Runs after the copy because setTaxRecordedStatus reads invoice_type from the detail row
        // itself.
        setDeductionFieldValue(type, detail, invoice);
        setTaxRecordedStatus(detail, invoice);
        detail.set("modifytime", now);

        // TX.required joins a running transaction or opens one; any failure in the three saves
        // marks it for rollback and is rethrown, so the detail, main and file rows are kept or
        // dropped together.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] { detail });
                SaveServiceHelper.save(new DynamicObject[] { main });
                saveFile(tenantNo, serialNo, invoice);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        // The caller's JSON gets the serial number only after the transaction block has closed
        // without an error.
        invoice.put("serialNo", serialNo);
        LOGGER.info("发票保存成功：" + serialNo + (isNew ? " (新增)" : " (更新)"));
        // getPkValue is the id of the saved main row, returned to the caller as mainId.
        return new InvoiceSaveResult(serialNo, main.getPkValue());
    }

    /** Marks the invoice so that saving it keeps the org of an invoice already stored. */
    public void notOverrideOrg(JSONObject invoice) {
        // setOrg then keeps a stored org, unless the stored org_id is 0.
        invoice.put("overrideOrg", "0");
    }

    /** An invoice already stored (by type, code and number, or by its old serial number) gets no user relation. */
    public static void notSetUserRelationIfExist(JSONObject invoice) {
        // Static, so only the type in the JSON counts; an unknown type skips the code-and-number
        // lookup and leaves only the oldSerialNo check.
        Long type = typeOf(CommonUtils.getJsonValue(invoice, Object.class, "invoiceType", "invoice_type"));
        boolean exists = type != null && findMain(TenantUtils.getTenantNo(), type,
                CommonUtils.getJsonValue(invoice, String.class, "invoiceCode", "invoice_code"), CommonUtils.getJsonValue(invoice, String.class, "invoiceNo", "invoice_no")) != null;
        String oldSerialNo = invoice.getString("oldSerialNo");
        if (!exists && StringUtils.isNotEmpty(oldSerialNo)) {
            exists = BusinessDataServiceHelper.loadSingle(MAIN_ENTITY, "id",
                    new QFilter[] { new QFilter("serial_no", "=", oldSerialNo) }) != null;
        }
        if (exists) {
            // setUserRelation reads this and then does not fall back to the current user.
            invoice.put("needUserRelation", "0");
        }
    }

    /** Throws when the invoice is already stored for the tenant. */
    public void checkInvoiceExist(JSONObject invoice) {
        // A null type, given neither by the service nor by the JSON, means no lookup and no
        // exception.
        Long type = invoiceType != null ? invoiceType : typeOf(CommonUtils.getJsonValue(invoice, Object.class, "invoiceType", "invoice_type"));
        String invoiceCode = CommonUtils.getJsonValue(invoice, String.class, "invoiceCode", "invoice_code");
        String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, "invoiceNo", "invoice_no");
        if (type != null && findMain(TenantUtils.getTenantNo(), type, invoiceCode, invoiceNo) != null) {
            throw new MsgException("0001", String.format("发票已存在：发票代码%s，发票号码%s",
                    StringUtils.trimToEmpty(invoiceCode), invoiceNo));
        }
    }

    /**
     * Completes the amounts: the pre-tax amount is total minus tax, the tax is total minus pre-tax
     * amount, the total is their sum; with only a total, it is all pre-tax amount and no tax.
     */
    public JSONObject fillDefaultInvoice(JSONObject invoice) {
        // Output keys follow the input style: if invoice_no or total_amount is present, snake_case
        // keys are written. Examples: total 113 with tax 13 gives amount 100; total 113 alone
        // gives amount 113 and tax 0; amount 100 with tax 13 gives total 113.
        boolean snake = invoice.containsKey("invoice_no") || invoice.containsKey("total_amount");
        String[] amountKeys = { "invoiceAmount", "invoice_amount" };
        String[] taxKeys = { "totalTaxAmount", "total_tax_amount", "taxAmount" };
        String[] totalKeys = { "totalAmount", "total_amount" };
        BigDecimal amount = decimal(invoice, amountKeys);
        BigDecimal tax = decimal(invoice, taxKeys);
        BigDecimal total = decimal(invoice, totalKeys);
        // When total, amount and tax are all present, nothing is recomputed, even if they do not
        // add up.
        if (total != null) {
            if (amount == null && tax == null) {
                amount = total;
                tax = BigDecimal.ZERO;
            } else if (amount == null) {
                amount = total.subtract(tax);
            } else if (tax == null) {
                tax = total.subtract(amount);
            }
        } else if (amount != null) {
            tax = tax == null ? BigDecimal.ZERO : tax;
            total = amount.add(tax);
        }
        // With neither a total nor an amount nothing is written, so a lone tax value stays as
        // given.
        if (total != null) {
            invoice.put(snake ? "invoice_amount" : "invoiceAmount", amount);
            invoice.put(snake ? "total_tax_amount" : "totalTaxAmount", tax);
            invoice.put(snake ? "total_amount" : "totalAmount", total);
        }
        return invoice;
    }

    /** Cuts the text to at most length characters; null stays null. */
    public static String subStringByLength(String text, int length) {
        // Example: "abcdef" with length 4 gives "abcd"; a length at or above the text length
        // returns the same string.
        if (text == null || text.length() <= length) {
            return text;
        }
        return text.substring(0, length);
    }

    /** Writes the key into the invoice's ext_info JSON text. */
    public static void setExtInfo(DynamicObject invoice, String key, String value) {
        // A blank or unparsable ext_info is replaced by a JSON holding only this key; other keys
        // in a valid ext_info are kept.
        JSONObject ext = extInfo(invoice);
        ext.put(key, value);
        invoice.set("ext_info", ext.toJSONString());
    }

    /** The deduction flag a bill set on the invoice (ext_info), or null when none is set. */
    public static String getBillDeductionFlag(DynamicObject invoice, String collectTypeCode) {
        // An empty string counts as not set.
        String flag = extInfo(invoice).getString(InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG);
        return StringUtils.isEmpty(flag) ? null : flag;
    }

    /**
     * Sets the deduction fields the invoice carries (selection, period, purpose, effective tax); an
     * invoice without a selection state is not selected ("0").
     */
    public void setDeductionFieldValue(Long invoiceType, DynamicObject object, JSONObject invoice) {
        // Types that allow neither deduction nor transport deduction get no deduction columns at
        // all.
        if (!InputInvoiceTypeEnum.canDeduction(invoiceType) && !InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            return;
        }
        setFields(object, invoice, DEDUCTION_FIELDS);
        // The default is applied after the copy, so an existing row keeps its stored flag when the
        // JSON has none.
        if (StringUtils.isEmpty(object.getString("authenticate_flag"))) {
            object.set("authenticate_flag", "0");
        }
    }

    /** Sets the tax-recorded status fields the invoice carries, for the types that are recorded. */
    public void setTaxRecordedStatus(DynamicObject object, JSONObject invoice) {
        // The type is read from the row rather than passed in, so the row must already carry
        // invoice_type when this runs.
        long type = object.getLong("invoice_type");
        if (!Arrays.asList(InputInvoiceTypeEnum.getTaxRecordedTypes()).contains(type)) {
            return;
        }
        setFields(object, invoice, TAX_RECORDED_FIELDS);
    }

    /** Sets the source and the risk level, when the invoice carries them. */
    public void setSourceAndRiskLevel(JSONObject invoice, DynamicObject main) {
        // Each of the three values is set only when non-empty, so an update without them keeps the
        // stored values.
        String resource = CommonUtils.getJsonValue(invoice, String.class, "resource");
        if (StringUtils.isNotEmpty(resource)) {
            main.set("resource", resource);
        }
        String collectType = CommonUtils.getJsonValue(invoice, String.class, "collect_type", "collectType");
        if (StringUtils.isNotEmpty(collectType)) {
            main.set("collect_type", collectType);
        }
        String riskLevel = CommonUtils.getJsonValue(invoice, String.class, "invoiceRiskLevel", "invoice_risk_level", "riskLevel");
        if (StringUtils.isNotEmpty(riskLevel)) {
            main.set("invoice_risk_level", riskLevel);
        }
    }

    /** Keeps the fields derived from others on the main invoice: the update time and the tax org. */
    public void setMainInvoiceInfo(DynamicObject main) {
        main.set("modifytime", new Date());
        long orgId = main.getLong("org_id");
        // tax_org is derived only when an org is set and no tax org is; types that needCheck pass
        // the buyer tax number to getTaxOrgId, and other types pass null.
        if (orgId > 0 && main.getLong("tax_org_id") == 0L) {
            String taxNo = InputInvoiceTypeEnum.needCheck(main.getLong("invoice_type"))
                    ? main.getString("buyer_tax_no") : null;
            main.set("tax_org", TenantUtils.getTaxOrgId(orgId, taxNo));
        }
    }

    /**
     * Writes the HEAD_FIELDS columns the JSON carries and, for a new invoice only, the derived
     * defaults.
     */
    private void setHeadFields(DynamicObject main, JSONObject invoice, boolean isNew, Long type) {
        setFields(main, invoice, HEAD_FIELDS);
        String delete = CommonUtils.getJsonValue(invoice, String.class, "delete");
        // "99" asks to keep the delete marker the invoice has
        if (StringUtils.isNotEmpty(delete) && !"99".equals(delete)) {
            main.set("delete", delete);
        }
        if (isNew) {
            // A new invoice without an effective tax amount takes the total tax just written from
            // the head fields.
            if (CommonUtils.getJsonValue(invoice, Object.class, "effectiveTaxAmount", "effective_tax_amount") == null) {
                main.set("effective_tax_amount", main.get("total_tax_amount"));
            }
            if (CommonUtils.getJsonValue(invoice, Object.class, "deductionFlag", "deduction_flag") == null) {
                // Without a given deduction flag, the flag comes from
                // DeductionConstant.canBeDeductionForTaxInvoice, fed with the type, the status,
                // the total tax and the invoice date formatted as yyyy-MM-dd (null when there is
                // no date).
                JSONObject deductInfo = new JSONObject();
                deductInfo.put("invoiceType", type);
                deductInfo.put("invoiceStatus", main.getString("invoice_status"));
                deductInfo.put("totalTaxAmount", main.getBigDecimal("total_tax_amount"));
                Date invoiceDate = main.getDate("invoice_date");
                deductInfo.put("invoiceDate", invoiceDate == null ? null : DateUtils.format(invoiceDate, "yyyy-MM-dd"));
                main.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, DeductionConstant.canBeDeductionForTaxInvoice(deductInfo));
            }
            // Runs for every new invoice, whether the flag was given or computed, so ext_info
            // records the flag the invoice started with.
            setExtInfo(main, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, main.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
        }
    }

    private static void setOrg(DynamicObject main, JSONObject invoice, boolean isNew, Long type) {
        // The org is read from org_id, orgId or org; an org of 0 from the invoice falls back to
        // the request's org.
        long orgId = BigDecimalUtil.transDecimal(CommonUtils.getJsonValue(invoice, Object.class, "org_id", "orgId", "org")).longValue();
        if (orgId == 0L) {
            orgId = RequestContext.get().getOrgId();
        }
        // An existing invoice keeps its org only when it has one and overrideOrg is "0". Example:
        // stored org_id 5 with overrideOrg "0" stays 5, while a stored org_id of 0 is replaced by
        // the resolved org.
        boolean override = isNew || main.getLong("org_id") == 0L || !"0".equals(invoice.getString("overrideOrg"));
        if (orgId == 0L || !override) {
            return;
        }
        main.set("org", orgId);
        String taxNo = InputInvoiceTypeEnum.needCheck(type) ? main.getString("buyer_tax_no") : null;
        // tax_org is recomputed together with org, so the two change at the same time.
        main.set("tax_org", TenantUtils.getTaxOrgId(orgId, taxNo));
    }

    /** The collecting user: set for a new invoice unless needUserRelation is "0". */
    private static void setUserRelation(DynamicObject main, JSONObject invoice, boolean isNew) {
        long user = BigDecimalUtil.transDecimal(CommonUtils.getJsonValue(invoice, Object.class, "rim_user")).longValue();
        // A user already on the row is never replaced, either by the JSON or by the current user.
        if (main.getLong("rim_user") != 0L) {
            return;
        }
        // The current user is only a fallback for new invoices; an existing invoice gets only an
        // explicitly given rim_user.
        if (user == 0L && isNew && !"0".equals(invoice.getString("needUserRelation"))) {
            user = RequestContext.get().getCurrUserId();
        }
        if (user != 0L) {
            main.set("rim_user", user);
        }
    }

    /** Every data key of the invoice, snake_cased, and its goods lines under "items". */
    private static void setDetailFields(DynamicObject detail, JSONObject invoice) {
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            Object value = entry.getValue();
            // Control keys, nulls and nested objects or arrays are skipped; "items" is handled
            // below.
            if (CONTROL_KEYS.contains(entry.getKey()) || value == null || value instanceof Map
                    || value instanceof Iterable) {
                continue;
            }
            // Each key goes through StringUtils.toSnakeCase to name the detail column it is
            // written to.
            setValue(detail, StringUtils.toSnakeCase(entry.getKey()), value);
        }
        JSONArray items = invoice.getJSONArray("items");
        // Without an items array, the stored goods lines are left as they are.
        if (items == null) {
            return;
        }
        DynamicObjectCollection rows = detail.getDynamicObjectCollection("items");
        // A given array replaces all stored lines, so a caller adding one line must send all
        // earlier lines too, as ExcelInvoiceSaveService does with savedItems.
        rows.clear();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item == null) {
                continue;
            }
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                // The JSON id is dropped, so the row keeps the id that rows.addNew gave it.
                if (entry.getValue() != null && !"id".equals(entry.getKey())) {
                    setValue(row, StringUtils.toSnakeCase(entry.getKey()), entry.getValue());
                }
            }
            // seq follows the array position, starting at 1; skipped null entries leave gaps, so
            // the array [a, null, b] gives seq 1 and 3.
            row.set("seq", i + 1);
        }
    }

    /** The file links of the invoice go to rim_invoice_file. */
    private static void saveFile(String tenantNo, String serialNo, JSONObject invoice) {
        String pdfUrl = CommonUtils.getJsonValue(invoice, String.class, "pdfUrl", "pdf_url");
        String ofdUrl = CommonUtils.getJsonValue(invoice, String.class, "ofdUrl", "ofd_url");
        String imageUrl = CommonUtils.getJsonValue(invoice, String.class, "imageUrl", "image_url");
        String snapshotUrl = CommonUtils.getJsonValue(invoice, String.class, "snapshotUrl", "snapshot_url");
        String xmlUrl = CommonUtils.getJsonValue(invoice, String.class, "xmlUrl", "xml_url");
        // Without any link, no file row is touched, even when fileHash or fileName is given.
        if (StringUtils.isEmpty(pdfUrl) && StringUtils.isEmpty(ofdUrl) && StringUtils.isEmpty(imageUrl)
                && StringUtils.isEmpty(snapshotUrl) && StringUtils.isEmpty(xmlUrl)) {
            return;
        }
        // An existing file row of the tenant and serial number is updated, and empty links leave
        // its stored values in place.
        DynamicObject file = BusinessDataServiceHelper.loadSingle(FILE_ENTITY, MetadataUtil.getFields(FILE_ENTITY), new QFilter[] {
                new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo) });
        if (file == null) {
            file = BusinessDataServiceHelper.newDynamicObject(FILE_ENTITY);
            file.set("tenant_no", tenantNo);
            file.set("serial_no", serialNo);
            file.set("create_time", new Date());
        }
        String[][] links = { { "pdf_url", pdfUrl }, { "ofd_url", ofdUrl }, { "image_url", imageUrl },
                { "snapshot_url", snapshotUrl }, { "xml_url", xmlUrl },
                { "file_hash", CommonUtils.getJsonValue(invoice, String.class, "fileHash", "file_hash") },
                { "original_filename", CommonUtils.getJsonValue(invoice, String.class, "fileName", "originalFileName") } };
        for (String[] link : links) {
            if (StringUtils.isNotEmpty(link[1])) {
                file.set(link[0], link[1]);
            }
        }
        // the file types read back: 4 ofd, 1 pdf, 2 image
        String originalType = StringUtils.isNotEmpty(file.getString("ofd_url")) ? "4"
                : StringUtils.isNotEmpty(file.getString("pdf_url")) ? "1"
                : StringUtils.isNotEmpty(file.getString("image_url")) ? "2" : file.getString("original_type");
        // The type is taken from the merged row, so a stored ofd link outranks a new pdf link;
        // with no ofd, pdf or image link, the stored type stays.
        file.set("original_type", originalType);
        file.set("update_time", new Date());
        // Runs inside the transaction of save, so a failure here also rolls back the detail and
        // main rows.
        SaveServiceHelper.save(new DynamicObject[] { file });
    }

    /** The stored rim_invoice of the tenant with this type, code and number, or null. */
    protected static DynamicObject findMain(String tenantNo, Long type, String invoiceCode, String invoiceNo) {
        // A blank number never matches; a null code is searched as the empty code, and the number
        // is trimmed.
        if (StringUtils.isBlank(invoiceNo)) {
            return null;
        }
        QFilter[] filters = { new QFilter("tenant_no", "=", tenantNo), new QFilter("invoice_type", "=", type),
                new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode)),
                new QFilter("invoice_no", "=", invoiceNo.trim()) };
        DynamicObject[] found = BusinessDataServiceHelper.load(MAIN_ENTITY, MetadataUtil.getFields(MAIN_ENTITY), filters);
        // With several matches, the first one returned is used.
        return found.length == 0 ? null : found[0];
    }

    private static DynamicObject findDetail(String entity, String serialNo) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, MetadataUtil.getFields(entity),
                new QFilter[] { new QFilter("serial_no", "=", serialNo) });
        return found.length == 0 ? null : found[0];
    }

    /** The old serial number when no invoice has it yet, else a new one. */
    private static String newSerialNo(String oldSerialNo) {
        // Example: oldSerialNo " A1 " that no rim_invoice holds gives "A1"; a taken or blank one
        // gives UUID.randomUUID().
        if (StringUtils.isNotBlank(oldSerialNo) && BusinessDataServiceHelper.loadSingle(MAIN_ENTITY, "id",
                new QFilter[] { new QFilter("serial_no", "=", oldSerialNo.trim()) }) == null) {
            return oldSerialNo.trim();
        }
        return UUID.randomUUID();
    }

    private static Long typeOf(Object invoiceType) {
        // Only digit strings are accepted, so "abc" or "-1" give null.
        String text = invoiceType == null ? null : invoiceType.toString().trim();
        if (StringUtils.isEmpty(text) || !text.matches("\\d+")) {
            return null;
        }
        Long code = Long.valueOf(text);
        // A number that is itself a known type id is returned as it is; otherwise it is looked up
        // as the invoice cloud's type code.
        return InputInvoiceTypeEnum.getEntity(code) != null ? code : InputInvoiceTypeEnum.getInvoiceTypeByAwsType(text);
    }

    private static JSONObject extInfo(DynamicObject invoice) {
        String text = invoice.getString("ext_info");
        // Text that is not JSON is logged and replaced by an empty object, so the save does not
        // fail.
        if (StringUtils.isNotBlank(text)) {
            try {
                JSONObject ext = JSONObject.parseObject(text);
                if (ext != null) {
                    return ext;
                }
            } catch (RuntimeException e) {
                LOGGER.info("ext_info 不是 JSON，重新生成：" + text);
            }
        }
        return new JSONObject();
    }

    /** Sets each column whose value the invoice carries. */
    private static void setFields(DynamicObject object, JSONObject invoice, String[][] fields) {
        for (String[] field : fields) {
            // The whole entry, column name included, is passed as keys, so the snake_case column
            // name is read too; for total_tax_amount, the keys total_tax_amount, totalTaxAmount
            // and taxAmount all count.
            Object value = CommonUtils.getJsonValue(invoice, Object.class, field);
            if (value != null) {
                setValue(object, field[0], value);
            }
        }
    }

    /** Sets the value, as a date where the column holds one. */
    private static void setValue(DynamicObject object, String field, Object value) {
        // A column is treated as a date by its property type; the name lists decide only when the
        // entity has no such property.
        DynamicProperty property = object.getDataEntityType().getProperty(field);
        boolean isDate = property instanceof DateProp || property instanceof DateTimeProp
                || (property == null && (DATE_FIELDS.contains(field) || MONTH_FIELDS.contains(field)));
        if (isDate && !(value instanceof Date)) {
            // Date objects pass through unchanged; other values are converted.
            value = toDate(field, value);
        }
        object.set(field, value);
    }

    private static Object toDate(String field, Object value) {
        if (value instanceof Number) {
            // Numbers are read as epoch milliseconds.
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        // Blank text sets the column to null.
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Month columns with a yyyyMM text use that pattern; all other text goes through
            // DateUtils.getStandardDate.
            if (MONTH_FIELDS.contains(field) && DateUtils.matchyyyyMM(text)) {
                return DateUtils.stringToDate(text, "yyyyMM");
            }
            return DateUtils.getStandardDate(text);
        } catch (IllegalArgumentException e) {
            LOGGER.info("日期格式无法识别，按原文保存：" + field + "=" + text);
            // Unrecognised text is logged and stored unconverted, so the save does not fail.
            return text;
        }
    }

    private static BigDecimal decimal(Map<String, Object> json, String... keys) {
        // Null when no key has a value; otherwise the value is converted by
        // BigDecimalUtil.transDecimal.
        Object value = CommonUtils.getJsonValue(json, Object.class, keys);
        return value == null ? null : BigDecimalUtil.transDecimal(value);
    }

}
