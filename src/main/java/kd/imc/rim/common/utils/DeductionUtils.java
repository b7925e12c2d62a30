/*
 * Computes the deductible input tax on train, air, road-passenger and ship tickets, and supplies
 * helpers for the invoice deduction and download workflow. These helpers enrich downloaded invoice
 * JSON, stage it in rim_input_table for a later asynchronous save, validate imported deduction
 * fields, map labels to codes, build retry error-code sets and show page-cached results. The four
 * ticket calculators share one path: the invoice date must follow FIRST_TAX_PERIOD, checkPlace
 * excludes certain places, taxRateByInvoiceDate gives a rate, and the tax is amount / (1 + rate) ×
 * rate. Login failures, statistics-table status and operation results are kept in caches that
 * later calls read back.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.message.exception.MsgException;

public class DeductionUtils {
    private static Log logger = LogFactory.getLog(DeductionUtils.class);
    /**
     * Ticket type codes from InputInvoiceTypeEnum. They key both rate maps and are the only four
     * codes countDeductionType accepts.
     */
    private static final Long TRAIN_INVOICE_TYPE = InputInvoiceTypeEnum.TRAIN_INVOICE.getCode();
    private static final Long AIR_INVOICE_TYPE = InputInvoiceTypeEnum.AIR_INVOICE.getCode();
    private static final Long TRANSPORT_INVOICE_TYPE = InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode();
    private static final Long SHIP_INVOICE_TYPE = InputInvoiceTypeEnum.BOAT_INVOICE.getCode();
    /**
     * Rates carry six decimal places. The ONE constants fill taxRateMap1 and the TWO constants
     * fill taxRateMap2. Both sets give 0.09 for train and air tickets and 0.03 for road passenger
     * and ship tickets, so the choice between the maps does not change the resulting rate.
     */
    private static final BigDecimal TRAIN_INVOICE_TAXRATE_ONE = new BigDecimal("0.090000");
    private static final BigDecimal AIR_INVOICE_TAXRATE_ONE = new BigDecimal("0.090000");
    private static final BigDecimal TRANSPORT_INVOICE_TAXRATE_ONE = new BigDecimal("0.030000");
    private static final BigDecimal SHIP_INVOICE_TAXRATE_ONE = new BigDecimal("0.030000");
    private static final BigDecimal TRAIN_INVOICE_TAXRATE_TWO = new BigDecimal("0.090000");
    private static final BigDecimal AIR_INVOICE_TAXRATE_TWO = new BigDecimal("0.090000");
    private static final BigDecimal TRANSPORT_INVOICE_TAXRATE_TWO = new BigDecimal("0.030000");
    private static final BigDecimal SHIP_INVOICE_TAXRATE_TWO = new BigDecimal("0.030000");
    /**
     * Cut-off instant, parsed with the pattern yyyy-MM-dd HH:mm:ss on every use. A ticket
     * calculator computes a tax only for an invoice date strictly later than this, and
     * taxRateByInvoiceDate uses it as the lower bound when choosing taxRateMap1.
     */
    private static final String FIRST_TAX_PERIOD="2019-03-31 23:59:59";
    /**
     * 开票日期在首个税期截止时间之后且早于当前时间时使用的税率集合
     */
    private static Map<Long, BigDecimal> taxRateMap1 = new HashMap<>();

    /**
     * 其他情况使用的税率集合
     */
    private static Map<Long, BigDecimal> taxRateMap2 = new HashMap<>();

    static {

        // Both maps are keyed by the four ticket type codes. A lookup with any other type returns
        // null, which the rate methods pass straight back to their callers.
        taxRateMap1.put(TRAIN_INVOICE_TYPE, TRAIN_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(AIR_INVOICE_TYPE, AIR_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(TRANSPORT_INVOICE_TYPE, TRANSPORT_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(SHIP_INVOICE_TYPE, SHIP_INVOICE_TAXRATE_ONE);
        taxRateMap2.put(TRAIN_INVOICE_TYPE, TRAIN_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(AIR_INVOICE_TYPE, AIR_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(TRANSPORT_INVOICE_TYPE, TRANSPORT_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(SHIP_INVOICE_TYPE, SHIP_INVOICE_TAXRATE_TWO);

    }

    /**
     * 根据开票时间计算飞机票的抵扣税额
     *
     * @return BigDecimal
     */
    public static BigDecimal airTaxAmountByInvoiceDate(Date invoiceDate, BigDecimal invoiceAmount, BigDecimal fuelSurcharge, String customerName, BigDecimal otherTotalTaxAmount, BigDecimal totalAmount, BigDecimal airportConstructionFee, String placeOfDeparture, String destination) {
        // Returns null when the invoice amount, fuel surcharge or invoice date is missing. It also
        // returns null when the ticket is not eligible and the component sum does not exceed
        // totalAmount, but returns zero when the ticket is not eligible and the components do
        // exceed totalAmount. customerName is accepted but not read.
        BigDecimal totalTaxAmount = null;
        if (null != invoiceAmount && null != fuelSurcharge && null != invoiceDate) {
            boolean flag = false;
            try {
                // If the constant fails to parse, flag stays false and the ticket is ineligible. A
                // date equal to the cut-off is also ineligible, because Date.after is strict.
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }
            // A departure or destination naming Hong Kong, Macau or Taiwan removes eligibility
            // whatever the date.
            if(checkPlace(placeOfDeparture)||checkPlace(destination)){
                flag=false;
            }
            // The rate is looked up before eligibility is settled. The air code is present in both
            // maps, so the rate is non-null unless the cut-off string fails to parse.
            BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, AIR_INVOICE_TYPE);
            // totalAmountTemp sums the itemised components and is used only for the comparison
            // with totalAmount. Each component is added only when it is below
            // FpzsConstant.sysMaxAmount, so a value at or above that bound is left out of the sum.
            BigDecimal totalAmountTemp = new BigDecimal("0");
            if (null != airportConstructionFee) {
                try {
                    if(airportConstructionFee.compareTo(FpzsConstant.sysMaxAmount)<0){
                        totalAmountTemp = totalAmountTemp.add(airportConstructionFee);
                    }
                }catch (Exception e){}

            }
            // A missing other-tax amount becomes zero, so it can be added to the sum here and
            // subtracted in the over-total branch below.
            if(otherTotalTaxAmount==null){
                otherTotalTaxAmount=BigDecimal.ZERO;
            }
            try {

                if(otherTotalTaxAmount.compareTo(FpzsConstant.sysMaxAmount)<0){
                    totalAmountTemp = totalAmountTemp.add(otherTotalTaxAmount);
                }
            }catch (Exception e){}

            if(fuelSurcharge.compareTo(FpzsConstant.sysMaxAmount)<0){
                totalAmountTemp = totalAmountTemp.add(fuelSurcharge);
            }
            if(invoiceAmount.compareTo(FpzsConstant.sysMaxAmount)<0){
                totalAmountTemp = totalAmountTemp.add(invoiceAmount);
            }


            // When the components add up to more than the printed total, the tax comes from
            // totalAmount minus otherTotalTaxAmount instead of from fare plus fuel. Example at
            // rate 0.09: total 1000 and other tax 50 give 950 / 1.09 = 871.559633 at six places, ×
            // 0.09 = 78.440367, rounded to 78.44. A null totalAmount skips this branch.
            if (null != totalAmount && totalAmountTemp.compareTo(totalAmount) > 0) {
                if (!flag) {
                    return BigDecimal.ZERO;
                }
                //明细合计大于总金额时，按总金额计算
                totalTaxAmount = totalAmount.subtract(otherTotalTaxAmount);
                totalTaxAmount = totalTaxAmount.divide(new BigDecimal("1.00").add(taxRate), 6, BigDecimal.ROUND_HALF_UP).multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
                // compareTo ignores scale, so a result such as 0.00 is replaced by a plain zero of
                // scale 0. The other ticket methods normalise zero the same way.
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
                return totalTaxAmount;
            }
            // Normal path: the base is fare plus fuel surcharge only, with airport fee and other
            // tax excluded. Example at rate 0.09: 800 + 50 = 850, and 850 / 1.09 = 779.816514, ×
            // 0.09 = 70.183486, rounded to 70.18. When flag is false nothing is computed and null
            // is returned.
            if(flag){
                totalTaxAmount = invoiceAmount.add(fuelSurcharge);
                totalTaxAmount = totalTaxAmount.divide(new BigDecimal("1.00").add(taxRate), 6, BigDecimal.ROUND_HALF_UP).multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }


        }
        return totalTaxAmount;
    }

    /**
     * Returns null unless totalAmount and invoiceDate are present and at least one of passenger
     * name or identity number is non-empty. The whole printed total is split at the train rate.
     * Example at 0.09: 100 / 1.09 = 91.743119, × 0.09 = 8.256881, rounded to 8.26. Ineligible
     * tickets return null, not zero.
     */
    public static BigDecimal trainTaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName, String customerIdentityNum, String stationNameGetOn, String stationNameGetOff, String businessType) {
        BigDecimal totalTaxAmount = null;
        if (null != totalAmount && null != invoiceDate && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdentityNum))) {
            boolean flag=false;
            try {
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }
            // Business types "2" and "4" are excluded from deduction whatever the date or
            // stations.
            if ("2".equals(businessType) || "4".equals(businessType)) {
                flag=false;
            }
            if (checkPlace(stationNameGetOn) || checkPlace(stationNameGetOff)) {
                flag=false;
            }
            if(flag){
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, TRAIN_INVOICE_TYPE);
                totalTaxAmount = totalAmount.divide(new BigDecimal("1.00").add(taxRate), 6, BigDecimal.ROUND_HALF_UP).multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }

        }
        return totalTaxAmount;
    }

    /**
     * Uses the same preconditions and eligibility checks as the train method. On the eligible path
     * the insurance premium, when present, is removed from the total before splitting at the
     * transport rate. Example at 0.03: total 103 and premium 3 give 100 / 1.03 = 97.087379, × 0.03
     * = 2.912621, rounded to 2.91.
     */
    public static BigDecimal passengerTransport16TaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName, String customerIdNo, BigDecimal insurancePremium, String stationNameGetOn, String stationNameGetOff) {
        BigDecimal totalTaxAmount = null;
        if (null != totalAmount && null != invoiceDate && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdNo))) {
            boolean flag=false;
            try {
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }
            if (checkPlace(stationNameGetOn) || checkPlace(stationNameGetOff)) {
                flag=false;
            }
            if(flag){
                if (null != insurancePremium) {
                    // The subtraction happens only on the eligible path and changes only the local
                    // parameter. Ineligible tickets return null without any premium handling.
                    totalAmount = totalAmount.subtract(insurancePremium);
                }
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, TRANSPORT_INVOICE_TYPE);
                totalTaxAmount = totalAmount.divide(new BigDecimal("1.00").add(taxRate), 6, BigDecimal.ROUND_HALF_UP).multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }

        }
        return totalTaxAmount;
    }

    /**
     * Identical to the road passenger calculation except that there is no insurance deduction and
     * the ship code selects the rate. Incomplete input or an ineligible ticket returns null.
     */
    public static BigDecimal passengerTransport20TaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName, String customerIdNo, String stationNameGetOn, String stationNameGetOff) {
        BigDecimal totalTaxAmount = null;
        if (null != totalAmount && null != invoiceDate && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdNo))) {
            boolean flag=false;
            try {
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }
            if (checkPlace(stationNameGetOn) || checkPlace(stationNameGetOff)) {
                flag=false;
            }
            if(flag){
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, SHIP_INVOICE_TYPE);
                totalTaxAmount = totalAmount.divide(new BigDecimal("1.00").add(taxRate), 6, BigDecimal.ROUND_HALF_UP).multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }
        }
        return totalTaxAmount;
    }

    /**
     * Unlike taxRateByInvoiceDate, this variant returns null for dates at or before the cut-off,
     * so a non-null rate also signals eligibility by date. Later dates before now use taxRateMap1,
     * and dates at or after now use taxRateMap2. Types outside the four ticket codes give null,
     * and the varargs param is not read.
     */
    public static BigDecimal taxRateByInvoiceDateAndInvoiceType(Date invoiceDate, Long invoiceType, Object... param) {
        BigDecimal taxRate = null;
        if (null != invoiceDate && null != invoiceType) {
            boolean flag = false;
            try {
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {

            }
            if (flag) {
                //开票日期在首个税期截止时间之后且早于当前时间时取taxRateMap1，否则取taxRateMap2
                try {
                    // The current time is taken fresh on each call, so the upper bound moves with
                    // the clock. An invoice date at or after it falls to taxRateMap2.
                    Date secondTaxPeriod = new Date(System.currentTimeMillis());
                    int compare = compare_date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD), secondTaxPeriod, invoiceDate);
                    if (compare == 1) {
                        taxRate = taxRateMap1.get(invoiceType);
                    } else {
                        taxRate = taxRateMap2.get(invoiceType);
                    }
                } catch (ParseException e) {

                }
            }
        }
        return taxRate;
    }

    /**
     * Chooses a rate without the eligibility gate. Dates strictly between the cut-off and now use
     * taxRateMap1; every other date, including those on or before the cut-off, uses taxRateMap2.
     * Returns null for a null date, for a type not in the maps, or when the cut-off string fails
     * to parse. The varargs param is not read.
     */
    public static BigDecimal taxRateByInvoiceDate(Date invoiceDate, Long invoiceType, Object... param) {
        BigDecimal taxRate = null;
        if (null != invoiceDate) {

            //开票日期在首个税期截止时间之后且早于当前时间时取taxRateMap1，否则取taxRateMap2
            try {
                Date secondTaxPeriod = new Date(System.currentTimeMillis());
                int compare = compare_date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD), secondTaxPeriod, invoiceDate);
                if (compare == 1) {
                    taxRate = taxRateMap1.get(invoiceType);
                } else {
                    taxRate = taxRateMap2.get(invoiceType);
                }
            } catch (ParseException e) {

            }

        }
        return taxRate;
    }

    /**
     * 判断开票日期是否处于截止时间与当前时间之间
     *
     * @param cutoffDate 截止时间
     * @param currentDate 当前时间
     * @param invoiceDate 开票日期
     * @return 如果开票日期处于截止时间和当前时间之间则返回1，否则返回0
     */
    public static int compare_date(Date cutoffDate, Date currentDate, Date invoiceDate) {
        // Both bounds are exclusive, so an invoice date equal to cutoffDate or to currentDate
        // gives 0. Any exception, such as one from a null argument, is swallowed and also gives 0,
        // so callers cannot tell a failure from an out-of-range date.
        try {
            if ((cutoffDate.getTime() >= invoiceDate.getTime()) || (invoiceDate.getTime() >= currentDate.getTime())) {
                return 0;
            } else {
                return 1;
            }

        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * 判断车站或出发地是否为香港,澳门,台湾
     *
     * @param place 地点
     * @return boolean
     */
    private static boolean checkPlace(String place) {
        // Substring match on the Chinese names of the three regions, so any place text that
        // contains one of them counts. Null or empty text returns false.
        boolean flag = false;
        if (StringUtils.isNotEmpty(place) && (place.contains("香港") || place.contains("澳门") || place.contains("台湾"))) {
            flag = true;
        }
        return flag;
    }

    /**
     * 根据发票类型判断是否需要计算抵扣
     *
     * @param invoiceType 发票类型
     */
    public static boolean countDeductionType(Long invoiceType) {
        // Each Long constant is unboxed and compared numerically with invoiceType.longValue(), so
        // equal codes match even when the Long objects differ. A null type returns false.
        if (null != invoiceType && (TRAIN_INVOICE_TYPE == invoiceType.longValue() || AIR_INVOICE_TYPE == invoiceType.longValue() || TRANSPORT_INVOICE_TYPE == invoiceType.longValue() || SHIP_INVOICE_TYPE == invoiceType.longValue())) {
            return true;
        }
        return false;
    }



    /**
     * 单元测试
     */
    public static void unitTest() {
    }

    /**
     * 删除查验缓存数据
     *
     * @param invoice 发票对象
     */
    public static void deleteCheckCache(JSONObject invoice, Long invoiceType) {
        // Types that InputInvoiceTypeEnum.needCheck rejects return at once, before the invoice
        // JSON is inspected.
        if (!InputInvoiceTypeEnum.needCheck(invoiceType)) {
            return;
        }
        // 发票状态非正常时删除查验结果
        if (!ObjectUtils.isEmpty(invoice) && !"0".equals(invoice.getString("invoiceStatus"))) {
            QFilter filter1 = null;
            // The invoice-code filter is built for every type except the two electronic types,
            // which are matched by number only. For those two types filter1 stays null inside the
            // filter array passed to the delete.
            if (!(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) && !(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType))) {
                filter1 = new QFilter("invoice_code", "=", invoice.getString("invoiceCode"));
            }
            QFilter filter2 = new QFilter("invoice_no", "=", invoice.getString("invoiceNo"));
            DeleteServiceHelper.delete("rim_check_result", new QFilter[]{filter1, filter2});
        }
    }

    /**
     * 发票信息中添加购方信息
     *
     * @param invoiceJson 发票json
     * @param taxNo 税号
     * @param companyName 公司名称
     */
    public static void addBuyerInfo(JSONObject invoiceJson, String taxNo, String companyName, String addFlag) {
        // Does nothing when the JSON or the tax number is empty. With addFlag "1", the company
        // name and tax number fill only buyer fields that are empty, so existing buyer data is
        // never overwritten. Any other flag leaves the JSON unchanged.
        if (ObjectUtils.isEmpty(invoiceJson) || StringUtils.isEmpty(taxNo)) {
            return;
        }
        if ("1".equals(addFlag)) {
            String buyerName = invoiceJson.getString("buyerName");
            if (StringUtils.isEmpty(buyerName)) {
                invoiceJson.put("buyerName", companyName);
            }
            String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
            if (StringUtils.isEmpty(buyerTaxNo)) {
                invoiceJson.put("buyerTaxNo", taxNo);
            }
        }
    }

    /**
     * 将发票明细项目添加到发票json中
     */
    public static void addInvoiceItems(Long invoiceType, DynamicObject invoiceBody, JSONObject invoiceJson) {
        // 海关缴款书和代扣代缴不处理明细
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            return;
        }
        if (invoiceBody == null || invoiceJson == null) {
            return;
        }

        // The converter gets only the body's items entry plus the invoice type. If the type has no
        // converter, or the conversion yields no items, invoiceJson is left untouched and any
        // items it already holds remain.
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(invoiceBody);
        map.put("items", bodyMap.get("items"));
        map.put("invoice_type", invoiceType);
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
        if (convertService == null) {
            return;
        }
        JSONObject convertJson = convertService.convert(map);
        JSONArray items = convertJson.getJSONArray("items");
        if (!CollectionUtils.isEmpty(items)) {
            invoiceJson.put("items", items);
        }
    }

    /**
     * 补充铁路电子客票的业务类型和税率字段
     */
    public static void addTrainEleBusinessType(Long invoiceType, DynamicObject invoiceBody, JSONObject invoiceJson) {
        // Only electronic train tickets are handled. Other types and null arguments return
        // immediately.
        if (!InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            return;
        }
        if (invoiceBody == null || invoiceJson == null) {
            return;
        }
        // Body values fill businessType and taxRate only when the JSON lacks them, so values
        // already present in the JSON win.
        if (StringUtils.isEmpty(invoiceJson.getString("businessType"))) {
            String bussinessType = invoiceBody.getString("business_type");
            invoiceJson.put("businessType", bussinessType);
        }
        BigDecimal taxRate = invoiceJson.getBigDecimal("taxRate");
        if (taxRate == null) {
            invoiceJson.put("taxRate", BigDecimalUtil.transDecimal(invoiceBody.get("tax_rate")));
        }
    }

    /**
     * 设置税盘下载默认采集信息
     */
    public static void setTaxDownCollectInfo(JSONObject invoiceJson) {
        // Mutates the downloaded invoice JSON in place with collection defaults; null input is
        // ignored. allowDeduction is set to "1" unconditionally, replacing any incoming value.
        // resource, collect_type and overrideOrg are filled only when empty.
        if (invoiceJson == null) {
            return;
        }
        // 下载发票默认标记可勾选
        invoiceJson.put("allowDeduction", "1");
        logger.info("数据来源不为空时的来源{}", invoiceJson.getString("resource"));
        //来源为空时按抵扣类型设置默认来源
        if (StringUtils.isEmpty(invoiceJson.getString("resource"))) {
            // The deduction type of the tax number picks the default source label. Types "4" and
            // "5" each map to their own download label, and anything else gets the tax-disk label.
            String dkType = DeductionConstant.getDkType(invoiceJson.getString("taxNo"));
            logger.info("获取的抵扣类型和税号{}，{}", dkType, invoiceJson.getString("taxNo"));
            if ("4".equals(dkType)) {
                invoiceJson.put("resource", "电子税局下载");
            } else if ("5".equals(dkType)) {
                invoiceJson.put("resource", "乐企下载");
            } else {
                invoiceJson.put("resource", "税盘");
            }
        }
        if (StringUtils.isEmpty(invoiceJson.getString("collect_type"))) {
            invoiceJson.put("collect_type", CollectTypeEnum.PC_SHUIPAN.getCode());
        }
        if (StringUtils.isEmpty(invoiceJson.getString("overrideOrg"))) {
            // The rim_deduction setting down_override_org supplies the default. Without it,
            // overrideOrg becomes "0".
            String downOverrideOrg = RimConfigUtils.getConfig("rim_deduction", "down_override_org");
            if (StringUtils.isNotEmpty(downOverrideOrg)) {
                invoiceJson.put("overrideOrg", downOverrideOrg);
            } else {
                invoiceJson.put("overrideOrg", "0");
            }
        }
        // This setting is read on every call, independent of the incoming JSON. Only the value "0"
        // sets delete to "99".
        String updateDelete = RimConfigUtils.getConfig("rim_deduction", "update_delete");
        if ("0".equals(updateDelete)) {
                invoiceJson.put("delete", "99");
        }
        // The invoiceType string is mapped to the internal code through getInvoiceTypeByAwsType,
        // and customs payment documents get subject "1".
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            invoiceJson.put("subject", "1");
        }
        // A redLockFlag of Y or y forces invoiceStatus to "6", whatever status was downloaded.
        if ("Y".equalsIgnoreCase(invoiceJson.getString("redLockFlag"))) {
            invoiceJson.put("invoiceStatus", "6");
        }
    }

    /**
     * 返回结果中设置批次号
     */
    public static JSONObject setBatchNo2Result(JSONObject result, String asyncFlag, String batchNo, String taskNo) {
        // Adds async and batch metadata only to successful results; failed results come back
        // unchanged. The same JSON instance is modified and returned. asyncFlag defaults to "0",
        // batchNo is put only when non-null, and taskNo is put even when null.
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            if (null == data) {
                data = new JSONObject();
            }
            asyncFlag = Optional.ofNullable(asyncFlag).orElse("0");
            data.put("asyncFlag", asyncFlag);
            if (batchNo != null) {
                data.put("batchNo", batchNo);
            }
            data.put("taskNo", taskNo);
            result.put("data", data);
        }
        return result;
    }

    /**
     * Overload that passes a new value from UUID.randomUUID() as the task number.
     */
    public static JSONObject setBatchNo2Result(JSONObject result, String asyncFlag, String batchNo) {
        return setBatchNo2Result(result, asyncFlag, batchNo, UUID.randomUUID());
    }


    /**
     * 入账结果展示
     */
    public static void showResultRecorded(AbstractFormPlugin plugin) {
        // Reads the title from recorded_title and the counts from operation_result. It calls
        // RecordedConstant.removeLoopLoginCache before any display and shows nothing when the
        // cached result is blank. Missing count keys read as 0 through getIntValue.
        String title = plugin.getPageCache().get("recorded_title");
        String resultCache = plugin.getPageCache().get("operation_result");//操作结果：失败发票数，成功发票数
        RecordedConstant.removeLoopLoginCache(plugin.getPageCache());
        if (org.apache.commons.lang.StringUtils.isNotBlank(resultCache)) {
            JSONObject result = JSONObject.parseObject(resultCache);
            String message = result.getString("message");
            Integer failNum = result.getIntValue("failNum");
            Integer successNum = result.getIntValue("successNum");
            ViewUtil.showMessageRecorded(plugin, title, message, successNum, failNum);
        }
    }


    /**
     * Same flow as showResultRecorded, but it reads deduct_title, runs DeductionConstant's cache
     * cleanup and uses the select-confirm message view.
     */
    public static void showResultReadySelectConfirm(AbstractFormPlugin plugin) {
        String title = plugin.getPageCache().get("deduct_title");
        String resultCache = plugin.getPageCache().get("operation_result");//操作结果：失败发票数，成功发票数
        DeductionConstant.removeLoopLoginCache(plugin.getPageCache());
        if (org.apache.commons.lang.StringUtils.isNotBlank(resultCache)) {
            JSONObject result = JSONObject.parseObject(resultCache);
            String message = result.getString("message");
            Integer failNum = result.getIntValue("failNum");
            Integer successNum = result.getIntValue("successNum");
            ViewUtil.showMessageSelectConfirm(plugin, title, message, successNum, failNum);
        }
    }


    /**
     * Same flow again, ending in ViewUtil.showMessageSelect instead of the confirm view.
     */
    public static void showResultSelect(AbstractFormPlugin plugin) {
        String title = plugin.getPageCache().get("deduct_title");
        String resultCache = plugin.getPageCache().get("operation_result");//操作结果：失败发票数，成功发票数
        DeductionConstant.removeLoopLoginCache(plugin.getPageCache());
        if (org.apache.commons.lang.StringUtils.isNotBlank(resultCache)) {
            JSONObject result = JSONObject.parseObject(resultCache);
            String message = result.getString("message");
            Integer failNum = result.getIntValue("failNum");
            Integer successNum = result.getIntValue("successNum");
            ViewUtil.showMessageSelect(plugin, title, message, successNum, failNum);
        }
    }

    /**
     * 结果展示
     */
    public static void showResult(AbstractFormPlugin plugin) {
        // Unlike the three methods above there is no blank check. An absent cache value parses to
        // null, and the three-argument overload then shows the generic failure tip.
        String title = plugin.getPageCache().get("deduct_title");
        String resultCache = plugin.getPageCache().get("operation_result");//操作结果：失败发票数，成功发票数
        DeductionConstant.removeLoopLoginCache(plugin.getPageCache());
        JSONObject result = JSONObject.parseObject(resultCache);
        showResult(plugin, result, title);
    }


    /**
     * 结果展示
     */
    public static void showResult(AbstractFormPlugin plugin, JSONObject result, String title) {
        // On success it shows the messages and counts, then clears the selection and refreshes the
        // billlistap list; the cast requires the plugin's form to hold a BillList under that key.
        // On failure it shows a tip, including the result's description when the result is
        // non-null.
        if (ResultContant.isSuccess(result)) {
            String message = result.getString("message");
            String successMsg = result.getString("successMsg");
            Integer failNum = result.getIntValue("failNum");
            Integer successNum = result.getIntValue("successNum");
            ViewUtil.showMessage(plugin.getView(), title, message, successNum, failNum, false, successMsg);
            BillList billlist = (BillList) plugin.getControl("billlistap");
            //刷新
            billlist.clearSelection();
            billlist.refresh();
        } else {
            String description = result != null ? String.format(ResManager.loadKDString("操作失败：%1$s。", "DeductionUtils_1", "imc-rim-common", new Object[0]), result.getString("description")) : ResManager.loadKDString("操作失败", "DeductionUtils_2", "imc-rim-common", new Object[0]);
            plugin.getView().showTipNotification(description);
        }
    }

    /**
     * 需要重试的发票errcode集合
     *
     * @return errcode集合
     */
    public static Set<String> getHolyRetryErrcodes() {
        // Builds a fresh set from the DeductionConstant defaults, the code "0200" and any codes in
        // the rim_deduction setting retry_errcode, split by CommonUtils.getMultiValues. The set
        // removes duplicates.
        Set<String> set = new HashSet<>(8);
        set.addAll(Arrays.asList(DeductionConstant.DEFAULT_COLLECT_ERRCODE));
        set.add("0200");
        String retryErrcode = RimConfigUtils.getConfig("rim_deduction", "retry_errcode");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(retryErrcode)) {
            List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
            set.addAll(multiValues);
        }
        return set;
    }

    /**
     * 需要电子税局下载重试的发票errcode集合
     *
     * @return errcode集合
     */
    public static Set<String> getEtaxHeadAsynRetryErrcodes(String tryCodeStr) {
        // Same pattern for the e-tax asynchronous path. It adds the token-failure code and the RPA
        // handling codes, and reads extra codes from the setting whose key the caller passes in
        // tryCodeStr.
        Set<String> set = new HashSet<>(1);
        set.addAll(Arrays.asList(DeductionConstant.DEFAULT_COLLECT_ERRCODE));
        set.add(ErrorType.ALL_E_TOKEN_FAIL.getCode());
        set.addAll(Arrays.asList(DeductionConstant.RPA_HANDLING_ERRCODE));
        String retryErrcode = RimConfigUtils.getConfig("rim_deduction", tryCodeStr);
        if (StringUtils.isNotEmpty(retryErrcode)) {
            List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
            set.addAll(multiValues);
        }
        return set;
    }

    /**
     * 全电重试集合
     */
    public static Set<String> getEtaxRetryErrcodes() {
        // Combines the default codes, the e-tax collection codes and the all_e_retry_errcode
        // setting.
        Set<String> set = new HashSet<>(8);
        set.addAll(Arrays.asList(DeductionConstant.DEFAULT_COLLECT_ERRCODE));
        set.addAll(Arrays.asList(DeductionConstant.E_TAX_COLLECT_ERRCODE));
        String retryErrcode = RimConfigUtils.getConfig("rim_deduction", "all_e_retry_errcode");
        if (StringUtils.isNotEmpty(retryErrcode)) {
            List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
            set.addAll(multiValues);
        }
        return set;
    }

    /**
     * 是否需要重新申请
     *
     * @param errorCode 错误码
     */
    public static boolean needAgainApply(String errorCode, String taxNo) {
        // Code "1319" is decided separately: it needs a new application only when AllEleAuthUtil
        // finds an account for the tax number. Other codes qualify when they are "1404", "1320" or
        // listed in the rim_down setting rpa_again_apply_codes. An empty code returns false.
        if ("1319".equals(errorCode)) {
            String allEaccount = AllEleAuthUtil.getAllEaccount(taxNo);
            return StringUtils.isNotEmpty(allEaccount);
        }
        Set<String> set = new HashSet<>(8);
        set.add("1404");
        set.add("1320");
        String errors = RimConfigUtils.getConfig("rim_down", "rpa_again_apply_codes");
        if (StringUtils.isNotEmpty(errors)) {
            set.addAll(CommonUtils.getMultiValues(errors));
        }
        return StringUtils.isNotEmpty(errorCode) && set.contains(errorCode);
    }

    /**
     * 全电登录锁
     */
    public static JSONObject eTaxClientLogin(Long orgId, String taxNo) {
        // Logs into the e-tax client for one tax number, optionally guarded by a per-tax-number
        // failure counter that CacheHelper stores under loginKey. The guard is active only when
        // the rim_deduction setting e_login_lock is "1". Once the stored count reaches the
        // e_login_retry_times limit (default argument 5), the call returns code 0001 without
        // trying to log in.
        String loginKey = "e_down_login_" + taxNo;
        String loginConfig = RimConfigUtils.getConfig("rim_deduction", "e_login_lock");
        int failTimes = 0;
        if ("1".equals(loginConfig)) {
            String loginCache = CacheHelper.get(loginKey);
            int loginTimes = InvoiceDownloadConstant.getPageSizeFromConfig(5, "e_login_retry_times");
            if (StringUtils.isNotEmpty(loginCache)) {
                failTimes = Integer.parseInt(loginCache);
                if (failTimes >= loginTimes) {
                    return ResultContant.createJSONObject("0001",
                            ResManager.loadKDString("登录已锁定30分钟。", "DeductionUtils_3", "imc-rim-common", new Object[0]));
                }
            }
        }
        // A failed login is returned to the caller with errcode replaced by NEED_LOGIN.
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        JSONObject login = deductService.login(taxNo);
        if (!ResultContant.isSuccess(login)) {
            //请检查是否配置好未配置
            boolean flag = isNotConfig(login);
            if (login == null) {
                login = ResultContant.createJSONObject(ErrorType.ALl_E_LOGIN_FAIL);
            }
            login.put("errcode", ErrorType.NEED_LOGIN.getCode());
            // Each counted failure stores the count plus one, using the e_login_fail_times value
            // (default argument 1800) as the entry's expiry. With a limit of 5, for example, the
            // fifth consecutive counted failure stores 5, and the next call gets the locked
            // response until the entry expires.
            if ("1".equals(loginConfig) && !flag) {
                failTimes = failTimes + 1;
                int loginFailTimes = InvoiceDownloadConstant.getPageSizeFromConfig(1800, "e_login_fail_times");
                CacheHelper.put(loginKey, String.valueOf(failTimes), loginFailTimes);
                return login;
            } else {
                return login;
            }
        }
        JSONObject data = login.getJSONObject("data");
        // When the login answer says a login page must be opened, RimRetryPostUtil.retryPost polls
        // the status endpoint. The predicate asks for another attempt while the status is
        // unsuccessful or still needs the page. Retry count and sleep come from settings, with
        // default arguments 1 and 1000.
        if (deductService.needOpenLoginPage(data)) {
            int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(1, "all_e_login_retry_times");
            int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "all_e_login_sleep_times");
            Predicate<JSONObject> predicate = s -> !ResultContant.isSuccess(s) || deductService.needOpenLoginPage(s.getJSONObject("data"));
            login = RimRetryPostUtil.retryPost(() -> getLoginStatus(orgId, taxNo), predicate, retryTime, sleepTime);
            logger.info("获取手工登录结果{},{}", taxNo, login);
            // Only a successful status that no longer needs the page clears the failure counter.
            // Otherwise the caller gets NEED_LOGIN with its name as the description, and the
            // counter is left as it was.
            if (ResultContant.isSuccess(login) && !deductService.needOpenLoginPage(login.getJSONObject("data"))) {
                removeLoginCache(loginConfig, loginKey);
                return login;
            } else {
                if (login == null) {
                    login = new JSONObject();
                }
                login.put("errcode", ErrorType.NEED_LOGIN.getCode());
                login.put("description", ErrorType.NEED_LOGIN.getName());
                return login;
            }
        }
        // A direct success clears the failure counter when the lock is enabled.
        removeLoginCache(loginConfig, loginKey);
        return login;
    }

    /**
     * True when the description mentions the client not being started or the localized e-tax
     * configuration text, or when errcode already equals NEED_LOGIN. Null input gives false.
     */
    public static boolean isNotConfig(JSONObject login) {
        return login != null && (StringUtils.contains(login.getString("description"), "客户端未启动") || StringUtils.contains(login.getString("description"), ResManager.loadKDString("数电配置", "DeductionUtils_5", "imc-rim-common", new Object[0])) || ErrorType.NEED_LOGIN.getCode().equals(login.getString("errcode")));
    }

    private static void removeLoginCache(String loginConfig, String loginKey) {
        if ("1".equals(loginConfig)) {
            CacheHelper.remove(loginKey);
        }
    }

    /**
     * Builds the status request from a request id from DeductionConstant.getRequestId and the
     * fixed status path. checkAuth is a boolean that is true unless e_tax_check_auth is unset,
     * empty or "0". The request is posted through AwsFpyService for the org and tax number.
     */
    private static JSONObject getLoginStatus(Long orgId, String taxNo) {
        JSONObject paramJson = new JSONObject();
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("request_path", "/fpdk/etax/login/status");
        String checkAuth = RimConfigUtils.getConfig("rim_deduction", "e_tax_check_auth");
        checkAuth = Optional.ofNullable(checkAuth).filter(org.apache.commons.lang3.StringUtils::isNotEmpty).orElse("0");
        paramJson.put("checkAuth", !"0".equals(checkAuth));
        AwsFpyService service = AwsFpyService.newInstance();
        return service.allEPostAppJson(orgId, taxNo, paramJson);
    }

    /**
     * 发票来源名称转换为编码
     */
    public static String convertInvoiceSource(String invoiceSource) {
        // Accepts either the Chinese or the English label and returns codes "0" to "2". Unknown
        // labels and empty input are returned unchanged, so values that are already codes pass
        // through.
        if (StringUtils.isEmpty(invoiceSource)) {
            return invoiceSource;
        }
        switch (invoiceSource) {
            case "无":
            case "Empty":
                return "0";
            case "增值税发票管理系统":
            case "VAT Invoice Management System":
                return "1";
            case "电子发票服务平台":
            case "E-Invoice Service Platform":
                return "2";
            default:
                return invoiceSource;
        }
    }

    /**
     * The same label-to-code mapping for risk levels, with codes "0" to "3". Unknown values pass
     * through unchanged.
     */
    public static String convertInvoiceRiskLevel(String invoiceRiskLevel) {
        if (StringUtils.isEmpty(invoiceRiskLevel)) {
            return invoiceRiskLevel;
        }
        switch (invoiceRiskLevel) {
            case "无":
            case "Empty":
                return "0";
            case "正常":
            case "Normal":
                return "1";
            case "疑点发票":
            case "Questionable Invoice":
                return "2";
            case "异常凭证":
            case "Abnormal Voucher":
                return "3";
            default:
                return invoiceRiskLevel;
        }
    }

    /**
     * Reverse mapping from code to Chinese label. Unlike the forward method, empty input becomes
     * the normal-level label rather than the none label. Unknown codes pass through.
     */
    public static String convertInvoiceRiskLevelToAws(String invoiceRiskLevel) {
        if (StringUtils.isEmpty(invoiceRiskLevel)) {
            return "正常";
        }
        switch (invoiceRiskLevel) {
            case "0":
                return "无";
            case "1":
                return "正常";
            case "2":
                return "疑点发票";
            case "3":
                return "异常凭证";
            default:
                return invoiceRiskLevel;
        }
    }

    /**
     * Validates a yyyyMM tax period and returns the parsed date. It throws MsgException with
     * PARAM_ERROR for an empty value, a format mismatch, a parse failure, or a date later than
     * DateUtils.getLastDateOfMonth for today.
     */
    public static Date getParamTaxPeriod(String taxPeriod) {
        if (StringUtils.isEmpty(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("税款所属期不能为空", "DeductionUtils_14", "imc-rim-common", new Object[0]));
        }
        Date taxPeriodDate = null;
        if (!DateUtils.matchyyyyMM(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s", "DeductionUtils_13", "imc-rim-common", new Object[0]), taxPeriod, "yyyyMM"));
        }
        try {
            taxPeriodDate = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), e.getMessage());
        }
        Date lastDate = DateUtils.getLastDateOfMonth(new Date());
        if (taxPeriodDate.compareTo(lastDate) > 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("税款所属期[%1$s]需小于等于当前月份。", "DeductionUtils_15", "imc-rim-common", new Object[0]), taxPeriod));
        }
        return taxPeriodDate;
    }

    /**
     * Stages invoices with a null resource, collection type and override org.
     */
    public static void saveInvoiceToInputTable(JSONArray invoiceArray, Long orgId, String taxNo, String batchNo) {
        saveInvoiceToInputTable(invoiceArray, orgId, taxNo, batchNo, null, null, null);
    }

    /**
     * Stages each downloaded invoice as a rim_input_table row with status "3", one save call per
     * invoice inside the loop. handleInputTable later picks up these rows. An empty or null array
     * does nothing.
     */
    public static void saveInvoiceToInputTable(JSONArray invoiceArray, Long orgId, String taxNo, String batchNo,
        String resource, String collect_type, String overrideOrg) {
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return;
        }
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            String invoiceCode = StringUtils.trimToEmpty(invoice.getString("invoiceCode"));
            // The number is read through CommonUtils.getJsonValue from the keys invoiceNo, jkshm
            // and customDeclarationNo.
            String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, "invoiceNo", "jkshm", "customDeclarationNo");
            DynamicObject accountObject = BusinessDataServiceHelper.newDynamicObject("rim_input_table");
            accountObject.set("org", orgId);
            accountObject.set("tax_no", taxNo);
            accountObject.set("batch_no", batchNo);
            accountObject.set("invoice_type", invoiceType);
            accountObject.set("invoice_code", invoiceCode);
            accountObject.set("invoice_no", invoiceNo);
            accountObject.set("electronic_no", invoice.getString("etaxInvoiceNo"));
            accountObject.set("collect_type", collect_type);
            accountObject.set("override_org", overrideOrg);
            accountObject.set("resource", resource);
            Object date = invoice.get("invoiceDate");
            accountObject.set("invoice_date", changeDateField(invoice, date, "invoiceDate"));
            accountObject.set("tax_operatetime", changeDateField(invoice, invoice.get("operateTime"), "operateTime"));
            accountObject.set("invoice_amount", BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")));
            accountObject.set("total_amount", BigDecimalUtil.transDecimal(invoice.get("totalAmount")));
            // 税额为0时取skje
            BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"));
            if (BigDecimal.ZERO.compareTo(totalTaxAmount) == 0) {
                totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("skje"));
            }
            accountObject.set("total_tax_amount", totalTaxAmount);
            String invoiceStatus = invoice.getString("invoiceStatus");
            accountObject.set("invoice_status", invoiceStatus);
            accountObject.set("invoice_source", convertInvoiceSource(invoice.getString("invoiceSource")));
            accountObject.set("invoice_risk_level", convertInvoiceRiskLevel(invoice.getString("invoiceRiskLevel")));
            // Status "3" marks the row as waiting. handleInputTable processes only rows with this
            // status and moves them to "1".
            accountObject.set("status", "3");
            accountObject.set("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
            // authenticate_flag defaults to "0", and each later check overrides the earlier ones.
            // checkFlag gives "1", checkAuthenticateFlag gives "2" and scanAuthenticateFlag gives
            // "3", while a non-empty authenticateFlag wins over all. Example: checkFlag "1" with
            // scanAuthenticateFlag "1" yields "3".
            accountObject.set("authenticate_flag", "0");
            if (StringUtils.isNotEmpty(invoice.getString("checkFlag")) && "1".equals(invoice.getString("checkFlag"))) {
                accountObject.set("authenticate_flag", "1");
            }
            if (StringUtils.isNotEmpty(invoice.getString("checkAuthenticateFlag"))
                && "1".equals(invoice.getString("checkAuthenticateFlag"))) {
                accountObject.set("authenticate_flag", "2");
            }
            if (StringUtils.isNotEmpty(invoice.getString("scanAuthenticateFlag"))
                && "1".equals(invoice.getString("scanAuthenticateFlag"))) {
                accountObject.set("authenticate_flag", "3");
            }
            if (StringUtils.isNotEmpty(invoice.getString("authenticateFlag"))) {
                accountObject.set("authenticate_flag", invoice.getString("authenticateFlag"));
            }
            Object selectTime = invoice.get("selectTime");
            accountObject.set("select_time", changeDateField(invoice, selectTime, "selectTime"));
            Date authenticateTime = null;
            // The authentication time follows the final flag. "2" reads selectAuthenticateTime
            // through changeDateField, "3" parses scanAuthenticateTime with
            // DateUtils.stringToDate's default pattern, and any other flag stores null.
            if ("2".equals(accountObject.getString("authenticate_flag"))) {
                Object selectAuthenticateTime = invoice.get("selectAuthenticateTime");
                authenticateTime = changeDateField(invoice, selectAuthenticateTime, "selectAuthenticateTime");
            } else if ("3".equals(accountObject.getString("authenticate_flag"))) {
                authenticateTime = StringUtils.isEmpty(invoice.getString("scanAuthenticateTime")) ? null : DateUtils
                    .stringToDate(invoice.getString("scanAuthenticateTime"));
            }
            accountObject.set("authenticate_time", authenticateTime);

            // The tax period is stored as a date parsed with yyyyMM, or null when absent.
            accountObject.set("tax_period", StringUtils.isEmpty(invoice.getString("taxPeriod")) ? null
                : DateUtils.stringToDate(invoice.getString("taxPeriod"), "yyyyMM"));
            String deductionPurpose = invoice.getString("deductionPurpose");
            accountObject.set("deduction_purpose", deductionPurpose);
            // The not-deductible reason is kept only when the deduction purpose is "2".
            if ("2".equals(deductionPurpose)) {
                accountObject.set("not_deductible_type", invoice.getString("notDeductibleType"));
            }
            accountObject.set("manage_status", invoice.getString("manageStatus"));
            accountObject.set("buyer_name", invoice.getString("buyerName"));
            accountObject.set("buyer_tax_no", invoice.getString("buyerTaxNo"));
            accountObject.set("saler_name", invoice.getString("salerName"));
            accountObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
            accountObject.set("domestic_sale_cert_no", invoice.getString("domesticSaleCertNo"));
            SaveServiceHelper.save(new DynamicObject[] {accountObject});
        }
    }

    /**
     * 发票日期格式兼容
     */
    private static Date changeDateField(JSONObject invoice, Object dateParam, String fileName) {
        // Normalises a date field that may arrive as epoch milliseconds, a Date or a string. A
        // string is tried first as yyyy-MM-dd HH:mm:ss and then as yyyy-MM-dd; if both fail, the
        // value is logged and null is returned. Any other type, including null, gives null.
        // fileName is the JSON key, read again for the Date and String cases.
        if (dateParam instanceof Long) {
            return new Date((Long)dateParam);
        } else if (dateParam instanceof Date) {
            return invoice.getDate(fileName);
        } else if (dateParam instanceof String) {
            try {
                return DateUtils.stringToDate(invoice.getString(fileName), "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                try {
                    return DateUtils.stringToDate(invoice.getString(fileName), "yyyy-MM-dd");
                } catch (Exception exception) {
                    logger.info("日期格式错误，{}", invoice.getString(fileName));
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Moves staged rows into the invoice save. It loads the given ids, takes only rows with status
     * "3", marks them "1" with a new modify time, converts each to invoice JSON and hands the list
     * to DeductInvoiceOperateService.asyncSaveDownInvoice. The whole batch is sent under the org
     * and tax number of the first pending row.
     */
    public static void handleInputTable(Object[] ids) {
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }
        String userId = RequestContext.get().getUserId();
        DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
        DynamicObject[] inputTables =
            BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("rim_input_table"));
        List<JSONObject> invoiceList = new ArrayList<>(inputTables.length);
        Long orgId = null;
        String taxNo = null;
        for (DynamicObject inputTable : inputTables) {
            // 只处理状态为3的待处理数据
            if (!"3".equals(inputTable.getString("status"))) {
                continue;
            }
            if (orgId == null) {
                orgId = DynamicObjectUtil.getDynamicObjectLongValue(inputTable.get("org"));
            }
            if (taxNo == null) {
                taxNo = inputTable.getString("tax_no");
            }
            inputTable.set("modifytime", new Date());
            inputTable.set("status", "1");
            JSONObject invoice = InvoiceConvertService.convertInviceMainInfo(inputTable);
            // Fields outside convertInviceMainInfo are copied from the row, so the async save also
            // receives the seller tax number, collection metadata, electronic number and operate
            // time.
            invoice.put("salerTaxNo", DynamicObjectUtil.fieldToString(inputTable.get("saler_tax_no")));
            invoice.put("collect_type", inputTable.get("collect_type"));
            invoice.put("overrideOrg", inputTable.get("override_org"));
            invoice.put("resource", inputTable.get("resource"));
            invoice.put("etaxInvoiceNo", inputTable.get("electronic_no"));
            invoice.put("operateTime", inputTable.getDate("tax_operatetime"));
            invoiceList.add(invoice);
        }
        // Every loaded row is written back, including skipped ones, before the async save starts.
        // If no row was pending, an empty list with null org and tax number is still passed on.
        SaveServiceHelper.update(inputTables);
        operateService.asyncSaveDownInvoice(invoiceList, orgId, userId, taxNo);
    }

    /**
     * 抵扣用途为抵扣时，按勾选认证状态校验相关字段
     *
     * @param invoice 发票
     * @return 返回错误信息
     */
    public static String checkDeductionFiledNew(JSONObject invoice) {
        // Import check that applies only when the deduction purpose is "1". A flag of "1" needs
        // select time, tax period and purpose; flags "2" and "3" also need an authentication time,
        // which may come from any of four keys. Returns the localized error text, or null when the
        // input is valid or the purpose is not "1".
        String authenticateFlag = CommonUtils.getJsonValue(invoice, String.class, "authenticate_flag", "authenticateFlag");
        String taxPeriod = CommonUtils.getJsonValue(invoice, String.class, "tax_period", "taxPeriod");
        String deductionPurpose = CommonUtils.getJsonValue(invoice, String.class, "deduction_purpose", "deductionPurpose");
        String selectTime = CommonUtils.getJsonValue(invoice, String.class, "select_time", "selectTime");
        String authenticateTime = CommonUtils.getJsonValue(invoice, String.class, true, "authenticate_time","selectAuthenticateTime","scanAuthenticateTime","authenticateTime");

        if (invoice == null) {
            return null;
        }
        if ("1".equals(deductionPurpose)) {
            if ("1".equals(authenticateFlag) && (ObjectUtils.isEmpty(selectTime) || ObjectUtils.isEmpty(taxPeriod)
                || ObjectUtils.isEmpty(deductionPurpose))) {
                return ResManager.loadKDString("导入失败：已勾选状态、抵扣用途、勾选时间和税期均不能为空", "DeductionUtils_7",
                    "imc-rim-common", new Object[0]);
            } else if ((("2".equals(authenticateFlag)) || ("3".equals(authenticateFlag)))
                && (ObjectUtils.isEmpty(selectTime) || ObjectUtils.isEmpty(taxPeriod) || ObjectUtils.isEmpty(deductionPurpose) || ObjectUtils.isEmpty(authenticateTime))) {
                return ResManager.loadKDString("导入失败：认证状态、抵扣用途、勾选时间、税期及认证时间均不能为空。", "DeductionUtils_9",
                    "imc-rim-common", new Object[0]);
            }
        }
        return null;
    }

    /**
     * 按勾选认证状态和旅客运输抵扣校验相关字段
     *
     * @param invoice 发票
     * @return 返回错误信息
     */
    public static String checkDeductionFiled(JSONObject invoice) {
        // Returns the first failing rule's message, or null. Flags "4", "1", "2" and "3" each
        // require their own set of fields, and for each of them a purpose of "2" also requires a
        // not-deductible reason. Independently, a transport deduction of "1" or "2" requires a tax
        // period. A null invoice passes.
        if (invoice == null) {
            return null;
        }
        String authenticateFlag = CommonUtils.getJsonValue(invoice, String.class, "authenticate_flag", "authenticateFlag");
        String taxPeriod = CommonUtils.getJsonValue(invoice, String.class, "tax_period", "taxPeriod");
        String deductionPurpose = CommonUtils.getJsonValue(invoice, String.class, "deduction_purpose", "deductionPurpose");
        String notDeductibleType = CommonUtils.getJsonValue(invoice, String.class, "not_deductible_type", "notDeductibleType");
        String selectTime = CommonUtils.getJsonValue(invoice, String.class, "select_time", "selectTime");
        String transportDeduction = CommonUtils.getJsonValue(invoice, String.class, "transport_deduction", "transportDeduction");
        String authenticateTime = CommonUtils.getJsonValue(invoice, String.class, true, "authenticate_time","selectAuthenticateTime","scanAuthenticateTime","authenticateTime");

        // Flag "4" needs only tax period and purpose, with no select time.
        if ("4".equals(authenticateFlag)) {
            if (ObjectUtils.isEmpty(taxPeriod) || ObjectUtils.isEmpty(deductionPurpose)) {
                return ResManager.loadKDString("导入失败：预勾选状态、抵扣用途和税期均不能为空。", "DeductionUtils_6",
                    "imc-rim-common", new Object[0]);
            } else if ("2".equals(deductionPurpose) && ObjectUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("导入失败：抵扣用途为'不抵扣'时，“不抵扣原因”不能为空。", "DeductionUtils_8",
                    "imc-rim-common", new Object[0]);
            }
        }
        if ("1".equals(authenticateFlag)) {
            if (ObjectUtils.isEmpty(selectTime) || ObjectUtils.isEmpty(taxPeriod) || ObjectUtils.isEmpty(deductionPurpose)) {
                return ResManager.loadKDString("导入失败：已勾选状态、抵扣用途、勾选时间和税期均不能为空", "DeductionUtils_7",
                    "imc-rim-common", new Object[0]);
            } else if ("2".equals(deductionPurpose) && ObjectUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("导入失败：抵扣用途为'不抵扣'时，“不抵扣原因”不能为空。", "DeductionUtils_8",
                    "imc-rim-common", new Object[0]);
            }
        }
        if ("2".equals(authenticateFlag) || "3".equals(authenticateFlag)) {
            if (ObjectUtils.isEmpty(selectTime) || ObjectUtils.isEmpty(taxPeriod) || ObjectUtils.isEmpty(deductionPurpose) || ObjectUtils.isEmpty(authenticateTime)) {
                return ResManager.loadKDString("导入失败：认证状态、抵扣用途、勾选时间、税期及认证时间均不能为空。", "DeductionUtils_9",
                    "imc-rim-common", new Object[0]);
            } else if ("2".equals(deductionPurpose) && ObjectUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("导入失败：抵扣用途为'不抵扣'时，“不抵扣原因”不能为空。", "DeductionUtils_8",
                    "imc-rim-common", new Object[0]);
            }
        }
        if (("1".equals(transportDeduction) || "2".equals(transportDeduction))) {
            if (ObjectUtils.isEmpty(taxPeriod)) {
                return ResManager.loadKDString("导入失败：旅客运输抵扣为预抵扣或已抵扣时，抵扣税期不能为空。",
                    "DeductionUtils_10", "imc-rim-common", new Object[0]);
            }
        }
        return null;
    }

    /**
     * Defaults the rate to 0.03.
     */
    public static boolean isAgricItems(String goodsCode) {
        return isAgricItems(goodsCode, "0.03");
    }

    /**
     * True only for a non-empty goods code with a rate numerically equal to 0.03, so "0.030" also
     * passes. The code must also have an entry in bdm_agric_goodscode, looked up by number through
     * BusinessDataServiceHelper.loadSingleFromCache.
     */
    public static boolean isAgricItems(String goodsCode, String taxRate) {
        if (StringUtils.isEmpty(goodsCode) || StringUtils.isEmpty(taxRate)) {
            return false;
        }

        if (BigDecimalUtil.transDecimal(taxRate).compareTo(new BigDecimal("0.03")) != 0) {
            return false;
        }

        QFilter qFilter = new QFilter("number", "=", goodsCode);
        DynamicObject object =
            BusinessDataServiceHelper.loadSingleFromCache("bdm_agric_goodscode", "id", new QFilter[] {qFilter});
        return object != null;
    }

    /**
     * Maps deductible modes "13" to "17" onto pre-handle types; for example "16" becomes "4".
     * Unlike the other converters, an unknown non-empty mode returns null rather than itself.
     */
    public static String convertAgricPrehandleType(String deductibleMode) {
        if (StringUtils.isEmpty(deductibleMode)) {
            return deductibleMode;
        }
        switch (deductibleMode) {
            case "13":
                return "1";
            case "14":
                return "2";
            case "15":
                return "5";
            case "16":
                return "4";
            case "17":
                return "3";
            default:
                return null;
        }
    }

    /**
     * Reads the rim_rpa_not_down_diff config map. An empty tax number or an empty map gives false.
     */
    public static boolean isNotDownDiffTable(String taxNo) {
        if (ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_rpa_not_down_diff");
        if (ObjectUtils.isEmpty(downAsyncMap)) {
            return false;
        }
        String allAsync = downAsyncMap.get("all_taxno");
        String taxNoAsync = downAsyncMap.get(taxNo);
        String batchTaxNos = downAsyncMap.get("taxnos");
        // taxnos lists whole tax numbers. all_taxno "1" applies to every tax number.
        return InvoiceDownloadConstant.isListedTaxNo(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }

    /**
     * Accepts only purposes "1", "2" and "3"; null and any other value give false.
     */
    public static boolean checkDeductionPurpose(String deductionPurpose) {
        return "1".equals(deductionPurpose) || "2".equals(deductionPurpose) || "3".equals(deductionPurpose);
    }

    /**
     * 缓存统计表状态方便使用
     * @param taxNo 税号
     * @param statisticsStatus 统计表状态，为空时清除缓存
     */
    public static void setStatisticsStatusCahche(String taxNo, String statisticsStatus) {
        // A blank status clears both the statistics status and the leqi_current_skssq entry for
        // the tax number. Otherwise the status is stored with the statistics_status_time setting
        // (default argument 30) multiplied by 60 as its expiry, so 30 becomes 1800.
        if (StringUtils.isBlank(taxNo)) {
            return;
        }
        if (StringUtils.isBlank(statisticsStatus)) {
            CacheHelper.remove("statistics_status_" + taxNo);
            CacheHelper.remove("leqi_current_skssq:" + taxNo);
            return;
        }
        int time = RimConfigUtils.getPageSizeFromConfig(30, "rim_deduction", "statistics_status_time");
        CacheHelper.put("statistics_status_" + taxNo, statisticsStatus, time * 60);
    }

    /**
     * Reports whether StatisticsStatusEnum.isSelectLockStatus treats the statistics-table status
     * as locking, trying the cached status first. On a miss, deduction type "5" asks
     * LqDeductService for the tax period and maps zt "1", "2" and "0" to created, confirmed and
     * not-created. If that query fails, the DeductServiceFactory service is tried and its
     * createTjbbStatus is read. A failed generic query returns false and caches nothing.
     */
    public static boolean checkStatisticsStatus(String taxNo, Long orgId) {
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        String status = CacheHelper.get("statistics_status_" + taxNo);
        if (StringUtils.isNotBlank(status)) {
            return StatisticsStatusEnum.isSelectLockStatus(status);
        }
        String dkType = DeductionConstant.getDkType(taxNo);
        if ("5".equals(dkType)) {
            DeductService deductService = new LqDeductService(orgId);
            JSONObject taxperiod = deductService.queryTaxperiod(taxNo);
            if (ResultContant.isSuccess(taxperiod) && !ObjectUtils.isEmpty(taxperiod.getJSONObject("data"))) {
                JSONObject data = taxperiod.getJSONObject("data");
                String zt = data.getString("zt");
                if ("1".equals(zt)) {
                    //已创建
                    status = StatisticsStatusEnum.CREATED_CONFIRM.getCode();
                } else if ("2".equals(zt)) {
                    //已确认
                    status = StatisticsStatusEnum.CONFIRMED.getCode();
                } else if ("0".equals(zt)) {
                    //未创建
                    status = StatisticsStatusEnum.UN_CREATE.getCode();
                }
                // An unrecognised zt leaves status null, and passing null clears the cache entries
                // instead of storing a status.
                setStatisticsStatusCahche(taxNo, status);
                return StatisticsStatusEnum.isSelectLockStatus(status);
            }
        }
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        JSONObject statisticTable = deductService.getStatisticTable(param);
        if (!ResultContant.isSuccess(statisticTable) || ObjectUtils.isEmpty(statisticTable.getJSONObject("data"))) {
            return false;
        }
        JSONObject data = statisticTable.getJSONObject("data");
        status = data.getString("createTjbbStatus");
        setStatisticsStatusCahche(taxNo, status);
        return StatisticsStatusEnum.isSelectLockStatus(status);
    }

    /**
     * Recomputes the deductible tax only when a detail object exists and the stored effective tax
     * is zero or less; otherwise it returns null. Ticket types use today's date and "1" for names,
     * identity numbers, places and business type, which pass the calculators' presence and
     * exclusion checks. All other types fall back to the face tax total_tax_amount.
     */
    public static BigDecimal recalculateEffectiveTaxAmount(DynamicObject obj, DynamicObject detailObj){
        BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(obj.get("effective_tax_amount"));
        if(detailObj == null || effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
            return null;
        }
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
        BigDecimal recalculateEffectiveTaxAmount = BigDecimal.ZERO;
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)){
            BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(detailObj.get("invoice_amount"));
            BigDecimal fuelSurcharge = BigDecimalUtil.transDecimal(detailObj.get("fuel_surcharge"));
            BigDecimal otherTotalTaxAmount = BigDecimalUtil.transDecimal(detailObj.get("other_amount"));
            BigDecimal totalAmount = BigDecimalUtil.transDecimal(detailObj.get("total_amount"));
            BigDecimal airportConstructionFee = BigDecimalUtil.transDecimal(detailObj.get("airport_construction_fee"));
            recalculateEffectiveTaxAmount = DeductionUtils.airTaxAmountByInvoiceDate(new Date(), invoiceAmount,
                    fuelSurcharge,"1", otherTotalTaxAmount,
                    totalAmount, airportConstructionFee,"1","1");
            logger.info("飞机票重新计算的抵扣税额为：{}",recalculateEffectiveTaxAmount);
        }else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)){
            BigDecimal totalAmount =BigDecimalUtil.transDecimal(detailObj.get("total_amount"));
            recalculateEffectiveTaxAmount = DeductionUtils.trainTaxAmountByInvoiceDate(new Date(), totalAmount,"1","1","1","1","1");
            logger.info("火车票重新计算的抵扣税额为：{}",recalculateEffectiveTaxAmount);
        }else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)){
            BigDecimal totalAmount =BigDecimalUtil.transDecimal(detailObj.get("total_amount"));
            BigDecimal insurancePremium = BigDecimalUtil.transDecimal(detailObj.get("insurance_premium"));
            recalculateEffectiveTaxAmount = DeductionUtils.passengerTransport16TaxAmountByInvoiceDate(new Date(),totalAmount,
                    "1","1",insurancePremium,"1","1");
            logger.info("客运票重新计算的抵扣税额为：{}",recalculateEffectiveTaxAmount);
        }else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)){
            BigDecimal totalAmount =BigDecimalUtil.transDecimal(detailObj.get("total_amount"));
            recalculateEffectiveTaxAmount = DeductionUtils.passengerTransport20TaxAmountByInvoiceDate(new Date(),totalAmount,
                    "1","1","1","1");
            logger.info("轮船票重新计算的抵扣税额为：{}",recalculateEffectiveTaxAmount);
        }else{
            recalculateEffectiveTaxAmount =  BigDecimalUtil.transDecimal(obj.get("total_tax_amount"));
            logger.info("抵扣税额取票面税额：{}",recalculateEffectiveTaxAmount);
        }
        return recalculateEffectiveTaxAmount;
    }

    /**
     * Builds a map from tax number to a JSON holding dkType and, for type "4", the account. Tax
     * numbers missing from bdm_enterprise_baseinfo are absent from the map. Accounts for all type
     * "4" numbers are fetched in one AllEleAuthUtil.getInputAccounts call.
     */
    public static Map<String, JSONObject> getBatchTaxNoAccount(List<String> taxNos) {
        Map<String, JSONObject> taxNosMap = new HashMap<>(8);
        if (CollectionUtils.isEmpty(taxNos)) {
            return taxNosMap;
        }
        QFilter filter = new QFilter("number", "in", taxNos);
        DynamicObjectCollection objs =
            QueryServiceHelper.query("bdm_enterprise_baseinfo", "number,authtype", new QFilter[] {filter});
        if (CollectionUtils.isEmpty(objs)) {
            return taxNosMap;
        }
        List<String> rpaTaxNos = new ArrayList<>(8);
        for (DynamicObject obj : objs) {
            String taxNo = obj.getString("number");
            String dkType = obj.getString("authtype");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(dkType)) {
                // An empty authtype is treated as "2" before
                // InvoiceDownloadConstant.convertLqCollect gets the chance to replace it.
                dkType = "2";
            }
            dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
            JSONObject jsonObject = new JSONObject();
            if ("4".equals(dkType)) {
                rpaTaxNos.add(taxNo);
            }
            jsonObject.put("dkType", dkType);
            taxNosMap.put(taxNo, jsonObject);
        }
        if (!CollectionUtils.isEmpty(rpaTaxNos)) {
            List<JSONObject> inputAccounts = AllEleAuthUtil.getInputAccounts(rpaTaxNos);
            for (JSONObject inputAccount : inputAccounts) {
                String taxNo = inputAccount.getString("taxNo");
                JSONObject jsonObject = taxNosMap.get(taxNo);
                if (null != jsonObject) {
                    jsonObject.put("account", inputAccount.getString("account"));
                }
            }
        }
        return taxNosMap;
    }

    /**
     * Returns false when any listed tax number of type "4" has no account, appending one message
     * line per such number to msg. Numbers missing from the map are skipped, and an empty list
     * returns true. msg must be non-null whenever a failure is possible.
     */
    public static boolean checkTaxStatus(List<String> taxNos, StringBuilder msg, String name) {
        boolean flag = true;
        if (CollectionUtils.isEmpty(taxNos)) {
            return flag;
        }
        Map<String, JSONObject> taxNosMap = getBatchTaxNoAccount(taxNos);
        for (String taxNo : taxNos) {
            JSONObject jsonObject = taxNosMap.get(taxNo);
            if (null == jsonObject) {
                continue;
            }
            String dkType = jsonObject.getString("dkType");
            String account = jsonObject.getString("account");
            if ("4".equals(dkType) && kd.bos.dataentity.utils.StringUtils.isEmpty(account)) {
                flag = false;
                String errmsg = String.format(
                    ResManager.loadKDString("方案：%1$s税号：%2$s无可用账号，请检查“发票云-基础资料-企业信息-数电配置”",
                        "DownInitListPlugin_35", "imc-rim-formplugin", new Object[0]), name, taxNo);
                msg.append(errmsg);
                msg.append(ViewUtil.LINE_SEPARATOR);
            }
        }
        return flag;
    }

    /**
     * 根据配置判断税号是否同步勾选
     *
     * @param taxNo 税号
     */
    public static boolean isSyncSelect(String taxNo) {
        // Applies the same three-switch rule as isNotDownDiffTable to the rim_etax_select_syn
        // config map. An empty map or tax number gives false.
        Map<String, String> downSyncMap = ImcConfigUtil.getValue("rim_etax_select_syn");
        if (ObjectUtils.isEmpty(downSyncMap) || ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        String allAsync = downSyncMap.get("all_taxno");
        String taxNoAsync = downSyncMap.get(taxNo);
        String batchTaxNos = downSyncMap.get("taxnos");
        return InvoiceDownloadConstant.isListedTaxNo(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }

    /**
     * Builds a failure summary with one localized line per invoice, zero successes and the invoice
     * count as failures, then merges it into resultInfo through setOperationResult2Cache. The
     * summary starts as a success object, so no errcode reaches resultInfo from it.
     */
    public static void setCacheTip(String taxNo, JSONArray invoices, String messageParam, JSONObject resultInfo) {
        JSONObject resultParam = ResultContant.createSuccessJSONObject();
        StringBuilder message = new StringBuilder();
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                String invoiceCode = invoice.getString("invoiceCode");
                String invoiceNo = invoice.getString("invoiceNo");
                message
                    .append(String
                        .format(ResManager.loadKDString("发票：%1$s，税号%2$s，%3$s",
                            "DeductionLoginOperateService_3", "imc-rim-formplugin", new Object[0]),
                            CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo), taxNo, messageParam))
                    .append(ViewUtil.LINE_SEPARATOR);
            }
        }
        resultParam.put("message", message.toString());
        resultParam.put("successNum", 0);
        resultParam.put("failNum",
            org.apache.commons.collections.CollectionUtils.isNotEmpty(invoices) ? invoices.size() : 0);
        DeductionUtils.setOperationResult2Cache(resultParam, resultInfo);
    }

    /**
     * Merges one operation's outcome into the accumulated resultInfo. Batch numbers are appended
     * to batchNolist along with the rim_select_log polling fields, counts are added, and messages
     * are concatenated without a separator. Example: stored 2 successes and 1 failure plus an
     * outcome of 3 and 0 gives 5 and 1. Null arguments do nothing.
     */
    public static void setOperationResult2Cache(JSONObject operationRtn, JSONObject resultInfo) {
        if (operationRtn == null || resultInfo == null) {
            return;
        }
        // Batch numbers come from the array key batchNoList, or failing that from the string key
        // batchNolist. resultInfo keeps the merged list as a JSON string under batchNolist.
        JSONArray batchNoArr = operationRtn.getJSONArray("batchNoList");
        if (CollectionUtils.isEmpty(batchNoArr)) {
            String batchNoStr = operationRtn.getString("batchNolist");
            if (StringUtils.isNotEmpty(batchNoStr)) {
                batchNoArr = JSONArray.parseArray(batchNoStr);
            }
        }

        if (!CollectionUtils.isEmpty(batchNoArr)) {
            String batchNoStr = resultInfo.getString("batchNolist");
            logger.info("RimProcessPlugin，cache-batchNolist: {}, new-batchNoArr {}", batchNoStr, batchNoArr.toString());
            JSONArray newBatchArr = new JSONArray();
            if (org.apache.commons.lang.StringUtils.isNotBlank(batchNoStr)) {
                newBatchArr = JSONArray.parseArray(batchNoStr);
            }
            newBatchArr.addAll(batchNoArr);
            resultInfo.put("batchNolist", newBatchArr.toJSONString());
            resultInfo.put("entityName", "rim_select_log");
            resultInfo.put("statusFieldName", "handle_status");
            resultInfo.put("queryFields", "handle_status,id");
            // The statuses "0" and "3" are stored as handlingStatusList, next to batch_no as the
            // filter field, for whoever polls the batch log.
            JSONArray handlingStatusArr = new JSONArray();
            handlingStatusArr.add("0");
            handlingStatusArr.add("3");
            resultInfo.put("handlingStatusList", handlingStatusArr.toJSONString());
            resultInfo.put("filterFieldName", "batch_no");
        }
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        successNum += resultInfo.getIntValue("successNum");
        failNum += resultInfo.getIntValue("failNum");
        String msg = resultInfo.getString("message");
        if (msg != null) {
            message.append(msg);
        }
        // A failing outcome copies its errcode into resultInfo, and a later successful outcome
        // does not clear it.
        if (!ResultContant.isSuccess(operationRtn)) {
            resultInfo.put("errcode", operationRtn.get("errcode"));
        }

        // getInteger returns null for a missing key and unboxing that null throws, so operationRtn
        // must carry both successNum and failNum.
        successNum += operationRtn.getInteger("successNum");
        failNum += operationRtn.getInteger("failNum");
        if (null != operationRtn.get("message")) {
            message.append(operationRtn.get("message"));
        }
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        // message is replaced only when the combined text is non-blank, so an earlier message is
        // never cleared.
        if (StringUtils.isNotBlank(message.toString())) {
            resultInfo.put("message", message.toString());
        }
    }
    /**
     * Returns "0" for deduction type "1", and for type "4" when isSyncSelect is true for the tax
     * number; every other case gives "1".
     */
    public static String getNotDateSplit(String dkType,String taxNo) {
        String notDateSplit = "1";
        if ("4".equals(dkType)) {
            notDateSplit = isSyncSelect(taxNo) ? "0" : "1";
        } else if ("1".equals(dkType)) {
            notDateSplit = "0";
        }
        return notDateSplit;
    }

}
