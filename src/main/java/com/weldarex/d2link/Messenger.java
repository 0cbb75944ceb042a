package com.weldarex.d2link;

import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Talks to the dispatch host on its own thread. Each go() sends what was set, either the <Ms>
 * text or the queued attachments, and hands the host's answer to D2LinkService.onReceived on the
 * service's handler. quit() ends the thread.
 */
public class Messenger extends Thread {
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	private D2LinkService _service;
	private Handler _handler;
	private String _data = "";
	private ArrayList<String> _attachments = null;
	private String _errorMessage = "";
	private boolean _go = false;
	private boolean _quit = false;

	public Messenger(D2LinkService service, Handler handler) {
		_service = service;
		_handler = handler;
	}

	public synchronized void setData(String data) {
		_data = data;
		_attachments = null;
	}

	/**
	 * Each entry is a content URI saved by FormList under the setting id "att_" + its hashCode.
	 * The files go alone; the service passes null as data.
	 */
	public synchronized void setAttachments(ArrayList<String> attachments, String data) {
		_attachments = attachments;
	}

	public synchronized void go() {
		_go = true;
		notifyAll();
	}

	public synchronized void quit() {
		_quit = true;
		notifyAll();
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	@Override
	public void run() {
		while (true) {
			String data;
			ArrayList<String> attachments;
			synchronized (this) {
				while (!_go && !_quit) {
					try {
						wait();
					}
					catch (InterruptedException e) {
						return;
					}
				}
				if (_quit) return;
				_go = false;
				data = _data;
				attachments = _attachments;
			}
			final String[] result = { "" };
			final int code = attachments != null ? sendAttachments(attachments, result) : post(null, data.getBytes(), result);
			synchronized (this) {
				if (_quit) return;
			}
			_handler.post(new Runnable() {
				public void run() {
					_service.onReceived(code, result[0]);
				}
			});
		}
	}

	/**
	 * Posts each file with its id; the ids the host confirms go back comma-separated. A file that
	 * can no longer be read is logged and taken out of the queue.
	 */
	private int sendAttachments(ArrayList<String> attachments, String[] result) {
		StringBuffer ids = new StringBuffer();
		int code = D2LinkService.COM_IN;
		for (String a : attachments) {
			Uri u = Uri.parse(a);
			String id = D2LinkService.ATTACHMENT_PREFIX + u.hashCode();
			try {
				InputStream is = _service.getContentResolver().openInputStream(u);
				byte[] bytes = readAll(is);
				String[] answer = { "" };
				code = post(id, bytes, answer);
				if (code != D2LinkService.COM_IN) break;
				if (answer[0].trim().equals(id)) {
					if (ids.length() > 0) ids.append(D2LinkService.COMMA);
					ids.append(id);
				}
			}
			catch (Exception e) {
				D2LinkService._sqlMgr.addLog("Attachment", a + ": " + e);
				D2LinkService._sqlMgr.deleteWhere("settings", "id = ?", new String[] { id });
			}
		}
		result[0] = ids.toString();
		return code;
	}

	private int post(String attachmentId, byte[] body, String[] result) {
		HttpURLConnection conn = null;
		int code = 999;
		try {
			String url = D2LinkService.sHostURL + "?MCID=" + URLEncoder.encode(D2LinkService.sMCID, "UTF-8");
			if (attachmentId != null) url += "&Attachment=" + URLEncoder.encode(attachmentId, "UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", attachmentId != null ? "application/octet-stream" : "text/xml; charset=UTF-8");
			try {
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			catch (IOException e) {
				_errorMessage = "Send Error: " + e.getMessage();
				return 30;
			}
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return 500;
				result[0] = new String(readAll(conn.getInputStream()), "UTF-8");
				code = D2LinkService.COM_IN;
			}
			catch (IOException e) {
				_errorMessage = "Receive Error: " + e.getMessage();
				code = 40;
			}
		}
		catch (Exception e) {
			_errorMessage = e.getMessage();
			code = 999;
		}
		finally {
			if (conn != null) conn.disconnect();
		}
		return code;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
		}
		finally {
			is.close();
		}
		return bos.toByteArray();
	}
}
