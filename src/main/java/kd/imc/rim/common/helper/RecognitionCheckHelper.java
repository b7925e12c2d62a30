/*
 * Turns an uploaded invoice file into recognised invoice JSON, verifies it, and records sale-list
 * attachments for stored invoices. getFormFileEntity, or its recogType overload, first prepares
 * the file: it splits PDFs, pre-parses OFDs or cuts oversea PDFs into page images.
 * recognitionInvoiceFile then recognises each page, normalises every result, merges multi-page
 * oversea invoices and customs notes, and stores the page list in extMap under fileEntityList.
 * checkInvoiceByRecognitionInfo must run after it, because its electric-invoice comparison reads
 * that list together with orgId and taxNo from getRecognitionCheckExtMap. bindAttachInvoice,
 * dealInvoiceAttachRelation and calcSaleListComplete link list pages to invoices through
 * rim_attach, rim_attach_relation and rim_invoice.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.aws.ofd.util.analysis.OfdReadUtils;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.model.annotation.OverseaMerge;
import kd.imc.rim.common.invoice.model.type.OtherInvoice;
import kd.imc.rim.common.invoice.model.type.OverSeaInvoice;
import kd.imc.rim.common.invoice.model.type.OverseaReceipt;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionFactory;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class RecognitionCheckHelper {
	private static Log logger = LogFactory.getLog(RecognitionCheckHelper.class);
	/**
	 * Recognition implementation class name. An empty rimpl config value, or one equal to this
	 * name, marks the run as AWS recognition, and supRecognitionInfo then skips
	 * setOtherInfoByType.
	 */
	private static final String awsRecognitionImpl = "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService";
	/**
	 * Compared with the cimpl config in dealBlockChain; blockchain invoices are retyped only when
	 * the two are equal.
	 */
	private static final String HANGXINCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.HangxinCheckService";
	/**
	 * Used only by recognitionInvoiceMix, to convert non-VAT results that passed validation.
	 */
	private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

	/**
	 * 识别发票文件
	 *
	 * @param fileEntity
	 * @param extMap
	 * @return
	 * @throws Exception
	 */
	public List<JSONObject> recognitionInvoiceFile(FormFileEntity fileEntity, Map<String, Object> extMap)
			throws Exception {
		// Collects one JSON per recognised invoice across all pages, in page order, before the
		// oversea and customs merges reshape the list.
		List<JSONObject> resultList = Lists.newArrayList();
		List<FormFileEntity> fileEntityList = fileEntity.getSubFileList();
		Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
		String overseaCutImage = configMap.get("oversea_cutimage");
		// Oversea cutting applies only when oversea_cutimage is "1" and the caller passed
		// recogType "2"; the sub-file list is then ignored and the whole file is recognised as one
		// unit.
		boolean overseaCutImageFlag = "1".equals(overseaCutImage) && "2".equals(extMap.get("recogType"));

		// With no sub-files, or with oversea cutting on, the parent entity itself becomes the only
		// page, so pageNo stays 1.
		if (fileEntityList == null || fileEntityList.isEmpty() || overseaCutImageFlag) {
			fileEntityList = new ArrayList<>(1);
			fileEntityList.add(fileEntity);
		}

		// 1-based page counter, raised before each entity is processed, passed to recognition and
		// stamped on results that carry no pageNo of their own.
		int pageNo = 0;
		String recognitionImplStr = configMap.get("rimpl");
		// An empty rimpl counts as AWS as well; only non-AWS results get the continuous-number and
		// taxi rules of setOtherInfoByType.
		boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr)
				|| awsRecognitionImpl.equals(recognitionImplStr);

		String cachhour = configMap.get("cache_hour");
		// Recognition cache lifetime in hours: 24 by default, otherwise cache_hour converted
		// through BigDecimal and truncated to int, with negatives clamped to 0. For example "12.7"
		// gives 12 and "-3" gives 0.
		int cacheHour = 24;
		if (!StringUtils.isEmpty(cachhour)) {
			cacheHour = BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
			if (cacheHour < 0) {
				cacheHour = 0;
			}
		}
		for (FormFileEntity entity : fileEntityList) {
			pageNo++;
			String fileName = entity.getFileName();
			// Each page is read through the attachment file service from its URL, decoded together
			// with the entity's own bytes, and closed by try-with-resources once the page is done.
			try (InputStream fileInputStream = UrlServiceUtils
					.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService()
							.getInputStream(entity.getFileUrl()), entity.getFileByte())) {
				// Only the parent entity gets a size here, taken from available(), which reports
				// the bytes readable without blocking at this point.
				if (entity == fileEntity) {
					fileEntity.setFileSize(fileInputStream.available());
				}
				byte[] streamByte = FileUtils.getByte(fileInputStream);
				// A page whose bytes cannot be read is skipped; pageNo has already advanced, so
				// later pages keep their real position.
				if (streamByte == null) {
					continue;
				}
				// SHA-256 of the page bytes, used as the local-hash fallback and written to every
				// result of this page as fileHash.
				String fileHash = FileConvertUtils.getSHA256(streamByte);

				// Last value returned by inc or decr on the shared recogThread counter; the catch
				// block decrements only when this is positive.
				long threadCount = 0;

				// True only between the inc and its matching decr, so a failure inside recognition
				// gives back the counter slot exactly once.
				boolean exceptionDecr = false;
				int countTimeOut = 60;// 超时时间
				try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(streamByte)) {
					// A fresh in-memory stream over the page bytes, so the provider can consume it
					// while streamByte stays available for the sale-list call.
					RecognitionParam recognitionParam = new RecognitionParam(byteArrayInputStream, extMap);
					recognitionParam.setFileName(fileName);
					// Local URL and hash come from the parent file, not the page, so all pages of
					// one upload share them; the page hash is used only when the parent has none.
					recognitionParam.setLocalUrl(fileEntity.getFileUrl());
					recognitionParam.setLocalHash(fileEntity.getFileHash());
					recognitionParam.setRecogConfigMap(configMap);
					if (StringUtils.isEmpty(recognitionParam.getLocalHash())) {
						recognitionParam.setLocalHash(fileHash);
					}
					recognitionParam.setFileUrl(entity.getFileUrl());
					recognitionParam.setPageNo(pageNo);
					recognitionParam.setCacheHour(cacheHour);

					if (extMap.get("recogType") != null) {
						recognitionParam.setRecogType(extMap.get("recogType").toString());
					}

					RecognitionResult recognitionResult = new RecognitionResult();

					// Data pre-parsed from the file itself by OFD reading or PDF extraction. When
					// it has an invoice key the payload is a list of invoices, otherwise the
					// object itself is one invoice.
					JSONObject analysisInvoiceInfo = entity.getInvoiceInfo();
					boolean resultFlag = false;
					boolean isMore = false;
					if (analysisInvoiceInfo != null) {
						Object invoice = analysisInvoiceInfo.get("invoice");
						if (invoice == null) {
							invoice = analysisInvoiceInfo;
						} else {
							isMore = true;
						}
						// Pre-parsed data is used only when every invoice in it passes the
						// key-field check, so one incomplete invoice sends the whole page to
						// remote recognition.
						resultFlag = getValidateFlag(invoice);
					}
					// Shortcut path: the pre-parsed invoices are converted into recognition
					// entities under a synthetic "0000" result, so no remote call is made and the
					// counter is not touched.
					if (resultFlag) {
						List entityList = Lists.newArrayList();
						JSONArray invoiceArray = new JSONArray();
						if (isMore) {
							invoiceArray.addAll(analysisInvoiceInfo.getJSONArray("invoice"));
						} else {
							invoiceArray.add(analysisInvoiceInfo);
						}
						String itemsKey = "items";
						ConvertFieldUtil.convertRecognitionEntity(entityList, invoiceArray, itemsKey, "item");
						recognitionResult.setErrcode("0000");
						recognitionResult.setData(entityList);
						logger.info("识别结果取pdf解析..");
					} else {
						// Remote path: recogThread is raised before the call and lowered after it,
						// so the counter reflects how many recognitions are running at once.
						exceptionDecr = true;
						threadCount = CacheHelper.inc("recogThread", countTimeOut);
						logger.info("识别线程数量{}", threadCount);
						recognitionResult = RecognitionFactory.getRecognitionService(recognitionImplStr)
								.recognitionInvoice(recognitionParam);

						// For recogType "2", error A0301 becomes a MsgException with a localised
						// entitlement message; being thrown inside the try, it still reaches the
						// catch that releases the counter.
						if ("2".equals(extMap.get("recogType"))
								&& "A0301".equals(recognitionResult.getErrcode())) {
							throw new MsgException("A0301", ResManager.loadKDString("当前税号无文档智能取数服务权益，请联系销售处理。", "AwsRecognitionService_1",
									"imc-rim-common", new Object[] {}));
						}

						threadCount = CacheHelper.decr("recogThread", countTimeOut);
						exceptionDecr = false;
					}

					// Any code other than "0000" aborts the whole file, including pages already
					// recognised, because the exception leaves the loop.
					if (recognitionResult != null) {
						if (!"0000".equals(recognitionResult.getErrcode())) {
							throw new MsgException(recognitionResult.getErrcode(), recognitionResult.getDescription());
						}
						List<Object> recognitionDataList = recognitionResult.getData();
						// With salelistposturl configured, other-type invoices whose title marks
						// them as a list are sent once more to the sale-list service to read their
						// page number.
						String salelistposturl = configMap.get("salelistposturl");
						if (!StringUtils.isEmpty(salelistposturl)) {
							// A separate stream over the same bytes, since the first one may
							// already have been consumed by the recognition call.
							try (ByteArrayInputStream saleListByteArrayStream = new ByteArrayInputStream(streamByte)) {
								RecognitionParam saleListParam = new RecognitionParam(saleListByteArrayStream, extMap);
								saleListParam.setFileName(fileName);
								saleListParam.setRecogConfigMap(configMap);
								saleListRecognition(recognitionDataList, saleListParam);
							}

						}

						// Normalises each recognised entity and appends it to resultList with file
						// hash, page number and file name.
						supRecognitionInfo(recognitionDataList, isAwsRecognition, fileHash, fileName, pageNo,
								resultList, configMap);
					}

				} catch (Throwable e) {
					// Gives back the counter slot when the failure came after inc but before decr;
					// the positive check avoids a decrement when inc returned zero or less.
					if (exceptionDecr && threadCount > 0) {
						threadCount = CacheHelper.decr("recogThread", countTimeOut);
					}
					logger.error("ByteArrayInputStream error:", e);
					// Rethrown unchanged so callers see the original error; the outer
					// try-with-resources still closes the page stream.
					throw e;
				}
			}
		}
		// Oversea results are merged across pages only when oversea_cutimage is not "1"; with
		// cutting on for recogType "2", the whole file was already recognised at once.
		if (!"1".equals(overseaCutImage)) {
			mergeOverseaInvoice(resultList);
		}
		mergeCustomInvoice(resultList);
		// Stored for checkInvoiceByRecognitionInfo, whose field comparison picks a page from this
		// list at index pageNo - 1.
		extMap.put("fileEntityList", fileEntityList);
		return resultList;
	}

	/**
	 * 合并海关缴款书
	 * 
	 * @param resultList
	 */
	private void mergeCustomInvoice(List<JSONObject> resultList) {
		// Merges customs payment notes that share a declaration number; with zero or one note the
		// list is left untouched.
		if (resultList.size() > 0) {
			// 获取海关缴款书发票
			List<JSONObject> customList = resultList.stream()
					.filter(f -> InputInvoiceTypeEnum.HGJKS.getCode().equals(f.getLong("invoiceType")))
					.collect(Collectors.toList());
			if (customList.size() == 0 || customList.size() == 1) {
				return;
			}
			// 按照专用缴款书单号分组
			HashMap<String, JSONArray> groupCustom = Maps.newHashMap();
			for (JSONObject customInfo : customList) {
				String customDeclarationNo = customInfo.getString("customDeclarationNo");
				JSONArray array = new JSONArray();
				// Grouping by customDeclarationNo; a missing number is a null HashMap key, so all
				// notes without one fall into a single group.
				if (groupCustom.containsKey(customDeclarationNo)) {
					array = groupCustom.get(customDeclarationNo);
				}
				array.add(customInfo);
				groupCustom.put(customDeclarationNo, array);
			}
			if (!groupCustom.isEmpty()) {
				// All customs notes are removed and one merged object per group is appended, so
				// the merged notes move to the end of resultList. E.g. notes X on pages 1 and 2
				// and Y on page 3 become two results at the end.
				List<JSONObject> result = mergeCustomGroup(groupCustom);
				if (result.size() > 0) {
					resultList.removeAll(customList);
					resultList.addAll(result);
				}
			}
		}
	}

	/**
	 * 合并相同缴款书信息
	 *
	 * @param groupCustom
	 *            分组后的缴款书信息
	 * @return
	 */
	private List<JSONObject> mergeCustomGroup(HashMap<String, JSONArray> groupCustom) {
		List<JSONObject> mergeResult = Lists.newArrayList();
		if (groupCustom == null) {
			return mergeResult;
		}
		for (Map.Entry<String, JSONArray> entry : groupCustom.entrySet()) {
			JSONArray customArray = entry.getValue();
			if (customArray == null) {
				continue;
			}
			// 合并分组
			int size = customArray.size();
			// The last page of each group carries the header, and items from every page, in page
			// order, are concatenated onto it. E.g. pages with 3, 2 and 0 items give the last page
			// 5 items.
			JSONObject lastPageInfo = customArray.getJSONObject(size - 1);
			JSONArray items = new JSONArray();
			for (int i = 0; i < size; i++) {
				JSONObject obj = customArray.getJSONObject(i);
				// 合并输入信息清单
				if (obj.getJSONArray("items") != null) {
					items.addAll(obj.getJSONArray("items"));
				}
			}
			// Replaces the last page's own items with the combined list, which already contains
			// them.
			lastPageInfo.put("items", items);
			mergeResult.add(lastPageInfo);
		}
		return mergeResult;
	}

	/**
	 * Merges consecutive oversea invoice pages that share an invoice number into one result each,
	 * then resolves the currency and sets or clears serialNo on each merged result.
	 */
	private void mergeOverseaInvoice(List<JSONObject> resultList) {
		if (resultList.size() > 0) {
			List<JSONObject> overSeaList = resultList.stream()
					.filter(f -> InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(f.getLong("invoiceType")))
					.collect(Collectors.toList());
			if (overSeaList.size() == 0) {
				return;
			}
			// Numbers recognised on any oversea page, in page order; the first one is the fallback
			// for leading pages that have no number.
			List<String> noList = overSeaList.stream()
					.filter(f -> StringUtils.isNotEmpty(f.getString("invoiceNo")))
					.map(m -> m.getString("invoiceNo")).collect(Collectors.toList());
			String invoiceNo = "";
			// Blank numbers are filled forward from the last seen number, or with the first known
			// number when none was seen yet. E.g. [blank, A, blank, B] becomes [A, A, A, B]; if no
			// page has a number all become empty strings.
			for (JSONObject overseaInvoice : overSeaList) {
				String overseaNo = overseaInvoice.getString("invoiceNo");
				if (StringUtils.isEmpty(overseaNo)) {
					if (StringUtils.isEmpty(invoiceNo) && noList.size() > 0) {
						invoiceNo = noList.get(0);
					}
					overseaInvoice.put("invoiceNo", invoiceNo);
				} else {
					invoiceNo = overseaNo;
				}
			}
			// End index of each run of equal numbers; [A, A, A, B] gives [2, 3].
			List<Integer> indexList = findIndex(overSeaList);
			if (CollectionUtils.isEmpty(indexList)) {
				return;
			}
			// All oversea results are removed and the merged ones appended, so oversea invoices
			// move to the end of resultList.
			resultList.removeAll(overSeaList);
			List<List<JSONObject>> subOverseaList = Lists.newArrayList();
			int subIndex = 0;
			// Cuts the list into runs using the end indices: [2, 3] gives subList(0, 3) and
			// subList(3, 4).
			for (int i = 0; i < indexList.size(); i++) {
				subOverseaList.add(overSeaList.subList(subIndex, indexList.get(i) + 1));
				subIndex = indexList.get(i) + 1;
			}
			for (int i = 0; i < subOverseaList.size(); i++) {
				List<JSONObject> subOverseas = subOverseaList.get(i);
				JSONObject mergeResult = mergeSubOversea(subOverseas, "overSea");
				if (mergeResult != null) {
					// serialNo is assigned only when ConvertFieldUtil.checkNullValidate accepts
					// the merged object for OverSeaInvoice; the currency lookup below can still
					// clear it.
					boolean isPass = ConvertFieldUtil.checkNullValidate(mergeResult, OverSeaInvoice.class);
					if (isPass) {
						mergeResult.put("serialNo", UUID.randomUUID());
					}
					// 转换币种
					String currencyName = mergeResult.getString("currencyName");
					// The recognised currency text is matched in bd_currency by number or by name.
					// A miss clears serialNo; a hit replaces the text with the stored name and
					// adds the currency id.
					QFilter filter = new QFilter("number", "=", currencyName).or("name", "=", currencyName);
					DynamicObject obj = QueryServiceHelper.queryOne("bd_currency", "id,name",
							new QFilter[] { filter });
					if (obj == null) {
						mergeResult.put("serialNo", "");
					} else {
						mergeResult.put("currencyName", obj.getString("name"));
						mergeResult.put("currencyId", obj.get("id"));
					}

				}
				resultList.add(mergeResult);
			}
		}
	}

	/**
	 * 合并相同任务表头
	 * 
	 * @param subOverseas
	 *            按照发票号分组的任务集合
	 * @return
	 */
	private JSONObject mergeSubOversea(List<JSONObject> subOverseas, String docType) {
		// No pages give null, and a single page is returned unchanged with no field copying.
		if (CollectionUtils.isEmpty(subOverseas) || subOverseas.size() == 0) {
			return null;
		}
		int size = subOverseas.size();
		if (size == 1) {
			return subOverseas.get(0);
		}
		JSONArray items = new JSONArray();
		for (JSONObject subInfo : subOverseas) {
			if (subInfo.getJSONArray("items") != null) {
				items.addAll(subInfo.getJSONArray("items"));
			}
		}
		// The last page becomes the merged object but takes the first page's pageNo, so the result
		// points at the page where the invoice starts.
		JSONObject lastObj = subOverseas.get(subOverseas.size() - 1);
		JSONObject firstObj = subOverseas.get(0);
		lastObj.put("pageNo", firstObj.get("pageNo"));
		List<JSONObject> otherObj = Lists.newArrayList();
		// Middle pages, used as the last source for fields the first page lacks; empty when there
		// are only two pages.
		if (subOverseas.size() > 2) {
			otherObj = subOverseas.subList(1, subOverseas.size() - 1);
		}

		// Names of the fields marked @OverseaMerge on the model class chosen by docType.
		List<String> fields = getMergeField(docType);
		if (fields.size() > 0) {
			// A blank merge field on the last page is filled from the first page, otherwise from
			// the earliest middle page that has a value; the inner loop stops once the field is
			// set. E.g. with three pages where only the middle one has a value, the last page
			// takes the middle's value.
			for (String field : fields) {
				Object value = lastObj.get(field);
				if (value != null && StringUtils.isNotEmpty(value.toString())) {
					continue;
				}
				Object firstValue = firstObj.get(field);
				if (firstValue != null && StringUtils.isNotEmpty(firstValue.toString())) {
					lastObj.put(field, firstValue);
				} else {
					if (otherObj.size() == 0) {
						continue;
					}
					for (JSONObject other : otherObj) {
						Object fieldVale = lastObj.get(field);
						if (fieldVale != null && StringUtils.isNotEmpty(fieldVale.toString())) {
							break;
						}
						Object otherValue = other.get(field);
						if (otherValue != null && StringUtils.isNotEmpty(otherValue.toString())) {
							lastObj.put(field, otherValue);
						}
					}
				}
			}
		}
		// When no page had items, the items key of the last page is left as it was.
		if (!items.isEmpty()) {
			lastObj.put("items", items);
		}
		return lastObj;
	}

	/**
	 * Reads OverseaReceipt's declared fields for docType "overReceipt" and OverSeaInvoice's
	 * otherwise, keeping the names annotated with OverseaMerge. getDeclaredFields returns only the
	 * class's own fields, so inherited ones are not included.
	 */
	private List<String> getMergeField(String docType) {
		Field[] fields = null;
		if ("overReceipt".equals(docType)) {
			fields = OverseaReceipt.class.getDeclaredFields();
		} else {
			fields = OverSeaInvoice.class.getDeclaredFields();
		}
		List<String> result = Lists.newArrayList();
		for (Field f : fields) {
			OverseaMerge fieldAnnotation = f.getDeclaredAnnotation(OverseaMerge.class);
			if (fieldAnnotation != null) {
				result.add(f.getName());
			}
		}
		return result;
	}

	/**
	 * 分类
	 * 
	 * @param overSeaList
	 * @return
	 */
	private static List<Integer> findIndex(List<JSONObject> overSeaList) {
		List<Integer> indices = new ArrayList<>();
		if (overSeaList.size() == 0) {
			return indices;
		}
		// 记录同区间的字符串
		String previousChar = overSeaList.get(0).getString("invoiceNo");

		int lastIndex = 0;
		for (int i = 1; i < overSeaList.size(); i++) {
			String invoiceNo = overSeaList.get(i).getString("invoiceNo");
			if (invoiceNo.equals(previousChar)) {
				lastIndex = i;
			} else {
				indices.add(lastIndex);
				previousChar = invoiceNo;
				lastIndex = i;
			}
		}
		// The final run is always closed at the last index, so a non-empty list yields at least
		// one entry. E.g. [A, B, B] gives [0, 2].
		indices.add(lastIndex);

		return indices;
	}

	/**
	 * Accepts one invoice JSON, a JSONArray, or an ArrayList of maps, and returns true only when
	 * every invoice passes getResultFlag. An empty array, or any other type, gives false.
	 */
	private boolean getValidateFlag(Object analysisInvoiceInfo) {
		if (analysisInvoiceInfo == null) {
			return false;
		}
		boolean resultFlag = false;
		if (analysisInvoiceInfo instanceof JSONObject) {
			resultFlag = getResultFlag((JSONObject) analysisInvoiceInfo);
		} else if (analysisInvoiceInfo instanceof JSONArray) {
			JSONArray array = (JSONArray) analysisInvoiceInfo;
			for (int i = 0; i < array.size(); i++) {
				resultFlag = getResultFlag(array.getJSONObject(i));
				if (!resultFlag) {
					return false;
				}
			}
		} else if (analysisInvoiceInfo instanceof ArrayList) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) analysisInvoiceInfo;
			for (Map<String, Object> map : list) {
				resultFlag = getResultFlag(new JSONObject(map));
				if (!resultFlag) {
					return false;
				}
			}
		}
		return resultFlag;
	}

	/**
	 * Electronic types need number, total and a date; all other types go through
	 * checkParamValidate.
	 */
	private boolean getResultFlag(JSONObject invoice) {
		if (InputInvoiceTypeEnum.isEleInvoice(invoice.getLong("invoiceType"))) {
			return checkEleParamValidate(invoice);
		} else {
			return checkParamValidate(invoice);
		}
	}

	/**
	 * 电票要素校验
	 * 
	 * @param invoice
	 * @return
	 */
	private boolean checkEleParamValidate(JSONObject invoice) {
		// Either invoiceDate or issueDate satisfies the date requirement, and invoiceCode is not
		// required for electronic types.
		String invoiceNo = invoice.getString("invoiceNo");
		String totalAmount = invoice.getString("totalAmount");
		String invoiceDate = invoice.getString("invoiceDate");
		String issueDate = invoice.getString("issueDate");
		return StringUtils.isNotEmpty(invoiceNo) && StringUtils.isNotEmpty(totalAmount)
				&& (StringUtils.isNotEmpty(invoiceDate) || StringUtils.isNotEmpty(issueDate));
	}

	/**
	 * 纸票/电票要素校验
	 * 
	 * @param invoice
	 * @return
	 */
	public boolean checkParamValidate(JSONObject invoice) {
		// Code, number, amount and date are required for every type; the four ordinary and toll
		// types listed below also need checkCode.
		String invoiceCode = invoice.getString("invoiceCode");
		String invoiceNo = invoice.getString("invoiceNo");
		String invoiceAmount = invoice.getString("invoiceAmount");
		String invoiceDate = invoice.getString("invoiceDate");
		boolean validate = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)
				&& StringUtils.isNotEmpty(invoiceAmount) && StringUtils.isNotEmpty(invoiceDate);
		Long invoiceType = invoice.getLong("invoiceType");
		if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
			// 检验码必填
			String checkCode = invoice.getString("checkCode");
			return validate && StringUtils.isNotEmpty(checkCode);
		}
		return validate;
	}

	/**
	 * AI其他发票类型如果是清单需要调用服务再识别一下,获取清单的页数
	 * 
	 * @param recognitionDataList
	 */
	private void saleListRecognition(List<Object> recognitionDataList, RecognitionParam recognitionParam) {
		// Only OtherInvoice entities with a code, a number and a title containing "清单" trigger the
		// call. A matching code and number in the sale-list result sets their pageNum; errors are
		// logged and the entity is left as is.
		if (recognitionDataList == null) {
			return;
		}
		List<Object> resultList = Lists.newArrayList();
		recognitionDataList.stream().forEach(f -> {
			if (f instanceof OtherInvoice) {
				OtherInvoice otherInvoice = (OtherInvoice) f;
				String invoiceCode = otherInvoice.getInvoiceCode();
				String invoiceNo = otherInvoice.getInvoiceNo();
				boolean emptyCheck = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo);
				boolean titleCheck = StringUtils.isNotEmpty(otherInvoice.getTitle())
						&& otherInvoice.getTitle().contains("清单");
				if (emptyCheck && titleCheck) {
					try {
						// Called once per matching entity, so a page holding several list invoices
						// is posted several times.
						List<JSONObject> saleListRecognitionList = saleListPost(recognitionParam);
						for (JSONObject saleList : saleListRecognitionList) {
							String saleListCode = saleList.getString("invoiceCode");
							String saleListNo = saleList.getString("invoiceNo");
							String saleListPageNum = saleList.getString("pageNum");
							// When several returned entries match, the last one's pageNum is the
							// one kept.
							if (invoiceCode.equals(saleListCode) && invoiceNo.equals(saleListNo)) {
								otherInvoice.setPageNum(saleListPageNum);
							}
						}
					} catch (Exception e) {
						logger.info("销货清单识别出错：", e);
					}
				}
			}
			resultList.add(f);
		});
	}

	private List<JSONObject> saleListPost(RecognitionParam recognitionParam) throws Exception {
		// Keeps only entries that have code, number and pageNum; a null result or a code other
		// than "0000" gives an empty list.
		RecognitionResult recognitionResult = RecognitionFactory.getSaleListRecognitionService()
				.recognitionInvoice(recognitionParam);
		if (recognitionResult != null) {
			if ("0000".equals(recognitionResult.getErrcode())) {
				List<JSONObject> data = recognitionResult.getData();
				return data.stream().filter(f -> {
					String invoiceCode = f.getString("invoiceCode");
					String invoiceNo = f.getString("invoiceNo");
					String pageNum = f.getString("pageNum");
					if (StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)
							&& StringUtils.isNotEmpty(pageNum)) {
						return true;
					} else {
						return false;
					}
				}).collect(Collectors.toList());
			}
		}
		return Lists.newArrayList();
	}

	private void supRecognitionInfo(List<Object> recognitionDataList, boolean isAwsRecognition, String fileHash,
			String fileName, int pageNo, List<JSONObject> resultList, Map<String, String> configMap) throws ParseException {
		if (recognitionDataList == null || recognitionDataList.size() == 0) {
			return;
		}
		// other_must defaults to "0". "1" also requires invoiceNo for other invoices, and "2"
		// requires both invoiceNo and invoiceCode.
		String otherMust = ImcConfigUtil.getValue(configMap, "other_must", "0");
		for (Object object : recognitionDataList) {
			if (object == null) {
				continue;
			}
			// Round-trips through JSON text so typed entities become a mutable JSONObject that the
			// steps below can edit.
			String invoiceStr = JSONObject.toJSONString(object);
			JSONObject recognitionInfo = JSON.parseObject(invoiceStr);
			if (recognitionInfo == null) {
				continue;
			}
			// Order matters: amounts are capped first, then dealElectric and dealBlockChain may
			// change invoiceType before the type-based rules below read it, and dealTrainEle maps
			// businessType.
			setMaxAmount(recognitionInfo);
			dealElectric(recognitionInfo);

			dealBlockChain(recognitionInfo);

			dealTrainEle(recognitionInfo);

			boolean isPass = false;
			if (object.getClass() != null) {
				Long invoiceType = recognitionInfo.getLong("invoiceType");
				// For air invoices a non-blank issueDate, read as a Date by fastjson, replaces an
				// empty or OPEN invoiceDate, formatted as yyyy-MM-dd.
				if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
					// 机票开票日期为空或为OPEN时，取issueDate
					String invoiceDate = recognitionInfo.getString("invoiceDate");
					String issueDate = recognitionInfo.getString("issueDate");
					if (StringUtils.isNotBlank(issueDate)) {
						Date date = recognitionInfo.getDate("issueDate");
						if (StringUtils.isEmpty(invoiceDate) || "OPEN".equalsIgnoreCase(invoiceDate)) {
							recognitionInfo.put("invoiceDate", DateUtils.format(date, "yyyy-MM-dd"));
						}
					}
				}
				if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
					// Air e-itineraries default otherTotalTaxAmount to zero when it has no value,
					// then take flight details from the first line item.
					recognitionInfo.putIfAbsent("otherTotalTaxAmount", BigDecimal.ZERO);
					// 航空电子行程单，取明细第一项的值
					JSONArray items = recognitionInfo.getJSONArray("items");
					if (items != null && items.size() > 0) {
						JSONObject firstItem = items.getJSONObject(0);
						setFirstItemValue(firstItem, recognitionInfo);
					}
				}
				// Validation uses the entity's own runtime class, so each invoice type is checked
				// against its own model.
				isPass = ConvertFieldUtil.checkNullValidate(recognitionInfo, object.getClass());

				// Road-bridge invoices additionally fail when both invoiceCode and exit are empty.
				if (isPass && InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
					String invoiceCode = recognitionInfo.getString("invoiceCode");// 无发票代码和出口时不通过
					String exit = recognitionInfo.getString("exit");
					if (StringUtils.isEmpty(invoiceCode) && StringUtils.isEmpty(exit)) {
						isPass = false;
					}
				}
				if(isPass&&InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
					if("1".equals(otherMust)) {
						if(StringUtils.isEmpty(recognitionInfo.getString("invoiceNo"))) {
							isPass = false;
						}
					}
					if("2".equals(otherMust)) {
						if(StringUtils.isEmpty(recognitionInfo.getString("invoiceNo")) ||
								StringUtils.isEmpty(recognitionInfo.getString("invoiceCode"))) {
							isPass = false;
						}
					}
				}

			}
			// A failed invoice loses any serialNo and a passed one without serialNo gets a random
			// one, so serialNo marks results that passed; recognitionInvoiceMix relies on this.
			if (!isPass) {
				recognitionInfo.remove("serialNo");
			}
			if (isPass && StringUtils.isEmpty(recognitionInfo.getString("serialNo"))) {
				recognitionInfo.put("serialNo", UUID.randomUUID());
			}
			Long invoiceType = recognitionInfo.getLong("invoiceType");
			// currency is always overwritten with the converted currency_code.
			String currency_code = recognitionInfo.getString("currency_code");
			recognitionInfo.put("currency", InvoiceConvertUtils.changeCurrency(currency_code));
			if (!isAwsRecognition) {
				// 根据类型区分继续识别字段
				setOtherInfoByType(invoiceType, recognitionInfo);
			}
			// Non-VAT results get checkStatus "1" and their type-specific field mapping in
			// recognitionInvoiceMix.
			if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
				recognitionInfo.put("checkStatus", "1");
				recognitionInvoiceMix(recognitionInfo, invoiceType);
			}
			if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
				markSaleListInvoice(recognitionInfo);
			}
			
			if(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
				//电子车票合计税额取税额
				recognitionInfo.put("totalTaxAmount", recognitionInfo.getString("taxAmount"));
			}
			recognitionInfo.put("fileHash", fileHash);
			// A pageNo already present in the recognised data is kept; otherwise the file page
			// number is used.
			if (recognitionInfo.getString("pageNo") == null) {
				recognitionInfo.put("pageNo", pageNo);
			}
			recognitionInfo.put("fileName", fileName);
			resultList.add(recognitionInfo);
		}
	}

	/**
	 * Always copies taxAmount to totalTaxAmount, then copies flight details from the first
	 * itinerary line to the header, but only those that are non-null; carrierDate is reformatted
	 * as yyyy-MM-dd.
	 */
	public static void setFirstItemValue(JSONObject firstItem, JSONObject recognitionInfo) {
		if (firstItem == null) {
			return;
		}

		recognitionInfo.put("totalTaxAmount", recognitionInfo.get("taxAmount"));
		if (firstItem.getDate("carrierDate") != null) {
			recognitionInfo.put("carrierDate", DateUtils.format(firstItem.getDate("carrierDate"), "yyyy-MM-dd"));
		}
		if (firstItem.getString("flightNum") != null) {
			recognitionInfo.put("flightNum", firstItem.getString("flightNum"));
		}
		if (firstItem.getString("seatGrade") != null) {
			recognitionInfo.put("seatGrade", firstItem.getString("seatGrade"));
		}
		if (firstItem.getString("freeBaggageAllowance") != null) {
			recognitionInfo.put("freeBaggageAllowance", firstItem.getString("freeBaggageAllowance"));
		}
		if (firstItem.getString("airTime") != null) {
			recognitionInfo.put("airTime", firstItem.getString("airTime"));
		}
		if (firstItem.getString("carrier") != null) {
			recognitionInfo.put("carrier", firstItem.getString("carrier"));
		}
		if (firstItem.getString("fareBasis") != null) {
			recognitionInfo.put("fareBasis", firstItem.getString("fareBasis"));
		}
	}

	/**
	 * Any BigDecimal value whose magnitude exceeds FpzsConstant.sysMaxAmount is replaced by zero,
	 * and dropping the minus sign applies the limit to negatives too. Values held as strings are
	 * not checked.
	 */
	public void setMaxAmount(JSONObject recognitionInfo) {
		Set<Entry<String, Object>> entries = recognitionInfo.entrySet();
		for (Entry<String, Object> object : entries) {
			Object valueObj = object.getValue();
			if (valueObj instanceof BigDecimal) {
				String valueObjStr = valueObj.toString().replace("-", "");
				if (BigDecimalUtil.transDecimal(valueObjStr).compareTo(FpzsConstant.sysMaxAmount) > 0) {
					// 超过系统金额最大值时置为0
					valueObj = BigDecimal.ZERO;
					logger.info("发票{} 超过系统金额最大值：{} 置为0", object.getKey(), FpzsConstant.sysMaxAmount);
					recognitionInfo.put(object.getKey(), valueObj);
				}
			}

		}
	}

	/**
	 * 区块链电票特殊处理
	 *
	 * @param recognitionInfo
	 */
	private void dealBlockChain(JSONObject recognitionInfo) {
		// cimpl is read on every call; only when it equals HANGXINCHECKSERIVCESTR are blockchain
		// or Yunnan blockchain code and number pairs retyped as GENERAL_ELECTRON.
		String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
		boolean isHangxinCheck = HANGXINCHECKSERIVCESTR.equals(checkImplStr);
		boolean isBlockChainType = InvoiceConvertUtils.isBlockChainType(recognitionInfo.getString("invoiceCode"),
				recognitionInfo.getString("invoiceNo"));
		// 云南区块链电票
		boolean isYunnanChainType = InvoiceConvertUtils.isYunNanBlockchain(recognitionInfo.getString("invoiceCode"),
				recognitionInfo.getString("invoiceNo"));
		if (isHangxinCheck && (isBlockChainType || isYunnanChainType)) {
			recognitionInfo.put("invoiceType", InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode());
		}
	}

	/**
	 * 电子车票业务类型：退票为2，其余为1
	 * 
	 * @param recognitionInfo
	 */
	private void dealTrainEle(JSONObject recognitionInfo) {
		// invoiceType goes through BigDecimalUtil so string and numeric values both compare. Only
		// train e-tickets are touched, and any businessType other than "退", including empty,
		// becomes "1".
		Long invoiceType = BigDecimalUtil.transDecimal(recognitionInfo.get("invoiceType")).longValue();
		if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
			String businessType = recognitionInfo.getString("businessType");
			if ("退".equals(businessType)) {
				recognitionInfo.put("businessType", "2");
			} else {
				recognitionInfo.put("businessType", "1");
			}
		}
	}

	/**
	 * 明细仅一行且为“详见清单”时标记为清单发票
	 *
	 * @param recognitionInfo
	 */
	public static void markSaleListInvoice(JSONObject recognitionInfo) {
		// The flag is reset to "0" and set to "1" only for exactly one item whose goodsName
		// contains both "详见" and "清单"; zero or two items stay "0".
		JSONArray items = recognitionInfo.getJSONArray("items");
		recognitionInfo.put("isSaleListInvoice", "0");
		if (items != null && items.size() == 1) {
			String goodsName = items.getJSONObject(0).getString("goodsName");
			if (StringUtils.isNotEmpty(goodsName) && goodsName.contains("详见")
					&& goodsName.contains("清单")) {
				recognitionInfo.put("isSaleListInvoice", "1");
			}
		}
	}

	/**
	 * 无发票代码、20位号码的卷票调整为数电票
	 *
	 * @param recognitionInfo
	 */
	private void dealElectric(JSONObject recognitionInfo) {
		// A roll invoice with no code and a 20-character number is retyped ELECTRIC_SPECIAL and
		// given a serialNo if it lacks one; supRecognitionInfo still removes that serialNo when
		// validation fails.
		String invoiceNo = recognitionInfo.getString("invoiceNo");
		String invoiceCode = recognitionInfo.getString("invoiceCode");
		Long invoiceType = recognitionInfo.getLong("invoiceType");
		if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20
				&& InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
				&& StringUtils.isEmpty(invoiceCode)) {
			recognitionInfo.put("invoiceType", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());

			// 补充流水号
			String serialNo = recognitionInfo.getString("serialNo");
			if (StringUtils.isEmpty(serialNo)) {
				recognitionInfo.put("serialNo", UUID.randomUUID());
			}
		}
	}

	/**
	 * PDFs are handed to ItextPdfUtils.extractpdf, which returns its own entity, so the fileByte
	 * set here is kept only for OFD and other types. For OFDs, size and hash come from the local
	 * parse, and the parsed invoice is attached only when success is "1".
	 */
	public FormFileEntity getFormFileEntity(String url, String fileName, byte[] fileByte) throws IOException {
		FormFileEntity fileEntity = new FormFileEntity(url, fileName);
		fileEntity.setFileByte(fileByte);
		if (FileUtils.checkFileType(fileName, "pdf")) {
			return ItextPdfUtils.extractpdf(url, fileName, fileByte);
		}
		if (FileUtils.checkFileType(fileName, "ofd")) {
			JSONObject result = ofdAnalysis(url, fileByte);
			logger.info("ofd解析结果：{}", result);
			if (result != null) {
				fileEntity.setFileSize(BigDecimalUtil.transDecimal(result.getString("fileSize")).intValue());
				fileEntity.setFileHash(result.getString("fileHash"));
				if ("1".equals(result.get("success"))) {
					fileEntity.setInvoiceInfo(result);
				}
			}
			fileEntity.setFileType("ofd");
			// OFD files get type "ofd" and the signature flag whether or not parsing succeeded.
			fileEntity.setSignatureFlag(true);
		} else {
			fileEntity.setFileType(FileUtils.getFileType(fileName, url));
		}
		return fileEntity;
	}

	/**
	 * Always returns a JSONObject: empty when the bytes cannot be read, only fileHash and fileSize
	 * when no invoice is found, and the invoice fields plus mapped invoiceType and success "1"
	 * otherwise. Exceptions are logged and return whatever was filled so far.
	 */
	private JSONObject ofdAnalysis(String fileUrl, byte[] fileByte) {
		JSONObject returnresult = new JSONObject();
		try (InputStream fileInputStream = UrlServiceUtils
				.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl),
						fileByte)) {
			byte[] streamByte = FileUtils.getByte(fileInputStream);
			if (streamByte == null) {
				return returnresult;
			}
			// 进行hash计算
			String fileHash = FileConvertUtils.getSHA256(streamByte);
			returnresult.put("fileHash", fileHash);
			returnresult.put("fileSize", streamByte.length);
			JSONObject result = OfdReadUtils.readData(streamByte);
			// 识别成功
			Object invoice = result.get("invoice");
			if (invoice == null) {
				return returnresult;
			}
			result = JSON.parseObject(JSON.toJSONString(invoice));
			// The OFD invoiceType is in the AWS coding and is mapped to the internal type code;
			// the + "" turns a null into the text "null" before mapping.
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(result.get("invoiceType") + "");
			returnresult.putAll(result);
			returnresult.put("invoiceType", invoiceType);
			// Written again after putAll, which would replace fileSize if the parsed invoice
			// carried that key, so it always holds the byte length.
			returnresult.put("fileSize", streamByte.length);
			returnresult.put("success", "1");
		} catch (Exception e) {
			logger.info("ofdAnalysis exception :{}", e);
		}
		return returnresult;
	}

	/**
	 * Builds the extMap shared by recognition and check: orgId from businessParam's org_id or else
	 * the request context, recogType and billType from businessParam, the current user as eid, and
	 * the tax number resolved for that org.
	 */
	public Map<String, Object> getRecognitionCheckExtMap(JSONObject businessParam) {
		Map<String, Object> extMap = Maps.newHashMap();
		Long orgId = RequestContext.get().getOrgId();
		if (businessParam != null) {
			if (businessParam.getLong("org_id") != null) {
				orgId = businessParam.getLong("org_id");
			}
			extMap.put("recogType", businessParam.getString("recogType"));
			extMap.put("billType", businessParam.getString("billType"));
		}
		String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		extMap.put("eid", RequestContext.get().getUserId());
		extMap.put("orgId", orgId);
		extMap.put("taxNo", taxNo);
		return extMap;
	}

	/**
	 * 根据识别结果查验发票
	 *
	 * @param recognitionResultList
	 * @return
	 */
	public List<JSONObject> checkInvoiceByRecognitionInfo(List<JSONObject> recognitionResultList,
			Map<String, Object> extMap, Map<Integer, Object> subFileFutureMap) {
		// Returns null, not an empty list, when there is nothing to check.
		if (recognitionResultList == null || recognitionResultList.size() == 0) {
			return null;
		}
		List<JSONObject> checkResultList = Lists.newArrayList();
		for (JSONObject invoiceInfo : recognitionResultList) {
			JSONObject result = invoiceInfo;
			Long invoiceType = invoiceInfo.getLong("invoiceType");
			// Types that need no check are passed through unchanged.
			if (!InputInvoiceTypeEnum.needCheck(invoiceType)) {
				checkResultList.add(result);
				continue;
			}
			// When no check parameters can be built from the invoice, it is left out of the
			// returned list.
			CheckParam checkParam = ConvertFieldUtil.getInvoiceCheckPart(invoiceInfo);
			if (checkParam != null) {
				try {
					Long orgId = (Long) extMap.get("orgId");
					String taxNo = getTaxNo(invoiceInfo, extMap);
					logger.info("check-taxNo:{}", taxNo);
					checkParam.setHaveFile(Boolean.TRUE);
					// Verifies with extMap's orgId and with the buyer's tax number if the tenant
					// knows it, else extMap's taxNo.
					CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
					if ("0000".equals(checkResult.getErrcode()) && checkResult.getData() != null) {
						Object invoiceEntity = checkResult.getData();
						String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
						JSONObject invoiceCheckInfo = JSON.parseObject(invoiceCheckStr);
						// The checked data becomes the result, topped up from recognition by
						// putRecognitionInfo, which also compares both sources for electric
						// invoices.
						putRecognitionInfo(invoiceCheckInfo, invoiceInfo, extMap, subFileFutureMap);
						dealTrainEle(invoiceCheckInfo);

						// When isLeqi() is false for air and train e-tickets, recognition is the
						// base: line items are merged pairwise only when counts match, empty check
						// values are dropped except the buyer tax keys (and gpOrderNo for air),
						// and the rest overwrite recognition fields.
						if (!checkResult.isLeqi() && (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
								|| InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType))) {
							// 合并识别与查验明细
							JSONArray recognitionItem = invoiceInfo.getJSONArray("items");
							JSONArray checkItem = invoiceCheckInfo.getJSONArray("items");
							if (recognitionItem != null && checkItem != null
									&& checkItem.size() == recognitionItem.size()) {
								for (int i = 0; i < recognitionItem.size(); i++) {
									recognitionItem.getJSONObject(i).putAll(checkItem.getJSONObject(i));
								}
							}
							JSONObject finalInvoiceCheckInfo = invoiceCheckInfo;
							if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
								// Effectively final alias required by the removeIf lambdas.
								finalInvoiceCheckInfo.keySet().removeIf(key -> !"purchaserUnifiedSocialCreditCode".equals(key)
										&& !"buyerTaxNo".equals(key)
										&& !"gpOrderNo".equals(key)
										&& StringUtils.isEmpty(finalInvoiceCheckInfo.getString(key)));
							} else {
								finalInvoiceCheckInfo.keySet().removeIf(key -> !"purchaserUnifiedSocialCreditCode".equals(key)
										&& !"buyerTaxNo".equals(key)
										&& StringUtils.isEmpty(finalInvoiceCheckInfo.getString(key)));
							}

							// items is written back after putAll because the check's own items
							// would otherwise replace the merged recognition list.
							invoiceInfo.putAll(finalInvoiceCheckInfo);
							invoiceInfo.put("items", recognitionItem);
							if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
								// 电子行程单处理
								invoiceCheckInfo = mixAirEleData(invoiceInfo);
							} else {
								invoiceCheckInfo = invoiceInfo;
							}
						}
						result = invoiceCheckInfo;

						// originalStateDefault "1" marks ordinary, toll and special electronic
						// invoices as originalState "1"; other types are not marked.
						String originalStateDefault = (String) extMap.get("originalStateDefault");
						boolean typeFlag = InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
								|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
								|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType);
						if ("1".equals(originalStateDefault) && typeFlag) {
							result.put("originalState", "1");
						}
					} else {
						// Failed check: the recognition JSON is returned with checkStatus "2" and
						// the check's error code and description.
						result = invoiceInfo;
						result.put("checkStatus", "2");
						result.put("errcode", checkResult.getErrcode());
						result.put("description", checkResult.getDescription());
					}
				} catch (Exception e) {
					logger.info("查验步骤报错：", e);
					result.put("checkStatus", "2");
				}
				checkResultList.add(result);
			}
		}
		return checkResultList;
	}

	/**
	 * Prefers the invoice's buyerTaxNo when TenantUtils returns tax info for it; otherwise uses
	 * extMap's taxNo, which may be null.
	 */
	private String getTaxNo(JSONObject invoiceInfo, Map<String, Object> extMap) {
		logger.info("getTaxNo-buyerTaxNo:{}, extMap:{}", invoiceInfo.getString("buyerTaxNo"), extMap);
		String buyerTaxNo = invoiceInfo.getString("buyerTaxNo");
		if (StringUtils.isNotEmpty(buyerTaxNo)) {
			Map<String, String> taxInfo = TenantUtils.getTaxInfo(buyerTaxNo);
			if (taxInfo != null) {
				return buyerTaxNo;
			}
		}
		return (String) extMap.get("taxNo");
	}

	/**
	 * 处理航空电子行程的电票相应字段
	 *
	 * @param invoiceInfo
	 * @return
	 */
	private JSONObject mixAirEleData(JSONObject invoiceInfo) {
		if (invoiceInfo == null) {
			return new JSONObject();
		}
		// 航空查验结果无合计税额，取税额
		invoiceInfo.put("totalTaxAmount", invoiceInfo.get("taxAmount"));
		Object issueDate = invoiceInfo.get("issueDate");
		// An Integer issueDate in yyyyMMdd form is parsed and written to both invoiceDate and
		// issueDate as a Date; a parse failure leaves both unchanged.
		if (issueDate instanceof Integer) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				Date date = sdf.parse(String.valueOf(issueDate));
				invoiceInfo.put("invoiceDate", date);
				invoiceInfo.put("issueDate", date);
			} catch (ParseException ignored) {
			}
		}
		return invoiceInfo;
	}

	/**
	 * 根据查验结果标记清单，明细超过8行即为清单
	 *
	 * @param invoiceCheckInfo
	 */
	public static void markSaleListByCheckResult(JSONObject invoiceCheckInfo) {
		// More than 8 lines mark a list and exactly 8 do not; marked invoices also get salelistSum
		// from putSaleListSum.
		invoiceCheckInfo.put("isSaleListInvoice", "0");
		JSONArray items = invoiceCheckInfo.getJSONArray("items");
		if (items != null && items.size() > 8) {
			invoiceCheckInfo.put("isSaleListInvoice", "1");
			putSaleListSum(invoiceCheckInfo);
		}
	}

	private JSONObject putRecognitionInfo(JSONObject invoiceCheckInfo, JSONObject recognitionInfo,
			Map<String, Object> extMap, Map<Integer, Object> subFileFutureMap) {
		// For ELECTRIC_SPECIAL and ELECTRIC_ORDINARY the comparison runs before any recognition
		// field is copied over, so it sees the check data alone.
		Long invoiceType = recognitionInfo.getLong("invoiceType");
		if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
			compareRecognitionCheck(invoiceCheckInfo, recognitionInfo, extMap, subFileFutureMap);
		}
		// These recognition-only fields are copied unconditionally, so a missing value writes null
		// over anything the check returned.
		invoiceCheckInfo.put("continuousNo", recognitionInfo.get("continuousNo"));
		invoiceCheckInfo.put("currency", recognitionInfo.get("currency"));// 币别
		invoiceCheckInfo.put("barcode", recognitionInfo.get("barcode"));// 条形码
		invoiceCheckInfo.put("qrcode", recognitionInfo.get("qrcode"));// 二维码
		invoiceCheckInfo.put("companySeal", recognitionInfo.get("companySeal"));// 公司章
		invoiceCheckInfo.put("region", recognitionInfo.get("region"));// 地区
		invoiceCheckInfo.put("rotationAngle", recognitionInfo.get("rotationAngle"));// 旋转角度
		invoiceCheckInfo.put("pixel", recognitionInfo.get("pixel"));
		invoiceCheckInfo.put("pageNo", recognitionInfo.get("pageNo"));// PDF页码
		invoiceCheckInfo.put("fileName", recognitionInfo.get("fileName"));
		String checkStatus = invoiceCheckInfo.getString("checkStatus");
		String recognitionSaleList = recognitionInfo.getString("isSaleListInvoice");
		String checkSaleList = invoiceCheckInfo.getString("isSaleListInvoice");
		// 识别或查验任一为清单即标记为清单
		if ("1".equals(recognitionSaleList) || "1".equals(checkSaleList)) {
			invoiceCheckInfo.put("isSaleListInvoice", "1");
			// 查验未标记清单时补充清单总页数
			if (!"1".equals(checkSaleList)) {
				putSaleListSum(invoiceCheckInfo);
			}
		}
		// A check result with no checkStatus counts as success "1", which the paper-invoice seal
		// rule below depends on.
		if (StringUtils.isEmpty(checkStatus)) {
			invoiceCheckInfo.put("checkStatus", "1");
			checkStatus = "1";
		}
		if ((InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) && "1".equals(checkStatus)) {
			if ("1".equals(invoiceCheckInfo.getString("proxyMark"))) {
				// 代开纸票默认有章
				invoiceCheckInfo.put("companySeal", "1");
			}
		}
		return invoiceCheckInfo;
	}


	/**
	 * 与ai识别的字段比较，判断差异是否可接受
	 * 
	 * @param invoiceCheckInfo
	 * @param recognitionInfo
	 */
	private void compareRecognitionCheck(JSONObject invoiceCheckInfo, JSONObject recognitionInfo,
			Map<String, Object> extMap, Map<Integer, Object> subFileFutureMap) {
		JSONObject differences = new JSONObject();
		dealDifferences(differences, invoiceCheckInfo, recognitionInfo);

		if (!differences.isEmpty()) {
			// 按比对字段拼接差异
			StringBuilder compareResult = new StringBuilder();
			// Only fields listed in eInvoiceCompareFields count, in that map's order, and their
			// labels are joined with commas.
			Map<String, String> fieldMap = InputInvoiceConstant.eInvoiceCompareFields();
			for (Entry<String, String> field : fieldMap.entrySet()) {
				if (differences.containsKey(field.getKey())) {
					compareResult.append(field.getValue()).append(",");
				}
			}
			if (StringUtils.isNotEmpty(compareResult.toString())) {
				try {
					JSONObject verifyConfig = VerifyService.getVerfifyConfig(extMap);
					// Level "3" keeps the first comparison; any other level re-compares against a
					// second AI recognition of the page file.
					String level = verifyConfig.getString("e_rec_check_compare");
					// level为3时不调用AI识别比对
					if (!"3".equals(level)) {
						// pageNo is 1-based and defaults to 1; the page is taken from the
						// fileEntityList that recognitionInvoiceFile stored in extMap.
						int page = StringUtils.isEmpty(recognitionInfo.getString("pageNo")) ? 1
								: recognitionInfo.getInteger("pageNo");
						List<FormFileEntity> fileEntityList = (List<FormFileEntity>) extMap.get("fileEntityList");
						FormFileEntity formFileEntity = fileEntityList.get(page - 1);
						if (formFileEntity != null && subFileFutureMap != null) {
							if (FileUtils.checkFileType(formFileEntity.getFileName(), "ofd")) {
								// 如果ofd快照id有返回，用返回的id，没有去表里取，如果表里没取到则同步执行快照拿
								formFileEntity = convertPdf(subFileFutureMap, page, formFileEntity, extMap);
							}
							logger.info("fileType:{}, fileUrl:{}", formFileEntity.getFileType(),
									formFileEntity.getFileUrl());
						}
						// The AI call needs a non-OFD file with a URL, so an OFD that could not be
						// converted keeps the first comparison.
						if (formFileEntity != null && StringUtils.isNotEmpty(formFileEntity.getFileUrl())
								&& !"ofd".equalsIgnoreCase(formFileEntity.getFileType())) {
							JSONObject invoice = postFileAiRecognition(formFileEntity, extMap);
							logger.info("AI识别接口的比对字段：{}", invoice);
							// dealDifferences clears differences before refilling, so the labels
							// then reflect only the AI comparison; if the AI result is empty the
							// clear is skipped and the first differences stay.
							dealDifferences(differences, invoiceCheckInfo, invoice);
							compareResult = new StringBuilder();
							for (Entry<String, String> field : fieldMap.entrySet()) {
								if (differences.containsKey(field.getKey())) {
									compareResult.append(field.getValue()).append(",");
								}
							}
						}
					}
				} catch (Exception e) {
					logger.info("compareRecognitionCheck ai exception:", e);
				}
				if (StringUtils.isNotEmpty(compareResult.toString())) {
					// Drops the trailing comma: labels a and b give "a,b".
					invoiceCheckInfo.put("compareResult", compareResult.substring(0, compareResult.length() - 1));
				}
			}
		}
	}

	/**
	 * Replaces an OFD page with a PDF version, taken from the async upload result stored in
	 * subFileFutureMap under the page number, or else from rim_invoice_snapshot by extMap's
	 * fileHash, creating the snapshot synchronously when it has no pdf_url. Without a future for
	 * the page the OFD entity is returned unchanged.
	 */
	private FormFileEntity convertPdf(Map<Integer, Object> subFileFutureMap, int page, FormFileEntity formFileEntity,
			Map<String, Object> extMap) {
		Object feature = subFileFutureMap.get(page);
		if (feature != null) {
			String fileName = formFileEntity.getFileName();
			if (StringUtils.isNotEmpty(fileName)) {
				fileName = fileName.substring(0, fileName.lastIndexOf(46)) + ".pdf";
			}
			JSONObject fileResult = RecognitionCheckService.getUploadResult(feature);
			if (fileResult != null && StringUtils.isNotEmpty(fileResult.getString("pdfUrl"))) {
				formFileEntity = new FormFileEntity(fileResult.getString("pdfUrl"), fileName);
				formFileEntity.setFileType("pdf");
			} else {
				logger.info("异步生成文件快照，ai接口需要pdf，转同步..");
				// String concatenation turns a missing fileHash into the text "null" for the
				// query.
				String fileHash = extMap.get("fileHash") + "";
				DynamicObject snapshotObj = QueryServiceHelper.queryOne("rim_invoice_snapshot",
						"file_url,file_type,pdf_url,snapshot_url",
						new QFilter[] {
								new QFilter("file_hash", "=", fileHash)
						});
				if (snapshotObj != null) {
					String pdfUrl = snapshotObj.getString("pdf_url");
					if (StringUtils.isEmpty(pdfUrl)) {
						pdfUrl = syncSnapshotResult(snapshotObj);
					}
					formFileEntity = new FormFileEntity(pdfUrl, fileName);
					formFileEntity.setFileType("pdf");
				}
			}
		}
		return formFileEntity;
	}

	/**
	 * Re-creates the snapshot from the stored file bytes and returns its pdfUrl. Any exception
	 * returns an empty string, which leaves the caller with a URL-less entity that the AI step
	 * skips.
	 */
	private String syncSnapshotResult(DynamicObject snapshotObj) {
		byte[] fileContent = FileUtils.getAttachmentByte(snapshotObj.getString("file_url"));
		try {
			SnapshotService snapshotService = new SnapshotService();
			JSONObject result = snapshotService.createSnapshot(fileContent, snapshotObj.getString("file_type"),
					snapshotObj.getString("pdf_url"), snapshotObj.getString("snapshot_url"));
			return result.getString("pdfUrl");
		} catch (Exception e) {
			logger.info("syncSnapshotResult exception:{}", e);
		}
		return "";
	}

	/**
	 * Records, for each key of the check result, the target's value when the two differ. Amount
	 * keys compare numerically, so 10.0 and 10.00 match; invoiceDate compares formatted dates;
	 * other values are compared after trimming special symbols and whitespace, ignoring dashes.
	 * Keys found only in the target are not examined.
	 */
	private void dealDifferences(JSONObject differences, JSONObject invoiceCheckInfo, JSONObject targetCompareInfo) {
		if (targetCompareInfo == null || targetCompareInfo.isEmpty() || invoiceCheckInfo == null
				|| invoiceCheckInfo.isEmpty()) {
			return;
		}
		// Cleared only after the guard, so an empty target leaves the earlier result in place.
		differences.clear();
		// 遍历 invoiceCheckInfo
		invoiceCheckInfo.forEach((key, value) -> {
			// 判断 targetCompareInfo 中是否包含相同的 key 且 value 相同
			Object otherValue = targetCompareInfo.get(key);
			if (key.contains("Amount")) {
				boolean decimalCompare = BigDecimalUtil.transDecimal(otherValue + "")
						.compareTo(BigDecimalUtil.transDecimal(value + "")) == 0;
				if (!decimalCompare) {
					// 如果 key 不存在或者 value 不同，添加到 differences
					differences.put(key, otherValue);
				}
			} else if ("invoiceDate".equals(key)) {
				// 日期单独处理
				Date checkDate = invoiceCheckInfo.getDate("invoiceDate");
				Date recognitionDate = targetCompareInfo.getDate("invoiceDate");
				if (!DateUtils.format(checkDate).equals(DateUtils.format(recognitionDate))) {
					// 如果 key 不存在或者 value 不同，添加到 differences
					differences.put(key, otherValue);
				}
			} else {
				String finalValue = StringUtils.trimToEmpty(VerifyService.trimSpecialSymbols(value));
				String finalOtherValue = StringUtils.trimToEmpty(VerifyService.trimSpecialSymbols(otherValue));
				logger.info("dealDifferences finalValue:{}, finalOtherValue:{}", finalValue, finalOtherValue);
				if (!VerifyService.compareIgnoreDashes(finalValue, finalOtherValue)) {
					differences.put(key, otherValue);
				}
			}

		});
	}

	/**
	 * 调用AI识别接口获取比对字段
	 * 
	 * @param fileEntity
	 * @param extMap
	 * @return
	 */
	private JSONObject postFileAiRecognition(FormFileEntity fileEntity, Map<String, Object> extMap) {
		// Recognises the file with the AI service and maps its fields to the names dealDifferences
		// compares, such as invoiceNumber to invoiceNo and totalNetAmount to invoiceAmount. Only
		// the first returned invoice is used; errors are logged and give an empty or partly filled
		// object, and a null is returned for no file or unreadable bytes.
		if (fileEntity == null) {
			return null;
		}
		JSONObject aiResult = new JSONObject();
		String fileName = fileEntity.getFileName();
		try (InputStream fileInputStream = UrlServiceUtils
				.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService()
						.getInputStream(fileEntity.getFileUrl()), fileEntity.getFileByte())) {
			byte[] streamByte = FileUtils.getByte(fileInputStream);
			if (streamByte == null) {
				return null;
			}
			// Same cache-hour rule as recognitionInvoiceFile: default 24, truncated to int,
			// negatives become 0.
			int cacheHour = 24;
			Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
			String cachhour = configMap.get("cache_hour");
			if (!StringUtils.isEmpty(cachhour)) {
				cacheHour = BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
				if (cacheHour < 0) {
					cacheHour = 0;
				}
			}
			try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(streamByte)) {
				// Starts from an empty ext map; the caller's extMap is attached afterwards through
				// setExtMap.
				RecognitionParam recognitionParam = new RecognitionParam(byteArrayInputStream, new HashMap<>());
				recognitionParam.setFileName(fileName);
				recognitionParam.setLocalUrl(fileEntity.getFileUrl());
				recognitionParam.setLocalHash(fileEntity.getFileHash());
				recognitionParam.setFileUrl(fileEntity.getFileUrl());
				recognitionParam.setCacheHour(cacheHour);
				recognitionParam.setExtMap(extMap);
				RecognitionResult recognitionResult = RecognitionFactory.getAiRecognitionService()
						.recognitionInvoice(recognitionParam);
				// 1.识别
				List data = recognitionResult.getData();
				if (data != null) {
					JSONObject invoiceObj = (JSONObject) data.get(0);
					aiResult.put("invoiceNo", invoiceObj.getString("invoiceNumber"));
					aiResult.put("invoiceAmount", invoiceObj.getString("totalNetAmount")); // 合计金额
					aiResult.put("buyerName", invoiceObj.getString("billToName"));
					aiResult.put("totalAmount", invoiceObj.getString("totalAmount"));// 价税合计
					aiResult.put("totalTaxAmount", invoiceObj.getString("totalTaxAmount"));
					aiResult.put("salerName", invoiceObj.getString("billFromName"));
					aiResult.put("buyerTaxNo", invoiceObj.getString("billToTaxIdentificationNumber"));
					aiResult.put("salerTaxNo", invoiceObj.getString("billFromTaxIdentificationNumber"));
					aiResult.put("invoiceDate", invoiceObj.getString("invoiceDate"));
				}
			}
		} catch (Exception e) {
			logger.info("postFileAiRecognition exception:", e);
		}
		return aiResult;
	}

	/**
	 * 补充清单总页数，附件无总页数时按明细条数计算
	 * 
	 * @param invoiceInfo
	 */
	private static void putSaleListSum(JSONObject invoiceInfo) {
		// Page count comes from the first rim_attach row for this attach_no with a non-zero
		// page_sum, otherwise from items at 25 per page, at least 1. E.g. 51 items give ceil(2.04)
		// = 3 and 0 items give 1.
		int pageSum = 0;
		// attach_no is invoiceCode_invoiceNo, with the text "null" for a missing part.
		String attachNo = invoiceInfo.getString("invoiceCode") + "_" + invoiceInfo.getString("invoiceNo");
		QFilter qFilter = new QFilter("attach_no", "=", attachNo);
		String attachFields = MetadataUtil.getFields("rim_attach");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields,
				new QFilter[] { qFilter });
		if (attachCollect != null && attachCollect.length > 0) {
			for (DynamicObject attachInfo : attachCollect) {
				if (attachInfo.getInt("page_sum") != 0) {
					pageSum = attachInfo.getInt("page_sum");
					break;
				}
			}
		}
		JSONArray items = invoiceInfo.getJSONArray("items");
		if (pageSum == 0) {
			// 按每页25条明细计算总页数
			double itemsNum = items.size();
			double sum = Math.ceil(itemsNum / 25);
			invoiceInfo.put("salelistSum", (int) sum == 0 ? 1 : (int) sum);
		} else {
			invoiceInfo.put("salelistSum", pageSum);
		}
	}

	/**
	 * 补充连续号，出租车票总金额加上附加费
	 *
	 * @param invoiceType
	 * @param recognitionInfo
	 */
	private void setOtherInfoByType(Long invoiceType, JSONObject recognitionInfo) {
		// continuousNo is derived only when absent and both confirm values exist: "0" when
		// codeConfirm and numberConfirm equal the invoice code and number, otherwise "1".
		String continuousNo = recognitionInfo.getString("continuousNo");
		String numberConfirm = recognitionInfo.getString("numberConfirm");
		String codeConfirm = recognitionInfo.getString("codeConfirm");
		if (StringUtils.isEmpty(continuousNo) && StringUtils.isNotEmpty(numberConfirm)
				&& StringUtils.isNotEmpty(codeConfirm)) {
			String invoiceCode = recognitionInfo.getString("invoiceCode");
			String invoiceNo = recognitionInfo.getString("invoiceNo");
			boolean isCodeEquals = codeConfirm.equals(invoiceCode);
			boolean isNoEquals = numberConfirm.equals(invoiceNo);
			recognitionInfo.put("continuousNo", "0");
			if (!isCodeEquals || !isNoEquals) {
				recognitionInfo.put("continuousNo", "1");
			}
		}
		// Taxi: when totalAmount equals fare, with missing values counted as zero, and a surcharge
		// exists, the surcharge is added. E.g. fare 20, total 20 and surcharge 1 give 21.
		if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
			// 总金额等于车费时加上附加费
			BigDecimal surcharge = recognitionInfo.getBigDecimal("surcharge");
			BigDecimal totalAmount = recognitionInfo.getBigDecimal("totalAmount") == null ? BigDecimal.ZERO
					: recognitionInfo.getBigDecimal("totalAmount");
			BigDecimal fare = recognitionInfo.getBigDecimal("fare") == null ? BigDecimal.ZERO
					: recognitionInfo.getBigDecimal("fare");
			boolean isEquals = totalAmount.compareTo(fare) == 0;
			if (isEquals && surcharge != null) {
				recognitionInfo.put("totalAmount", totalAmount.add(surcharge));
			}
		}
	}

	/**
	 * 识别成功的其他字段转换赋值
	 * 
	 * @param recognitionInfo
	 * @param invoiceType
	 */
	private void recognitionInvoiceMix(JSONObject recognitionInfo, Long invoiceType) {
		// 信息差异化，有部分字段不同源
		String serialNo = recognitionInfo.getString("serialNo");
		// A serialNo means validation passed; such results are fully converted by
		// InvoiceCollectService, and the others only get the train or air field copies.
		if (StringUtils.isNotEmpty(serialNo)) {
			invoiceCollectService.convertUnVatInvoice(recognitionInfo, false);
		} else {
			convertFalseField(invoiceType, recognitionInfo);
		}
	}

	private void convertFalseField(Long invoiceType, JSONObject recognitionInfo) {
		// Copies recognised field names to the names used elsewhere, only for train and air
		// invoices; other types are left unchanged.
		if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
			// 序号
			recognitionInfo.put("printingSequenceNo", recognitionInfo.getString("sequenceNo"));
			// 座位等级取的席别
			recognitionInfo.put("seat", recognitionInfo.getString("seatGrade"));
			recognitionInfo.put("customerIdentityNum", recognitionInfo.getString("customerIdNo"));
		} else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			recognitionInfo.put("electronicTicketNum", recognitionInfo.getString("eticketNo"));
			recognitionInfo.put("customerIdentityNum", recognitionInfo.getString("customerIdNo"));
			recognitionInfo.put("otherTotalTaxAmount", recognitionInfo.getString("otherAmount"));
		}
	}

	/**
	 * Same as the three-argument form with an empty type map, so every invoice counts as a
	 * sale-list type.
	 */
	public JSONArray bindAttachInvoice(JSONArray targetArray, JSONObject businessParam) {
		return bindAttachInvoice(targetArray, businessParam, new HashMap<>(0));
	}

	/**
	 * For each list page, saves a rim_attach record and returns a JSON view of it; when a VAT
	 * invoice with the same code and number exists, the attachment is linked to it and its page
	 * count is stored on the invoice.
	 */
	public JSONArray bindAttachInvoice(JSONArray targetArray, JSONObject businessParam,
			Map<String, Long> invoiceTypeMap) {
		JSONArray attachArray = new JSONArray();
		if (targetArray.size() == 0) {
			return attachArray;
		}

		targetArray.stream().forEach(i -> {
			JSONObject invoiceInfo = (JSONObject) i;
			int pageNo = invoiceInfo.getInteger("pageNo");
			// Pages already marked originalState "1", and pages whose mapped invoice type is not a
			// sale-list type, produce no attachment.
			boolean originalCheck = "1".equals(invoiceInfo.getString("originalState"));
			String invoiceCode = invoiceInfo.getString("invoiceCode");
			String invoiceNo = invoiceInfo.getString("invoiceNo");
			// The map key is the trimmed code followed directly by the trimmed number, with no
			// separator.
			Long invoiceType = invoiceTypeMap.get(StringUtils.trimToEmpty(invoiceCode)
					+ StringUtils.trimToEmpty(invoiceNo));
			boolean salerInvoiceType = invoiceType == null || InvoiceConvertUtils.isSaleListInvoiceType(invoiceType);
			if (originalCheck || !salerInvoiceType) {
				return;
			}
			DynamicObject attachObject = getAttachDynamicObject(invoiceInfo, businessParam);
			// The attachment is saved first so its primary key can be used as attach_id in the
			// relation row.
			DynamicObject attachSaveObject = (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { attachObject })[0];
			JSONObject attachInfo = new JSONObject(DynamicObjectUtil.dynamicObject2Map(attachSaveObject));
			attachInfo.put("invoiceCode", invoiceCode);
			attachInfo.put("invoiceNo", invoiceNo);
			DynamicObject attachTypeObj = BusinessDataServiceHelper
					.loadSingle(Long.valueOf(1503642129396971520L), "bdm_attach_type");
			attachInfo.put("simplify_name", attachTypeObj.getString("simplify_name"));
			attachInfo.put("attach_category_grid", attachTypeObj.getString("name"));
			// serialNo is the MD5 hex of the attachment id.
			attachInfo.put("serialNo", MD5.md5Hex(attachObject.get("id").toString()));
			attachInfo.put("pageNo", pageNo);

			long attachId = (long) attachSaveObject.getPkValue();
			QFilter codeFilter = new QFilter("invoice_code", "=", invoiceCode);
			QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);
			Long[] vatTypes = InputInvoiceTypeEnum.getVatTypes();
			QFilter typeFilter = new QFilter("invoice_type", "in", vatTypes);
			String mainFields = MetadataUtil.getFields("rim_invoice");
			DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields,
					new QFilter[] { codeFilter, noFilter, typeFilter });
			if (invoiceObject != null) {
				attachInfo.put("isVat", "1");
				// 增值税有发票号码，直接按照号码保存附件关系
				DynamicObject attachRelationObject = getAttachRelationDynamicObject(attachId,
						invoiceObject.getString("serial_no"));
				if (attachRelationObject != null) {
					SaveServiceHelper.save(new DynamicObject[] { attachRelationObject });
				}
				// page_sum comes from the saved attachment's map; a non-zero value overwrites
				// salelist_sum on the invoice.
				int page_sum = attachInfo.getInteger("page_sum");
				if (page_sum != 0) {
					invoiceObject.set("salelist_sum", page_sum);
					SaveServiceHelper.save(new DynamicObject[] { invoiceObject });
				}
			}
			attachArray.add(attachInfo);
		});
		return attachArray;
	}

	/**
	 * Returns null when the attachment already has any relation row, so each attachment is linked
	 * once. The new row uses relation_type 3 and copies expense_id from an existing relation with
	 * the same serial number, if there is one.
	 */
	private DynamicObject getAttachRelationDynamicObject(long attachId, String serialNo) {
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation", "id",
				new QFilter[] { new QFilter("attach_id", "=", String.valueOf(attachId)) });
		if (collect.size() > 0) {
			return null;
		}
		DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
		relationObject.set("attach_id", attachId);
		relationObject.set("relation_type", 3);
		relationObject.set("relation_id", serialNo);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("rim_attach_relation", "expense_id",
				new QFilter[] { new QFilter("relation_id", "=", serialNo) });
		if (dynamicObject != null) {
			relationObject.set("expense_id", dynamicObject.getString("expense_id"));
		}
		return relationObject;
	}

	/**
	 * Reuses an existing list attachment with the same attach_no, category and file hash, unless
	 * fileType is "1", in which case a new record is created. The caller is responsible for saving
	 * the returned object.
	 */
	private DynamicObject getAttachDynamicObject(JSONObject invoiceInfo, JSONObject businessParam) {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		StringBuilder attachNoSb = new StringBuilder();
		attachNoSb.append(invoiceInfo.getString("invoiceCode")).append('_');
		attachNoSb.append(invoiceInfo.getString("invoiceNo"));
		String attachNo = attachNoSb.toString();
		QFilter filter1 = new QFilter("attach_no", "=", attachNo);
		QFilter filter2 = new QFilter("attach_category", "=", AttachConstant.ATTACH_LIST_CATEGORY_ID);
		QFilter filter3 = new QFilter("attach_hash_value", "=", invoiceInfo.getString("fileHash"));
		DynamicObject idObject = QueryServiceHelper.queryOne("rim_attach", "id",
				new QFilter[] { filter1, filter2, filter3 });
		DynamicObject attachObject = null;
		boolean pdfFlag = "1".equals(invoiceInfo.getString("fileType"));
		if (idObject == null || pdfFlag) {
			attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
			attachObject.set("create_time", new Date());
		} else {
			attachObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "rim_attach");
		}
		attachObject.set("update_time", new Date());
		attachObject.set("user", userId);
		if (businessParam != null) {
			attachObject.set("rim_user", businessParam.get("rim_user"));
		}
		attachObject.set("attach_no", attachNo);
		attachObject.set("attach_url", invoiceInfo.getString("snapshotUrl"));
		// A sub-file name sets attach_type "2" and supplies name and extension; otherwise the
		// invoice's fileType and fileName are used.
		String subFileName = invoiceInfo.getString("subFileName");
		if (StringUtils.isNotEmpty(subFileName)) {
			attachObject.set("attach_type", "2");
			attachObject.set("attach_name", subFileName);
			// Extension is the text after the last dot, or the whole name when there is no dot.
			String fileExtension = subFileName.substring(subFileName.lastIndexOf('.') + 1);
			attachObject.set("file_extension", fileExtension);
		} else {
			attachObject.set("attach_type", invoiceInfo.getString("fileType"));
			attachObject.set("attach_name", invoiceInfo.getString("fileName"));
			String fileExtension = invoiceInfo.getString("fileName")
					.substring(invoiceInfo.getString("fileName").lastIndexOf('.') + 1);
			attachObject.set("file_extension", fileExtension);
		}
		attachObject.set("attach_category", AttachConstant.ATTACH_LIST_CATEGORY_ID);
		attachObject.set("original_name", invoiceInfo.getString("fileName"));
		attachObject.set("snapshot_url", invoiceInfo.getString("snapshotUrl"));
		attachObject.set("icon_url", invoiceInfo.getString("snapshotUrl"));
		attachObject.set("attach_hash_value", invoiceInfo.getString("fileHash"));

		// pageNum has its spaces removed and its last character dropped, then page_sum and page_no
		// are cut out between marker characters given as char codes. Any parse failure is logged
		// and leaves both fields unset.
		String pageNum = invoiceInfo.getString("pageNum");
		if (StringUtils.isNotEmpty(pageNum)) {
			try {
				String target = pageNum.replaceAll(" ", "");
				String subStr = target.substring(0, target.length() - 1);
				int index = subStr.indexOf(20849);
				int index2 = subStr.indexOf(39029);
				int index3 = subStr.indexOf(31532);
				String pageSum = target.substring(index, index2).substring(1);
				String pageNo = target.substring(index3, subStr.length()).substring(1);
				attachObject.set("page_sum", Integer.valueOf(pageSum));
				attachObject.set("page_no", Integer.valueOf(pageNo));
			} catch (Exception e) {
				logger.info("截取总页码失败：", e);
			}

		}
		return attachObject;
	}

	/**
	 * 取清单明细
	 *
	 * @param finalResult
	 * @return
	 */
	public JSONArray getTargetArray(JSONArray finalResult) {
		// Keeps only list pages, as judged by isSalePage, in a new JSONArray.
		return finalResult.stream().filter(f -> {
			JSONObject invoiceInfo = (JSONObject) f;
			return isSalePage(invoiceInfo);
		}).collect(Collectors.toCollection(JSONArray::new));
	}

	/**
	 * A list page is an OTHER_INVOICE result with both code and number whose title contains "清单"
	 * or "明细".
	 */
	public static boolean isSalePage(JSONObject invoiceInfo) {
		String invoiceCode = invoiceInfo.getString("invoiceCode");
		String invoiceNo = invoiceInfo.getString("invoiceNo");
		boolean typeCheck = InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceInfo.getLong("invoiceType"));
		boolean emptyCheck = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo);
		String title = invoiceInfo.getString("title");
		boolean titleCheck = StringUtils.isNotEmpty(title)
				&& (title.contains("清单") || title.contains("明细"));
		if (typeCheck && emptyCheck && titleCheck) {
			return true;
		}
		return false;
	}

	/**
	 * Links still-unlinked attachments whose attach_no splits into exactly this code and number,
	 * then refreshes list completeness and writes salelistSum and bindNum back onto invoiceInfo.
	 */
	public void dealInvoiceAttachRelation(JSONObject invoiceInfo) {
		if (invoiceInfo == null) {
			return;
		}
		logger.info("处理发票绑定附件关系....");
		// 获取附件中，发票号码_发票代码匹配的附件信息，进行绑定关系
		String invoiceCode = invoiceInfo.getString("invoiceCode");
		String invoiceNo = invoiceInfo.getString("invoiceNo");
		// Falls back to snake_case keys, so both recognition JSON and stored invoice maps are
		// accepted.
		invoiceCode = StringUtils.isNotEmpty(invoiceCode) ? invoiceCode : invoiceInfo.getString("invoice_code");
		invoiceNo = StringUtils.isNotEmpty(invoiceNo) ? invoiceNo : invoiceInfo.getString("invoice_no");
		StringBuilder attachNo = new StringBuilder();
		attachNo.append(invoiceCode).append('_').append(invoiceNo);
		DynamicObjectCollection attachCollect = getAttachDynamicByAttachNo(attachNo.toString());
		for (DynamicObject attachInfo : attachCollect) {
			String targetCode = attachInfo.getString("attach_no");
			if (StringUtils.isNotEmpty(targetCode)) {
				String[] codeNo = targetCode.split("_");
				// attach_no is re-checked after splitting on "_", which rejects values holding
				// more than one underscore.
				if (codeNo.length == 2 && invoiceCode.equals(codeNo[0]) && invoiceNo.equals(codeNo[1])) {
					DynamicObject attachRelationObject = getAttachRelationDynamicObject(attachInfo.getLong("id"),
							invoiceInfo.getString("serialNo"));
					if (attachRelationObject != null) {
						SaveServiceHelper.save(new DynamicObject[] { attachRelationObject });
					}
					logger.info("发票绑定附件关系保存成功....");
				}
			}
		}
		JSONObject numObject = calcSaleListComplete(invoiceCode, invoiceNo, attachNo.toString());
		invoiceInfo.put("salelistSum", numObject.getString("salelistSum"));
		invoiceInfo.put("bindNum", numObject.getString("bindNum"));
	}

	/**
	 * 计算清单完整性，根据清单附件数量+pageNo去重
	 * 
	 * @param invoiceCode
	 * @param invoiceNo
	 * @param attachNo
	 * @return
	 */
	public JSONObject calcSaleListComplete(String invoiceCode, String invoiceNo, String attachNo) {
		logger.info("计算清单完整性,{},{}", invoiceCode, invoiceNo);
		JSONObject numObject = new JSONObject();
		int saleListSum = 0;
		QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);
		String attachFields = MetadataUtil.getFields("rim_attach");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields,
				new QFilter[] { attachNoFilter });
		int bindNum = 0;
		if (attachCollect != null && attachCollect.length > 0) {
			String url = RimConfigUtils.getConfig("rim_recog_check", "salelistposturl");
			// With salelistposturl set, bound attachments are counted by distinct non-zero
			// page_no, so duplicates of one page count once; without it every bound attachment
			// counts.
			if (StringUtils.isNotEmpty(url)) {
				Set<Integer> numSet = Arrays.stream(attachCollect).filter(f -> {
					if (f.getInt("page_no") == 0) {
						return false;
					}
					Long attachId = f.getLong("id");
					boolean isBind = checkBind(attachId);
					if (!isBind) {
						return false;
					}
					return true;

				}).map(m -> m.getInt("page_no")).collect(Collectors.toSet());
				bindNum = numSet.size();
			} else {
				for (DynamicObject attachObject : attachCollect) {
					Long attachId = attachObject.getLong("id");
					boolean isBind = checkBind(attachId);
					if (isBind) {
						bindNum++;
					}
				}
			}

		}

		QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
		QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
		// A 20-character number is treated as electronic, with no code, so the code filter is
		// dropped.
		if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
			// 电票
			invoiceCodeFilter = null;
		}
		String mainFields = MetadataUtil.getFields("rim_invoice");
		DynamicObject mainObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields,
				new QFilter[] { invoiceNoFilter, invoiceCodeFilter });
		if (mainObject != null) {
			saleListSum = mainObject.getInt("salelist_sum");
			if (attachCollect != null && attachCollect.length > 0) {
				DynamicObject attachOne = attachCollect[0];
				// The first attachment's non-zero page_sum overrides a differing salelist_sum on
				// the invoice.
				int pageSum = attachOne.getInt("page_sum");
				if (pageSum != 0 && pageSum != saleListSum) {
					mainObject.set("salelist_sum", pageSum);
					saleListSum = pageSum;
				}
			}
			// salelist_complete is "3" when nothing is bound, "2" when fewer are bound than the
			// list total, and "0" otherwise. E.g. a total of 3 with 2 bound gives "2".
			if (bindNum == 0) {
				mainObject.set("salelist_complete", "3");
			} else if (bindNum < saleListSum) {
				mainObject.set("salelist_complete", "2");
			} else {
				mainObject.set("salelist_complete", "0");
			}
			SaveServiceHelper.save(new DynamicObject[] { mainObject });
			logger.info("计算清单完整性完毕,{},{}", invoiceCode, invoiceNo);
		}
		// Counts are returned even when no invoice is found, in which case salelistSum is 0.
		numObject.put("salelistSum", saleListSum);
		numObject.put("bindNum", bindNum);
		return numObject;
	}

	/**
	 * Returns only the attachments with this attach_no that checkBind reports as having no
	 * relation yet.
	 */
	private DynamicObjectCollection getAttachDynamicByAttachNo(String attachNo) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);
		String attachFields = MetadataUtil.getFields("rim_attach");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields,
				new QFilter[] { attachNoFilter });
		if (attachCollect != null && attachCollect.length > 0) {
			for (DynamicObject attachObject : attachCollect) {
				Long attachId = attachObject.getLong("id");
				boolean isBind = checkBind(attachId);
				if (!isBind) {
					result.add(attachObject);
				}
			}
		}
		return result;
	}

	/**
	 * True when any relation row for the attachment has a relation_id other than a single space.
	 */
	public boolean checkBind(Long attachId) {
		QFilter attachIdFilter = new QFilter("attach_id", "=", attachId.toString());
		QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
		String attachFields = MetadataUtil.getFields("rim_attach_relation");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach_relation", attachFields,
				new QFilter[] { attachIdFilter, relationIdFilter });
		if (attachCollect != null && attachCollect.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 查询附件数量，过滤重复数据
	 * 
	 * @param attachIdList
	 * @return
	 */
	public int queryAttachNum(List<String> attachIdList) {
		// Counts distinct attach_id values among relation rows, so an attachment linked twice
		// counts once; no rows give 0.
		QFilter attachIdFilter = new QFilter("attach_id", "in", attachIdList);
		QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation", "id,attach_id",
				new QFilter[] { attachIdFilter, relationIdFilter });
		if (collect == null || collect.isEmpty()) {
			return 0;
		}
		Set<String> set = new HashSet<>(collect.size());
		collect.forEach(obj -> set.add(obj.getString("attach_id")));
		return set.size();
	}

	/**
	 * key:invoice_code+invoice_no,value:attachnum
	 * 
	 * @param attachIds
	 * @return
	 */
	public Map<String, Integer> filterBindAttach(List<String> attachIds) {
		// Counts relation rows per relation_id, which holds invoice serial numbers, then rekeys
		// the counts by the invoice's code_number found in rim_invoice; a serial with no matching
		// invoice is stored under a null key.
		QFilter attachIdFilter = new QFilter("attach_id", "in", attachIds);
		QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
		String attachFields = MetadataUtil.getFields("rim_attach_relation");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach_relation", attachFields,
				new QFilter[] { attachIdFilter, relationIdFilter });
		if (attachCollect.length == 0) {
			return Maps.newHashMap();
		}
		Map<String, List<DynamicObject>> relationGroup = Arrays.stream(attachCollect)
				.collect(Collectors.groupingBy(attach -> attach.getString("relation_id")));
		Map<String, Integer> map = Maps.newHashMapWithExpectedSize(relationGroup.size());
		List<String> serialList = Lists.newArrayList();
		for (Entry<String, List<DynamicObject>> entry : relationGroup.entrySet()) {
			map.put(entry.getKey(), entry.getValue().size());
			serialList.add(entry.getKey());
		}
		QFilter serialFilter = new QFilter("serial_no", "in", serialList);
		DynamicObject[] invoiceCollect = BusinessDataServiceHelper.load("rim_invoice",
				"serial_no, invoice_code, invoice_no", new QFilter[] { serialFilter });
		Map<String, String> invoiceMap = Maps.newHashMapWithExpectedSize(invoiceCollect.length);
		for (DynamicObject invoice : invoiceCollect) {
			invoiceMap.put(invoice.getString("serial_no"),
					invoice.getString("invoice_code") + "_" + invoice.getString("invoice_no"));
		}
		Map<String, Integer> result = Maps.newHashMapWithExpectedSize(map.size());
		for (Entry<String, Integer> entry : map.entrySet()) {
			result.put(invoiceMap.get(entry.getKey()), entry.getValue());
		}
		return result;
	}

	/**
	 * recogType "2" takes the oversea handling, and any other value the standard path.
	 */
	public FormFileEntity getFormFileEntity(String fileUrl, String fileName, byte[] fileByte, Object recogType)
			throws IOException {
		if ("2".equals(recogType)) {
			// 海外发票
			return getOverseaFormFileEntity(fileUrl, fileName, fileByte);
		} else {
			return getFormFileEntity(fileUrl, fileName, fileByte);
		}
	}

	/**
	 * For PDFs, renders each page to a JPG, uploads it and adds it as a sub-file, caching the
	 * split under "oversea" plus oversea_cutimage plus the file hash so a repeat upload reuses it.
	 * Other types take the standard path; unreadable PDF bytes return null.
	 */
	private FormFileEntity getOverseaFormFileEntity(String fileUrl, String fileName, byte[] fileByte)
			throws IOException {
		Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
		String overseaCutImage = configMap.get("oversea_cutimage");

		FormFileEntity fileEntity = new FormFileEntity(fileUrl, fileName);
		if (FileUtils.checkFileType(fileName, "pdf")) {
			try (InputStream fileInputStream = UrlServiceUtils
					.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService()
							.getInputStream(fileUrl), fileByte)) {
				byte[] streamByte = FileUtils.getByte(fileInputStream);
				if (streamByte == null) {
					return null;
				}
				String fileHash = FileConvertUtils.getSHA256(streamByte);
				FormFileEntity cacheResult = ItextPdfUtils
						.getSplitResultCache("oversea" + overseaCutImage + fileHash);
				if (cacheResult == null) {
					try (PDDocument document = PDDocument.load(streamByte)) {
						int numberOfPages = document.getNumberOfPages();

						// The page limit is 30 when oversea_cutimage is "1", otherwise rim_fpzs
						// maxpdfpage or 50; exceeding it throws MsgException "0300".
						if ("1".equals(overseaCutImage)) {
							if (numberOfPages > 30) {
								throw new MsgException("0300",
										String.format(
												ResManager.loadKDString("解析失败,多页pdf超过%1$s页。", "ItextPdfUtils_0",
														"imc-rim-common", new Object[0]),
												30));
							}
						} else {
							int maxPdfPage = 50;
							String maxPdfPageStr = ImcConfigUtil.getValue("rim_fpzs", "maxpdfpage");
							if (StringUtils.isNotBlank(maxPdfPageStr)) {
								maxPdfPage = Integer.parseInt(maxPdfPageStr);
							}
							if (numberOfPages > maxPdfPage) {
								throw new MsgException("0300",
										String.format(
												ResManager.loadKDString("解析失败,多页pdf超过%1$s页。", "ItextPdfUtils_0",
														"imc-rim-common", new Object[0]),
												maxPdfPage));
							}
						}
						PDFRenderer pdfRenderer = new PDFRenderer(document);
						float dpi = ItextPdfUtils.getSplitPdfDpi();
						for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
							BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(pageIndex, dpi,
									ImageType.RGB);
							// Sub-file names use a 0-based page suffix: scan.pdf page 0 becomes
							// scan_0.jpg.
							String imageName = fileName.substring(0, fileName.lastIndexOf('.')) + '_' + pageIndex
									+ ".jpg";
							try (ByteArrayOutputStream imageOs = new ByteArrayOutputStream()) {
								ImageIO.write(bufferedImage, "jpg", imageOs);
								String subUrl = FileConvertUtils.upload(imageOs.toByteArray(), "jpg");
								FormFileEntity subformFileEntity = new FormFileEntity(subUrl, imageName);
								subformFileEntity.setFileType("jpg");
								subformFileEntity.setSignatureFlag(false);
								fileEntity.addSubFile(subformFileEntity);
							}
						}
					}
					// Only a fresh split is cached; on a cache hit the cached sub-files are copied
					// onto this new entity below.
					ItextPdfUtils.cacheSplitResult("oversea" + overseaCutImage + fileHash, fileEntity);
				}
				fileEntity.setFileByte(fileByte);
				fileEntity.setFileType(FileUtils.getFileType(fileName, fileUrl));
				if (cacheResult != null) {
					fileEntity.setSubFileList(cacheResult.getSubFileList());
				}
				return fileEntity;
			}
		} else {
			return getFormFileEntity(fileUrl, fileName, fileByte);
		}

	}
}
