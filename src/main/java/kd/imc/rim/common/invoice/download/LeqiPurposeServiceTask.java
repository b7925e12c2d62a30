/*
 * Checks one pending purpose-query record against the Leqi channel and writes what comes back into
 * the system. call takes a per-record distributed lock, installs the captured request context and
 * loads the rim_leqi_purpose row. dealSingle then checks the tax number, channel, invoice type and
 * date, and sends an FPZTXXCX query. It passes the response to updateDownInvoice or updateInvoice
 * depending on operate_type. On the paths that reach update, the record is saved with a
 * handle_status and a "[errcode]description" response. Failed queries stay at status "0" for retry
 * until handle_num passes five.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.UpdatePeriodInvoiceTask;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class LeqiPurposeServiceTask implements Callable<Boolean> {
	private static final Log LOGGER = LogFactory.getLog(LeqiPurposeServiceTask.class);
	/**
	 * Prefix for the cache key; the tax number is appended, and the entry holds that tax number's
	 * current-period query result for 600 seconds.
	 */
	private static final String CACHE_CURRENT_SKSSQ = "leqi_current_skssq:";

	/**
	 * Context captured when the task is built; call makes it current on the executing thread
	 * before any lookup.
	 */
	private RequestContext rc;
	/**
	 * Primary key of the rim_leqi_purpose record; it also forms part of the lock name.
	 */
	private Object id;

	public LeqiPurposeServiceTask(RequestContext rc, Object id) {
		this.rc = rc;
		this.id = id;
	}

	private void dealSingle(RequestContext rc, DynamicObject dynamicObject) {

		// Only records with handle_status "0" are processed; any other status returns without
		// saving anything.
		if (!"0".equals(dynamicObject.getString("handle_status"))) {
			return;
		}
		long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
		long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));

		String taxNo = dynamicObject.getString("buyer_tax_no");
		if (StringUtils.isEmpty(taxNo)) {
			// Without a buyer tax number on the invoice, the organisation's tax number is used.
			taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		}
		if (StringUtils.isEmpty(taxNo)) {
			update(dynamicObject,
					ResManager.loadKDString("发票没有购方税号且所属组织未配置税号。", "LeqiPurposeServiceTask_0", "imc-rim-common", new Object[0]));
			return;
		}
		// The deduction type is resolved and then converted for collection; any value other than
		// "5" marks the record failed with the non-Leqi-channel message.
		String dkType = DeductionConstant.getDkType(taxNo);
		dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
		if (!"5".equals(dkType)) {
			update(dynamicObject,
					String.format(
							ResManager.loadKDString("税号“%1$s”收票通道非乐企平台,请确认税号是否使用乐企收票通道。", "LeqiPurposeServiceTask_1",
									"imc-rim-common", new Object[0]),
							taxNo));
			return;
		}
		try {

			JSONObject param = new JSONObject();

			// 发票代码
			String invoiceCode = dynamicObject.getString("invoice_code");
			// The invoice code is sent only when present; blank codes are omitted from the query.
			if (StringUtils.isNotEmpty(invoiceCode)) {
				param.put("fpdm", invoiceCode);
			}
			param.put("fphm", dynamicObject.get("invoice_no"));
			String electronicNo = dynamicObject.getString("electronic_no");
			// 乐企发票类型
			String lqInvoiceType = InputInvoiceTypeEnum.getLqInvoiceType(invoiceType);

			// When an electronic number exists for special paper, ordinary paper, motor or
			// used-car invoices, the query switches to that number. The type becomes the fixed
			// code 85–88, fphm becomes the electronic number and fpdm is dropped. Other types keep
			// their mapped type and original number.
			if (StringUtils.isNotEmpty(electronicNo)) {// 纸票电子票号不为空，走电子票开票日期+电票号码查询
				if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
					lqInvoiceType = "85";
					param.put("fphm", electronicNo);
					param.remove("fpdm");
				} else if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
					lqInvoiceType = "86";
					param.put("fphm", electronicNo);
					param.remove("fpdm");
				} else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
					lqInvoiceType = "87";
					param.put("fphm", electronicNo);
					param.remove("fpdm");
				} else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
					lqInvoiceType = "88";
					param.put("fphm", electronicNo);
					param.remove("fpdm");
				}

			}

			// Empty when the invoice type has no Leqi mapping and no electronic override applied.
			if (StringUtils.isEmpty(lqInvoiceType)) {
				update(dynamicObject, ResManager.loadKDString("乐企不支持的发票类型", "LeqiPurposeServiceTask_2", "imc-rim-common", new Object[0]));
				return;
			}

			Date invoiceDate = dynamicObject.getDate("invoice_date");
			if (invoiceDate == null) {
				update(dynamicObject, ResManager.loadKDString("发票日期为空", "LeqiPurposeServiceTask_3", "imc-rim-common", new Object[0]));
				return;
			}
			// The date is sent as eight digits: year, month, day.
			param.put("kprq", DateUtils.format(invoiceDate, "yyyyMMdd"));

			param.put("fplx", lqInvoiceType);

			param.put("api_type", "FPZTXXCX");
			param.put("nsrsbh", taxNo);
			JSONObject useResult = LqConvertUtil.invokeService(param);
			// The attempt counter rises before the result is checked, so every completed service
			// call counts; update persists it.
			int handleNum = dynamicObject.getInt("handle_num");
			handleNum++;
			dynamicObject.set("handle_num", handleNum);

			if (ResultContant.isSuccess(useResult)) {

				JSONObject data = useResult.getJSONObject("data");
				String operateType = dynamicObject.getString("operate_type");
				// operate_type "2" updates the downloaded-invoice row; every other value updates
				// the collected invoice.
				if ("2".equals(operateType)) {
					updateDownInvoice(dynamicObject, data);
				} else {
					updateInvoice(dynamicObject.getString("serial_no"), dynamicObject.getString("invoice_code"),
							dynamicObject.getString("invoice_no"), data, orgId, taxNo, invoiceType);
				}
				// A successful response with no data still marks the record "1"; only the three
				// purpose fields are left untouched.
				if (data != null) {
					// 发票用途
					dynamicObject.set("fpyt", data.getString("fpyt"));
					dynamicObject.set("rzzt", data.getString("rzzt"));
					dynamicObject.set("fpzt", data.getString("fpzt"));
				}

				update(dynamicObject, "1", useResult.getString("errcode"), useResult.getString("description"),
						JSONObject.toJSONString(useResult));

			} else {
				if (useResult == null) {
					// A null response is treated as a timeout so an error code and description can
					// still be recorded.
					useResult = ResultContant.createJSONObject(ErrorType.STATUS_TIMEOUT);
				}
				String handleStatus = "0";
				// Example: handle_num 5 before the call becomes 6, which is over 5, so the status
				// becomes final "2". Starting from 4 gives 5 and stays "0" for retry.
				if (handleNum > 5) {
					handleStatus = "2";
				}
				update(dynamicObject, handleStatus, useResult.getString("errcode"), useResult.getString("description"),
						JSONObject.toJSONString(useResult));
			}
		} catch (Exception e) {
			// The exception is logged and not rethrown; this path saves nothing further, so the
			// record's handle_status stays "0".
			LOGGER.error("乐企用途下载错误" + taxNo, e);
		}
	}

	/**
	 * Finds the rim_down_input row by serial number (built from code and number), inout and
	 * invoice type. It merges status, risk level, tax-recorded status and three raw fields into
	 * its stored JSON. It sets sync_status "2" and resets handle_num to 0. It returns without
	 * change when there is no data or no row.
	 */
	private void updateDownInvoice(DynamicObject dynamicObject, JSONObject invoiceJson) {
		if (invoiceJson == null) {
			return;
		}
		String serialNo = CommonUtils.getInvoiceCodeNoGroup(dynamicObject.getString("invoice_code"),
				dynamicObject.getString("invoice_no"));
		String inout = dynamicObject.getString("inout");
		Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));

		QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
		QFilter dataTypeFilter = new QFilter("inout", "=", inout);
		QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
		DynamicObject inputTplObject = BusinessDataServiceHelper.loadSingle("rim_down_input",
				"id,invoice_json_tag,sync_status,modifytime,handle_num",
				new QFilter[] { serialNoFilter, dataTypeFilter, invoiceTypeFilter });

		if (inputTplObject == null) {
			return;
		}
		inputTplObject.set("sync_status", "2");
		inputTplObject.set("modifytime", new Date());

		String invoiceStatus = LqConvertUtil.getInvoiceStatus(invoiceJson.getString("fpzt"),
				invoiceJson.getString("hzsdbs"));
		String riskLevel = LqConvertUtil.getRiskLevel(invoiceJson.getString("ycpzzt"));

		JSONObject dataJson = JSONObject.parseObject(inputTplObject.getString("invoice_json_tag"));

		dataJson.put("invoiceStatus", invoiceStatus);
		dataJson.put("invoiceRiskLevel", riskLevel);
		String taxRecordedStatus = LqConvertUtil.getTaxRecordedStatus(invoiceJson.getString("rzzt"));
		if (StringUtils.isNotEmpty(taxRecordedStatus)) {
			dataJson.put("taxRecordedStatus", taxRecordedStatus);
		}

		// The raw fpyt, rzzt and xfsyt values are copied into the stored JSON alongside the
		// converted fields.
		CommonUtils.copyData(dataJson, invoiceJson, "fpyt", "rzzt", "xfsyt");
		inputTplObject.set("invoice_json_tag", dataJson.toString());
		inputTplObject.set("handle_num", 0);
		ImcSaveServiceHelper.save(inputTplObject);
	}

	/**
	 * Enriches the response JSON in place and hands it to UpdatePeriodInvoiceTask for the first
	 * matching rim_invoice key, running it synchronously. Config value "0" for leqi_ytcx_update
	 * disables this step. The matching key comes from serial_no if given, otherwise from code,
	 * number and type.
	 */
	private void updateInvoice(String serialNo, String invoiceCode, String invoiceNo, JSONObject invoiceJson,
			Long orgId, String taxNo, long invoiceType) {
		if (invoiceJson == null) {
			return;
		}

		String updateFlag = RimConfigUtils.getConfig("rim_deduction", "leqi_ytcx_update");
		if ("0".equals(updateFlag)) {
			return;
		}

		QFilter noFilter;
		if (StringUtils.isNotEmpty(serialNo)) {
			noFilter = new QFilter("serial_no", "=", serialNo);

		} else {
			noFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode))
					.and("invoice_no", "=", invoiceNo).and("invoice_type", "=", invoiceType);
		}
		List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[] { noFilter }, null, 10);

		if (CollectionUtils.isEmpty(idList)) {
			return;
		}

		String invoiceStatus = LqConvertUtil.getInvoiceStatus(invoiceJson.getString("fpzt"),
				invoiceJson.getString("hzsdbs"));
		String riskLevel = LqConvertUtil.getRiskLevel(invoiceJson.getString("ycpzzt"));
		invoiceJson.put("invoiceStatus", invoiceStatus);
		invoiceJson.put("invoiceRiskLevel", riskLevel);

		// authenticateFlag starts null. fpyt "0" gives "0". A mapped purpose gives "2" for fpyt
		// "4" and "1" otherwise. Unmapped, non-"0" purposes leave it null.
		String fpyt = invoiceJson.getString("fpyt");
		String deductionPurpose = LqConvertUtil.getDeductionPurpose(fpyt);
		String authenticateFlag = null;
		if ("0".equals(fpyt)) {
			authenticateFlag = "0";// 未认证
		}
		if (StringUtils.isNotEmpty(deductionPurpose)) {
			authenticateFlag = "0";// 未认证
			if ("4".equals(fpyt)) {// 不抵扣
				authenticateFlag = "2";// 不抵扣
			} else if (StringUtils.isNotEmpty(deductionPurpose)) {// 抵扣
				authenticateFlag = "1";// 已认证
			}
			invoiceJson.put("deductionPurpose", deductionPurpose);
			String skssq = invoiceJson.getString("skssq");
			// A tax period in the response overrides the flag with the current-period comparison;
			// lqStatus "1" is added only when that yields "1".
			if (StringUtils.isNotEmpty(skssq)) {
				authenticateFlag = getHisAuthenticateFlag(skssq, taxNo, orgId);
				if ("1".equals(authenticateFlag)) {
					invoiceJson.put("lqStatus", "1");
				}
				invoiceJson.put("taxPeriod", skssq);
			}
		}

		invoiceJson.put("authenticateFlag", authenticateFlag);

		String taxRecordedStatus = LqConvertUtil.getTaxRecordedStatus(invoiceJson.getString("rzzt"));
		if (StringUtils.isNotEmpty(taxRecordedStatus)) {
			invoiceJson.put("taxRecordedStatus", taxRecordedStatus);
		}

		UpdatePeriodInvoiceTask updateTask = new UpdatePeriodInvoiceTask(RequestContext.get(), idList.get(0), orgId,
				invoiceJson);
		try {
			updateTask.call();
		} catch (Exception e) {
			// Failures of the period update are wrapped unchecked and end in dealSingle's catch,
			// leaving the record unsaved.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns "1" only when the invoice's period equals the current period from the tax-period
	 * query and that period's zt is not "2". Otherwise it returns "2". Example: same period with
	 * zt "1" gives "1", while the same period with zt "2", or any other period, gives "2".
	 */
	private String getHisAuthenticateFlag(String skssq, String taxNo, Long orgId) {
		String authenticateFlag = "2";// 过期发票作不抵扣
		boolean isCache;
		String taxPeriodStr = null;

		// Caching is on only when lq_yt_sksyq_cache is "1"; only successful query results are
		// stored, so failures are re-queried next time.
		isCache = "1".equals(RimConfigUtils.getConfig("rim_deduction", "lq_yt_sksyq_cache"));
		if (isCache) {
			taxPeriodStr = CacheHelper.get(CACHE_CURRENT_SKSSQ + taxNo);
		}

		String currSkssq = null;
		String currZt = null;
		JSONObject taxPeriodJson;
		if (StringUtils.isNotEmpty(taxPeriodStr)) {
			taxPeriodJson = JSONObject.parseObject(taxPeriodStr);
		} else {
			LqDeductService deductService = new LqDeductService(orgId);
			taxPeriodJson = deductService.queryTaxperiod(taxNo);
			// 缓存10分钟
			if (isCache && ResultContant.isSuccess(taxPeriodJson)) {
				CacheHelper.put(CACHE_CURRENT_SKSSQ + taxNo, taxPeriodJson.toJSONString(), 600);
			}
		}

		if (ResultContant.isSuccess(taxPeriodJson)) {
			JSONObject data = taxPeriodJson.getJSONObject("data");
			if (data != null) {
				// The current period is read from data.taxPeriod or data.skssq.
				currSkssq = CommonUtils.getJsonValue(data, String.class, true, new String[] { "taxPeriod", "skssq" });
				currZt = data.getString("zt");
			}
		}
		if (StringUtils.isNotEmpty(currSkssq)) {
			if (StringUtils.equals(skssq, currSkssq) && !"2".equals(currZt)) {
				authenticateFlag = "1";// 当期发票作已认证
			}
		}

		return authenticateFlag;
	}

	/**
	 * Used for validation failures: final status "2" with the PARAM_NULL code, so these records
	 * are not retried.
	 */
	private void update(DynamicObject object, String description) {
		update(object, "2", ErrorType.PARAM_NULL.getCode(), description, null);
	}

	private void update(DynamicObject object, String handleStatus, String errcode, String description,
			String responseBody) {
		object.set("handle_status", handleStatus);
		String response = String.format("[%s]%s", errcode, description);
		object.set("response", response);
		object.set("modifytime", new Date());
		ImcSaveServiceHelper.save(object);
	}

	@Override
	public Boolean call() throws Exception {
		// The lock name includes the record id, so one holder processes a record at a time. If
		// tryLock fails the task does nothing and still returns TRUE. Try-with-resources releases
		// the lock.
		try (DLock dLock = DLock.create("leqipurpose" + id, "leqipurpose.lock")) {
			if (dLock.tryLock()) {
				RequestContext.copyAndSet(rc);
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_leqi_purpose");
				DynamicObject data = BusinessDataServiceHelper.loadSingle(id, mainEntityType);
				dealSingle(rc, data);
			}
		}

		// The outcome is recorded on the record itself; the return value is always TRUE.
		return Boolean.TRUE;
	}
}
