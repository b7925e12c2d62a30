/*
 * Replaces the covers linked to an expense. saveCoverRelation opens a new transaction, finds the
 * covers already linked to the expense id, deletes those covers and their links, and then calls
 * newCoverAndRelation to save the new ones. newCoverAndRelation builds a cover row from each DTO,
 * storing base64 content as a file or copying third-party links into storage, and then saves one
 * relation row per saved cover. For each PDF cover, createSnapshotSync queues a snapshot through
 * the shared SnapshotService and sets needStart. Once needStart is set, saveCoverRelation starts
 * "cover" snapshot processing after the transaction handle has closed.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.UUID;

public class CoverService {

    private static final Log logger = LogFactory.getLog(CoverService.class);

    /**
     * Shared by createSnapshotSync, which queues snapshots, and saveCoverRelation, which starts
     * processing them.
     */
    private SnapshotService snapshotService = new SnapshotService();

    /**
     * Set to true by createSnapshotSync and read only after the transaction in saveCoverRelation.
     */
    private boolean needStart = false;

    /**
     * A blank expense id throws MsgException with the PARAM_NULL code. If the cover list is null
     * or empty, nothing is deleted or written and success is still returned.
     */
    public JSONObject saveCoverRelation(ExpenseDTO billExpense) {
        // 不要忘记开启事务。
        try (TXHandle h = TX.requiresNew()) {
            // Any Throwable marks the handle for rollback and is rethrown, so the deletes and
            // saves in this block are undone together.
            try {
                long start = System.currentTimeMillis();
                String expenseId = billExpense.getExpenseId();
                if (StringUtils.isBlank(expenseId)) {
                    throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
                }

                List<ExpenseCoverDTO> coverDTOList = billExpense.getCoverDTOList();
                // An empty incoming list leaves the existing covers and links untouched rather
                // than clearing them.
                if (!CollectionUtils.isEmpty(coverDTOList)) {
                    QFilter coverFilter = new QFilter("expense_id", "=", expenseId);
                    DynamicObjectCollection coverRelationObjs = QueryServiceHelper.query("rim_cover_relation", "cover_id", coverFilter.toArray());

                    if (CollectionUtils.isEmpty(coverRelationObjs)) {
                        newCoverAndRelation(billExpense);
                    }
                    else {
                        List<Long> coverIds = new ArrayList<>();
                        for (DynamicObject dynamicObject : coverRelationObjs) {
                            // Null rows are skipped so that only real cover ids reach the "in"
                            // filter.
                            if (ObjectUtils.isEmpty(dynamicObject)) {
                                continue;
                            }
                            coverIds.add(dynamicObject.getLong("cover_id"));
                        }
                        if (!CollectionUtils.isEmpty(coverIds)) {
                            // 删除旧封面
                            deleteCover(coverIds);
                        }
                        // The result objects of both deletes are not inspected, so the rebuild
                        // goes ahead even when a delete reports code "1300".
                        deleteCoverRelation(billExpense.getExpenseId());
                        newCoverAndRelation(billExpense);
                    }
                }
                logger.info("封面处理{},耗时:{}", expenseId, System.currentTimeMillis() - start);
            }
            catch (Throwable e) {
                logger.error("封面处理失败", e);
                h.markRollback();
                throw e;
            }
        }
        // This runs outside the try-with-resources block, after the handle has closed, and is
        // skipped if an exception was rethrown.
        if (needStart) {
            snapshotService.start("cover");
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Returns code "1300" with a localized message when no relation row matched the expense id,
     * and success otherwise.
     */
    public JSONObject deleteCoverRelation(String expenseId) {
        QFilter coverFilter = new QFilter("expense_id", "=", expenseId);
        int billDeleteSize = DeleteServiceHelper.delete("rim_cover_relation", coverFilter.toArray());
        if (billDeleteSize <= 0) {
            return ResultContant.createJSONObject("1300",
                    ResManager.loadKDString("删除报销单和封面关联关系失败。", "ExpenseService_1", "imc-rim-common",
                            new Object[] {}));
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Deletes rim_cover rows whose id is in the list, and returns code "1300" when none were
     * deleted.
     */
    public JSONObject deleteCover(List<Long> coverIds) {
        QFilter coverFilter = new QFilter("id", "in", coverIds);
        int deleteSize = DeleteServiceHelper.delete("rim_cover", coverFilter.toArray());
        if (deleteSize <= 0) {
            return ResultContant.createJSONObject("1300",
                    ResManager.loadKDString("删除附件失败", "ExpenseService_0", "imc-rim-common",
                            new Object[] {}));

        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Each DTO without a cover number is skipped. Files are resolved first, then every cover is
     * saved in one batch, and the relations are built from the saved objects, since those carry
     * the primary keys.
     */
    private void newCoverAndRelation(ExpenseDTO billExpense) {
        List<ExpenseCoverDTO> coverDTOList = billExpense.getCoverDTOList();
        if (CollectionUtils.isEmpty(coverDTOList)) {
            logger.info("封面数据内容为空，不需要保存");
            return;
        }
        String expenseId = billExpense.getExpenseId();
        int i = 0;
        List<DynamicObject> needSaveCovers = new ArrayList<>(coverDTOList.size());
        // Sized to the DTO count but filled only up to j. For example, with 3 DTOs of which one
        // has a blank cover number, 2 covers are saved, j ends at 2, and copyOf trims the array to
        // length 2.
        DynamicObject[] needSaveCoverRelations = new DynamicObject[coverDTOList.size()];
        for (ExpenseCoverDTO coverDTO : coverDTOList) {

            String localUrl = coverDTO.getLocalUrl();
            String savePath = null;
            String snapshotUrl = null;
            String coverNo = coverDTO.getCoverNo();
            if (StringUtils.isBlank(coverNo)) {
                //没有封面编码不保存
                logger.info("封面编码为空,不保存:{}-{}", expenseId, billExpense.getExpenseNum());
                continue;
            }
            // When localUrl and base64 are both empty, the cover is still saved, with a null
            // cover_url and a null snapshot_url.
            if (StringUtils.isEmpty(localUrl)) {
                if (StringUtils.isEmpty(coverDTO.getBase64())) {
                    // localUrl 和base64 都是空， 不处理
                    logger.info("封面文件为空:" + coverNo);
                }
                // 文件类型 1 为 pdf
                else if (coverDTO.getFileType() == null || 1 == coverDTO.getFileType().intValue()) {
                    // A null fileType or a value of 1 is treated as PDF. The random UUID directory
                    // keeps uploads that share a cover number apart. snapshotUrl stays null
                    // because a snapshot is generated instead.
                    String storePath = FileUploadUtils.getInvoiceDir("cover")
                        + UUID.randomUUID() + "/" + coverNo + ".pdf";
                    savePath = FileUploadUtils.uploadBase64(storePath, coverNo + ".pdf", coverDTO.getBase64(), false);
                    createSnapshotSync(savePath, "pdf", coverNo);

                }
                else {
                    // Any other file type is stored as .jpg, and the uploaded image itself serves
                    // as the snapshot.
                    String storePath = FileUploadUtils.getInvoiceDir("cover")
                        + UUID.randomUUID() + "/" + coverNo + ".jpg";
                    savePath = FileUploadUtils.uploadBase64(storePath, coverNo + ".jpg", coverDTO.getBase64(), false);
                    snapshotUrl = savePath;
                }
            }
            else if (!coverDTO.isInternal()) {
                // 这种情况三方传的链接 需要转存到自己仓库
                snapshotUrl = coverDTO.getSnapshotUrl();
                // External links are downloaded and re-uploaded under the suffixes "_snap" and
                // "_loc". For internal links, localUrl is kept as given and snapshotUrl stays
                // null.
                if (StringUtils.isNotBlank(snapshotUrl)) {
                    snapshotUrl = FileUtils.downLoadAndUpload(snapshotUrl,
                            coverNo + "_snap");
                }
                localUrl = FileUtils.downLoadAndUpload(localUrl, coverNo + "_loc");
                if (coverDTO.getFileType() == null || 1 == coverDTO.getFileType().intValue()) {
                    createSnapshotSync(localUrl, "pdf", coverNo);
                }
            }
            DynamicObject needSaveCover = BusinessDataServiceHelper.newDynamicObject("rim_cover");
            needSaveCover.set("cover_no", coverNo);
            // Defaults to "1", which the code treats as PDF.
            if (!ObjectUtils.isEmpty(coverDTO.getFileType())) {
                needSaveCover.set("cover_type", coverDTO.getFileType());
            }
            else {
                needSaveCover.set("cover_type", "1");
            }
            // A non-empty localUrl (either the original or the re-uploaded one) wins; otherwise
            // the base64 upload path is used.
            needSaveCover.set("cover_url", StringUtils.isNotEmpty(localUrl) ? localUrl : savePath);
            needSaveCover.set("create_time", new Date());
            needSaveCover.set("update_time", new Date());
            needSaveCover.set("snapshot_url", snapshotUrl);
            needSaveCover.set("resource", billExpense.getResource());
            needSaveCovers.add(needSaveCover);
        }
        if (ObjectUtils.isEmpty(needSaveCovers)) {
            logger.info("封面数据为空，无法保存");
            return;
        }
        // If save returns nothing, no relations can be keyed, so the method stops.
        Object[] coverSaveResult = SaveServiceHelper.save(needSaveCovers.toArray(new DynamicObject[] {}));
        if (ArrayUtils.isEmpty(coverSaveResult)) {
            // 保存无结果不在继续，因为关系无法保存
            return;
        }
        int j = 0;
        for (Object obj : coverSaveResult) {
            // Empty entries are skipped without advancing j, which keeps the relation array dense.
            if (ObjectUtils.isEmpty(obj)) {
                continue;
            }
            DynamicObject needSaveCoverRelation = BusinessDataServiceHelper
                .newDynamicObject("rim_cover_relation");
            needSaveCoverRelation.set("cover_id", ((DynamicObject)obj).getPkValue());
            needSaveCoverRelation.set("expense_id", expenseId);
            needSaveCoverRelation.set("resource", billExpense.getResource());
            needSaveCoverRelation.set("create_time", new Date());
            needSaveCoverRelations[j++] = needSaveCoverRelation;
        }
        SaveServiceHelper.save(java.util.Arrays.copyOf(needSaveCoverRelations, j));
    }

    /**
     * The snapshot is keyed by the MD5 hex of the file URL and named coverNo plus the file type.
     * The "COVER$%~" prefix plus the cover number is passed as a tag.
     */
    private void createSnapshotSync(String fileUrl, String fileType, String converNo) {
        //创建快照
        snapshotService.createSnapshotSync(MD5.md5Hex(fileUrl), fileUrl,
                converNo + "." + fileType, fileType, "COVER$%~" + converNo, null);
        needStart = true;
    }

}
