/*
 * Fills a registrant's title, company, phone and email from its encrypted data string. The string
 * is Base64-decoded, decrypted with a key derived from the abbreviation and badgeId, and read as
 * UTF-8 JSON.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.Base64;
import com.talnora.android.followme.Base64DecoderException;
import com.talnora.android.followme.SecurityUtils;
import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

public class Registrant extends Lead {
    public String serverId;
    public String data;
	
	public void decryptData(Context context) {
		byte[] encryptedData = null;
		try{
			encryptedData = Base64.decode(data);
		}catch(Base64DecoderException e){
			e.printStackTrace();
		}
		// The key input is the abbreviation followed directly by badgeId, so decryption depends on
		// both values.
		String hashStr = SyncEngine.abbreviation(context) + this.badgeId;
		byte[] hash = SecurityUtils.SHAHash(hashStr);
		
		try{
			byte[] decryptedBytes = SecurityUtils.decrypt(hash,encryptedData);
			JSONObject decryptedDataJson = new JSONObject(new String(decryptedBytes, "UTF-8"));
			// Each field is set only when it is present and not JSON null; any decode or JSON
			// failure is printed and the fields keep their earlier values.
			if(!decryptedDataJson.isNull("title")){
				this.title = decryptedDataJson.optString("title");
			}
			if(!decryptedDataJson.isNull("company")){
				this.company = decryptedDataJson.optString("company");
			}
			if(!decryptedDataJson.isNull("phone")){
				this.phone = decryptedDataJson.optString("phone");
			}
			if(!decryptedDataJson.isNull("email")){
				this.email = decryptedDataJson.optString("email");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
