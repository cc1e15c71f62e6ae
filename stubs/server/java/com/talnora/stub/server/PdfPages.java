package com.talnora.stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the PDF page split service (the app's server_pdfsplitter_url), which the PDF
 * viewer asks for a handout's pages:
 * - GET /pdf/split?url=U: fetches the PDF at U, renders each page to a PNG (Apache PDFBox) and
 *   answers {status: "done", pages: [image URLs]}, or {status: "error", message} when U gives no
 *   PDF. A URL split before is answered from Store ("pdfSplits" {url, pages}, "pdfPages"
 *   {split, page, data});
 * - GET /pdf/pages/SPLIT/N.png: page N (from 1) of a split.
 */
final class PdfPages implements ShowServer.Module {
	private static final float DPI = 72;

	public void register(ShowServer server) {
		server.route("GET", "/pdf/split", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				String url = r.param("url");
				JSONObject split;
				try {
					split = split(url);
				} catch (Exception e) {
					return ShowServer.Response.json(new JSONObject().put("status", "error").put("message", "no PDF at " + url + ": " + e));
				}
				JSONArray pages = new JSONArray();
				for (int i = 1; i <= split.getInt("pages"); i++) {
					pages.put(r.baseUrl() + "/pdf/pages/" + split.getInt("split") + "/" + i + ".png");
				}
				return ShowServer.Response.json(new JSONObject().put("status", "done").put("pages", pages));
			}
		});
		server.route("GET", "/pdf/pages/(\\d+)/(\\d+)\\.png", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				for (JSONObject page : Store.find("pdfPages", "split", r.group(1))) {
					if (page.optString("page").equals(r.group(2))) return ShowServer.Response.bytes((byte[]) page.get("data"), "image/png");
				}
				return ShowServer.Response.status(404, "no such page");
			}
		});
	}

	/** The split of the PDF at url ({url, split, pages}), rendered now unless done before. */
	private static synchronized JSONObject split(String url) throws Exception {
		JSONObject done = Store.first("pdfSplits", "url", url);
		if (done != null) return done;
		System.setProperty("java.awt.headless", "true");
		PDDocument pdf = Loader.loadPDF(download(url));
		try {
			int id = Store.list("pdfSplits").size() + 1;
			PDFRenderer renderer = new PDFRenderer(pdf);
			for (int i = 0; i < pdf.getNumberOfPages(); i++) {
				BufferedImage image = renderer.renderImageWithDPI(i, DPI);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				Store.list("pdfPages").add(new JSONObject().put("split", id).put("page", i + 1).put("data", png.toByteArray()));
			}
			JSONObject split = new JSONObject().put("url", url).put("split", id).put("pages", pdf.getNumberOfPages());
			Store.list("pdfSplits").add(split);
			return split;
		} finally {
			pdf.close();
		}
	}

	private static byte[] download(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		if (c.getResponseCode() != 200) throw new IllegalStateException("HTTP " + c.getResponseCode());
		InputStream in = c.getInputStream();
		try {
			return ShowServer.readAll(in);
		} finally {
			in.close();
		}
	}
}
