/*
 * Holds the string keys that name remote operations, plus two lookup tables built once in the
 * static block: one maps a key to a request path, the other maps some keys to a numeric event-type
 * code kept as a string. Callers pass one of the keys below to getUrl or getEventType and get back
 * a path or code, or null when the key has no entry in that table. The two tables overlap only in
 * part, so a key can have a path, a code, both or neither. Nothing here writes to either map after
 * class initialization.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @Description: 五统新接口 接口常量
 */
public class AwsFpyConstant {
	
	/**
	 * 获取租户云枢结构化信息
	 */
	public static final String MSG_GET_TENANT = "MSG_GET_TENANT"; 

	/**
	 * 分票云登陆
	 */
	public static final String MSG_FPDK_FIRST_LOGIN = "fpdk_first_login";

	/**
	 * 分票云二次登陆
	 */
	public static final String MSG_FPDK_SECOND_LOGIN = "fpdk_second_login";

	/**
	 * 当期统计查询
	 */
	public static final String MSG_FPDK_DKTJCX = "fpdk_dkgx_dktjcx";

	/**
	 * 往期统计查询
	 */
	public static final String MSG_FPDK_WKTJCX = "fpdk_dkgx_wktjcx";

	/**
	 * 进项查询（已勾选查询） - 已认证发票
	 */
	public static final String MSG_FPDK_DKGX = "fpdk_dkgx_gxInvoices";

	/**
	 * 进项查询（抵扣查询） - 未认证发票
	 */
	public static final String MSG_FPDK_BDKGX = "fpdk_bdkgx_gxInvoices";

	/**
	 * 生成抵扣统计表
	 */
	public static final String MSG_FPDK_SCDKTJBB = "fpdk_scdktjbb";

	/**
	 * 取消抵扣统计表
	 */
	public static final String MSG_FPDK_QXDKTJBB = "fpdk_qxdktjbb";

	/**
	 * 进项查询(勾选查询)
	 */
	public static final String MSG_FPDK_QUERYINVOICE = "fpdk_queryInvoice";

	/**
	 * 抵扣确定
	 */
	public static final String MSG_FPDK_GXCONFIRM = "fpdk_gxConfirm";

	/**
	 * 获取梦云租户id和secret
	 */
	public static final String MSG_NEW_FPDK_LOGIN = "new_fpdk_login";

	/**
	 * 当期统计查询
	 */
	public static final String MSG_NEW_FPDK_DKTJCX = "new_fpdk_dkgx_dktjcx";

	/**
	 * 往期统计查询
	 */
	public static final String MSG_NEW_FPDK_WKTJCX = "new_fpdk_dkgx_wktjcx";

	/**
	 * 已标识抵扣发票查询
	 */
	public static final String MSG_NEW_FPDK_DKGX = "new_fpdk_gxInvoices";

	/**
	 * 未标识抵扣发票查询
	 */
	public static final String MSG_NEW_NOT_FPDK_DKGX = "new_not_fpdk_gxInvoices";

	/**
	 * 已标识抵扣海关缴款书或进口一体化成品油专用缴款书查询
	 */
	public static final String MSG_NEW_FPDK_CUSTOM_DKGX = "new_fpdk_custom_gxInvoices";

	/**
	 * Customs-bill counterpart of the key above; getUrl resolves it to the "customBill/bdkgx" path
	 * rather than "customBill/dkgx", matching REQUEST_PATH_NOT_FPDK_CUSTOM_DKGX below.
	 */
	public static final String MSG_NEW_NOT_FPDK_CUSTOM_DKGX = "new_not_fpdk_custom_gxInvoices";


	/**
	 * 生成抵扣统计表
	 */
	public static final String MSG_NEW_FPDK_SCDKTJBB = "new_fpdk_scdktjbb";

	/**
	 * 取消抵扣统计表
	 */
	public static final String MSG_NEW_FPDK_QXDKTJBB = "new_fpdk_qxdktjbb";

	/**
	 * 进项发票勾选
	 */
	public static final String MSG_NEW_FPDK_GXCONFIRM = "new_fpdk_gxConfirm";


	/**
	 * 进项查询(勾选查询)
	 */
	public static final String MSG_NEW_FPDK_QUERYINVOICE = "new_fpdk_queryInvoice";

	/**
	 * 海关缴款书或进口一体化成品油专用缴款书查询
	 */
	public static final String MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE = "new_fpdk_queryCustomInvoice";

	/**
	 * 已标识抵扣期外（延申未勾选）
	 */
	public static final String MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE = "new_fpdk_texperiod_queryInvoice";

	/**
	 * 海关缴款书或进口一体化成品油专用缴款书已标识抵扣期外（延申未勾选）
	 */
	public static final String MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE = "new_fpdk_texperiod_queryCustomInvoice";

	/**
	 * 获取纳税申报属期
	 */
	public static final String MSG_NEW_FPDK_GET_TAX_PERIOD = "new_fpdk_gettaxperiod";

	/**
	 * getUrl resolves this to "/fpdk-gov" plus REQUEST_PATH_FPDK_INPUT_DOWNLOAD_QUERY plus
	 * "?fpdk_type=4".
	 */
	public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY = "new_fpdk_inputDownloadQuery";

	/**
	 * 日期下载文件申请
	 * 批量下载文件申请
	 */
	public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_APPLY = "new_fpdk_inputDownloadFileApply";

	/**
	 * 批量下载文件查询
	 */
	public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_QUERY = "new_fpdk_inputDownloadFileQuery";

	/**
	 * 动态属期文件下载申请
	 */
	public static final String MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_APPLY = "new_fpdk_fullInvoiceDownloadApply";

	/**
	 * 动态属期文件下载查询
	 */
	public static final String MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_QUERY = "new_fpdk_fullInvoiceDownloadQuery";

