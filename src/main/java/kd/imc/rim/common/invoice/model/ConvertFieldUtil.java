/*
 * All state is static and built once in the static block: the head-key aliases that
 * fillStandardKeys reads and the goods-line class per type that convertItems reads; neither map
 * changes afterwards. Each public conversion takes one of two routes. The reflective route,
 * toEntity, creates the model class and sets each field through castValue. The JSON route copies
 * the source, rebuilds the goods lines under "items" and, for check answers, fills the head keys
 * and normalises the date. checkNullValidate and getInvoiceCheckPart read only the standard keys,
 * so a raw channel answer needs one of these conversions or getStandardInvoice first. castValue
 * and toEntity log a failure and return null instead of throwing.
 */
package kd.imc.rim.common.invoice.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.type.items.AirEleItems;
import kd.imc.rim.common.invoice.model.type.items.AirItems;
import kd.imc.rim.common.invoice.model.type.items.CustomItems;
import kd.imc.rim.common.invoice.model.type.items.ElectricItems;
import kd.imc.rim.common.invoice.model.type.items.OrdinaryItems;
import kd.imc.rim.common.invoice.model.type.items.SpecialItems;
import kd.imc.rim.common.utils.DateUtils;

/**
 * Turns check answers and recognition results into invoice entities that serialize to the
 * standard invoice JSON (camelCase keys, "invoiceType" the type id, goods lines under "items").
 * <p>
 * A type with a model class (InputInvoiceTypeEnum.getClazzByCode) becomes an instance of that
 * class, each field taken from the first present key of its @CheckConvert (check) or
 * @RecognitionConvert (recognition) list, or from the field's own name when it has no list. Any
 * other type becomes a JSONObject: the source's keys, the standard head keys filled from the
 * channels' names for them, and the goods lines converted through the type's items class.
 */
public class ConvertFieldUtil {

    private static Log logger = LogFactory.getLog(ConvertFieldUtil.class);

    private static final String ITEMS = "items";

    private static final String INVOICE_TYPE = "invoiceType";

    /**
     * The pattern reads the year, month and day at the start of a text, with an optional -, /, .
     * or Chinese unit after the year and the month. Text after the day is ignored, and formatDate
     * pads the month and day to two digits, so yyyy/M/d becomes yyyy-MM-dd.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("^(\\d{4})[-/.年]?(\\d{1,2})[-/.月]?(\\d{1,2})");

    /** Standard head key to the names the check channels give the same value, tried in order. */
    private static final Map<String, String[]> CHECK_MAIN_KEYS = new LinkedHashMap<>();

    /** Goods-line class per type id. */
    private static final Map<Long, Class<?>> ITEMS_CLASSES = new HashMap<>();

