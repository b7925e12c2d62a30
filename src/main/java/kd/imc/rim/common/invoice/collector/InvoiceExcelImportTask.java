/*
 * Runs one spreadsheet invoice import in the background and reports its progress through a cache
 * keyed per user and per run. doTask takes each sheet's already-parsed rows from futureList, in
 * list order, and looks up the matching workbook sheet through sheetIndexMap. Each row is
 * validated, optionally verified through InvoiceCollectService, and saved, and its outcome is
 * written into a new result column of that same sheet. After every sheet, the whole workbook is
 * uploaded as a temporary file and the cache entry for the run gets the new URL.
 * getExcelImportStatus reads back the latest run's status for the current user.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.save.ExcelInvoiceSaveService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**   
 * excel导入任务类
 */
public class InvoiceExcelImportTask implements  Runnable {
	
	/**
	 * Held in a static field, so setLogger changes the logger for every instance of this task, not
	 * just one.
	 */
	private static Log logger = LogFactory.getLog(InvoiceExcelImportTask.class);
	
	/**
	 * Prefix of the per-user cache key. Appending the user id gives the key under which a JSON
	 * array of this user's run ids is stored.
	 */
	public static final String excelFileIdCacheKey = "excel_file_id";
	
	//excel信息
	private RequestContext rc;
	private String fileUrl;
	private String fileName;
	/**
	 * One future per sheet. Each yields a JSONObject whose "table", "sheetName", "sheetId" and
	 * "data" entries drive the loop in doTask; empty entries in the list are skipped.
	 */
	private List<Future<JSONObject>> futureList;
	/**
	 * The uploaded workbook. Result messages are written back into its sheets, it is serialised
	 * after each sheet, and it is closed in doTask's finally block, so a task can run only once.
	 */
	private Workbook workbook;
	/**
	 * Maps a sheet id from a future's result to the index of that sheet inside workbook.
	 */
	private Map<String, Integer> sheetIndexMap;

	/**
	 * Reads the status of the most recent import run for the current user. The last element of the
	 * per-user id array is the run id, and that id's cached JSON holds "resolve_status". A missing
	 * array, a missing result or a blank status all give "0".
	 */
	public static String getExcelImportStatus(){
		//0-无导入任务，1-导入中，2-导入完成，3-无数据或导入出错
		String userId = RequestContext.get().getUserId();
		// The array is appended to in doTask. Its last element is the run started most recently by
		// this user, even if an older run is still going.
		JSONArray keys = JSONArray.parseArray(CacheHelper.get(excelFileIdCacheKey+userId));
		if ( CollectionUtils.isEmpty(keys) ){
			return "0";
		}
		// keys is non-empty here, so size() - 1 is always a valid index.
		String resultId = keys.getString(keys.size() - 1);
		String resultStr = CacheHelper.get(resultId);
		if(StringUtils.isBlank(resultStr)) {
			return "0";
		}
		JSONObject resultJson = JSONObject.parseObject(resultStr);
		String excelStatus = resultJson.getString("resolve_status");
		if(StringUtils.isBlank(excelStatus)) {
			return "0";
		}
		return excelStatus;
	}
	
	/**
	 * Only stores its arguments. No parsing or I/O happens until run is called on a worker thread.
	 */
	public InvoiceExcelImportTask(RequestContext rc, List<Future<JSONObject>> futureList,
								  String fileName, String fileUrl, Workbook workbook, Map<String, Integer> sheetIndexMap) {
		this.rc = rc;
		this.fileUrl = fileUrl;
		this.fileName = fileName;
		this.futureList = futureList;
		this.workbook = workbook;
		this.sheetIndexMap = sheetIndexMap;
	}
	
	@Override
	public void run() {
		// Installs a copy of the captured context on the executing thread. doTask needs this
		// because it reads the user id through RequestContext.get(), and so do addExpense and the
		// services it calls.
		RequestContext.copyAndSet(rc);
		doTask();
	}

