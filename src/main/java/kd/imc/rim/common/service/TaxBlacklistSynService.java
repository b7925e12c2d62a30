/*
 * Pulls the tax blacklist from a remote service page by page and mirrors it into the
 * rim_black_list_data entity. startSyn drives the loop. A full sync first deletes existing rows
 * and then inserts every returned record. An incremental sync looks up each page's unique IDs,
 * updates matching rows and inserts the rest. Both paths pass each JSON record through
 * newOrUpdateBlackList, which copies and truncates fields onto an entity object and appends it to
 * a batch that the caller then saves. Each page runs under its own transaction handle, and the
 * sync time is cached only once the last page has been processed.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

public class TaxBlacklistSynService {
    private static Log LOGGER = LogFactory.getLog(TaxBlacklistSynService.class);


    /**
     * Passed as the default to the page-size config lookup, and also used as the fallback when the
     * configured size exceeds MAX_PAGE_SIZE.
     */
    private static final int INIT_PAGE_SIZE = 500;

    /**
     * A configured page size above this is not capped to it but reset to INIT_PAGE_SIZE, so a
     * configured 1200 becomes 500.
     */
    private static final int MAX_PAGE_SIZE = 1000;

    /**
     * syncFlag value that deletes existing rows first and then inserts every returned record as
     * new.
     */
    public static final String FULL_SYNC_FLAG = "FULL";

    /**
     * syncFlag value that updates rows matched by unique ID and inserts the others; any other flag
     * still fetches pages but stores nothing.
     */
    public static final String INC_SYNC_FLAG = "INCR";


    /**
     * Mode for newly created objects; only this mode stamps create_date.
     */
    private static final String NEW = "1";

    /**
     * Mode for rows loaded from the database, whose create_date is left as stored.
     */
    private static final String UPDATE = "2";

    private static final String RIM_BLACK_LIST = "rim_black_list_data";

    /**
     * 开始远程同步
     */
    public void startSyn(Map<String, Object> params) {
        // params is changed in place: pageSize and pageNum are written into it and the whole map
        // goes to the remote call on every page.
        String syncFlag = (String) params.get("syncFlag");
        //全量，先删除旧数据。
        if (FULL_SYNC_FLAG.equals(syncFlag)) {
            // Runs once, before the paging loop opens any page transaction.
            deleteOldData(); // 删除
        }
        int pageNum = 1;
        JSONObject blackListJson = null;
        int queryInvoiceSize = RimConfigUtils.getPageSizeFromConfig(INIT_PAGE_SIZE, "rim_blacklist", "sync_size");
        // Sizes of 1000 or less are used as configured; larger ones fall back to the default
        // rather than to the maximum.
        if (queryInvoiceSize > MAX_PAGE_SIZE) {
            queryInvoiceSize = INIT_PAGE_SIZE;
        }
        params.put("pageSize", queryInvoiceSize);
        boolean isUnitTest = RimConfigUtils.isUnitTest();
        do {
            // Each iteration opens its own transaction handle; the catch below marks it for
            // rollback and stops the loop, so no later page is requested.
            try (TXHandle handle = TX.required()) {
                try {
                    // In unit-test mode only the first page is fetched.
                    if(isUnitTest && pageNum>1) {
                        break;
                    }
                    Set<String> uniqueids=new HashSet<>(8);
                    params.put("pageNum", pageNum);
                    LOGGER.info("aws同步税务黑名单请求参数：{}", params);
                    blackListJson = AwsFpyService.newInstance().postAppJson("sync_taxblackList", null, params);
                    LOGGER.info("aws同步税务黑名单返回结果：{}", blackListJson);
                    // An empty response ends the sync without caching the sync time.
                    if (ObjectUtils.isEmpty(blackListJson)) {
                        return;
                    }
                    JSONArray data = blackListJson.getJSONArray("data");
                    // Records are stored only when the page is non-empty and errcode is 0000;
                    // otherwise nothing is written, but the page-size check below still decides
                    // whether to ask for the next page.
                    if (data != null && data.size() > 0 && "0000".equals(blackListJson.getString("errcode"))) {
                        //全量直接新增
                        if(FULL_SYNC_FLAG.equals(syncFlag)){

                            fullSyncData(data);
                        }
                        //增量根据存在判断
                       if(INC_SYNC_FLAG.equals(syncFlag)){
                           Map<String, DynamicObject> uniqueId2DataMap = new HashMap<>(8);
                           for (int i = 0; i < data.size(); i++) {
                               JSONObject jsonObject = data.getJSONObject(i);
                               String uniqueId = jsonObject.getString("uniqueId");
                               if(!StringUtils.isEmpty(uniqueId)){
                                   uniqueids.add(uniqueId);
                               }
                           }
                           // Records without a uniqueId are left out of the lookup and are skipped
                           // by both branches below.
                           QFilter qFilter = new QFilter("unique_id", "in", uniqueids);
                           // The key lookup is capped at queryInvoiceSize, the requested page
                           // size.
                           List<Object> idList = QueryServiceHelper.queryPrimaryKeys(RIM_BLACK_LIST, new QFilter[]{qFilter}, null, queryInvoiceSize);
                           if (idList != null && idList.size() > 0) {
                               MainEntityType blacklistEntityType = EntityMetadataCache.getDataEntityType(RIM_BLACK_LIST);
                               DynamicObject[] blackListDynamicObject = BusinessDataServiceHelper.load(idList.toArray(), blacklistEntityType);
                               for (DynamicObject dynamicObject : blackListDynamicObject) {
                                   String uniqueId = dynamicObject.getString("unique_id");
                                   uniqueId2DataMap.put(uniqueId, dynamicObject);
                               }
                               List<DynamicObject> needUpdateDynamic = new ArrayList<>(8);
                               List<DynamicObject> needSaveDynamic = new ArrayList<>(8);
                               //遍历请求返回结果。 判断存在修改 不存在新增。
                               for (int i = 0; i < data.size(); i++) {
                                   JSONObject jsonObject = data.getJSONObject(i);
                                   String uniqueId = jsonObject.getString("uniqueId");
                                   //更新数据。
                                   if (StringUtils.isNotEmpty(uniqueId)&&uniqueId2DataMap.containsKey(uniqueId)) {
                                       DynamicObject dbBlackListObject = uniqueId2DataMap.get(uniqueId);
                                       newOrUpdateBlackList(jsonObject, dbBlackListObject, needUpdateDynamic, UPDATE);
                                   }
                                   //新增数据
                                   if (StringUtils.isNotEmpty(uniqueId)&&!uniqueId2DataMap.containsKey(uniqueId)) {
                                       // 没数据,加入保存
                                       DynamicObject newBlackListObject =BusinessDataServiceHelper.newDynamicObject(RIM_BLACK_LIST);
                                       newOrUpdateBlackList(jsonObject, newBlackListObject, needSaveDynamic, NEW);
                                   }
                               }
                               //数据保存。
                               if (needUpdateDynamic != null && needUpdateDynamic.size() > 0) {
                                   SaveServiceHelper.update(needUpdateDynamic.toArray(new DynamicObject[needUpdateDynamic.size()]));
                               }
                               if (needSaveDynamic != null && needSaveDynamic.size() > 0) {
                                   SaveServiceHelper.save(needSaveDynamic.toArray(new DynamicObject[needSaveDynamic.size()]));
                               }
                           }else{
                               // When none of the page's unique IDs exists yet, every record is
                               // inserted as new, the same as in a full sync.
                               fullSyncData(data);
                           }

                       }
                    }
                    // A full page means more may follow: with size 500, a page of 500 records
                    // requests page 2, while 499 ends the loop. The raw array size is compared, so
                    // records skipped for a missing uniqueId still count toward a full page.
                    if (data != null && data.size() >= queryInvoiceSize) {
                        pageNum++;
                    } else {
                        // 记录同步时间
                        ImcConfigUtil.putCache("rim_syn_taxblacklist", "updatetime", DateUtils.format(new Date()));
                        break;
                    }
                } catch (Exception ex) {
                    LOGGER.error("同步税务黑名单列表失败", ex);
                    // Rolls back the current page's writes and stops; pages finished earlier are
                    // not undone here.
                    handle.markRollback();
                    break;
                }
            }
        } while (true);
    }

    /**
     * 删除旧数据
     */
    private void deleteOldData(){
        // Removes every row whose company_name is set; rows with a null company_name survive a
        // full sync.
        QFilter qFilter = new QFilter("company_name", "is not null", null);
        DeleteServiceHelper.delete(RIM_BLACK_LIST, qFilter.toArray());
    }


    /**
     * 全量同步数据
     */
    private void fullSyncData(JSONArray data){
        // Null or empty input saves nothing.
        if(data==null||data.size()==0){
            return;
        }
        List<DynamicObject> needSaveDynamic = new ArrayList<>(8);
        for (int i = 0; i < data.size(); i++) {
            JSONObject jsonObject = data.getJSONObject(i);
            DynamicObject dbBlackListObject = BusinessDataServiceHelper.newDynamicObject(RIM_BLACK_LIST);
            // Records without a uniqueId are dropped by newOrUpdateBlackList and never reach the
            // batch.
            newOrUpdateBlackList(jsonObject, dbBlackListObject,needSaveDynamic,NEW);
        }
        if (needSaveDynamic != null && needSaveDynamic.size() > 0) {
            // All records of the page are saved in one call.
            SaveServiceHelper.save(needSaveDynamic.toArray(new DynamicObject[needSaveDynamic.size()]));
        }
    }


    /**
     * 更新单据内容。
     */
    private void newOrUpdateBlackList(JSONObject singleBlackListJson, DynamicObject blackListObject,List<DynamicObject> needSaveDynamic,String newOrUpdate) {
        String uniqueId = singleBlackListJson.getString("uniqueId");
        // A record without uniqueId is neither changed nor added to the batch.
        if (StringUtils.isEmpty(uniqueId)) {
            return;
        }
        try {

            // 新增时记录创建时间
            if(NEW.equals(newOrUpdate)){
                blackListObject.set("create_date", new Date());
            }

            blackListObject.set("unique_id", uniqueId);


            String caseDetail = singleBlackListJson.getString("caseDetail");
            // Each length-limited field that reaches its limit is cut to one character less: a
            // 600-character detail keeps its first 599 characters, while a 599-character one is
            // stored unchanged.
            if(!kd.bos.dataentity.utils.StringUtils.isBlank(caseDetail) && caseDetail.length() >= 600){
                caseDetail = caseDetail.substring(0, 599);
            }
            blackListObject.set("case_detail", caseDetail);


            String caseNature = singleBlackListJson.getString("caseNature");
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(caseNature) && caseNature.length() >= 80){
                caseNature = caseNature.substring(0,79);
            }
            blackListObject.set("case_nature", caseNature);


            String legalCardNo = singleBlackListJson.getString("legalCardNo");
            if(!kd.bos.dataentity.utils.StringUtils.isBlank(legalCardNo) && legalCardNo.length() >= 80){
                legalCardNo = legalCardNo.substring(0, 79);
            }
            blackListObject.set("legal_card_no", legalCardNo);


            String legalCardType = singleBlackListJson.getString("legalCardType");
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(legalCardType) && legalCardType.length() >= 20){
                legalCardType = legalCardType.substring(0,19);
            }
            blackListObject.set("legal_card_type", legalCardType);


            String legalName = singleBlackListJson.getString("legalName");
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(legalName) && legalName.length() >= 50){
                legalName = legalName.substring(0,49);
            }
            blackListObject.set("legal_name", legalName);


            String legalSex = singleBlackListJson.getString("legalSex");
            if(!kd.bos.dataentity.utils.StringUtils.isBlank(legalSex) && legalSex.length() >= 80){
                legalSex = legalSex.substring(0, 79);
            }
            blackListObject.set("legal_sex", legalSex);


            String taxPayerNo = singleBlackListJson.getString("nsrsbh");
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(taxPayerNo) && taxPayerNo.length() >= 50){
                taxPayerNo = taxPayerNo.substring(0,49);
            }
            blackListObject.set("tax_payer_no", taxPayerNo);


            String orgId = singleBlackListJson.getString("orgDm");
            if(!kd.bos.dataentity.utils.StringUtils.isBlank(orgId) && orgId.length() >= 80){
                orgId = orgId.substring(0, 79);
            }
            blackListObject.set("org", orgId);


            String province = singleBlackListJson.getString("province");
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(province) && province.length() >= 50){
                province = province.substring(0,49);
            }
            blackListObject.set("province", province);


            String companyName = singleBlackListJson.getString("qymc");
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(companyName) && companyName.length()>=100){
                companyName = companyName.substring(0,99);
            }
            blackListObject.set("company_name", companyName);


            String registAddress = singleBlackListJson.getString("regeditAddress");
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(registAddress) && registAddress.length() >= 150){
                registAddress = registAddress.substring(0,149);
            }
            blackListObject.set("regist_address", registAddress);


            String mediumInfo = singleBlackListJson.getString("mediumInfo");
            if(!kd.bos.dataentity.utils.StringUtils.isBlank(mediumInfo) && mediumInfo.length() >= 150){
                mediumInfo = mediumInfo.substring(0, 149);
            }
            blackListObject.set("medium_info", mediumInfo);

            // update_date is refreshed on every call, for new and updated rows alike.
            blackListObject.set("update_date", new Date());
            // Overwritten on each update, so a record without publishDate clears any stored public
            // date.
            blackListObject.set("public_date", singleBlackListJson.getDate("publishDate"));
            String reportTime = singleBlackListJson.getString("reportTime");
            // register_date is only set when reportTime is present, so an update without it keeps
            // the previous value.
            if(StringUtils.isNotEmpty(reportTime)){
                blackListObject.set("register_date", DateUtils.stringToDate(reportTime));
            }

            blackListObject.set("url",singleBlackListJson.getString("url"));
            blackListObject.set("use_flag",singleBlackListJson.getString("useFlag"));


            String taxAuthority = singleBlackListJson.getString("taxAuthority");
            if(!kd.bos.dataentity.utils.StringUtils.isBlank(taxAuthority) && taxAuthority.length() >= 150){
                taxAuthority = taxAuthority.substring(0, 149);
            }
            blackListObject.set("execute_department",taxAuthority);


            blackListObject.set("black_list_type",singleBlackListJson.getString("type"));
        } catch (Exception e) {
            // On any exception while copying fields, the object is not added to the batch, so it
            // is neither saved nor updated.
            LOGGER.error("同步税务黑名单列表更新数据失败-{}-{}",uniqueId,e);
            return;
        }
        // Added only after every field has been copied without error.
        needSaveDynamic.add(blackListObject);
    }
}