    static {
        // getValue tries each alias list from left to right, so for invoiceAmount a non-blank
        // "amount" wins over "hjje" and "je".
        CHECK_MAIN_KEYS.put("invoiceCode", new String[]{"fpdm"});
        CHECK_MAIN_KEYS.put("invoiceNo", new String[]{"fphm"});
        CHECK_MAIN_KEYS.put("invoiceDate", new String[]{"issueDate", "kprq"});
        CHECK_MAIN_KEYS.put("invoiceAmount", new String[]{"amount", "hjje", "je"});
        CHECK_MAIN_KEYS.put("totalTaxAmount", new String[]{"taxAmount", "hjse", "se"});
        CHECK_MAIN_KEYS.put("totalAmount", new String[]{"jshj"});
        CHECK_MAIN_KEYS.put("checkCode", new String[]{"jym"});
        CHECK_MAIN_KEYS.put("buyerName", new String[]{"purchaserName", "gmfmc"});
        CHECK_MAIN_KEYS.put("buyerTaxNo", new String[]{"purchaserTaxNo", "gmfnsrsbh"});
        CHECK_MAIN_KEYS.put("buyerAddress", new String[]{"buyerAddressPhone", "gmfdzdh"});
        CHECK_MAIN_KEYS.put("buyerAccount", new String[]{"buyerBankAccount", "gmfyhzh"});
        CHECK_MAIN_KEYS.put("salerName", new String[]{"sellerName", "xsfmc"});
        CHECK_MAIN_KEYS.put("salerTaxNo", new String[]{"sellerTaxNo", "xsfnsrsbh"});
        CHECK_MAIN_KEYS.put("salerAddress", new String[]{"salerAddressPhone", "sellerAddressPhone", "xsfdzdh"});
        CHECK_MAIN_KEYS.put("salerAccount", new String[]{"salerBankAccount", "sellerBankAccount", "xsfyhzh"});
        CHECK_MAIN_KEYS.put("remark", new String[]{"bz"});

        // A type that is not listed here, such as motor or used-car, has no goods-line class, so
        // convertItems keeps its lines exactly as they arrive; several types share one class.
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), SpecialItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), SpecialItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(), OrdinaryItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), OrdinaryItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.ORDINARY_ROLL.getCode(), OrdinaryItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(), OrdinaryItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), ElectricItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), ElectricItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode(), ElectricItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode(), AirEleItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode(), AirEleItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.AIR_INVOICE.getCode(), AirItems.class);
        ITEMS_CLASSES.put(InputInvoiceTypeEnum.HGJKS.getCode(), CustomItems.class);
    }

    /**
     * The entity of a check answer: data holds the answer's head, with its goods lines under
     * itemsKey ("items", "detailList", "hwxx"). The result's invoiceType is the given type.
     */
    public static Object convertCheckEntityByInvoiceType(Long invoiceType, JSONObject data, String itemsKey) {
        if (data == null) {
            return null;
        }
        // A type with a model class takes the reflective route, where each field is read through
        // its @CheckConvert keys and the items field is read from itemsKey.
        Class<?> clazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
        if (clazz != null) {
            return toEntity(clazz, data, true, itemsKey, null, invoiceType);
        }
        // The answer is copied into a new map, so filling keys and removing itemsKey do not change
        // the caller's data; the nested values are still shared with it.
        JSONObject entity = new JSONObject(new LinkedHashMap<>(data));
        fillStandardKeys(entity);
        // Only a text date is normalised here, and a text that does not start with a date is
        // replaced by null; a Date or a number is left as it is.
        Object invoiceDate = entity.get("invoiceDate");
        if (invoiceDate instanceof String) {
            entity.put("invoiceDate", formatDate(invoiceDate));
        }
        if (invoiceType != null) {
            entity.put(INVOICE_TYPE, invoiceType);
        }
        // The lines are read from the original data, and a non-standard list key such as "hwxx" is
        // then dropped from the copy, so the lines appear only once, under "items".
        JSONArray items = getItems(data, itemsKey, null);
        if (itemsKey != null && !ITEMS.equals(itemsKey)) {
            entity.remove(itemsKey);
        }
        if (items != null) {
            // A null type finds no class, because HashMap.get(null) returns null here, so the
            // lines are kept unconverted.
            entity.put(ITEMS, convertItems(ITEMS_CLASSES.get(invoiceType), items, true));
        }
        return entity;
    }

    /**
     * Same as the four-argument form, with no wrapping level.
     */
    public static void convertRecognitionEntity(List<Object> entityList, JSONArray recognitionArray, String itemsKey) {
        convertRecognitionEntity(entityList, recognitionArray, itemsKey, null);
    }

    /**
     * Adds one entity per recognised invoice to entityList. The goods lines are read under
     * itemsKey; itemKey names the level that may wrap them (an object holding the line list, or a
     * line holding its fields).
     */
    public static void convertRecognitionEntity(List<Object> entityList, JSONArray recognitionArray, String itemsKey,
            String itemKey) {
        if (entityList == null || recognitionArray == null) {
            return;
        }
        for (Object object : recognitionArray) {
            // Elements that are not maps, such as text or null, are skipped, so entityList can
            // grow by fewer entries than the array holds.
            if (!(object instanceof Map)) {
                continue;
            }
            JSONObject source = toJSONObject(object);
            // A recognition result carries its own type, as an id or a cloud type code; the check
            // route is given its type by the caller instead.
            Long invoiceType = toInvoiceType(source.get(INVOICE_TYPE));
            Class<?> clazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
            if (clazz != null) {
                entityList.add(toEntity(clazz, source, false, itemsKey, itemKey, invoiceType));
                continue;
            }
            // Unlike the check route, this route does not fill head keys from aliases and leaves
            // the date as it was recognised.
            JSONObject entity = new JSONObject(new LinkedHashMap<>(source));
            if (invoiceType != null) {
                entity.put(INVOICE_TYPE, invoiceType);
            }
            JSONArray items = getItems(source, itemsKey, itemKey);
            if (itemsKey != null && !ITEMS.equals(itemsKey)) {
                entity.remove(itemsKey);
            }
            if (items != null) {
                entity.put(ITEMS, convertItems(ITEMS_CLASSES.get(invoiceType), items, false));
            }
            entityList.add(entity);
        }
    }

    /**
     * Whether the invoice carries the values its type needs to be kept as an invoice. The type is
     * the one of the model class when clazz is one, else the invoice's own invoiceType.
     */
    public static boolean checkNullValidate(JSONObject invoice, Class<?> clazz) {
        if (invoice == null) {
            return false;
        }
        // A model class maps back to the first enum type whose class it is, so a class shared by
        // several types resolves to the first of them.
        Long invoiceType = getTypeByClass(clazz);
        if (invoiceType == null) {
            invoiceType = toInvoiceType(invoice.get(INVOICE_TYPE));
        }
        String[] required = getRequiredKeys(invoiceType);
        // An unknown type fails validation rather than passing with nothing required.
        if (required == null) {
            return false;
        }
        // A key is blank when its value is null or whitespace after toString, so a zero amount
        // counts as present.
        for (String key : required) {
            if (isBlank(invoice.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The check request of a recognised invoice, or null when the type, number, date or amount is
     * missing, or the code of a type that has codes. Electric types, used cars and 20-digit numbers
     * are checked with the total amount, the others with the amount without tax.
     */
    public static CheckParam getInvoiceCheckPart(JSONObject invoice) {
        if (invoice == null) {
            return null;
        }
        Long invoiceType = toInvoiceType(invoice.get(INVOICE_TYPE));
        if (invoiceType == null) {
            return null;
        }
        String invoiceNo = trimToEmpty(invoice.get("invoiceNo"));
        String invoiceCode = trimToEmpty(invoice.get("invoiceCode"));
        String invoiceDate = formatDate(invoice.get("invoiceDate"));
        // A 20-digit number with no code is treated as fully electronic whatever its type id, so
        // an ordinary paper type in that shape is checked with totalAmount and also passes the
        // code test below.
        boolean allElectric = invoiceNo.length() == 20 && invoiceCode.isEmpty();
        boolean useTotal = InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType) || allElectric;
        // castValue turns "1,234.50" into 1234.50; blank or unparsable text becomes null, and the
        // request is then refused.
        BigDecimal amount = (BigDecimal) castValue(invoice.get(useTotal ? "totalAmount" : "invoiceAmount"),
                BigDecimal.class);
        if (invoiceNo.isEmpty() || invoiceDate == null || amount == null) {
            return null;
        }
        // Only types that need a code are refused for lacking one; an electronic type or a fully
        // electronic number passes without a code.
        if (invoiceCode.isEmpty() && !InputInvoiceTypeEnum.isEleInvoice(invoiceType) && !allElectric) {
            return null;
        }
        return new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, amount,
                trimToEmpty(invoice.get("checkCode")), null);
    }

    /**
     * Brings an invoice JSON to the standard keys in place: blank head keys are filled from the
     * channels' names for them, invoiceType becomes the type id, and a compact text date becomes
     * yyyy-MM-dd.
     */
    public static void getStandardInvoice(JSONObject invoice) {
        if (invoice == null) {
            return;
        }
        fillStandardKeys(invoice);
        // An invoiceType value that cannot be resolved is left as it was, not removed.
        Long invoiceType = toInvoiceType(invoice.get(INVOICE_TYPE));
        if (invoiceType != null) {
            invoice.put(INVOICE_TYPE, invoiceType);
        }
        Object invoiceDate = invoice.get("invoiceDate");
        // Only texts of 11 characters or fewer are rewritten, so a date followed by a time keeps
        // its time; a short text with no leading date becomes null.
        if (invoiceDate instanceof String && ((String) invoiceDate).trim().length() <= 11) {
            invoice.put("invoiceDate", formatDate(invoiceDate));
        }
    }

    /**
     * Prepares a Leqi check answer in place: the parts it nests per invoice kind are lifted to the
     * top level (without replacing a value there), and the car prices stand in for the amounts of
     * motor and used-car invoices.
     */
    public static void mixLqPartField(JSONObject data, Long invoiceType) {
        if (data == null) {
            return;
        }
        // The loop walks a copy of the values because the put below adds keys to data; walking the
        // live view while adding keys could throw a concurrent modification error.
        for (Object value : new ArrayList<>(data.values())) {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    String key = String.valueOf(entry.getKey());
                    // A nested key fills only a top-level key that is missing or blank. Across
                    // several nested parts, the first non-blank value reached stays, and values
                    // held in lists are not lifted.
                    if (isBlank(data.get(key))) {
                        data.put(key, entry.getValue());
                    }
                }
            }
        }
        // hjje and jshj are the aliases that fillStandardKeys later maps to invoiceAmount and
        // totalAmount, so the car prices end up under the standard amount keys; each is written
        // only when its target is blank.
        if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)) {
            putIfBlank(data, "hjje", data.get("cjfy"));
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
            putIfBlank(data, "jshj", data.get("cjhj"));
            putIfBlank(data, "hjje", data.get("cjhj"));
        }
    }

    /**
     * The fields of entityClass taken from invoice, as standard JSON without null values: mode "2"
     * reads a check result (@CheckConvert keys), any other mode the face data
     * (@RecognitionConvert keys).
     */
    @SuppressWarnings("rawtypes")
    public static JSONObject convert(Class entityClass, JSONObject invoice, String mode) {
        // Returns an empty object rather than null, so callers can read keys without a null check.
        if (entityClass == null || invoice == null) {
            return new JSONObject();
        }
        Object entity = toEntity(entityClass, invoice, "2".equals(mode), ITEMS, null,
                toInvoiceType(invoice.get(INVOICE_TYPE)));
        // The round trip through fastjson turns the entity into a plain JSONObject, and fastjson's
        // default serialisation leaves out null fields.
        JSONObject result = entity == null ? null : JSON.parseObject(JSON.toJSONString(entity));
        return result == null ? new JSONObject() : result;
    }

    /**
     * Creates the instance through its no-argument constructor and fills the fields declared on
     * clazz itself, so inherited fields stay unset.
     */
    private static Object toEntity(Class<?> clazz, JSONObject source, boolean check, String itemsKey, String itemKey,
            Long invoiceType) {
        Object entity;
        try {
            // A class with no accessible no-argument constructor lands in the catch, which logs
            // the error and returns null.
            entity = clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            logger.error("ConvertFieldUtil cannot create " + clazz.getName(), e);
            return null;
        }
        for (Field field : clazz.getDeclaredFields()) {
            // Static fields, such as constants in a model class, are skipped.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object value;
            if (INVOICE_TYPE.equals(field.getName())) {
                // A non-null id from the caller wins; only without one is the type read from the
                // source's keys and resolved through the enum.
                value = invoiceType != null ? invoiceType : toInvoiceType(getValue(source, getKeys(field, check)));
            } else if (ITEMS.equals(field.getName()) && itemsKey != null) {
                value = getItems(source, itemsKey, itemKey);
            } else {
                value = getValue(source, getKeys(field, check));
            }
            Object fieldValue = castValue(value, field.getType());
            // A null after casting leaves the field at its default, so a missing key never clears
            // a value that the constructor set.
            if (fieldValue != null) {
                try {
                    field.setAccessible(true);
                    field.set(entity, fieldValue);
                } catch (IllegalAccessException e) {
                    logger.error("ConvertFieldUtil cannot set " + field.getName(), e);
                }
            }
        }
        return entity;
    }

    /**
     * Map lines become itemsClass instances; a non-map line, or any line when there is no class,
     * is kept as it is. Null lines and lines whose entity cannot be built are dropped, so the
     * result can be shorter than items.
     */
    private static List<Object> convertItems(Class<?> itemsClass, JSONArray items, boolean check) {
        List<Object> result = new ArrayList<>(items.size());
        for (Object item : items) {
            if (itemsClass != null && item instanceof Map) {
                Object entity = toEntity(itemsClass, toJSONObject(item), check, null, null, null);
                if (entity != null) {
                    result.add(entity);
                }
            } else if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * A field without the annotation for the current mode is read under its own name, so a plain
     * standard key works in both modes.
     */
    private static String[] getKeys(Field field, boolean check) {
        if (check) {
            CheckConvert checkConvert = field.getDeclaredAnnotation(CheckConvert.class);
            if (checkConvert != null) {
                return checkConvert.keys();
            }
        } else {
            RecognitionConvert recognitionConvert = field.getDeclaredAnnotation(RecognitionConvert.class);
            if (recognitionConvert != null) {
                return recognitionConvert.keys();
            }
        }
        return new String[]{field.getName()};
    }

    /** The first non-blank value among the keys. */
    private static Object getValue(Map<String, Object> source, String[] keys) {
        // For example, with keys {"invoiceNo", "InvoiceNo"}, a value of " " under invoiceNo and
        // "123" under InvoiceNo gives "123"; if every key is blank the result is null.
        for (String key : keys) {
            Object value = source.get(key);
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /** The goods lines under itemsKey, unwrapped from an itemKey level, or null when there are none. */
    private static JSONArray getItems(JSONObject source, String itemsKey, String itemKey) {
        Object raw = itemsKey == null ? null : source.get(itemsKey);
        // A text value is parsed as JSON, and text that cannot be parsed means there are no lines.
        if (raw instanceof String) {
            try {
                raw = JSON.parse((String) raw);
            } catch (Exception e) {
                return null;
            }
        }
        // An object that holds the lines under itemKey is unwrapped by one level; an object
        // without that key is taken below as a single line.
        if (raw instanceof Map && itemKey != null && ((Map<?, ?>) raw).containsKey(itemKey)) {
            raw = ((Map<?, ?>) raw).get(itemKey);
        }
        JSONArray items;
        if (raw instanceof List) {
            // The list is copied so that the replacements below do not change the source.
            items = new JSONArray(new ArrayList<>((List<?>) raw));
        } else if (raw instanceof Map) {
            items = new JSONArray();
            items.add(raw);
        } else {
            return null;
        }
        // With itemKey "item", [{"item":{...}}] becomes [{...}]; a line whose itemKey value is not
        // an object stays as it is.
        if (itemKey != null) {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof Map && ((Map<?, ?>) item).get(itemKey) instanceof Map) {
                    items.set(i, ((Map<?, ?>) item).get(itemKey));
                }
            }
        }
        return items;
    }

    /**
     * Each blank standard head key is filled from its aliases, and present values are left alone;
     * the alias keys stay in the object next to the standard one.
     */
    private static void fillStandardKeys(JSONObject invoice) {
        for (Map.Entry<String, String[]> entry : CHECK_MAIN_KEYS.entrySet()) {
            if (isBlank(invoice.get(entry.getKey()))) {
                Object value = getValue(invoice, entry.getValue());
                if (value != null) {
                    invoice.put(entry.getKey(), value);
                }
            }
        }
    }

    private static Long getTypeByClass(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        // Scans the enum values in order and returns the first whose model class equals clazz; a
        // class that no type uses gives null.
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            if (clazz.equals(InputInvoiceTypeEnum.getClazzByCode(type.getCode()))) {
                return type.getCode();
            }
        }
        return null;
    }

    /** The keys an invoice of the type must carry; null for an unknown type. */
    private static String[] getRequiredKeys(Long invoiceType) {
        // A type with no entity counts as unknown, which makes checkNullValidate fail.
        if (invoiceType == null || InputInvoiceTypeEnum.getEntity(invoiceType) == null) {
            return null;
        }
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            return new String[]{"invoiceCode", "invoiceNo", "invoiceDate", "invoiceAmount", "checkCode"};
        }
        if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
            return new String[]{"invoiceCode", "invoiceNo", "invoiceDate", "invoiceAmount"};
        }
        if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            return new String[]{"invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"};
        }
        // The air ticket type is tested before isEleInvoice, so it also needs otherTotalTaxAmount
        // whatever isEleInvoice returns for it.
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            return new String[]{"invoiceNo", "invoiceDate", "totalAmount", "otherTotalTaxAmount"};
        }
        if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
            return new String[]{"invoiceNo", "invoiceDate", "totalAmount"};
        }
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            return new String[]{"invoiceNo", "invoiceDate"};
        }
        if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            return new String[]{"totalAmount", "currencyName"};
        }
        // Any other known type needs only totalAmount.
        return new String[]{"totalAmount"};
    }

    /** The type id of an id or a cloud type code, as number or text; null when unknown. */
    private static Long toInvoiceType(Object value) {
        if (isBlank(value)) {
            return null;
        }
        // Both a number and its text go through toString and trim, so they resolve to the same id.
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(value.toString().trim());
    }

    private static Object castValue(Object value, Class<?> target) {
        if (value == null) {
            return null;
        }
        try {
            // A String field accepts any value, including blank text, and a Date is turned into
            // text through DateUtils.format.
            if (target == String.class) {
                return value instanceof Date ? DateUtils.format((Date) value)
                        : value.toString();
            }
            // For every other target type, a blank value means unset.
            if (isBlank(value)) {
                return null;
            }
            if (target == BigDecimal.class) {
                if (value instanceof BigDecimal) {
                    return value;
                }
                // Thousands separators are removed and a trailing percent moves the point two
                // places to the left: "1,234.5" gives 1234.5, and "13%" gives 0.13.
                String text = value.toString().trim().replace(",", "");
                if (text.endsWith("%")) {
                    return new BigDecimal(text.substring(0, text.length() - 1).trim()).movePointLeft(2);
                }
                return new BigDecimal(text);
            }
            if (target == Date.class && value instanceof String) {
                String date = formatDate(value);
                String text = ((String) value).trim();
                // Only texts of 11 characters or fewer are parsed here; a longer text, such as one
                // with a time, falls through to TypeUtils.cast.
                if (date != null && text.length() <= 11) {
                    return new SimpleDateFormat("yyyy-MM-dd").parse(date);
                }
            }
            if (target == JSONArray.class) {
                if (value instanceof JSONArray) {
                    return value;
                }
                // A list is copied into a new JSONArray; any other value is parsed as JSON array
                // text.
                return value instanceof List ? new JSONArray(new ArrayList<>((List<?>) value))
                        : JSON.parseArray(value.toString());
            }
            // Any other target uses fastjson's TypeUtils conversion, which turns "5" into a Long,
            // for example.
            return TypeUtils.cast(value, target, ParserConfig.getGlobalInstance());
        } catch (Exception e) {
            // A conversion error is logged at info level and gives null, so one bad value leaves
            // its field unset instead of failing the whole invoice.
            logger.info("ConvertFieldUtil skips value {} for {}", value, target.getSimpleName());
            return null;
        }
    }

    /** A date as yyyy-MM-dd, from a Date, epoch milliseconds or a text starting with the date. */
    private static String formatDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        String text = value.toString().trim();
        // A Number, or a text of nine or more digits, is read as epoch milliseconds, so an
        // eight-digit compact yyyyMMdd text still reaches the pattern below.
        if (value instanceof Number || text.matches("\\d{9,}")) {
            return DateUtils.format(new Date(Long.parseLong(text)));
        }
        Matcher matcher = DATE_PATTERN.matcher(text);
        // A text that does not start with a date gives null.
        if (!matcher.find()) {
            return null;
        }
        return String.format("%s-%02d-%02d", matcher.group(1), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)));
    }

    private static JSONObject toJSONObject(Object map) {
        // A JSONObject is returned as it is. Other maps are copied with each key turned into text
        // by String.valueOf, so a null key becomes "null".
        if (map instanceof JSONObject) {
            return (JSONObject) map;
        }
        JSONObject result = new JSONObject();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet()) {
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return result;
    }

    private static void putIfBlank(JSONObject data, String key, Object value) {
        // Nothing is written over a present value, and a blank source value is never written.
        if (isBlank(data.get(key)) && !isBlank(value)) {
            data.put(key, value);
        }
    }

    private static boolean isBlank(Object value) {
        // Text made only of whitespace counts as blank; numbers and other objects are judged by
        // their toString form.
        return value == null || value.toString().trim().isEmpty();
    }

    private static String trimToEmpty(Object value) {
        // Null becomes empty text, so getInvoiceCheckPart can test length and emptiness without
        // null checks.
        return value == null ? "" : value.toString().trim();
    }
}
