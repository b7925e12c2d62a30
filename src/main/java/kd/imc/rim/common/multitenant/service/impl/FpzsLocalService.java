/*
 * Serves the invoice-assistant operations: binding bills to invoices, deleting bills, attachments
 * and invoices, querying, verifying and checking invoices, voucher and cover upkeep, signing,
 * recognition, overseas invoice edits, output invoice downloads and public-cloud history sync.
 * Requests arrive as maps, and many are first serialized to JSON text and reparsed as fastjson
 * objects so fields can be read with typed getters. Answers are built with ResultContant, and a
 * MsgException is usually turned into its error code and message instead of propagating. Bill
 * writes go through ExpenseService and are followed by a BDS push, which saveBatch defers until
 * its transaction has closed, while batch and multi-step writes run in TX.requiresNew blocks that
 * call markRollback on failure. The query methods turn stored invoice rows into converted JSON and
 * are reused by check and checkNew to return the invoice they found or saved.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.RecognitionCheckAPIService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 发票助手接口-微服务
 */
public class FpzsLocalService extends AbstractFpzsService {

	/**
	 * Shared by every operation; several entry points write their full request payload here before
	 * validating it, so large batches produce long log lines.
	 */
	private static final Log logger = LogFactory.getLog(FpzsLocalService.class);