	/**
	 * Keys for AI document services. getUrl resolves each to a path under
	 * "/ai/knowledge/nlpService" or "/m3/bill/unencrypted", and none of them has an event-type
	 * code.
	 */
	public static final String MSG_OVERSEA_INVOICE_RECOGNITION = "msg_oversea_invoice_recognition";

	/**
	 * Resolves to ".../document/analyze", the same path as MSG_ASYNC_RECOGNITION without its
	 * trailing "/async" segment.
	 */
	public static final String MSG_AI_RECOGNITION = "msg_ai_recognition";

	public static final String MSG_XBRL_ANALYSIS = "xbrl_analysis";

	/**
	 * Paired with the key below: this one resolves to ".../document/analyze/async" and the next to
	 * ".../tasks/query".
	 */
	public static final String MSG_ASYNC_RECOGNITION = "async_recognition";

	public static final String MSG_GET_ASYNC_RECOGNITION_RESULT = "get_async_recognition_result";



	/**
	 * 获取纳税申报属期
	 */
	public static final String REQUEST_PATH_GET_TAX_PERIOD = "/fpdk/getSkssq";

	/**
	 * 进项查询（勾选查询）(接口名称 -> 进项查询)
	 */
	public static final String REQUEST_PATH_QUERY_INVOICES = "/fpdk/queryInvoice";

	/**
	 * 海关缴款书或进口一体化成品油专用缴款书 勾选查询
	 */
	public static final String REQUEST_PATH_QUERY_CUSTOM_INVOICES = "/fpdk/customBill/query";

	/**
	 * 进项查询（勾选查询）(接口名称 -> 已标识抵扣期外（延申未勾选）)
	 */
	public static final String REQUEST_PATH_TEXPERIOD_QUERYINVOICE = "/fpdk/query/ygxInvoices";

	/**
	 * 海关缴款书或进口一体化成品油专用缴款书查询(已标识抵扣期外（延申未勾选）)
	 */
	public static final String REQUEST_PATH_QUERY_TEXPERIOD_CUSTOM_INVOICE = "/fpdk/query/ygxCustomBill";

	/**
	 * 进项发票查询（抵扣勾选）(接口名称 -> 已标识抵扣发票查询)
	 */
	public static final String REQUEST_PATH_FPDK_DKGX = "/fpdk/dkgx/gxInvoices";

	/**
	 * 进项发票查询（抵扣勾选）(接口名称 -> 未标识抵扣发票查询)
	 */
	public static final String REQUEST_PATH_NOT_FPDK_DKGX = "/fpdk/bdkgx/gxInvoices";

	/**
	 * 海关缴款书或进口一体化成品油专用缴款书查询(已标识抵扣发票查询)
	 */
	public static final String REQUEST_PATH_FPDK_CUSTOM_DKGX = "/fpdk/customBill/dkgx";
	/**
	 * 海关缴款书或进口一体化成品油专用缴款书查询（未标识抵扣发票查询）
	 */
	public static final String REQUEST_PATH_NOT_FPDK_CUSTOM_DKGX = "/fpdk/customBill/bdkgx";

	/**
	 * 当期统计查询
	 */
	public static final String REQUEST_PATH_FPDK_DKTJCX = "/fpdk/dkgx/dqtjcx";

	/**
	 * 往期统计查询
	 */
	public static final String REQUEST_PATH_FPDK_WKTJCX = "/fpdk/dkgx/wqtjcx";

	/**
	 * 生成统计表
	 */
	public static final String REQUEST_PATH_FPDK_SCDKTJBB = "/fpdk/dkgx/scdktjbb";

	/**
	 * 取消统计表
	 */
	public static final String REQUEST_PATH_FPDK_QXDKTJBB = "/fpdk/dkgx/qxdktjbb";

	/**
	 * 抵扣确认
	 */
	public static final String REQUEST_PATH_FPDK_GXCONFIRM = "/fpdk/dkgx/gxConfirm";

	/**
	 * 日期下载文件申请
	 * 批量下载文件申请
	 */
	public static final String REQUEST_PATH_FPDK_INPUT_DOWNLOAD_QUERY = "/fpdk/queryFullInvoices";

	/**
	 * 动态属期文件下载申请
	 * 批量下载文件申请
	 */
	public static final String REQUEST_PATH_FPDK_CUSTOM_DOWNLOAD_QUERY = "/fpdk/customBill/queryFull";


	/**
	 * The REQUEST_PATH_FPDK_TSGX* group is not registered in URL_MAP, so these paths are reached
	 * only by direct reference and never through getUrl.
	 */
	public static final String REQUEST_PATH_FPDK_TSGX = "/fpdk/tsgx/gxInvoices";

	/**
	 * The next three paths share the "/fpdk/tsgx/" prefix with the constant above, and the fourth
	 * uses "/fpdk/tsyt/".
	 */
	public static final String REQUEST_PATH_FPDK_TSGX_QUERYTSYTB = "/fpdk/tsgx/querytsytb";
	public static final String REQUEST_PATH_FPDK_TSGX_TSYTCOMFIRM = "/fpdk/tsgx/tsytComfirm";
	public static final String REQUEST_PATH_FPDK_TSGX_QUERYINVOICES = "/fpdk/tsgx/queryInvoices";
	public static final String REQUEST_PATH_FPDK_TSGX_YGXINVOICES= "/fpdk/tsyt/ygxInvoices";

	/**
	 * Like the other REQUEST_PATH_* constants, this has no "/fpdk-gov" prefix and no query string,
	 * unlike the fpdk entries in URL_MAP.
	 */
	public static final String REQUEST_PATH_FPDK_CHANGE_TAXPERIOD = "/fpdk/taxPeriod";

	/**
	 * Not a URL_MAP value; used only by direct reference.
	 */
	public static final String REQUEST_PATH_FPDK_LOGIN_STATUS = "/fpdk/etax/login/status";

