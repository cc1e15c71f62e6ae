package com.talnora.stub.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The show database's server-encrypted rows (tables geofences, beacons, beaconAlerts: columns
 * serverId, decryptKey, encryptedAsJson). The data files keep each row's JSON in clear
 * (show/24-background.sql); when ShowData builds the database, encrypt() turns it into the form
 * the server sends: Base64(IV + AES/CBC/PKCS5Padding(json)) with the key SHA-256(serverId +
 * decryptKey).
 */
final class EncryptedRows {
	private static final String[] TABLES = { "geofences", "beacons", "beaconAlerts" };
	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptedRows() {
	}

	/** Encrypts every row of the tables whose encryptedAsJson is still clear JSON. */
	static void encrypt(Connection c) throws Exception {
		for (String table : TABLES) {
			List<Object[]> rows = new ArrayList<Object[]>();
			ResultSet rs = c.createStatement().executeQuery("SELECT rowid, serverId, decryptKey, encryptedAsJson FROM " + table
					+ " WHERE encryptedAsJson LIKE '{%'");
			while (rs.next()) {
				rows.add(new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4) });
			}
			rs.close();
			PreparedStatement update = c.prepareStatement("UPDATE " + table + " SET encryptedAsJson = ? WHERE rowid = ?");
			for (Object[] row : rows) {
				update.setString(1, encrypt((String) row[1] + (row[2] != null ? (String) row[2] : ""), (String) row[3]));
				update.setLong(2, (Long) row[0]);
				update.executeUpdate();
			}
			update.close();
		}
	}

	private static String encrypt(String keyText, String json) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
		byte[] data = new byte[iv.length + sealed.length];
		System.arraycopy(iv, 0, data, 0, iv.length);
		System.arraycopy(sealed, 0, data, iv.length, sealed.length);
		return Base64.getEncoder().encodeToString(data);
	}
}
