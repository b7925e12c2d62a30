package kd.imc.rim.common.constant;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * Deduction (select / authenticate) rules shared by the channels: the receipt channel of a tax
 * number, the mapping between deductible modes and deduction purposes, retry codes.
 *
 * Deductible modes: "1" deduct select, "2" drawback select, "4" not-deductible select, "5"
 * pre-select; the negative values cancel them. Deduction purposes: "1" deduct, "2" not deduct,
 * "3" drawback.
 */
public class DeductionConstant {

    /** Transient errors of any channel (connection failure, timeouts, async task still running). */
    public static final String[] DEFAULT_COLLECT_ERRCODE = {"1021", "1022",
            ErrorType.STATUS_TIMEOUT.getCode(), ErrorType.STATUS_HANDLING.getCode()};

    /** Tasks of the e-tax robot still being handled. */
    public static final String[] RPA_HANDLING_ERRCODE = {ErrorType.ETAX_HANDLING_1.getCode(),
            ErrorType.ETAX_HANDLING.getCode()};

    /** E-tax errors worth another try: expired token and tasks still being handled. */
    public static final String[] E_TAX_COLLECT_ERRCODE = {ErrorType.ALL_E_TOKEN_FAIL.getCode(),
            ErrorType.ETAX_HANDLING_1.getCode(), ErrorType.ETAX_HANDLING.getCode()};

    /** Reasons for not deducting accepted by the tax authority. */
    public static final List<String> NOT_DEDUCTIBLE_TYPE_LIST =
            Collections.unmodifiableList(Arrays.asList("1", "2", "3", "4", "5"));

    private static final String ENTERPRISE_ENTITY = "bdm_enterprise_baseinfo";
    private static final String DEFAULT_DK_TYPE = "2";
    /** Channels whose statistics requests are answered asynchronously: the tax disk ("1") and Leqi ("5"). */
    private static final List<String> ASYNC_DK_TYPES = Arrays.asList("1", "5");
    private static final String SKSSQ_CACHE_PREFIX = "rim_skssq";
    private static final String[] LOOP_LOGIN_CACHE_KEYS = {"loop_login", "operation_result"};
    private static final String EXT_INFO = "ext_info";
    /** Selection on the tax authority is possible for invoices issued from this day on. */
    private static final String FIRST_SELECT_DATE = "2017-01-01";

    /**
     * Receipt channel (authtype of the enterprise) of a tax number: "4" e-tax, "5" Leqi, others
     * tax-disk channels. An enterprise without a channel gets "2"; an unknown tax number null.
     */
    public static String getDkType(String taxNo) {
        if (StringUtils.isEmpty(taxNo)) {
            return null;
        }
        DynamicObject enterprise = QueryServiceHelper.queryOne(ENTERPRISE_ENTITY, "number,authtype",
                new QFilter[] {new QFilter("number", "=", taxNo)});
        if (enterprise == null) {
            return null;
        }
        String dkType = enterprise.getString("authtype");
        return StringUtils.isEmpty(dkType) ? DEFAULT_DK_TYPE : dkType;
    }

    /**
     * Left: authenticate flag to write ("1" selected, "4" pre-selected, "0" cancelled). Right:
     * deduction purpose ("1" deduct, "2" not deduct, "3" drawback).
     */
    public static Pair<String, String> getDeductionPurpose(String deductibleMode) {
        String mode = StringUtils.defaultString(deductibleMode);
        boolean cancel = mode.startsWith("-");
        String absMode = cancel ? mode.substring(1) : mode;
        String purpose;
        switch (absMode) {
            case "2":
                purpose = "3";
                break;
            case "4":
                purpose = "2";
                break;
            default:
                purpose = "1";
                break;
        }
        String flag;
        if (cancel) {
            flag = "0";
        } else if ("5".equals(absMode)) {
            flag = "4";
        } else {
            flag = "1";
        }
        return Pair.of(flag, purpose);
    }

    /**
     * Select mode for a deduction purpose: "1" deduct -> "1", "2" not deduct -> "4", "3" drawback
     * -> "2"; any other purpose gives defaultMode.
     */
    public static String getDeductibleMode(String deductionPurpose, String defaultMode) {
        if ("1".equals(deductionPurpose)) {
            return "1";
        } else if ("2".equals(deductionPurpose)) {
            return "4";
        } else if ("3".equals(deductionPurpose)) {
            return "2";
        }
        return defaultMode;
    }

