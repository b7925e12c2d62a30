/*
 * Turns the text columns of an Excel exported by the tax authority into this system's codes. A
 * type text becomes an invoice cloud type, falling back to the invoice code and number, and a
 * status text becomes a status code. getInvoiceType calls isQdzp first, so paper invoices issued
 * as digital ones are caught before the general keyword checks.
 */
package kd.imc.rim.common.constant;

import org.apache.commons.lang3.StringUtils;

import kd.imc.rim.common.utils.InvoiceConvertUtils;

/**
 * 税局导出 Excel 的导入：票种文字、发票状态文字的转换，以及导入类型的判断
 */
public class TaxExcelImportConstant {

    /** 抵扣、不抵扣勾选类的导入（海关缴款书、代扣代缴同样） */
    private static final String[] DEDUCT_EXCEL_TYPES = { "import_deduct_excel", "import_not_deduct_excel",
            "import_hkjk_deduct", "import_hkjk_not_deduct", "import_dkdj_deduct", "import_dkdj_not_deduct" };

    /**
     * Exact, case-sensitive match against the six import types; null gives false.
     */
    public static boolean isDeductTaxExcelImport(String excelType) {
        for (String type : DEDUCT_EXCEL_TYPES) {
            if (type.equals(excelType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs non-null text. "电子发票" counts only at the start, so "增值税电子普通发票" is not digital.
     */
    private static boolean isDigitalText(String text) {
        return text.contains("数电") || text.contains("全电") || text.startsWith("电子发票");
    }

    /**
     * 数电纸质发票的乐企类型（专票 85、普票 86、机动车 87、二手车 88）；不是数电纸质发票时为空串
     */
    public static String isQdzp(String typeText) {
        if (StringUtils.isBlank(typeText)) {
            return "";
        }
        // Needs both "纸质" and a digital or electronic word. For example, "电子发票（增值税专用发票）纸质" passes,
        // skips the two vehicle checks and gives "85".
        if (!typeText.contains("纸质") || !(isDigitalText(typeText) || typeText.contains("电子"))) {
            return "";
        }
        // The vehicle checks come before "专用", so a motor vehicle text that also says special
        // gives "87", not "85".
        if (typeText.contains("机动车")) {
            return "87";
        }
        if (typeText.contains("二手车")) {
            return "88";
        }
        if (typeText.contains("专用")) {
            return "85";
        }
        return "86";
    }

    /**
     * 票种文字转发票云类型；文字为空或无法识别时按发票代码、号码判断
     */
    public static String getInvoiceType(String typeText, String invoiceCode, String invoiceNo) {
        if (StringUtils.isBlank(typeText)) {
            return InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
        }
        // Trimmed so that a leading space does not defeat the "电子发票" prefix test in isDigitalText.
        String text = typeText.trim();
        String qdzp = isQdzp(text);
        if (StringUtils.isNotEmpty(qdzp)) {
            // isQdzp returns only 85 to 88; 86 falls to the default, the ordinary paper type.
            switch (qdzp) {
                case "85":
                    return InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType();
                case "87":
                    return InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
                case "88":
                    return InputInvoiceTypeEnum.USEDCAR_INVOICE.getAwsType();
                default:
                    return InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType();
            }
        }
        // Customs and withholding texts are tested before the digital keywords, so they never
        // become digital types.
        if (text.contains("海关")) {
            return InputInvoiceTypeEnum.HGJKS.getAwsType();
        }
        if (text.contains("代扣代缴")) {
            return InputInvoiceTypeEnum.WITHHOLDING.getAwsType();
        }
        // Order decides mixed texts: a digital text with both "铁路" and "专用" gives the train type.
        if (isDigitalText(text)) {
            if (text.contains("铁路")) {
                return InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType();
            }
            if (text.contains("航空")) {
                return InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType();
            }
            if (text.contains("机动车")) {
                return InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getAwsType();
            }
            if (text.contains("二手车")) {
                return InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getAwsType();
            }
            if (text.contains("通行费")) {
                return InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getAwsType();
            }
            if (text.contains("专用")) {
                return InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType();
            }
            return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType();
        }
        if (text.contains("机动车")) {
            return InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
        }
        if (text.contains("二手车")) {
            return InputInvoiceTypeEnum.USEDCAR_INVOICE.getAwsType();
        }
        if (text.contains("通行费")) {
            return InputInvoiceTypeEnum.TOLL_ELECTRON.getAwsType();
        }
        // Any "卷" text is an ordinary roll, even if it also says "专用".
        if (text.contains("卷")) {
            return InputInvoiceTypeEnum.ORDINARY_ROLL.getAwsType();
        }
        // Digital texts have already returned, so "电子" here only chooses the electronic over the
        // paper type.
        boolean electronic = text.contains("电子");
        if (text.contains("专用")) {
            return electronic ? InputInvoiceTypeEnum.SPECIAL_ELECTRON.getAwsType()
                    : InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType();
        }
        if (text.contains("普通")) {
            return electronic ? InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType()
                    : InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType();
        }
        // A text with no known keyword is treated like a blank one.
        return InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
    }

    /**
     * 发票状态文字转状态码：0 正常、1 失控、2 作废、3 红冲、4 异常、6 红字锁定、7 部分红冲、8 全额红冲。
     * A text that is already a code, or that is not known, is returned as given.
     */
    public static String getInvoiceStatus(String statusText) {
        // Null, empty or all-space input comes back unchanged, so null stays null.
        if (StringUtils.isBlank(statusText)) {
            return statusText;
        }
        String text = statusText.trim();
        // The specific texts are tested before "红冲": "部分红冲" gives 7 and "红字锁定" gives 6, not 3.
        if (text.contains("部分红冲")) {
            return "7";
        }
        if (text.contains("全额红冲")) {
            return "8";
        }
        if (text.contains("锁定")) {
            return "6";
        }
        if (text.contains("红冲")) {
            return "3";
        }
        if (text.contains("作废")) {
            return "2";
        }
        if (text.contains("失控")) {
            return "1";
        }
        if (text.contains("异常")) {
            return "4";
        }
        if (text.contains("正常")) {
            return "0";
        }
        // Returns the trimmed text, so " 2 " becomes "2".
        return text;
    }
}
