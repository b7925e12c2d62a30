/*
 * Turns invoices pushed from the mini program into saved invoice records, stores and uploads
 * attachments, and answers attachment, configuration, verification and bill lookup calls. Pushed
 * invoices arrive either as full JSON, which is converted per invoice type, given business
 * parameters and file URLs chosen by getInvoiceFile, then saved by the type's InvoiceSaveService,
 * or as serial numbers that FpzsAwsService syncs. Attachment uploads hash and store each file, set
 * attach_type from its format, save it, optionally link it to an invoice serial number, and return
 * the listing built by getFpzsAttachList. getCategoryName normalizes category fields in place, so
 * callers read categories only after calling it. The class keeps no state besides a static logger.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsAttachmentService;
import kd.imc.rim.common.invoice.fpzs.FpzsAwsService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票助手-本地插件--应用服务
 */
public class FpzsPluginLocalService extends AbstractFpzsPluginService {

    private static final Log logger = LogFactory.getLog(FpzsPluginLocalService.class);

    /**
     * Full invoice JSON takes precedence: when invoiceData has entries, fids are ignored, and
     * serial numbers are used only when invoiceData is empty. When both are empty, the result is
     * an empty list.
     */
    @Override
    public List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONArray fids, JSONObject businessParam) {
        if (!CollectionUtils.isEmpty(invoiceData)) {
            // 1-推发票数据
            return dealWxPushInvoiceData(invoiceData, businessParam);
        } else if (!CollectionUtils.isEmpty(fids)) {
            // 2-推流水号，需要补充完整的发票数据
            return dealWxPushInvoiceSerial(fids, businessParam);
        }
        return new ArrayList<>(0);
    }

    /**
     * 微信推送发票数据过来，转换并保存发票
     */
    private List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONObject businessParam) {
        // Ids collect for each invoice that saves. MsgException texts build up in sb, so one bad
        // invoice does not stop the rest of the batch from being processed.
        List<Long> invoiceIds = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < invoiceData.size(); i++) {
            JSONObject invoiceJson = invoiceData.getJSONObject(i);
            // When no save service exists for the pushed invoiceType, the entry is skipped
            // silently. It adds no id and no error message.
            InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
            if(null == service) {
                continue;
            }
            // The service's numeric type is turned into a string and mapped to the internal
            // invoice type code that every later branch compares against.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(service.getInvoiceType() + "");

            // Train tickets keep their raw trainTime and departureTime because the putAll of
            // converted fields below may overwrite them. They are put back afterwards. If getDate
            // throws, trainTime stays null and the converted value is kept.
            Date trainTime = null;
            String departureTime = "";
            if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                //火车票，保留转换前的时间字段
                try {
                    trainTime = invoiceJson.getDate("trainTime");
                } catch (Exception e) {
                }
                departureTime = invoiceJson.getString("departureTime");
            }

            String checkStatus = invoiceJson.getString("checkStatus");
            Class entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
            if (null != entityClazz) {
                JSONObject covertObj;
                // Mode "2" maps fields from verification results and is used only when the type
                // needs checking and checkStatus is "1". Every other invoice, including an
                // unchecked one of a checkable type, maps face fields with mode "1".
                if (InputInvoiceTypeEnum.needCheck(invoiceType) && "1".equals(checkStatus)) {
                    // 需要查验且为已查验要走验真结果数据
                    covertObj = ConvertFieldUtil.convert(entityClazz, invoiceJson, "2");
                } else {
                    // 其他发票票面数据
                    covertObj = ConvertFieldUtil.convert(entityClazz, invoiceJson, "1");
                }
                // Converted keys overwrite same-named raw keys, while raw keys without a converted
                // counterpart stay in the JSON for the save service.
                invoiceJson.putAll(covertObj);
                if (null != trainTime) {
                    invoiceJson.put("trainTime", trainTime);
                }
                if (StringUtils.isNotEmpty(departureTime)) {
                    invoiceJson.put("departureTime", departureTime);
                }
            }
            // Business parameters are merged after conversion, so they override any converted
            // field with the same key. The wxPush flag marks the record as pushed from the mini
            // program.
            invoiceJson.putAll(businessParam);
            invoiceJson.put("wxPush", "1");
            //机票发票如果有seatGrade，但没有seatGradeName，执行转化
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                //机票发票
                String seatName = invoiceJson.getString("seatGradeName");
                // The seat name is derived from seatGrade only when the pushed JSON lacks one, so
                // a name supplied by the sender is kept.
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(seatName)) {
                    invoiceJson.put("seatGradeName", AirConvertService.convertSeatName(invoiceJson.getString("seatGrade")));
                }
            }
            // The attachment relation step after saving runs by default. It is turned off only for
            // a sale-list invoice whose originalState is "1", which is also saved with
            // salelistComplete "0".
            boolean dealAttachRelation = true;
            if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                //汇总开销明细小票
                if ("1".equals(checkStatus)) {
                    //验真结果
                    RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
                } else {
                    //校验结果
                    RecognitionCheckHelper.markSaleListInvoice(invoiceJson);
                }
                String originalState = invoiceJson.getString("originalState");
                if("1".equals(originalState)){
                    //原始数据不完整,等整票数据
                    invoiceJson.put("salelistComplete", "0");
                    dealAttachRelation = false;
                }
            }

            try {
                // getInvoiceFile always returns both keys, possibly as empty objects, so the inner
                // checks decide whether any file information is applied.
                JSONObject file = getInvoiceFile(invoiceJson);
                if(file != null && !file.isEmpty()){
                    JSONObject latestFile = file.getJSONObject("latestFile");
                    if(latestFile != null && !latestFile.isEmpty()){
                        String fileType = latestFile.getString("fileExtends");
                        String url = latestFile.getString("url");
                        // For an OFD latest file, the content is downloaded and hashed with
                        // SHA-256, and a snapshot is created asynchronously (sync is false). The
                        // snapshot result is merged into the JSON and the XML URL keys are
                        // blanked. A failure here is only logged: ofdUrl stays set and the invoice
                        // is still saved.
                        if("ofd".equalsIgnoreCase(fileType)){
                            invoiceJson.put("ofdUrl", url);
                            SnapshotService snapshotService = new SnapshotService();
                            try {
                                Pair<String, byte[]> pair = FileUtils.getFileContent(url);
                                byte[] fileContent = pair.getRight();

                                String hashValue = FileConvertUtils.getSHA256(fileContent);
                                boolean sync = false;
                               String newUrl = url;
                               String fileName = latestFile.getString("fileName");
                                final JSONObject result = snapshotService.createSnapshot(fileContent, hashValue, newUrl, fileName, fileType, sync);
                               invoiceJson.putAll(result);
                                clearInvoiceJson(invoiceJson,"awsXmlUrl", "xmlUrl", "xmlurl");
                            } catch (Exception e) {
                                logger.error("\u751f\u6210\u5feb\u7167\u5931\u8d25:" + url, e);
                            }
                        }else if("pdf".equalsIgnoreCase(fileType)){
                            // A PDF latest file blanks the OFD and XML URL keys, so pdfUrl is the
                            // only document URL the save sees from this file.
                            invoiceJson.put("pdfUrl", url);
                            clearInvoiceJson(invoiceJson,"ofdUrl","ofdurl","awsXmlUrl","xmlUrl","xmlurl");
                        }else if("xml".equalsIgnoreCase(fileType)){
                            // An XML latest file gets an empty snapshotUrl and a lowercased
                            // fileType. Only the OFD keys are cleared, so any pdfUrl already in
                            // the JSON remains.
                            invoiceJson.put("xmlUrl", url);
                            invoiceJson.put("snapshotUrl", ""); // 对于xml文件，snapshotUrl置为空
                            invoiceJson.put("fileType",fileType.toLowerCase());
                            clearInvoiceJson(invoiceJson,"ofdUrl","ofdurl");
                        }else if(FileUtils.isImage(fileType)){
                            // An image blanks every document URL key. Unrecognized extensions
                            // change none of them and only receive kdcloudUrl below.
                            clearInvoiceJson(invoiceJson,"ofdUrl","ofdurl","awsXmlUrl","xmlUrl","xmlurl","pdfUrl","pdfurl");
                        }
                        // kdcloudUrl is set to the latest file's URL whatever its type.
                        invoiceJson.put("kdcloudUrl", url);
                    }
                    // The XML file is applied after the type branches. Example: with a latest OFD
                    // file and an older XML file in the list, awsXmlUrl is first blanked by the
                    // OFD branch and then set again here to the XML file's URL.
                    JSONObject xmlFile = file.getJSONObject("xmlFile");
                    if(xmlFile != null && !xmlFile.isEmpty()){
                        String xmlUrl = xmlFile.getString("url");
                        invoiceJson.put("awsXmlUrl", xmlUrl);
                    }
                }
                logger.info("\u5c0f\u7a0b\u5e8f\u63a8\u9001save\uff1a{}", invoiceJson);
                // The save runs after all file keys are settled, because the save service reads
                // them from the same JSON.
                InvoiceSaveResult saveResult = service.save(invoiceJson);
                // 汇总开销明细小票，处理与附件的关联关系
                if(dealAttachRelation && "1".equals(invoiceJson.getString("isSaleListInvoice"))){
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                }
                invoiceIds.add((Long) saveResult.getMainId());
            } catch (MsgException e) {
                String msg = String.format(ResManager.loadKDString("\u7b2c%1$s\u4e2a\u53d1\u7968\u5904\u7406\u5931\u8d25\uff1a%2$s\u3002",
                        "FpzsPluginLocalService_0", "imc-rim-common", new Object[0]), i + 1, e.getMessage());
                sb.append(msg).append(';');
            }
        }
        if (sb.length() > 0) {
            throw new KDException(sb.toString());
        }
        return invoiceIds;
    }

    /**
     * 微信推送发票流水号过来，需要调用接口补充完整发票数据
     */
    private List<Long> dealWxPushInvoiceSerial(JSONArray fids, JSONObject businessParam) {
        // Each fid is read as a string serial number. The whole list is then synced in one call
        // using the org_id taken from businessParam.
        List<String> awsSerialList = new ArrayList<>(fids.size());
        List<Long> invoiceIds = new ArrayList<>(fids.size());
        for (int i = 0; i < fids.size(); i++) {
            String seri = fids.getString(i);
            awsSerialList.add(seri);
        }
        FpzsAwsService awsService = new FpzsAwsService();
        try {
            Map<String, InvoiceSaveResult> syncResult = awsService.syncInvoiceFromAws(businessParam.getLong("org_id"), awsSerialList, businessParam);
            // A null sync result yields an empty list rather than an error.
            if (syncResult == null) {
                return invoiceIds;
            }
            // 小程序推送-获取推送结果
            syncResult.forEach((key, result) -> {
                invoiceIds.add((Long) result.getMainId());
            });
            return invoiceIds;
        } catch (IOException e1) {
            // Only IOException is converted, into a KDException carrying its message. Other
            // exceptions from the sync propagate unchanged.
            throw new KDException(String.format(ResManager.loadKDString("\u540c\u6b65\u53d1\u7968\u5931\u8d25\uff1a%1$s\u3002", "FpzsPluginLocalService_1", "imc-rim-common", new Object[0]), e1.getMessage()));
        }
    }

    @Override
    public List<Long> saveAwsAttach(JSONArray attachmentDatas, Long rimUser) {
        List<Long> newAttachIds= new ArrayList<>();
        if (!CollectionUtils.isEmpty(attachmentDatas)) {
            for (int i = 0; i < attachmentDatas.size(); i++) {
                JSONObject attachmentData = (JSONObject) attachmentDatas.get(i);
                if (!ObjectUtils.isEmpty(attachmentData)) {
                    QFilter attachNoFilter = new QFilter("attach_no", "=", attachmentData.getString("serialNo"));
                    DynamicObject attachObj = QueryServiceHelper.queryOne("rim_attach", "id", attachNoFilter.toArray());
                    if (!ObjectUtils.isEmpty(attachObj)) {
                        newAttachIds.add(attachObj.getLong("id"));
                    } else {
                        attachObj = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                        attachObj.set("attach_no", attachmentData.getString("serialNo"));
                        attachObj.set("attach_type", attachmentData.getString("attachmentType"));
                        attachObj.set("create_time", attachmentData.getDate("gatherTime"));
                        attachObj.set("attach_name", attachmentData.getString("attachmentName"));
                        attachObj.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                        String originalFileName = null;
                        String localUrl = null;
                        String snapshotUrl = null;
                        String awsLocalUrl = attachmentData.getString("localUrl");
                        String awsSnapshotUrl = attachmentData.getString("snapshotUrl");
                        String url = null;
                        String fileExtension="";
                        // Both AWS URLs are passed through downLoadAndUpload before their
                        // emptiness is checked. The re-uploaded results are what the record stores
                        // as attach_url and snapshot_url.
                        localUrl = FileUtils.downLoadAndUpload(awsLocalUrl);
                        snapshotUrl = FileUtils.downLoadAndUpload(awsSnapshotUrl);
                        if (StringUtils.isNotBlank(attachmentData.getString("originalFileName"))) {
                            originalFileName = attachmentData.getString("originalFileName");
                        } else {
                            originalFileName = attachmentData.getString("attachmentName");
                        }
                        if (!StringUtils.isEmpty(awsLocalUrl)) {
                            // The extension is the text after the last '.' of the AWS URL.
                            // Example: ".../files/a1.pdf" with attachmentName "receipt" gives
                            // original name "receipt.pdf". A URL with no dot yields the whole URL
                            // as the extension.
                            fileExtension = awsLocalUrl.substring(awsLocalUrl.lastIndexOf('.') + 1);
                            originalFileName = originalFileName.concat(".").concat(fileExtension);
                            url = awsLocalUrl;

                        } else if (!StringUtils.isEmpty(awsSnapshotUrl)) {
                            fileExtension = awsSnapshotUrl.substring(awsSnapshotUrl.lastIndexOf('.') + 1);
                            originalFileName = originalFileName.concat(".").concat(fileExtension);
                            // The hash source differs by branch. With a local URL, the original
                            // AWS address is hashed. Otherwise the re-uploaded snapshot address is
                            // hashed.
                            url = snapshotUrl;
                        }
                        String fileHash = null;
                        // The file is read by HTTP GET for its SHA-256. A read failure is only
                        // logged, so the record is saved with a null hash.
                        if (StringUtils.isNotBlank(url)) {
                            InputStream inputStream = null;
                            try {
                                inputStream = FileUtils.getInputStreamByGet(url);
                                fileHash = FileUtils.getSHA256(inputStream);
                            } catch (Exception e) {
                                logger.error("\u8bfb\u53d6\u9644\u4ef6\u5931\u8d25", e);
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        logger.error("\u83b7\u53d6aws\u6587\u4ef6\u7684hash\u503c\u5931\u8d25", e);
                                    }
                                }
                            }
                        }
                        attachObj.set("attach_hash_value", fileHash);
                        attachObj.set("original_name", originalFileName);
                        attachObj.set("update_time", new Date());
                        attachObj.set("snapshot_url", snapshotUrl);
                        attachObj.set("attach_url", localUrl);
                        attachObj.set("user", RequestContext.get().getUserId());
                        attachObj.set("rim_user", rimUser);
                        // Only the first element of the save result is used. Its id is added only
                        // when the returned object is non-empty.
                        DynamicObject saveObj= (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{attachObj})[0];
                        if (!ObjectUtils.isEmpty(saveObj)) {
                            newAttachIds.add(saveObj.getLong("id"));
                        }
                    }
                }
            }
        }
        return newAttachIds;
    }

    @Override
    public JSONObject getFpzsConfig(Long orgId) {
        JSONObject map = new JSONObject();
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject config = service.getAwsConfig(orgId);
        map.put("rim_fpzs", fpzsConfig);
        map.put("aws_config", config);
        return map;
    }

    @Override
    public JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> invoiceSerialNos) {
        JSONArray list = new JSONArray();
        // 附件id集合
        Set<Long> attachLongSet = new HashSet<>(16);
        // 附件Id-对应的发票流水号
        Map<String, String> attachRelaion = new HashMap<>(16);
        // The set removes duplicate ids, so each attachment is loaded and listed once.
        if (!CollectionUtils.isEmpty(attachIds)) {
            for (Long id :attachIds) {
                attachLongSet.add(id);
            }
        }

        if (null != invoiceSerialNos && !invoiceSerialNos.isEmpty()) {
            QFilter serialFilter = new QFilter("relation_id", "in", invoiceSerialNos);
            QFilter typeFilter = new QFilter("relation_type", "=", "3");
            DynamicObjectCollection attachCollection = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id", new QFilter[]{serialFilter, typeFilter});
            // The map is keyed by the attach_id string. If one attachment links to several of the
            // given serial numbers, the last row read wins.
            for (DynamicObject obj: attachCollection) {
                String attaId = obj.getString("attach_id");
                attachRelaion.put(attaId, obj.getString("relation_id"));
            }
        }

        if (!CollectionUtils.isEmpty(attachLongSet)) {
            // 补充附件分类
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(attachLongSet.toArray(), mainEntityType);
            // getCategoryName must run before the loop, because it fills in missing
            // attach_category values on these same objects and the loop reads them.
            Map<Long, String> categoryNameMap = getCategoryName(dynamicObject);
            for (DynamicObject obj: dynamicObject) {
                Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(obj);
                Long categoryId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("attach_category"));
                String cateName = categoryNameMap.get(categoryId);
                if (cateName != null) {
                    map.put("attach_category_name", cateName);
                } else {
                    // 其他
                    map.put("attach_category_name", "\u5176\u4ed6");
                }
                // The id is turned into a string to match the string keys of attachRelaion. An
                // attachment without a relation gets a null serial_no.
                map.put("serial_no", attachRelaion.get(map.get("id").toString()));
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 获取附件分类
     */
    private Map<Long, String> getCategoryName(DynamicObject[] dynamicObject) {
        Set<Long> attachCategorySet = new HashSet<>(8);
        for (DynamicObject obj: dynamicObject) {
            // 附件分类为空，设置为其他
            if (obj.get("attach_category") == null && obj.get("attach_category.id") == null) {
                obj.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
            }
            if (obj.get("attach_category") == null) {
                obj.set("attach_category", obj.get("attach_category.id"));
            }
            Long categoryId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("attach_category"));
            attachCategorySet.add(categoryId);
        }
        QFilter categoryFilter = new QFilter("id", "in", attachCategorySet);
        DynamicObjectCollection attachCategory = QueryServiceHelper.query("bdm_attach_type","id,name,simplify_name",categoryFilter.toArray());
        Map<Long, String> nameMap = new HashMap<>(attachCategory.size());
        attachCategory.forEach(cate -> nameMap.put(cate.getLong("id"), cate.getString("simplify_name")));
        return nameMap;
    }

    /**
     * Delegates to VerifyUtil with the final flag fixed to true for this service.
     */
    @Override
    public JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> invoiceIds,List<Long> uncheckInvoiceIds) {
        //查验
        return VerifyUtil.verifyByMainIds(customParam, invoiceIds, uncheckInvoiceIds, true);
    }

    @Override
    public Map<String, List<Map<String, Object>>> queryAttachBySerialNosCondition(List<String> serialList) {
        return FpzsMainService.queryAttachBySerialNos(serialList);
    }

    @Override
    public JSONObject verifySequenceNoCondition(Map<String, Object> customParam, JSONObject dataJson) {
        return VerifyService.verifySequenceNo(customParam, dataJson);
    }

    @Override
    public JSONArray afterCloseAttachUpload(JSONArray uploadUrls, Map<String, Object> customParam, String serialNo) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<Long> fileArray = new ArrayList<>(8);
        InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
        for (int i = 0; i < uploadUrls.size(); i++) {
            Map<String, Object> urlObj = (Map<String, Object>)uploadUrls.get(i);
            if (!CollectionUtils.isEmpty(urlObj)) {
                Object resource = urlObj.get("resource");
                DynamicObject attachObject = null;
                String strUrl = urlObj.get("url").toString();
                String originalName = urlObj.get("name").toString();
                // The name must contain a dot. Example: "invoice.PDF" gives base name "invoice"
                // (cut to at most 80 characters) and extension "PDF", which is lowercased for the
                // allowed-type check. ".pdf" fails on the empty base name and "scan." fails on the
                // empty extension.
                if (originalName.lastIndexOf('.') < 0) {
                    throw new KDException(ResManager.loadKDString("\u65e0\u6cd5\u8bc6\u522b\u6587\u4ef6\u683c\u5f0f\uff0c\u8bf7\u786e\u8ba4\u6587\u4ef6\u662f\u5426\u6b63\u5e38\u3002",
                            "FpzsPluginLocalService_3", "imc-rim-common", new Object[0]));
                }
                //附件名截取前80个字符
                String fileName = StringUtils.substring(originalName.substring(0, originalName.lastIndexOf('.')),0,80);
                if(StringUtils.isEmpty(fileName)){
                    throw new KDException(ResManager.loadKDString("\u6587\u4ef6\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                            "FpzsPluginLocalService_2", "imc-rim-common", new Object[0]));
                }
                String fileExtension = originalName.substring(originalName.lastIndexOf('.') + 1);
                if(StringUtils.isEmpty(fileExtension)) {
                    throw new KDException(ResManager.loadKDString("\u65e0\u6cd5\u8bc6\u522b\u6587\u4ef6\u683c\u5f0f\uff0c\u8bf7\u786e\u8ba4\u6587\u4ef6\u662f\u5426\u6b63\u5e38\u3002",
                            "FpzsPluginLocalService_3", "imc-rim-common", new Object[0]));
                }
                // The whitelist check is skipped entirely when the all-types switch is on, so any
                // extension then passes.
                if(!FpzsConstant.isAttachAallType()){
                    // 不允许上传所有附件，上传附件只支持图片/pdf/office文档/txt等格式作为附件
                    if(!Arrays.asList(InputInvoiceConstant.ALLOW_FILE_TYPE).contains(fileExtension.toLowerCase())){
                        throw new KDException(ResManager.loadKDString("\u76ee\u524d\u53ea\u652f\u6301\u56fe\u7247/PDF/office\u6587\u6863/txt\u7b49\u683c\u5f0f\u4f5c\u4e3a\u9644\u4ef6",
                                "FpzsAttachService_2", "imc-rim-formplugin", new Object[0]));
                    }
                }
                String fileFormat = FileUtils.getFileType(originalName);
                String attachHash = null;
                boolean isTempFile = false;
                // Scanner uploads are treated as already stored. The hash is computed from the
                // attachment URL and the file is not re-uploaded.
                if (!ObjectUtils.isEmpty(resource) && "scanner".equals(resource.toString())) {
                    // 扫一扫上传附件
                    attachObject = FpzsAttachmentService.newAttachDynamicObj(customParam);
                    attachHash =  FileUploadUtils.getSHA256FromAttach(strUrl);
                    logger.info("\u3010\u53d1\u7968\u52a9\u624b\u4e0a\u4f20\u9644\u4ef6\u3011-url\u5730\u5740\uff1a{}hash\u503c\uff1a{},\u6587\u4ef6\u540d\uff1a{}", strUrl, attachHash, originalName);
                } else {
                    try{
                        // Any URL starting with "http" is treated as a temporary cache file. Its
                        // hash comes from the cache, and its content is uploaded to the attach
                        // directory under "<hash>.<format>". strUrl is replaced by the stored URL,
                        // so the record points to the permanent copy.
                        isTempFile = strUrl.startsWith("http");
                    }catch(Exception e){
                        logger.error("\u4e34\u65f6\u6587\u4ef6\u5224\u65ad\u5f02\u5e38:", e);
                        isTempFile = false; //异常就认为是已持久化的文件
                    }
                    if (isTempFile) {
                        attachHash = FileUploadUtils.getSHA256FromCache(strUrl);
                    }else{
                        attachHash = FileUploadUtils.getSHA256FromAttach(strUrl);
                    }
                    attachObject = FpzsAttachmentService.newAttachDynamicObj(customParam);
                    logger.info("\u4e0a\u4f20\u9644\u4ef6\u4e34\u65f6\u6587\u4ef6\uff0cisTempFlie:{}\uff0curl:{}", isTempFile, strUrl);
                    if (isTempFile) {
                        InputStream inputStream = null;
                        try {
                            inputStream = tempFileCache.getInputStream(strUrl);
                            strUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("attach") + attachHash + '.' + fileFormat,
                                    originalName, inputStream);
                            // An empty upload result or any exception during the upload aborts the
                            // whole call with a KDException naming the file. The stream is closed
                            // in either case.
                            if (StringUtils.isEmpty(strUrl)) {
                                throw new KDException(String.format(ResManager.loadKDString("%1$s\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002", "FpzsPluginLocalService_5", "imc-rim-common", new Object[0]), originalName));
                            }
                        } catch (Exception e) {
                            logger.error("\u4e34\u65f6\u6587\u4ef6\u4e0a\u4f20\u5f02\u5e38:", e);
                            throw new KDException(String.format(ResManager.loadKDString("%1$s\u6587\u4ef6\u4e0a\u4f20\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5\u3002", "FpzsPluginLocalService_4", "imc-rim-common", new Object[0]), originalName));
                        } finally {
                            if(inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    logger.error("\u9644\u4ef6\u6587\u4ef6\u6d41\u5173\u95ed\u5931\u8d25:", e);
                                }
                            }
                        }
                    }
                }

                attachObject.set("update_time", new Date());
                attachObject.set("attach_hash_value", attachHash);
                attachObject.set("attach_url", strUrl);
                // 附件分类
                if(ObjectUtils.isEmpty(attachObject.get("attach_category")) && ObjectUtils.isEmpty(attachObject.get("attach_category.id"))){
                    attachObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                } else {
                    if (!ObjectUtils.isEmpty(attachObject.get("attach_category.id"))) {
                        attachObject.set("attach_category", attachObject.getLong("attach_category.id"));
                    }
                }
                String iconImage = "";
                // fileFormat comes from FileUtils.getFileType, not from the raw extension. Codes
                // are: PDF "1" with a cover image as icon and snapshot, OFD "4", doc/docx "5",
                // xls/xlsx "6", pptx "7", txt "8", and images "2" with the file itself as
                // snapshot. Any other format is stored as its lowercased name, or the extension
                // when no format was found.
                if("pdf".equalsIgnoreCase(fileFormat)){
                    //pdf文件才需要处理封面并设置封面、缩略图地址，其他类型文件展示特定的图标
                    iconImage = FpzsAttachmentService.getAttachIconUrl(strUrl, fileFormat);
                    attachObject.set("icon_url", iconImage);
                    attachObject.set("snapshot_url", iconImage);
                    attachObject.set("attach_type", "1");
                } else {
                    if("ofd".equalsIgnoreCase(fileFormat)){
                        //ofd
                        attachObject.set("attach_type", "4");
                    } else if ("doc".equalsIgnoreCase(fileFormat) || "docx".equalsIgnoreCase(fileFormat)){
                        //doc
                        attachObject.set("attach_type", "5");
                    } else if("xls".equalsIgnoreCase(fileFormat) || "xlsx".equalsIgnoreCase(fileFormat)){
                        //xls
                        attachObject.set("attach_type", "6");
                    } else if("pptx".equalsIgnoreCase(fileFormat)){
                        //pptx
                        attachObject.set("attach_type", "7");
                    } else if("txt".equalsIgnoreCase(fileFormat)){
                        //txt
                        attachObject.set("attach_type", "8");
                    } else if(FileUtils.isImage(fileFormat)){
                        //图片类型
                        attachObject.set("attach_type","2");
                        attachObject.set("snapshot_url", strUrl);
                    } else {
                        // 其他类型的附件,保持和文件后缀名一致
                        attachObject.set("attach_type", StringUtils.isEmpty(fileFormat) ? fileExtension.toLowerCase() : fileFormat.toLowerCase());
                    }
                }
                attachObject.set("file_extension", fileExtension);
                attachObject.set("attach_name", fileName);
                attachObject.set("remark", urlObj.get("description"));
                // The original name is rebuilt from the truncated base name. A 90-character base
                // name is therefore stored as 80 characters plus the extension.
                attachObject.set("original_name", fileName + '.' + fileExtension);
                // The extension hook runs before the save, so changes it makes to attachObject are
                // persisted with source "pc".
                ekService.beforeSaveAttach(attachObject, fileName, strUrl, "pc");
                SaveServiceHelper.save(new DynamicObject[]{ attachObject });
                // The relation is written after the save because it needs the new primary key.
                if(!StringUtils.isEmpty(serialNo)){
                    // 保存附件与发票的关联关系
                    FpzsAttachmentService.saveAttachRelation(serialNo, attachObject.getPkValue().toString());
                }
                fileArray.add(attachObject.getLong("id"));
            }
        }
        // The listing covers only the attachments saved in this call. With a serial number they
        // are labeled with it, and otherwise serial_no stays null.
        if(!StringUtils.isEmpty(serialNo)){
            Set<String> invoiceSerialNos = new HashSet<>();
            invoiceSerialNos.add(serialNo);
            return getFpzsAttachList(fileArray, invoiceSerialNos);
        }
        // 仅上传附件，不关联发票
        return getFpzsAttachList(fileArray, null);
    }

    @Override
    public JSONObject loadAttachById(Long attachId) {
        QFilter filter = new QFilter("id", "=", attachId);
        DynamicObject dynamicObject =  QueryServiceHelper.queryOne("rim_attach",
                "attach_category, attach_name, attach_type,remark,create_time,id,attach_url,file_extension, attach_no, snapshot_url", filter.toArray());
        if(dynamicObject == null){
            return null;
        }
        // getCategoryName runs before the JSON is built, so a missing category is already
        // normalized in the JSON and the simplify_name lookup uses that normalized id.
        Map<Long, String> nameMap = getCategoryName(new DynamicObject[]{dynamicObject});
        JSONObject result = DynamicObjectUtil.dynamicObject2Json(dynamicObject);
        String attach_no = dynamicObject.getString("attach_no");
        QFilter attachNoFilter = new QFilter("attach_no", "=", attach_no);
        // attach_sum counts through queryAttachNum across every rim_attach row sharing this
        // attach_no, not just the requested id. The query always returns at least the attachment
        // itself.
        DynamicObjectCollection attachCollect = QueryServiceHelper.query("rim_attach", "id", new QFilter[]{attachNoFilter});
        if(!CollectionUtils.isEmpty(attachCollect)){
            List<String> list = new ArrayList<>(4);
            attachCollect.forEach(obj -> list.add(obj.get("id").toString()));
            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
            int bindNum = recognitionCheckHelper.queryAttachNum(list);
            result.put("attach_sum", bindNum);
        } else {
            result.put("attach_sum", 0);
        }
        Long attach_category = result.getLong("attach_category");
        result.put("simplify_name", nameMap.get(attach_category));
        return result;
    }

    @Override
    public JSONObject getBillInvoiceIdAndAttachId(Map<String, Object> param) {
        JSONObject result = new JSONObject();
        //单据id
        String billId = (String)param.get("billId");
        if(StringUtils.isEmpty(billId)){
            return result;
        }
        //查询费用报销单关联的发票id
        ExpenseDTO expenseDTO = new ExpenseDTO();
        expenseDTO.setExpenseId(billId);
        expenseDTO.setEntityId((String)param.get("entityId"));
        expenseDTO.setResource((String)param.get("resource"));
        // Pushed invoice serial numbers are read from the cache first, under a key built from bill
        // id, entity id and resource.
        String cachekey = FpzsMainService.getPushInvoiceKey(expenseDTO.getExpenseId(), expenseDTO.getEntityId(), expenseDTO.getResource());
        String incoiceCache = CacheHelper.get(cachekey);
        AttachQueryService attachQueryService = new AttachQueryService();
        //查询费用报销单关联的附件id
        JSONArray attachArray = attachQueryService.queryFpzsAttach(billId, expenseDTO.getEntityId(), expenseDTO.getResource(), false);
        // The database is consulted only when the cache is empty and the first attachment query
        // found nothing. Example: empty cache but attachments found means serialNos stays null and
        // the result has no invoiceIds key.
        boolean isQueryDb = StringUtils.isEmpty(incoiceCache) && CollectionUtils.isEmpty(attachArray);
        List<String> serialNos = null;
        if (StringUtils.isNotEmpty(incoiceCache)) {
            serialNos = JSONArray.parseArray(incoiceCache, String.class);
        }else if(isQueryDb){
            //缓存没有则从数据库中查询
            ExpenseService expenseService = new ExpenseService();
            QFilter idfilter = expenseService.getExpenseRelationQFilter(expenseDTO, "expense_id", "entityid", "resource");
            DynamicObjectCollection collection =  QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[]{idfilter});
            serialNos = collection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
        }
        //查询发票id
        if(!ObjectUtils.isEmpty(serialNos)){
            result.put("invoiceIds", getMainIdBySerialNo(serialNos));
        }
        // 如果发票缓存为空，且查询数据为空，则表示需要走查DB
        if (CollectionUtils.isEmpty(attachArray) && isQueryDb) {
            // The second query passes true only in the database case, after the first query with
            // false came back empty.
            attachArray = attachQueryService.queryFpzsAttach(billId, expenseDTO.getEntityId(), expenseDTO.getResource(), true);
        }
        if (!CollectionUtils.isEmpty(attachArray)) {
            List<Long> attachIds = new ArrayList<>(attachArray.size());
            for (int i = 0; i < attachArray.size(); i++) {
                // Each attachId is parsed with Long.parseLong, so a non-numeric value throws
                // NumberFormatException.
                attachIds.add(Long.parseLong(attachArray.getJSONObject(i).getString("attachId")));
            }
            result.put("attachIds", attachIds);
        }
        return result;
    }

    @Override
    public List<Long> getMainIdBySerialNo(List<String> serialNos) {
        if(CollectionUtils.isEmpty(serialNos)){
            return Lists.newArrayList();
        }
        QFilter mainFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice", "id", new QFilter[]{mainFilter});
        return mainCollection.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取发票最新文件
     */
    private JSONObject getInvoiceFile(JSONObject invoiceJson) {
        JSONObject latestFile = new JSONObject();
        JSONObject xmlFile = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
            Date updateTime = null;
            for (int j = 0; j < invoiceFiles.size(); j++) {
                JSONObject jsonObject = invoiceFiles.getJSONObject(j);
                String resource = jsonObject.getString("resource");
                String fileType = jsonObject.getString("fileExtends");
                if ("1".equals(resource)) {
                    Date newUpdateTime = jsonObject.getDate("updateTime");
                    if (updateTime == null || newUpdateTime.after(updateTime)) {
                        updateTime = newUpdateTime;
                        latestFile = jsonObject;
                    }
                    if ("xml".equalsIgnoreCase(fileType)) {
                        xmlFile = jsonObject;
                    }
                }
            }
        } catch (Exception e) {
            logger.info("invoiceJson\u89e3\u6790\u5f02\u5e38", e);
        }
        result.put("latestFile", latestFile);
        result.put("xmlFile", xmlFile);
        return result;
    }

    private void clearInvoiceJson(JSONObject invoiceJson, String... params) {
        // Keys are blanked to "" only when already present, so absent keys are never added. The
        // save therefore sees an explicit empty value instead of a stale URL.
        for (String param : params) {
            if (invoiceJson.containsKey(param)) {
                invoiceJson.put(param, "");
            }
        }
    }
}