	/**
	 * 获取纳税申报属期
	 */
	public static final String MSG_FPDK_CERT_GET_TAX_PERIOD = "fpdk_getTaxPeriod";
	/**
	 * 进项查询（勾选查询）(接口名称 -> 进项查询)
	 */
	public static final String MSG_FPDK_CERT_QUERY_INVOICES = "fpdk_queryInvoices";


	/**
	 * 获取统计表状态
	 */
	public static final String MSG_FPDK_CERT_GET_STATISTIC_TABLE = "fpdk_getStatisticTable";

	/**
	 * 申请生成统计表
	 */
	public static final String MSG_FPDK_CERT_CREATE_STATISTIC_TABLE = "fpdk_createStatisticTable";

	/**
	 * 申请取消统计表
	 */
	public static final String MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE = "fpdk_cancelStatisticTable";

	/**
	 * 统计表确认勾选
	 */
	public static final String MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE = "fpdk_confirmStatisticTable";

	/**
	 * 勾选发票
	 */
	public static final String MSG_FPDK_CERT_SELECT_IINVOICES = "fpdk_selectInvoices";

	/**
	 * 申请发票下载
	 */
	public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY = "fpdk_downloadInvoicesApply";

	/**
	 * 查询发票下载状态
	 */
	public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY = "fpdk_downloadInvoicesQuery";

	/**
	 * 根据购方税号和查询条件查询退税统计信息
	 */
	public static final String MSG_FPDK_CERT_GET_DRAWBACK_STATISTIC_QUERY = "fpdk_drawbackStatisticQuery";

	/**
	 * 勾选确认根据查询条件退税勾选交易唯一id
	 */
	public static final String MSG_FPDK_CERT_DRAWBACK_CONFIRM_STATISTIC = "fpdk_drawbackConfirmStatistic";

	/**
	 * 下载黑名单
	 */
	public static final String MSG_BLACK_LIST_DOWNLOAD = "download_blackList";

	/**
	 * 同步税务局黑名单
	 */
	public static final String MSG_TAX_BLACK_LIST_SYNC = "sync_taxblackList";

	
	/**
	 * 校验
	 */
	public static final String MSG_CHECK = "aws_check";
	/**
	 * 识别
	 */
    public static final String MSG_RECOGNITION = "msg_recognition";
    /**
     * 纯识别，填充获取AI侧的OC文字
     */
    public static final String PURE_RECOGNITION = "pure_recognition";
    /**
     * 查询城市地址映射关系
     */
    public static final String MSG_PLACEMAP = "msg_placemap";
    /**
     * 申请支持多票种AppKey
     */
    public static final String MSG_GET_LINK_KEY = "get_link_key";
    /**
     * 申请支持多票种AppKey
     */
    public static final String MSG_GET_USER_KEY = "get_user_key";
    /**
     * 获取小程序登录二维码
     */
    public static final String MSG_QR_CODE = "get_qrcode";
    /**
     * 获取跳转小程序Url Scheme
     */
    public static final String MSG_URL_SCHEME = "get_url_scheme";
    /**
     * 查验接口，自建池完成后，走该接口进行校验
     */
    public static final String MSG_QUERY_INVOICE = "query_invoice";
    /**
     * 区块链发票查验
     */
    public static final String MSG_BLOCK_CHAIN_CHECK = "block_chain_check";

    /* 邮件监控 */
    public static final String SEND_VERIFY_CODE = "send_verify_code";
    /**
     * Each mail key in this group maps to an event-type code from "23" to "28" in the order
     * declared. None has a URL_MAP entry, so getUrl returns null for all six.
     */
    public static final String BIND_MAIL = "bind_mail";
    public static final String MYMAIL_LIST = "mymail_list";
    public static final String UNBAND_MAIL = "unbind_mail";
    public static final String MAIL_TASK = "mail_task";
    public static final String MAIL_RETRYTASK = "mail_retrytask";
    public static final String MAIL_DELTASK = "mail_deltask";

    /**
     * These three keys have codes "19", "20" and "21" but no path in URL_MAP.
     */
    public static final String MSG_YUNPIAO_VALIDATE_CODE ="yunpiao_validatecode";
    public static final String MSG_YUNPIAO_AUTHORIZATION ="yunpiao_authorization";
    public static final String MSG_YUNPIAO_QUERY_INVOICE ="yunpiao_query_invoice";

    /**
     * Codes "29" to "33" are registered for these five keys, in this order. Only
     * MSG_CREATE_INVOICE_PDF and its neighbours have codes here; none has a path.
     */
    public static final String MSG_CREATE_INVOICE_PDF = "create_invoice_pdf";
    public static final String MSG_COLLECT_CONFIRM ="msg_collect_confirm";
    public static final String MSG_TASK_LIST ="msg_task_list";
    public static final String MSG_TASK_RETRY ="msg_task_retry";
    public static final String MSG_TASK_DEL ="msg_task_del";

    /**
     * Has code "34" and no path.
     */
    public static final String MSG_QUERY_SERIALNO ="msg_query_serial";

    /**
     * This group works the other way round: each key has a path in URL_MAP but no event-type code,
     * so getEventType returns null for it.
     */
    public static final String MSG_POLLING = "msg_polling";
    /**
     * MSG_POLLING and MSG_RECEIPT resolve to paths that begin with "/polling" rather than a module
     * prefix such as "/m4".
     */
    public static final String MSG_RECEIPT = "msg_receipt";
    public static final String MSG_STATUS_UPDATE = "msg_status_update";
    public static final String MSG_BILL_DELETE = "msg_bill_delete";
    /**
     * This key and the next resolve to the same path suffix
     * ".../message/query/expenseId/thirdparty", under "/m4/bill" here and "/m6/bill" for the "_id"
     * variant.
     */
    public static final String MSG_GET_INVOICE_BY_EXPENSE = "msg_getInvoiceByExpense";
    public static final String MSG_GET_INVOICE_BY_EXPENSE_ID = "msg_getInvoiceByExpense_id";

