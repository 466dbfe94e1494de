/*
 * Builds a multipart/form-data POST body from the text params and the files of each FileWrapper,
 * under a random boundary that the content type announces. The params field comes from
 * DataRequest. getBody builds the body on its first call, reading every file fully into memory,
 * and keeps the bytes for later calls. Each non-null param and each file becomes one part, and a
 * closing boundary ends the body.
 */
package com.sybero.pbp.io;

import com.android.volley.Request;
import com.android.volley.Response;
import com.sybero.pbp.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * POST of the params together with files as multipart/form-data. Being a
 * DataRequest, it carries the session cookie and the loginRequired flag.
 */
public class MultipartRequest extends DataRequest {
	public static final String TAG = LogUtils.makeLogTag(MultipartRequest.class);

	private static final String LINE_END = "\r\n";
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final List<FileWrapper> fileWrappers;
	private final String boundary;
	/**
	 * Null until getBody first succeeds, then the finished body that every later call returns.
	 */
	private byte[] body;

	/**
	 * files sent under one form field name
	 */
	public static class FileWrapper {
		private final String fieldName;
		private final List<File> files;

		public FileWrapper(String fieldName, List<File> files) {
			this.fieldName = fieldName;
			this.files = files;
		}
	}

	public MultipartRequest(String url, Response.ErrorListener errorListener,
			Response.Listener<String> listener, List<FileWrapper> fileWrappers,
			Map<String, String> params, boolean loginRequired) {
		super(Request.Method.POST, url, params, listener, errorListener, loginRequired);
		this.fileWrappers = fileWrappers;
		// Four dashes and the 32 hex digits of a UUID; getBodyContentType reports this same value,
		// and every part line below uses it.
		this.boundary = "----" + UUID.randomUUID().toString().replace("-", "");
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	@Override
	public byte[] getBody() {
		if (body == null) {
			try {
				body = buildBody();
			} catch (IOException e) {
				LogUtils.LOGE(TAG, "Failed to read the upload files.", e);
				// IOException cannot leave getBody, so it is rethrown unchecked; body stays null,
				// and a later call reads the files again.
				throw new IllegalStateException("Cannot read the upload files", e);
			}
		}
		return body;
	}

	private byte[] buildBody() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// A null value produces no part at all, not an empty one.
				if (entry.getValue() == null) {
					continue;
				}
				write(out, "--" + boundary + LINE_END);
				write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
				write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
				write(out, entry.getValue() + LINE_END);
			}
		}
		if (fileWrappers != null) {
			for (FileWrapper wrapper : fileWrappers) {
				if (wrapper.files == null) {
					continue;
				}
				for (File file : wrapper.files) {
					// Guessed from the file name's extension; an unknown extension falls back to
					// the generic binary type.
					String type = URLConnection.guessContentTypeFromName(file.getName());
					if (type == null) {
						type = "application/octet-stream";
					}
					write(out, "--" + boundary + LINE_END);
					write(out, "Content-Disposition: form-data; name=\"" + wrapper.fieldName
							+ "\"; filename=\"" + file.getName() + "\"" + LINE_END);
					write(out, "Content-Type: " + type + LINE_END + LINE_END);
					copy(file, out);
					// Ends the file data so the next boundary starts on its own line.
					write(out, LINE_END);
				}
			}
		}
		// The two trailing dashes close the body; with no params and no files the body is only
		// this line.
		write(out, "--" + boundary + "--" + LINE_END);
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(UTF_8);
		out.write(bytes, 0, bytes.length);
	}

	private static void copy(File file, ByteArrayOutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
