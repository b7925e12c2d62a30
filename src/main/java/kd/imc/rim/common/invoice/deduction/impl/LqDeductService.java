/*
 * Implements the deduction-service operations for the Lq channel. It turns the platform's
 * English-keyed JSON requests into channel requests and sends each through allEPostAppJson, with
 * an api_type naming the remote operation. The channel replies are mapped back into standard
 * errcode, description and data results. Most operations work as submit-then-poll pairs: a submit
 * method returns a batch number taken from pclsh, and the matching query method takes that batchNo
 * and reports either isFinish or success, fail and handling lists. Statistics apply, cancel and
 * confirm, deduction or refund selection, agricultural-invoice confirmation and invoice entry all
 * follow this pattern. Before selecting, gxInvoices asks for the current tax period and its
 * statistics state, and it refuses to select while that period is locked.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.StatisticService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @功能描述: 乐企平台的抵扣统计服务类
 */
public class LqDeductService extends DeductService {

	/**
	 * Shared by all instances; remote calls and replies are logged through it together with the
	 * tax number.
	 */
	private static Log LOGGER = LogFactory.getLog(LqDeductService.class);

	/**
	 * Fallback for maxSizeRecorded, used when the recorded_size_5 setting yields a size that is
	 * not positive.
	 */
	private static final int RECORDED_DEFAULT_SIZE = 100;

	/**
	 * Stores the organisation id, which getStatisticTable and the async invoice-status update use
	 * later, and sizes maxSizeRecorded from configuration.
	 */
	public LqDeductService(Long orgId) {
		this.orgId = orgId;
		int maxSize = InvoiceDownloadConstant.getPageSizeFromConfig(RECORDED_DEFAULT_SIZE, "recorded_size_5");
		// A zero or negative configured size cannot serve as a batch limit, so 100 is used
		// instead; a configured 50 stays 50.
		if (maxSize <= 0) {
			this.maxSizeRecorded = RECORDED_DEFAULT_SIZE;
		} else {
			this.maxSizeRecorded = maxSize;
		}
	}

	/**
	 * Asks the channel for the current tax period and its statistics state, then enriches the
	 * returned data in place: skssq is copied to taxPeriod, and gxrqfw gets a range from the fixed
	 * start 20170101 to the last day of that period's month. An empty tax number returns null
	 * rather than an error object. A failed reply, or a success without data, is returned as it
	 * came.
	 */
	@Override
	public JSONObject queryTaxperiod(String taxNo) {
		if (StringUtils.isEmpty(taxNo)) {
			return null;
		}
		JSONObject param = new JSONObject();
		param.put("nsrsbh", taxNo);
		param.put("api_type", "HQDQSKSSQYDQSKSSQTJZT");
		// 查询当前税款所属期及统计状态
		JSONObject result = allEPostAppJson(param);
		LOGGER.info("乐企-获取当前收款所属期与当期税款所属期统计状态：{}-{}", taxNo, result);
		if (ResultContant.isSuccess(result)) {
			JSONObject data = result.getJSONObject("data");
			if (data != null) {
				String skssq = data.getString("skssq");
				data.put("taxPeriod", skssq);
				// A blank period cannot be parsed as yyyyMM below, so it is turned into a 0202
				// failure instead.
				if (StringUtils.isBlank(skssq)) {
					return ResultContant
							.createJSONObject("0202",
									ResManager.loadKDString("获取当前税期失败", "LqDeductService_35", "imc-rim-common"));
				}
				// The yyyyMM period parses to a date in that month, and the month's last day ends
				// the range; a February period in a leap year therefore ends on the 29th.
				Date date = DateUtils.stringToDate(skssq, "yyyyMM");
				String format = DateUtils.format(DateUtils.getLastDateOfMonth(date), "yyyyMMdd");
				data.put("gxrqfw", "20170101-" + format);
			}
		}
		return result;
	}

