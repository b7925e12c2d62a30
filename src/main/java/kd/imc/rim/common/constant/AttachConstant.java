package kd.imc.rim.common.constant;

/**
 * Preset attachment categories (bdm_attach_type ids).
 */
public class AttachConstant {

    /** Category "other": the default of an attachment without a category. */
    public static final Long ATTACH_OTHER_CATEGORY_ID = 1L;

    /** Category "sale list": the goods list attached to an invoice. */
    public static final Long ATTACH_LIST_CATEGORY_ID = 1503642129396971520L;
}
