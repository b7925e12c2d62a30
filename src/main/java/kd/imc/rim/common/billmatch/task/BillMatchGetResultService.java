/*
 * Polls match results for in-progress bill match logs by grouping them on supplier_name and
 * running one BillMatchDealCallable per supplier. When rim_deduction/bill_match_singlethread is 1,
 * each group runs inline on the calling thread. Otherwise groups are submitted to a fixed pool
 * shared by every instance of the class, and the method waits on their futures before returning.
 */
package kd.imc.rim.common.billmatch.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

public class BillMatchGetResultService {


    private static Log LOGGER = LogFactory.getLog(BillMatchGetResultService.class);

    /**
     * This value is read once at class load from rim_sch/bill_match_query_size with 8 passed as
     * the fallback, and it sets both the pool size and the waiting batch size.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(8, "rim_sch", "bill_match_query_size");
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BillMatchQueryTask",THREADPOOL_SIZE);

    static {
        LOGGER.info("三单匹配查询初始化线程池:{}", THREADPOOL_SIZE);
    }


    public void dealBillMatchLog(RequestContext requestContext, DynamicObject[] billMatchLogDynamicObjects) {

        if (ObjectUtils.isEmpty(billMatchLogDynamicObjects)) {
            LOGGER.info("三单匹配查询--不存在处理中的任务");
            return;
        }

        String isSinglethread = RimConfigUtils.getConfig("rim_deduction", "bill_match_singlethread");
        // Within one call all records of a supplier land in the same task, so they are processed
        // in sequence; Collectors.groupingBy throws if any record has a null supplier_name.
        Map<String, List<DynamicObject>> logMap = Arrays.stream(billMatchLogDynamicObjects)
                .collect(Collectors.groupingBy(t -> t.getString("supplier_name")));
        //线程池执行结果
        List<Future<Void>> futureList = new ArrayList<>(8);
        int index = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : logMap.entrySet()) {
            List<DynamicObject> logList = entry.getValue();
            BillMatchDealCallable task = new BillMatchDealCallable(requestContext, logList);
            if ("1".equals(isSinglethread)) {
                // 单线程运行
                try {
                    task.call();
                } catch (Exception e) {
                    // A failing group is logged with its supplier and skipped, so the remaining
                    // suppliers still run.
                    LOGGER.error("三单匹配查询--单线程处理异常, supplier_name:" + entry.getKey(), e);
                    continue;
                }
            } else {
                futureList.add(threadPool.submit(task));
                index++;
                // 按线程池大小分批等待已提交的任务
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
            }
        }
        // 等待剩下线程执行完
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
    }

}