	/**
	 * Requests that the taxpayer's current period be changed to taxPeriod. Both inputs are
	 * required. A null reply or missing data gives a failure under the TAX_NO_NULL code, and a
	 * channel failure is passed back unchanged.
	 */
	@Override
	public JSONObject changeTaxperiod(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String taxPeriod = bodyJson.getString("taxPeriod");
		if (StringUtils.isBlank(taxPeriod)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
					ResManager.loadKDString("变更后的所属期不能为空。", "NewEtaxDeductService_6", "imc-rim-common"));
		}
		JSONObject param = new JSONObject();
		param.put("nsrsbh", taxNo);
		param.put("bgsq", taxPeriod);
		param.put("api_type", "SQSKSSQBG");
		// 申请税款所属期变更
		JSONObject result = allEPostAppJson(param);
		if (result == null) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
					ResManager.loadKDString("变更税款所属期失败。", "LqDeductService_42", "imc-rim-common"));
		}
		if (!ResultContant.isSuccess(result)) {
			return result;
		}
		JSONObject data = result.getJSONObject("data");
		if (data == null) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
					ResManager.loadKDString("变更税款所属期失败。", "LqDeductService_42", "imc-rim-common"));
		}
		// Only sfbgcg 01 counts as a completed change; any other value falls through to the
		// errormsg handling below.
		String sfbgcg = data.getString("sfbgcg");
		// sfbgcg为01变更成功
		if ("01".equals(sfbgcg)) {
			// Copies the requested period into skssq, so callers read the new period from the same
			// key that queryTaxperiod uses.
			data.put("skssq", data.getString("bgsq"));
			// Drops the cached period and resets the cached statistics status for this tax number,
			// so later reads do not return the state of the old period.
			CacheHelper.remove("rim_skssq" + taxNo);
			DeductionUtils.setStatisticsStatusCahche(taxNo, "");
			return result;
		}
		// The channel's own error text is preferred; a blank one is replaced by the generic
		// localized message.
		String errormsg = data.getString("errormsg");
		if (StringUtils.isBlank(errormsg)) {
			errormsg = ResManager.loadKDString("变更税款所属期失败。", "LqDeductService_42", "imc-rim-common");
		}
		return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), errormsg);
	}

	/**
	 * 乐企通道不支持该查询
	 *
	 * @param bodyJson
	 */
	@Override
	public JSONObject queryInvoices(JSONObject bodyJson) {
		return ResultContant.createJSONObject(ErrorType.LQ_NONSUPPORT);
	}

	/**
	 * Reads the statistics summary from DeductStatisticsService rather than from the channel,
	 * scoped by the organisation id passed to the constructor.
	 */
	@Override
	public JSONObject getStatisticTable(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		return DeductStatisticsService.getLqStatisticsInfo(taxNo, orgId);
	}

	/**
	 * Submits a statistics application with sqbz 1. It returns the channel reply with pclsh
	 * attached as the batch number by DeductionUtils.setBatchNo2Result, according to asyncFlag;
	 * queryStatisticTable polls that batch. A successful reply without data becomes an error,
	 * while a failed reply keeps its errcode and carries an empty batch number.
	 */
	@Override
	public JSONObject createStatisticTable(JSONObject bodyJson) {

		if (ObjectUtils.isEmpty(bodyJson)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONObject createResult = sendStatisticTable(taxNo, "1");
		if (null == createResult) {
			return ResultContant.createJSONObject("0202", ResManager
					.loadKDString("生成统计表失败,请重新查询统计表", "LqDeductService_1", "imc-rim-common"));
		}
		String batchNo = "";
		String asyncFlag = bodyJson.getString("asyncFlag");
		LOGGER.info("乐企-申请抵扣统计结果：{}-{}", taxNo, createResult);
		if (ResultContant.isSuccess(createResult)) {
			JSONObject data = createResult.getJSONObject("data");
			if (ObjectUtils.isEmpty(data)) {
				return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
						ResManager.loadKDString("生成统计表返回数据data为空。", "LqDeductService_2", "imc-rim-common"));
			}
			batchNo = data.getString("pclsh");
		}
		return DeductionUtils.setBatchNo2Result(createResult, asyncFlag, batchNo);
	}

	/**
	 * Cancels either a pending statistics application or a confirmed statistics table. When the
	 * caller passes no tjbbStatus, the state is looked up through queryTaxperiod: zt 1 maps to
	 * CREATED_CONFIRM and zt 2 to CONFIRMED. Any other zt means nothing was applied for, and the
	 * cancel is refused with 0205.
	 */
	@Override
	public JSONObject cancelStatisticTable(JSONObject bodyJson) {
		if (ObjectUtils.isEmpty(bodyJson)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		// 检验统计表状态
		String tjbbStatus = bodyJson.getString("tjbbStatus");
		if (StringUtils.isEmpty(tjbbStatus)) {
			// A failed period lookup is returned to the caller unchanged, because without zt there
			// is no way to choose a cancel path.
			JSONObject cancelResult = queryTaxperiod(taxNo);
			if (!ResultContant.isSuccess(cancelResult)) {
				return cancelResult;
			}
			JSONObject data = cancelResult.getJSONObject("data");
			if (ObjectUtils.isEmpty(data)) {
				return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
						ResManager.loadKDString("撤销统计表返回数据data为空。", "LqDeductService_4", "imc-rim-common"));
			}
			String zt = data.getString("zt");
			if ("1".equals(zt)) {
				tjbbStatus = StatisticsStatusEnum.CREATED_CONFIRM.getCode();
			} else if ("2".equals(zt)) {
				tjbbStatus = StatisticsStatusEnum.CONFIRMED.getCode();
			} else {
				return ResultContant.createJSONObject("0205",
						ResManager.loadKDString("未申请统计,不能撤销。", "LqDeductService_10", "imc-rim-common"));
			}
		}
		JSONObject cancelResult;
		// A confirmed table is undone through the confirm operation with sqbz 2 (SQQRDKTJ). An
		// unconfirmed one is withdrawn through the statistics operation with sqbz 2 (SQCXDKTJ). So
		// zt 2 ends at SQQRDKTJ and zt 1 at SQCXDKTJ.
		if (StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus)) {
			// This writes into the caller's bodyJson, so the caller's object still holds sqbz 2
			// after the call returns.
			bodyJson.put("sqbz", "2");
			cancelResult = confirmStatisticTable(bodyJson);
		} else {
			cancelResult = sendStatisticTable(taxNo, "2");
		}
		if (null == cancelResult) {
			return ResultContant.createJSONObject("0202", ResManager
					.loadKDString("撤销统计表失败，请重新查询统计表。", "LqDeductService_3", "imc-rim-common"));
		}
		LOGGER.info("乐企-申请撤销抵扣统计结果：{}-{}", taxNo, cancelResult);
		String batchNo = "";
		String asyncFlag = bodyJson.getString("asyncFlag");
		if (ResultContant.isSuccess(cancelResult)) {
			JSONObject data = cancelResult.getJSONObject("data");
			if (ObjectUtils.isEmpty(data)) {
				return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
						ResManager.loadKDString("撤销统计表返回数据data为空。", "LqDeductService_4", "imc-rim-common"));
			}
			batchNo = data.getString("pclsh");

			// Returns the state that was acted on, so the caller can tell which cancel path ran
			// when it polls later.
			data.put("tjbbStatus", tjbbStatus);
		}
		return DeductionUtils.setBatchNo2Result(cancelResult, asyncFlag, batchNo);
	}

	/**
	 * Builds the SQCXDKTJ request shared by apply and cancel. The reply may be null, and both
	 * callers turn null into a 0202 error.
	 */
	private JSONObject sendStatisticTable(String taxNo, String sqbz) {
		JSONObject param = new JSONObject();
		param.put("nsrsbh", taxNo);
		// 申请标志 1申请统计 2申请撤销
		param.put("sqbz", sqbz);
		param.put("api_type", "SQCXDKTJ");
		return allEPostAppJson(param);
	}

	/**
	 * 查询抵扣统计表申请或撤销处理结果
	 *
	 * @param param
	 * @return
	 */
	@Override
	public JSONObject queryStatisticTable(JSONObject param) {
		// A batch number is required because CXTJCLJG reports on one earlier apply or cancel
		// request.
		if (StringUtils.isEmpty(param.getString("batchNo"))) {
			return ResultContant.createJSONObject("0202",
					ResManager.loadKDString("批次号不能为空", "LqDeductService_5", "imc-rim-common"));
		}
		// tjbz 1 selects the apply-result mapping further down; any other value, including a
		// missing one, is treated as a cancel result.
		String applyFlag = param.getString("tjbz");
		JSONObject paramJson = new JSONObject();
		paramJson.put("pclsh", param.getString("batchNo"));
		String taxNo = param.getString("taxNo");
		paramJson.put("nsrsbh", taxNo);
		// 查询抵扣统计处理结果
		paramJson.put("api_type", "CXTJCLJG");
		JSONObject queryResult = allEPostAppJson(paramJson);
		if (queryResult == null) {
			return ResultContant.createJSONObject("0202",
					ResManager.loadKDString("获取统计表失败", "LqDeductService_6", "imc-rim-common"));
		}
		LOGGER.info("乐企-申请抵扣统计查询处理结果：{}-{}", taxNo, queryResult);
		// 成功
		if (ResultContant.isSuccess(queryResult)) {
			String errcode = "0000";
			String description = ResManager.loadKDString("统计成功", "LqDeductService_7", "imc-rim-common");

			JSONObject data = queryResult.getJSONObject("data");
				if (data == null) {
					return ResultContant.createJSONObject("0202", ResManager
							.loadKDString("获取申请/撤销统计表失败：返回数据为空。", "LqDeductService_15", "imc-rim-common"));
				}
			// 处理结果代码，对应的提示见各分支
			String code = data.getString("code");
			// Cancel results: only code 01 is a finished cancellation, and it keeps the channel
			// reply with isFinish set. Every other code replaces the whole reply with a localized
			// error, and an unknown code becomes 0299.
			if (!"1".equals(applyFlag)) {
				switch (code) {
				// 01已统计表存在
				case "01":
					data.put("isFinish", true);
					break;
				// 03当期已确认,不可统计
				case "03":
					queryResult = ResultContant.createJSONObject("0203",
							ResManager.loadKDString("当期已确认,不可统计。", "LqDeductService_8", "imc-rim-common"));
					break;
				// 04税号不存在
				case "04":
					queryResult = ResultContant.createJSONObject("0204",
							ResManager.loadKDString("税号不存在", "LqDeductService_9", "imc-rim-common"));
					break;
				// 05未申请统计
				case "05":
					queryResult = ResultContant.createJSONObject("0205",
							ResManager.loadKDString("未申请统计,不能撤销。", "LqDeductService_10", "imc-rim-common"));
					break;
				// 06已申报,不能撤销统计
				case "06":
					queryResult = ResultContant.createJSONObject("0205",
							ResManager.loadKDString("已申报,不能撤销统计。", "LqDeductService_11", "imc-rim-common"));
					break;
				// 10已确认统计不能撤销
				case "10":
					queryResult = ResultContant.createJSONObject("0205",
							ResManager.loadKDString("已确认统计,不能撤销。", "LqDeductService_12", "imc-rim-common"));
					break;
				// 12处理失败：无权限调用此接口
				case "12":
					queryResult = ResultContant.createJSONObject("0212",
							ResManager.loadKDString("处理失败：无权限调用此接口。", "LqDeductService_29", "imc-rim-common"));
					break;
				// 14处理失败，需到综合服务平台勾选抵扣
				case "14":
					queryResult = ResultContant.createJSONObject("0214",
							ResManager.loadKDString("处理失败，请到“增值税发票综合服务平台”勾选抵扣", "LqDeductService_53",
									"imc-rim-common"));
					break;
				default:
					queryResult = ResultContant.createJSONObject("0299",
							ResManager.loadKDString("其他异常", "LqDeductService_13", "imc-rim-common"));
					break;
				}
				// A custom mapping configured under lq_statistics_query for this code takes
				// precedence over the built-in one, even for code 01, in which case the channel
				// data is lost.
				ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_statistics_query", code);
				if (errorCode != null) {
					queryResult = ResultContant.createJSONObject(errorCode.getCode(), errorCode.getMessage());
				}
				return queryResult;
			}

			// Apply results are rebuilt into a standard data object. The flags below are defaults
			// that only code 01 changes, so for error codes the table stays cancellable, selection
			// stays allowed and confirmation stays disabled.
			JSONObject standardData = new JSONObject();
			String taxPeriod = data.getString("skssq");
			standardData.put("taxPeriod", taxPeriod);
			standardData.put("applyTime", data.getString("tjsj"));
			String createTjbbStatus = "";
			String updateTime = "";
			boolean isAllowQxTj = true;
			boolean isAllowQrtj = false;
			boolean isAllowGxInvoice = true;
			// isFinish is true on every branch here because the channel has given a final answer;
			// pending states are handled by the else branch at the end.
			boolean isFinish = true;
			boolean allowChangeSsqBySeason = false;
			// 将乐企返回的code转换成标准返回
			switch (code) {
			case "01":
				createTjbbStatus = StatisticsStatusEnum.CREATED_CONFIRM.getCode();
				isAllowQrtj = true;
				isAllowGxInvoice = false;
				// Code 01 normally means the table is ready to confirm and selection is locked. If
				// the period equals the current calendar month, the table is only pre-created and
				// cannot yet be confirmed. For example, a period queried during its own month
				// yields PRE_CREATED with isAllowQrtj false.
				String curTaxPeriod = DateUtils.format(new Date(), "yyyyMM");
				// 所属期为当前月时为预生成状态，不可确认
				if (taxPeriod.equals(curTaxPeriod)) {
					createTjbbStatus = StatisticsStatusEnum.PRE_CREATED.getCode();
					isAllowQrtj = false;
					isAllowGxInvoice = false;
				}
				break;
			case "02":
				errcode = "0202";
				description = ResManager.loadKDString("重复申请统计", "LqDeductService_14", "imc-rim-common");
				break;
			// 当期已确认,不可统计
			case "03":
				errcode = "0203";
				description = ResManager.loadKDString("当期已确认,不可统计。", "LqDeductService_8", "imc-rim-common");
				break;
			// 04税号不存在
			case "04":
				errcode = "0204";
				description = ResManager.loadKDString("税号不存在", "LqDeductService_9", "imc-rim-common");
				break;
			case "11":
				errcode = "0211";
				description = ResManager.loadKDString("处理失败，存在异常数据。", "LqDeductService_28", "imc-rim-common");
				break;
			// 12处理失败：无权限调用此接口
			case "12":
				errcode = "0212";
				description = ResManager.loadKDString("处理失败：无权限调用此接口。", "LqDeductService_29", "imc-rim-common");
				break;
			// 13处理失败，汇总纳税人机构清单变化需重新确认。
			case "13":
				errcode = "0213";
				description = ResManager.loadKDString("处理失败，汇总纳税人机构清单变化需重新确认。", "LqDeductService_30",
						"imc-rim-common");
				break;
			// 14处理失败，需到综合服务平台勾选抵扣
			case "14":
				errcode = "0214";
				description = ResManager.loadKDString("处理失败，请到“增值税发票综合服务平台”勾选抵扣", "LqDeductService_53",
						"imc-rim-common");
				break;
			default:
				errcode = "0299";
				description = ResManager.loadKDString("其他异常", "LqDeductService_13", "imc-rim-common");
				break;
			}

			// Unlike the cancel path, a configured lq_statistics_query mapping here only replaces
			// errcode and description and keeps the rebuilt data.
			ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_statistics_query", code);
			if (errorCode != null) {
				errcode = errorCode.getCode();
				description = errorCode.getMessage();
			}

			// 抵扣统计信息
			JSONArray tjxx = new JSONArray();
			// 获取抵扣统计信息
			JSONArray tjjg = data.getJSONArray("tjjg");
			if (!CollectionUtils.isEmpty(tjjg)) {
				for (int i = 0; i < tjjg.size(); i++) {
					JSONObject tjInfo = tjjg.getJSONObject(i);
					String fplx = tjInfo.getString("fplx");
					String invoiceType = convertInvoiceType(fplx);
					if (invoiceType != null) {
						JSONObject statistJson = StatisticService.getStatistJson(invoiceType);
						// 可抵扣份数
						statistJson.put("deductibleNum", tjInfo.getIntValue("hjfs"));
						// 可抵扣金额
						statistJson.put("deductibleAmount", tjInfo.getBigDecimal("hjyxdkse"));
						tjxx.add(statistJson);
					}
				}
			}
			// 如果统计信息没有，AWS后台查询
			if (CollectionUtils.isEmpty(tjxx) && "01".equals(code)) {
				tjxx = DeductStatisticsService.createStatistics(taxPeriod, taxNo);
			}
			standardData.put("tjxx", tjxx);
			// The same array object is stored under both tjxx and tjInfoArr, so the two keys refer
			// to one list.
			standardData.put("tjInfoArr", tjxx);
			standardData.put("createTjbbStatus", createTjbbStatus);
			standardData.put("isFinish", isFinish);
			standardData.put("allowChangeSsqBySeason", allowChangeSsqBySeason);
			standardData.put("isAllowQxTj", isAllowQxTj);
			standardData.put("isAllowQrtj", isAllowQrtj);
			standardData.put("isAllowGxInvoice", isAllowGxInvoice);
			standardData.put("updateTime", updateTime);
			// Building the message also starts the async status update for abnormal invoices, so
			// this line has side effects beyond the message text.
			standardData.put("message", getMsgFromStatisticQuery(data));
			queryResult.put("errcode", errcode);
			queryResult.put("description", description);
			queryResult.put("data", standardData);
		}
		// 处理中或超时，返回未完成
		else if (CommonUtils.isMatchErrcodes(queryResult, ErrorType.STATUS_HANDLING.getCode(),
						ErrorType.STATUS_TIMEOUT.getCode(), ErrorType.LQ_SERVICE_ERROR_6099.getCode())) {
			JSONObject data = new JSONObject();
			data.put("isFinish", false);
			queryResult = ResultContant.createSuccessJSONObject(data);
		}
		return queryResult;
	}

	/**
	 * 汇总统计结果中的异常发票和海关缴款书提示，并异步更新异常发票状态
	 */
	private String getMsgFromStatisticQuery(JSONObject data) {
		// A null data gives null, while data without either abnormality list gives an empty
		// string.
		if (data == null) {
			return null;
		}
		StringBuilder message = new StringBuilder();
		// 发票异常信息
		JSONArray fpycxx = data.getJSONArray("fpycxx");
		if (!CollectionUtils.isEmpty(fpycxx)) {
			JSONArray updateInvoices = new JSONArray();
			for (int i = 0; i < fpycxx.size(); i++) {
				JSONObject invoice = fpycxx.getJSONObject(i);
				String msg = String.format(
						ResManager.loadKDString("发票“%1$s”状态异常，请撤销勾选。", "LqDeductService_31",
								"imc-rim-common"),
						CommonUtils.getInvoiceCodeNoGroup(invoice.getString("fpdm"), invoice.getString("fphm")));
				message.append(msg).append(ViewUtil.LINE_SEPARATOR);

				JSONObject newJson = new JSONObject();
				newJson.put("invoiceType", InputInvoiceTypeEnum.getAwsTypeByLqType(invoice.getString("fplx")));
				newJson.put("invoiceCode", invoice.getString("fpdm"));
				newJson.put("invoiceNo", invoice.getString("fphm"));
				newJson.put("invoiceDate", invoice.getString("kprq"));
				newJson.put("invoiceStatus",
						LqConvertUtil.getInvoiceStatus(invoice.getString("fpzt"), invoice.getString("sdzt")));
				newJson.put("invoiceRiskLevel", LqConvertUtil.getRiskLevel(invoice.getString("sfycpz")));
				updateInvoices.add(newJson);
			}
			// The update runs on a pool thread that keeps the current request context, so the
			// message is returned without waiting for statuses to be written; updateInvoices is
			// not touched here after it is handed over.
			ThreadPools.executeOnceIncludeRequestContext("AsyncStatisticsUpdateinvoiceRun",
					() -> DeductStatisticsService.updateInvoiceStatus(updateInvoices, "", orgId));
		}
		// 海关缴款书异常信息
		JSONArray hgjksycxx = data.getJSONArray("hgjksycxx");
		if (!CollectionUtils.isEmpty(hgjksycxx)) {
			for (int i = 0; i < hgjksycxx.size(); i++) {
				JSONObject hgjks = hgjksycxx.getJSONObject(i);
				String msg = String.format(ResManager.loadKDString("海关缴款书“%1$s”状态异常，请撤销勾选。",
						"LqDeductService_32", "imc-rim-common"), hgjks.getString("jkshm"));
				message.append(msg).append(ViewUtil.LINE_SEPARATOR);
			}
		}
		// Each line ends with ViewUtil.LINE_SEPARATOR, so a non-empty message also ends with a
		// separator.
		return message.toString();
	}

	/**
	 * 转换发票类型
	 * 
	 * @param lqType
	 * @return
	 */
	private String convertInvoiceType(String lqType) {
		// Only channel types 0, 3, 5 and 6 map to platform types. Null, empty or any other value
		// gives null, which the statistics loop uses to skip the row.
		String type = null;
		if (StringUtils.isNotEmpty(lqType)) {
			switch (lqType) {
			case "0":
				type = InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType();
				break;
			case "3":
				type = InputInvoiceTypeEnum.TOLL_ELECTRON.getAwsType();
				break;
			case "5":
				type = InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
				break;
			case "6":
				type = InputInvoiceTypeEnum.HGJKS.getAwsType();
				break;
			default:
				break;
			}
		}
		return type;
	}

	/**
	 * Applies to confirm the period's statistics, or to undo a confirmation when sqbz 2 is passed,
	 * as cancelStatisticTable does. A missing or empty sqbz defaults to 1. The pclsh batch number
	 * is attached so that queryConfirmStatisticTable can poll it.
	 */
	@Override
	public JSONObject confirmStatisticTable(JSONObject paramJson) {
		if (ObjectUtils.isEmpty(paramJson)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String sqbz = Optional.ofNullable(paramJson.getString("sqbz")).filter(StringUtils::isNotEmpty).orElse("1");
		JSONObject result = sendConfirmStatisticTable(taxNo, sqbz);
		if (result == null) {
			return ResultContant.createJSONObject("0202",
					ResManager.loadKDString("确认统计表失败", "LqDeductService_16", "imc-rim-common"));
		}
		LOGGER.info("确认统计表结果:{}-{}", taxNo, result);

		String batchNo = "";
		String asyncFlag = paramJson.getString("asyncFlag");
		if (ResultContant.isSuccess(result)) {
			JSONObject data = result.getJSONObject("data");
			if (ObjectUtils.isEmpty(data)) {
				return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
						ResManager.loadKDString("确认统计表返回数据data为空。", "LqDeductService_17", "imc-rim-common"));
			}
			batchNo = data.getString("pclsh");
		}
		return DeductionUtils.setBatchNo2Result(result, asyncFlag, batchNo);
	}

	/**
	 * 申请确认或撤销确认抵扣统计
	 */
	private JSONObject sendConfirmStatisticTable(String taxNo, String sqbz) {
		JSONObject param = new JSONObject();
		param.put("nsrsbh", taxNo);
		// 申请标志，默认1；撤销已确认的统计时为2
		param.put("sqbz", Optional.ofNullable(sqbz).orElse("1"));
		param.put("api_type", "SQQRDKTJ");
		JSONObject result = allEPostAppJson(param);
		LOGGER.info("乐企-申请确认抵扣统计：{}", result);
		return result;
	}

	/**
	 * 发票抵扣勾选(认证)统计表确认状态查询
	 */
	@Override
	public JSONObject queryConfirmStatisticTable(JSONObject param) {
		// The batch number is required because CXQRTJCLJG reports on one earlier confirm request.
		if (StringUtils.isEmpty(param.getString("batchNo"))) {
			return ResultContant.createJSONObject("0202",
					ResManager.loadKDString("批次流水号不能为空。", "LqDeductService_18", "imc-rim-common"));
		}
		JSONObject paramJson = new JSONObject();
		paramJson.put("nsrsbh", param.getString("taxNo"));
		paramJson.put("pclsh", param.getString("batchNo"));
		paramJson.put("api_type", "CXQRTJCLJG");
		JSONObject queryResult = allEPostAppJson(paramJson);
		LOGGER.info("乐企-查询确认抵扣统计处理结果：{}-{}", param.getString("taxNo"), queryResult);
		// 成功
		if (ResultContant.isSuccess(queryResult)) {
			JSONObject data = queryResult.getJSONObject("data");
			if (ObjectUtils.isEmpty(data)) {
				return ResultContant.createJSONObject("0202",
						ResManager.loadKDString("返回数据不能为空。", "LqDeductService_25", "imc-rim-common"));
			}
			String jgzt = data.getString("jgzt");
			// 01确认成功
			if (StringUtils.isEmpty(jgzt)) {
				return ResultContant
						.createJSONObject("0202", ResManager.loadKDString("返回统计状态为空。", "LqDeductService_19", "imc-rim-common"));
			}
			// Only jgzt 01 is a finished confirmation. It keeps the channel reply with isFinish
			// set and returns before the custom error lookup below.
			if ("01".equals(jgzt)) {
				data.put("isFinish", true);
				return queryResult;
			}
			// 确认失败的状态转换成对应提示
			switch (jgzt) {
			// 07确认失败,未申请统计。
			case "07":
				queryResult = ResultContant.createJSONObject("0202",
						ResManager.loadKDString("确认失败,未申请统计。", "LqDeductService_20", "imc-rim-common"));
				break;
			// 08确认失败，不能重复确认。
			case "08":
				queryResult = ResultContant.createJSONObject("0202",
						ResManager.loadKDString("确认失败,不能重复确认。", "LqDeductService_21", "imc-rim-common"));
				break;
			case "04":
				queryResult = ResultContant.createJSONObject("0202",
						ResManager.loadKDString("税号不存在", "LqDeductService_9", "imc-rim-common"));
				break;
			// 当前月与所属期相等，不能确认。
			case "09":
				queryResult = ResultContant.createJSONObject("0202",
						ResManager.loadKDString("不符合确认条件：当前月与属期相等。", "LqDeductService_22", "imc-rim-common"));
				break;
			// 10已确认统计不能撤销
			case "10":
				queryResult = ResultContant.createJSONObject("0202",
						ResManager.loadKDString("已确认统计不能撤销。", "LqDeductService_23", "imc-rim-common"));
				break;
			// 11处理失败，存在异常数据。
			case "11":
				// 汇总异常数据提示
				data.put("message", getMsgFromStatisticQuery(data));
				queryResult = ResultContant.createJSONObject("0211",
						ResManager.loadKDString("处理失败，存在异常数据。", "LqDeductService_28", "imc-rim-common"), data);
				break;
			case "12":
				queryResult = ResultContant.createJSONObject("0212",
						ResManager.loadKDString("处理失败：无权限调用此接口。", "LqDeductService_29", "imc-rim-common"));
				break;
			case "13":
				queryResult = ResultContant.createJSONObject("0213",
						ResManager.loadKDString("处理失败，汇总纳税人机构清单变化需重新确认。", "LqDeductService_30", "imc-rim-common"));
				break;
			// 14处理失败，需到综合服务平台勾选抵扣
			case "14":
				queryResult = ResultContant.createJSONObject("0214",
						ResManager.loadKDString("处理失败，请到“增值税发票综合服务平台”勾选抵扣", "LqDeductService_53",
								"imc-rim-common"));
				break;
			case "99":
				queryResult = ResultContant.createJSONObject("0202",
						ResManager.loadKDString("其他异常", "LqDeductService_13", "imc-rim-common"));
				break;
			default:
				queryResult = ResultContant.createJSONObject("0202",
						ResManager.loadKDString("确认失败", "LqDeductService_24", "imc-rim-common"));
				break;
			}

			// A mapping configured under lq_statistics_confirm_query for jgzt overrides the
			// built-in result, which for code 11 also drops the data.
			ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_statistics_confirm_query", jgzt);
			if (errorCode != null) {
				queryResult = ResultContant.createJSONObject(errorCode.getCode(), errorCode.getMessage());
			}

		}
		// 处理中或超时，返回未完成
		else if (CommonUtils.isMatchErrcodes(queryResult, ErrorType.STATUS_HANDLING.getCode(),
						ErrorType.STATUS_TIMEOUT.getCode(), ErrorType.LQ_SERVICE_ERROR_6099.getCode())) {
			JSONObject data = new JSONObject();
			data.put("isFinish", false);
			queryResult = ResultContant.createSuccessJSONObject(data);
		}
		return queryResult;
	}

	/**
	 * Submits a batch of invoices, customs payment notes or withholding certificates for deduction
	 * selection, its undo, or refund selection. The request body and its detail key depend on
	 * billType, and the per-item upload failures in the reply are gathered into data.fail. For
	 * refund selection, the caller's invoices list is narrowed to the items that were accepted.
	 */
	@Override
	public JSONObject gxInvoices(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONArray invoices = bodyJson.getJSONArray("invoices");
		if (CollectionUtils.isEmpty(invoices)) {
			return ResultContant.createJSONObject("0202",
					ResManager.loadKDString("参数错误", "LqDeductService_27", "imc-rim-common"));
		}
		// 暂不支持退税撤销
		String deductibleMode = bodyJson.getString("deductibleMode");
		// deductibleMode -2 is rejected before the switch below, so it never reaches the default
		// branch.
		if ("-2".equals(deductibleMode)) {
			return ResultContant.createJSONObject("0202", ResManager
					.loadKDString("暂不支持乐企通道退税撤销操作。", "DeductOperateService_75", "imc-rim-formplugin"));
		}
		// 是否退税勾选
		boolean drawBackApplyFlag = false;
		String gxlxDm = "";
		// Maps the platform mode to gxlxDm: 1 to 01, -1 to 02, 4 to 03 and -4 to 04. Mode 2 is
		// refund selection and sends no gxlxDm; any other mode leaves gxlxDm empty.
		switch (deductibleMode) {
		// 申报抵扣
		case "1":
			gxlxDm = "01";
			break;
		// 已抵扣撤销申报抵扣模式
		case "-1":
			gxlxDm = "02";
			break;
		// 退税抵扣
		case "4":
			gxlxDm = "03";
			break;
		// 已退税撤销退税抵扣模式
		case "-4":
			gxlxDm = "04";
			break;
		case "2":
			drawBackApplyFlag = true;
			break;
		default:
			break;
		}

		// 勾选之前查询税款所属期,判断期间是否被统计
		if (!drawBackApplyFlag) {
			JSONObject taxPeriodRtn = queryTaxperiod(taxNo);
			if (!ResultContant.isSuccess(taxPeriodRtn)) {
				// taxNo was already checked, so a null here comes from the channel call and gets
				// its own message.
				if (taxPeriodRtn != null) {
					return taxPeriodRtn;
				}
				return ResultContant.createJSONObject("0202",
						ResManager.loadKDString("获取当前税期失败", "LqDeductService_26", "imc-rim-common"));
			}
			JSONObject periodData = taxPeriodRtn.getJSONObject("data");
			if (!ObjectUtils.isEmpty(periodData)) {
				bodyJson.put("taxPeriod", periodData.getString("skssq"));
				// 是否处于统计锁定期间(1已申请统计 2已确认统计)
				String zt = periodData.getString("zt");
				if ("1".equals(zt) || "2".equals(zt)) {
					return ResultContant.createJSONObject("0202", ResManager
							.loadKDString("当期已锁定勾选，请撤销统计表之后再操作。", "LqDeductService_41", "imc-rim-common"));
				}
			}
		}

		JSONObject param = new JSONObject();
		param.put("nsrsbh", taxNo);
		// 退税勾选不传勾选类型
		if (!drawBackApplyFlag) {
			param.put("gxlxDm", gxlxDm);
		}
		// billType 1 builds customs notes. billType 2 builds withholding certificates, with
		// kjywrsbh set to the same tax number. Anything else builds invoices. Each builder also
		// sets api_type.
		String billType = bodyJson.getString("billType");
		// 1 海关缴款书 2 代扣代缴完税凭证 其他 发票
		if ("1".equals(billType)) {
			gxCustomParam(param, invoices, deductibleMode);
		} else if ("2".equals(billType)) {
			if (drawBackApplyFlag) {
				return ResultContant.createJSONObject("0202",
						ResManager.loadKDString("乐企通道暂不支持代扣代缴发票的退税操作。", "LqDeductService_51", "imc-rim-common"));
			}
			param.put("kjywrsbh", taxNo);
			gxWithholdingParam(param, invoices, deductibleMode);
		} else {
			gxNormalParam(param, invoices, deductibleMode);
		}
		// 乐企勾选
		JSONObject result = allEPostAppJson(param);
		LOGGER.info("乐企-批量上传抵扣(发票或海关缴款书)：{}-{}", taxNo, result);
		// A null reply is replaced by a FAIL result so the code below has an object to read,
		// although its data may still be null.
		if (result == null) {
			result = ResultContant.createJSONObject(ErrorType.FAIL);
		}
		JSONObject data = result.getJSONObject("data");
		if (ResultContant.isSuccess(result)) {
			// The batch number is copied to batchNo for gxInvoicesQuery.
			data.put("batchNo", data.getString("pclsh"));
		}
		// 明细数据处理
		if (data != null) {
			// The detail key must match the one the builder sent: refund customs notes come back
			// under jksmx, other customs notes under hgjksmx, certificates under dkdjmx and
			// invoices under fpmx.
			if ("1".equals(billType)) {
				handleCommitFialData(data, drawBackApplyFlag ? "jksmx" : "hgjksmx");
			} else if ("2".equals(billType)) {
				handleCommitFialData(data, "dkdjmx");
			} else {
				handleCommitFialData(data);
			}

			// 退税勾选时只保留提交成功的发票
			if (drawBackApplyFlag) {
				JSONArray fail = new JSONArray();
				if (data != null) {
					fail = data.getJSONArray("fail");
				}
				if (!CollectionUtils.isEmpty(fail)) {
					JSONArray checkedInvoiceArray = new JSONArray();
					for (int j = 0; j < invoices.size(); j++) {
						JSONObject invoice = invoices.getJSONObject(j);
						boolean isFail = false;
						for (int i = 0; i < fail.size(); i++) {
							JSONObject failJson = fail.getJSONObject(i);
							if (CommonUtils.compareInvoiceCodeNo(failJson, invoice, billType)) {
								isFail = true;
								break;
							}
						}
						if (!isFail) {
							checkedInvoiceArray.add(invoice);
						}
					}
					bodyJson.put("invoices", checkedInvoiceArray);
				}
			}
		}
		return result;
	}

	/**
	 * 代扣代缴发票
	 *
	 */
	private void gxWithholdingParam(JSONObject param, JSONArray invoices, String deductibleMode) {
		// Only the right side of the deduction purpose is used. Purpose 2 adds the non-deductible
		// type, and type 5 also adds the fixed reason text.
		param.put("api_type", "PLSCZZSDKDJWSPZDKGX");
		Pair<String, String> deductionPurpose = DeductionConstant.getDeductionPurpose(deductibleMode);
		JSONArray dkdjmx = new JSONArray();
		for (int i = 0; i < invoices.size(); i++) {
			JSONObject invoice = invoices.getJSONObject(i);
			JSONObject dkdjpz = new JSONObject();
			dkdjpz.put("dkdjwspzh", invoice.getString("invoiceNo"));
			dkdjpz.put("bkjnsrsbh", invoice.getString("salerTaxNo"));
			// invoiceDate must be readable as a date; it is sent in yyyyMMdd form.
			dkdjpz.put("tfrq", DateUtils.format(invoice.getDate("invoiceDate"), "yyyyMMdd"));
			if ("2".equals(deductionPurpose.getRight())) {
				String notDeductibleType = invoice.getString("notDeductibleType");
				dkdjpz.put("bdklx", notDeductibleType);
				if ("5".equals(notDeductibleType)) {
					dkdjpz.put("bdkyy", "其他");
				}
			}
			dkdjmx.add(dkdjpz);
		}
		param.put("dkdjmx", dkdjmx);
	}

	/**
	 * 参数设置
	 *
	 * @param param
	 * @param invoices
	 * @param deductibleMode
	 */
	private void gxNormalParam(JSONObject param, JSONArray invoices, String deductibleMode) {
		// 发票明细
		JSONArray fpmx = new JSONArray();
		Pair<String, String> deductionPurpose = DeductionConstant.getDeductionPurpose(deductibleMode);
		// The purpose is passed on to convertInvoice, so purpose 2 adds the non-deductible fields
		// to each item.
		String yt = deductionPurpose.getRight();
		for (int i = 0; i < invoices.size(); i++) {
			JSONObject invoice = invoices.getJSONObject(i);
			JSONObject info = new JSONObject();
			convertInvoice(invoice, info, yt);
			fpmx.add(info);
		}
		param.put("fpmx", fpmx);
		String apiType = "PLFPDKGX";
		// 退税勾选
		if ("3".equals(yt)) {
			apiType = "PLFPTSGXQR";
		}
		param.put("api_type", apiType);
	}

	/**
	 * Overload without a purpose, used by agricInvoiceHandle, so no non-deductible fields are
	 * added.
	 */
	private void convertInvoice(JSONObject sourceJson, JSONObject tagJson) {
		convertInvoice(sourceJson, tagJson, "");
	}

	private void convertInvoice11(JSONObject sourceJson, JSONObject tagJson, String deductionPurpose) {
	}

	/**
	 * Copies the serial number, date, code and number into channel keys and converts the platform
	 * invoice type to the channel one. A null source or target leaves the target untouched.
	 */
	private void convertInvoice(JSONObject sourceJson, JSONObject tagJson, String deductionPurpose) {
		if (sourceJson == null || tagJson == null) {
			return;
		}
		tagJson.put("serialNo", sourceJson.getString("serialNo"));
		tagJson.put("kprq", DateUtils.format(sourceJson.getDate("invoiceDate"), "yyyyMMdd"));
		tagJson.put("fpdm", sourceJson.getString("invoiceCode"));
		tagJson.put("fphm", sourceJson.getString("invoiceNo"));
		// 发票类型
		String awsInvoiceType = sourceJson.getString("invoiceType");
		String fplx = InputInvoiceTypeEnum.getLqInvoiceType(awsInvoiceType);
		String etaxInvoiceNo = sourceJson.getString("etaxInvoiceNo");
		// 有数电票号时按数电票类型提交，发票号码取数电票号
		if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
			if ("03".equals(fplx)) {
				fplx = "87";
				tagJson.remove("fpdm");
				tagJson.put("fphm", etaxInvoiceNo);
			} else if ("01".equals(fplx)) {
				fplx = "85";
				tagJson.remove("fpdm");
				tagJson.put("fphm", etaxInvoiceNo);
			} else if ("04".equals(fplx)) {
				fplx = "86";
				tagJson.remove("fpdm");
				tagJson.put("fphm", etaxInvoiceNo);
			} else if ("15".equals(fplx)) {
				fplx = "88";
				tagJson.remove("fpdm");
				tagJson.put("fphm", etaxInvoiceNo);
			}
		}
		tagJson.put("fplx", fplx);
		// Purpose 2 marks the item as non-deductible, and type 5 also needs the fixed reason text.
		if ("2".equals(deductionPurpose)) {
			String notDeductibleType = sourceJson.getString("notDeductibleType");
			tagJson.put("bdklx", notDeductibleType);
			if ("5".equals(notDeductibleType)) {
				tagJson.put("bdkyy", "其他");
			}
		}
	}

	/**
	 * Builds customs note details keyed by jkshm and tfrq. For purpose 3 the list moves from
	 * hgjksmx to jksmx and the refund operation is used, which is why gxInvoices reads the results
	 * back under jksmx in that case.
	 */
	private void gxCustomParam(JSONObject param, JSONArray invoices, String deductibleMode) {
		// 发票明细
		JSONArray fpmx = new JSONArray();
		Pair<String, String> deductionPurpose = DeductionConstant.getDeductionPurpose(deductibleMode);
		String yt = deductionPurpose.getRight();
		for (int i = 0; i < invoices.size(); i++) {
			JSONObject invoice = invoices.getJSONObject(i);
			JSONObject info = new JSONObject();
			info.put("jkshm", invoice.getString("invoiceNo"));
			info.put("tfrq", DateUtils.format(invoice.getDate("invoiceDate"), "yyyyMMdd"));
			if ("2".equals(yt)) {
				String notDeductibleType = invoice.getString("notDeductibleType");
				info.put("bdklx", notDeductibleType);
				if ("5".equals(notDeductibleType)) {
					info.put("bdkyy", "其他");
				}
			}
			fpmx.add(info);
		}
		String apiType = "PLHGJKSDKGX";
		param.put("hgjksmx", fpmx);
		// 退税勾选
		if ("3".equals(yt)) {
			param.remove("hgjksmx");
			param.put("jksmx", fpmx);
			apiType = "PLHGJKSTSGXQR";
		}
		param.put("api_type", apiType);
	}

	/**
	 * 发票抵扣勾选(认证)处理结果查询
	 * 
	 * @param bodyJson
	 * @return
	 */
	@Override
	public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String batchNo = bodyJson.getString("batchNo");
		String billType = bodyJson.getString("billType");
		// deductibleMode为2时查询退税勾选结果
		String deductibleMode = bodyJson.getString("deductibleMode");
		// Mode 2 selects the refund-result operations; withholding certificates have no refund
		// query and get an error instead.
		boolean drawBackQueryFlag = "2".equals(deductibleMode);
		JSONObject param = new JSONObject();
		param.put("nsrsbh", taxNo);
		param.put("pclsh", batchNo);
		// 1 海关缴款书 2 代扣代缴完税凭证 其他 发票
		String apiType = "CXFPDKGXCLJG";
		if ("1".equals(billType)) {
			apiType = "CXHGJKSDKGXCLJG";
			if (drawBackQueryFlag) {
				apiType = "CXHGJKSTSGXQRCLJG";
			}
		} else if ("2".equals(billType)) {
			if (drawBackQueryFlag) {
				return ResultContant.createJSONObject("0202",
						ResManager.loadKDString("乐企通道暂不支持代扣代缴发票的退税操作。", "LqDeductService_51", "imc-rim-common"));
			}
			param.put("kjywrsbh", taxNo);
			apiType = "CXZZSDKDJWSPZDKGXCLJG";
		} else {
			if (drawBackQueryFlag) {
				apiType = "CXFPTSGXQRCLJG";
			}
		}
		param.put("api_type", apiType);
		LOGGER.info("乐企-查询抵扣勾选处理结果(发票,海关缴款书,代扣代缴)参数：{}-{}", taxNo, param);
		JSONObject result = allEPostAppJson(param);
		LOGGER.info("乐企-查询抵扣勾选处理结果(发票,海关缴款书,代扣代缴)：{}-{}", taxNo, result);
		if (ResultContant.isSuccess(result)) {
			JSONObject data = result.getJSONObject("data");
			JSONArray success = new JSONArray();
			JSONArray fail = new JSONArray();
			JSONArray handling = new JSONArray();
			JSONArray invoicesData = null;
			if ("1".equals(billType)) {
				// Customs note results are read from hgjksmx or, if that is absent, jksmx, so both
				// deduction and refund replies are handled.
				invoicesData = CommonUtils.getJsonValue(data, JSONArray.class, new String[] { "hgjksmx", "jksmx" });
			} else if ("2".equals(billType)) {
				invoicesData = data.getJSONArray("dkdjmx");
			} else {
				invoicesData = data.getJSONArray("fpmx");
			}
			// A success reply without the expected detail list is reported as 2002.
			if (invoicesData == null) {
				return ResultContant.createJSONObject("2002",
						ResManager.loadKDString("未获取到发票明细数据。", "LqDeductService_34", "imc-rim-common"));
			}
			for (int i = 0; i < invoicesData.size(); i++) {
				JSONObject invoice = invoicesData.getJSONObject(i);
				JSONObject invoiceParam = new JSONObject();
				// Each returned item is mapped to the platform shape. Customs notes have an empty
				// code, certificates use bkjnsrsbh as the code, and invoices use fpdm and fphm.
				// tfrq is preferred over kprq for the date.
				if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
					invoiceParam.put("invoiceCode", "");
					invoiceParam.put("invoiceNo", invoice.get("jkshm"));
				} else if (StringUtils.isNotBlank(invoice.getString("dkdjwspzh"))) {
					invoiceParam.put("invoiceCode", invoice.getString("bkjnsrsbh"));
					invoiceParam.put("invoiceNo", invoice.get("dkdjwspzh"));
				} else {
					invoiceParam.put("invoiceCode", invoice.get("fpdm"));
					invoiceParam.put("invoiceNo", invoice.get("fphm"));
				}
				if (StringUtils.isNotEmpty(invoice.getString("tfrq"))) {
					invoiceParam.put("invoiceDate", invoice.get("tfrq"));
				} else {
					invoiceParam.put("invoiceDate", invoice.get("kprq"));
				}
				// The item's period and selection time are passed through unchanged as taxPeriod
				// and selectDate.
				invoiceParam.put("taxPeriod", invoice.get("skssq"));
				invoiceParam.put("selectDate", invoice.get("gxsj"));
				String selectResult = "";
				String cljg = invoice.getString("cljg");
				// cljg becomes selectResult: a configured lq_select_query mapping wins first. Then
				// 01 maps to 1 and 02 to 2; 03 or 12 map to 3 with a status or risk message; 04
				// maps to 5, 05 to 20, 06 to 19 and 07 to 10. Finally 31, 32, 99 and anything else
				// map to 34.
				ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_select_query", cljg);
				if (errorCode != null) {
					selectResult = errorCode.getCode();
					invoiceParam.put("description", errorCode.getMessage());
				} else if ("01".equals(cljg)) {
					selectResult = "1";
				} else if ("02".equals(cljg)) {
					selectResult = "2";
				} else if ("03".equals(cljg) || "12".equals(cljg)) {
					selectResult = "3";
					invoiceParam.put("description", getGxErrorMsg(invoice));
				} else if ("04".equals(cljg)) {
					selectResult = "5";
				} else if ("05".equals(cljg)) {
					selectResult = "20";
				} else if ("06".equals(cljg)) {
					// 已勾选
					selectResult = "19";
					invoiceParam.put("description",
							ResManager.loadKDString("该发票已勾选。", "LqDeductService_54", "imc-rim-common"));
				} else if ("07".equals(cljg)) {
					selectResult = "10";
				} else if ("31".equals(cljg)) {
					selectResult = "34";
					invoiceParam.put("description", ResManager.loadKDString("待处理农产品发票未确认。",
							"LqDeductService_33", "imc-rim-common"));
				} else if ("32".equals(cljg)) {
					selectResult = "34";
					invoiceParam.put("description", ResManager.loadKDString("不得抵扣及退税发票",
							"LqDeductService_50", "imc-rim-common"));
				} else if ("99".equals(cljg)) {
					selectResult = "34";
					invoiceParam.put("description", ResManager.loadKDString("乐企系统返回异常，请联系税局人员处理。",
							"LqDeductService_52", "imc-rim-common"));
				} else {
					selectResult = "34";
				}
				invoiceParam.put("selectResult", selectResult);
				// 1已勾选
				if ("1".equals(selectResult)) {
					success.add(invoiceParam);
				} else {
					fail.add(invoiceParam);
				}
				// data is cleared and refilled on every pass, while the loop keeps reading
				// invoicesData, which was taken out before the first clear. An empty detail list
				// leaves data exactly as the channel sent it.
				data.clear();
				data.put("success", success);
				data.put("fail", fail);
				data.put("handling", handling);
			}
		}
		LOGGER.info("LQ-gxInvoicesQuery result :{}-{}", taxNo, result);
		return result;
	}

	/**
	 * Builds the failure text for cljg 03 or 12. An invoice status other than 0 is shown by its
	 * rim_invoice combo name; otherwise a risk level other than normal is returned as it is. With
	 * neither, the result is null and no description is set.
	 */
	private String getGxErrorMsg(JSONObject invoice) {
		if (ObjectUtils.isEmpty(invoice)) {
			return null;
		}
		String fpzt = LqConvertUtil.getInvoiceStatus(invoice.getString("fpzt"), invoice.getString("sdzt"));
		if (StringUtils.isNotEmpty(fpzt) && !"0".equals(fpzt)) {
			return String.format(
					ResManager.loadKDString("发票状态异常[%1$s]", "LqDeductService_36", "imc-rim-common"),
					MetadataUtil.getComboItemName("rim_invoice", "invoice_status", fpzt));
		}
		String sfycpz = LqConvertUtil.getRiskLevel(invoice.getString("sfycpz"));
		if (StringUtils.isNotEmpty(sfycpz) && !"正常".equals(sfycpz)) {
			return sfycpz;
		}
		return null;
	}

	/**
	 * 历史抵扣统计查询
	 * 
	 * @param taxNo
	 * @param taxPeriod yyyyMM 格式
	 * @return
	 */
	@Override
	public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
		// Reads stored statistics for a yyyyMM period from DeductStatisticsService without calling
		// the channel.
		return DeductStatisticsService.queryTaxPeriodInvoices(taxNo, taxPeriod);
	}

	@Override
	public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
		return null;
	}

	@Override
	public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
		return null;
	}

	@Override
	public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
		return null;
	}

	/**
	 * 申请取得全量发票
	 * 
	 * @param paramJson
	 * @return
	 */
	@Override
	public JSONObject applyFullInvoice(JSONObject paramJson) {
		return super.applyFullInvoice(paramJson);
	}

	/**
	 * 下载取得全量发票
	 * 
	 * @param paramJson
	 * @return
	 */
	@Override
	public JSONObject downFullInvoice(JSONObject paramJson) {
		return super.downFullInvoice(paramJson);
	}

	/**
	 * 查询当期已抵扣勾选处理成功的发票、海关缴款书和代扣代缴完税凭证
	 */
	public JSONObject quereyCurrDeductInvoices(String taxNo) {
		JSONArray data = new JSONArray();
		// Queries three kinds in turn: 0L as the default VAT type, then customs notes, then
		// withholding certificates. It concatenates each reply that carries an array. A kind that
		// fails is skipped, so the combined result is reported as success either way.
		JSONObject resultVat = quereyCurrDeductInvoices(taxNo, 0L);
		if (ResultContant.isSuccess(resultVat) && resultVat.get("data") instanceof JSONArray) {
			data.addAll(resultVat.getJSONArray("data"));
		}
		JSONObject resultHgjks = quereyCurrDeductInvoices(taxNo, InputInvoiceTypeEnum.HGJKS.getCode());
		if (ResultContant.isSuccess(resultHgjks) && resultHgjks.get("data") instanceof JSONArray) {
			data.addAll(resultHgjks.getJSONArray("data"));
		}
		JSONObject resultDjdj = quereyCurrDeductInvoices(taxNo, InputInvoiceTypeEnum.WITHHOLDING.getCode());
		if (ResultContant.isSuccess(resultDjdj) && resultDjdj.get("data") instanceof JSONArray) {
			data.addAll(resultDjdj.getJSONArray("data"));
		}
		return ResultContant.createSuccessJSONObject(data);
	}

	/**
	 * 按类型分页查询当期已抵扣勾选处理成功的票据
	 */
	public JSONObject quereyCurrDeductInvoices(String taxNo, Long invoiceType) {
		JSONObject param = new JSONObject();
		param.put("nsrsbh", taxNo);
		// Starts at page 1; downSurplusInvoice changes cxym on this same param for the later
		// pages.
		param.put("cxym", 1);
		// 默认为增值税
		param.put("api_type", "HQDQSKSSQFPDKGXCLJG");
		// Any invoiceType other than the customs or withholding codes, such as 0L, keeps the VAT
		// operation.
		if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
			param.put("api_type", "HQDQSKSSQHGJKSDKGXCLJG");
		} else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
			param.put("kjywrsbh", taxNo);
			param.put("api_type", "HQDQSKSSQDKDJWSPZDKGXCLJG");
		}
		JSONObject result = allEPostAppJson(param);
		// 6904 is turned into success with an empty array, so the combined query treats it as
		// having no items.
		if (result != null && "6904".equals(result.getString("errcode"))) {
			// 6904按成功处理，返回空数组
			result.put("errcode", ErrorType.SUCCESS.getCode());
			result.put("data", new JSONArray());
			return result;
		}
		if (result != null && ResultContant.isSuccess(result)) {
			JSONArray items = new JSONArray();
			JSONObject data = result.getJSONObject("data");
			// zys is the page count. A count of 0 returns the reply untouched, keeping the
			// channel's data object rather than an array. With zys 3, page 1 comes from this reply
			// and pages 2 and 3 are fetched below.
			int pageNum = data.getIntValue("zys");
			if (pageNum == 0) {
				return result;
			}
			// 本页发票
			JSONArray fpmx = LqConvertUtil.getPeriodInvoices(invoiceType, data);
			if (!CollectionUtils.isEmpty(fpmx))
				items.addAll(fpmx);
			// 获取剩余发票
			if (pageNum >= 2) {
				downSurplusInvoice(param, pageNum, items, invoiceType);
			}
			// All pages are converted together into the platform format and replace data.
			result.put("data", LqConvertUtil.convertPeriodInvoice(items, invoiceType));
			return result;
		}
		return result;
	}

	/**
	 * 获取除本页剩余的全部发票
	 * 
	 * @param pageNum
	 * @return
	 */
	private JSONObject downSurplusInvoice(JSONObject param, int pageNum, JSONArray items, Long invoiceType) {
		JSONObject result = null;
		// Pages are fetched one after another; a page that fails adds nothing and the loop moves
		// on. Only the last page's reply is returned, and the caller does not use it.
		for (int currentPage = 2; currentPage <= pageNum; currentPage++) {
			param.put("cxym", currentPage);
			result = allEPostAppJson(param);
			if (ResultContant.isSuccess(result)) {
				JSONObject data = result.getJSONObject("data");
				JSONArray fpmx = LqConvertUtil.getPeriodInvoices(invoiceType, data);
				if (!CollectionUtils.isEmpty(fpmx))
					items.addAll(fpmx);
			}
		}
		return result;
	}

	/**
	 * 批量上传待处理农产品发票确认清单
	 */
	@Override
	public JSONObject agricInvoiceHandle(JSONObject param) {
		String taxNo = param.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONArray invoices = param.getJSONArray("invoices");
		if (CollectionUtils.isEmpty(invoices)) {
			return ResultContant.createJSONObject("0202",
					ResManager.loadKDString("参数错误", "LqDeductService_27", "imc-rim-common"));
		}
		JSONObject lqParam = new JSONObject();
		// Both gfsbh and nsrsbh carry the same tax number.
		lqParam.put("gfsbh", taxNo);
		lqParam.put("nsrsbh", taxNo);
		// 批量上传待处理农产品发票确认清单
		lqParam.put("api_type", "PLSCDCLNCPFPQRQD");
		String deductibleMode = param.getString("deductibleMode");
		// 农产品类型 1-抵扣，2-退税
		String ncplx = "1";
		// 退税类
		if ("16".equals(deductibleMode) || "17".equals(deductibleMode)) {
			ncplx = "2";
		}
		lqParam.put("ncplx", ncplx);
		lqParam.put("gxlxDm", deductibleMode);
		JSONArray fpmx = new JSONArray();
		for (int i = 0; i < invoices.size(); i++) {
			JSONObject invoice = invoices.getJSONObject(i);
			JSONObject lqInvoice = new JSONObject();
			// Uses the conversion without a purpose, so no non-deductible fields are added.
			convertInvoice(invoice, lqInvoice);
			// 15时传农产品部分金额
			if ("15".equals(deductibleMode)) {
				lqInvoice.put("ncpbfje", invoice.get("agricPartialAmount"));
			}
			fpmx.add(lqInvoice);
		}
		lqParam.put("fpmx", fpmx);
		JSONObject result = allEPostAppJson(lqParam);
		LOGGER.info("乐企-批量上传农产品处理返回结果：{}-{}", taxNo, result);
		// isSuccess is checked before the null fallback; on success data is read directly, and
		// pclsh is copied to batchNo.
		if (ResultContant.isSuccess(result)) {
			JSONObject data = result.getJSONObject("data");
			data.put("batchNo", data.getString("pclsh"));
		}
		if (result == null) {
			result = ResultContant.createJSONObject(ErrorType.FAIL);
		}
		// Failed uploads are collected from fpmx into data.fail; a null data is skipped.
		handleCommitFialData(result.getJSONObject("data"));
		return result;
	}

	/**
	 * 查询批量处理申请确认状态
	 */
	@Override
	public JSONObject agricInvoiceHandleQuery(JSONObject param) {
		String taxNo = param.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONObject lqParam = new JSONObject();
		lqParam.put("nsrsbh", param.getString("taxNo"));
		lqParam.put("pclsh", param.getString("batchNo"));
		lqParam.put("api_type", "CXPLSCDCLNCPFPQRQDCLJG");
		JSONObject result = allEPostAppJson(lqParam);
		LOGGER.info("乐企-查询批量上传农产品处理结果返回结果：{}-{}", taxNo, result);
		if (ResultContant.isSuccess(result)) {
			JSONObject data = result.getJSONObject("data");
			JSONArray success = new JSONArray();
			JSONArray fail = new JSONArray();
			JSONArray handling = new JSONArray();
			JSONArray invoicesData = data.getJSONArray("fpmx");
			if (invoicesData == null) {
				return ResultContant.createJSONObject("2002",
						ResManager.loadKDString("未获取到发票明细数据。", "LqDeductService_34", "imc-rim-common"));
			}
			for (int i = 0; i < invoicesData.size(); i++) {
				JSONObject invoice = invoicesData.getJSONObject(i);
				JSONObject invoiceParam = new JSONObject();
				if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
					invoiceParam.put("invoiceCode", "");
					invoiceParam.put("invoiceNo", invoice.get("jkshm"));
				} else if (StringUtils.isNotBlank(invoice.getString("dkdjwspzh"))) {
					invoiceParam.put("invoiceCode", invoice.getString("bkjnsrsbh"));
					invoiceParam.put("invoiceNo", invoice.get("dkdjwspzh"));
				} else {
					invoiceParam.put("invoiceCode", invoice.get("fpdm"));
					invoiceParam.put("invoiceNo", invoice.get("fphm"));
				}
				if (StringUtils.isNotEmpty(invoice.getString("tfrq"))) {
					invoiceParam.put("invoiceDate", invoice.get("tfrq"));
				} else {
					invoiceParam.put("invoiceDate", invoice.get("kprq"));
				}
				invoiceParam.put("effectiveTaxAmount", invoice.get("yxdkse"));
				invoiceParam.put("agricPartialAmount", invoice.get("ncpbfje"));
				invoiceParam.put("agricPartialTaxAmount", invoice.get("ncpbfse"));
				String qrsj = invoice.getString("qrsj");
				// The confirmation time is cut at the first dot, dropping everything after it.
				if (StringUtils.isNotEmpty(qrsj) && qrsj.indexOf('.') != -1) {
					qrsj = qrsj.substring(0, qrsj.indexOf('.'));
				}
				invoiceParam.put("selectDate", qrsj);
				String selectResult = "";
				// 处理结果 20确认成功 21非待处理农产品发票 22已勾选无法确认 23未录入农产品部分金额 99其他异常
				String cljg = invoice.getString("cljg");
				// A custom lq_agric_handle mapping is used only when it has a non-empty code.
				// Otherwise 20 maps to 1, 21 to 38, 22 to 39, 23 to 40 and 99 to 41, and anything
				// else maps to 34.
				ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_agric_handle", cljg);
				// 自定义错误码优先
				if (errorCode != null && StringUtils.isNotEmpty(errorCode.getCode())) {
					selectResult = errorCode.getCode();
					invoiceParam.put("description", errorCode.getMessage());
				} else if ("20".equals(cljg)) {
					// 确认成功
					selectResult = "1";
				} else if ("21".equals(cljg)) {
					selectResult = "38";
					invoiceParam.put("description", ResManager.loadKDString("非待处理农产品发票",
							"LqDeductService_37", "imc-rim-common"));
				} else if ("22".equals(cljg)) {
					selectResult = "39";
					invoiceParam.put("description", ResManager.loadKDString("已勾选无法进行待处理农产品确认。",
							"LqDeductService_38", "imc-rim-common"));
				} else if ("23".equals(cljg)) {
					// 未录入农产品部分金额
					selectResult = "40";
					invoiceParam.put("description", ResManager.loadKDString("未录入农产品部分金额。",
							"LqDeductService_39", "imc-rim-common"));
				} else if ("99".equals(cljg)) {
					selectResult = "41";
					invoiceParam.put("description", ResManager.loadKDString("乐企系统返回异常，请联系税局人员处理。",
							"LqDeductService_52", "imc-rim-common"));
				} else {
					selectResult = "34";
				}
				invoiceParam.put("selectResult", selectResult);
				// Only result 1 counts as success. data is cleared and refilled on each pass, just
				// as in gxInvoicesQuery.
				if ("1".equals(selectResult)) {
					success.add(invoiceParam);
				} else {
					fail.add(invoiceParam);
				}
				data.clear();
				data.put("success", success);
				data.put("fail", fail);
				data.put("handling", handling);
			}
		}
		return result;
	}

	/**
	 * 发票入账申请
	 * 
	 * @param paramJson 含税号及待入账发票
	 * @return
	 */
	@Override
	public JSONObject recordedCommit(JSONObject paramJson) {
		// When rim_recorded view_query_condition is 1, the input, the built request and the reply
		// are logged; otherwise this method logs nothing.
		String startQueryLog = ImcConfigUtil.getValue("rim_recorded", "view_query_condition");
		if (kd.bos.dataentity.utils.StringUtils.equals("1", startQueryLog)) {
			LOGGER.info("乐企-发票入账申请，初始参数:{}", paramJson);
		}
		// 校验参数
		if (null == paramJson) {
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
		}

		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}

		JSONArray invoices = paramJson.getJSONArray("invoices");
		if (kd.bos.dataentity.utils.StringUtils.isBlank(invoices)) {
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
		}
		// 构造请求参数
		JSONArray convertInvoices = new JSONArray(invoices.size());
		// Each invoice goes through createRecordedInvoiceParam, whose date parse requires
		// invoiceDate in yyyy-MM-dd HH:mm:ss form.
		for (int i = 0; i < invoices.size(); i++) {
			convertInvoices.add(createRecordedInvoiceParam(invoices.getJSONObject(i)));
		}
		JSONObject lqParam = new JSONObject();
		lqParam.put("gfsbh", taxNo);
		lqParam.put("nsrsbh", taxNo);
		lqParam.put("fpmx", convertInvoices);
		if (kd.bos.dataentity.utils.StringUtils.equals("1", startQueryLog)) {
			LOGGER.info("乐企-发票入账申请，申请参数:{}", lqParam);
		}
		// 发送乐企

		lqParam.put("api_type", "PLSCRZFP");
		JSONObject result = allEPostAppJson(lqParam);
		if (kd.bos.dataentity.utils.StringUtils.equals("1", startQueryLog)) {
			LOGGER.info("乐企-发票入账申请，返回结果：{}-{}", taxNo, result);
		}
		if (result == null) {
			result = ResultContant.createJSONObject(ErrorType.FAIL);
		}
		// On success, pclsh is copied to batchNo for queryRecordedCommitResult.
		if (ResultContant.isSuccess(result)) {
			JSONObject data = result.getJSONObject("data");
			data.put("batchNo", data.getString("pclsh"));
		}
		return result;
	}

	/**
	 * 发票入账结果查询
	 * 
	 * @param bodyJson
	 * @return
	 */
	@Override
	public JSONObject queryRecordedCommitResult(JSONObject bodyJson) {
		// 参数校验
		if (MapUtils.isEmpty(bodyJson)) {
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
		}

		String batchNo = bodyJson.getString("batchNo");
		if (kd.bos.dataentity.utils.StringUtils.isBlank(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		String billType = bodyJson.getString("billType");
		String taxNo = bodyJson.getString("taxNo");
		if (kd.bos.dataentity.utils.StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONObject requestParam = new JSONObject();
		requestParam.put("pclsh", batchNo);
		requestParam.put("nsrsbh", taxNo);
		requestParam.put("api_type", "CXFPRZCLJG");
		LOGGER.info("乐企-查询发票入账结果，请求参数：{}-{}", taxNo, requestParam);
		JSONObject result = allEPostAppJson(requestParam);
		LOGGER.info("乐企-查询发票入账结果，返回结果：{}-{}", taxNo, result);
		if (ResultContant.isSuccess(result)) {
			JSONObject data = result.getJSONObject("data");
			JSONArray success = new JSONArray();
			JSONArray fail = new JSONArray();
			JSONArray handling = new JSONArray();

			JSONArray invoicesData = null;
			// billType chooses the detail key: 1 reads hgjksmx, 2 reads dkdjmx, and anything else
			// reads fpmx.
			if ("1".equals(billType)) {
				invoicesData = data.getJSONArray("hgjksmx");
			} else if ("2".equals(billType)) {
				invoicesData = data.getJSONArray("dkdjmx");
			} else {
				invoicesData = data.getJSONArray("fpmx");
			}

			if (invoicesData == null) {
				return ResultContant.createJSONObject("2002",
						ResManager.loadKDString("未获取到发票明细数据。", "LqDeductService_34", "imc-rim-common"));
			}
			for (int i = 0; i < invoicesData.size(); i++) {
				JSONObject invoice = invoicesData.getJSONObject(i);
				JSONObject invoiceParam = new JSONObject();
				if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
					invoiceParam.put("invoiceCode", "");
					invoiceParam.put("invoiceNo", invoice.get("jkshm"));
				} else if (StringUtils.isNotBlank(invoice.getString("dkdjwspzh"))) {
					invoiceParam.put("invoiceCode", invoice.getString("bkjnsrsbh"));
					invoiceParam.put("invoiceNo", invoice.get("dkdjwspzh"));
				} else {
					invoiceParam.put("invoiceCode", invoice.get("fpdm"));
					invoiceParam.put("invoiceNo", invoice.get("fphm"));
				}
				if (StringUtils.isNotEmpty(invoice.getString("tfrq"))) {
					invoiceParam.put("invoiceDate", invoice.get("tfrq"));
				} else {
					invoiceParam.put("invoiceDate", invoice.get("kprq"));
				}
				// The entry time and the previous entry period are only set when the channel
				// returned them.
				if (StringUtils.isNotBlank(invoice.getString("rzsj"))) {
					invoiceParam.put("lqTaxRecordedTime", invoice.getString("rzsj"));
				}
				if (StringUtils.isNotBlank(invoice.getString("yrzskssq"))) {
					invoiceParam.put("preTaxRecordedPeriod", invoice.getString("yrzskssq"));
				}
				invoiceParam.put("invoiceStatus", invoice.get("fpzt"));
				String selectResult = "";
				// 处理结果 1成功 2查无此票 3该票异常无法入账 4重复入账 5其他异常
				String cljg = invoice.getString("cljg");
				String description = "";
				if ("1".equals(cljg)) {
					selectResult = "1";
				} else if ("2".equals(cljg)) {
					selectResult = "2";
					description = ResManager.loadKDString("查无此票", "LqDeductSelectService_1", "imc-rim-common");
				} else if ("3".equals(cljg)) {
					selectResult = "3";
					description = ResManager.loadKDString("该票异常无法入账。", "LqDeductSelectService_2", "imc-rim-common");
				} else if ("4".equals(cljg)) {
					selectResult = "4";
					description = ResManager.loadKDString("重复入账", "LqDeductSelectService_3", "imc-rim-common");
				} else if ("5".equals(cljg)) {
					// 其他异常
					selectResult = "34";
					description = ResManager.loadKDString("乐企系统返回异常，请联系税局人员处理。", "LqDeductService_52",
							"imc-rim-common");
				} else {
					// 其他异常
					selectResult = "34";
					description = ResManager.loadKDString("税局服务异常", "LqDeductSelectService_4", "imc-rim-common");
				}
				if (StringUtils.isNotBlank(description)) {
					invoiceParam.put("description", description);
				}
				invoiceParam.put("entryResult", selectResult);
				if ("1".equals(selectResult)) {
					success.add(invoiceParam);
				} else {
					fail.add(invoiceParam);
				}
				// data is cleared and refilled on each pass, as in the other result queries.
				data.clear();
				data.put("success", success);
				data.put("fail", fail);
				data.put("handling", handling);
			}
		}
		LOGGER.info("LQ-rzInvoicesQuery result :{}-{}", taxNo, result);
		// This is checked after the success branch, so a null reply ends as a 0202 error here.
		if (null == result) {
			return ResultContant.createJSONObject("0202", ResManager
					.loadKDString("查询发票入账提交结果，请求失败", "NewEtaxDeductService_27", "imc-rim-common"));
		}
		return result;
	}

	/**
	 * 入账申请相关参数校验
	 * 
	 * @param param
	 * @param operateType
	 */
	@Override
	public JSONObject checkRecordedInvoiceParam(JSONObject param, String operateType) {

		// Checks run in a fixed order and the first failure is returned; every message names the
		// invoice by its code-number group.
		String dateRegError = param.getString("dateRegError");
		String invoiceNo = param.getString("invoiceNo");
		String codeGroup = CommonUtils.getInvoiceCodeNoGroup(param.getString("invoiceCode"), invoiceNo);
		Integer awsInvoiceType = param.getInteger("invoiceType");
		// Only VAT invoice types may be entered; a missing type is looked up as 0.
		if (!InputInvoiceTypeEnum.isVatType(
				InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType != null ? String.valueOf(awsInvoiceType) : "0"))) {
			return ResultContant.createJSONObject("0202", String.format(
					ResManager.loadKDString("发票“%1$s”所属发票类型不支持入账，仅支持增值税发票入账。", "NewEtaxDeductService_51",
							"imc-rim-common"), codeGroup));
		}
		// 日期格式错误时不发起入账
		if ("1".equals(dateRegError)) {
			return ResultContant.createJSONObject("0202", String.format(
					ResManager.loadKDString("发票“%1$s”日期格式错误，请对照需求文档检查。", "NewEtaxDeductService_52",
							"imc-rim-common"), codeGroup));
		}
		// 入账处理中的发票不允许重复发起入账
		String preTaxRecordedStatus = param.getString("preTaxRecordedStatus");
		// Status 11 means an entry for this invoice is already being processed.
		if ("11".equals(preTaxRecordedStatus)) {
			return ResultContant.createJSONObject("0202",
					String.format(ResManager.loadKDString("发票“%1$s”入账处理中，不能发起入账申请。", "RecordedConstant_9",
							"imc-rim-common"), codeGroup));
		}
		String nextEntryMarkStatus = param.getString("nextEntryMarkStatus");
		String invoiceDateStr = param.getString("invoiceDate");
		Long invoiceType = param.getLong("invoiceType");

		if (StringUtils.isBlank(invoiceNo)) {
			return ResultContant.createJSONObject("0202",
					String.format(ResManager.loadKDString("发票“%1$s”的“发票号码”不能为空。", "RecordedConstant_4",
							"imc-rim-common"), codeGroup));
		}
		if (StringUtils.isBlank(invoiceDateStr)) {
			return ResultContant.createJSONObject("0202",
					String.format(ResManager.loadKDString("发票“%1$s”的“开票日期”不能为空。", "RecordedConstant_5",
							"imc-rim-common"), codeGroup));
		}
		if (invoiceType == null) {
			return ResultContant.createJSONObject("0202",
					String.format(ResManager.loadKDString("发票“%1$s”的“发票类型”不能为空。", "RecordedConstant_6",
							"imc-rim-common"), codeGroup));
		}

		if (StringUtils.isBlank(nextEntryMarkStatus)) {
			return ResultContant.createJSONObject("0202", String.format(
					ResManager.loadKDString("发票：“%1$s”的税局入账用途不能为空。", "RecordedConstant_2", "imc-rim-common"),
					codeGroup));
		}

		// Uses 02 and 03 require an entry period; other uses do not.
		if (("02".equals(nextEntryMarkStatus) || "03".equals(nextEntryMarkStatus))
				&& StringUtils.isBlank(param.getString("taxRecordedPeriod"))) {
			return ResultContant.createJSONObject("0202",
					String.format(ResManager.loadKDString("收票通道为乐企平台，发票“%1$s”的税局入账属期不能为空。",
							"RecordedConstant_0", "imc-rim-common"), codeGroup));
		}

		// 属期不能小于对应开票日期的月份
		if (null != param.get("taxRecordedPeriod") && StringUtils.isNotBlank(invoiceDateStr)) {
			String taxRecordedPeriod = param.getString("taxRecordedPeriod");
			Date invoiceDate = DateUtils.stringToDate(invoiceDateStr, "yyyy-MM-dd HH:mm:ss");
			Date taxRecordedPeriodDate = DateUtils.stringToDate(taxRecordedPeriod, "yyyyMM");
			if (null != invoiceDate && DateUtils.compare(taxRecordedPeriodDate,
					DateUtils.trunc(DateUtils.getFirstDateOfMonth(invoiceDate))) < 0) {
				return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString(
						"发票“%1$s”的“入账属期”小于“开票日期”。", "RecordedConstant_11", "imc-rim-common"), codeGroup));
			}
			// 税局入账属期不能大于当前月份
			Date now = new Date();
			if (taxRecordedPeriodDate.compareTo(DateUtils.getFirstDateOfMonth(now)) > 0) {
				return ResultContant.createJSONObject("0202", String.format(ResManager
						.loadKDString("发票“%1$s”的“税局入账属期”大于当前月份。", "RecordedConstant_12", "imc-rim-common"),
						codeGroup));
			}
		}
		// 校验数电票号
		String etaxInvoiceNo = param.getString("etaxInvoiceNo");
		// The e-number check runs last, and its error, if any, is returned unchanged.
		JSONObject checkResult = RecordedConstant.checkEleNo(invoiceNo, etaxInvoiceNo, awsInvoiceType, codeGroup);
		if (checkResult != null) {
			return checkResult;
		}
		return ResultContant.createSuccessJSONObject();
	}

	// 构造乐企入账发票参数
	@Override
	public JSONObject createRecordedInvoiceParam(JSONObject param) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("kprq", DateUtils.format(
				DateUtils.stringToDate(param.getString("invoiceDate"), "yyyy-MM-dd HH:mm:ss"), "yyyyMMdd"));
		jsonObject.put("fpdm", param.getString("invoiceCode"));
		jsonObject.put("fphm", param.getString("invoiceNo"));
		jsonObject.put("skssq", param.getString("taxRecordedPeriod"));
		// 乐企入账申请更新用途
		String nextEntryMarkStatus = param.getString("nextEntryMarkStatus");
		// 用途为06时不传属期
		if ("06".equals(nextEntryMarkStatus)) {
			jsonObject.remove("skssq");
		}
		jsonObject.put("sqgxlx", nextEntryMarkStatus);
		// 发票类型
		String awsInvoiceType = String.valueOf(param.getInteger("invoiceType"));
		String fplx = InputInvoiceTypeEnum.getLqInvoiceType(awsInvoiceType);
		String etaxInvoiceNo = param.getString("etaxInvoiceNo");
		// 有数电票号时按数电票类型提交，发票号码取数电票号
		if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
			if ("03".equals(fplx)) {
				fplx = "87";
				jsonObject.remove("fpdm");
				jsonObject.put("fphm", etaxInvoiceNo);
			} else if ("01".equals(fplx)) {
				fplx = "85";
				jsonObject.remove("fpdm");
				jsonObject.put("fphm", etaxInvoiceNo);
			} else if ("04".equals(fplx)) {
				fplx = "86";
				jsonObject.remove("fpdm");
				jsonObject.put("fphm", etaxInvoiceNo);
			} else if ("15".equals(fplx)) {
				fplx = "88";
				jsonObject.remove("fpdm");
				jsonObject.put("fphm", etaxInvoiceNo);
			}
		}
		jsonObject.put("fplx", fplx);
		return jsonObject;
	}

	// 提交失败的明细存入data的fail
	private void handleCommitFialData(JSONObject data) {
		// Invoice uploads report their per-item status under fpmx.
		handleCommitFialData(data, "fpmx");
	}

	/**
	 * Replaces data.fail with one entry for each item whose sczt is not 00, using selectResult 42
	 * and the item's errormsg. Code, number and date are read from whichever alternative key is
	 * present, so one method serves invoices, customs notes and certificates. data.fail is always
	 * written, and is empty when every item succeeded or the key is missing.
	 */
	private void handleCommitFialData(JSONObject data, String fieldKey) {
		if (data == null || StringUtils.isEmpty(fieldKey)) {
			return;
		}
		JSONArray fail = new JSONArray();
		JSONArray rtnFpmx = data.getJSONArray(fieldKey);
		if (!CollectionUtils.isEmpty(rtnFpmx)) {
			for (int i = 0; i < rtnFpmx.size(); i++) {
				JSONObject object = rtnFpmx.getJSONObject(i);
				if (!"00".equals(object.getString("sczt"))) {
					// 非成功状态直接写入失败信息
					JSONObject newJson = new JSONObject();
					String invoiceCode = CommonUtils.getJsonValue(object, String.class,
							new String[] { "bkjnsrsbh", "fpdm" });
					String invoiceNo = CommonUtils.getJsonValue(object, String.class,
							new String[] { "jkshm", "fphm", "dkdjwspzh" });
					newJson.put("invoiceCode", invoiceCode);
					newJson.put("invoiceNo", invoiceNo);
					String kprq = CommonUtils.getJsonValue(object, String.class, new String[] { "kprq", "tfrq" });
					// Text after the first dot in the date is dropped.
					if (StringUtils.isNotEmpty(kprq) && kprq.indexOf('.') != -1) {
						kprq = kprq.substring(0, kprq.indexOf('.'));
					}
					newJson.put("invoiceDate", kprq);
					newJson.put("selectResult", "42");
					newJson.put("description", object.getString("errormsg"));
					fail.add(newJson);
				}
			}
		}
		data.put("fail", fail);
	}

	/**
	 * Single route to the channel: every request goes through LqConvertUtil.invokeService with
	 * DeductApiService, and the api_type inside param selects the remote operation. Callers handle
	 * a null reply themselves.
	 */
	public JSONObject allEPostAppJson(JSONObject param) {
		return LqConvertUtil.invokeService(param, "DeductApiService");
	}

}
