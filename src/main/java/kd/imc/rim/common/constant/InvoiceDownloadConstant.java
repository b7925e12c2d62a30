package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * Settings and type rules of invoice download and the deduction tasks around it.
 */
public class InvoiceDownloadConstant {

    /** Settings group of the download and deduction batch sizes, counts and times. */
    private static final String CONFIG_GROUP = "rim_down";
    /** Settings group naming the tax numbers whose invoices are collected through Leqi. */
    private static final String LQ_COLLECT_GROUP = "rim_lq_collect";
    private static final String LQ_DK_TYPE = "5";
    /** Leqi types of paper invoices issued as fully digital invoices: special, ordinary, motor vehicle, used car. */
    private static final List<String> ELECTRIC_PAPER_TYPES = Arrays.asList("85", "86", "87", "88");

    /**
     * Integer setting of the download group; defaultSize when it is unset or not a positive number.
     */
    public static int getPageSizeFromConfig(int defaultSize, String key) {
        return RimConfigUtils.getPageSizeFromConfig(defaultSize, CONFIG_GROUP, key);
    }

    /**
     * The Leqi channel ("5") when the tax number is set to collect through Leqi (group
     * rim_lq_collect: all_taxno "1", the tax number listed in taxnos, or the tax number itself
     * "1"), else dkType unchanged.
     */
    public static String convertLqCollect(String taxNo, String dkType) {
        if (StringUtils.isEmpty(taxNo) || LQ_DK_TYPE.equals(dkType)) {
            return dkType;
        }
        Map<String, String> lqCollect = ImcConfigUtil.getValue(LQ_COLLECT_GROUP);
        if (lqCollect == null || lqCollect.isEmpty()) {
            return dkType;
        }
        if ("1".equals(lqCollect.get("all_taxno")) || "1".equals(lqCollect.get(taxNo))
                || isListedTaxNo(lqCollect.get("taxnos"), taxNo)) {
            return LQ_DK_TYPE;
        }
        return dkType;
    }

    /** Whether the tax number is a whole entry of a taxnos setting, whatever separates its entries. */
    public static boolean isListedTaxNo(String taxNos, String taxNo) {
        return taxNos != null && Arrays.asList(taxNos.split("[^0-9A-Za-z]+")).contains(taxNo);
    }

    public static boolean isElectricPaper(String invoiceType) {
        return ELECTRIC_PAPER_TYPES.contains(invoiceType);
    }
}
