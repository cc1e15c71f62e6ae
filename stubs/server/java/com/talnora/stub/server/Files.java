package com.talnora.stub.server;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static files of the show (handouts, documents, maps, pictures...): GET /files/PATH serves
 * stubs/server/data/files/PATH, whole or, with a "Range: bytes=N-" header, from byte N on (206).
 * The premium documents' file host (the app's server_premiumdocs_url): GET /A/premiumdocs/NAME
 * serves data/files/A/premium/NAME the same way.
 */
final class Files implements ShowServer.Module {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	public void register(ShowServer server) {
		server.route("GET", "/files/(.+)", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return serve(new File(ShowServer.dataDir(), "files"), r.group(1), r);
			}
		});
		server.route("GET", "/([^/]+)/premiumdocs/([^/]+)", new ShowServer.Endpoint() {
			public ShowServer.Response handle(ShowServer.Request r) throws Exception {
				return serve(new File(ShowServer.dataDir(), "files/" + r.group(1) + "/premium"), r.group(2), r);
			}
		});
	}

	private static ShowServer.Response serve(File root, String path, ShowServer.Request r) throws Exception {
		File file = new File(root, path);
		if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
			return ShowServer.Response.status(404, "no such file");
		}
		byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
		String type = java.nio.file.Files.probeContentType(file.toPath());
		type = type != null ? type : "application/octet-stream";
		String range = r.header("Range");
		Matcher m = range != null ? RANGE.matcher(range) : null;
		if (m != null && m.matches() && Integer.parseInt(m.group(1)) < data.length) {
			int from = Integer.parseInt(m.group(1));
			return ShowServer.Response.bytes(206, Arrays.copyOfRange(data, from, data.length), type)
					.header("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		return ShowServer.Response.bytes(data, type);
	}
}
