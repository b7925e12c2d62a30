package kd.imc.rim.common.invoice.deduction;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.LqAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.NewAgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxAsyncDeductSelectService;

/**
 * Moves one handling rim_select_log row on: a select batch (select_type "2") asks its channel for
 * the batch result, an agricultural handling batch ("8") NewAgricInvoiceHandleService; a recording
 * batch (select_type "9") asks its channel (Leqi or e-tax) for the recording result; any other row
 * is a statistics run, taken one step further by BatchDeductHandleService. Leqi ("5") batches are
 * polled by LqAsyncDeductSelectService, e-tax ("4") recording batches by NewEtaxAsyncDeductSelectService.
 */
public class AsyncDeductHelper {

    private AsyncDeductHelper() {
    }

    public static void handleAsyncLog(DynamicObject selectLog) {
        String selectType = selectLog.getString("select_type");
        String dkType = DeductionConstant.getDkType(selectLog.getString("tax_no"));
        if ("9".equals(selectType)) {
            if ("5".equals(dkType)) {
                new LqAsyncDeductSelectService().queryRecordedCommitResult(selectLog);
            } else if ("4".equals(dkType)) {
                new NewEtaxAsyncDeductSelectService().queryRecordedCommitResult(selectLog);
            }
            return;
        }
        if ("8".equals(selectType)) {
            new NewAgricInvoiceHandleService().queryAsyncSelectResult(Collections.singletonList(selectLog.getString("batch_no")));
            return;
        }
        if ("2".equals(selectType)) {
            if ("5".equals(dkType)) {
                new LqAsyncDeductSelectService().querySelectResult(selectLog);
                return;
            }
            String batchNo = selectLog.getString("batch_no");
            DeductSelectService service = DeductServiceFactory.newInstanceForDeductSelect(dkType);
            if (service != null && StringUtils.isNotEmpty(batchNo)) {
                service.queryAsyncSelectResult(Collections.singletonList(batchNo));
            }
            return;
        }
        BatchDeductHandleService.deduct(selectLog);
    }
}
