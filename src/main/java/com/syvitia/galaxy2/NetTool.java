package com.syvitia.galaxy2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {

	/**
	 * The body of a GET on url, or null when the answer is not 200. I/O failures are thrown.
	 */
	public static String getHtml(String url, String encoding) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30 * 1000);
		conn.setReadTimeout(30 * 1000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			Reader reader = new InputStreamReader(conn.getInputStream(), encoding);
			StringBuilder html = new StringBuilder();
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				html.append(buffer, 0, count);
			}
			reader.close();
			return html.toString();
		} finally {
			conn.disconnect();
		}
	}
}
