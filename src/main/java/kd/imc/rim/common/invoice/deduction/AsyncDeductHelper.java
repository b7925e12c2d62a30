package kd.imc.rim.common.invoice.deduction;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.DeductionConstant;

/**
 * Moves one handling rim_select_log row on: a select batch (select_type "2", or "8" for the
 * agricultural handling) asks its channel for the batch result; any other row is a statistics
 * run, taken one step further by BatchDeductHandleService.
 */
public class AsyncDeductHelper {

    private AsyncDeductHelper() {
    }

    public static void handleAsyncLog(DynamicObject selectLog) {
        String selectType = selectLog.getString("select_type");
        String taxNo = selectLog.getString("tax_no");
        if ("2".equals(selectType) || "8".equals(selectType)) {
            String batchNo = selectLog.getString("batch_no");
            DeductSelectService service = DeductServiceFactory.newInstanceForDeductSelect(DeductionConstant.getDkType(taxNo));
            if (service != null && StringUtils.isNotEmpty(batchNo)) {
                service.queryAsyncSelectResult(Collections.singletonList(batchNo));
            }
            return;
        }
        BatchDeductHandleService.deduct(selectLog);
    }
}