	private void doTask() {
		
		// Status "1" means the run is in progress. It stays "1" while sheets are processed and
		// becomes "2" or "3" only after the loop ends or fails.
		String excelImportStatus = "1";
		JSONObject excelImportResult = new JSONObject();
		// A fresh random id per run. It is both the "file_num" shown to callers and the cache key
		// of this run's result JSON.
		String fileId = UUID.randomUUID();
		excelImportResult.put("file_num", fileId);
		excelImportResult.put("resolve_status", excelImportStatus);
		// Adds the file name, upload time and user id before the first write, so the status entry
		// is complete from the start.
		cacheImportResult(excelImportResult);
	
		// The same key that getExcelImportStatus builds, so registering the id here is what makes
		// this run visible as the user's latest run.
		String fileKey = excelFileIdCacheKey + RequestContext.get().getUserId();
		String cache = CacheHelper.get(fileKey);
		JSONArray fileIds;
		if ( cache == null ){
			fileIds = new JSONArray();
		}else {
			fileIds = JSONArray.parseArray(cache);
		}
		
		// Both the id list and the result JSON use the temp-file timeout, so they expire together
		// with the result file uploaded later.
		int timeout = CommonUtils.getTempFileMaxTimeout();
		if ( ! fileIds.contains(fileId) ){
			fileIds.add(fileId);
			CacheHelper.put(fileKey, fileIds.toJSONString(),timeout);
		}
		// Written before any sheet is read, so a poller sees status "1" as soon as the task
		// starts.
		CacheHelper.put(fileId, excelImportResult.toJSONString(),timeout);
		
		JSONArray checkParamList = new JSONArray();
		Long invoiceType = null;
		JSONObject checkParamMap = new JSONObject();
		// Cleared as soon as any sheet has data rows. If it stays TRUE through all sheets, the run
		// ends with status "3" rather than "2".
		Boolean isEmptySheet = Boolean.TRUE;
		
		ByteArrayOutputStream os = null;
		InputStream fin = null;
		
		try{
			for(Future<JSONObject> future : futureList) {
				if(ObjectUtils.isEmpty(future)) {
					continue;
				}
				// Blocks until the sheet's parsing finishes. An ExecutionException or
				// InterruptedException here ends the whole run through the outer catch with status
				// "3".
				JSONObject obj = future.get();
				//拿到sheet分类的obj
				String tableName = obj.getString("table");
				String sheetName = obj.getString("sheetName");
				String sheetId = obj.getString("sheetId");
				// sheetIndexMap must contain every sheetId the futures return. Otherwise unboxing
				// the missing Integer throws and the whole run fails.
				Sheet currentSheet = workbook.getSheetAt(sheetIndexMap.get(sheetId));
				
				//获取当前sheet已有的列数
				Row paramRow = currentSheet.getRow(2);
				// Row index 2 defines how many columns the template uses. The result column goes
				// right after them. For example, with 12 cells present the results go into column
				// index 12.
				int writeCellNum = paramRow.getPhysicalNumberOfCells();
				// Row index 3 is the header row. Data element i sits in row i+4, so the first data
				// element goes in row 4, the fifth row of the sheet.
				Row resultRow = currentSheet.getRow(3);
				resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("导入结果", "InvoiceExcelImportTask_0", "imc-rim-common"));
				
				// VAT paper sheets use the ids "general" and "special"; every other sheet id must
				// be a numeric invoice type code, or parseLong throws and the whole import ends.
				// For the two text ids, invoiceType is cleared for each row below and filled from
				// code and number further down.
				if ( !"general".equals(sheetId) && !"special".equals(sheetId) ){
					invoiceType = Long.parseLong(sheetId);
				}
				
				//如果没有任何字段数据，则直接跳过解析
				JSONArray tableArray = obj.getJSONArray("data");
				// A sheet without data gets the result header but no row results, and it is not
				// uploaded because the upload step below is skipped.
				if( CollectionUtils.isEmpty(tableArray) ) {
					continue;
				}
				// One sheet with data is enough to mark the run as non-empty.
				isEmptySheet = Boolean.FALSE;
				
				//校验参数
				List<Map<String,Object>> rowList = new ArrayList<>(tableArray.size());
				JSONObject excelResult = new JSONObject();
				
				// Serial numbers already linked to expenses and vouchers in this sheet. A second
				// row that saves into the same serial number does not create those links again.
				Set<String> savedSerialNos = new HashSet<>(tableArray.size());
				
				// Verification is on unless the rim_config value need_check is exactly "0". It is
				// read once per sheet and decides the verify-and-save path versus the
				// save-as-entered path for VAT sheets.
				String checkConfig = ImcConfigUtil.getValue("rim_config", "need_check");
				Boolean needCheck = Boolean.TRUE;
				if(!StringUtils.isBlank(checkConfig) && "0".equals(checkConfig)) {
					needCheck = Boolean.FALSE;
				}
				
				//已处理的发票key，以及是否存在不成功的发票
				Set<String> invoiceKeys = new HashSet<>(tableArray.size());
				// Per-sheet duplicate tracking: invoiceKeys feeds setUpdateItems, and existFailed
				// decides whether the warning in row 1 is written.
				Boolean existFailed = Boolean.FALSE;
				for( int i=0;i< tableArray.size();i++ ){
					long start = System.currentTimeMillis();
					// For the two paper-VAT sheets the type is derived per row from code and
					// number, so a value left over from the previous row must not leak into this
					// one.
					if ( "general".equals(sheetId) || "special".equals(sheetId) ){
						invoiceType = null;
					}
					try{
						Object tableObject = tableArray.get(i);
						if( ObjectUtils.isEmpty(tableObject) ){
							// Rows rejected this early are written straight into the sheet and
							// then continue. That skips the shared rowList and result-cell writes
							// at the end of the loop body.
							Row resultDataRow = currentSheet.getRow(i+4);
							resultDataRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("数据为空，请按格式要求填入正确数据。", "InvoiceExcelImportTask_1", "imc-rim-common"));	
							continue;
						}
						// Round-trips through JSON text so that a plain JSONObject is always at
						// hand, whatever element type the parser returned.
						JSONObject fieldObject = JSONObject.parseObject(JSONObject.toJSONString(tableObject));
						
						//判断excel导入发票数量是否超过行数，超过不处理
						int maxRow = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("excel_maxrow")).intValue();
						if(maxRow < 1) {
							maxRow = 3000;
						}
						//超过不处理
						if(tableArray.size() > maxRow) {
							Row resultDataRow = currentSheet.getRow(i+4);
							String msg = String.format(ResManager.loadKDString("超过%1$s行的sheet不处理，每个sheet的行数目前不允许超过%2$s，请修改excel", "InvoiceExcelImportTask_52", "imc-rim-common"), maxRow, maxRow);
							resultDataRow.createCell(writeCellNum).setCellValue(msg);
							break;
						}
						
						//处理转换报错信息
						if (fieldObject.getBoolean("isResolveError") != null &&  fieldObject.getBoolean("isResolveError")){
							Row resultDataRow = currentSheet.getRow(i+4);
							resultDataRow.createCell(writeCellNum).setCellValue(fieldObject.getString("resolveErrorMsg"));	
							existFailed = Boolean.TRUE;
							continue;
						}
						
						//通用规则校验
						String commonRuleCheckResult = checkCommonRule(fieldObject);
						if(StringUtils.isNotBlank(commonRuleCheckResult)) {
							Row resultDataRow = currentSheet.getRow(i+4);
							resultDataRow.createCell(writeCellNum).setCellValue(commonRuleCheckResult);	
							existFailed = Boolean.TRUE;
							continue;
						}
						
						// A per-row copy of the original row data, taken before tag truncation and
						// the conversions in the validators. Its "result" entry becomes the text
						// written into the result column.
						excelResult = JSONObject.parseObject(fieldObject.toJSONString());
						JSONObject saveResult = new JSONObject();
						//校验发票标注长度是否超过50，超过进行截取
						String tag = fieldObject.getString("tag");
						String tagTips = "";
						// Truncates to the first 50 characters. For example, a 60-character tag
						// keeps characters 0 to 49, and a note is later put in front of the row's
						// success tips.
						if( StringUtils.isNotBlank(tag) && tag.length()>50 ){
							tag = tag.substring(0, 50);
							fieldObject.put("tag", tag);
							tagTips = ResManager.loadKDString("发票标注长度超过50，已截取。", "InvoiceExcelImportTask_3", "imc-rim-common");
						}
						
						// With no sign-off state, the sign-off time and receiver are dropped too,
						// so they are never saved without a state.
						if ( StringUtils.isBlank(fieldObject.get("original_state"))){
							fieldObject.remove("original_state");
							fieldObject.remove("original_time");
							fieldObject.remove("receiver");
							
						}
						
						//增值税发票sheet（通用、专用及电子专票、电子普票）
						if( "general".equals(sheetId) || "special".equals(sheetId)
								|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().toString().equals(sheetId)
								|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().toString().equals(sheetId) ){
							
							//校验增值税相关字段
							String vatRuleCheckResult = checkVatStandardRule(fieldObject,needCheck, invoiceType != null ? invoiceType
									: InputInvoiceTypeEnum.getInvoiceTypeByAwsType(InvoiceConvertUtils.checkInvoiceType(fieldObject.getString("invoice_code"), fieldObject.getString("invoice_no"))));
							// The type passed in the call above is the sheet's numeric type or,
							// for general and special sheets, the type derived from invoice code
							// and number. The derived type may be null when the pair cannot be
							// classified.
							if(StringUtils.isNotBlank(vatRuleCheckResult)) {
								Row resultDataRow = currentSheet.getRow(i+4);
								resultDataRow.createCell(writeCellNum).setCellValue(vatRuleCheckResult);	
								existFailed = Boolean.TRUE;
								continue;
							}
							
							//如果需要查验
							if(needCheck) {
								//查验
								InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
								String invoiceCode = fieldObject.getString("invoice_code");
								String invoiceNo = fieldObject.getString("invoice_no");
								
								//金额
								String invoice_amount = fieldObject.getString("invoice_amount");
								// A blank amount is sent to verification as zero rather than
								// failing here.
								BigDecimal invoiceAmount = BigDecimal.ZERO;
								if( StringUtils.isNotEmpty(invoice_amount)){
									invoiceAmount = new BigDecimal(invoice_amount);
								}
								
								//20位发票号码使用价税合计查验
								if( StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20 ){
									// A 20-character invoice number is verified against the total
									// including tax, not the pre-tax amount. If total_amount is
									// blank, the pre-tax amount or zero is kept.
									String totalAmount = fieldObject.getString("total_amount");
									if( StringUtils.isNotEmpty(totalAmount)){
										invoiceAmount = new BigDecimal(totalAmount);
									}
								}
								
								// needUserRelation "0" tells the collector to skip its
								// user-to-tax-org relation check, and org_id carries the
								// organisation chosen in the row.
								JSONObject businessParam = new JSONObject();
								//组织，查验时，不需要进行用户和税务节点的关系校验
								businessParam.put("org_id", fieldObject.get("org"));
								businessParam.put("needUserRelation", "0");
								// For general and special sheets, invoiceType is still null at
								// this point; it is derived only after a successful check.
								JSONObject checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoiceType, fieldObject.getString("invoice_date"),
										invoiceAmount, fieldObject.getString("check_code"),businessParam);
								logger.info(tableName + "第" + (i+1) + "行查验结果：" + checkResultJson);
								if(checkResultJson != null) {
									logger.info(tableName + "第" + (i+1) + "行api查验耗时统计信息:" + (System.currentTimeMillis() - start) + "===" + checkResultJson.getString("costTime"));
								}
								// Only errcode "0000" counts as a successful check. Any other code
								// becomes a failure message built from errcode, checkStatus and
								// description.
								if( checkResultJson!=null  &&
										"0000".equals(checkResultJson.getString("errcode"))) {
									// The saved invoice is built from the verified data. Row
									// values are layered on only for deduction, sign-off,
									// collection and org fields, so amounts and parties come from
									// verification.
									JSONObject invoice = checkResultJson.getJSONObject("data");
									
									// Copies deduction state and org fields from the row into the
									// verified payload, under the key names that saveInvoice
									// reads.
									setVATProperties(fieldObject,invoice);
									
									// Sheet name and 1-based row number. For example, i = 0
									// becomes fileIndex 1.
									invoice.put("fileName", this.fileName);
									invoice.put("fileIndex",i+1);
									//发票视图基础信息补充完善
									invoice.put("originalState", fieldObject.get("original_state"));	
									invoice.put("originalTime", fieldObject.get("original_time"));
									invoice.put("receiver", fieldObject.get("receiver"));
									invoice.put("collect_type", fieldObject.get("collect_type"));
									invoice.put("excel_all_invoice_import", "1");
									
									//非电子专票、电子普票时，根据发票代码和号码获取发票类型
									if(!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
											&& !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
										//设置发票类型
										String invoiceTypeAws = InvoiceConvertUtils.checkInvoiceType(fieldObject.getString("invoice_code"), fieldObject.getString("invoice_no"));
										// Here the type is re-derived from code and number for
										// every sheet except the two electronic ones, overwriting
										// the sheet-based value. The electronic tax number check
										// below uses this result.
										invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeAws);
									}
									//设置数电票号码
									if(InputInvoiceTypeEnum.isExistEtaxInvoiceNo(invoiceType) && StringUtils.isNotBlank(fieldObject.get("electronic_no"))){
										// An electronic tax number is copied only for types that
										// support it. The literal "-" is always kept, other values
										// only when checkElectronicNo accepts them, and anything
										// else is left out without failing the row.
										if("-".equals(fieldObject.getString("electronic_no"))){
											invoice.put("electronicNo", fieldObject.getString("electronic_no"));
										}else if(InvoiceConvertUtils.checkElectronicNo(fieldObject.getString("electronic_no"))){
											logger.info("数电票长度满足20位要求， 数电票号码：{}",fieldObject.getString("electronic_no"));
											invoice.put("electronicNo", fieldObject.getString("electronic_no"));
										}
									}
									InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
									// Called before saving to mark the organisation fields of the
									// payload as not to be overwritten.
									invoiceSaveService.notOverrideOrg(invoice);

									// Saving also skips the user-relation check, just as
									// verification did.
									invoice.put("needUserRelation", "0");
									saveResult = invoiceCollectService.saveInvoice(invoice, null, null);
									// saveInvoice's result is enriched with the row's expense,
									// voucher and sign-off fields. saveExpense and saveVouch read
									// these same keys after a successful save.
									saveResult.put("serial_no", invoice.get("serialNo"));
									saveResult.put("expense_num", fieldObject.get("expense_num"));
									saveResult.put("resource", fieldObject.get("resource"));
									saveResult.put("expense_status", fieldObject.get("expense_status"));
									saveResult.put("account_date", fieldObject.get("account_date"));
									saveResult.put("vouch_no", fieldObject.get("vouch_no"));
									saveResult.put("original_state", fieldObject.get("original_state"));
									logger.info(new StringBuilder().append("当前发票的签收状态：").append(fieldObject.get("original_state"))
											.append("当前的发票号").append(":")
											.append(fieldObject.getString("invoice_no")).append("发票代码")
											.append("：")
											.append(fieldObject.getString("invoice_code")).append("序列号").append("1：")
											.append(invoice.get("serialNo")).append("序列号")
											.append("2:").append(fieldObject.get("serialNo"))
											.append("序列号").append("3：").append(saveResult.get("serialNo"))
											.toString());
								} else if( checkResultJson!=null ) {
									// Also reached when verification returns a payload whose
									// errcode is not "0000". saveResult stays empty apart from
									// checkFail, so the row ends as failed.
									saveResult.put("checkFail", String.format(ResManager.loadKDString("导入失败：增值税发票查验失败，错误编码：%1$s,查验状态：%2$s，错误描述：%3$s", 
											"InvoiceExcelImportTask_4", "imc-rim-common"), checkResultJson.getString("errcode"),
											checkResultJson.getString("checkStatus"), checkResultJson.getString("description")));
									existFailed = Boolean.TRUE;
								} else {
									saveResult.put("checkFail",
											ResManager.loadKDString("导入失败：增值税发票查验失败。", "InvoiceExcelImportTask_5", "imc-rim-common"));
									existFailed = Boolean.TRUE;
								}
								
							} else {
								
								//设置发票信息是否需要清理
								String invoiceKey = setUpdateItems(fieldObject,invoiceKeys);
								
								//设置发票类型
								if(!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
										&& !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
									//设置发票类型
									String invoiceTypeAws = InvoiceConvertUtils.checkInvoiceType(fieldObject.getString("invoice_code"), fieldObject.getString("invoice_no"));
									// Without verification, the sheet id still decides the type
									// for the electronic sheets. All other VAT rows get their type
									// from code and number, and the result may be null.
									invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeAws);
								}
								String checkStatus = fieldObject.getString("check_status");
								if(StringUtils.isEmpty(checkStatus)) {
									// Rows saved without verification default to check status "4"
									// unless the row gives one.
									fieldObject.put("check_status", "4");
								}

								// A null type here means code and number match no known invoice
								// type. Nothing is saved, but the key is still recorded below.
								if(invoiceType == null) {
									saveResult.put("checkFail", ResManager.loadKDString("导入失败：无法识别的增值税发票，无法获取发票类型。",
											"InvoiceExcelImportTask_6", "imc-rim-common"));
									existFailed = Boolean.TRUE;
								}
								else {
									//保存发票类型，给下一步进行必填参数校验使用
									fieldObject.put("invoiceType", invoiceType);
									// Stored in the row so that checkDeductionFlag, called through
									// checkDetailRule, can read the type from the same object.
									Boolean checkFlag = checkRequiredParam(fieldObject,invoiceType);
									if(checkFlag){
										//数电票号码：不满足条件或校验不通过时不保存
										if(InputInvoiceTypeEnum.isExistEtaxInvoiceNo(invoiceType) && StringUtils.isNotBlank(fieldObject.get("electronic_no"))){
											// Mirrors the verified path: "-" is kept, other values
											// only if checkElectronicNo accepts them. Types
											// without tax-number support, or a blank value, have
											// the field removed before saving.
											if(!"-".equals(fieldObject.getString("electronic_no"))){
												if(InvoiceConvertUtils.checkElectronicNo(fieldObject.getString("electronic_no"))) {
													//直接保存
												}else{
													//校验不通过，不直接保存数电票号码
													fieldObject.remove("electronic_no");
												}
											}
										}else{
											//不满足条件，不直接保存数电票号码
											fieldObject.remove("electronic_no");
										}
										
										ExcelInvoiceSaveService excelInvoiceSaveService = new ExcelInvoiceSaveService(invoiceType);
										//增值税明细规则校验
										BigDecimal maxAmount = CommonUtils.getImportItemBalance();//计算误差金额
										// Only collects warnings and never blocks the save. It
										// also relies on checkVatStandardRule having already
										// turned "9%" into 0.09, so reading tax_rate as a
										// BigDecimal works.
										String detailTips = checkDetailRule(fieldObject,maxAmount);
										
										// Both flags are set on every row saved from a
										// spreadsheet, whatever the detail check reported.
										fieldObject.put("salelist_complete", "1");
										fieldObject.put("excel_all_invoice_import", "1");
										// saveResult must carry "mainId" and "serialNo" for the
										// row to count as saved. The sale-list step below queries
										// the saved record by that serial number.
										saveResult = excelInvoiceSaveService.save(fieldObject);
										
										//如果发票是销货清单类型的发票，则修改附件张数
										if(InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)){
											// The invoice's item rows are reloaded from the
											// database to count them, because the row's JSON may
											// not hold all items after save.
											String serialNo = saveResult.getString("serialNo");
											String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
											String fields = MetadataUtil.getFields(entity);
											DynamicObject dynamicObject = QueryServiceHelper.queryOne(entity,fields, new QFilter[]{new QFilter("serial_no","=",serialNo)});
											if (dynamicObject!=null){
												DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"),entity);
												DynamicObjectCollection collection = (DynamicObjectCollection)invoiceDynamicObject.get("items");
												int size = collection.size();
												// Sale-list invoices with 8 or fewer items keep
												// their sale-list count unchanged.
												if(size > 8){
													double itemsNum = collection.size();
													// One sale-list page per 25 items, rounded up. For
													// example, 9 items give ceil(0.36) = 1, and 30 items
													// give ceil(1.2) = 2.
													double sum=Math.ceil(itemsNum/25.0);
													String mainFields = MetadataUtil.getFields("rim_invoice");
													DynamicObject mainObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields, new QFilter[]{new QFilter("serial_no","=",serialNo)});
													// Loaded by serial number from rim_invoice. If no
													// main record matched, mainObject is null and set
													// throws, so this row is reported through the
													// row-level catch.
													mainObject.set("salelist_sum",Integer.valueOf((int) sum));
													SaveServiceHelper.save(new DynamicObject[]{mainObject});
													//处理发票附件关系
													RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
													// Attachment relations are rebuilt from saveResult
													// only after the page count has been saved.
													recognitionCheckHelper.dealInvoiceAttachRelation(saveResult);
												}
											}
										}
										
										// Warnings only. The row still counts as imported, with
										// the tips shown after the success text.
										if(StringUtils.isNotBlank(detailTips)) {
											saveResult.put("detailTips", detailTips);
										}
										
									} else {
										saveResult.put("checkFail",
												ResManager.loadKDString("导入失败：必填参数为空，请检查标红的必填字段是否为空，或当前模板是否为最新模板。", "InvoiceExcelImportTask_7", "imc-rim-common"));
										existFailed = Boolean.TRUE;
									}									
								}
								
								//记录已处理的发票key
								invoiceKeys.add(invoiceKey);
							}
						} else {
							//其他类型发票直接通过excel导入
							fieldObject.put("invoiceType", invoiceType);
							// Non-VAT sheets use the numeric type from the sheet id and skip
							// verification and the VAT rule checks altogether.
							fieldObject.put("excel_all_invoice_import", "1");
							// The required-field check runs before setUpdateItems and before the
							// save. For train rows it copies travel_date into invoice_date, and
							// for customs rows it copies total_tax_amount into total_amount.
							Boolean checkFlag = checkRequiredParam(fieldObject,invoiceType);
							// The key is computed whether or not the required check passes, so
							// even a failed row marks its invoice as already seen for later rows.
							String invoiceKey = setUpdateItems(fieldObject,invoiceKeys);
							if(checkFlag){
								//抵扣状态校验
								String detailTips = checkDeductionFlag(fieldObject);
								// A fresh save service per row, built for the sheet's type.
								ExcelInvoiceSaveService excelInvoiceSaveService = new ExcelInvoiceSaveService(invoiceType);
								saveResult = excelInvoiceSaveService.save(fieldObject);
								if(StringUtils.isNotBlank(detailTips)) {
									saveResult.put("detailTips", detailTips);
								}
							} else {
								saveResult.put("checkFail",
										ResManager.loadKDString("导入失败：必填参数为空", "InvoiceExcelImportTask_8", "imc-rim-common"));
								existFailed = Boolean.TRUE;
							}
							
							//记录已处理的发票key
							invoiceKeys.add(invoiceKey);
						}
						
						//拼接温馨提示信息
						if( saveResult != null && StringUtils.isNotBlank(tagTips) ) {
							// The tag-truncation note always comes first, in front of any detail
							// or deduction tips.
							String detailTips = saveResult.getString("detailTips");
							if(  StringUtils.isNotBlank(detailTips) ){
								detailTips = tagTips + detailTips;
							} else {
								detailTips = tagTips;
							}
							saveResult.put("detailTips", detailTips);
						}
						
						// Outcomes are judged in a fixed order: no save result, then a checkFail
						// message, then a missing mainId, and only then success.
						if ( saveResult == null ){
							excelResult.put("result", ResManager.loadKDString("导入失败", "InvoiceExcelImportTask_9", "imc-rim-common"));
							existFailed = Boolean.TRUE;
						} else if ( ! StringUtils.isBlank(saveResult.get("checkFail")) ){
							excelResult.put("result", saveResult.get("checkFail"));
							existFailed = Boolean.TRUE;
						} else if ( StringUtils.isBlank(saveResult.get("mainId")) ){
							// A result without mainId is treated as a failed save, even if it
							// holds no error text.
							excelResult.put("result", ResManager.loadKDString("导入失败", "InvoiceExcelImportTask_9", "imc-rim-common"));
							existFailed = Boolean.TRUE;
						}else{
							if( StringUtils.isEmpty(saveResult.getString("detailTips")) ){
								excelResult.put("result", ResManager.loadKDString("导入成功", "InvoiceExcelImportTask_10", "imc-rim-common"));
							}else{
								excelResult.put("result", String.format(ResManager.loadKDString("导入成功,温馨提示：%1$s", "InvoiceExcelImportTask_11", "imc-rim-common"), saveResult.getString("detailTips")));
							}
							//同一sheet中同一发票只保存一次报销及凭证关联
							String serialNo = saveResult.getString("serial_no");
							// Set.add returns false for a serial number already seen in this
							// sheet. The expense and voucher links are therefore built only for
							// the first successful row of each invoice.
							if(savedSerialNos.add(serialNo)) {
								//发票报销
								saveExpense(saveResult);
								
								//发票会计凭证
								String accountDateStr = null;
								// A blank account_date leaves accountDateStr null, and saveVouch
								// then returns early.
								if( StringUtils.isBlank(saveResult.getString("account_date")) ){
								}else{
									accountDateStr = saveResult.getString("account_date");
								}
								//获取处理后的日期类型会计期间
								if ( accountDateStr != null ){
									// The period is entered as year and month. For example,
									// "202403" becomes a Date for the first day of that month,
									// which saveVouch then reads back with getDate.
									saveResult.put("account_date", DateUtils.stringToDate(accountDateStr, "yyyyMM"));
								}
								// Runs after saveExpense. saveResult here still holds "serial_no",
								// "resource", "vouch_no" and the converted "account_date".
								saveVouch(saveResult);
							}
							
						}
							
					} catch(Exception e){
						// Any exception inside a row, including the validation KDBizExceptions and
						// save errors, fails only that row. The loop carries on with the next one.
						logger.error("导入失败,失败原因：",e);
						excelResult.put("result", String.format( ResManager.loadKDString("导入失败：%1$s。", "InvoiceExcelImportTask_12", "imc-rim-common"), e.getMessage() ) );
						existFailed = Boolean.TRUE;
					}
					// Only rows that reach the end of the try, or its catch, are collected; rows
					// that were rejected early and continued are not.
					rowList.add(excelResult);
					// Assumes row i+4 exists in the sheet. A data element without a physical row
					// would make getRow return null and fail the whole run.
					Row resultDataRow = currentSheet.getRow(i+4);
					resultDataRow.createCell(writeCellNum).setCellValue(excelResult.getString("result"));
				}
				// Row index 1, column 0, gets the warning that some rows failed; sheets where
				// every row passed are left unchanged.
				if ( existFailed ){
					Row tipsDataRow = currentSheet.getRow(1);
					tipsDataRow.createCell(0).setCellValue(ResManager.loadKDString("存在引入失败的发票，请向右拉动表格查看失败原因。", "InvoiceExcelImportTask_13", "imc-rim-common"));
				}
				// Row results are grouped by sheet id.
				checkParamMap.put(sheetId, rowList);
				
				//根据workbook获取结果
				byte[] bytes = null;
				// The whole workbook is serialised again after every sheet. Each upload therefore
				// holds the results of all sheets done so far, and the last URL holds the complete
				// file.
				os = new ByteArrayOutputStream();
				workbook.write(os);
				bytes = os.toByteArray();
				String exportFileName = String.format(ResManager.loadKDString("%1$s_导入结果_%2$s", "InvoiceExcelImportTask_60", "imc-rim-common"), 
						DateUtils.format(new Date(), "yyyyMMddHHmmss"), fileName);
				fin = new ByteArrayInputStream(bytes);
				int cacheTimes = CommonUtils.getTempFileMaxTimeout();
				// Uploads the result file to the temporary file cache and gets a download URL
				// back. It expires after the same timeout used for the status entries.
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, fin, cacheTimes);
				// Still in progress. The URL is published after each sheet so a poller can
				// download partial results before the run ends.
				excelImportStatus = "1";
				excelImportResult.put("resolve_status", excelImportStatus);
				excelImportResult.put("url", url);
				excelImportResult.put("export_file_name", url);
				// Overwrites the run's cache entry, so only the newest URL stays visible. The fin
				// and os streams from this sheet are replaced on the next sheet without being
				// closed in between.
				CacheHelper.put(fileId, excelImportResult.toJSONString(),cacheTimes);
				//优化gc用
				bytes = null;
			}
			// Status "3" when no sheet had any data rows, otherwise "2"; failed rows alone do not
			// produce "3".
			if ( isEmptySheet ){
				excelImportStatus = "3";
			}else{
				excelImportStatus = "2" ;
			}
			excelImportResult.put("resolve_status", excelImportStatus);
			// The final status entry uses a fixed timeout of 864000 instead of the configured
			// temp-file timeout used while running.
			CacheHelper.put(fileId, excelImportResult.toJSONString(),864000);
		} catch (Exception e) {
			// Any failure outside the per-row try ends the run with status "3", even if earlier
			// sheets were already saved and uploaded.
			excelImportStatus = "3" ;
			excelImportResult.put("resolve_status", excelImportStatus);
			CacheHelper.put(fileId, excelImportResult.toJSONString(),864000);
			logger.error("获取excel异步处理结果出错：", e);
			// Rethrown after the status is cached. Since run does not catch it, the exception
			// reaches the executor thread that called run.
			throw new MsgException(e, ResManager.loadKDString("获取excel异步处理结果出错，执行失败", "InvoiceExcelImportTask_14", "imc-rim-common"));
		} finally {
			// Closes the streams of the last processed sheet and the workbook, whether the run
			// succeeded or not.
			IOUtils.closeQuietly(fin);
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(workbook);
		}
		checkParamList.add(checkParamMap);
	}
	
	/**
	 * 设置判重key
	 * @param fieldObject
	 * @param invoiceKeys
	 * @return
	 */
	private String setUpdateItems(JSONObject fieldObject,Set<String> invoiceKeys) {
		// Builds the duplicate-detection key from the invoice number, or for customs payment forms
		// the declaration number, both read through CommonUtils.getJsonValue. The result is
		// trimmed, with null turned into "".
		String invoiceNo = StringUtils.trimToEmpty(CommonUtils.getJsonValue(fieldObject, String.class, true,
				new String[] { "invoice_no", "custom_declaration_no", }));
		String invoiceCode = fieldObject.getString("invoice_code");
		
		String invoiceKey = null;
		if ( StringUtils.isNotEmpty(invoiceCode) ){
			// Code and number are joined with no separator. For example, code "3100" and number
			// "1234" give the key "31001234".
			invoiceKey = invoiceCode.concat(invoiceNo);
		} else {
			invoiceKey = invoiceNo;
		}
		
		// Only the first row with a given key in this sheet gets needClear = TRUE. The caller adds
		// the key after processing, so later rows with the same key leave the flag unset.
		if(CollectionUtils.isEmpty(invoiceKeys) || ! invoiceKeys.contains(invoiceKey)) {
			//本次导入中首次出现的发票，标记需要清理
			fieldObject.put("needClear", Boolean.TRUE);
		}
		return invoiceKey;
	}
	
	/**
	 * 校验通用规则
	 * @param invoice
	 * @return
	 */
	private String checkCommonRule(JSONObject invoice) {
		
		// Checks expense and voucher consistency for every sheet type and returns the first rule
		// broken, or null. Expense status "30" or "60" needs an expense number, an expense number
		// needs a status, status "65" needs both account date and voucher number, and those two
		// must be filled or empty together.
		String expenseStatus = invoice.getString("expense_status");
		String expenseNum = invoice.getString("expense_num");
		
		//发票业务状态为“审核中”、“已报销”状态时，业务单据号码不能为空
		if( StringUtils.isNotEmpty(expenseStatus) &&
				("30".equals(expenseStatus) || "60".equals(expenseStatus)) 
				&& StringUtils.isEmpty(expenseNum)) {
			return ResManager.loadKDString("导入失败：发票业务状态为“审核中”、“已报销”状态时，业务单据号码不能为空。",
					"InvoiceExcelImportTask_15", "imc-rim-common");
		}
		//业务单据号码有值时，报销状态不能为空
		if( StringUtils.isNotEmpty(expenseNum) && StringUtils.isEmpty(expenseStatus) ) {
			return ResManager.loadKDString("导入失败：业务单据号码有值时，报销状态不能为空。",
					"InvoiceExcelImportTask_16", "imc-rim-common");
		}
		
		// Compared with ObjectUtils.isEmpty because these values may be non-string cell values.
		Object accountDate = invoice.get("account_date");
		Object vouchNo = invoice.get("vouch_no");
		
		//发票业务状态为“已入账”状态时，“会计属期”和“凭证号”均不能为空
		if( StringUtils.isNotEmpty(expenseStatus) && "65".equals(expenseStatus) 
				&& (ObjectUtils.isEmpty(accountDate) || ObjectUtils.isEmpty(vouchNo)) ) {
			return ResManager.loadKDString("导入失败：发票业务状态为“已入账”状态时，“会计属期”和“凭证号”均不能为空。",
					"InvoiceExcelImportTask_17", "imc-rim-common");
		}
		
		//“会计属期”和“凭证号”同时填或同时为空
		if( (ObjectUtils.isEmpty(accountDate) && !ObjectUtils.isEmpty(vouchNo)) ||
				(!ObjectUtils.isEmpty(accountDate) && ObjectUtils.isEmpty(vouchNo)) ){
			return ResManager.loadKDString("导入失败：“会计属期”和“凭证号”同时填或同时为空。",
					"InvoiceExcelImportTask_18", "imc-rim-common");
		}
		
		// null means the row passes every common rule.
		return null;
	}
	
	/**
	 * 规则校验
	 * @param invoice
	 * @return
	 */
	private String checkVatStandardRule(JSONObject invoice,Boolean needCheck,Long invoiceType) {
		
		// Returns the first VAT rule broken as a message, or null when all pass, after
		// checkDeduction runs last. Only when needCheck is false does it also rewrite tax_rate and
		// num in the row, so later steps read normalised values.
		if(invoice == null){
			return ResManager.loadKDString("导入失败：发票数据为空，请在excel中填入正确发票信息。",
					"InvoiceExcelImportTask_19", "imc-rim-common");
		}
		
		String invoiceStatus = invoice.getString("invoice_status");
		
		//只对签收时间的格式进行校验
		String originalTime = invoice.getString("original_time");
		// Only the sign-off time format is validated here; a value that fails to parse rejects the
		// row.
		if(StringUtils.isNotEmpty(originalTime)) {
			//时间格式
			try {
				DateUtils.stringToDate(originalTime, "yyyy-MM-dd HH:mm:ss");
			} catch (Exception e) {
				return ResManager.loadKDString("导入失败：发票签收时间格式错误，请在excel中正确填入发票信息。",
						"InvoiceExcelImportTask_51", "imc-rim-common");
			}
		}
		
		// These values are read once and used by the status and deduction rules below.
		String deductionFlag = invoice.getString("deduction_flag");
		String deductionPurpose = invoice.getString("deduction_purpose");
		String authenticateFlag = invoice.getString("authenticate_flag");
		
		Object selectTime = invoice.get("select_time");
		Object authenticateTime = invoice.get("authenticate_time");
		Object taxPeriod = invoice.get("tax_period");

		String transportDeduction = invoice.getString("transport_deduction");
		
		// An invoice that is not in normal status ("0") and whose type can be deducted must have
		// every deduction and certification field empty.
		String notDeductibleType = invoice.getString("not_deductible_type");
		
		//当发票状态非正常状态时，抵扣状态、抵扣用途、认证状态、选中时间、认证时间、税期不能有值
		if(!"0".equals(invoiceStatus) && InputInvoiceTypeEnum.canDeduction(invoiceType) 
				&& (!StringUtils.isEmpty(deductionFlag) 
						|| !StringUtils.isEmpty(deductionPurpose)
						|| !StringUtils.isEmpty(authenticateFlag)
						|| !ObjectUtils.isEmpty(selectTime)
						|| !ObjectUtils.isEmpty(authenticateTime)
						|| !ObjectUtils.isEmpty(taxPeriod)
						)) {
			return ResManager.loadKDString("导入失败:发票状态为非'正常'状态时，标绿字段需为空。",
					"InvoiceExcelImportTask_20", "imc-rim-common");
		}
		
		//当抵扣状态为“不可抵扣”时,没有抵扣用途
		if(!StringUtils.isEmpty(deductionPurpose) && "0".equals(deductionFlag)) {
			// The order of the rules matters: the first failing rule decides the message the user
			// sees.
			return ResManager.loadKDString("导入失败：抵扣状态为“不可抵扣”时,没有抵扣用途。",
					"InvoiceExcelImportTask_21", "imc-rim-common");
		}
		
		//当抵扣用途不为空时，勾选状态不能为空且不能为“未勾选”状态
		if(!StringUtils.isEmpty(deductionPurpose) && 
				(StringUtils.isEmpty(authenticateFlag) || "0".equals(authenticateFlag) || ResManager.loadKDString("未勾选",
						"InvoiceExcelImportTask_22", "imc-rim-common").equals(authenticateFlag))) {
			return ResManager.loadKDString("导入失败：抵扣用途不为空时，勾选状态不能为空且不能为“未勾选”状态",
					"InvoiceExcelImportTask_23", "imc-rim-common");
		}
		
		//当抵扣用途为“抵扣”时,“不抵扣原因”必须为空
		if (("1".equals(deductionPurpose) || ResManager.loadKDString("抵扣",
				"InvoiceExcelImportTask_24", "imc-rim-common").equals(deductionPurpose)) && !StringUtils.isEmpty(notDeductibleType)) {
			return ResManager.loadKDString("导入失败：抵扣用途为“抵扣”时，“不抵扣原因”必须为空。",
					"InvoiceExcelImportTask_25", "imc-rim-common");
		}
		
		//税率只保留数值，百分数转换为小数
		String taxRate = invoice.getString("tax_rate");
		// Tax rate, quantity and amount checks run only when verification is off, since
		// verification supplies those values otherwise.
		Double taxRateDouble = 0.0d;
		if(StringUtils.isNotEmpty(taxRate) && !needCheck) {
			try {
				// A percent value is stored back as a fraction. For example, "9%" becomes 9.0 /
				// 100 = 0.09. A value without "%", such as "0.09", is range-checked but left as
				// entered.
				if(taxRate.endsWith("%")) {
					taxRate = taxRate.substring(0, taxRate.lastIndexOf('%'));
					taxRateDouble = Double.parseDouble(taxRate);
					taxRateDouble = taxRateDouble / 100;
					invoice.put("tax_rate", taxRateDouble);
				}else {
					taxRateDouble = Double.parseDouble(taxRate);
				}
				// Accepted range is 0 to 1 inclusive. For example, "150%" gives 1.5 and is
				// rejected, and an unparsable value such as "9 %%" ends in the format-error catch.
				if(taxRateDouble > 1D || taxRateDouble < 0D) {
					return ResManager.loadKDString("导入失败：税率格式有误,税率的值为（0%，100%]。",
							"InvoiceExcelImportTask_26", "imc-rim-common");
				}
			}catch(Exception e){
				return ResManager.loadKDString("导入失败：税率格式有误,税率的格式形如:9%",
						"InvoiceExcelImportTask_27", "imc-rim-common");
			}
		}
		
		//数量转换为BigDecimal
		String numObj = invoice.getString("num");
		// Quantity is stored back as a BigDecimal so checkDetailRule can read it directly.
		if(!ObjectUtils.isEmpty(numObj) && !needCheck) {
			try {
				BigDecimal num = BigDecimalUtil.transDecimal(numObj);
				invoice.put("num", num);
			}catch(Exception e) {
				return ResManager.loadKDString("导入失败：明细数量的格式有误。",
						"InvoiceExcelImportTask_28", "imc-rim-common");
			}
		}
		
		//金额的判断，有效税额不大于税额
		try {
			// getBigDecimal throws for non-numeric text. That failure is reported by the catch
			// below as a format error of the amount fields.
			BigDecimal effectiveTaxAmount = invoice.getBigDecimal("effective_tax_amount");
			BigDecimal totalTaxAmount = invoice.getBigDecimal("total_tax_amount");
			if(!ObjectUtils.isEmpty(effectiveTaxAmount) && !ObjectUtils.isEmpty(totalTaxAmount) 
					&& !needCheck && totalTaxAmount.compareTo(effectiveTaxAmount) < 0) {
				return ResManager.loadKDString("导入失败：“有效税额”应小于等于“税额”。",
						"InvoiceExcelImportTask_29", "imc-rim-common");
			}
			
			//价税合计金额 = 金额 + 税额
			BigDecimal invoiceAmount = invoice.getBigDecimal("invoice_amount");
			// Uses compareTo, so scale does not matter. For example, amount 100.00 with tax 13.00
			// matches a total of 113 or 113.00, but a total of 113.01 fails.
			BigDecimal totalAmount = invoice.getBigDecimal("total_amount");
			if(!ObjectUtils.isEmpty(invoiceAmount) && !ObjectUtils.isEmpty(totalTaxAmount) 
					&& !ObjectUtils.isEmpty(totalAmount)
					&& !needCheck && totalAmount.compareTo(invoiceAmount.add(totalTaxAmount)) != 0) {
				return ResManager.loadKDString("导入失败:价税合计 = 税额 + 不含税金额",
						"InvoiceExcelImportTask_30", "imc-rim-common");
			}
			
			
		} catch(Exception e) {
			return ResManager.loadKDString("导入失败:“有效税额”、“税额”、“不含税金额”或“价税合计”格式错误。",
					"InvoiceExcelImportTask_31", "imc-rim-common");
		}
		
		
		// Certification-state rules run last and only if everything above passed.
		return checkDeduction(invoice);
	}
	
	/**
	 * Collects warnings about the item line instead of rejecting the row. Every problem found is
	 * appended to one string, and the row is saved regardless. Non-numeric values are turned into
	 * KDBizExceptions whose message is appended by the outer catch.
	 */
	private String checkDetailRule(JSONObject invoice,BigDecimal maxAmount) {
		
		if(invoice == null) {
			return null;
		}
		
		// Starts empty rather than null, so the caller's isNotBlank test decides whether any tip
		// exists.
		String detailMsg = "";
		
		//价税合计
		if(ObjectUtils.isEmpty(invoice.get("total_amount"))) {
			detailMsg = ResManager.loadKDString("价税合计为空;",
					"InvoiceExcelImportTask_32", "imc-rim-common");
		}
		// Once one field fails to convert, the later checks in this block are skipped and only the
		// conversion error is appended.
		try {
			BigDecimal num = null;
			BigDecimal unitPrice = null;
			BigDecimal taxAmount = null;
			BigDecimal taxRate = null;
			String goodsCode = null;
			BigDecimal detailAmount = null;
			try {
				num = invoice.getBigDecimal("num");
			}catch(Exception e) {
				throw new KDBizException(ResManager.loadKDString("获取明细数量出错，数量必须是数字。",
						"InvoiceExcelImportTask_33", "imc-rim-common"));
			}
			
			try {
				unitPrice =invoice.getBigDecimal("unit_price");
			}catch(Exception e) {
				throw new KDBizException(ResManager.loadKDString("获取明细单价出错，单价必须是数字。",
						"InvoiceExcelImportTask_34", "imc-rim-common"));
			}
			
			try {
				detailAmount = invoice.getBigDecimal("detail_amount");
			} catch (Exception w) {
				throw new KDBizException(ResManager.loadKDString("获取明细金额出错，明细金额必须是数字。", 
						"InvoiceExcelImportTask_35", "imc-rim-common"));
			}
			
			try {
				taxAmount = invoice.getBigDecimal("tax_amount");
			} catch (Exception w) {
				throw new KDBizException(ResManager.loadKDString("获取明细税额出错，明细税额必须是数字。", 
						"InvoiceExcelImportTask_36", "imc-rim-common"));
			}
			
			try {
				taxRate = invoice.getBigDecimal("tax_rate");
			} catch (Exception w) {
				throw new KDBizException(ResManager.loadKDString("获取明细税率出错，税率必须是数字。", 
						"InvoiceExcelImportTask_37", "imc-rim-common"));
			}
			
			try {
				goodsCode = invoice.getString("goods_code");
			} catch (Exception e) {
				throw new KDBizException(ResManager.loadKDString("获取税收分类编码出错，税收分类编码为字符串。",
						"InvoiceExcelImportTask_38", "imc-rim-common"));
			}
			
			//抵扣状态校验
			String deductionFlagResult = checkDeductionFlag(invoice);
			// May clear deduction fields in the row before it is saved, through
			// checkDeductionFlag.
			if(StringUtils.isNotEmpty(deductionFlagResult)) {
				detailMsg = detailMsg.concat(deductionFlagResult).concat(";");
			}
			
			// “数量”和“单价”需同时填写或同时不填
			if ( (num == null && unitPrice != null) || (num != null && unitPrice == null) ) {
				detailMsg = detailMsg.concat(ResManager.loadKDString("“数量”和“单价”同时填写或同时不填。", 
						"InvoiceExcelImportTask_39", "imc-rim-common"));
			}
			
			// The product is rounded half-up to 2 decimals before comparing. For example, 3 ×
			// 3.335 = 10.005 becomes 10.01, so a detail amount of 10.01 passes, while a missing
			// detail amount always fails.
			if(num!=null && unitPrice!=null) {
				BigDecimal multiply = unitPrice.multiply(num).setScale(2,RoundingMode.HALF_UP);
				if ( detailAmount == null || detailAmount.compareTo(multiply) != 0 ){
					detailMsg = detailMsg.concat(
							ResManager.loadKDString("“数量”与“单价”的乘积不等于“金额”。",
									"InvoiceExcelImportTask_40", "imc-rim-common"));
				}
			}
			
			if(num!=null && unitPrice!=null && taxAmount!=null && taxRate!=null) {
				// The expected tax is unitPrice × num × taxRate rounded to 2 decimals. For
				// example, 2 × 50 × 0.13 = 13.00, and an entered tax of 13.05 gives an offset of
				// 0.05.
				BigDecimal offsetPrice = taxAmount.subtract(unitPrice.multiply(num).multiply(taxRate).setScale(2,RoundingMode.HALF_UP));
				// maxAmount comes from CommonUtils.getImportItemBalance. Only an offset strictly
				// larger than it adds a tip.
				if ( offsetPrice.abs().compareTo(maxAmount) > 0 ){
					detailMsg = detailMsg.concat(String.format( ResManager.loadKDString("计算的税额与实际填入的税额的偏差值超过了%s。", 
							"InvoiceExcelImportTask_41", "imc-rim-common"), maxAmount.toPlainString() ) );
				}
					
			}
			
			
			
			//税收分类编码
			if ( !StringUtils.isBlank(goodsCode) ) {
				// A wrong length is reported, but the database lookup below still runs.
				if ( goodsCode.length() != 19 ) {
					detailMsg = detailMsg.concat(ResManager.loadKDString("税收分类编码长度应为19位。", 
							"InvoiceExcelImportTask_42", "imc-rim-common"));
				}
				QFilter goodsCodeFilter = new QFilter("mergecode","=",goodsCode);
				// Looks up the tax classification by its merged code and compares the entered rate
				// with the stored rate using compareTo, so 0.13 equals 0.130.
				DynamicObject taxRateCodeObj = QueryServiceHelper.queryOne("er_taxclasscode", "id, mergecode, name, taxrate", new QFilter[] { goodsCodeFilter });
				if ( ObjectUtils.isEmpty(taxRateCodeObj)) {
					detailMsg = detailMsg.concat(ResManager.loadKDString("数据库中找不到该“税收分类编码”。", 
							"InvoiceExcelImportTask_43", "imc-rim-common"));
				} else {
					if( taxRate!=null && taxRate.compareTo(taxRateCodeObj.getBigDecimal("taxrate")) !=0 ) {
						detailMsg = detailMsg.concat(ResManager.loadKDString("录入的税率与数据库中该税收分类编码的下的税率不一致。", 
								"InvoiceExcelImportTask_44", "imc-rim-common"));
					}
				}
			}
		} catch(Exception e){
			// Appends the conversion or query error message after any tips gathered before it.
			detailMsg = detailMsg.concat(
					String.format( ResManager.loadKDString("数量，单价，金额，税率，税收分类编码或税额的格式不正确;错误明细：%1$s", 
							"InvoiceExcelImportTask_45", "imc-rim-common"),  e.getMessage() ));
		}
		
		// An empty string means no warnings.
		return detailMsg;
	}
	
	/**
	 * 校验抵扣标记，根据发票当前信息重新校验抵扣标记，如果和用户选择的值不符，就清空发票上和抵扣相关的json字段
	 * @param invoice
	 * @return
	 */
	private String checkDeductionFlag(JSONObject invoice) {
		//发票信息是否满足抵扣条件
		Long invoiceType = invoice.getLong("invoiceType");
		// Applies only to types that can be deducted. For the others it returns null and the row
		// is left as it is.
		if(InputInvoiceTypeEnum.canDeduction(invoiceType)) {
			String userDeductionFlag = invoice.getString("deduction_flag");
			JSONObject invoiceParam = new JSONObject();
			invoiceParam.put("invoiceStatus", invoice.getString("invoice_status"));
			if(!ObjectUtils.isEmpty(invoice.getDate("invoice_date"))) {
				invoiceParam.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"), "yyyy-MM-dd"));
			}
			invoiceParam.put("totalTaxAmount", invoice.get("total_tax_amount"));
			invoiceParam.put("taxAmount", invoice.get("tax_amount"));
			invoiceParam.put("invoiceType", invoiceType);
			// The system's own decision on deductibility is computed from status, date, tax
			// amounts and type, independently of what the user entered.
			String sysDeductionFlag = DeductionConstant.canBeDeductionForTaxInvoice(invoiceParam);
			// Fires only when the user said deductible ("1") and the system says not deductible
			// ("0"). The deduction fields are cleared in the row itself, so the later save never
			// stores them.
			if("1".equals(userDeductionFlag) && "0".equals(sysDeductionFlag)) {
				invoice.put("deduction_purpose", "");
				invoice.put("not_deductible_type", "");
				invoice.put("authenticate_flag", "");
				invoice.put("select_time", null);
				invoice.put("authenticate_time", null);
				invoice.put("tax_period", "");
				return ResManager.loadKDString("系统判断发票不可抵扣，与填入值不符。保存时已自动清除标绿字段内容。", 
						"InvoiceExcelImportTask_46", "imc-rim-common");
			}
		}
		return null;
	}
	
	/**
	 * Checks that each certification state has its dependent fields: "4" needs tax period and
	 * purpose, "1" also needs selection time, "2" or "3" also need certification time, and a
	 * transport deduction of "1" or "2" needs a tax period. Returns the first failure or null.
	 */
	private String checkDeduction(JSONObject invoice) {
		
		//当认证状态为“预勾选”状态时，“抵扣用途”和“税期”均不允许为空
		if( "4".equals(invoice.getString("authenticate_flag")) && 
				(ObjectUtils.isEmpty(invoice.getString("tax_period")) || 
						ObjectUtils.isEmpty(invoice.getString("deduction_purpose"))) ) {
			return ResManager.loadKDString("导入失败:预勾选状态,抵扣用途和税期均不允许为空",
					"InvoiceExcelImportTask_47", "imc-rim-common");
		}
		
		//当认证状态为“已勾选”状态时，“抵扣用途”，“勾选时间”和“税期”均不允许为空
		if( "1".equals(invoice.getString("authenticate_flag")) &&
				(ObjectUtils.isEmpty(invoice.getDate("select_time")) || ObjectUtils.isEmpty(invoice.getString("tax_period")) ||
						ObjectUtils.isEmpty(invoice.getString("deduction_purpose")))) {
			return ResManager.loadKDString("导入失败:已勾选状态,抵扣用途，勾选时间和税期均不允许为空",
					"InvoiceExcelImportTask_48", "imc-rim-common");
		}
		
		//当认证状态为2或3时，“认证时间”，“抵扣用途”，“勾选时间”和“税期”均不允许为空
		if( ("2".equals(invoice.getString("authenticate_flag")) || "3".equals(invoice.getString("authenticate_flag"))) &&
				(ObjectUtils.isEmpty(invoice.getDate("select_time")) || ObjectUtils.isEmpty(invoice.getString("tax_period")) ||
						ObjectUtils.isEmpty(invoice.getString("deduction_purpose")) || ObjectUtils.isEmpty(invoice.getDate("authenticate_time")) )) {
			return ResManager.loadKDString("导入失败:认证状态,抵扣用途，勾选时间，税期和认证时间均不允许为空",
					"InvoiceExcelImportTask_49", "imc-rim-common");
		}
		
		//当旅客运输抵扣为预抵扣或已抵扣时，抵扣税期不能为空
		if( ("1".equals(invoice.getString("transport_deduction")) || "2".equals(invoice.getString("transport_deduction")) )
				&& ObjectUtils.isEmpty(invoice.getString("tax_period"))) {
			return ResManager.loadKDString("导入失败:旅客运输抵扣为预抵扣或已抵扣时，抵扣税期不能为空",
					"InvoiceExcelImportTask_50", "imc-rim-common");
		}
		
		return null;
	}

	/**
	 * Only adds file name, upload time and user id to the given JSON. The cache writes happen in
	 * doTask.
	 */
	private void cacheImportResult(JSONObject fileImportResult) {
		fileImportResult.put("excel_name", this.fileName);
		fileImportResult.put("upload_time", new Date());
		fileImportResult.put("operate_user",rc.getUserId());
	}
	
	/**
	 * Checks the fields each invoice type must have and returns FALSE if any is blank. A type that
	 * none of the branches match, including null, passes. When the check passes, some values are
	 * also copied into the fields the save expects.
	 */
	private Boolean checkRequiredParam(JSONObject fieldObject,Long invoiceType) {
		Boolean checkFlag = Boolean.TRUE;
		//普票，电票，运输，轮船，出租车，路桥，金融保险类视图校验
		if( (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType) 
				|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType))
				&& (StringUtils.isBlank(fieldObject.getString("invoice_code"))
						|| StringUtils.isBlank(fieldObject.getString("invoice_no")) 
						|| StringUtils.isBlank(fieldObject.getString("invoice_date"))
						|| StringUtils.isBlank(fieldObject.getString("total_amount"))) ) {
			checkFlag = Boolean.FALSE;
		}
		//校验火车票
		if ( InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) ) {
			if( StringUtils.isBlank(fieldObject.getString("train_num"))
					|| StringUtils.isBlank(fieldObject.getString("sequence_no")) 
					|| StringUtils.isBlank(fieldObject.getString("travel_date")) 
					|| StringUtils.isBlank(fieldObject.getString("total_amount")) 
					|| StringUtils.isBlank(fieldObject.getString("passenger_name")) ) {
				checkFlag = Boolean.FALSE;
			}
			if( checkFlag ) {
				// Train tickets have no invoice date column, so the travel date is used as the
				// invoice date, but only when all required fields are present.
				fieldObject.put("invoice_date", fieldObject.getString("travel_date"));
			}
		}
		//校验机票行程单
		if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			if( StringUtils.isBlank(fieldObject.getString("eticket_no"))
					|| StringUtils.isBlank(fieldObject.getString("print_num")) 
					|| StringUtils.isBlank(fieldObject.getString("invoice_date")) 
					|| StringUtils.isBlank(fieldObject.getString("total_amount")) ) {
				checkFlag = Boolean.FALSE;
			}
		}

		//校验定额
		if(InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
			if( StringUtils.isBlank(fieldObject.getString("invoice_code"))
					|| StringUtils.isBlank(fieldObject.getString("invoice_no"))
					|| StringUtils.isBlank(fieldObject.getString("total_amount")) ) {
				checkFlag = Boolean.FALSE;
			}
		}

		//校验完税证明
		if( InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
			if( StringUtils.isBlank(fieldObject.getString("tax_paid_proof_no"))
					|| StringUtils.isBlank(fieldObject.getString("invoice_date")) 
					|| StringUtils.isBlank(fieldObject.getString("total_amount"))
					|| StringUtils.isBlank(fieldObject.getString("buyer_tax_no")) ) {
				checkFlag = Boolean.FALSE;
			}
		}
		//校验海关缴款
		if( InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
			if( StringUtils.isBlank(fieldObject.getString("custom_declaration_no"))
					|| StringUtils.isBlank(fieldObject.getString("invoice_date"))
					|| StringUtils.isBlank(fieldObject.getString("total_tax_amount"))) {
				checkFlag = Boolean.FALSE;
			}
		}
		if((InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) 
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType))
				&& (StringUtils.isBlank(fieldObject.getString("invoice_no")) 
						|| StringUtils.isBlank(fieldObject.getString("invoice_date")) 
						|| StringUtils.isBlank(fieldObject.getString("total_amount")))) {
			checkFlag = Boolean.FALSE;
		}
		if(checkFlag) {
			if(InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && 
					!ObjectUtils.isEmpty(fieldObject.get("total_tax_amount"))) {
				// Customs payment forms have no total amount, so the total tax amount stands in
				// for total_amount once the required check has passed.
				fieldObject.put("total_amount", fieldObject.get("total_tax_amount"));
			}
		}
		// FALSE from any earlier branch cannot be reset, since later branches only ever set FALSE.
		return checkFlag;
	}
	
 	/**
 	 * Replaces the spreadsheet-sourced expense links of one saved invoice with the expense numbers
 	 * in the row. Nothing happens unless serial number, expense number and expense status are all
 	 * present.
 	 */
 	private void saveExpense(JSONObject invoice) {
		
		String serialNo = invoice.getString("serial_no");
		String expenseNum = invoice.getString("expense_num");
		String expenseStatus = invoice.getString("expense_status");
		
		if( StringUtils.isBlank(serialNo) || StringUtils.isBlank(expenseNum) || StringUtils.isBlank(expenseStatus)) {
			return;
		}
		String excelresource = "1";
		QFilter serialFilet = new QFilter("serial_no","=",serialNo);
		QFilter resourceFilet = new QFilter("resource","=",excelresource);
		// Earlier links from spreadsheet imports (resource "1") for this serial number are deleted
		// first, so importing again replaces them instead of adding to them. Links from other
		// sources are kept.
		DeleteServiceHelper.delete("rim_expense_relation" ,new QFilter[] {serialFilet,resourceFilet});
		
		// A row can list several expense numbers. Each becomes its own link record with the same
		// status.
		String[] expenseNums = getExpenseNums(expenseNum);
		List<Map<String,String>> addExpenseList = addExpense(expenseNums,expenseStatus,excelresource);
		List<DynamicObject> realtionList = new ArrayList<>(addExpenseList.size());
		for ( Map<String,String> map :addExpenseList ){
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
			obj.set("expense_id",map.get("expense_id"));
			obj.set("expense_type",map.get("expense_type"));
			obj.set("serial_no",serialNo);
			obj.set("resource",excelresource);
			obj.set("expense_num",map.get("expense_num"));
			obj.set("status",expenseStatus);
			realtionList.add(obj);
		}
		// Saved in one batch after all expense records exist, because each link needs the
		// expense_id that addExpense found or created.
		SaveServiceHelper.save(realtionList.toArray(new DynamicObject[0]));
		ExpenseService expenseService = new ExpenseService();
		List<String> serialList = new ArrayList<>(1);
		serialList.add(serialNo);
		// Passes the single serial number to ExpenseService.updateInvoiceMain after the links are
		// saved.
		expenseService.updateInvoiceMain(serialList,null);
	}

	/**
	 * Resolves each expense number to an existing spreadsheet-sourced rim_expense record, creating
	 * and saving a new one when none exists. Returns one id/type/number map per input number, in
	 * input order.
	 */
	private List<Map<String,String>> addExpense(String[] expenseNums,String status,String resource) {
		List<Map<String,String>> list = new ArrayList<>(expenseNums.length);
		if(null != expenseNums && expenseNums.length > 0) {
			// One query covers all numbers, limited to records with resource "1".
			QFilter fileter1 = new QFilter("expense_num","in",expenseNums);
			QFilter fileter2 = new QFilter("resource","=","1");
			DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense",
					"expense_id,expense_num, expense_type", new QFilter[] { fileter1 ,fileter2});
			Map<String, DynamicObject> expneseMap = new HashMap<>(collect.size());
			collect.forEach(obj -> expneseMap.put(obj.getString("expense_num"),obj));
			for( String num : expenseNums) {
				DynamicObject expenseObject = expneseMap.get(num);
				if(  expenseObject == null) {
					// 插入费用单号码
					expenseObject = BusinessDataServiceHelper.newDynamicObject("rim_expense");
					// New records get a random expense_id, the type "invoice_pool_enter", the
					// row's status, and the creator and org from the current request context. Each
					// is saved immediately so its id can be linked.
					expenseObject.set("create_time", new Date());
					expenseObject.set("update_time", new Date());
					expenseObject.set("expense_num",num);
					expenseObject.set("expense_id", UUID.randomUUID());
					expenseObject.set("expense_type", "invoice_pool_enter");
					expenseObject.set("status", status);
					expenseObject.set("resource", resource);
					expenseObject.set("creator_id", RequestContext.get().getCurrUserId());
					expenseObject.set("creator_name", RequestContext.get().getUserName());
					expenseObject.set("orgid", RequestContext.get().getOrgId());
					SaveServiceHelper.save(new DynamicObject[]{expenseObject});
				}
				// The map's expense_num is the number as entered, which is also the lookup key.
				Map<String,String> map = new HashMap<>(4);
				map.put("expense_id", expenseObject.getString("expense_id"));
				map.put("expense_type",expenseObject.getString("expense_type"));
				map.put("expense_num",num);
				list.add(map);
			}
		}
		return list;
	}
	
	/**
	 * Splits on the ASCII comma if one appears after the first character, otherwise on the
	 * full-width comma. For example, "E1,E2" gives ["E1","E2"] and "E1，E2" gives ["E1","E2"]. A
	 * mixed "E1,E2，E3" gives ["E1","E2，E3"], and a string with no comma stays a single element.
	 */
	private String[] getExpenseNums(String expenseNum) {
		if(expenseNum.indexOf(",") > 0) {
			return expenseNum.split(",");
		}
		if(expenseNum.indexOf("，") > 0 ) {
			return expenseNum.split("，");
		}
		return new String[] { expenseNum };
	}
	
	/**
	 * Replaces the voucher link of one saved invoice (bill_type "2") for the row's resource. It
	 * needs serial number, voucher number and an account date already converted to a Date by
	 * doTask.
	 */
	private static void saveVouch(JSONObject invoice) {
		
		String serialNo = invoice.getString("serial_no");
		String resource = invoice.getString("resource");
		String vouchNo = invoice.getString("vouch_no");
		Date accountDate = invoice.getDate("account_date");
		if( StringUtils.isBlank(serialNo) || StringUtils.isBlank(vouchNo) || ObjectUtils.isEmpty(accountDate) ) {
			return;
		}
		QFilter serialFilet1 = new QFilter("billid","=",serialNo);
		QFilter serialFilet2 = new QFilter("bill_type","=","2");
		QFilter resourceFilet = new QFilter("resource","=",resource);
		// Deleting first keeps at most one link per serial number and resource from this path.
		DeleteServiceHelper.delete("rim_vouch_relation" ,new QFilter[] {serialFilet1,serialFilet2,resourceFilet});
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_vouch_relation");
		obj.set("billid",serialNo);
		obj.set("bill_type","2");
		obj.set("resource",resource);
		obj.set("vouch_no",vouchNo);
		obj.set("account_date",accountDate);
		obj.set("account_time", invoice.getDate("account_time"));
		SaveServiceHelper.save(new DynamicObject[]{obj});
		VoucherService voucherService = new VoucherService();
		JSONArray serialList = new JSONArray();
		serialList.add(serialNo);
		// Passes the serial number to VoucherService.updateInvoiceMain after the link is stored.
		voucherService.updateInvoiceMain(serialList);
	}
	
	/**
	 * Moves the row's user-entered deduction, certification, resource and org values into the
	 * verified invoice payload under the camel-case keys that saveInvoice reads.
	 */
	private void setVATProperties(JSONObject fieldObject,JSONObject invoice) {
		invoice.put("deductionFlag", fieldObject.get("deduction_flag"));
		invoice.put("selectTime", fieldObject.get("select_time"));
		invoice.put("authenticateFlag", fieldObject.get("authenticate_flag"));
		invoice.put("authenticateTime", fieldObject.get("authenticate_time"));
		invoice.put("taxPeriod", fieldObject.get("tax_period"));
		invoice.put("resource", fieldObject.get("resource"));
		invoice.put("org_id", fieldObject.get("org"));
		invoice.put("tax_org", fieldObject.get("tax_org"));
		invoice.put("effectiveTaxAmount", fieldObject.getBigDecimal("effective_tax_amount"));
		
		// Purpose and transport deduction from the row are used only when verification returned
		// none, so verified values take priority.
		if(StringUtils.isNotBlank(fieldObject.getString("deduction_purpose")) && StringUtils.isBlank(invoice.get("deductionPurpose"))) {
			invoice.put("deductionPurpose", fieldObject.getString("deduction_purpose"));
		}
		if(StringUtils.isNotBlank(fieldObject.getString("transport_deduction")) && StringUtils.isBlank(invoice.get("transportDeduction"))) {
			invoice.put("transportDeduction", fieldObject.getString("transport_deduction"));
		}
		
		// Set on every verified save, whatever the row's deduction flag.
		invoice.put("allowDeduction", "1");
	}
	
	public static Log getLogger() {
		return logger;
	}

	public static void setLogger(Log logger) {
		InvoiceExcelImportTask.logger = logger;
	}

	public RequestContext getRc() {
		return rc;
	}

	/**
	 * run and cacheImportResult read rc, so replacing it only matters before run starts.
	 */
	public void setRc(RequestContext rc) {
		this.rc = rc;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
