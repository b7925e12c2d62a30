/*
 * HTTP helpers built on Apache HttpClient send one GET, POST or multipart request per call and
 * return the response body. Each call builds a new client through getConnection, which sets the
 * timeouts and an optional host:port proxy, and then closes the response, the request and the
 * client in a finally block. Failures are reported differently by each method: doGet and
 * postFormData return null for a non-200 status, doPost and postFormData turn failures into
 * MsgException codes, and uploadZipFile logs errors and returns a JSON object. getProxy can choose
 * a proxy per domain, and replaceUrl can rewrite a URL, using platform configuration.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.message.exception.MsgException;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	private static Log logger = LogFactory.getLog(HttpUtil.class);

	/**
	 * Default timeouts in milliseconds, used by the overloads that take no explicit timeouts.
	 */
	public static final int connectTimeout =  20000;// 连接20s超时
	public static final int socketTimeout = 60000;// 处理60s超时
	
	

	@SdkDeprecated
	public static CloseableHttpClient getConnection(String proxy, boolean redirectsEnabled) {
		// Delegates with the default connect (20 s) and socket (60 s) timeouts.
		return getConnection(proxy,redirectsEnabled,connectTimeout,socketTimeout);
	}

	public static CloseableHttpClient getConnection(String proxy) {
		// Redirects are followed in this overload.
		return getConnection(proxy,true,connectTimeout,socketTimeout);
	}

	public static CloseableHttpClient getConnection(String proxy, boolean redirectsEnabled, int connectTime, int readTime) {
		// 1200000 ms is 20 minutes: the limit for waiting on a connection from the client's pool,
		// separate from the connect and read limits.
		int connectionRequestTimeout = 1200000;
		RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(connectionRequestTimeout)
				.setConnectTimeout(connectTime).setSocketTimeout(readTime).setRedirectsEnabled(redirectsEnabled)
				.build();
		HttpClientBuilder httpClientBuilder = HttpClients.custom().setDefaultRequestConfig(requestConfig);

		if (StringUtils.isNotEmpty(proxy)) {
			String[] values = proxy.trim().split(":");
			if (values.length < 2) {
				throw new KDBizException(ResManager.loadKDString("代理配置格式错误", "HttpUtil_0", "imc-rim-common", new Object[0]));
			}
			HttpHost httpHost = new HttpHost(values[0], Integer.parseInt(values[1]));
			httpClientBuilder.setProxy(httpHost);
		}

		// A fresh client is built on every call, so the caller owns it and must close it.
		CloseableHttpClient httpClient = httpClientBuilder.build();
		return httpClient;
	}

	public static String doGet(String url, String proxy) {
		return doGet(url, proxy, new HashMap<String, String>(1));
	}

	public static String doGet(String url, String proxy, Map<String, String> headers) {

		// A malformed URL throws MsgException "0009" here, before any client is created.
		HttpGet httpGet = getHttpGet(url);
		CloseableHttpClient httpclient = getConnection(proxy);
		CloseableHttpResponse response = null;
		try {
			// Null or empty headers are skipped. setHeader replaces any earlier value for the same
			// name.
			if (headers != null && headers.size() > 0) {
				for (Entry<String, String> entry : headers.entrySet()) {
					httpGet.setHeader(entry.getKey(), entry.getValue());
				}
			}
			response = httpclient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only a 200 status yields a body. Any other status is logged, and the method falls
			// through to return null.
			if (statusCode == 200) {
				HttpEntity resEntity = response.getEntity();
				String result = EntityUtils.toString(resEntity);
				EntityUtils.consume(resEntity);
				return result;
			}else {
				logger.info("doGet:{},{}",CommonUtils.getUrlLog(url),statusCode);
			}
		} catch (IOException e) {
			// An IOException is logged and swallowed, so a network failure also ends in null, the
			// same as a non-200 status.
			logger.error("Failed to post get.", e);
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException e) {
				logger.error("", e);
			}
			try {
				// Each cleanup step sits in its own try, so a failing close is logged and does not
				// mask the result already returned.
				httpGet.abort();
				httpGet.releaseConnection();
				httpclient.close();
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		return null;
	}

	public static String doPost(String url, String proxy, Map<String, String> headers, HttpEntity httpEntity,int connectTime,int readTime)
			throws IOException {
		long start = System.currentTimeMillis();
		CloseableHttpClient client = getConnection(proxy,true,connectTime,readTime);
		HttpPost post = new HttpPost(url);
		// Requests are sent as HTTP/1.0.
		post.setProtocolVersion(HttpVersion.HTTP_1_0);
		CloseableHttpResponse response = null;
		String rs = "";
		BufferedReader in = null;
		try {
			// "Connection: close" is added only when headers is null. A caller-supplied map must
			// carry that header itself if it is wanted.
			if (headers != null) {
				for (Entry<String, String> entry : headers.entrySet()) {
					String k = entry.getKey();
					String v = entry.getValue();
					post.setHeader(k, v);
				}
			}else {
				post.setHeader("Connection", "close");
			}


			// tenantId and traceId are set after the caller's headers, so they overwrite caller
			// headers with the same names.
			RequestContext request = RequestContext.get();
			if (request != null) {
				post.setHeader("tenantId", request.getTenantId());
				post.setHeader("traceId", request.getTraceId());
			}

			post.setEntity(httpEntity);
			response = client.execute(post);

			// The status code is not checked: the body of any status, including errors, is
			// returned to the caller.
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				in = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8.name()));
				StringBuilder sb = new StringBuilder();
				// 获取换行符
				String line = "";
				String NL = System.getProperty("line.separator");
				// The body is read line by line, with the platform separator appended after every
				// line. "{\"a\":1}" therefore comes back as "{\"a\":1}\n" on a system whose
				// separator is \n, and CRLF line breaks are normalised.
				while ((line = in.readLine()) != null) {
					sb.append(line).append(NL);
				}
				rs = sb.toString();
				EntityUtils.consume(entity);
			}

		}catch (ConnectTimeoutException e){
			logger.info("请求超时，ConnectTimeout:{}ms-{}",connectTime,CommonUtils.getUrlLog(url));
			throw new MsgException("1022",ResManager.loadKDString("请求连接超时,请稍后再试","HttpUtil_1","imc-rim-common"));
		}catch (SocketTimeoutException e){
			logger.info("请求超时，SocketTimeout:{}ms-{}",readTime,CommonUtils.getUrlLog(url));
			throw new MsgException("1022",ResManager.loadKDString("请求处理超时,请稍后再试","HttpUtil_2","imc-rim-common"));
		} catch (Exception e) {
			logger.error("doPost-Exception", e);
			throw new MsgException("1021",ResManager.loadKDString("连接被拒绝","HttpUtil_3","imc-rim-common"));
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException e) {
				logger.error("", e);
			}
			if (in != null) {
				in.close();
			}
			try {
				post.abort();
				post.releaseConnection();
				client.close();
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		
		// The result is not logged for URLs containing "eventType=17". For other URLs, a JSON body
		// containing access_token has access_token and token_type removed from the logged copy
		// only. A parse failure leaves the raw text in the log.
		if(StringUtils.isNotBlank(url)) {
			if(!url.contains("eventType=17")) {
				String logRs = rs;
				if(StringUtils.isNotBlank(logRs)) {
					if(StringUtils.contains(logRs, "access_token")) {// 过滤token的日志
						try {
							JSONObject jsonObject = JSONObject.parseObject(logRs);
							if(jsonObject!=null) {
								jsonObject.remove("access_token");
								jsonObject.remove("token_type");
								logRs = jsonObject.toJSONString();
							}
						} catch (Exception e) {
						}
					}
				}
				logger.info("HttpUtil-doPost:" + CommonUtils.getUrlLog(url) +" proxy:"+proxy+ " 耗时："+(System.currentTimeMillis() - start)+"，结果："+logRs );
			}
		}
		
		
		// Returns "" when the response has no entity.
		return rs;
	}

	public static String doPost(String url, String proxy, Map<String, String> headers, HttpEntity httpEntity)
			throws IOException {
		return doPost(url,proxy,headers,httpEntity,connectTimeout,socketTimeout);
	}
	public static String doPostJson(String url, String proxy, Map<String, String> headers, String body,int connectTime, int readTime) throws IOException {
		// A null map is replaced. A non-null caller map is modified in place, gaining the
		// Content-Type and Accept entries.
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		// The body is encoded as UTF-8 regardless of any charset in the caller's headers.
		return doPost(url, proxy, headers, new StringEntity(body, StandardCharsets.UTF_8.name()),connectTime,readTime);
	}

	public static String doPostJson(String url, String proxy, Map<String, String> headers, String body)
			throws IOException {
		return doPostJson(url, proxy, headers, body,connectTimeout,socketTimeout);
	}

	public static String postFormData(String url, String proxy, Map<String, String> headers, InputStream inputStream,
									  String fileName, Map<String, Object> bodyMap,int connectionTimeout,int readTimeout) throws Exception {
		long start = System.currentTimeMillis();
		logger.info("postFormData:{}:{},proxy:{}",start,CommonUtils.getUrlLog(url),proxy);
		// Redirects are always enabled for form posts.
		Boolean redirectsEnabled=true;
		CloseableHttpClient httpclient =getConnection(proxy,redirectsEnabled,connectionTimeout,readTimeout);
		HttpPost httppost = new HttpPost(url);
		CloseableHttpResponse response = null;
		try {
			if (headers != null && headers.size() > 0) {
				for (Entry<String, String> entry : headers.entrySet()) {
					httppost.setHeader(entry.getKey(), entry.getValue());
				}
			}
			RequestContext request = RequestContext.get();
			if (request != null) {
				httppost.setHeader("tenantId",request.getTenantId());
				httppost.setHeader("traceId",request.getTraceId());
			}
			try {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				if(inputStream!=null) {
					// The stream is sent as the part named "file" only when it is non-null.
					builder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
				}
				if(bodyMap!=null) {
					for (Entry<String, Object> entry : bodyMap.entrySet()) {
						// Null values are skipped. byte[] values become binary parts that reuse
						// fileName, and Boolean values become "true" or "false". Any other type is
						// cast to String, so a non-String value throws ClassCastException, which
						// the outer catch turns into MsgException "1021".
						if(entry.getValue()==null) {
							continue;
						}
						if(entry.getValue() instanceof byte[]) {
							builder.addBinaryBody(entry.getKey(), (byte[]) entry.getValue()
							        ,ContentType.MULTIPART_FORM_DATA, fileName);
						}else if(entry.getValue() instanceof Boolean) {
							builder.addTextBody(entry.getKey(), String.valueOf(entry.getValue()));
						}else {
							builder.addTextBody(entry.getKey(), (String) entry.getValue());
						}
					}
				}
				HttpEntity entity = builder.build();
				httppost.setEntity(entity);
				response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();
				logger.info("postFormData:{},{},{}ms,statusCode:{},proxy:{}",start,CommonUtils.getUrlLog(url),System.currentTimeMillis() - start,statusCode,proxy);
				// A non-200 status skips this branch and ends in the final return null.
				if (statusCode == 200) {
					HttpEntity resEntity = response.getEntity();
					String result = EntityUtils.toString(resEntity);
					EntityUtils.consume(resEntity); // 释放链接
					return result;
				}
			} catch (ConnectTimeoutException e) {
				logger.info("请求超时，ConnectTimeout:{}ms-{}", connectionTimeout, CommonUtils.getUrlLog(url));
				throw new MsgException("1022", ResManager.loadKDString("请求连接超时,请稍后再试", "HttpUtil_1", "imc-rim-common"));
			} catch (SocketTimeoutException e) {
				logger.info("请求超时，SocketTimeout:{}ms-{}", readTimeout, CommonUtils.getUrlLog(url));
				throw new MsgException("1022", ResManager.loadKDString("请求处理超时,请稍后再试", "HttpUtil_2", "imc-rim-common"));
			}
		} catch (MsgException e){
				throw e;
		} catch (Exception e) {
			logger.info("postFormData:{} exception:{}-"+e ,start, CommonUtils.getUrlLog(url));
			throw new MsgException("1021",ResManager.loadKDString("连接被拒绝","HttpUtil_3","imc-rim-common"));
		} finally {
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException e) {
				logger.error("", e);
			}

			try {
				httppost.abort();
				httppost.releaseConnection();
				httpclient.close();
			} catch (Exception e) {
				logger.error("", e);
			}
			// The caller's input stream is closed here, so it must not be reused after this call.
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	@SdkDeprecated
	public static HttpGet getHttpGet(String url) {
		URIBuilder bulider = null;
		HttpGet httpGet = null;
		try {
			// URIBuilder parses the URL and validates it before it becomes a request URI.
			bulider = new URIBuilder(url);
			httpGet = new HttpGet(bulider.build());
		} catch (URISyntaxException e) {
			throw new MsgException(e,"0009",
					String.format(ResManager.loadKDString("url错误:%1$s", "HttpUtil_4", "imc-rim-common",new Object[0]),url));
		}
		return httpGet;
	}

	/**
	 * 将Url中指定字符串替换为对应的字符串
	 *
	 * @param fileUrl   请求的url
	 * @return
	 */
	@SdkDeprecated
	public static String replaceUrl(String fileUrl){
		// The "url_replace" setting may be a JSON array of rule objects or a single rule object.
		// Array rules run in order, so each rule sees the output of the one before it. A parse
		// failure is logged and leaves the URL as rewritten so far.
		String urlReplace= RimConfigUtils.getConfig("url_replace");
		if (StringUtils.isNotEmpty(urlReplace)){
			try {
				Object obj = JSONObject.parse(urlReplace);
				if (obj instanceof List){
					JSONArray array = JSONArray.parseArray(urlReplace);
					for (int i = 0; i < array.size(); i++) {
						fileUrl = replaceUrl(fileUrl, array.getJSONObject(i));
					}
				}else {
					fileUrl = replaceUrl(fileUrl, JSONObject.parseObject(urlReplace));
				}
			}catch (Exception e){
				logger.error("替换url错误{}:{}",urlReplace,CommonUtils.getUrlLog(fileUrl));
			}
		}
		return fileUrl;
	}

	private static String replaceUrl(String fileUrl,JSONObject config){
		try {
			String replaceTo = config.getString("replaceTo");
			Object beReplaced = config.get("beReplaced");
			if (beReplaced instanceof List){
				JSONArray array = config.getJSONArray("beReplaced");
				for (int i = 0; i < array.size(); i++) {
					fileUrl = fileUrl.replace(array.getString(i), replaceTo);
				}
			}else if (beReplaced!=null){
				fileUrl = fileUrl.replace(beReplaced.toString(), replaceTo);
			}
		}catch (Exception e){
			logger.error("替换url错误{}:{}",config,CommonUtils.getUrlLog(fileUrl));
		}
		return fileUrl;
	}

	/**
	 * 根据域名获取代理
	 *
	 * @param url
	 * @param proxy
	 * @return
	 */
	public static String getProxy(String url, String proxy) {
		// An explicitly given proxy always wins over configuration.
		if (!StringUtils.isEmpty(proxy)) {
			return proxy;
		}
		try {
			// A URI without an explicit port gives -1, which makes the lookup use the domain-only
			// key. URI parse errors are swallowed, and the original empty proxy is returned.
			URI uri = new URI(url);
			String domain = uri.getHost();
			int port = uri.getPort();
			proxy = getProxy(domain,port);
		} catch (Exception e) {
		}
		return proxy;
	}

	/**
	 * 根据域名获取代理
	 *
	 * @param domain
	 * @param port
	 * @return
	 */
	public static String getProxy(String domain, int port) {
		Map<String, String> proxyMap = ImcConfigUtil.getValue("bdm_http_proxy"); // 域名->代理1:如http://192.168.1.21:3128#-1;
		// 域名:端口->代理2:如http://192.168.1.21:3128#-1;
		String proxy = null;
		if (port>0) {
			proxy = proxyMap.get(domain+':'+port);
		}
		if(StringUtils.isEmpty(proxy)) {
			proxy = proxyMap.get(domain );
		}
		return proxy;
	}

	public static JSONObject uploadZipFile(String url,String proxy, InputStream is, String fileName,
										   Map<String, String> headers,String clientId) throws Exception {
		JSONObject jsonObject = null;
		CloseableHttpClient httpClient = null;
		try {
			proxy = getProxy(url,proxy);
			httpClient = HttpUtil.getConnection(proxy);
			HttpResponse response = null;
			String result="";
			jsonObject = new JSONObject();
			// errcode "9999" is what the caller receives if the request throws or the body is
			// blank.
			jsonObject.put("errcode","9999");
			HttpPost httpPost = new HttpPost(url);
			// This per-request config replaces the client defaults, giving 30 s for connect, pool
			// wait and read.
			RequestConfig config = RequestConfig.custom().setConnectTimeout(30000)
					.setConnectionRequestTimeout(30000).setSocketTimeout(30000).build();
			httpPost.setConfig(config);

			// Configured headers are set before the caller's headers, so caller headers with the
			// same names take precedence.
			setConfigHeader(httpPost);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setCharset(Charset.forName("utf-8"));
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.addBinaryBody("file",is, ContentType.MULTIPART_FORM_DATA,fileName);
			if (null != headers) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					httpPost.setHeader(entry.getKey(), entry.getValue());
				}
			}
			builder.addTextBody("appGroup","imc");
			builder.addTextBody("clientId",clientId);
			String cacheTime = ImcConfigUtil.getValue("rim_bill_match","temp_file_cache");
			// Defaults to 120 unless "temp_file_cache" under "rim_bill_match" is non-blank.
			String delayDelMinuteTime = "120";
			if (StringUtils.isNotBlank(cacheTime)) {
				delayDelMinuteTime = cacheTime;
			}
			builder.addTextBody("delayDelMinuteTime",delayDelMinuteTime);
			// Matches ".pdf" anywhere in the name, not only as the extension.
			if (fileName.contains(".pdf")) {
				builder.addTextBody("snapshotFlag","true");
			}
			HttpEntity httpEntity = builder.build();
			httpPost.setEntity(httpEntity);
			response = httpClient.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();
			if(responseEntity!=null) {
				// The status is not checked. If a non-JSON body makes parseObject throw, the catch
				// leaves the errcode "9999" object in place.
				result = EntityUtils.toString(responseEntity, Charset.forName("UTF-8"));
			}
			logger.info("上传返回数据："+JSONObject.toJSONString(result));
			if (StringUtils.isNotBlank(result)) {
				jsonObject = JSONObject.parseObject(result);
			}
		}catch (Exception e){
			logger.info("上传文件失败：",e);
		}finally {
			// The caller's stream and this method's client are both closed, with close errors
			// ignored.
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (null != httpClient) {
				try {
					httpClient.close();
				} catch (IOException e) {
				}
			}
		}
		return jsonObject;
	}

	/**
	 * 为配置请求头配置参数（某些请求链接需要部分参数在请求头传递）
	 * @param message
	 */
	private static void setConfigHeader(HttpRequestBase message){
		try {
			URI uri = message.getURI();
			if (uri==null){
				return;
			}
			String url = uri.toString();
			//需要处理的请求头配置，urlCotain值为请求链接包含的参数，内容为需要在请求头传递的参数
			Map<String,String> requestHeader = ImcConfigUtil.getValue("request_header_config");
			//空处理
			if (CollectionUtils.isEmpty(requestHeader)){
				return;
			}
			requestHeader.forEach((urlCotain,headerStr) -> {
				if (url.contains(urlCotain)){
					JSONObject json = JSONObject.parseObject(headerStr);
					json.forEach((k, v) -> {
						// Values are cast to String, so a non-string value throws. The catch below
						// only logs it, leaving any headers already set.
						message.setHeader(k, (String)v);
					});
				}
			});
		}catch (Exception e){
			logger.error(String.format("设置请求头失败，请求地址为[%s]", message.getURI().toString()));
		}
	}


}