    /**
     * Registered twice in URL_MAP with the same path, so the second put leaves the mapping
     * unchanged.
     */
    public static final String MSG_CONTRACT = "msg_contract";
    /**
     * 水盘识别
     */
    public static final String MSG_SHUIPAN = "msg_shuipan";
    
    /**
     * A path under the same "/m3/bill/firmament/img" prefix as many URL_MAP values, but it is
     * itself neither a key nor a value of either map.
     */
    public static final String EVENT_TYPE_URL = "/m3/bill/firmament/img/handle";


    /**
     * Not in URL_MAP; differs from MSG_SHUIPAN's mapped path by its "/v2" segment and by having no
     * query string.
     */
    public static final String ALL_E_INVOICE_URL = "/bill-websocket/v2/invoicewebsocket/push";

    /**
     * Each "_APPLY" key in this and the following groups has a "_QUERY" twin whose path differs
     * only in its final segment, "apply" versus "query". For example, MSG_ETAX_DUDUCT_APPLY
     * resolves to ".../deduction/check/apply" and MSG_ETAX_DUDUCT_QUERY to
     * ".../deduction/check/query".
     */
    public static final String MSG_ETAX_DUDUCT_APPLY = "msg_etax_duduct_apply";
	public static final String MSG_ETAX_DUDUCT_QUERY = "msg_etax_duduct_query";

	/**
	 * Same apply/query pair as above, under "/etax-bill/customs" instead of "/etax-bill/invoice".
	 */
	public static final String MSG_ETAX_CUSTOMS_DUDUCT_APPLY = "msg_etax_customs_duduct_apply";
	public static final String MSG_ETAX_CUSTOMS_DUDUCT_QUERY = "msg_etax_customs_duduct_query";

	/**
	 * Pair under "/etax-bill/withhold/voucher".
	 */
	public static final String MSG_ETAX_WITHHOLDING_DUDUCT_APPLY = "msg_etax_withholding_duduct_apply";
	public static final String MSG_ETAX_WITHHOLDING_DUDUCT_QUERY = "msg_etax_withholding_duduct_query";

	/**
	 * Not registered in URL_MAP.
	 */
	public static final String WX_CARD_URL = "/m4-web/thirdApp/wap/getTicket";

	/**
	 * The keys from here to MSG_NEW_ETAX_DISCARD_TASKS all resolve to paths under "/etax-bill",
	 * and none has an event-type code.
	 */
	public static final String MSG_NEW_FPRZ_RECORDED_COMMIT = "msg_new_fprz_recorded_commit";
	public static final String MSG_NEW_FPRZ_RECORDED_COMMIT_QUERY = "msg_new_fprz_recorded_commit_query";
	public static final String MSG_NEW_AGRIC_INVOICE_DOWN_APPLY = "msg_new_agric_invoice_down_apply";
	public static final String MSG_NEW_AGRIC_INVOICE_DOWN_QUERY ="msg_new_agric_invoice_down_query";
	public static final String MSG_NEW_AGRIC_INVOICE_HANDLE_APPLY = "msg_new_agric_invoice_handle_apply";
	public static final String MSG_NEW_AGRIC_INVOICE_HANDLE_QUERY = "msg_new_agric_invoice_handle_query";
	/**
	 * Resolves to "/etax-bill/fpdk/input/query/tasks/status". It is a single status path and has
	 * no apply twin.
	 */
	public static final String BATCH_QUERY_INPUT_ASYNC_TASK = "batch_query_input_async_task";
	public static final String MSG_NEW_FPRZ_RECORDED_UPDATE = "msg_new_fprz_recorded_update";
	public static final String MSG_NEW_FPRZ_RECORDED_UPDATE_QUERY = "msg_new_fprz_recorded_update_query";
	/**
	 * Header-download keys come in four forms: unconfirmed or confirmed, each with an apply path
	 * and a query path. The customs and withholding groups below repeat the same four forms under
	 * their own prefixes.
	 */
	public static final String MSG_NEW_HEADER_DOWN_UNCONFIRMED = "msg_new_header_down_unconfirmed";
	public static final String MSG_NEW_HEADER_DOWN_UNCONFIRMED_QUERY = "msg_new_header_down_unconfirmed_query";
	public static final String MSG_NEW_HEADER_DOWN_CONFIRMED = "msg_new_header_down_confirmed";
	public static final String MSG_NEW_HEADER_DOWN_CONFIRMED_QUERY = "msg_new_header_down_confirmed_query";

	public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED = "msg_new_customs_header_down_unconfirmed";
	public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED_QUERY = "msg_new_customs_header_down_unconfirmed_query";
	public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED = "msg_new_customs_header_down_confirmed";
	public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED_QUERY = "msg_new_customs_header_down_confirmed_query";
	public static final String MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED = "msg_new_withholding_header_unconfirmed";
	public static final String MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED_QUERY = "msg_new_withholding_header_unconfirmed_query";
	public static final String MSG_NEW_WITHHOLDING_HEADER_CONFIRMED = "msg_new_withholding_header_confirmed";
	public static final String MSG_NEW_WITHHOLDING_HEADER_CONFIRMED_QUERY = "msg_new_withholding_header_confirmed_query";
	/**
	 * Full-download pairs, with the invoice variant under "/etax-bill/invoice/full" and the
	 * customs variant under "/etax-bill/customs/full".
	 */
	public static final String MSG_NEW_ETAX_INVOICE_FULL_APPLY = "new_etax_invoice_full_apply";
	public static final String MSG_NEW_ETAX_INVOICE_FULL_QUERY = "new_etax_invoice_full_query";
	public static final String MSG_NEW_ETAX_CUSTOMS_FULL_APPLY = "new_etax_customs_full_apply";
	public static final String MSG_NEW_ETAX_CUSTOMS_FULL_QUERY = "new_etax_customs_full_query";
	public static final String MSG_NEW_ETAX_ELE_FILEDOWN_APPLY = "new_etax_ele_filedown_apply";
	public static final String MSG_NEW_ETAX_ELE_FILEDOWN_QUERY = "new_etax_ele_filedown_query";
	/**
	 * Resolves to "/etax-bill/fpdk/discard/tasks", a single path without an apply/query pair.
	 */
	public static final String MSG_NEW_ETAX_DISCARD_TASKS = "new_etax_discard_tasks";


