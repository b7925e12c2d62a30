package kd.imc.rim.common.constant;

import java.math.BigDecimal;

import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * Constants of the invoice-collection (fpzs) services.
 */
public class FpzsConstant {

    /** Largest amount the amount fields hold; larger recognised amounts are dropped. */
    public static BigDecimal sysMaxAmount = new BigDecimal("9999999999999.99");

    /**
     * True when setting rim_fpzs / attach_all_type is "1": attachments of any file type are
     * accepted, not only InputInvoiceConstant.ALLOW_FILE_TYPE.
     */
    public static boolean isAttachAallType() {
        return "1".equals(RimConfigUtils.getConfig("rim_fpzs", "attach_all_type"));
    }
}
