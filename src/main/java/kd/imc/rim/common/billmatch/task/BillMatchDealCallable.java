/*
 * Fetches match results for one group of bill match log records on a pool thread, passing each
 * record in turn to BillMatchBizService.getMatchResult under the submitter's request context.
 */
package kd.imc.rim.common.billmatch.task;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.billmatch.service.BillMatchBizService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 三单匹配查询线程
 */

public class BillMatchDealCallable implements Callable<Void> {


    private RequestContext rc;
    private List<DynamicObject> billLogs;


    public BillMatchDealCallable(RequestContext rc, List<DynamicObject> billLogs) {
        this.rc = rc;
        this.billLogs = billLogs;
    }

    @Override
    public Void call() throws Exception {
        // A copy of the submitting thread's context is installed so that the service calls on this
        // thread run with that context.
        RequestContext.copyAndSet(rc);
        if(!CollectionUtils.isEmpty(billLogs)){
            BillMatchBizService billMatchBizService = new BillMatchBizService();
            for (DynamicObject billLog : billLogs){
                // Records are handled one after another, and an exception from one stops the rest
                // of the list and propagates out of call.
                billMatchBizService.getMatchResult(billLog);
            }
        }
        return null;
    }
}
