/*
 * Exercises UnCheckListCheckTask, which checks one saved row of the unchecked-invoice list with
 * the tax authority. Each test saves a row with uncheckRow, runs the task through runInPool, and
 * reads back what stayed in the list with stored. The task gets a request context captured on the
 * test thread but runs on a pool thread. On a match the invoice lands in rim_invoice under that
 * context's org and the list row is deleted. A mismatch keeps the row, adds to its attempt count
 * and records the error code.
 */
package kd.imc.rim.common.invoice.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.Fixtures;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import outside.server.TaxAuthority;

class UnCheckListCheckTaskTest {

    /**
     * A single worker thread, so submitted tasks run one at a time and never overlap on the shared
     * in-memory store.
     */
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("uncheck-test", 1);

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TaxAuthority.clear();
        Fixtures.connectChannels();
        // Issues the one invoice that later checks can match: code and number as in uncheckRow, a
        // total of 1060.00, and an amount that matches the row only when 1000.00 is passed.
        TaxAuthority.issue(Fixtures.specialInvoice());
    }

    private static DynamicObject uncheckRow(String amount, String expenseStatus) {
        // Every row shares the issued invoice's code, number, date and type, so only the amount
        // decides whether the check matches.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");
        row.set("invoice_code", "3100231130");
        row.set("invoice_no", "04512345");
        row.set("invoice_date", DateUtils.stringToDate("2026-11-02"));
        row.set("invoice_type", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        row.set("invoice_amount", new BigDecimal(amount));
        row.set("total_amount", new BigDecimal("1060.00"));
        row.set("expense_status", expenseStatus);
        row.set("check_times", 0);
        // Returns the saved object, not the built row, so getPkValue is filled in for the later
        // lookups.
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] {row})[0];
    }

    /** Runs the task on a pool thread submitted from a thread without the user's context, as a scheduler does. */
    private static JSONObject runInPool(DynamicObject row) throws Exception {
        // Captures the caller's context so it can be handed to the task and put back afterwards.
        RequestContext ctx = RequestContext.get();
        // Leaves the submitting thread with an empty context, so a pass shows that the task uses
        // the context passed to it and not whatever the worker might inherit.
        RequestContext.set(new RequestContext());
        try {
            // Blocks on get until the task ends, so the asserts after each call see its saved or
            // deleted rows.
            return POOL.submit(new UnCheckListCheckTask(ctx, row)).get();
        } finally {
            // Runs even when the task throws, so later tests and helpers still see the original
            // context.
            RequestContext.set(ctx);
        }
    }

    private static DynamicObject stored(DynamicObject row) {
        // Returns null once the task has deleted the row, which is how a successful check is
        // detected.
        return QueryServiceHelper.queryOne("rim_invoice_uncheck", "id,check_status,check_result,check_times",
                new QFilter("id", "=", row.getPkValue()).toArray());
    }

    @Test
    void checkedInvoiceIsSavedUnderTheGivenContextAndTheRowRemoved() throws Exception {
        DynamicObject row = uncheckRow("1000.00", "");
        assertEquals("0000", runInPool(row).getString("errcode"));
        // A matching check removes the row from the unchecked list.
        assertNull(stored(row));
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "org,total_amount",
                new QFilter("invoice_no", "=", "04512345").toArray());
        assertNotNull(invoice);
        // The org comes from the captured context, which proves the task did not fall back to the
        // empty context on the worker thread.
        assertEquals(Fixtures.ORG, invoice.getLong("org"));

        // Same invoice again, but the expense_status is "2".
        DynamicObject inUse = uncheckRow("1000.00", "2");
        runInPool(inUse);
        // This row is not deleted: it stays in the list with check_status "1".
        assertEquals("1", stored(inUse).getString("check_status"));
    }

    @Test
    void aDetailTagWithoutFileUrlsStillSavesTheInvoice() throws Exception {
        DynamicObject row = uncheckRow("1000.00", "");
        row.set("invoice_detail_tag", "{\"detail\":{\"original_state\":\"1\"}}");
        // Saves the tag before the run, since the task reads the row passed to it and the stored
        // copy must carry the same tag.
        SaveServiceHelper.save(new DynamicObject[] {row});
        assertEquals("0000", runInPool(row).getString("errcode"));
        assertNull(stored(row));
        assertNotNull(QueryServiceHelper.queryOne("rim_invoice", "id",
                new QFilter("invoice_no", "=", "04512345").toArray()));
    }

    @Test
    void failedCheckRecordsTheErrorAndCountsTheAttempt() throws Exception {
        DynamicObject row = uncheckRow("999.00", "");
        // An amount of 999.00 against the issued 1000.00 gives the mismatch code "0006".
        assertEquals("0006", runInPool(row).getString("errcode"));
        // Loads the row afresh, so the second run starts from the count the first run stored and
        // not from the stale in-memory check_times of 0.
        runInPool(BusinessDataServiceHelper.loadSingle(row.getPkValue(), "rim_invoice_uncheck"));
        DynamicObject kept = stored(row);
        // Two runs and two failures give a count of 2, one per attempt.
        assertEquals(2, kept.getInt("check_times"));
        // The error code is stored in brackets at the start of check_result, followed by whatever
        // text comes after it.
        assertTrue(kept.getString("check_result").startsWith("[0006]"));
        // A failed check must not create any invoice.
        assertEquals(0, QueryServiceHelper.query("rim_invoice", "id", new QFilter[0]).size());
    }
}