	/**
	 * Resolves to "/m6/bill/invoice/queryInvoiceByPhone".
	 */
	public static final String MSG_SYNC_WECHATINVOICE = "syncWechatInvoices";

	/**
	 * Each "_PRIVATE" key resolves to the same path as its plain twin but without the
	 * "/ai/knowledge" prefix. For example, "/ai/knowledge/nlpService/item/match/push" becomes
	 * "/nlpService/item/match/push".
	 */
	public static final String MSG_BILL_MATCH_APPLY = "bill_match_apply";
	public static final String MSG_BILL_MATCH_APPLY_PRIVATE = "bill_match_apply_private";
	public static final String MSG_BILL_MATCH_QUERY = "bill_match_query";
	public static final String MSG_BILL_MATCH_QUERY_PRIVATE = "bill_match_query_private";

	/**
	 * Two apply/query pairs under "/etax-bill/fpdk/statistics", one on "generateAndRevoke" and one
	 * on "confirmAndRevoke".
	 */
	public static final String MSG_ETAX_CREATE_STATISTICS_APPLY = "msg_etax_create_statistics_apply";
	public static final String MSG_ETAX_CREATE_STATISTICS_QUERY = "msg_etax_create_statistics_query";
	public static final String MSG_ETAX_CONFIRM_STATISTICS_APPLY = "msg_etax_confirm_statistics_apply";
	public static final String MSG_ETAX_CONFIRM_STATISTICS_QUERY = "msg_etax_confirm_statistics_query";

	/**
	 * The last key registered in URL_MAP; it has no event-type code.
	 */
	public static final String AI_SENDINFO = "ai_send_info";


    /**合规性超链接**/
    public static final String MSG_GENERATE_SNAPSHOTS = "msg_generate_snapshots";

	/**
	 * 同事云EventType映射关系 key 云枢接口 value 编码
	 */
	private static final Map<String, String> EVENTTYPE_MAP = new HashMap<String, String>();

    /**
     * A blank final. The static block below assigns it exactly once, after EVENTTYPE_MAP, which is
     * initialized at its declaration because static initializers run in text order.
     */
    private static final Map<String,String> URL_MAP;
    
    /**
     * Returns a relative path starting with "/", or null for an unregistered key. Some values
     * already carry a query string: MSG_NEW_FPDK_LOGIN yields
     * "/fpdk-gov/fpdk/firstLogin?fpdk_type=4" and MSG_GENERATE_SNAPSHOTS ends in
     * "?keyPrefix=riminv", so a caller appending parameters must continue with "&", not "?".
     */
    public static String getUrl(String type) {
        return URL_MAP.get(type);
    }

    /**
     * Returns the code as a string, or null. Tracing two keys: getEventType(MSG_CHECK) finds the
     * literal "aws_check" registered with "11" and returns "11", while
     * getEventType(MSG_URL_SCHEME) returns null even though getUrl has a path for that key.
     */
    public static String getEventType(String type) {
        return EVENTTYPE_MAP.get(type);
    }