	/**
	 * Converts the request with getNewExpenseDTO, creates the bill through ExpenseService and then
	 * pushes the saved bill to BDS. A null or empty map returns PARAM_NULL before anything runs.
	 * The caller's map is changed in place: rim_operate_method is set, and billUser is filled from
	 * userId when it has no value.
	 */
	@Override
	public Map<String, Object> billCreate(Map<String, Object> param) {
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		// Written into the caller's map before conversion, so getNewExpenseDTO receives the tagged
		// map naming this entry point.
		param.put("rim_operate_method", "billCreate");
		// When billUser has no value, userId is copied in its place, so callers may send only
		// userId; if both are missing billUser stays without a value.
		if (ObjectUtils.isEmpty(param.get("billUser"))) {
			param.put("billUser", param.get("userId"));
		}
		try {
			// 参数转换
			ExpenseDTO dto = FpzsCommonService.getNewExpenseDTO(param);

			// 创建单据
			ExpenseService service = new ExpenseService();
			// The BDS push below runs only when billCreate returns normally; a MsgException skips
			// it and is returned with its error code, message and data, unlike the voucher
			// methods, which drop the data.
			service.billCreate(dto);
			// 推送BDS
			pushBdsBySave(dto);
		} catch (MsgException e) {
			return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg(), e.getData());
		}
		return ResultContant.createSuccessJSONObject();

	}

	/**
	 * Same flow as billCreate but calls ExpenseService.billUpdate; conversion, update and BDS push
	 * run in that order, and a MsgException from any of them becomes the returned error result
	 * with its data.
	 */
	@Override
	public Map<String, Object> billUpdate(Map<String, Object> param) {
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		param.put("rim_operate_method", "billUpdate");
		if (ObjectUtils.isEmpty(param.get("billUser"))) {
			param.put("billUser", param.get("userId"));
		}
		try {
			// 参数转换
			ExpenseDTO dto = FpzsCommonService.getNewExpenseDTO(param);

			// 修改单据
			ExpenseService service = new ExpenseService();
			service.billUpdate(dto);
			// 推送BDS
			pushBdsBySave(dto);
		} catch (MsgException e) {
			return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg(), e.getData());
		}
		return ResultContant.createSuccessJSONObject();
	}

	/**
	 * Updates the bill status through ExpenseService and then sends a BDS delete push only when
	 * the new status is BILL_DELETED; any other status change sends nothing to BDS.
	 */
	@Override
	public Map<String, Object> statusUpdate(Map<String, Object> param) {
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		param.put("rim_operate_method", "statusUpdate");
		if (ObjectUtils.isEmpty(param.get("billUser"))) {
			param.put("billUser", param.get("userId"));
		}
		try {
			// 参数转换
			ExpenseDTO dto = FpzsCommonService.getNewExpenseDTO(param);

			// 修改单据状态
			ExpenseService service = new ExpenseService();
			service.statusUpdate(dto);
			// 推送BDS
			if (BussinSysBillStatusEnum.BILL_DELETED.getCode().equals(dto.getBussinSysBillStatus())) {
				pushBdsByDelete(dto);
			}

		} catch (MsgException e) {
			return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg(), e.getData());
		}
		return ResultContant.createSuccessJSONObject();
	}

	/**
	 * Saves the bill–invoice relation with getExpenseDTO rather than getNewExpenseDTO, then pushes
	 * to BDS. The conversion runs before the try, so a MsgException raised during conversion
	 * propagates to the caller instead of becoming an error map; only the save and the push are
	 * covered.
	 */
	@Override
	public Map<String, Object> save(Map<String, Object> param) {
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		param.put("rim_operate_method", "保存单据发票关系");
		ExpenseDTO dto = getExpenseDTO(param);
		try {
			ExpenseService service = new ExpenseService();
			service.save(dto);

			// 推送BDS
			pushBdsBySave(dto);
		} catch (MsgException e) {
			return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg(), e.getData());
		}
		return ResultContant.createSuccessJSONObject();
	}

	/**
	 * Saves up to 1000 bills in one new transaction: either every entry's relation is saved or the
	 * transaction is rolled back. Example: 1001 entries return OVER_BILL_OPERATE_MAX_SIZE at once;
	 * three entries where the second is empty roll back the first and return code 0001 with the
	 * PARAM_NULL name inserted into the batch-failure text.
	 */
	@Override
	public Map<String, Object> saveBatch(List<Map<String, Object>> paramList) {
		logger.info("saveBatch getExpenseDTO-param:" + paramList);
		if (paramList == null || paramList.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}
		// The limit is checked before any transaction opens, so an oversized batch touches
		// nothing.
		if (paramList.size() > 1000) {
			return ResultContant.createJSONObject(ErrorType.OVER_BILL_OPERATE_MAX_SIZE);
		}
		// 保存单据发票关系
		ExpenseService service = new ExpenseService();
		// Collects only DTOs whose saveSingle returned normally; it is read after the transaction
		// block, and only when no early return happened, so a rolled-back batch pushes nothing to
		// BDS.
		List<ExpenseDTO> dtoList = new ArrayList<>(1);
		// 事务，全部成功或全部失败
		try (TXHandle h = TX.requiresNew()) {
			try {
				for (int i = 0; i < paramList.size(); i++) {
					Map<String, Object> param = paramList.get(i);
					if (param == null || param.isEmpty()) {
						logger.info("存在为空的单据参数");
						String msg = String.format(
								ResManager.loadKDString("批量保存单据，全部失败，%1$s。", "FpzsService_25", "imc-rim-common",
										new Object[0]),
								ErrorType.PARAM_NULL.getName());
						h.markRollback();
						return ResultContant.createJSONObject("0001", msg);
					}

					param.put("rim_operate_method", "保存单据发票关系");
					// 参数转换
					ExpenseDTO dto = getExpenseDTO(param);
					service.saveSingle(dto);
					dtoList.add(dto);
				}
			} catch (Throwable e) {
				logger.error("批量保存单据失败", e);
				h.markRollback();
				if (e instanceof MsgException) {
					MsgException msgException = (MsgException) e;
					return ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
				}
				throw e;
			}
		}
		// 推送BDS 事务结束后发送，保证数据已提交。
		for (ExpenseDTO expenseDTO : dtoList) {
			pushBdsBySave(expenseDTO);
		}
		return ResultContant.createJSONObject(ErrorType.SUCCESS.getCode(),
				ResManager.loadKDString("批量保存单据，全部成功。", "FpzsService_26", "imc-rim-common", new Object[0]));
	}

	/**
	 * Deletes up to 1000 bills in one new transaction by running deleteBillSingle per entry. A
	 * non-success result from an entry, which only an empty entry produces, marks rollback and is
	 * returned as is; an exception is logged with that entry's billId, marked for rollback and
	 * rethrown.
	 */
	@Override
	public Map<String, Object> deleteBatch(List<Map<String, Object>> param) {
		logger.info("deleteBatch getExpenseDTO-param:" + param);
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		if (param.size() > 1000) {
			return ResultContant.createJSONObject(ErrorType.OVER_BILL_OPERATE_MAX_SIZE);
		}
		// 删除单据发票关系
		ExpenseService service = new ExpenseService();

		// 事务，全部成功或全部失败
		try (TXHandle h = TX.requiresNew()) {
			try {
				for (int i = 0; i < param.size(); i++) {
					try {
						// deleteBillSingle also sends the BDS delete push for each bill, so unlike
						// saveBatch these pushes run inside the transaction, before it ends, and a
						// later failing entry does not undo pushes already sent.
						JSONObject singleResult = deleteBillSingle(param.get(i), service);
						if (!ResultContant.isSuccess(singleResult)) {
							h.markRollback();
							return singleResult;
						}
					} catch (Exception e) {
						logger.error("删除报销单失败，单据id,{}", param.get(i).get("billId"), e);
						throw e;
					}
				}
			} catch (Throwable e) {
				logger.error("批量删除单据失败", e);
				h.markRollback();
				throw e;
			}
		}
		return ResultContant.createJSONObject(ErrorType.SUCCESS.getCode(),
				ResManager.loadKDString("批量删除单据，全部成功。", "FpzsService_24", "imc-rim-common", new Object[0]));
	}

	/**
	 * Public helper used by deleteBatch: it converts one entry and deletes it with the caller's
	 * ExpenseService without opening a transaction of its own, so the caller decides commit or
	 * rollback. Only a null or empty entry yields a non-success result; other failures surface as
	 * exceptions.
	 */
	public JSONObject deleteBillSingle(Map<String, Object> param, ExpenseService service) {
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		param.put("rim_operate_method", "删除单据发票关系");
		// 参数转换
		ExpenseDTO dto = getExpenseDTO(param);
		delteBill(dto, service);
		return ResultContant.createSuccessJSONObject();
	}

	/**
	 * 删除报销单
	 * 
	 * @param dto     报销单
	 * @param service ExpenseService
	 */
	private void delteBill(ExpenseDTO dto, ExpenseService service) {
		// Deletes the bill as converted first, then a second relation keyed for resource aws, and
		// only after both the BDS delete push.
		service.delete(dto);

		// The aws copy is deleted only when both ids are non-empty. Its expenseId is the entity id
		// joined to the bill id with an underscore: entityId E1 and expenseId 99 give E1_99, while
		// an expenseId already starting with E1, such as E1_99, is used unchanged.
		if (!StringUtils.isEmpty(dto.getEntityId()) && !StringUtils.isEmpty(dto.getExpenseId())) {
			ExpenseDTO dto1 = new ExpenseDTO();
			if (dto.getExpenseId().startsWith(dto.getEntityId())) {
				dto1.setExpenseId(dto.getExpenseId());
			} else {
				dto1.setExpenseId(dto.getEntityId() + '_' + dto.getExpenseId());
			}
			dto1.setResource("aws");
			service.delete(dto1);
		}
		// The push uses the original dto, not the aws copy, so BDS hears about the bill once.
		pushBdsByDelete(dto);
	}

	/**
	 * 删除单据发票关系
	 */
	@Override
	public Map<String, Object> delete(Map<String, Object> param) {
		// Same deletion sequence as delteBill, written inline inside its own new transaction: the
		// bill, then the aws copy derived from entityId and expenseId, then the BDS delete push.
		// Any Throwable marks rollback and is rethrown, so a failed push also undoes both deletes.
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		param.put("rim_operate_method", "删除单据发票关系");
		// 参数转换
		ExpenseDTO dto = getExpenseDTO(param);

		ExpenseService service = new ExpenseService();
		// 事务，全部成功或全部失败
		try (TXHandle h = TX.requiresNew()) {
			try {
				service.delete(dto);
				if (!StringUtils.isEmpty(dto.getEntityId()) && !StringUtils.isEmpty(dto.getExpenseId())) {
					ExpenseDTO dto1 = new ExpenseDTO();
					if (dto.getExpenseId().startsWith(dto.getEntityId())) {
						dto1.setExpenseId(dto.getExpenseId());
					} else {
						dto1.setExpenseId(dto.getEntityId() + '_' + dto.getExpenseId());
					}
					dto1.setResource("aws");
					service.delete(dto1);
				}
				pushBdsByDelete(dto);
			} catch (Throwable e) {
				logger.error("删除报销单失败", e);
				h.markRollback();
				throw e;
			}
		}
		return ResultContant.createSuccessJSONObject();
	}

	/**
	 * 删除附件
	 */
	@Override
	public Map<String, Object> deleteAttach(Map<String, Object> param) {
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		// The map is turned into JSON text and reparsed so billId, entityId, resource and
		// attachIds can be read with fastjson's string and array getters.
		String json = SerializationUtils.toJsonString(param);
		logger.info("deleteAttach-param:" + json);

		JSONObject jsonObj = JSONObject.parseObject(json);

		String billId = jsonObj.getString("billId");
		// billId is the only required field; entityId and resource may be null and are passed on
		// as they are.
		if (StringUtils.isEmpty(billId)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}
		String entityId = jsonObj.getString("entityId");
		String resource = jsonObj.getString("resource");

		JSONArray attachNoArray = jsonObj.getJSONArray("attachIds");

		// A missing attachIds array leaves this list empty, and the empty list is still handed to
		// deleteFpzsAttach.
		List<String> attachIds = new ArrayList<>(8);
		if (attachNoArray != null) {
			for (int i = 0; i < attachNoArray.size(); i++) {
				attachIds.add(attachNoArray.getString(i));
			}
		}
		// 事务，全部成功或全部失败
		try (TXHandle h = TX.requiresNew()) {
			try {
				AttachQueryService attachQueryService = new AttachQueryService();
				attachQueryService.deleteFpzsAttach(billId, entityId, resource, attachIds);
			} catch (Throwable e) {
				logger.error("删除附件失败", e);
				h.markRollback();
				throw e;
			}
		}
		JSONObject result = ResultContant.createSuccessJSONObject();

		return result;
	}

	/**
	 * 删除发票
	 */
	@Override
	public Map<String, Object> deleteInvoice(List<String> serialList) {
		// Maps serial numbers to rim_invoice primary keys and deletes those invoices through
		// InputInvoiceDataService. Serial numbers with no row are dropped without notice, so a
		// list where none match still returns success after passing an empty key array.
		if (serialList == null || serialList.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		QFilter serialFilter = new QFilter("serial_no", "in", serialList);
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice",
				"id,serial_no,invoice_type", new QFilter[] { serialFilter });
		List<Object> pkList = new ArrayList<>(collect.size());
		for (DynamicObject obj : collect) {
			pkList.add(obj.get("id"));
		}
		InputInvoiceDataService service = new InputInvoiceDataService();
		service.deleteInvoice(pkList.toArray());

		return ResultContant.createSuccessJSONObject();
	}

	/**
	 * 查询发票
	 */
	@Override
	public Map<String, Object> query(List<String> param, String resource, String orgType) {
		// Builds one converted JSON object per invoice. Each map from
		// queryInvoiceDynamicObjectBySerialNos holds the main, file, detail and xbrl rows; the
		// main row's invoice_type picks the InvoiceConvertService, and resource and orgType are
		// set on it before convert runs.
		List<Map<String, DynamicObject>> list = VerifyUtil.queryInvoiceDynamicObjectBySerialNos(param, false);

		JSONArray data = new JSONArray();
		for (Map<String, DynamicObject> map : list) {
			DynamicObject mainObj = map.get("main");
			Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type"));
			InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
			convertService.setResource(resource);
			convertService.setOrgType(orgType);

			Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
			Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
			Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
			Map<String, Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));
			try {
				// When the detail row carries invoice_detail_tag, that JSON text replaces the
				// detail map with its inner detail object, and modifytime, invoice_date and
				// createtime are then passed to convertDateLong. Any exception in this step is
				// swallowed, leaving bodyMap as it stood when the exception was thrown.
				Object uncheckTag = bodyMap.get("invoice_detail_tag");
				if (uncheckTag != null) {
					bodyMap = JSONObject.parseObject(uncheckTag + "").getJSONObject("detail");
					convertDateLong(bodyMap, "modifytime", "invoice_date", "createtime");
				}
			} catch (Exception e) {
				// 明细标签解析失败时忽略
			}
			// File, detail and xbrl values are merged into the main map in that order, and the
			// detail map is also passed to updateAirInvocieAmount, before convert reads the merged
			// map.
			InvoiceConvertService.putAll(mainMap, fileMap);
			InvoiceConvertService.putAll(mainMap, bodyMap);
			InvoiceConvertService.putAll(mainMap, xbrlMap);
			InvoiceConvertService.updateAirInvocieAmount(invoiceType, mainMap, bodyMap);
			JSONObject json = convertService.convert(mainMap);

			data.add(json);
		}

		// The converted list goes under data, in the order VerifyUtil returned the invoices.
		Map<String, Object> result = ResultContant.createSuccessJSONObject();
		result.put("data", data);

		return result;
	}

	/**
	 * 发票校验接口
	 */
	@Override
	public Map<String, Object> queryVerify(Map<String, Object> param) {
		// Converts the request to JSON, normalizes buyer and seller info in place (the same object
		// is passed as source and target), then verifies the invoices named in serialNos. A
		// missing or empty serialNos returns success with an empty data array rather than an
		// error.
		String json = SerializationUtils.toJsonString(param);
		logger.info("queryVerify-param:" + json);

		JSONObject jsonObj = JSONObject.parseObject(json);
		VerifyService.convertBuyerInfo(jsonObj, jsonObj);
		VerifyService.convertSalerInfo(jsonObj, jsonObj);
		Map<String, Object> result = ResultContant.createSuccessJSONObject();

		JSONArray serialNos = jsonObj.getJSONArray("serialNos");
		if (serialNos == null || serialNos.isEmpty()) {
			result.put("data", new JSONArray());
			return result;
		}
		List<String> serialNoList = new ArrayList<>(serialNos.size());
		for (int i = 0; i < serialNos.size(); i++) {
			serialNoList.add(serialNos.getString(i));
		}

		// The normalized request and the true flag go straight to VerifyUtil, and the array it
		// returns becomes data unchanged.
		JSONArray resultList = VerifyUtil.verifyBySerialNos(jsonObj, serialNoList, true);
		result.put("data", resultList);

		return result;
	}

	/**
	 * 发票查验
	 */
	@Override
	public Map<String, Object> check(Map<String, Object> param) {
		// Checks one invoice and returns its stored data. Steps: reuse an rim_invoice row found by
		// serial number with check_status "1"; else fill blank fields from rim_invoice_uncheck;
		// validate; reuse a row with check_status "1" matched by code and number; otherwise call
		// SimplyCheckService, save the result and return it through query.
		String json = SerializationUtils.toJsonString(param);
		logger.info("check-param:" + json);

		JSONObject jsonObj = JSONObject.parseObject(json);

		@SuppressWarnings("unused")
		String billId = jsonObj.getString("billId");
		@SuppressWarnings("unused")
		String entityId = jsonObj.getString("entityId");
		String serialNo = jsonObj.getString("serialNo");
		String invoiceCode = jsonObj.getString("invoiceCode");
		String invoiceNo = jsonObj.getString("invoiceNo");
		String invoiceAmount = jsonObj.getString("invoiceAmount");
		String invoiceDate = jsonObj.getString("invoiceDate");
		String checkCode = jsonObj.getString("checkCode");
		// The stored rows are consulted only when serialNo is given; without one, the request
		// fields alone must pass the checks below.
		if (StringUtils.isNotEmpty(serialNo)) {
			QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice",
					"serial_no,check_status", new QFilter[] { serialFilter });
			if (dynamicObject != null) {
				String check_status = dynamicObject.getString("check_status");
				// A row whose check_status is "1" is answered from storage, and no new check is
				// made.
				if ("1".equals(check_status)) {
					List<String> serailList = new ArrayList<>(8);
					serailList.add(dynamicObject.getString("serial_no"));
					Map<String, Object> map = query(serailList, "4");
					// With config fpzs_check_response_fix set to "1" the query result is returned
					// as is; otherwise it is nested under data of a fresh success map. The
					// code-and-number and saved-result paths further down always return the query
					// result without that wrapping.
					String checkResponseFix = ImcConfigUtil.getValue("rim_config",
							"fpzs_check_response_fix");
					if ("1".equals(checkResponseFix)) {
						return map;
					}
					Map<String, Object> result = ResultContant.createSuccessJSONObject();
					result.put("data", map);
					return result;
				}
			}
			DynamicObject uncheckDynamicObject = QueryServiceHelper.queryOne("rim_invoice_uncheck",
					"serial_no,check_status,invoice_code,invoice_no,invoice_date,invoice_amount,check_code",
					new QFilter[] { serialFilter });
			if (uncheckDynamicObject != null) {
				// Request values win; only blank ones are taken from the unchecked row. The stored
				// date is formatted as yyyyMMdd and the stored amount goes through
				// BigDecimalUtil.transDecimal before toString.
				if (StringUtils.isEmpty(invoiceCode)) {
					invoiceCode = uncheckDynamicObject.getString("invoice_code");
				}
				if (StringUtils.isEmpty(invoiceNo)) {
					invoiceNo = uncheckDynamicObject.getString("invoice_no");
				}
				if (StringUtils.isEmpty(checkCode)) {
					checkCode = uncheckDynamicObject.getString("check_code");
				}
				if (StringUtils.isEmpty(invoiceDate)) {
					Date date = uncheckDynamicObject.getDate("invoice_date");
					if (date != null) {
						invoiceDate = DateUtils.format(date, "yyyyMMdd");
					}
				}
				if (StringUtils.isEmpty(invoiceAmount)) {
					invoiceAmount = BigDecimalUtil.transDecimal(uncheckDynamicObject.get("invoice_amount"))
							.toString();
				}
			}
		}

		// Date and number are required, plus at least one of check code or amount; each missing
		// case returns code 0001 with its own message.
		if (StringUtils.isEmpty(invoiceDate)) {
			return ResultContant.createJSONObject("0001",
					ResManager.loadKDString("“发票日期”不能为空。", "FpzsService_0", "imc-rim-common", new Object[0]));
		}
		if (StringUtils.isEmpty(invoiceNo)) {
			return ResultContant.createJSONObject("0001",
					ResManager.loadKDString("发票号码不能为空", "FpzsService_2", "imc-rim-common", new Object[0]));
		}
		if (StringUtils.isEmpty(checkCode) && StringUtils.isEmpty(invoiceAmount)) {
			return ResultContant.createJSONObject("0001",
					ResManager.loadKDString("“发票金额”和“校验码”不能同时为空。", "FpzsService_3", "imc-rim-common",
							new Object[0]));
		}
		// Dashes are removed so a dashed date and the yyyyMMdd form reach CheckParam in the same
		// shape.
		invoiceDate = invoiceDate.replace("-", "");

		// 判断是否重复
		QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
		QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
		DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice",
				"serial_no,check_status", new QFilter[] { invoiceCodeFilter, invoiceNoFilter });
		if (!CollectionUtils.isEmpty(mainCollection)) {
			DynamicObject dynamicObject = mainCollection.get(0);
			String check_status = dynamicObject.getString("check_status");
			if ("1".equals(check_status)) {
				List<String> serailList = new ArrayList<>(8);
				serailList.add(dynamicObject.getString("serial_no"));
				return query(serailList, "4");
			}
		}

		// 重新查验
		String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
		Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);

		Long orgId = RequestContext.get().getOrgId();
		String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type, invoiceDate,
				BigDecimalUtil.transDecimal(invoiceAmount), checkCode, null);

		CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
		Map<String, Object> result = ResultContant.createSuccessJSONObject();
		// Only errcode 0000 leads to saving. The check data is serialized and reparsed into a
		// JSONObject so InvoiceSaveService can read it by key, and a blank checkStatus is set to
		// "1" before saving.
		if (checkResult != null && "0000".equals(checkResult.getErrcode())) {

			Object invoiceEntity = checkResult.getData();
			String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
			JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
			if (StringUtils.isEmpty(invoiceJson.getString("checkStatus"))) {
				invoiceJson.put("checkStatus", "1");
			}

			try {
				InvoiceSaveService invoiceSaveService = InvoiceSaveService
						.newInstance(invoiceJson.getString("invoiceType"));
				InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceJson);
				List<String> serailList = new ArrayList<>(8);
				// The serial number assigned by the save is queried back, so the caller gets the
				// same converted shape as the stored-invoice paths.
				serailList.add(saveResult.getSerialNo());
				return query(serailList, "4");
			} catch (MsgException e) {
				return ResultContant.createJSONObject("0001", e.getErrorMsg());
			}
		} else {
			// A failed or missing check result still starts from a success map with errcode and
			// description added; a null result is reported as code 0005 with its CheckContant
			// description.
			if (checkResult != null) {
				String errorCode = checkResult.getErrcode();
				result.put("errcode", errorCode);
				result.put("description", CheckContant.getCheckResultDesc(errorCode));
			} else {
				result.put("errcode", "0005");
				result.put("description", CheckContant.getCheckResultDesc("0005"));
			}
		}

		return result;
	}

	/**
	 * 发票查验new
	 */
	@Override
	public Map<String, Object> checkNew(Map<String, Object> param) {
		// Same flow as check, with these differences: orgId comes from the request when it
		// converts to 1 or more, else from the request context; a row found by serial is always
		// returned without the config-driven wrapping; a 20-character invoice number can use
		// totalAmount; and save failures and the check's own description land in errcode and
		// description.
		String json = SerializationUtils.toJsonString(param);
		logger.info("check-param:" + json);

		JSONObject jsonObj = JSONObject.parseObject(json);

		@SuppressWarnings("unused")
		String billId = jsonObj.getString("billId");
		@SuppressWarnings("unused")
		String entityId = jsonObj.getString("entityId");
		String serialNo = jsonObj.getString("serialNo");
		String invoiceCode = jsonObj.getString("invoiceCode");
		String invoiceNo = jsonObj.getString("invoiceNo");
		String invoiceAmount = jsonObj.getString("invoiceAmount");
		String totalAmount = jsonObj.getString("totalAmount");
		String invoiceDate = jsonObj.getString("invoiceDate");
		String checkCode = jsonObj.getString("checkCode");
		// transDecimal converts whatever orgId value was sent; a result below 1, such as 0, falls
		// back to the current request's organisation.
		Long orgId = BigDecimalUtil.transDecimal(jsonObj.get("orgId")).longValue();
		if (orgId < 1) {
			orgId = RequestContext.get().getOrgId();
		}
		if (StringUtils.isNotEmpty(serialNo)) {
			QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice",
					"serial_no,check_status", new QFilter[] { serialFilter });
			if (dynamicObject != null) {
				String check_status = dynamicObject.getString("check_status");
				if ("1".equals(check_status)) {
					List<String> serailList = new ArrayList<>(8);
					serailList.add(dynamicObject.getString("serial_no"));
					return query(serailList, "4");
				}
			}
			DynamicObject uncheckDynamicObject = QueryServiceHelper.queryOne("rim_invoice_uncheck",
					"serial_no,check_status,invoice_code,invoice_no,invoice_date,invoice_amount,check_code",
					new QFilter[] { serialFilter });
			if (uncheckDynamicObject != null) {
				if (StringUtils.isEmpty(invoiceCode)) {
					invoiceCode = uncheckDynamicObject.getString("invoice_code");
				}
				if (StringUtils.isEmpty(invoiceNo)) {
					invoiceNo = uncheckDynamicObject.getString("invoice_no");
				}
				if (StringUtils.isEmpty(checkCode)) {
					checkCode = uncheckDynamicObject.getString("check_code");
				}
				if (StringUtils.isEmpty(invoiceDate)) {
					Date date = uncheckDynamicObject.getDate("invoice_date");
					if (date != null) {
						invoiceDate = DateUtils.format(date, "yyyyMMdd");
					}
				}
				if (StringUtils.isEmpty(invoiceAmount)) {
					invoiceAmount = BigDecimalUtil.transDecimal(uncheckDynamicObject.get("invoice_amount"))
							.toString();
				}
			}
		}

		if (StringUtils.isEmpty(invoiceDate)) {
			return ResultContant.createJSONObject("0001",
					ResManager.loadKDString("“发票日期”不能为空。", "FpzsService_0", "imc-rim-common", new Object[0]));
		}
		if (StringUtils.isEmpty(invoiceNo)) {
			return ResultContant.createJSONObject("0001",
					ResManager.loadKDString("发票号码不能为空", "FpzsService_2", "imc-rim-common", new Object[0]));
		}
		invoiceDate = invoiceDate.replace("-", "");
		// For a 20-character invoiceNo with a non-empty totalAmount, totalAmount replaces
		// invoiceAmount, so invoiceAmount 100 with totalAmount 113 sends 113 to the check. This
		// runs before the amount-or-check-code test, so totalAmount alone satisfies it for such
		// numbers.
		if (invoiceNo.length() == 20 && !StringUtils.isEmpty(totalAmount)) {
			invoiceAmount = totalAmount;
		}
		if (StringUtils.isEmpty(checkCode) && StringUtils.isEmpty(invoiceAmount)) {
			return ResultContant.createJSONObject("0001",
					ResManager.loadKDString("“发票金额”和“校验码”不能同时为空。", "FpzsService_3", "imc-rim-common",
							new Object[0]));
		}

		// 判断是否重复
		QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
		QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
		DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice",
				"serial_no,check_status", new QFilter[] { invoiceCodeFilter, invoiceNoFilter });
		if (!CollectionUtils.isEmpty(mainCollection)) {
			DynamicObject dynamicObject = mainCollection.get(0);
			String check_status = dynamicObject.getString("check_status");
			if ("1".equals(check_status)) {
				List<String> serailList = new ArrayList<>(8);
				serailList.add(dynamicObject.getString("serial_no"));
				return query(serailList, "4");
			}
		}

		// 重新查验
		String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
		Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);

		String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type, invoiceDate,
				BigDecimalUtil.transDecimal(invoiceAmount), checkCode, null);
		CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
		Map<String, Object> result = ResultContant.createSuccessJSONObject();

		// Unlike check, saving sits inside this try, so a MsgException from InvoiceSaveService
		// ends up in errcode and description of the success-shaped result instead of a 0001 map.
		try {
			if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
				Object invoiceEntity = checkResult.getData();
				String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
				JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
				if (StringUtils.isEmpty(invoiceJson.getString("checkStatus"))) {
					invoiceJson.put("checkStatus", "1");
				}

				InvoiceSaveService invoiceSaveService = InvoiceSaveService
						.newInstance(invoiceJson.getString("invoiceType"));
				InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceJson);
				List<String> serailList = new ArrayList<>(8);
				serailList.add(saveResult.getSerialNo());
				return query(serailList, "4");
			} else {
				if (checkResult != null) {
					String errorCode = checkResult.getErrcode();
					result.put("errcode", errorCode);
					// The description comes from the check result itself rather than from
					// CheckContant.
					result.put("description", checkResult.getDescription());
				} else {
					result.put("errcode", "0005");
					result.put("description", CheckContant.getCheckResultDesc("0005"));
				}

			}
		} catch (MsgException e) {
			result.put("errcode", e.getErrorCode());
			result.put("description", e.getMessage());
		}
		return result;
	}

	/**
	 * 保存凭证封面
	 */
	@Override
	public Map<String, Object> saveVoucherCover(Map<String, Object> param) {
		// Passes the raw map to VoucherService.saveVoucherCover; a MsgException returns its code
		// and message without the data that the bill methods include.
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		try {
			VoucherService service = new VoucherService();
			service.saveVoucherCover(param);
		} catch (MsgException e) {
			return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
		}
		return ResultContant.createSuccessJSONObject();
	}

	@Override
	public Map<String, Object> saveVoucher(Map<String, Object> param) {
		// Same shape as saveVoucherCover but calls VoucherService.saveVoucher with the raw map.
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		try {
			VoucherService service = new VoucherService();
			service.saveVoucher(param);
		} catch (MsgException e) {
			return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
		}
		return ResultContant.createSuccessJSONObject();
	}

	/**
	 * 查询单据的发票和附件
	 */
	@Override
	public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}
		// billId may arrive as any type; String.valueOf turns a non-null value into text, and a
		// null or empty value returns PARAM_NULL before any sub-query runs.
		String billId = param.get("billId") == null ? null : String.valueOf(param.get("billId"));
		if (StringUtils.isEmpty(billId)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		// The invoice, attachment and cover queries run independently. Only each one's "data"
		// entry is copied into the combined result's "data".
		Map<String, Object> invoice = queryInvoice(param);
		Map<String, Object> attach = queryAttach(param);
		Map<String, Object> cover = queryCover(param);

		// The sub-results' own codes are not inspected; whatever each holds under data, possibly
		// null, is placed under invoiceData, attachment and coverData.
		JSONObject data = new JSONObject();
		data.put("invoiceData", invoice.get("data"));
		data.put("attachment", attach.get("data"));
		data.put("coverData", cover.get("data"));
		JSONObject result = ResultContant.createSuccessJSONObject(data);

		return result;
	}

	/**
	 * 查询单据的发票
	 */
	@Override
	public Map<String, Object> queryInvoice(Map<String, Object> param) {
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}
		String billId = param.get("billId") == null ? null : String.valueOf(param.get("billId"));
		if (StringUtils.isEmpty(billId)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		// Finds the serial numbers linked to the bill by expenseId, which is the billId, and
		// entityId, then returns the single-argument query result for them.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("expenseId", billId);
		jsonObj.put("entityId", param.get("entityId"));
		List<String> list = InvoiceQueryService.querySerialByCondition(jsonObj);

		return query(list);
	}

	/**
	 * 查询单据的附件
	 */
	@Override
	public Map<String, Object> queryAttach(Map<String, Object> param) {
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}
		String billId = param.get("billId") == null ? null : String.valueOf(param.get("billId"));
		if (StringUtils.isEmpty(billId)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}
		JSONObject result = ResultContant.createSuccessJSONObject();
		// String.valueOf on a missing entityId yields the text "null", while resource stays a real
		// null when absent; both are passed to queryFpzsAttach as they are.
		String entityId = String.valueOf(param.get("entityId"));
		String resource = null;
		if (param.get("resource") != null) {
			resource = String.valueOf(param.get("resource"));
		}

		AttachQueryService attachQueryService = new AttachQueryService();
		JSONArray array = attachQueryService.queryFpzsAttach(billId, entityId, resource, true);
		// When an attachment has a non-blank attachNo_1, it overwrites attachNo in the returned
		// JSON, so callers read the number from attachNo.
		for (int i = 0; i < array.size(); i++) {
			JSONObject attach = array.getJSONObject(i);
			String attachNo_1 = attach.getString("attachNo_1");
			if (StringUtils.isNotBlank(attachNo_1)) {
				attach.put("attachNo", attachNo_1);
			}
		}
		result.put("data", array);
		return result;
	}

	/**
	 * 查询单据的凭证封面
	 */
	@Override
	public Map<String, Object> queryCover(Map<String, Object> param) {
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}
		String billId = param.get("billId") == null ? null : String.valueOf(param.get("billId"));
		if (StringUtils.isEmpty(billId)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		// Covers are looked up by billId alone; entityId and resource in the request play no part
		// here.
		ExpenseRelationService relationService = new ExpenseRelationService();
		JSONArray cover = relationService.queryCover(billId);
		JSONObject result = ResultContant.createSuccessJSONObject();
		result.put("data", cover);

		return result;
	}

	@Override
	public Map<String, Object> deleteVoucher(Map<String, Object> param) {
		// Same shape as the other voucher methods: the raw map goes to
		// VoucherService.deleteVoucher and a MsgException returns its code and message.
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
		}

		try {
			VoucherService service = new VoucherService();
			service.deleteVoucher(param);
		} catch (MsgException e) {
			return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
		}
		return ResultContant.createSuccessJSONObject();
	}

	@Override
	public List<Map<String, String>> queryFile(List<String> serialList) {
		// A null or empty serial list returns null rather than an empty list.
		if (CollectionUtils.isEmpty(serialList)) {
			return null;
		}
		QFilter filter = new QFilter("serial_no", "in", serialList);
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice_file",
				"ofd_url,pdf_url,image_url,original_type,snapshot_url,pixel,region,rotation_angle",
				new QFilter[] { filter });
		// The maps carry no serial number and follow the query's row order rather than
		// serialList's; serials without a file row add nothing.
		List<Map<String, String>> list = new ArrayList<>(serialList.size());
		if (!CollectionUtils.isEmpty(collection)) {
			for (DynamicObject obj : collection) {
				Map<String, String> map = new HashMap<>(8);
				String fileType = obj.getString("original_type");
				map.put("fileType", fileType);
				// downloadUrl depends on original_type: "1" takes pdf_url, "4" ofd_url, "2"
				// image_url, and any other type leaves the key out while the remaining keys are
				// still filled.
				if ("1".equals(fileType)) {
					map.put("downloadUrl", obj.getString("pdf_url"));
				} else if ("4".equals(fileType)) {
					map.put("downloadUrl", obj.getString("ofd_url"));
				} else if ("2".equals(fileType)) {
					map.put("downloadUrl", obj.getString("image_url"));
				}
				map.put("imageUrl", obj.getString("image_url"));
				map.put("snapshotUrl", obj.getString("snapshot_url"));
				map.put("pixel", obj.getString("pixel"));
				map.put("region", obj.getString("region"));
				map.put("rotationAngle", obj.getString("rotation_angle"));
				list.add(map);
			}
		}

		return list;
	}

	@Override
	public Map<String, Object> signInvoice(List<String> serialNos) {
		// Signs the invoices with status "1", and only when that reports true updates the linked
		// bills through ExpenseCallBackService.signInvoiceBatch. A false result returns FAIL with
		// the sign-failure message, a MsgException returns its code and message, and any other
		// exception is logged and rethrown.
		logger.info("发票签收参数:" + serialNos);
		if (serialNos == null || serialNos.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
		try {
			boolean signResult = invoiceCollectService.signInvoice(serialNos, "1");
			if (!signResult) {
				return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
						ResManager.loadKDString("签收失败。", "FpzsService_8", "imc-rim-common", new Object[0]));
			}
			// 同步单据签收状态
			ExpenseCallBackService.signInvoiceBatch(serialNos, "1");
		} catch (MsgException e) {
			return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
		} catch (Exception e) {
			logger.error("发票签收失败", e);
			throw e;
		}
		return ResultContant.createSuccessJSONObject();
	}

	@Override
	public Map<String, Object> unSignInvoice(List<String> serialNos) {
		// Mirror of signInvoice with status "0" and unSignInvoiceBatch for the bills; here
		// exceptions other than MsgException propagate without a log entry.
		if (serialNos == null || serialNos.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
		try {
			boolean signResult = invoiceCollectService.signInvoice(serialNos, "0");
			if (!signResult) {
				return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
						ResManager.loadKDString("反签收失败。", "FpzsService_9", "imc-rim-common", new Object[0]));
			}
			// 同步单据签收状态
			ExpenseCallBackService.unSignInvoiceBatch(serialNos);
		} catch (MsgException e) {
			return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
		}
		return ResultContant.createSuccessJSONObject();
	}

	/**
	 * 凭证反写发票云 consumer
	 * 
	 * @param param {voucherOpValue:操作类型,String,billPkMap:<单据id,凭证id>,Map<Long,Long>}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> dapVoucherWriteBack(Map<String, Object> param) {
		if (CollectionUtils.isEmpty(param)) {
			logger.error("凭证反写发票云consumer执行,失败:参数不正确");
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}

		logger.info("同步凭证数据到收票管理参数：{}", JSON.toJSON(param));

		// voucherOpValue must be a String or this cast throws; billPkMap is cast without generic
		// checks, so its key and value types are not verified here.
		String voucherOpValue = (String) param.get("voucherOpValue");
		Map<Long, Long> billPkMap = (Map<Long, Long>) param.get("billPkMap");

		// A missing or empty billPkMap does nothing and still returns success. Otherwise each
		// voucher info from getVoucherInfoList is deleted when voucherOpValue is "2" and saved for
		// any other value, including null.
		if (!CollectionUtils.isEmpty(billPkMap)) {
			VoucherService service = new VoucherService();
			List<JSONObject> voucherInfoList = service.getVoucherInfoList(billPkMap);

			for (JSONObject paramObj : voucherInfoList) {
				// 2删除
				if ("2".equals(voucherOpValue)) {
					service.deleteVoucher(paramObj);
				}
				// 其他保存
				else {
					service.saveVoucher(paramObj);
				}
			}
		}
		return ResultContant.createSuccessJSONObject();
	}

	// 识别查验微服务 START

	@Override
	public Map<String, Object> recognitionCheck(Map<String, Object> param) {
		// Validates in order fileDownUrl, fileType, billType when verifyFlag is "1", then a
		// non-zero orgId, returning PARAM_NULL with a specific message at the first gap; then runs
		// RecognitionCheckAPIService and returns its array under data.
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}

		String paramStr = SerializationUtils.toJsonString(param);
		logger.info("【发票助手微服务】recognitionCheck-param:" + paramStr);

		JSONObject paramJson = JSONObject.parseObject(paramStr);

		String fileDownUrl = paramJson.getString("fileDownUrl");
		String fileType = paramJson.getString("fileType");
		if (StringUtils.isBlank(fileDownUrl)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
					ResManager.loadKDString("文件地址为空。", "FpzsService_10", "imc-rim-common", new Object[0]));
		}
		if (StringUtils.isBlank(fileType)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
					ResManager.loadKDString("文件类型为空。", "FpzsService_11", "imc-rim-common", new Object[0]));
		}
		String verifyFlag = paramJson.getString("verifyFlag");
		String billType = paramJson.getString("billType");
		if (StringUtils.equals(verifyFlag, "1") && StringUtils.isBlank(billType)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
					ResManager.loadKDString("合规性校验启用时“单据类型”不能为空。", "FpzsService_12", "imc-rim-common",
							new Object[0]));
		}
		Long orgId = paramJson.getLong("orgId");
		// An orgId of 0 is refused just like a missing one.
		if (orgId == null || orgId == 0) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
					ResManager.loadKDString("“发票归属组织”不能为空。", "FpzsService_13", "imc-rim-common", new Object[0]));
		}
		// collect_type and resource are set on the parsed JSON copy, not on the caller's map,
		// replacing whatever the caller sent for those keys.
		paramJson.put("collect_type", CollectTypeEnum.API_UPLOAD.getCode());
		paramJson.put("resource", "发票助手");

		JSONObject result = ResultContant.createSuccessJSONObject();

		JSONArray recognitionCheckResult;
		// A MsgException keeps its own code and message; any other exception becomes FAIL with its
		// message inserted into the error text. Both are logged at info level.
		try {
			recognitionCheckResult = RecognitionCheckAPIService.getInstance().execute(paramJson);
			result.put("data", recognitionCheckResult);
		} catch (MsgException e) {
			logger.info("【发票云API】识别查验：", e);
			return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
		} catch (Exception e) {
			logger.info("【发票云API】识别查验：", e);
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
					String.format(
							ResManager.loadKDString("识别查验失败，内部程序出现错误：%1$s。", "FpzsService_14", "imc-rim-common",
									new Object[0]),
							e.getMessage()));
		}
		return result;
	}

	// 识别查验微服务 END

	// 修改发票
	@Override
	public Map<String, Object> editInvoice(Map<String, Object> param) {
		// Edits a stored overseas invoice or overseas receipt identified by serialNo and
		// invoiceType; any other type is refused. The request's invoiceType is replaced by the
		// internal type code, required amounts are checked per type, and the main rim_invoice row
		// and the type-specific row are updated in one new transaction.
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		String paramStr = SerializationUtils.toJsonString(param);
		logger.info("【发票助手微服务】editInvoice-param:" + paramStr);
		JSONObject paramJson = JSONObject.parseObject(paramStr);
		String invoiceType = paramJson.getString("invoiceType");
		String serialNo = paramJson.getString("serialNo");
		if (StringUtils.isEmpty(invoiceType) || StringUtils.isEmpty(serialNo)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
					ResManager.loadKDString("参数错误，“发票类型”和“发票流水号”不能为空。", "FpzsService_20", "imc-rim-common",
							new Object[0]));
		}
		// The external invoiceType is mapped to the internal type id; only the two overseas codes
		// get past the check below.
		Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
		if (!InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)
				&& !InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
					ResManager.loadKDString("仅支持编辑海外发票，请检查发票类型。", "FpzsService_17", "imc-rim-common",
							new Object[0]));
		}
		if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)) {
			paramJson.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode());
			String totalAmount = paramJson.getString("totalAmount");
			String currencyName = paramJson.getString("currencyName");
			// An overseas invoice needs both totalAmount and currencyName; an overseas receipt,
			// handled next, needs only totalAmount.
			if (StringUtils.isEmpty(currencyName) || StringUtils.isEmpty(totalAmount)) {
				return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
						ResManager.loadKDString("“合计金额”与“币别”不能为空。", "FpzsService_21", "imc-rim-common",
								new Object[0]));
			}

		}
		if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type)) {
			paramJson.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode());
			String totalAmount = paramJson.getString("totalAmount");
			if (StringUtils.isEmpty(totalAmount)) {
				return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
						ResManager.loadKDString("“合计金额”不能为空。", "FpzsService_27", "imc-rim-common", new Object[0]));
			}

		}
		// The type-specific entity is loaded by the same serial number as the main row; both must
		// exist or the request is refused with PARAM_ERROR.
		String entity = InputInvoiceTypeEnum.getEntity(type);
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				DynamicObject[] mainInvoices = BusinessDataServiceHelper.load("rim_invoice",
						MetadataUtil.getFields("rim_invoice"),
						new QFilter[] { new QFilter("serial_no", "=", serialNo) });
				DynamicObject[] invoices = BusinessDataServiceHelper.load(entity, MetadataUtil.getFields(entity),
						new QFilter[] { new QFilter("serial_no", "=", serialNo) });
				if (invoices == null || invoices.length == 0 || mainInvoices == null || mainInvoices.length == 0) {
					return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
							ResManager.loadKDString("流水号对应的海外发票不存在。", "FpzsService_18", "imc-rim-common",
									new Object[0]));
				}
				DynamicObject mainInvoice = mainInvoices[0];
				DynamicObject overseaInvoice = invoices[0];
				// Rows with expense_status 60, 65 or 70 are refused with the message that only
				// unused or in-use invoices may be edited; any other status proceeds.
				String expenseStatus = mainInvoice.getString("expense_status");
				if ("60".equals(expenseStatus) || "65".equals(expenseStatus) || "70".equals(expenseStatus)) {
					return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
							ResManager.loadKDString("只允许修改“未用”、“在用”状态的发票。", "FpzsService_19", "imc-rim-common",
									new Object[0]));
				}
				// The stored number and date are captured before request values are applied so
				// they can be put back below.
				String dbInvoiceNo = mainInvoice.getString("invoice_no");
				Date dbInvoiceDate = mainInvoice.getDate("invoice_date");

				// Long text fields are cut first; receipts then go through validateParamValue; the
				// same request values are then copied onto both rows by setParamValue.
				subStringParam(paramJson);
				if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type)) {
					validateParamValue(paramJson);
				}
				setParamValue(mainInvoice, paramJson);
				setParamValue(overseaInvoice, paramJson);
				// For an overseas invoice the stored invoice_no and invoice_date are restored on
				// both rows, so those two fields can change only for receipts.
				if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)) {
					mainInvoice.set("invoice_no", dbInvoiceNo);
					mainInvoice.set("invoice_date", dbInvoiceDate);
					overseaInvoice.set("invoice_no", dbInvoiceNo);
					overseaInvoice.set("invoice_date", dbInvoiceDate);
				}
				// The type-specific row is saved before the main row; an exception from either
				// marks rollback and returns FAIL with a generic message, so neither save
				// persists.
				SaveServiceHelper.save(new DynamicObject[] { overseaInvoice });
				SaveServiceHelper.save(new DynamicObject[] { mainInvoice });
			} catch (Exception e) {
				logger.info("修改失败：", e);
				txHandle.markRollback();
				return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
						ResManager.loadKDString("操作失败", "DeductionUtils_2", "imc-rim-common", new Object[0]));
			}
		}
		return ResultContant.createJSONObject(ErrorType.SUCCESS.getCode(),
				ResManager.loadKDString("操作成功", "EInvoiceZipXmlDealService_3", "imc-rim-common", new Object[0]));
	}

	/**
	 * Passes seven buyer, seller and country fields through InvoiceSaveService.subStringByLength
	 * with per-field limits: addresses 300, accounts 250, country 500, names 150. Each result is
	 * written back under the same key before setParamValue copies the values onto the rows.
	 */
	private void subStringParam(JSONObject paramJson) {
		paramJson.put("buyerAddress",
				InvoiceSaveService.subStringByLength(paramJson.getString("buyerAddress"), 300));
		paramJson.put("buyerAccount",
				InvoiceSaveService.subStringByLength(paramJson.getString("buyerAccount"), 250));
		paramJson.put("salerAddress",
				InvoiceSaveService.subStringByLength(paramJson.getString("salerAddress"), 300));
		paramJson.put("salerAccount",
				InvoiceSaveService.subStringByLength(paramJson.getString("salerAccount"), 250));
		paramJson.put("country",
				InvoiceSaveService.subStringByLength(paramJson.getString("country"), 500));
		paramJson.put("buyerName",
				InvoiceSaveService.subStringByLength(paramJson.getString("buyerName"), 150));
		paramJson.put("salerName",
				InvoiceSaveService.subStringByLength(paramJson.getString("salerName"), 150));
	}

	// 销项发票下载微服务 START

	@Override
	public Map<String, Object> outInvoiceApply(Map<String, Object> param) {
		// Requests a download of output invoices for one tax number and one month and, on success,
		// returns only the batch number for later polling.
		logger.info("销项发票下载申请【微服务】参数:{}", param);
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		JSONObject paramObj = new JSONObject(param);
		String invoiceType = paramObj.getString("invoiceType");
		String taxNo = paramObj.getString("taxNo");
		String dataType = paramObj.getString("dataType");
		Date firstDate = paramObj.getDate("firstDate");
		Date endDate = paramObj.getDate("endDate");
		Long orgId = paramObj.getLong("orgId");

		// invoiceType, taxNo, firstDate and endDate must all be present, or FAIL is returned with
		// the list of expected keys.
		if (StringUtils.isEmpty(invoiceType) || StringUtils.isEmpty(taxNo) || firstDate == null || endDate == null) {
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
					ResManager.loadKDString("参数不能为空，请检查[invoiceType,taxNo,firstDate,endDate,orgId]",
							"FpzsOpenApiService_2", "imc-rim-common", new Object[0]));
		}

		// The range must run forward and stay within one month: endDate before firstDate, or dates
		// that DateUtils.isMonth does not place in the same month, returns FAIL.
		if (endDate.before(firstDate) || !DateUtils.isMonth(firstDate, endDate)) {
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
					ResManager.loadKDString("起始日期和截止日期需在同一月份上且截止日不能早于起始日。", "FpzsOpenApiService_7",
							"imc-rim-common", new Object[0]));
		}

		// A missing dataType becomes "2" before it reaches checkDownCustom and the apply call.
		if (StringUtils.isEmpty(dataType)) {
			dataType = "2";
		}

		// 参数校验
		InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
		boolean typeCheck = applyService.checkDownCustom(dataType, invoiceType, taxNo);
		if (!typeCheck) {
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
					ResManager.loadKDString("不支持的发票类型", "FpzsOpenApiService_5", "imc-rim-common", new Object[0]));
		}

		JSONObject result = applyService.applyInputOutDownInvoice(null, null, invoiceType, dataType, orgId, taxNo,
				firstDate, endDate);
		logger.info("【微服务】发票下载申请结果：{}", result);
		// On success only batchNo is kept, wrapped in a new success map; outInvoiceDownloadResult
		// and stopInvoiceDownload take that batchNo. A failure result is returned exactly as the
		// apply service built it.
		if (ResultContant.isSuccess(result)) {
			JSONObject data = new JSONObject();
			data.put("batchNo", result.getString("batchNo"));
			return ResultContant.createSuccessJSONObject(data);
		}
		return result;
	}

	@Override
	public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param) {
		logger.info("销项发票下载结果【微服务】参数:{}", param);
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		JSONObject paramObj = new JSONObject(param);
		String batchNo = paramObj.getString("batchNo");
		if (StringUtils.isEmpty(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
					ResManager.loadKDString("批次号batchNo不能为空。", "FpzsOpenApiService_3", "imc-rim-common",
							new Object[0]));
		}

		QFilter batchFilter = new QFilter("batch_no", "=", batchNo);
		DynamicObject object = QueryServiceHelper.queryOne("rim_down_log",
				"gov_status, total_num, success_num, description", new QFilter[] { batchFilter });
		// Only the first rim_down_log row for the batch is read; no row returns FAIL with the
		// no-result message.
		if (object == null) {
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
					ResManager.loadKDString("当前批次号未获取到对应结果。", "FpzsOpenApiService_4", "imc-rim-common",
							new Object[0]));
		}

		String govStatus = object.getString("gov_status");
		// gov_status "6" or "8" reports wait, "1" or "9" success, and "5", "7" or any other value
		// fail; stopInvoiceDownload writes "7", so a stopped batch reads as fail here.
		String status = "fail";
		if ("6".equals(govStatus) || "8".equals(govStatus)) {
			status = "wait";
		} else if ("5".equals(govStatus) || "7".equals(govStatus)) {
			status = "fail";
		} else if ("1".equals(govStatus) || "9".equals(govStatus)) {
			status = "success";
		}

		JSONObject data = new JSONObject();
		data.put("govStatus", govStatus);
		data.put("status", status);
		data.put("totalNum", object.getString("total_num"));
		data.put("successNum", object.getString("success_num"));
		data.put("description", object.getString("description"));
		return ResultContant.createSuccessJSONObject(data);
	}

	@Override
	public Map<String, Object> stopInvoiceDownload(Map<String, Object> param) {
		logger.info("停止销项发票下载【微服务】参数:{}", param);
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		JSONObject paramObj = new JSONObject(param);
		String batchNo = paramObj.getString("batchNo");
		if (StringUtils.isEmpty(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
					ResManager.loadKDString("批次号batchNo不能为空。", "FpzsOpenApiService_3", "imc-rim-common",
							new Object[0]));
		}

		QFilter batchFilter = new QFilter("batch_no", "=", batchNo);
		// The row is loaded through BusinessDataServiceHelper so the same object can be changed
		// and passed to SaveServiceHelper.save; only the first row found gets gov_status "7".
		DynamicObject[] object = BusinessDataServiceHelper.load("rim_down_log",
				"gov_status, total_num, success_num, description", new QFilter[] { batchFilter });
		if (object == null || object.length <= 0) {
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
					ResManager.loadKDString("当前批次号未获取到对应结果。", "FpzsOpenApiService_4", "imc-rim-common",
							new Object[0]));
		}
		DynamicObject logObj = object[0];
		logObj.set("gov_status", "7");
		SaveServiceHelper.save(new DynamicObject[] { logObj });
		return ResultContant.createSuccessJSONObject();
	}

	// 销项发票下载微服务 END

	// 公有云历史数据同步微服务 START
	@Override
	public Map<String, Object> syncAwsHisBillData(Map<String, Object> param) {
		// Syncs one bill's history data from the public cloud under a distributed lock. orgId and
		// expenseId are required, and a client id must be found; after that every failure,
		// including a lock held elsewhere, returns 0002 syncFail.
		logger.info("同步公有云历史数据【微服务】参数:{}", param);
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		JSONObject paramObj = new JSONObject(param);
		Long orgId = paramObj.getLong("orgId");
		String expenseId = paramObj.getString("expenseId");
		String needNotifyImage = paramObj.getString("needNotifyImage");
		if (orgId == null || StringUtils.isEmpty(expenseId)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		// 查找税号对应的clientId
		String clientId = InvoiceConfigUtils.getClientIdConfigByTaxNo(TenantUtils.getTaxNoByOrgId(orgId));
		logger.info("同步公有云历史数据【微服务】发票云配置获取的clientId:{}", clientId);
		if (StringUtils.isEmpty(clientId)) {
			Map<String, String> cachemap = ImcConfigUtil.getValue("dim_imc_config_fpy");
			if (cachemap != null && !cachemap.isEmpty()) {
				clientId = AwsFpyService.getValue(cachemap, "dim_imc_config_fpy_clientid", "clientid");
				logger.info("同步公有云历史数据【微服务】发票云系统管理获取的clientId:{}", clientId);
			}
		}
		if (StringUtils.isEmpty(clientId)) {
			return ResultContant.createJSONObject("0001", "client_id is empty");
		}
		// The lock key is the plain concatenation of the three values, so orgId 100, clientId c1
		// and expenseId e9 give 100c1e9, prefixed with rim.FpzsLocalService. Requests for the same
		// bill, client and organisation therefore cannot sync at the same time.
		String lockKey = orgId + clientId + expenseId;
		if (!StringUtils.isEmpty(lockKey)) {
			try (DLock lock = DLock.create("rim.FpzsLocalService" + lockKey, "syncAwsHisBillData")) {
				// tryLock does not wait: if another request holds the key, this one logs the key
				// and falls through to syncFail.
				if (lock.tryLock()) {
					try {
						// The number of synced invoices becomes the success payload, returned only
						// after the log entry is inserted and the optional image notice has run.
						int count =
								InvoiceHisDataSyncService.syncExpenseInfo(orgId, clientId, expenseId, null);
						logger.info("同步公有云历史数据【微服务】单据id:{}, 同步发票数量:{}", expenseId, count);
						// 记录日志
						InvoiceLog.insertExpenseLog("sync_his_data", expenseId, "",
								paramObj.toJSONString());
						if (org.apache.commons.lang.StringUtils.equals(needNotifyImage, "1")) {
							notifyImage(expenseId, orgId);
						}
						return ResultContant.createSuccessJSONObject(count);
					} catch (Exception e) {
						logger.info("同步公有云历史数据【微服务】syncFail Exception:{}", e);
					}
				} else {
					logger.info("syncAwsHisBillData-lock{}", lockKey);
				}
			}
		}
		return ResultContant.createJSONObject("0002", "syncFail");
	}

	/**
	 * Looks up the synced bill in rim_expense with resource aws, rebuilds its DTO from stored
	 * relations and covers, pushes it to BDS and then sends the image notice. A missing bill is
	 * logged and nothing is sent.
	 */
	private void notifyImage(String expenseId, Long orgId) {
		QFilter[] filters =
				new QFilter[] {new QFilter("expense_id", "=", expenseId),
						new QFilter("resource", "=", "aws")};
		DynamicObject object = QueryServiceHelper.queryOne("rim_expense",
				"expense_id, expense_num, expense_type, entityid", filters);
		if (object == null) {
			logger.info("同步公有云历史数据【微服务】未找到单据：{}", expenseId);
			return;
		}
		ExpenseDTO dto = buildExpenseDTO(object, orgId);
		// 业务系统推送BDS
		pushBdsBySave(dto);
		// 影像回传
		InvoiceImageNotifyService.imageNotify(dto);
	}

	/**
	 * Builds an aws-resource DTO from the stored bill row and the given orgId, then attaches
	 * invoice serial numbers from rim_expense_relation and cover numbers from rim_cover; both
	 * lists may be empty.
	 */
	private ExpenseDTO buildExpenseDTO(DynamicObject object, Long orgId) {
		ExpenseDTO dto = new ExpenseDTO();
		dto.setExpenseId(object.getString("expense_id"));
		dto.setExpenseNum(object.getString("expense_num"));
		dto.setExpenseType(object.getString("expense_type"));
		dto.setResource("aws");
		dto.setEntityId(object.getString("entityid"));
		dto.setOrgId(orgId);

		List<ExpenseInvoiceDTO> subList =
				getExpenseInvoice(dto.getExpenseId(), dto.getExpenseType(), dto.getResource());
		dto.setInvoiceList(subList);

		List<ExpenseCoverDTO> coverList = getExpenseCover(dto.getExpenseId());
		dto.setCoverDTOList(coverList);
		return dto;
	}

	/**
	 * Two queries: cover ids from rim_cover_relation rows with resource "4", then cover numbers
	 * from rim_cover for those ids. No relation rows give an empty list without the second query.
	 */
	private List<ExpenseCoverDTO> getExpenseCover(String expenseId) {
		List<ExpenseCoverDTO> subList = new ArrayList<>(8);
		QFilter[] filters =
				new QFilter[] {new QFilter("expense_id", "=", expenseId),
						new QFilter("resource", "=", "4")};
		DynamicObjectCollection covers = QueryServiceHelper.query("rim_cover_relation",
				"cover_id", filters);
		if (!CollectionUtils.isEmpty(covers)) {
			// Each cover_id is parsed with Long.parseLong, so a non-numeric or empty value throws
			// NumberFormatException out of the whole sync.
			long[] longs = covers.stream().mapToLong(m -> Long.parseLong(m.getString("cover_id"))).toArray();
			DynamicObjectCollection coverInfos = QueryServiceHelper.query("rim_cover",
					"cover_no", new QFilter[] {new QFilter("id", "in", longs)});
			if (!CollectionUtils.isEmpty(coverInfos)) {
				for (DynamicObject cover : coverInfos) {
					ExpenseCoverDTO invoiceDto = new ExpenseCoverDTO();
					invoiceDto.setCoverNo(cover.getString("cover_no"));
					subList.add(invoiceDto);
				}
			}
		}
		return subList;
	}

	/**
	 * Collects serial numbers from rim_expense_relation rows matching the bill id, type and
	 * resource; each becomes an ExpenseInvoiceDTO holding only the serial number, and no rows give
	 * an empty list.
	 */
	private List<ExpenseInvoiceDTO> getExpenseInvoice(String expenseId, String expenseType,
			String resource) {
		List<ExpenseInvoiceDTO> subList = new ArrayList<>(8);
		QFilter[] filters =
				new QFilter[] {new QFilter("expense_id", "=", expenseId),
						new QFilter("expense_type", "=", expenseType),
						new QFilter("resource", "=", resource)};
		DynamicObjectCollection invoices =
				QueryServiceHelper.query("rim_expense_relation", "serial_no", filters);
		if (!CollectionUtils.isEmpty(invoices)) {
			for (DynamicObject invoice : invoices) {
				ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
				invoiceDto.setSerialNo(invoice.getString("serial_no"));
				subList.add(invoiceDto);
			}
		}
		return subList;
	}

	// 公有云历史数据同步微服务 END

}
