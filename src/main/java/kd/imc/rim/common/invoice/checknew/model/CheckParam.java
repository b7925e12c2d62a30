package kd.imc.rim.common.invoice.checknew.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * What a check channel needs to check one invoice. The date is held as yyyy-MM-dd text; the amount
 * stands for both the amount without tax and the total, whichever the type's check compares. Extra
 * values ride in the ext map: the channels put orgId and taxNo there, and a caller may put
 * "etaxInvoiceNo" and "cacheDate" (days a stored result stays usable, else the setting
 * rim_recog_check.cache_date).
 */
public class CheckParam {

    private String invoiceCode;
    private String invoiceNo;
    private Long invoiceType;
    private String invoiceDate;
    private BigDecimal invoiceMoney;
    private BigDecimal totalAmount;
    private String checkCode;
    private Map<String, Object> extMap;
    private Boolean haveFile;
    private boolean noCache;

    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, Date invoiceDate, BigDecimal amount,
            String checkCode, Map<String, Object> extMap) {
        this(invoiceCode, invoiceNo, invoiceType,
                invoiceDate == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(invoiceDate), amount, checkCode,
                extMap);
    }

    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, BigDecimal amount,
            String checkCode, Map<String, Object> extMap) {
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;
        try {
            this.invoiceDate = StringUtils.isBlank(invoiceDate) ? invoiceDate
                    : DateUtils.format(DateUtils.getStandardDate(invoiceDate));
        } catch (IllegalArgumentException e) {
            this.invoiceDate = invoiceDate;
        }
        this.invoiceMoney = amount;
        this.totalAmount = amount;
        this.checkCode = checkCode;
        this.extMap = extMap;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public BigDecimal getInvoiceMoney() {
        return invoiceMoney;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getEtaxInvoiceNo() {
        Object etaxInvoiceNo = extMap == null ? null : extMap.get("etaxInvoiceNo");
        return etaxInvoiceNo == null ? null : etaxInvoiceNo.toString();
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    public void setHaveFile(Boolean haveFile) {
        this.haveFile = haveFile;
    }

    public boolean isNoCache() {
        return noCache;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }

    /** Days a stored check result stays usable; 0 or less uses none. */
    public int getCacheDate() {
        Object days = extMap == null ? null : extMap.get("cacheDate");
        if (days == null) {
            days = ImcConfigUtil.getValue("rim_recog_check", "cache_date", "0");
        }
        return Integer.parseInt(days.toString().trim());
    }
}
