package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers shared by the services: JSON lookups, multi-value settings, batched waiting on futures,
 * custom error codes, log masking and a few settings.
 */
public class CommonUtils {

    private static final Log LOGGER = LogFactory.getLog(CommonUtils.class);

    /** A token carried as a URL parameter (access_token=... or token=...). */
    private static final Pattern URL_TOKEN = Pattern.compile("[?&](?:access_token|token)=([^&#]*)",
        Pattern.CASE_INSENSITIVE);

    private static final String MASK = "***";

    /** Default of rim_config.temp_file_max_timeout, in seconds (ten days). */
    private static final int TEMP_FILE_MAX_TIMEOUT = 864000;

    /** Default of rim_config.import_item_balance, the allowed deviation of a detail line's tax. */
    private static final String IMPORT_ITEM_BALANCE = "0.06";

    /** The first non-empty value among the keys, converted to the class; null when none. */
    public static <T> T getJsonValue(Map<String, Object> json, Class<T> clazz, String... keys) {
        return getJsonValue(json, clazz, true, keys);
    }

    /**
     * The value of the first key that has one, converted to the class; null when none. With
     * skipEmpty, null, blank text and empty collections are passed over; without it, the first
     * non-null value is taken even when empty.
     */
    public static <T> T getJsonValue(Map<String, Object> json, Class<T> clazz, boolean skipEmpty, String... keys) {
        if (json == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            Object value = json.get(key);
            if (value == null || (skipEmpty && isEmptyValue(value))) {
                continue;
            }
            return TypeUtils.cast(value, clazz, ParserConfig.getGlobalInstance());
        }
        return null;
    }

    /** The values of a multi-value text such as ",1,2," or "1001,1002", trimmed, blanks dropped; a new, modifiable list. */
    public static List<String> getMultiValues(String values) {
        List<String> list = new ArrayList<>();
        if (StringUtils.isBlank(values)) {
            return list;
        }
        for (String value : values.split(",")) {
            if (StringUtils.isNotBlank(value)) {
                list.add(value.trim());
            }
        }
        return list;
    }

