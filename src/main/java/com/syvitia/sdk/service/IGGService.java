/*
 * Runs HTTP GET, POST, multipart upload and file download requests, each on a background
 * AsyncTask, and delivers the outcome to a listener callback from onPostExecute on the main
 * thread. Each doInBackground packs its outcome into a HashMap under fixed string keys
 * ("statuscode", "rawresponse", "iggerror" and sometimes "headers" or "file"), and the matching
 * onPostExecute unpacks those same keys, so the two sides must stay in step. CGIRequest sits on
 * top of postRequest: it checks the status code, strips a 32-character trailer and parses the rest
 * as JSON with an "errCode" and a "result" object.
 */
package com.syvitia.sdk.service;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.syvitia.sdk.error.IGGError;
import com.syvitia.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class IGGService {
	
	/**
	 * Receives the parsed "result" object on success; content is always the full raw body, trailer
	 * included, or null when the body could not be read.
	 */
	public interface CGIRequestListener {
		void onCGIRequestFinished(IGGError error, JSONObject response, String content);
	}
	
	/**
	 * statusCode is the HTTP status, or 0 when an exception stopped the request; content is null
	 * in that case.
	 */
	public interface GeneralRequestListener {
		void onGeneralRequestFinished(IGGError error, Integer statusCode, String content);
	}
	
	/**
	 * headers is null when the request failed with an exception.
	 */
	public interface HeadersRequestListener {
		void onHeadersRequestFinished(IGGError error, Header[] headers, String content);
	}
	
	/**
	 * file is null whenever nothing was saved; error reports only exceptions, so content holds the
	 * reason for a missing file.
	 */
	public interface DownloadRequestListener{
		void onDownloadRequestFinished(IGGError error, String content,File file);
	}
	
	/**
	 * Log tag for most messages here; some calls log under their own tags ("headers",
	 * "postFileRequest", "DownloadFileRequest").
	 */
	private static String TAG = "IGGService";
	
	/**
	 * Uses the nested layout, so the payload is read from result["0"] rather than from result
	 * itself.
	 */
	public void CGIRequest(String url, HashMap<String, String> data, final CGIRequestListener listener) {
		CGIRequest(url, data, false, listener);
	}
	
	/**
	 * isFlatStruct picks the JSON shape: true returns the "result" object as is, false returns its
	 * child under key "0". Each failure step calls the listener exactly once and returns, so the
	 * checks below run in order and stop at the first failure.
	 */
	protected void CGIRequest(String url, HashMap<String, String> data, final boolean isFlatStruct, final CGIRequestListener listener) {
		postRequest(url, data, new GeneralRequestListener(){

			public void onGeneralRequestFinished(IGGError error,
					Integer statusCode, String content) {
				// A transport or system error from postRequest is passed through unchanged;
				// statusCode is not examined in that case.
				if (error.isOccurred()) {
					listener.onCGIRequestFinished(error, null, content);
				} else {
					// Any status other than 200, including a redirect, is reported as a remote
					// error, and the raw content is still handed back.
					if (statusCode != HttpStatus.SC_OK) {
						String message = "The response status code is "+statusCode+"but not HttpStatus.SC_OK";
						Log.e(TAG, message);
						
						listener.onCGIRequestFinished(IGGError.remoteError(null, message), null, content);
					} else {
						// content is null when postRequest hit an exception, but that case has
						// already left through the error branch above; this guards a body the
						// stream reader returned as null.
						if (content == null) {
							Log.e(TAG, "Can not read response content");
							
							listener.onCGIRequestFinished(IGGError.remoteError(null, "Can not read response content"), null, content);
						} else if (content.length() < 32) {
							String message = "The length of response content is invalid. Actual length is: " + content.length();
							Log.e(TAG, message);
							
							listener.onCGIRequestFinished(IGGError.remoteError(null, message), null, content);
						} else {
							// The last 32 characters of the response are not part of the JSON body
							String jsonContent = content.substring(0, content.length() - 32);
							try {
								// Worked example: a 100-character body yields jsonContent of its
								// first 68 characters, which must parse as one JSON object.
								JSONObject jsonResponse = new JSONObject(jsonContent);
								
								// getString throws JSONException when "errCode" is missing, which
								// lands in the catch below as a remote error, not a business
								// error.
								String errCode = jsonResponse.getString("errCode");
								if (errCode.equals("0")) {
									// A missing "result", or a missing "0" inside it, also throws
									// JSONException and is reported as a remote error.
									if (isFlatStruct) {
										listener.onCGIRequestFinished(IGGError.NoneError(), jsonResponse.getJSONObject("result"), content);
									} else {
										listener.onCGIRequestFinished(IGGError.NoneError(), jsonResponse.getJSONObject("result").getJSONObject("0"), content);
									}
								} else {
									String message = "API error occured with code: " + errCode;
									Log.e(TAG, message);
									
									listener.onCGIRequestFinished(IGGError.businessError(null, message, jsonResponse), null, content);
								}
							} catch (JSONException e) {
								// Parsing and lookup failures both end here, with no JSON object
								// passed to the listener.
								listener.onCGIRequestFinished(IGGError.remoteError(e), null, content);
							}
						}
					}
				}
			}
			
		});
	}
	
	/**
	 * Same checks as CGIRequest, but the listener gets the "result" object itself instead of
	 * result["0"].
	 */
	public void CGIRequestForFlatStruct(String url, HashMap<String, String> data, final CGIRequestListener listener) {
		CGIRequest(url, data, true, listener);
	}
	
	/**
	 * Adds params to the query string of URL and sends a GET; with params null the URL is used
	 * exactly as given. Query pairs already in URL come first, followed by the entries of params
	 * in HashMap iteration order, which is not fixed. A key present in both is sent twice, because
	 * pairs are kept in a list and never merged.
	 */
	public void getRequest(String URL, HashMap<String, String> params, final GeneralRequestListener listener) {
		final String httpURL = URL;
    	final HashMap<String, String> data = params;
    	
    	// The task receives no real arguments; all inputs are captured as final locals, and the
    	// result map is built fresh in each run.
    	AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
			@Override
			protected Object doInBackground(Object... executeParams) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();
				httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
				httpParams.setParameter("Content-Encoding", "UTF-8");
				httpParams.setParameter("; charset=","UTF-8");
				httpParams.setParameter("US-ASCII","UTF-8");
				httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30*1000);
				httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000);				
				
				// Stays as the plain URL when params is null, so no URI parsing happens on that
				// path.
				String urlStringWithParameters = httpURL;
				
				HashMap<String,Object> result = new HashMap<String,Object>();
				
				try {
					if (data != null) {
						List<NameValuePair> parameters= new ArrayList<NameValuePair>();
						URI uri = new URI(httpURL);
						// Parses the existing query so its pairs survive the rebuild below; a URL
						// that is not a valid URI throws here and becomes a system error.
						List<NameValuePair> oldParameters = URLEncodedUtils.parse(uri, "UTF-8");
						
						for (NameValuePair pair:oldParameters) {
							parameters.add(pair);
						}
						
						for (String key:data.keySet()) {
							NameValuePair parameter = new BasicNameValuePair(key, data.get(key));
							parameters.add(parameter);
						}
						
						URI newURI = URIUtils.createURI(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath(), URLEncodedUtils.format(parameters, "UTF-8"), uri.getFragment());
						urlStringWithParameters = newURI.toString();
					}
					
					HttpGet httpget = new HttpGet(urlStringWithParameters);
	
					HttpResponse response = httpclient.execute(httpget);
					
					HttpEntity entity = response.getEntity();
					Integer statusCode = response.getStatusLine().getStatusCode();
					String rawResponse = FileHelper.readStream(entity.getContent());
					result.put("statuscode", statusCode);
					result.put("rawresponse", rawResponse);
					result.put("iggerror", IGGError.NoneError());
				} catch (Exception e) {
					Log.w(TAG, "Exception occured: " + e.getMessage());
					e.printStackTrace();
					// 0 stands in the status slot when no response was read, letting listeners
					// tell an exception apart from a real HTTP status.
					result.put("statuscode", 0);
					result.put("rawresponse", null);
					result.put("iggerror", IGGError.systemError(e));
				}
				// Runs on both the success and the exception path, after the body has been read
				// into a string, so the client's connections are released once per request.
				httpclient.getConnectionManager().shutdown();
				
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				// The cast is unchecked, but doInBackground always returns this HashMap type, so
				// it holds.
				HashMap<String,Object> responseResult = (HashMap<String,Object>)result;
				Integer statusCode = (Integer)responseResult.get("statuscode");
				IGGError error = (IGGError)responseResult.get("iggerror");
				String rawResponse = null;
				if (responseResult.get("rawresponse") != null) {
					rawResponse = (String)responseResult.get("rawresponse");
				}
				
				// Called on the main thread, so the listener may touch UI directly but must not
				// block.
				listener.onGeneralRequestFinished(error, statusCode, rawResponse);
			}
    	};
    	task.execute((Object)null);
	}
	/**
	 * Overload of getRequest that also returns the response headers; the listener type alone picks
	 * which overload is called. The URL building is identical to the method above.
	 */
	public void getRequest(String URL, HashMap<String, String> params, final HeadersRequestListener listener) {
		final String httpURL = URL;
    	final HashMap<String, String> data = params;
    	
    	AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
			@Override
			protected Object doInBackground(Object... executeParams) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();
				httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
				httpParams.setParameter("Content-Encoding", "UTF-8");
				httpParams.setParameter("; charset=","UTF-8");
				httpParams.setParameter("US-ASCII","UTF-8");
				httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30*1000);
				httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000);				
				
				String urlStringWithParameters = httpURL;
				
				HashMap<String,Object> result = new HashMap<String,Object>();
				
				try {
					if (data != null) {
						List<NameValuePair> parameters= new ArrayList<NameValuePair>();
						URI uri = new URI(httpURL);
						List<NameValuePair> oldParameters = URLEncodedUtils.parse(uri, "UTF-8");
						
						for (NameValuePair pair:oldParameters) {
							parameters.add(pair);
						}
						
						for (String key:data.keySet()) {
							NameValuePair parameter = new BasicNameValuePair(key, data.get(key));
							parameters.add(parameter);
						}
						
						URI newURI = URIUtils.createURI(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath(), URLEncodedUtils.format(parameters, "UTF-8"), uri.getFragment());
						urlStringWithParameters = newURI.toString();
					}
					
					HttpGet httpget = new HttpGet(urlStringWithParameters);
	
					HttpResponse response = httpclient.execute(httpget);
					
					HttpEntity entity = response.getEntity();
					Integer statusCode = response.getStatusLine().getStatusCode();
					String rawResponse = FileHelper.readStream(entity.getContent());
					// Each header is written to the log before the result is stored, so responses
					// with many headers produce many log lines.
					Header[] headers=response.getAllHeaders();
					for(Header header:headers)
					{
						Log.i("headers", "Key : " + header.getName() + " ,Value : " + header.getValue());
					}
					result.put("statuscode", statusCode);
					result.put("rawresponse", rawResponse);	
					result.put("iggerror", IGGError.NoneError());
					result.put("headers", headers);
				} catch (Exception e) {
					Log.w(TAG, "Exception occured: " + e.getMessage());
					e.printStackTrace();
					result.put("statuscode", 0);
					result.put("rawresponse", null);
					// headers is stored as null on failure so onPostExecute hands the listener
					// null rather than an empty array.
					result.put("headers", null);
					result.put("iggerror", IGGError.systemError(e));
				}
				httpclient.getConnectionManager().shutdown();
				
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				HashMap<String,Object> responseResult = (HashMap<String,Object>)result;
				
				IGGError error = (IGGError)responseResult.get("iggerror");
				String rawResponse = null;
				if (responseResult.get("rawresponse") != null) {
					rawResponse = (String)responseResult.get("rawresponse");
				}
				Header[] headers = null;
				
				// Leaves headers null unless the background step stored an array.
				if (responseResult.get("headers") != null) {
					headers = (Header[])responseResult.get("headers");
				}
				listener.onHeadersRequestFinished(error, headers, rawResponse);
			}
    	};
    	task.execute((Object)null);
	}
	
	/**
	 * Sends params as a UTF-8 form body (application/x-www-form-urlencoded). With params null the
	 * POST has no body at all. Unlike getRequest, nothing is added to the URL. CGIRequest depends
	 * on this method's listener contract: status 0 and null content on exception.
	 */
	public void postRequest(String URL, Map<String, String> params, final GeneralRequestListener listener) {
		final String httpURL = URL;
    	final Map<String, String> data = params;
    	
    	AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
			@Override
			protected Object doInBackground(Object... executeParams) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();
				httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
				httpParams.setParameter("Content-Encoding", "UTF-8");
				httpParams.setParameter("; charset=","UTF-8");
				httpParams.setParameter("US-ASCII","UTF-8");
				httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30*1000);
				httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000);
				
				HashMap<String,Object> result = new HashMap<String,Object>();
				
				try {
					HttpPost httppost = new HttpPost(httpURL);
					// The HttpPost is created before this check, so a null map still sends a
					// request, just without an entity.
					if (data != null) {
						List<NameValuePair> parameters = new ArrayList<NameValuePair>();
						for (String key:data.keySet()) {
							NameValuePair parameter = new BasicNameValuePair(key, data.get(key));
							parameters.add(parameter);
						}
				    	
				        // Pairs are encoded in map iteration order; the server cannot rely on
				        // field order.
				        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters,HTTP.UTF_8);
				        httppost.setEntity(entity);
					}
	
					HttpResponse response = httpclient.execute(httppost);
					
					HttpEntity entity = response.getEntity();
					Integer statusCode = response.getStatusLine().getStatusCode();
					String rawResponse = FileHelper.readStream(entity.getContent());
					
					result.put("statuscode", statusCode);
					result.put("rawresponse", rawResponse);
					result.put("iggerror", IGGError.NoneError());
				} catch (Exception e) {
					Log.w(TAG, "Exception occured: " + e.getMessage());
					
					result.put("statuscode", 0);
					result.put("rawresponse", null);
					result.put("iggerror", IGGError.systemError(e));
				}
				httpclient.getConnectionManager().shutdown();
				
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				HashMap<String,Object> responseResult = (HashMap<String,Object>)result;
				Integer statusCode = (Integer)responseResult.get("statuscode");
				IGGError error = (IGGError)responseResult.get("iggerror");
				String rawResponse = null;
				if (responseResult.get("rawresponse") != null) {
					rawResponse = (String)responseResult.get("rawresponse");
				}
				
				listener.onGeneralRequestFinished(error, statusCode, rawResponse);
			}
    	};
    	task.execute((Object)null);
	}
	/**
	 * Uploads one file as a multipart POST: every entry of params becomes a UTF-8 text part, then
	 * the file is added under fileParameterName with newFileName as its sent name. params is
	 * iterated without a null check, so a null map throws inside the try and is reported as a
	 * system error.
	 */
	public void postFileRequest(String URL, String pathtoourFile,String newFileName, String fileParameterName,HashMap<String, String> params, final GeneralRequestListener listener) {
	final String httpURL = URL;
	final String pathToOurFile=pathtoourFile;
	final String parameterName=fileParameterName;
    final HashMap<String, String> data = params;
    final String fileName=newFileName;
    	
    	AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
			@Override
			protected Object doInBackground(Object... executeParams) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();
				httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
				httpParams.setParameter("Content-Encoding", "UTF-8");
				httpParams.setParameter("; charset=","UTF-8");
				httpParams.setParameter("US-ASCII","UTF-8");
				httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30*1000);
				httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000);				

				HashMap<String,Object> result = new HashMap<String,Object>();
				
				try {
					Log.i("postFileRequest",pathToOurFile);
					Log.i("postFileRequest",parameterName);
					Log.i("postFileRequest",fileName);
					HttpPost httppost = new HttpPost(httpURL);
					
					File file = new File(pathToOurFile);
					MultipartEntity reqEntity=new MultipartEntity();
					// Text parts are added before the file part, so they come first in the
					// multipart body.
					for (Map.Entry<String, String> entry : data.entrySet()) {
				        String key = entry.getKey();
				        String value = entry.getValue();
				        StringBody stringBody=new StringBody(value,Charset.forName("UTF-8"));
				        reqEntity.addPart(key, stringBody);
				    }
					// The file extension gives the mime type; an unknown one is sent as binary data
					String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf(".")+1));
					// With no dot in the name, lastIndexOf returns -1 and the whole name is used
					// as the extension. Example: "avatar.png" looks up "png", while "avatar" looks
					// up "avatar".
					if (mimeType == null) mimeType = "application/octet-stream";
						Log.i("postFileRequest","mimeType:"+mimeType);
						// newFileName only sets the name sent to the server; the bytes are read
						// from pathtoourFile when the request is written.
						FileBody fileBody=new FileBody(file,fileName,mimeType,"UTF-8");
				        reqEntity.addPart(parameterName, fileBody);
						    httppost.setEntity(reqEntity);
						    Log.i(TAG, "postFileRequest executing request " + httppost.getRequestLine());

					// A missing or unreadable file fails while the body is being written during
					// execute, and is reported through the catch as a system error.
					HttpResponse response = httpclient.execute(httppost);
					
					HttpEntity entity = response.getEntity();
					Integer statusCode = response.getStatusLine().getStatusCode();
					
					String rawResponse = FileHelper.readStream(entity.getContent());
					Log.e("postFileRequest","rawResponse"+rawResponse);
					result.put("statuscode", statusCode);
					result.put("rawresponse", rawResponse);
					result.put("iggerror", IGGError.NoneError());
				} catch (Exception e) {
					Log.w(TAG, "Exception occured: " + e.getMessage());
					
					result.put("statuscode", 0);
					result.put("rawresponse", null);
					result.put("iggerror", IGGError.systemError(e));
				}
				httpclient.getConnectionManager().shutdown();
				
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				HashMap<String,Object> responseResult = (HashMap<String,Object>)result;
				Integer statusCode = (Integer)responseResult.get("statuscode");
				IGGError error = (IGGError)responseResult.get("iggerror");
				String rawResponse = null;
				if (responseResult.get("rawresponse") != null) {
					rawResponse = (String)responseResult.get("rawresponse");
				}
				
				listener.onGeneralRequestFinished(error, statusCode, rawResponse);
			}
    	};
    	task.execute((Object)null);
	}
	
	/**
	 * Downloads httpURL with HttpURLConnection and saves the body as filename under filePath
	 * through FileHelper. Only exceptions set a system error. Every other outcome reports
	 * NoneError, with file null and a short text in content giving the reason, so callers must
	 * test file rather than error.
	 */
	public void DownloadFileRequest(final String httpURL, final String filename, final String filePath,final DownloadRequestListener listener){
		AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
			@Override
			protected Object doInBackground(Object... executeParams) {
				InputStream inputStream = null;
				
				HashMap<String,Object> result = new HashMap<String,Object>();
				
				try {
				  URL url = new URL(httpURL); 
		          HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
		           inputStream = conn.getInputStream(); 
		           Log.e("DownloadFileRequest","getContentType=>"+conn.getContentType());
		           // The match must be exact: a content type with extra parameters, such as a
		           // trailing charset, or any other type goes to the else branch and nothing is
		           // written.
		           if("application/octet-stream".equals(conn.getContentType())){
		           if (inputStream == null){
		        	    result.put("file",null);
						result.put("rawresponse","inputStream is null");
						// NoneError here and in the other non-exception failures below means error
						// alone does not show that the download failed.
						result.put("iggerror", IGGError.NoneError());
		           }else{
		        	   // The whole stream is handed to FileHelper, which returns null when it
		        	   // could not write the file; that case is reported as a failure text, not an
		        	   // exception.
		        	   File file=FileHelper.writeSDFromInput(filePath,filename, inputStream);
		        	   if(file==null){
		        		   result.put("file",null);
				           result.put("rawresponse","download file failed");
				           result.put("iggerror", IGGError.NoneError());
		        	   }else{
		        		   result.put("file",file);
		        		   result.put("rawresponse","success");
				           result.put("iggerror", IGGError.NoneError());
		        	   }
		           }
		           }else{
		        	   result.put("file",null);
						result.put("rawresponse","download file failed,ContentType:text/html");
						result.put("iggerror", IGGError.NoneError());
		           }
				} catch (MalformedURLException e) {
					Log.e(TAG, "MalformedURLException occured: " + e.getMessage());
					result.put("file",null);
					result.put("rawresponse", e.getMessage());
					result.put("iggerror", IGGError.systemError(e));
				} catch (IOException e) {
					Log.e(TAG, "IOException occured: " + e.getMessage());
					result.put("file",null);
					result.put("rawresponse", e.getMessage());
					result.put("iggerror", IGGError.systemError(e));
				}finally {
					// Closing happens on every path; a close failure overwrites whatever result
					// was stored, even a successful file, with a system error and a null file.
					if (inputStream!=null){
						try {
							inputStream.close();
						} catch (IOException e) {
							Log.e(TAG, "inputStream occured: " + e.getMessage());
							result.put("file",null);
							result.put("rawresponse", e.getMessage());
							result.put("iggerror", IGGError.systemError(e));
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				// The download result has no status code, so only the error, the text and the file
				// are unpacked.
				HashMap<String,Object> responseResult = (HashMap<String,Object>)result;
				IGGError error = (IGGError)responseResult.get("iggerror");
				String rawResponse = null;
				if (responseResult.get("rawresponse") != null) {
					rawResponse = (String)responseResult.get("rawresponse");
				}
				File file=null;
				if (responseResult.get("file") != null) {
					file = (File)responseResult.get("file");
				}
				// Delivered on the main thread; file is non-null only when content is "success".
				listener.onDownloadRequestFinished(error, rawResponse,file);
			}
    	};
    	task.execute((Object)null);	
	}
	
}
