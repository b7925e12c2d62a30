/*
 * Converts each invoice row to another unit using conversion records from bd_measureunitconv, and
 * only when param holds the Boolean true under "needUnitConvert". All conversion records are
 * loaded on every call and grouped by trimmed source unit name, preferring the default-language
 * name. Each row whose unit matches and whose quantity is non-zero uses the first record for its
 * unit: quantity is scaled by numerator over denominator and unit price becomes amount over the
 * new quantity, with amount untouched. Rows are changed in place and the same list is returned.
 */
package kd.imc.rim.common.billmatch.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.billmatch.engine.BillMatchEngine;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 对发票明细行的单位进行通用的单位换算，金额不变，变的是unit、quantity和unitprice。
 */
public class UnitEngine implements BillMatchEngine {
    private static final Log logger = LogFactory.getLog(UnitEngine.class);

    public static final String BD_MEASURE_UNITCONV = "bd_measureunitconv";

    @Override
    public List<InvoiceDTO> execute(List<InvoiceDTO> invoiceList, Map<String, Object> param) {
        // A missing map, a missing or non-Boolean flag, false, or an empty row list each return
        // the input unchanged.
        if (param == null || param.isEmpty()) {
            return invoiceList;
        }
        Object unitConverObj = param.get("needUnitConvert");
        if (!(unitConverObj instanceof Boolean)) {
            return invoiceList;
        }
        Boolean needUnitConvert = (Boolean) unitConverObj;
        if (!needUnitConvert) {
            return invoiceList;
        }
        if (CollectionUtils.isEmpty(invoiceList)) {
            return invoiceList;
        }
        // 获取系统默认语言
        String defaultLanguage = BillMatchRuleUtil.getDefaultLanguage();
        // 获取通用换算规则
        Map<String, List<DynamicObject>> unitNameMap = getUnitNameMap(defaultLanguage);
        // Without any conversion record no row can match, so the rows are returned untouched after
        // logging the language used.
        if (unitNameMap == null || unitNameMap.isEmpty()) {
            logger.info("没有获取到通用单位换算规则，无法进行发票明细行单位换算。系统默认语言是：{}", defaultLanguage);
            return invoiceList;
        }

        for (InvoiceDTO invoiceDTO : invoiceList) {
            // Matching is on the trimmed unit name. Rows without a unit are skipped.
            String srcUnit = invoiceDTO.getUnit();
            if (srcUnit == null) {
                continue;
            }
            srcUnit = srcUnit.trim();
            // 去获取换算规则
            List<DynamicObject> unitConverList = unitNameMap.get(srcUnit);
            if (CollectionUtils.isEmpty(unitConverList)){
                continue;
            }
            // 取第一个转换率
            DynamicObject unitConvert = unitConverList.get(0);
            // The target unit name also prefers the default-language text and falls back to the
            // plain name; it is trimmed like the source names.
            String desUnit = unitConvert.getDynamicObject("desmuid").getLocaleString("name").get(defaultLanguage);
            if (StringUtils.isEmpty(desUnit)) {
                desUnit = unitConvert.getDynamicObject("desmuid").getString("name");
            }
            desUnit = desUnit.trim();
            BigDecimal srcQuantity = invoiceDTO.getQuantity();
            // A null or zero quantity leaves the whole row as it was, unit included, because the
            // unit is only written below.
            if (srcQuantity == null || srcQuantity.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal denominator = unitConvert.getBigDecimal("denominator");
            BigDecimal numerator = unitConvert.getBigDecimal("numerator");
            // 单位换算 数量将变，单价将变， 金额不变，除不尽保存小数点后13位
            BigDecimal desQuantity = srcQuantity.multiply(numerator).divide(denominator, scale, RoundingMode.HALF_UP);
            BigDecimal desUnitPrice = invoiceDTO.getAmount().divide(desQuantity, scale, RoundingMode.HALF_UP);
            BigDecimal formatQuantity = BigDecimalUtil.transDecimal(BigDecimalUtil.format(desQuantity, pattern));
            BigDecimal formatUnitPrice = BigDecimalUtil.transDecimal(BigDecimalUtil.format(desUnitPrice, pattern));
            // Unit, quantity and price are written together only after both divisions have
            // succeeded, so a row is never left half converted.
            invoiceDTO.setUnit(desUnit);
            invoiceDTO.setQuantity(formatQuantity);
            invoiceDTO.setUnitPrice(formatUnitPrice);
        }
        return invoiceList;
    }

    // 获取通用单位换算规则，按源单位名称分组
    private Map<String, List<DynamicObject>> getUnitNameMap(String defaultLanguage) {
        // The query uses no filter and fetches only ids; the full records with their unit
        // references are then loaded by those ids.
        DynamicObjectCollection collection = QueryServiceHelper.query(BD_MEASURE_UNITCONV, "id", null);
        if (CollectionUtils.isEmpty(collection)) {
            return null;
        }
        Object[] ids = collection.stream().map(dy -> dy.get("id")).toArray();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(BD_MEASURE_UNITCONV));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        // 同一源单位可能对应多条换算规则
        Map<String, List<DynamicObject>> unitNameMap = new HashMap<>();

        // Several records may share a source name; they stay in the order load returned them, and
        // execute uses only the first.
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            String srcName = dynamicObject.getDynamicObject("srcmuid").getLocaleString("name").get(defaultLanguage);
            if (StringUtils.isEmpty(srcName)) {
                srcName = dynamicObject.getDynamicObject("srcmuid").getString("name");
            }
            String trimSrcName = srcName.trim();
            List<DynamicObject> list = unitNameMap.get(trimSrcName);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(dynamicObject);
            // Putting the same list back for a name already seen is harmless, since it is the list
            // already stored there.
            unitNameMap.put(trimSrcName, list);
        }
        return unitNameMap;
    }
}
