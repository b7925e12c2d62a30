/*
 * Runs one select-log row on a worker thread. It installs the submitting request's RequestContext
 * and then passes rows still at status "3" to AsyncDeductHelper.handleAsyncLog.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;

public class AsyncDeductSingleServiceTask implements Callable<Boolean> {

    private RequestContext rc;
    private DynamicObject selectLog;

    public AsyncDeductSingleServiceTask(RequestContext rc, DynamicObject selectLog) {
        this.rc = rc;
        this.selectLog = selectLog;
    }

    @Override
    public Boolean call() throws Exception {
        // 在当前线程中设置传入的RequestContext
        RequestContext.copyAndSet(rc);

        // An empty row reports FALSE. A row no longer at status "3" returns TRUE without work, so
        // a row that finished after being queued is skipped.
        if (ObjectUtils.isEmpty(selectLog)) {
            return Boolean.FALSE;
        }
        if (!"3".equals(selectLog.getString("handle_status"))) {
            return Boolean.TRUE;
        }
        // 任务处理
        AsyncDeductHelper.handleAsyncLog(selectLog);

        return Boolean.TRUE;
    }
}
