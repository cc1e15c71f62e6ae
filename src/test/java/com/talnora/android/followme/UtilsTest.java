/*
 * Tests the app's utility code against fixed inputs. It covers query parsing from Uris, SHA-1 and
 * Base64, the encrypted-row format, plain text to HTML, schedule conflict toasts, boolean search,
 * and the connectivity check. The encrypt helper builds rows the same way the server does, so the
 * decrypt methods are tested on real ciphertext. The database tests write into a real user
 * database or an in-memory one, and the connectivity test starts and stops the show server around
 * the check.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.text.util.Linkify;

import com.talnora.stub.server.ShowServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	@Test
	public void uriParametersAreSplitAtFirstEqualsAndDecoded() {
		Context ctx = RuntimeEnvironment.getApplication();
		HashMap<String, String> p = Utils.getUriParameters(ctx, Uri.parse(
				"fm://videos?videoId=12&position=secondary&name=Caf%C3%A9%20A%26B&flag&a+b=1+2&url=http%3A%2F%2Fx.example%2Fv%3Fq%3D1&videoId=13#top"));
		// videoId appears twice, and the later value 13 wins. The #top fragment is not part of any
		// value.
		assertEquals("13", p.get("videoId"));
		assertEquals("secondary", p.get("position"));
		assertEquals("Caf\u00e9 A&B", p.get("name"));
		// A name with no '=' maps to an empty string. '+' is not decoded to a space, in keys or in
		// values. That gives six keys: videoId, position, name, flag, a+b and url.
		assertEquals("", p.get("flag"));
		assertEquals("1+2", p.get("a+b"));
		assertEquals("http://x.example/v?q=1", p.get("url"));
		assertEquals(6, p.size());

		// an unencoded link inside the query keeps its own '?' and '=', and ends at the next '&'
		p = Utils.getUriParameters(ctx, Uri.parse("fm://logUrl?url=http://x.example/p?a=1&b=2"));
		assertEquals("http://x.example/p?a=1", p.get("url"));
		assertEquals("2", p.get("b"));

		assertTrue(Utils.getUriParameters(ctx, Uri.parse("fm://dashboard")).isEmpty());
		// A null Uri gives an empty map, not an exception.
		assertTrue(Utils.getUriParameters(ctx, null).isEmpty());
	}

	@Test
	public void sha1MatchesTheTreasureHuntCopyAndKnownValue() throws Exception {
		Method copy = TreasureHuntFragment.class.getDeclaredMethod("computeSHA1", String.class);
		copy.setAccessible(true);
		// The private copy in TreasureHuntFragment must give the same digest for empty, ASCII and
		// non-ASCII input, so both encode characters the same way.
		for (String s : new String[] {"", "hunt7p6ag9SEqaDRerECrastudRuyachuTa9Habc", "fmid-1\u00e9"}) {
			assertEquals(copy.invoke(null, s), Utils.computeSHA1(s));
		}
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.computeSHA1("abc"));
		assertEquals(Utils.computeSHA1("abc"), Utils.SHA1HexHash("abc"));
	}

	@Test
	public void base64RoundTripsAndRejectsBadInput() throws Exception {
		// 257 bytes is 85 whole groups of three plus two left over, so the encoding ends in
		// padding.
		byte[] data = new byte[257];
		new SecureRandom().nextBytes(data);
		String encoded = Base64.encode(data);
		assertFalse(encoded.contains("\n"));
		assertTrue(Arrays.equals(data, Base64.decode(encoded)));
		// The decoder skips a line break inside the text.
		assertTrue(Arrays.equals(data, Base64.decode(encoded.substring(0, 40) + "\n" + encoded.substring(40))));
		// These cover a character outside the alphabet, a length that is not a multiple of four,
		// '=' in the middle, and data after padding. Each must throw Base64DecoderException.
		for (String bad : new String[] {"not base64!", "abc", "ab$d", "ab=d", "AA==AAAA"}) {
			try {
				Base64.decode(bad);
				fail("accepted " + bad);
			} catch (Base64DecoderException expected) {
			}
		}
	}

	@Test
	public void encryptedRowsOpenOnlyWithTheirIdAndKey() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.md5("abc"));
		Context ctx = RuntimeEnvironment.getApplication();
		// The key text is the id joined to the key, which matches the id and key arguments given
		// to decryptServerJson.
		String row = encrypt("b-17" + "k3y", "{\"group_name\":\"Hall A\",\"deleted\":false}");

		assertEquals("Hall A", Utils.decryptServerJson(ctx, "b-17", "k3y", row).getString("group_name"));
		// A different id gives a different key, so decryption fails and returns null, as it does
		// for text that is not a valid row.
		assertNull(Utils.decryptServerJson(ctx, "b-18", "k3y", row));
		assertNull(Utils.decryptServerJson(ctx, "b-17", "k3y", "garbage"));

		String friend = encrypt("fm42", "{\"status\":\"here\"}");
		assertEquals("here", Utils.decryptAsJson(ctx, "fm42", "", friend).optString("status"));
		// Unlike decryptServerJson, decryptAsJson returns an empty object when decryption fails.
		assertEquals(0, Utils.decryptAsJson(ctx, "fm43", "", friend).length());
	}

	/** The server's side of the format: Base64(IV + AES/CBC/PKCS5(json)), key SHA-256(id + key). */
	private static String encrypt(String keyText, String json) throws Exception {
		// The IV is random on each call and goes in front of the ciphertext, so the reader takes
		// the first 16 bytes as the IV.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SecurityUtils.SHAHash(keyText), "AES"), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(json.getBytes(UTF8));
		byte[] all = Arrays.copyOf(iv, iv.length + body.length);
		System.arraycopy(body, 0, all, iv.length, body.length);
		return Base64.encode(all);
	}

	@Test
	public void plainTextBecomesEscapedHtmlWithLinks() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Surrounding whitespace is trimmed, & < > are escaped, the newline becomes <br/>, and
		// with EMAIL_ADDRESSES the address becomes a mailto link.
		assertEquals("Tom &amp; &lt;Jerry&gt;<br/>mail <a href=\"mailto:a@b.example\">a@b.example</a>",
				Utils.convertPlainTextToHtml(ctx, "  Tom & <Jerry>\nmail a@b.example ", Linkify.EMAIL_ADDRESSES));
		assertEquals("see <a href=\"https://x.example/a?b=1&amp;c=2\">https://x.example/a?b=1&amp;c=2</a>",
				Utils.convertPlainTextToHtml(ctx, "see https://x.example/a?b=1&c=2"));
		// With false and 0, no link is made.
		assertEquals("see https://x.example", Utils.convertPlainTextToHtml(ctx, "see https://x.example", false, 0));
		// Whitespace alone gives an empty string.
		assertEquals("", Utils.convertPlainTextToHtml(ctx, " \n ", 2));
		assertTrue(Utils.convertPlainTextToHtml(ctx, "call (650) 555-1234", Linkify.PHONE_NUMBERS).contains("href=\"tel:"));
	}

	@Test
	public void scheduleConflictsNeedARealOverlap() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Times are in seconds, and durations are in minutes, so the keynote runs from nine to
		// nine+3600. The checked Dates are in milliseconds, hence the *1000.
		long nine = 1700000000L;
		UserDatabase.resetDatabase();
		android.database.sqlite.SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		try {
			db.execSQL("INSERT INTO userScheduleItems (name, date, duration) VALUES ('Keynote', ?, 60)", new Object[] {nine});
			db.execSQL("INSERT INTO userScheduleItems (name, date, duration) VALUES ('Lunch', ?, 60)", new Object[] {nine + 3600});
			// Dropped spans the whole window, but isDeleted = 1 keeps it out of the result.
			db.execSQL("INSERT INTO userScheduleItems (name, date, duration, isDeleted) VALUES ('Dropped', ?, 120, 1)", new Object[] {nine});
			db.execSQL("INSERT INTO userMeetingObjects (clientId, subject, start, duration) VALUES ('c1', 'Sales meeting', ?, 30)", new Object[] {nine + 1800});

			// 30 to 60 minutes into the keynote: overlaps it and the meeting; lunch only touches the end
			Utils.scheduleConflictCheck(new Date((nine + 1800) * 1000), new Date((nine + 3600) * 1000), null, ctx);
			// The toast appears only after the main looper runs.
			ShadowLooper.idleMainLooper();
			String toast = ShadowToast.getTextOfLatestToast();
			assertTrue(toast, toast.contains("Keynote") && toast.contains("Sales meeting"));
			assertFalse(toast, toast.contains("Lunch") || toast.contains("Dropped"));

			// the meeting being edited does not conflict with itself, nor the keynote with itself
			ShadowToast.reset();
			String keynote = android.database.DatabaseUtils.stringForQuery(db, "SELECT rowid FROM userScheduleItems WHERE name = 'Keynote'", null);
			// Passing the keynote's rowid and the meeting's clientId "c1" leaves both out, so
			// nothing conflicts and no toast appears.
			Utils.scheduleConflictCheck(new Date((nine + 1800) * 1000), new Date((nine + 3600) * 1000), keynote, ctx, "c1");
			ShadowLooper.idleMainLooper();
			assertNull(ShadowToast.getTextOfLatestToast());
		} finally {
			// The inserted rows are removed even if an assertion fails.
			UserDatabase.resetDatabase();
		}
	}

	@Test
	public void booleanSearchGroupsLikeItsParse() {
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE exhibitors (name TEXT)");
		for (String name : new String[] {"Aurora Analytics", "Bastion Labs", "Boothly", "Aurora Boothly"}) {
			db.execSQL("INSERT INTO exhibitors (name) VALUES (?)", new Object[] {name});
		}
		BooleanSearch search = new BooleanSearch();
		// a AND b OR c reads as a AND (b OR c)
		search.setSearchString("aurora AND bastion OR boothly");
		android.database.Cursor c = db.rawQuery("SELECT name FROM exhibitors WHERE " + search.getQuery("name"), search.getQueryParams());
		// Read left to right, (aurora AND bastion) OR boothly would also match "Boothly", giving
		// two rows. Only "Aurora Boothly" has aurora together with bastion or boothly.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Aurora Boothly", c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void connectivityNeedsTheShowServerToAnswer() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ShowServer.start();
		// The answer is "connected,capturedWifi". The check reports connected only while the show
		// server answers.
		assertEquals("true,false", connectivity(ctx));
		ShowServer.stop();
		try {
			assertEquals("false,false", connectivity(ctx));
		} finally {
			// The server is restarted so later tests find it running.
			ShowServer.start();
		}
	}

	private static String connectivity(Context ctx) throws InterruptedException {
		final String[] answer = new String[1];
		ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean connected, boolean capturedWifi) {
				answer[0] = connected + "," + capturedWifi;
			}
		});
		// This polls for up to 500 × 20 ms, about 10 s, idling the main looper so a callback
		// posted there can run. It returns null if no answer comes.
		for (int i = 0; i < 500 && answer[0] == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return answer[0];
	}
}
