/*
 * Calls another server by GET or POST through Commons HttpClient and returns the response body as
 * a string. Both methods build parameters the same way in a sorted TreeMap, adding a millisecond
 * timestamp "ts" and then an AES "token" computed over all other parameters. Both retry up to
 * three times on I/O failure, only log non-200 statuses, and wrap transport errors in
 * SXSsoException.
 */
package com.aldarex.sso.core.util;

import com.aldarex.sso.core.exception.SXSsoException;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestUtil {
	private static final Logger LOG = LoggerFactory.getLogger(HttpRequestUtil.class);
	
    public static final String USER_AGENT = "";
    
    /**
     * get 请求
     * 
     * @param server
     *            服务器
     * @param params
     *            参数
     * @return
     */
    public static String sendRequestByGet(String server,Map<String,Object> params) {
        String serverUrlWithParam = server;
        //token处理
        Map<String,Object> safeParam = new TreeMap<String,Object>();
        safeParam.put("ts", System.currentTimeMillis());
        // With null params neither ts nor token is sent and the server URL is used unchanged.
        if (params != null) {
        	safeParam.putAll(params);
            
            // The token covers ts plus every caller parameter in the TreeMap's "{k1=v1, k2=v2}"
            // form and is added only afterwards, so it is not part of its own input; a caller key
            // named "ts" overrides the timestamp because putAll runs after it.
            String token = AESUtil.encrypt(safeParam.toString());
            LOG.info("token {}",token);
            safeParam.put("token",token);
            
            StringBuilder paramSBuilder = new StringBuilder();
            String tmpv = null;
            for (Map.Entry<String,Object> entry : safeParam.entrySet()) {
            	tmpv = "";
            	if (null != entry.getValue()) {
            		tmpv = entry.getValue().toString();
            	}
                // Null values become empty strings and each value is URL-encoded twice; the loop
                // leaves a trailing "&", e.g. "server?a=1&token=...&ts=...&".
                paramSBuilder.append(entry.getKey()).append("=").append(WebUtil.encodeURL(tmpv)).append("&");
            }
            
            serverUrlWithParam = serverUrlWithParam + "?" + paramSBuilder.toString();
        }

        GetMethod method = new GetMethod(serverUrlWithParam);
        // At most three retries, and false means a request whose body was already sent is not
        // retried.
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));

        try {
            HttpClient client = new HttpClient();
            int statusCode = client.executeMethod(method);
            // A non-200 status is only logged; its body is still read and returned.
            if (statusCode != HttpStatus.SC_OK) {
				LOG.info("Method failed: {}",method.getStatusLine());
			}
            // Read the response body.
            byte[] responseBody = method.getResponseBody();
            LOG.info("响应报文: {}", responseBody);
            // Bytes are turned into text with the platform default charset.
            return new String(responseBody);

        } catch (HttpException e) {
            throw new SXSsoException("send request by get exception happened",e);
        } catch (IOException e) {
            throw new SXSsoException("send request by get exception happened ",e);
        } finally {
            // Runs whether the call returned or threw, giving the connection back to HttpClient.
            method.releaseConnection();
        }
    }
    
    /**
     * post 请求
     * 
     * @param server
     *            服务器
     * @param params
     *            参数
     * @return
     */
    public static String sendRequestByPost(String server,Map<String,Object> params) {
        PostMethod method = new PostMethod(server);

        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        try {
        	//token处理
            Map<String,Object> safeParam = new TreeMap<String,Object>();
            safeParam.put("ts", System.currentTimeMillis());
            if (params != null) {
            	safeParam.putAll(params);

                String token = AESUtil.encrypt(safeParam.toString());
                LOG.info("token {}", token);
                safeParam.put("token", token);
                
                NameValuePair[] param = new NameValuePair[safeParam.size()];
                int i = 0;
                for (Map.Entry<String,Object> entry : safeParam.entrySet()) {
                	// Unlike the GET path, values go out as form fields without the double URL
                	// encoding, and a null value stays null.
                	param[i++] = new NameValuePair(entry.getKey(),entry.getValue()!=null?entry.getValue().toString():null);
                }
                method.setRequestBody(param);
            }

            HttpClient client = new HttpClient();
            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
                LOG.info("Method failed: {} ", method.getStatusLine());
            }

            // Read the response body.
            byte[] responseBody = method.getResponseBody();
            return new String(responseBody);

        } catch (HttpException e) {
            // The target URL is logged before the exception is wrapped and rethrown.
            LOG.info("server url:{}", server);
            throw new SXSsoException("send request by post exception",e);
        } catch (IOException e) {
            LOG.info("server url:{}", server);
            throw new SXSsoException("send request by post exception ",e);
        } finally {
            method.releaseConnection();
        }
    }
    
}