    /**
     * Waits for the submitted futures once a whole batch of poolSize is out, that is when index is a
     * multiple of poolSize (pass poolSize itself to wait for the rest). The waited futures are
     * removed from the list and their results returned, so each result is returned once; a failed
     * task gives null. Between batches an empty list is returned.
     */
    public static <T> List<T> futureWait(List<Future<T>> futures, int poolSize, int index) {
        List<T> results = new ArrayList<>();
        if (futures == null || futures.isEmpty() || poolSize <= 0 || index % poolSize != 0) {
            return results;
        }
        Iterator<Future<T>> iterator = futures.iterator();
        while (iterator.hasNext()) {
            Future<T> future = iterator.next();
            try {
                results.add(future.get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                results.add(null);
            } catch (ExecutionException e) {
                LOGGER.error("futureWait task failed", e.getCause());
                results.add(null);
            }
            iterator.remove();
        }
        return results;
    }

    /**
     * The custom error code configured in rim_error_code for the interface group and outside code
     * (rim_code, rim_desc); null when none is configured.
     */
    public static ErrorCode getCustomErrorCode(String group, String code) {
        if (StringUtils.isBlank(group) || StringUtils.isBlank(code)) {
            return null;
        }
        QFilter filter = new QFilter("interface", "=", group).and(new QFilter("out_code", "=", code));
        DynamicObject row = QueryServiceHelper.queryOne("rim_error_code", "rim_code,rim_desc", filter.toArray());
        if (row == null) {
            return null;
        }
        return new ErrorCode(row.getString("rim_code"), row.getString("rim_desc"));
    }

    /** True when the result's errcode is one of the codes. */
    public static boolean isMatchErrcodes(JSONObject result, String... codes) {
        if (result == null || codes == null) {
            return false;
        }
        String errcode = result.getString("errcode");
        for (String code : codes) {
            if (code != null && code.equals(errcode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when both objects name the same bill by invoiceCode and invoiceNo. Customs bills
     * (billType "1") and withholding certificates (billType "2") are compared by number only.
     */
    public static boolean compareInvoiceCodeNo(JSONObject first, JSONObject second, String billType) {
        if (first == null || second == null) {
            return false;
        }
        String firstNo = StringUtils.trimToEmpty(first.getString("invoiceNo"));
        if (firstNo.isEmpty() || !firstNo.equals(StringUtils.trimToEmpty(second.getString("invoiceNo")))) {
            return false;
        }
        if ("1".equals(billType) || "2".equals(billType)) {
            return true;
        }
        return StringUtils.trimToEmpty(first.getString("invoiceCode"))
            .equals(StringUtils.trimToEmpty(second.getString("invoiceCode")));
    }

    /** Copies the keys that have a value in source into target, replacing target's values. */
    public static void copyData(JSONObject target, JSONObject source, String... keys) {
        if (target == null || source == null || keys == null) {
            return;
        }
        for (String key : keys) {
            Object value = source.get(key);
            if (value != null) {
                target.put(key, value);
            }
        }
    }

    /** The invoice's code followed by its number, or the number alone without a code. */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        return StringUtils.trimToEmpty(invoiceCode) + StringUtils.trimToEmpty(invoiceNo);
    }

    /**
     * In unit-test mode (rim_config.unit_test), the canned result cached under prefix + apiType;
     * otherwise, or when none is cached, null.
     */
    public static String getUnitTestResult(String prefix, String apiType) {
        if (!RimConfigUtils.isUnitTest()) {
            return null;
        }
        return CacheHelper.get(StringUtils.defaultString(prefix) + StringUtils.defaultString(apiType));
    }

    /** The full object of the entity that the filters find first, or null. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, 1);
        if (pks == null || pks.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pks.get(0), entity);
    }

    /** The JSON text with the values of the keys (top level) replaced by ***; text that is not a JSON object is returned as it is. */
    public static String replaceSensitiveData(String json, String... keys) {
        if (StringUtils.isBlank(json) || keys == null) {
            return json;
        }
        JSONObject object;
        try {
            object = JSON.parseObject(json);
        } catch (RuntimeException e) {
            return json;
        }
        if (object == null) {
            return json;
        }
        for (String key : keys) {
            if (object.get(key) != null) {
                object.put(key, MASK);
            }
        }
        return object.toJSONString();
    }

    /** The URL with the value of its token parameter masked, for logs; "" for null. */
    public static String getUrlLog(String url) {
        if (url == null) {
            return "";
        }
        Matcher matcher = URL_TOKEN.matcher(url);
        StringBuffer masked = new StringBuffer();
        while (matcher.find()) {
            String whole = matcher.group();
            String token = matcher.group(1);
            String replacement = token.isEmpty() ? whole : whole.substring(0, whole.length() - token.length()) + MASK;
            matcher.appendReplacement(masked, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(masked);
        return masked.toString();
    }

    /** The value of the URL's token parameter (access_token or token), or "" when it has none. */
    public static String extractUrlToken(String url) {
        if (url == null) {
            return "";
        }
        Matcher matcher = URL_TOKEN.matcher(url);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** Setting rim_config.import_item_balance: the allowed deviation of a detail line's tax (default 0.06). */
    public static BigDecimal getImportItemBalance() {
        String value = RimConfigUtils.getConfig("import_item_balance");
        if (StringUtils.isNotBlank(value)) {
            try {
                return new BigDecimal(value.trim()).abs();
            } catch (NumberFormatException e) {
                LOGGER.info("import_item_balance is not a number: {}", value);
            }
        }
        return new BigDecimal(IMPORT_ITEM_BALANCE);
    }

    /** Setting rim_config.temp_file_max_timeout: seconds that temporary files and import results are kept (default 864000). */
    public static int getTempFileMaxTimeout() {
        return RimConfigUtils.getPageSizeFromConfig(TEMP_FILE_MAX_TIMEOUT, "temp_file_max_timeout");
    }

    private static boolean isEmptyValue(Object value) {
        if (value instanceof CharSequence) {
            return StringUtils.isBlank((CharSequence) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }
}