    /**
     * Select request entry of one rim_invoice query row (invoice_type holds the type id).
     */
    public static JSONObject createSelectJson(DynamicObject invoice) {
        JSONObject json = new JSONObject();
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
        String invoiceNo = invoice.getString("invoice_no");
        json.put("serialNo", invoice.getString("serial_no"));
        json.put("invoiceTypeLong", invoiceType);
        json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
        json.put("invoiceCode", invoice.getString("invoice_code"));
        json.put("invoiceNo", invoiceNo);
        json.put("etaxInvoiceNo", invoice.getString("electronic_no"));
        Date invoiceDate = invoice.getDate("invoice_date");
        json.put("invoiceDate", invoiceDate == null ? null : DateUtils.format(invoiceDate, "yyyy-MM-dd"));
        BigDecimal totalTaxAmount = invoice.getBigDecimal("total_tax_amount");
        BigDecimal effectiveTaxAmount = invoice.getBigDecimal("effective_tax_amount");
        // An effective tax amount of zero stands for the whole tax amount.
        if (effectiveTaxAmount == null || effectiveTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
            effectiveTaxAmount = totalTaxAmount;
        }
        json.put("invoiceAmount", invoice.getBigDecimal("invoice_amount"));
        json.put("totalTaxAmount", totalTaxAmount);
        json.put("totalAmount", invoice.getBigDecimal("total_amount"));
        json.put("effectiveTaxAmount", effectiveTaxAmount);
        json.put("buyerTaxNo", invoice.getString("buyer_tax_no"));
        json.put("salerName", invoice.getString("saler_name"));
        json.put("salerTaxNo", invoice.getString("saler_tax_no"));
        json.put("invoiceStatus", invoice.getString("invoice_status"));
        json.put("authenticateFlag", invoice.getString("authenticate_flag"));
        json.put("deductionPurpose", invoice.getString("deduction_purpose"));
        json.put("notDeductibleType", invoice.getString("not_deductible_type"));
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            json.put("customDeclarationNo", invoiceNo);
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            json.put("voucherNo", invoiceNo);
            json.put("withholdingAgentIDNum", invoice.getString("buyer_tax_no"));
        }
        return json;
    }

    public static boolean isAsyncRequest(String dkType) {
        return ASYNC_DK_TYPES.contains(dkType);
    }

    /**
     * Current tax period (yyyyMM) of a tax number: the one last fetched from the channel, else the
     * one the channel answers now (null when it answers none).
     */
    public static String getSkssq(String taxNo) {
        String skssq = CacheHelper.get(SKSSQ_CACHE_PREFIX + taxNo);
        if (StringUtils.isNotEmpty(skssq)) {
            return skssq;
        }
        return DeductServiceFactory.newInstanceForDeduct(getDkType(taxNo), RequestContext.get().getOrgId()).syncGetTaxperiod(taxNo);
    }

    /** The request id already on the request, else a new one. */
    public static String getRequestId(JSONObject param) {
        String requestId = param == null ? null : param.getString("requestId");
        return StringUtils.isNotEmpty(requestId) ? requestId : UUID.randomUUID();
    }

    /**
     * The invoice's own deduction flag ("1" deductible), regardless of what a bill set: the flag
     * kept in ext_info, else the detail record's flag, else the main record's.
     */
    public static String getDeductionFlag(DynamicObject mainInvoice, DynamicObject detailInvoice) {
        String extInfo = mainInvoice.getString(EXT_INFO);
        if (StringUtils.isNotEmpty(extInfo)) {
            try {
                JSONObject ext = JSONObject.parseObject(extInfo);
                if (ext != null && ext.containsKey(InvoiceSaveConstant.EXT_DEDUCTION_FLAG)) {
                    return ext.getString(InvoiceSaveConstant.EXT_DEDUCTION_FLAG);
                }
            } catch (RuntimeException e) {
                // malformed ext_info holds no flag
            }
        }
        if (detailInvoice != null) {
            String detailFlag = detailInvoice.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG);
            if (StringUtils.isNotEmpty(detailFlag)) {
                return detailFlag;
            }
        }
        return mainInvoice.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG);
    }

    /**
     * "1" when a tax invoice may be deducted, else "0": a deductible type, status normal ("0") or
     * partly red-flushed ("7"), a positive tax amount and issued on or after 2017-01-01.
     */
    public static String canBeDeductionForTaxInvoice(JSONObject invoice) {
        if (invoice == null || !InputInvoiceTypeEnum.canDeduction(invoice.getLong("invoiceType"))) {
            return "0";
        }
        String invoiceStatus = invoice.getString("invoiceStatus");
        if (StringUtils.isNotEmpty(invoiceStatus) && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
            return "0";
        }
        BigDecimal taxAmount = invoice.getBigDecimal("totalTaxAmount");
        if (taxAmount == null) {
            taxAmount = invoice.getBigDecimal("taxAmount");
        }
        if (taxAmount == null || taxAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return "0";
        }
        String invoiceDate = invoice.getString("invoiceDate");
        if (StringUtils.isNotEmpty(invoiceDate)) {
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(invoiceDate);
                if (date.before(new SimpleDateFormat("yyyy-MM-dd").parse(FIRST_SELECT_DATE))) {
                    return "0";
                }
            } catch (ParseException e) {
                return "0";
            }
        }
        return "1";
    }

    /** Ends the page's polling for a login and drops the result it was waiting for. */
    public static void removeLoopLoginCache(IPageCache pageCache) {
        if (pageCache == null) {
            return;
        }
        for (String key : LOOP_LOGIN_CACHE_KEYS) {
            pageCache.remove(key);
        }
    }
}
