/*
 * Builds maps from an md5+sha1 key to every Apk with that content, one for installed non-system
 * apps and one for .apk files anywhere under external storage, so identical files share one list.
 * queryCloud sends hash pairs as a JSON sample list and returns the server's JSON;
 * uploadFileSigned posts a file's raw bytes. Both get a token and signed data from sign and use a
 * fresh HTTP client with short timeouts.
 */
package com.lanviren.dh.myapplication.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the apps and apk files to scan, grouped by md5+sha1, and talks to the cloud scan server:
 * verdicts by md5/sha1 and file uploads, each request signed with the sign class.
 */
public class ApkEngine {
	final String tag = "ApkEngine";
	private static final String SERVER = "http://cloudscan.example";
	private static final String QUERY_METHOD = "/scan/query";
	private static final String UPLOAD_METHOD = "/scan/upload";
	private static final String APP_KEY = "cloudscan-client-key";

	/** Installed apps that are not part of the system. */
	public Map<String, ArrayList<Apk>> listInstalledApks(Context ctx) {
		Map<String, ArrayList<Apk>> apks = new HashMap<String, ArrayList<Apk>>();
		PackageManager pm = ctx.getPackageManager();
		for (ApplicationInfo app : pm.getInstalledApplications(0)) {
			// Apps with the system bit set are skipped; only the rest are hashed and listed.
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				continue;
			// The hashes come from the app's source apk file.
			Apk apk = newApk(app.sourceDir);
			apk.package_name = app.packageName;
			apk.apk_name = pm.getApplicationLabel(app).toString();
			apk.apk_icon = iconBytes(pm.getApplicationIcon(app));
			add(apks, apk);
		}
		return apks;
	}

	/** The .apk files on external storage. */
	public Map<String, ArrayList<Apk>> listExternApks(Context ctx) {
		Map<String, ArrayList<Apk>> apks = new HashMap<String, ArrayList<Apk>>();
		// Walks the whole external storage tree recursively, so the time grows with the number of
		// files there.
		listExtern(Environment.getExternalStorageDirectory(), apks);
		return apks;
	}

	private void listExtern(File dir, Map<String, ArrayList<Apk>> apks) {
		File[] files = dir.listFiles();
		// listFiles gives null for a folder that cannot be read; such folders are skipped.
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory()) {
				listExtern(f, apks);
			} else if (f.getName().toLowerCase().endsWith(".apk")) {
				Apk apk = newApk(f.getPath());
				apk.apk_name = f.getName();
				apk.is_extern = true;
				add(apks, apk);
			}
		}
	}

	private Apk newApk(String path) {
		Apk apk = new Apk();
		apk.apk_path = path;
		apk.apk_md5 = Util.Md5(path);
		apk.apk_sha1 = Util.Sha1(path);
		return apk;
	}

	private void add(Map<String, ArrayList<Apk>> apks, Apk apk) {
		// Apks with the same content share a key, e.g. two copies of one apk in different folders
		// end up in one list.
		ArrayList<Apk> al = apks.get(apk.getMd5Sha1());
		if (al == null) {
			al = new ArrayList<Apk>();
			apks.put(apk.getMd5Sha1(), al);
		}
		al.add(apk);
	}

	private byte[] iconBytes(Drawable d) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so the icon's transparency is not kept.
		drawIcon(d).compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	/** The icon as a bitmap, whatever kind of drawable it is (adaptive icons are no BitmapDrawable). */
	public static Bitmap drawIcon(Drawable d) {
		// Some drawables report -1 or 0 for their intrinsic size; raising it to 1 keeps
		// createBitmap from being given a size below 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1), Math.max(d.getIntrinsicHeight(), 1),
				Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		d.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Asks the server about every Apk of the map. Returns its answer, {uploaded:[{sample_md5,
	 * sample_sha1, detail:{ScanStatus, ScanDetail}}], noupload:[...]}, or null when it can't be
	 * reached or refuses.
	 */
	public JSONObject queryCloud(Map<String, Apk> apks) {
		try {
			JSONArray samples = new JSONArray();
			for (Apk a : apks.values()) {
				JSONObject s = new JSONObject();
				s.put("md5", a.apk_md5);
				s.put("sha1", a.apk_sha1);
				samples.put(s);
			}
			Map<String, Object> para = new HashMap<String, Object>();
			para.put("samples", samples);
			// signed[0] goes into the URL as the token and signed[1] becomes the JSON body.
			String[] signed = sign.json_generate_sign(QUERY_METHOD, para, APP_KEY);
			HttpPost post = new HttpPost(SERVER + QUERY_METHOD + "?token=" + signed[0]);
			post.setEntity(new StringEntity(signed[1], "UTF-8"));
			post.setHeader("Content-type", "application/json");
			HttpResponse res = client().execute(post);
			// Any status but 200 is logged and ends in null, the same result as an exception.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return new JSONObject(EntityUtils.toString(res.getEntity()));
			Log.w(tag, "query refused: " + res.getStatusLine());
		} catch (Exception e) {
			Log.w(tag, "query failed: " + e);
		}
		return null;
	}

	/** Sends the file at path to the server; true when the server stored it. */
	public boolean uploadFileSigned(String path) {
		try {
			Map<String, Object> para = new HashMap<String, Object>();
			para.put("md5", Util.Md5(path));
			para.put("sha1", Util.Sha1(path));
			// Here signed[1] is appended to the URL after the token, so the signed parameters
			// travel in the query string while the body holds the file bytes.
			String[] signed = sign.url_generate_sign(UPLOAD_METHOD, para, APP_KEY);
			HttpPost post = new HttpPost(SERVER + UPLOAD_METHOD + "?token=" + signed[0] + signed[1]);
			post.setEntity(new FileEntity(new File(path), "application/octet-stream"));
			HttpResponse res = client().execute(post);
			return res.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (Exception e) {
			Log.w(tag, "upload failed: " + e);
		}
		return false;
	}

	private HttpClient client() {
		HttpParams httpParameters = new BasicHttpParams();
		// 3 seconds to connect and 10 seconds per read; each call builds a new client, so no
		// connection is reused between calls.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		return new DefaultHttpClient(httpParameters);
	}
}
