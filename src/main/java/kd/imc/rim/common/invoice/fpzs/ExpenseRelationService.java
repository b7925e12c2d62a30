/*
 * Links expense documents to their invoices, covers and attachments, and keeps the AWS invoice
 * pool in step with local changes. Reads start in rim_expense_relation to find an expense's serial
 * numbers, map them from aws_serial_no to serial_no, verify them in one VerifyUtil call, and merge
 * the results with cover rows from rim_cover_relation and rim_cover and with attachments from
 * AttachQueryService into one JSON reply. Writes save pool-entry expenses through ExpenseService,
 * change relation status or delete relations. Pushes to AWS go through post, which resolves the
 * org, fetches an access token and sends JSON. No per-instance state is kept; every call queries
 * storage anew.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

public class ExpenseRelationService {

	private static Log LOGGER = LogFactory.getLog(ExpenseRelationService.class);
	
	/**
	 * Columns read by queryMainExpenseRelation, and so by queryExpenseRelationData.
	 */
	private static final String mainFields = "expense_id, expense_num, create_time, status";
	/**
	 * Name of the relation status column. batchUpdateStatus writes it and canEdit parses it as an
	 * integer.
	 */
	private static final String statusField = "status";
	/**
	 * Column list that queryByExpenseId returns for each relation row.
	 */
	private static final String Base_Columns = "id, expense_num, expense_id, status, serial_no, create_time, entry_id";
	/**
	 * Columns loaded from rim_cover by queryCover. cover_url feeds localUrl, and for type 1 covers
	 * it also feeds pdfurl.
	 */
	private final static String cover_field = "id,cover_no,cover_type,resource,cover_url,snapshot_url,create_time";
	private static final String INVOICE_INFO_CACHE = "invoice_info_cache";

	/**
	 * Delegates with a null attachment list. With a null list, queryAttach returns every
	 * attachment of the expense instead of filtering by attachment id.
	 */
	public JSONObject queryExpenseMessage(String expenseId, String resurce, String entityId, 
			List<Object> serialList, Map<String, Object> param, String pageId) {
		return queryExpenseMessage(expenseId,resurce,entityId,serialList,param,pageId,null);
	}

	/**
	 * 查询报销单
	 */
	public JSONObject queryExpenseMessage(String expenseId, String resurce, String entityId, 
			List<Object> serialList, Map<String, Object> param, String pageId, List<Object> attachList) {
		// Builds the full view of one expense. Invoices come from queryInvoice, covers from
		// queryCover and attachments from queryAttach. result carries the totals and counts, and
		// data carries the grouped arrays.
		JSONObject result = new JSONObject();
		result.put("errcode", "0000");
		result.put("description", ResManager.loadKDString("成功", "ExpenseRelationService_0", "imc-rim-common",new Object[0]));
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		int invoiceCount = 0;
		
		JSONArray cover = new JSONArray();
		JSONArray electronicInvoice = new JSONArray();
		JSONArray paperInvoice = new JSONArray();
		JSONArray overSeaInvoice = new JSONArray();

		JSONArray attachment = new JSONArray();

		// A JSON round trip turns the caller's serial values into strings, so queryInvoice
		// receives a list of strings.
		List<String> serialNoList = JSON.parseArray(SerializationUtils.toJsonString(serialList), String.class);
		JSONArray invoices = queryInvoice(expenseId, resurce, entityId, serialNoList, param);
		
		if (!CollectionUtils.isEmpty(invoices)) {
			// Totals are summed over each returned invoice. For tax, taxAmount wins, and
			// totalTaxAmount is used only when taxAmount is empty. Example: two invoices with
			// totalAmount 100 and 50.5, the first with taxAmount 6 and the second with only
			// totalTaxAmount 3, give totalAmount 150.5 and totalTaxAmount 9.
			for (int i = 0; i < invoices.size(); i++) {
				invoiceCount++;
				JSONObject invoiceJson = invoices.getJSONObject(i);
				// viewIndex is the lower-cased serial number, the same key shape that queryAttach
				// builds for attachments.
				invoiceJson.put("viewIndex", StringUtils.lowerCase(invoiceJson.getString("serialNo")));
				if (StringUtils.isNotEmpty(invoiceJson.getString("totalAmount"))) {
					totalAmount = totalAmount.add(invoiceJson.getBigDecimal("totalAmount"));
				}
				if (StringUtils.isNotEmpty(invoiceJson.getString("taxAmount"))) {
					totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("taxAmount"));
				}else if (StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))) {
					totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("totalTaxAmount"));
				}

				String invoiceType = invoiceJson.getString("invoiceType");
				// The AWS type code from verification is mapped to the local numeric invoice type,
				// stored as invoice_type, and used to pick the group. Electronic types get type 2.
				// Overseas invoices and receipts get type 3 in overSeaInvoice. Every other type
				// gets type 3 in paperInvoice.
				Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
				invoiceJson.put("invoice_type", invoice_type);
				if (InputInvoiceTypeEnum.isElectricInvoice(invoice_type)) {
					invoiceJson.put("type", "2");
					electronicInvoice.add(invoiceJson);
				} else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoice_type)||InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoice_type)) {
					invoiceJson.put("type", "3");
					overSeaInvoice.add(invoiceJson);
				} else {
					invoiceJson.put("type", "3");
					paperInvoice.add(invoiceJson);
				}

			}
		}

		// Covers and attachments are looked up whether or not any invoice was found, so their
		// counts are reported even for an expense with no invoices.
		cover = queryCover(expenseId, entityId);
		
		attachment = queryAttach(expenseId, entityId, resurce, serialList, attachList);
		result.put("totalAmount", totalAmount);
		result.put("totalTaxAmount", totalTaxAmount);
		result.put("invoiceCount", invoiceCount);
		result.put("attachmentCount", attachment.size());
		result.put("coverCount", cover.size());

		JSONObject data = new JSONObject();
		data.put("cover", cover);
		data.put("electronicInvoice", electronicInvoice);
		data.put("paperInvoice", paperInvoice);
		data.put("overSeaInvoice", overSeaInvoice);
		// allInvoice holds the same JSON objects as the grouped arrays, so the type and
		// invoice_type keys added above appear in both.
		data.put("allInvoice", invoices);
		data.put("attachment", attachment);
		result.put("data", data);
		LOGGER.info("查询报销单返回:{}",result);
		return result;
	}

	/**
	 * Cover lookup by the plain expense id only, with no entity-prefixed variant.
	 */
	public JSONArray queryCover(String expenseId) {
		return queryCover(expenseId, null);
	}
	/**
	 * Returns the covers of an expense as JSON entries of type 1. The array is empty when the id
	 * is empty or when no relation row points to a positive cover id.
	 */
	public JSONArray queryCover(String expenseId, String entityId) {
		JSONArray coverArray = new JSONArray();
		// 查询封面
		if (!StringUtils.isEmpty(expenseId)) {
			// A relation may be stored under the plain id or under entityId_expenseId. Both are
			// searched unless the id already starts with the entity id. Example: expenseId 123 and
			// entityId er_bill give the set {123, er_bill_123}.
			Set<String> idSet = new HashSet<>(2);
			idSet.add(expenseId);
			String awsExpenseId = null;
			if (StringUtils.isNotEmpty(entityId) && !expenseId.startsWith(entityId)) {
				awsExpenseId = entityId + '_' + expenseId;
				idSet.add(awsExpenseId);
			}
			QFilter filter = new QFilter("expense_id", "in", idSet);
			DynamicObjectCollection collection = QueryServiceHelper.query("rim_cover_relation", "expense_id,cover_id",
					new QFilter[] { filter });
			LOGGER.info("查询封面，参数：{}，返回：{}", filter, collection);
			if (!CollectionUtils.isEmpty(collection)) {
				// Only the first relation row with a positive cover_id is used, so at most one
				// cover id is queried even when several relation rows exist.
				long coverId = 0;
				for (DynamicObject obj : collection) {
					coverId = BigDecimalUtil.transDecimal(obj.get("cover_id")).longValue();
					if (coverId > 0) {
						break;
					}
				}
				if (coverId > 0) {
					filter = new QFilter("id", "in", coverId);
					collection = QueryServiceHelper.query("rim_cover", cover_field, new QFilter[] { filter });
					LOGGER.info("查询封面，参数：{}，返回：{}", filter, collection);
					JSONObject json = null;
					for (DynamicObject dynamicObject : collection) {
						json = new JSONObject();
						
						// A new random serial is generated on every call, so a cover's serialNo
						// and viewIndex differ between two queries of the same expense.
						String serialNo = UUID.randomUUID();
						json.put("serialNo", serialNo);
						json.put("viewIndex", serialNo);
						
						json.put("coverNo", fieldToString(dynamicObject.get("cover_no")));
						String coverType = fieldToString(dynamicObject.get("cover_type"));
						json.put("fileType", coverType);
						json.put("resource", fieldToString(dynamicObject.get("resource")));
						json.put("localUrl", fieldToString(dynamicObject.get("cover_url")));
						// Only cover type 1 also gets a pdfurl, copied from cover_url.
						if ("1".equalsIgnoreCase(coverType)) {
							json.put("pdfurl", fieldToString(dynamicObject.get("cover_url")));
						}
						json.put("snapshotUrl", fieldToString(dynamicObject.get("snapshot_url")));
						// The creation time is cut to day precision with the yyyy-MM-dd pattern.
						json.put("createTime", fieldToString(dynamicObject.get("create_time"), "yyyy-MM-dd"));
						json.put("type", "1");
						json.put("coverId", fieldToString(dynamicObject.get("id")));
						coverArray.add(json);
					}
				}
				return coverArray;
			}
		}
		return coverArray;
	}
	
	/**
	 * Combines covers with the attachments found under the plain id and under the
	 * entityId_expenseId form. Attachments found under the second id are appended after those of
	 * the first. Unlike queryCover, this method always adds the prefix.
	 */
	public JSONObject queryCoverAndAttach(String expenseId,String entityId,String resurce, List<Object> serialList) {
		JSONObject info = new JSONObject();
		JSONArray cover = queryCover(expenseId, entityId);
		JSONArray attachment = queryAttach(expenseId, entityId, resurce, serialList, null);
		JSONArray attachment2= queryAttach(entityId+"_"+expenseId, entityId, resurce, serialList, null);
		// addAll appends to the first array, so its entries keep their order ahead of the prefixed
		// ones.
		if(!attachment2.isEmpty()) {
			attachment.addAll(attachment2);
		}
		info.put("cover", cover);
		info.put("attachment", attachment);
		return info;
	}

	/**
	 * Converts attachments into type 4 view entries, either those of an expense or those named in
	 * an explicit id list. With an expense id, a non-null but empty attachList means no attachment
	 * is wanted, and an empty array comes back at once. A null attachList means no id filter.
	 * Without an expense id, only a non-empty attachList triggers a lookup.
	 */
	private JSONArray queryAttach(String expenseId, String entityId,String resurce, 
			List<Object> serialList, List<Object> attachList) {
		
		AttachQueryService attachQueryService = new AttachQueryService();
		JSONArray attaches = new JSONArray();
		JSONArray res = new JSONArray();
		if (!StringUtils.isEmpty(expenseId)) {
			if(attachList != null && CollectionUtils.isEmpty(attachList)) {
				return res;
			}
			attaches = attachQueryService.queryFpzsAttach(expenseId, entityId, resurce, true);
		}else if(!CollectionUtils.isEmpty(attachList)) {
			// Lookup by attachment ids alone, used when no expense id is known.
			attaches =  attachQueryService.queryFpzsAttach(attachList);
		}
		if (!CollectionUtils.isEmpty(attaches)) {
			JSONObject attJson = null;

			// Attachment ids are compared as strings, whatever type the caller put into
			// attachList.
			Set<String> attachIdSet = attachList != null ? attachList.stream().map(Object::toString).collect(Collectors.toSet()) : new HashSet<>(0); 

			for (int i = 0; i < attaches.size(); i++) {
				JSONObject att = attaches.getJSONObject(i);
				attJson = new JSONObject();
				attJson.put("type", "4");// 发票类型,1=封面,2=电子发票,3=纸质发票,4=附件
				attJson.put("relationType", 1);
				// An attachment that carries a serial number is tied to that invoice (relationType
				// 2, relationId set to the serial). Otherwise it belongs to the expense itself
				// (relationType 1). Invoice-bound attachments are dropped when the caller
				// restricted the invoices and this serial is not among them.
				if (StringUtils.isNotEmpty(att.getString("serialNo"))) {
					String relationId = att.getString("serialNo");
					attJson.put("relationType", 2);
					attJson.put("relationId", relationId);
					if (!CollectionUtils.isEmpty(serialList)) {
						if (!serialList.contains(relationId)) { // 不在发票中
							continue;
						}
					}
				}

				// attachNo_1 is the id matched against attachList, with attachNo as the fallback.
				// The emitted serialNo is always attachNo. Example: attachNo_1 A9 and attachNo B1
				// with attachList [A9] keep the entry and output serialNo B1.
				String attachNo_1 = att.getString("attachNo_1");
				if (StringUtils.isEmpty(attachNo_1)) {
					attachNo_1 = att.getString("attachNo");
				}
				if (!CollectionUtils.isEmpty(attachIdSet) && !attachIdSet.contains(attachNo_1)) { // 有附件id，且不在指定的附件中，则跳过
					continue;
				}

				String attachNo = att.getString("attachNo");
				attJson.put("serialNo", attachNo);
				attJson.put("viewIndex", StringUtils.lowerCase(attachNo));
				attJson.put("fileType", att.getString("attachType"));
				attJson.put("attachName", fieldToString(att.getString("attachName")));
				attJson.put("localUrl", fieldToString(att.getString("attachUrl")));
				attJson.put("snapshotUrl", fieldToString(att.get("snapshotUrl")));
				// When no snapshot URL exists, the attachment icon is shown in its place.
				if (StringUtils.isEmpty(attJson.getString("snapshotUrl"))) {
					attJson.put("snapshotUrl", fieldToString(att.get("attachIcon")));
				}
				attJson.put("attachIcon", fieldToString(att.get("attachIcon")));
				Long attachCategory = DynamicObjectUtil.getDynamicObjectLongValue(att.get("attachCategory"));
				attJson.put("attachCategory", attachCategory);
				// A positive category id is resolved against bdm_attach_type to add its number and
				// name. If the row is missing or the lookup throws, those two keys are absent and
				// the entry is still returned.
				if (attachCategory > 0) {
					try {
						QFilter filte = new QFilter("id", "=", attachCategory);
						DynamicObject obj = QueryServiceHelper.queryOne("bdm_attach_type","name,number",new QFilter[] { filte });
						if (obj != null) {
							attJson.put("attachCategoryNo", obj.getString("number")); // 随单附件编码
							attJson.put("attachCategoryName", obj.getString("name")); // 随单附件名称
						}
					} catch (Exception e) {
					}
				}

				attJson.put("remark", fieldToString(att.getString("remark")));
				attJson.put("originalFileName", fieldToString(att.getString("originalFileName")));
				attJson.put("fileExtension", fieldToString(att.getString("fileExtension")));
				// A missing creation time is replaced by the current time in the default DateUtils
				// format.
				String createTime = att.getString("createTime");
				if (StringUtils.isEmpty(createTime)) {
					createTime = DateUtils.format(new Date());
				}
				attJson.put("createTime", createTime);
				// expenseId echoes the argument, which is empty when attachments were looked up by
				// id list alone.
				attJson.put("expenseId", expenseId);
				res.add(attJson);
			}
		}
		return res;
	}

	/**
	 * Resolves the invoices of an expense and returns their verification results in serial order.
	 * Serials come from the caller, or from rim_expense_relation rows when the caller gave none.
	 * They are mapped through getInvoiceAwsSerial and verified in a single VerifyUtil call.
	 */
	private JSONArray queryInvoice(String expenseId, String resource, String entityId, 
			List<String> serialList, Map<String, Object> param) {
		
		DynamicObjectCollection serialCollection = null;
		// Start value for expenseDate when no relation row has a creation time.
		Date expenseDate = DateUtils.stringToDate("1970-01-01");
		// 1. 查发票
		if (StringUtils.isNotEmpty(expenseId)) {
			QFilter filter = new QFilter("expense_id", "=", expenseId);
			QFilter filter2 = null;
			QFilter resourceFilter = null;
			QFilter entityidFilter = null;
			if (StringUtils.isNotEmpty(resource)) {
				// A comma-separated resource value becomes an in filter, and a single value
				// becomes an equality filter. Example: 1,4 matches resource 1 or resource 4.
				if(resource.indexOf(",")>0) {
					resourceFilter = new QFilter("resource","in",resource.split(","));
				}else {
					resourceFilter = new QFilter("resource","=",resource);
				}
			}
			if (StringUtils.isNotEmpty(entityId)) {
				entityidFilter = new QFilter("entityid", "=", entityId);
				// The prefixed id is only a fallback: it is queried only when the plain id finds
				// no rows.
				if (!expenseId.startsWith(entityId)) {
					filter2 = new QFilter("expense_id", "=", entityId + '_' + expenseId);
				}
			}
			
			serialCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no,create_time", new QFilter[] { filter, resourceFilter, entityidFilter });
			if (CollectionUtils.isEmpty(serialCollection) && filter2 != null) {
				serialCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no,create_time", new QFilter[] { filter2, resourceFilter, entityidFilter });
			}
			if (!CollectionUtils.isEmpty(serialCollection)) {
				// Relation serials are added only when the caller's list is null or empty, so a
				// caller list restricts the result and is never widened. The relation query still
				// runs in that case so that expenseDate is taken from it.
				boolean addSerialNo = CollectionUtils.isEmpty(serialList);
				if(serialList == null) {
					serialList = new ArrayList<>(8);
				}
				for (DynamicObject obj : serialCollection) {
					// expenseDate ends up as the create_time of the last row, in query order, that
					// has one.
					Date date = obj.getDate("create_time");
					if (date != null) {
						expenseDate = date;
					}
					if (addSerialNo) {
						serialList.add(obj.getString("serial_no"));
					}
				}
			}
		}
		
		JSONArray invoiceArray = new JSONArray();
		// Without any serial the result is empty and VerifyUtil is not called.
		if (CollectionUtils.isEmpty(serialList)) {
			return invoiceArray;
		} else {
			// From here on the mapped serials are used both to call verification and to look up
			// its results.
			serialList = getInvoiceAwsSerial(serialList);
			Map<String, JSONObject> serialMap = new HashMap<>(serialList.size());

			// param is written to, so the caller's map receives expenseDate as a side effect.
			param.put("expenseDate", expenseDate);
			JSONArray verifyResult = VerifyUtil.verifyBySerialNos(param, serialList, true);

			for (int i = 0; i < verifyResult.size(); i++) {
				JSONObject invoice = verifyResult.getJSONObject(i);
				serialMap.put(invoice.getString("serialNo"), invoice);
			}

			// 2. 用发票组装返回报文（一定要遍历serialList，确保全部明细都返回）
			Set<String> existsNoSet = new HashSet<>(serialList.size());
			// Walking serialList instead of the verify result keeps the list's order and drops
			// repeats. Serials that have no verify result are left out. Example: [A, B, A] with
			// results for A and B gives [A, B]. Without a result for B it gives [A].
			for (String serial : serialList) {
				if (existsNoSet.add(serial)) {
					JSONObject invoice = serialMap.get(serial);
					if (invoice != null) {
						invoiceArray.add(invoice);
					}
				}
			}

			return invoiceArray;
		}
	}
	
	/**
	 * 根据awsSerialNo 查询首次入库得serialNo
	 * @param serialList
	 * @return
	 */
	private List<String> getInvoiceAwsSerial(List<String> serialList){
		// Replaces each serial found as aws_serial_no in rim_invoice_serial with that row's
		// non-empty serial_no and keeps unmatched serials unchanged. The output has the same
		// length and order as the input. Example: [X1, S2] with a row X1 -> S1 gives [S1, S2]. If
		// two rows share an aws serial, the later row wins. With no matching rows, the input list
		// itself is returned.
		Map<String,String> serialMap = new HashMap<>(serialList.size());
		QFilter filter = new QFilter("aws_serial_no","in",serialList);
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice_serial", "serial_no,aws_serial_no", new QFilter[] { filter });
		if(collect==null||collect.isEmpty()) {
			return serialList;
		}
		List<String> list = new ArrayList<>(serialList.size());
		for(DynamicObject obj :collect) {
			String awsSerialNo = obj.getString("aws_serial_no");
			String serialNo = obj.getString("serial_no");
			if(!StringUtils.isEmpty(serialNo)) {
				serialMap.put(awsSerialNo, obj.getString("serial_no"));
			}
		}
		
		for(String str: serialList) {
			String serial_no = serialMap.get(str);
			if (!StringUtils.isEmpty(serial_no)) {
				list.add(serial_no);
			}else {
				list.add(str);
			}
		}
		return list;
	}

	/**
	 * Returns relation rows for an expense number, a serial number, or both together. When both
	 * are blank it returns an empty list without querying. A comma in expenseNum turns it into an
	 * in list with empty parts dropped, so E1,,E2 matches E1 or E2.
	 */
	public List<Map<String, Object>> queryExpenseRelationData(String expenseNum, String serialNo) {
		if (StringUtils.isBlank(expenseNum) && StringUtils.isBlank(serialNo)) {
			return Collections.emptyList();
		}

		List<QFilter> qFilters = Lists.newLinkedList();

		if (StringUtils.isNotBlank(serialNo)) {
			qFilters.add(new QFilter("serial_no", "=", serialNo));
		}
		if (StringUtils.isNotBlank(expenseNum)) {
			if (expenseNum.contains(",")) {
				List<String> expenseNums = Arrays.stream(expenseNum.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
				qFilters.add(new QFilter("expense_num", "in", expenseNums));
			} else {
				qFilters.add(new QFilter("expense_num", "=", expenseNum));
			}
		}

		DynamicObjectCollection mainCollection = queryMainExpenseRelation(qFilters.stream().toArray(QFilter[]::new));
		return DynamicObjectUtil.dynamicObjectColletction2ListMap(mainCollection);
	}

	/**
	 * Thin query over rim_expense_relation with the mainFields columns. The caller supplies every
	 * filter.
	 */
	public DynamicObjectCollection queryMainExpenseRelation(QFilter[] qFilters) {
		return QueryServiceHelper.query("rim_expense_relation", mainFields, qFilters);
	}

	/**
	 * 根据报销单号查询发票号码
	 * 
	 * @param expenseNum
	 * @return
	 */
	public List<Map<String, Object>> querySerialNoByExpenseNum(String expenseNum) {
		// Serial numbers linked to one expense number, one map per relation row.
		QFilter expenseNumFilter = new QFilter("expense_num", "=", expenseNum);
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[] { expenseNumFilter });
		return DynamicObjectUtil.dynamicObjectColletction2ListMap(dynamicObjectCollection);
	}

	/**
	 * 根据报销单Id查询发票号码
	 * 
	 * @param expenseId
	 * @return
	 */
	public List<Map<String, Object>> querySerialNoByExpenseId(String expenseId) {
		QFilter expenseNumFilter = new QFilter("expense_id", "=", expenseId);
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[] { expenseNumFilter });
		return DynamicObjectUtil.dynamicObjectColletction2ListMap(dynamicObjectCollection);
	}

	/**
	 * 根据报销单号查询发票号码
	 * 
	 * @param expenseNums
	 * @return
	 */
	public List<Map<String, Object>> querySerialNoByExpenseNums(List<String> expenseNums) {
		QFilter expenseNumFilter = new QFilter("expense_num", "in", expenseNums);
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[] { expenseNumFilter });
		return DynamicObjectUtil.dynamicObjectColletction2ListMap(dynamicObjectCollection);
	}

	/**
	 * 根据报销单ID+发票ID 数组查询发票关联关系
	 * 
	 * @param expenseNums
	 * @param serialNos
	 * @return
	 */
	public JSONArray queryByExpenseNumAndSerialNo(List<String> expenseNums, List<String> serialNos) {
		// Builds relation records from expense ids, serial numbers or both. The values in
		// expenseNums are matched against expense_id, not expense_num. If both lists are empty,
		// nothing is queried. The status column comes back under the key prev_status.
		JSONArray expenseRelationArray = new JSONArray();
		if (CollectionUtils.isEmpty(expenseNums) && CollectionUtils.isEmpty(serialNos)) {
			return expenseRelationArray;
		}
		QFilter expenseNumFilter = null;
		QFilter serialNoFilter = null;
		if (!CollectionUtils.isEmpty(expenseNums)) {
			expenseNumFilter = new QFilter("expense_id", "in", expenseNums);
		}
		if (!CollectionUtils.isEmpty(serialNos)) {
			serialNoFilter = new QFilter("serial_no", "in", serialNos);
		}
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("rim_expense_relation",
				"expense_id, expense_num, serial_no, status, entry_id", new QFilter[] { expenseNumFilter, serialNoFilter });
		JSONObject json = null;
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			json = new JSONObject();
			json.put("expense_id", dynamicObject.get("expense_id"));
			json.put("expense_num", dynamicObject.get("expense_num"));
			json.put("serial_no", dynamicObject.get("serial_no"));
			json.put("prev_status", dynamicObject.get("status"));
			json.put("entry_id", dynamicObject.get("entry_id"));
			expenseRelationArray.add(json);
		}
		return expenseRelationArray;
	}

	/**
	 * 根据报销单Id查询发票关系数据
	 * 
	 * @param expenseId
	 * @return
	 */
	public List<Map<String, Object>> queryByExpenseId(String expenseId) {
		// A blank id returns an empty list without a query.
		if (StringUtils.isBlank(expenseId)) {
			return Collections.emptyList();
		}
		QFilter expenseIdFilter = new QFilter("expense_id", "=", expenseId);
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("rim_expense_relation", Base_Columns, new QFilter[] { expenseIdFilter });
		return DynamicObjectUtil.dynamicObjectColletction2ListMap(dynamicObjectCollection);
	}
	
	public String queryExpenseNumByExpenseId(String expenseId) {
		// A blank id returns an empty string without a query.
		if (StringUtils.isBlank(expenseId)) {
			return "";
		}
		QFilter expenseIdFilter = new QFilter("expense_id", "=", expenseId);
		// Reads from rim_expense, not from the relation table. An empty string also comes back
		// when no expense row matches.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_expense", "expense_num", expenseIdFilter.toArray());
		if(!ObjectUtils.isEmpty(dynamicObject)) {
			return dynamicObject.getString("expense_num");
		}
		return "";
	}

	
	public JSONObject queryExpenseInfo(String expenseId, String entityId, String resurce) {
		// Header data of one expense, narrowed by entity and resource when they are given. The
		// result holds the number, id, type, creator fields, remark and creation time. null comes
		// back when no row matches.
		QFilter expenseIdFilter = new QFilter("expense_id", "=", expenseId);
		if(StringUtils.isNotEmpty(entityId)) {
			expenseIdFilter = expenseIdFilter.and(new QFilter("entityid","=",entityId));
		}
		if(StringUtils.isNotEmpty(resurce)) {
			expenseIdFilter = expenseIdFilter.and(new QFilter("resource","=",resurce));
		}
		String fields = "expense_num,expense_id,status,"
                + "expense_type,invoice_amount,expense_amount,approve_amount,"
                + "creator_id,creator_name,creator_phone,creator_email,"
                + "remark,create_time";
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_expense", 
				fields , 
				expenseIdFilter.toArray());
		if(dynamicObject!=null) {
			JSONObject result = new JSONObject();
			result.put("expenseNum", dynamicObject.getString("expense_num"));
			result.put("expenseId", dynamicObject.getString("expense_id"));
			result.put("expenseType", dynamicObject.getString("expense_type"));
			result.put("creatorId", dynamicObject.getString("creator_id"));
			result.put("creatorName", dynamicObject.getString("creator_name"));
			result.put("creatorPhone", dynamicObject.getString("creator_phone"));
			result.put("creatorEmail", dynamicObject.getString("creator_email"));
			result.put("remark", dynamicObject.getString("remark"));
			result.put("createTime", DateUtils.format(dynamicObject.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
			return result;
		}
		return null;
	}

	/**
	 * 根据发票号码和报销单Id更新发票关联关系状态
	 * 
	 * @param serialNos
	 * @param expenseStatus
	 * @param expenseId
	 */
	public void batchUpdateStatus(List<String> serialNos, Integer expenseStatus, String expenseId) {
		// Sets status on every relation row that matches both the serial list and the expense id.
		// The query fetches only ids. The rows are then loaded as entities through
		// BusinessDataServiceHelper, which is the form SaveServiceHelper.save takes.
		QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
		QFilter expenseIdFilter = new QFilter("expense_id", "=", expenseId);
		DynamicObjectCollection billList = QueryServiceHelper.query("rim_expense_relation", "id", new QFilter[] { serialFilter, expenseIdFilter });

		List<Object> pkList = billList.stream().map(obj -> obj.get("id")).collect(Collectors.toList());

		DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("rim_expense_relation"));
		for (DynamicObject obj : mainDynamicObjectsTemp) {
			obj.set(statusField, expenseStatus);
		}
		SaveServiceHelper.save(mainDynamicObjectsTemp);
	}

	/**
	 * 根据发票号码和报销单Id删除关联关系数据
	 * 
	 * @param serialList
	 * @param expenseIdList
	 */
	public void deleteBySerialNoAndExpenseId(List<String> serialList, List<String> expenseIdList) {
		// Removes relation rows that match both lists and does nothing if either list is empty.
		// Before the delete, the bill deduction flag in ext_info is cleared on each rim_invoice
		// row whose serial had such a relation.
		if (CollectionUtils.isEmpty(serialList) || CollectionUtils.isEmpty(expenseIdList)) {
			return;
		}

		QFilter serialNoFlilter = new QFilter("serial_no", "in", serialList);
		QFilter expenseIdFlilter = new QFilter("expense_id", "in", expenseIdList);
		DynamicObjectCollection billList = QueryServiceHelper.query("rim_expense_relation", "id, serial_no", new QFilter[] { serialNoFlilter, expenseIdFlilter });
		List<Object> pkList = billList.stream().map(obj -> obj.get("id")).collect(Collectors.toList());
		// Serials are taken from the matched relation rows, not from serialList, so invoices
		// without a relation to these expenses keep their flag.
		List<String> delteSerialList = billList.stream().map(obj -> obj.getString("serial_no")).collect(Collectors.toList());
		
		DynamicObject[] mainObjects = BusinessDataServiceHelper.load("rim_invoice", "ext_info", new QFilter[] { new QFilter("serial_no", "in", delteSerialList) });
		if (mainObjects.length > 0) {
			for (DynamicObject main : mainObjects) {
				InvoiceSaveService.setExtInfo(main, InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG, "");
			}
			SaveServiceHelper.update(mainObjects);		
		}
		
		
		QFilter deleteFlilter = new QFilter("id", "in", pkList);
		DeleteServiceHelper.delete("rim_expense_relation", deleteFlilter.toArray());
	}

	/**
	 * Uses the default format for the value's type.
	 */
	private String fieldToString(Object value) {
		return fieldToString(value, null);
	}

	/**
	 * Turns a field into display text. null gives an empty string and strings pass through. Dates
	 * default to yyyy-MM-dd. Decimals default to #0.##, so 3.00 gives 3 and 0.456 gives 0.46. Any
	 * other type uses toString.
	 */
	private String fieldToString(Object value, String format) {
		if (value == null) {
			return "";
		} else if (value instanceof String) {
			return value.toString();
		} else if (value instanceof Date) {
			if (StringUtils.isEmpty(format)) {
				format = "yyyy-MM-dd";
			}
			return DateUtils.format((Date) value, format);
		} else if (value instanceof BigDecimal) {
			if (StringUtils.isEmpty(format)) {
				format = "#0.##";
			}
			DecimalFormat decimalFormat = new DecimalFormat(format);
			return decimalFormat.format(value);
		} else {
			return value.toString();
		}
	}

	/**
	 * The mainFields parameter hides the class constant of the same name, so callers choose the
	 * columns. This method returns query rows.
	 */
	public DynamicObjectCollection findByFilter(String mainFields, QFilter qFilter) {
		return QueryServiceHelper.query("rim_expense_relation", mainFields, new QFilter[] { qFilter });
	}

	/**
	 * Loads rim_expense_relation entities with the chosen fields, so they can be changed and
	 * saved.
	 */
	public DynamicObject[] findByFilter2(String mainFields, QFilter qFilter) {
		return BusinessDataServiceHelper.load("rim_expense_relation", mainFields, new QFilter[] { qFilter });
	}

	/**
	 * 校验报销单是不是可编辑
	 * 
	 * @param expenseNum
	 * @return
	 */
	public Boolean canEdit(String expenseNum) {
		// An expense number is editable unless its first relation row has a numeric status above
		// 1. Example: status 2 gives false, while status 1 or an empty status gives true. An empty
		// number or no relation rows also gives true.
		if (StringUtils.isEmpty(expenseNum)) {
			return Boolean.TRUE;
		}
		QFilter expenseRelationFilters = new QFilter("expense_num", "=", expenseNum);
		DynamicObjectCollection collection = findByFilter(statusField, expenseRelationFilters);
		if (!CollectionUtils.isEmpty(collection)) {
			String status = collection.get(0).getString(statusField);
			if (StringUtils.isNotEmpty(status) && Integer.parseInt(status) > 1) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * 保存入池单
	 * @param param
	 * @param serials
	 */
	public void saveExpenseInfo(Map<String, Object> param,String serials) {
		// Creates a pool-entry expense for a comma-separated list of serials. It builds an
		// ExpenseDTO from param with resource 1, status 60 and type invoice_pool_enter, saves it
		// through ExpenseService, and then pushes the state to AWS. A null param does nothing.
		if(param!=null) {
			ExpenseDTO dto =  new ExpenseDTO();
			dto.setExpenseId((String)param.get("expense_id"));
			dto.setExpenseNum((String)param.get("expense_num"));
			dto.setRemark((String)param.get("remark"));
			dto.setCreatorName((String)param.get("creator_name"));
			dto.setExpenseTime((Date)param.get("create_time"));
			dto.setResource("1");
			dto.setStatus("60");
			dto.setExpenseType("invoice_pool_enter");
			List<String> serialList =  CommonUtils.getMultiValues(serials);
			List<ExpenseInvoiceDTO> list = new ArrayList<>(serialList.size());
			for(String serialNo:serialList) {
				ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
				invoiceDto.setSerialNo(serialNo);
				list.add(invoiceDto);
			}
			// The invoice log records only the requested serials against the expense number.
			InvoiceLog.insert("expense", serialList, dto.getExpenseNum());
			dto.setInvoiceList(list);
			ExpenseService service = new ExpenseService();
			// old_expense_id names the expense the serials were attached to before. It decides
			// below whether relations are moved or merged.
			String oldExpenseId = (String)param.get("old_expense_id");
			
			//操作的报销单id与已关联的不一致时，先删除已有的关系
			if(StringUtils.isNotEmpty(oldExpenseId)
					&& !oldExpenseId.equals(dto.getExpenseId())) {
				// When the serials move to another expense, their relations to the old one are
				// deleted first, and repeats are allowed in the save.
				List<String> expenseIdList = new ArrayList<>(2);
				expenseIdList.add(oldExpenseId);
				deleteBySerialNoAndExpenseId(serialList, expenseIdList);
				dto.setAllowRepeat(true);
				service.save(dto);
			}else {
				//原报销单下已关联的其他发票一并保存
				if(StringUtils.isNotEmpty(oldExpenseId)) {
					// Same expense: relation rows with resource 1 under it are read back, and
					// serials missing from the request are appended to the DTO, so the save keeps
					// them linked. They are not added to serialList, so the sync below covers only
					// the requested serials.
					QFilter idfilter =new QFilter("expense_id","=",oldExpenseId)
									.and("resource","=",dto.getResource());
					DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[] {idfilter});
					for(DynamicObject dynamicObject:collection) {
						String serialNo =  dynamicObject.getString("serial_no");
						if(!serialList.contains(serialNo)) {
							ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
							invoiceDto.setSerialNo(serialNo);
							list.add(invoiceDto);
						}
					}
				}
				// Repeats are allowed unless the config value pool_not_allow_repeat is exactly 0.
				// Any other value, or no value, allows them.
				String flag = RimConfigUtils.getConfig("rim_fpzs", "pool_not_allow_repeat");
				dto.setAllowRepeat(!"0".equals(flag));
				service.save(dto);
			}
			
			
			// For a moved expense, the old expense is synced first with status 1, and then the new
			// expense is synced with the DTO status.
			if(StringUtils.isNotEmpty(oldExpenseId)
					&& !oldExpenseId.equals(dto.getExpenseId())) {
				syncAwsExpense(oldExpenseId,(String)param.get("old_expense_num"),"1",String.join(",", serialList));
			}
			syncAwsExpense(dto.getExpenseId(),dto.getExpenseNum(),dto.getStatus(),String.join(",", serialList));
		}
		
	}
	
	/**
	 * 修改入池单
	 * @param returnData
	 * @param serialNo
	 */
	public void updateEnterExpense(Map<String,Object> returnData, String serialNo) {
		// Updates the header of an existing pool-entry expense when the incoming expense_id equals
		// old_expense_id. Otherwise it hands over to saveExpenseInfo, which creates or relinks.
		// Null data does nothing.
		if(returnData == null) {
			return;
		}
		
		String oldExpenseId = (String)returnData.get("old_expense_id");
		String expenseId = (String)returnData.get("expense_id");
		//expense_id 和请求中的old_expense_id一样，才更新原单据，否则按新单据处理
		if(StringUtils.isNotEmpty(oldExpenseId)
				&& oldExpenseId.equals(expenseId)) {
			QFilter filter = new QFilter("expense_id", "=", expenseId);
			// Only update_time, creator_name, remark and expense_time change on this path.
			// Relations are left alone, and a missing expense row raises MsgException 0101.
			DynamicObject expenseInfo = BusinessDataServiceHelper.loadSingle("rim_expense", "id,expense_id,expense_num,creator_name,expense_time,remark,update_time", filter.toArray());
					
			if(expenseInfo != null) {
				expenseInfo.set("update_time", new Date());
				expenseInfo.set("creator_name", (String)returnData.get("creator_name"));
				expenseInfo.set("remark", (String)returnData.get("remark"));
				expenseInfo.set("expense_time", (Date)returnData.get("create_time"));
				SaveServiceHelper.save(new DynamicObject[] { expenseInfo });
			}else {
				throw new MsgException("0101", ResManager.loadKDString("报销单信息数据为空。",
						"ExpenseRelationService_1", "imc-rim-common-rim-common", new Object[0]));
			}
		}else {
			saveExpenseInfo(returnData, serialNo);
		}
	}
	/**
	 * 同步AWS报销单信息
	 * @param expenseId
	 * @param expenseNum
	 * @param status
	 * @param serials 发票流水号，逗号分隔
	 */
	public void syncAwsExpense(String expenseId, String expenseNum, String status,String serials){
		// Best-effort sync. It returns quietly for an empty id or when
		// InvoiceHisDataSyncService.needSync is false. Any failure of the push is logged at info
		// level and not rethrown, so callers do not see it.
		if (StringUtils.isEmpty(expenseId)) {
			return;
		}
		try {
			if (!InvoiceHisDataSyncService.needSync()) {
				return;
			}
			updateInvoiceToAWS(expenseId,expenseNum,status,serials);
		} catch (MsgException e) {
			LOGGER.info("全票池更新发票状态失败：{}",e);
		} catch (Exception e) {
			LOGGER.info("全票池更新发票状态失败：{}",e);
		}
	}
	
	private void updateInvoiceToAWS(String expenseId, String expenseNum, String status, String serials) throws IOException, MsgException {
		updateInvoiceToAWS(expenseId,expenseNum,status,serials,null);
	}
	
	/**
	 * Sends a status update for the given serials. Each local serial is mapped to its
	 * aws_serial_no through rim_invoice, and serials without one are left out. If none map,
	 * invoiceData is sent as an empty array. The payload carries the current user's id, name,
	 * email and phone.
	 */
	public void updateInvoiceToAWS(String expenseId, String expenseNum, String status, String serials, Long orgId) throws IOException, MsgException {
		LOGGER.info("全票池更新发票状态，expenseId：{}，expenseNum:{},status:{},serials:{}",expenseId,expenseNum,status,serials);
		List<String> serialnos = CommonUtils.getMultiValues(serials);
		QFilter serialFilter = new QFilter("serial_no","in",serialnos);
		DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice",
				  "aws_serial_no",
				  new QFilter[] {serialFilter});
		JSONArray invoiceDates = new JSONArray();
		mainCollection.forEach(v->{
			String awsSerialNo = v.getString("aws_serial_no");
			if(StringUtils.isNotBlank(awsSerialNo)) {
				JSONObject invoiceDate = new JSONObject();
				invoiceDate.put("serialNo", awsSerialNo);
				invoiceDates.add(invoiceDate);
			}
		});
		// The user id from RequestContext is parsed as a long to fetch the user's profile, so it
		// has to be numeric.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
	    Map<String,Object> userInfoByID = UserServiceHelper.getUserInfoByID(userId);
	   
	    JSONObject data = new JSONObject();
	    data.put("billNumber", expenseNum);
	    data.put("bxd_key", expenseId);
	    data.put("creatorEmail", userInfoByID.get("email"));
	    data.put("creatorId", userId.toString());
	    data.put("creatorName", userInfoByID.get("name"));
	    data.put("creatorPhone", userInfoByID.get("phone"));
	    data.put("eid", RequestContext.get().getUserId());
	    data.put("invoiceData", invoiceDates);
	    data.put("resource", "4");
	    data.put("ticketParam", "11111");
	    data.put("invoiceStatus", status);
	    
		post(JSONObject.toJSONString(data),orgId,"msg_status_update");
	}
	
	
	/**
	 * Asks AWS to delete the expense. The payload holds the expense id plus the current user's
	 * details and is sent as msg_bill_delete.
	 */
	public void deleteInvoiceToAWS(String expenseId, Long orgId ) throws IOException, MsgException {
		LOGGER.info("全票池删除单据，expenseId：{}",expenseId);
		Long userId = Long.parseLong(RequestContext.get().getUserId());
	    Map<String,Object> userInfoByID = UserServiceHelper.getUserInfoByID(userId);
	   
	    JSONObject data = new JSONObject();	    
	    data.put("bxd_key", expenseId);
	    data.put("creatorEmail", userInfoByID.get("email"));
	    data.put("creatorId", userId.toString());
	    data.put("creatorName", userInfoByID.get("name"));
	    data.put("creatorPhone", userInfoByID.get("phone"));
	    data.put("resource", "4");

		post(JSONObject.toJSONString(data),orgId,"msg_bill_delete");
	}
	
	
	public void callBackToAWS(ExpenseDTO param ,String type) {
		callBackToAWS(null,param,type);
	}
	/**
	 * Logs the DTO through FpzsCommonService and then routes by type. save and update send a
	 * status update with the DTO's status and org, and delete sends a deletion. Any other type
	 * only logs. Every exception is caught and logged.
	 */
	public void callBackToAWS(List<String> serialList, ExpenseDTO param ,String type) {
		try {
			FpzsCommonService.saveExpenseLog("同步单据至AWS", param.getExpenseId(), param.getExpenseNum(), JSON.toJSONString(param));
			
			if ("save".equals(type)||"update".equals(type)) {
				String serials = serialList == null ? "" : String.join(",", serialList);
				updateInvoiceToAWS(param.getExpenseId(), param.getExpenseNum(), param.getStatus(), serials, param.getOrgId());
			}else if ("delete".equals(type)) {
				deleteInvoiceToAWS(param.getExpenseId(), param.getOrgId());
			}
		}catch (Exception e) {
			LOGGER.info("全票池更新发票状态失败：{}",e);
		}
	}
	
	/**
	 * Posts JSON to the AWS endpoint for the given message type. A null or zero orgId falls back
	 * to the current request's org.
	 */
	private void post(String data ,Long orgId, String type) throws IOException, MsgException {
		if(orgId== null || orgId==0) {
			orgId = RequestContext.get().getOrgId();
			LOGGER.info("未传入orgid,使用当前用户orgid{}",orgId);
		}

		// Without an access token nothing is sent and no error is raised. The response is parsed
		// only so that it can be logged.
		String token = AwsFpyService.newInstance().getAccessToken(orgId);
		if(StringUtils.isNotEmpty(token)) {
			String url = AwsFpyService.newInstance().getUrl(type,token);
			String result = HttpUtil.doPostJson(url,AwsFpyService.newInstance().getProxy(),null,data);
			JSONObject resultJson = JSONObject.parseObject(result);
			LOGGER.info("全票池更新发票状态，URL：{}，json:{}，result：{}",CommonUtils.getUrlLog(url),data,resultJson);
		}
	}
	
	/**
	 * Returns the file bag number of an expense, or null when no row matches. The entityId
	 * argument is compared with expense_type, not with an entity column.
	 */
	public String queryFileBagNo(String expenseId, String entityId) 
	{
		LOGGER.info("查询文件袋:{},{}",expenseId,entityId);
		DynamicObject object= QueryServiceHelper.queryOne("rim_expense", "file_bag_no",
				new QFilter[] {
						new QFilter("expense_id","=",expenseId),
						new QFilter("expense_type","=",entityId)});
		
		if(object==null) 
		{
			return null;
		}
		LOGGER.info("文件袋:{},{}",expenseId,object.getString("file_bag_no"));
		return object.getString("file_bag_no");
	}
}