    static {

		// The first nine entries use the MSG_FPDK_CERT_* constants and take codes "1" to "9" in
		// declaration order. Each of them also has a path in URL_MAP.
		EVENTTYPE_MAP.put(MSG_FPDK_CERT_GET_TAX_PERIOD, "1");
		EVENTTYPE_MAP.put(MSG_FPDK_CERT_QUERY_INVOICES, "2");
		EVENTTYPE_MAP.put(MSG_FPDK_CERT_GET_STATISTIC_TABLE, "3");
		EVENTTYPE_MAP.put(MSG_FPDK_CERT_CREATE_STATISTIC_TABLE, "4");
		EVENTTYPE_MAP.put(MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE, "5");
		EVENTTYPE_MAP.put(MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE, "6");
		EVENTTYPE_MAP.put(MSG_FPDK_CERT_SELECT_IINVOICES, "7");
		EVENTTYPE_MAP.put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY, "8");
		EVENTTYPE_MAP.put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY, "9");
		// From here on, the keys are string literals rather than the constants. Lookups work only
		// while each literal stays equal to its constant's value; changing a constant alone would
		// make getEventType return null for it.
		EVENTTYPE_MAP.put("msg_recognition", "10");
		EVENTTYPE_MAP.put("aws_check", "11");
		EVENTTYPE_MAP.put("msg_placemap", "12");
		EVENTTYPE_MAP.put("download_blackList", "13");
		EVENTTYPE_MAP.put("get_link_key", "14");
		EVENTTYPE_MAP.put("get_user_key", "15");
		EVENTTYPE_MAP.put("get_qrcode", "16");
		EVENTTYPE_MAP.put("query_invoice", "17");
		EVENTTYPE_MAP.put("block_chain_check", "18");
		EVENTTYPE_MAP.put("yunpiao_validatecode", "19");
		EVENTTYPE_MAP.put("yunpiao_authorization", "20");
		EVENTTYPE_MAP.put("yunpiao_query_invoice", "21");
		EVENTTYPE_MAP.put("send_verify_code", "22");
		EVENTTYPE_MAP.put("bind_mail", "23");
		EVENTTYPE_MAP.put("mymail_list", "24");
		EVENTTYPE_MAP.put("unbind_mail", "25");
		EVENTTYPE_MAP.put("mail_task", "26");
		EVENTTYPE_MAP.put("mail_retrytask", "27");
		EVENTTYPE_MAP.put("mail_deltask", "28");
		EVENTTYPE_MAP.put("create_invoice_pdf", "29");
		EVENTTYPE_MAP.put("msg_collect_confirm", "30");
		EVENTTYPE_MAP.put("msg_task_list", "31");
		EVENTTYPE_MAP.put("msg_task_retry", "32");
		EVENTTYPE_MAP.put("msg_task_del", "33");
		EVENTTYPE_MAP.put("msg_query_serial", "34");
		// The constant and the literal on the next line are the same string, so the second put
		// overwrites the first with the same "35". The map ends up with a single entry for that
		// key.
		EVENTTYPE_MAP.put(AwsFpyConstant.PURE_RECOGNITION,"35");
		EVENTTYPE_MAP.put("pure_recognition","35");
		// The literal equals MSG_GET_TENANT, whose value is its own upper-case name, unlike the
		// lower-case values of the other keys.
		EVENTTYPE_MAP.put("MSG_GET_TENANT","37");
		// Has a code but no path in URL_MAP.
		EVENTTYPE_MAP.put("sync_taxblackList","40");

        // Fills an anonymous HashMap subclass through an instance initializer, so every put runs
        // while the map is constructed, before the reference is assigned to URL_MAP.
        URL_MAP = new HashMap<String, String>() {
			// The anonymous subclass inherits Serializable from HashMap, so it declares its own
			// serialVersionUID.
			private static final long serialVersionUID = 1L;

			{
                // The original fpdk keys resolve to "/fpdk-gov" followed by the same path as the
                // matching REQUEST_PATH_* constant. For example, MSG_FPDK_DKTJCX resolves to
                // "/fpdk-gov" plus "/fpdk/dkgx/dqtjcx".
                put(MSG_FPDK_FIRST_LOGIN,"/fpdk-gov/fpdk/firstLogin");
                put(MSG_FPDK_SECOND_LOGIN,"/fpdk-gov/fpdk/secondLogin");
                put(MSG_FPDK_DKTJCX,"/fpdk-gov/fpdk/dkgx/dqtjcx");
                put(MSG_FPDK_WKTJCX,"/fpdk-gov/fpdk/dkgx/wqtjcx");
                put(MSG_FPDK_DKGX,"/fpdk-gov/fpdk/dkgx/gxInvoices");
                put(MSG_FPDK_BDKGX,"/fpdk-gov/fpdk/bdkgx/gxInvoices");
                put(MSG_FPDK_SCDKTJBB,"/fpdk-gov/fpdk/dkgx/scdktjbb");
                put(MSG_FPDK_QXDKTJBB,"/fpdk-gov/fpdk/dkgx/qxdktjbb");
                put(MSG_FPDK_QUERYINVOICE,"/fpdk-gov/fpdk/queryInvoice");
                put(MSG_FPDK_GXCONFIRM,"/fpdk-gov/fpdk/dkgx/gxConfirm");
				// Registered ahead of the cert entries; the order of puts has no effect on lookups
				// unless a key repeats.
				put(MSG_SYNC_WECHATINVOICE,"/m6/bill/invoice/queryInvoiceByPhone");
				// The cert keys resolve to paths under "/m3/bill/firmament/img/holytax", split
				// into period, invoices, statistics and download sub-paths.
				put(MSG_FPDK_CERT_GET_TAX_PERIOD,"/m3/bill/firmament/img/holytax/period/query");
				put(MSG_FPDK_CERT_QUERY_INVOICES,"/m3/bill/firmament/img/holytax/invoices/query");
				put(MSG_FPDK_CERT_GET_STATISTIC_TABLE,"/m3/bill/firmament/img/holytax/statistics/query");
				put(MSG_FPDK_CERT_CREATE_STATISTIC_TABLE,"/m3/bill/firmament/img/holytax/statistics/create");
				put(MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE,"/m3/bill/firmament/img/holytax/statistics/cancel");
				put(MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE,"/m3/bill/firmament/img/holytax/statistics/confirm");
				put(MSG_FPDK_CERT_SELECT_IINVOICES,"/m3/bill/firmament/img/holytax/invoices/gx");
				put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY,"/m3/bill/firmament/img/holytax/download/invoices/apply");
				put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY,"/m3/bill/firmament/img/holytax/download/invoices/query");
                // MSG_RECOGNITION and MSG_CHECK, along with several keys below them, also have
                // codes in EVENTTYPE_MAP, so both lookups succeed for them.
                put(MSG_RECOGNITION,"/m3/bill/firmament/img/invoice/recognition/check");
                put(AwsFpyConstant.MSG_CHECK,"/m3/bill/firmament/img/invoice/check");
                put(MSG_PLACEMAP,"/m3/bill/firmament/img/invoice/place/query");
                // Uses a literal key equal to MSG_BLACK_LIST_DOWNLOAD, which has code "13" as
                // well.
                put("download_blackList","/m3/bill/firmament/img/invoice/blackList/query");
                put(MSG_GET_LINK_KEY,"/m4/fpzs/getLinkKey");
                put(MSG_GET_USER_KEY,"/m4/fpzs/getUserKey");
                put(MSG_QR_CODE,"/m4/fpzs/expense/mini/program/qrcode");
                put(MSG_URL_SCHEME,"/m4/fpzs/expense/mini/program/url/scheme");
				// The only value carrying a query parameter other than fpdk_type.
				put(MSG_GENERATE_SNAPSHOTS, "/m5/bill/cosmic/invoice/analysis/pdf-snapshots/generate?keyPrefix=riminv");
                put(MSG_QUERY_INVOICE,"/m6/bill/invoice/query/v2");
                put(MSG_POLLING,"/polling/fpzs/invoice/data/v2");
                put(MSG_RECEIPT,"/polling/fpzs/portal/receipt");
                put(MSG_STATUS_UPDATE,"/m4/bill/fpzs/expense/status/update");
                put(MSG_GET_INVOICE_BY_EXPENSE,"/m4/bill/expense/message/query/expenseId/thirdparty");
                put(MSG_GET_INVOICE_BY_EXPENSE_ID,"/m6/bill/expense/message/query/expenseId/thirdparty");
				// The new_ keys reuse the "/fpdk-gov/fpdk" paths of the original keys with
				// "?fpdk_type=4" appended. For example, MSG_NEW_FPDK_DKTJCX resolves to
				// "/fpdk-gov/fpdk/dkgx/dqtjcx?fpdk_type=4", while MSG_FPDK_DKTJCX resolves to the
				// same path without the query string.
				put(MSG_NEW_FPDK_LOGIN,"/fpdk-gov/fpdk/firstLogin?fpdk_type=4");
				put(MSG_NEW_FPDK_DKTJCX,"/fpdk-gov/fpdk/dkgx/dqtjcx?fpdk_type=4");
				put(MSG_NEW_FPDK_WKTJCX,"/fpdk-gov/fpdk/dkgx/wqtjcx?fpdk_type=4");
				put(MSG_NEW_FPDK_DKGX,"/fpdk-gov/fpdk/dkgx/gxInvoices?fpdk_type=4");
				put(MSG_NEW_NOT_FPDK_DKGX,"/fpdk-gov/fpdk/bdkgx/gxInvoices?fpdk_type=4");
				put(MSG_NEW_FPDK_SCDKTJBB,"/fpdk-gov/fpdk/dkgx/scdktjbb?fpdk_type=4");
				put(MSG_NEW_FPDK_QXDKTJBB,"/fpdk-gov/fpdk/dkgx/qxdktjbb?fpdk_type=4");
				put(MSG_NEW_FPDK_GXCONFIRM,"/fpdk-gov/fpdk/dkgx/gxConfirm?fpdk_type=4");
				put(MSG_NEW_FPDK_QUERYINVOICE,"/fpdk-gov/fpdk/queryinvoice?fpdk_type=4");
				//获取纳税申报属期
				put(MSG_NEW_FPDK_GET_TAX_PERIOD,"/fpdk-gov/fpdk/getSkssq?fpdk_type=4");
				// The download query and the customs-bill keys below follow the same "/fpdk-gov"
				// plus REQUEST_PATH plus "?fpdk_type=4" pattern.
				put(MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY,"/fpdk-gov/fpdk/queryFullInvoices?fpdk_type=4");
				put(MSG_NEW_FPDK_CUSTOM_DKGX,"/fpdk-gov/fpdk/customBill/dkgx?fpdk_type=4");
				put(MSG_NEW_NOT_FPDK_CUSTOM_DKGX,"/fpdk-gov/fpdk/customBill/bdkgx?fpdk_type=4");
				put(MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE,"/fpdk-gov/fpdk/query/ygxInvoices?fpdk_type=4");
				put(MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE,"/fpdk-gov/fpdk/query/ygxCustomBill?fpdk_type=4");
				put(MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE,"/fpdk-gov/fpdk/customBill/query?fpdk_type=4");
				// First of two identical puts for MSG_CONTRACT; the one near the end of the block
				// stores the same path.
				put(MSG_CONTRACT,"/m3/bill/firmament/img/contract-recognition");
				put(MSG_FPDK_CERT_GET_DRAWBACK_STATISTIC_QUERY,"/m6/bill/sync/invoices/drawback/query");
				put(MSG_FPDK_CERT_DRAWBACK_CONFIRM_STATISTIC,"/m6/bill/sync/invoices/drawback/confirm");
				// Carries "fpdk_type=1" where the other fpdk_type entries carry "4".
				put(MSG_SHUIPAN,"/bill-websocket/invoicewebsocket/push?fpdk_type=1");
				put(MSG_XBRL_ANALYSIS,"/m3/bill/unencrypted/xbrl/extract-check");
                // Async AI pair: the submit path ends "/analyze/async" and its result key resolves
                // to "/tasks/query".
                put(MSG_ASYNC_RECOGNITION,"/ai/knowledge/nlpService/document/analyze/async");
				put(MSG_GET_ASYNC_RECOGNITION_RESULT,"/ai/knowledge/nlpService/tasks/query");
				// Download apply/query pairs under "/bill-websocket/digitalInvoice", each carrying
				// "?fpdk_type=4".
				put(MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_APPLY,"/bill-websocket/digitalInvoice/input/download/apply?fpdk_type=4");
				put(MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_QUERY,"/bill-websocket/digitalInvoice/input/download/query?fpdk_type=4");
				put(MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_APPLY,"/bill-websocket/digitalInvoice/apply?fpdk_type=4");
				put(MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_QUERY,"/bill-websocket/digitalInvoice/query?fpdk_type=4");
				// From here the "/etax-bill" keys declared earlier are registered, each apply path
				// beside its query twin.
				put(MSG_ETAX_DUDUCT_APPLY,"/etax-bill/invoice/deduction/check/apply");
				put(MSG_ETAX_DUDUCT_QUERY,"/etax-bill/invoice/deduction/check/query");
				put(MSG_ETAX_CUSTOMS_DUDUCT_APPLY,"/etax-bill/customs/deduction/check/apply");
				put(MSG_ETAX_CUSTOMS_DUDUCT_QUERY,"/etax-bill/customs/deduction/check/query");
				put(MSG_ETAX_WITHHOLDING_DUDUCT_APPLY,"/etax-bill/withhold/voucher/deduction/check/apply");
				put(MSG_ETAX_WITHHOLDING_DUDUCT_QUERY,"/etax-bill/withhold/voucher/deduction/check/query");
				put(MSG_OVERSEA_INVOICE_RECOGNITION,"/ai/knowledge/nlpService/overseaInvoice/extraction");
				put(MSG_AI_RECOGNITION,"/ai/knowledge/nlpService/document/analyze");
				put(MSG_NEW_FPRZ_RECORDED_COMMIT,"/etax-bill/invoice/entry/mark/submit/apply");
				put(MSG_NEW_FPRZ_RECORDED_COMMIT_QUERY,"/etax-bill/invoice/entry/mark/submit/query");
				put(MSG_NEW_FPRZ_RECORDED_UPDATE,"/etax-bill/invoice/entry/mark/update/apply");
				put(MSG_NEW_FPRZ_RECORDED_UPDATE_QUERY,"/etax-bill/invoice/entry/mark/update/query");
				put(MSG_NEW_AGRIC_INVOICE_DOWN_APPLY,"/etax-bill/farm-product/invoice/header/apply");
				put(MSG_NEW_AGRIC_INVOICE_DOWN_QUERY,"/etax-bill/farm-product/invoice/header/query");
				put(MSG_NEW_AGRIC_INVOICE_HANDLE_APPLY,"/etax-bill/farm-product/invoice/check/apply");
				put(MSG_NEW_AGRIC_INVOICE_HANDLE_QUERY,"/etax-bill/farm-product/invoice/check/query");
				put(MSG_NEW_HEADER_DOWN_UNCONFIRMED,"/etax-bill/invoice/unconfirmed/header/apply");
				put(MSG_NEW_HEADER_DOWN_UNCONFIRMED_QUERY,"/etax-bill/invoice/unconfirmed/header/query");
				put(MSG_NEW_HEADER_DOWN_CONFIRMED,"/etax-bill/invoice/confirmed/header/apply");
				put(MSG_NEW_HEADER_DOWN_CONFIRMED_QUERY,"/etax-bill/invoice/confirmed/header/query");
				put(MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED,"/etax-bill/customs/unconfirmed/header/apply");
				put(MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED_QUERY,"/etax-bill/customs/unconfirmed/header/query");
				put(MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED,"/etax-bill/customs/confirmed/header/apply");
				put(MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED_QUERY,"/etax-bill/customs/confirmed/header/query");
				put(MSG_NEW_ETAX_INVOICE_FULL_APPLY,"/etax-bill/invoice/full/apply");
				put(MSG_NEW_ETAX_INVOICE_FULL_QUERY,"/etax-bill/invoice/full/query");
				put(MSG_NEW_ETAX_CUSTOMS_FULL_APPLY,"/etax-bill/customs/full/apply");
				put(MSG_NEW_ETAX_CUSTOMS_FULL_QUERY,"/etax-bill/customs/full/query");
				put(MSG_NEW_ETAX_ELE_FILEDOWN_APPLY,"/etax-bill/invoice/file/download/apply");
				put(MSG_NEW_ETAX_ELE_FILEDOWN_QUERY,"/etax-bill/invoice/file/download/query");
				put(MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED,"/etax-bill/withhold/voucher/unconfirmed/header/apply");
				put(MSG_NEW_WITHHOLDING_HEADER_UNCONFIRMED_QUERY,"/etax-bill/withhold/voucher/unconfirmed/header/query");
				put(MSG_NEW_WITHHOLDING_HEADER_CONFIRMED,"/etax-bill/withhold/voucher/confirmed/header/apply");
				put(MSG_NEW_WITHHOLDING_HEADER_CONFIRMED_QUERY,"/etax-bill/withhold/voucher/confirmed/header/query");
				put(MSG_NEW_ETAX_DISCARD_TASKS,"/etax-bill/fpdk/discard/tasks");
				put(BATCH_QUERY_INPUT_ASYNC_TASK,"/etax-bill/fpdk/input/query/tasks/status");
				// Public and private match paths are registered side by side, so choosing between
				// them is left to the caller's choice of key.
				put(MSG_BILL_MATCH_APPLY, "/ai/knowledge/nlpService/item/match/push");
				put(MSG_BILL_MATCH_APPLY_PRIVATE, "/nlpService/item/match/push");
				put(MSG_BILL_MATCH_QUERY, "/ai/knowledge/nlpService/item/match/query");
				put(MSG_BILL_MATCH_QUERY_PRIVATE, "/nlpService/item/match/query");
				// Repeats the earlier MSG_CONTRACT entry with an identical path, so the map still
				// holds one entry for that key.
				put(MSG_CONTRACT,"/m3/bill/firmament/img/contract-recognition");
				put(MSG_BILL_DELETE,"/m4/fpzs/expense/invoice/del");
				// Statistics apply/query pairs for the generate and confirm flows.
				put(MSG_ETAX_CREATE_STATISTICS_APPLY,"/etax-bill/fpdk/statistics/generateAndRevoke/apply");
				put(MSG_ETAX_CREATE_STATISTICS_QUERY,"/etax-bill/fpdk/statistics/generateAndRevoke/query");
				put(MSG_ETAX_CONFIRM_STATISTICS_APPLY,"/etax-bill/fpdk/statistics/confirmAndRevoke/apply");
				put(MSG_ETAX_CONFIRM_STATISTICS_QUERY,"/etax-bill/fpdk/statistics/confirmAndRevoke/query");
				// Last entry; any key not put by here makes getUrl return null.
				put(AI_SENDINFO,"/m3/bill/firmament/ai/sendinfo");
            }
        };
    }
}
