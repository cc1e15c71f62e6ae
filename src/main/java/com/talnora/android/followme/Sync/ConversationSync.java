/*
 * Conversation messages sync type. The request carries the stored sequence; the response's data
 * array of conversations, each with its own messages array, is flattened into ConversationMessage
 * objects tagged with their conversation id and saved in one batch. The sequence is then advanced
 * to the newest message update time seen, in seconds.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;

import com.talnora.android.followme.ConversationManager;
import com.talnora.android.followme.DataTypes.ConversationMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationSync implements SyncType {

	public static final String TYPE = "conversation";
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public JSONObject generateRequestObject(Context ctx) throws JSONException {
		JSONObject requestObject = new JSONObject();
		
		requestObject.put("seq", SyncManager.getTypeSequence(ctx, TYPE));
		
		return requestObject;
	}

	@Override
	public void parseResponseObject(Context ctx, JSONObject responseObject) {
			
		if (responseObject != null) {
			
			JSONArray conversations = responseObject.optJSONArray("data");
			
			if ((conversations != null) && (conversations.length() > 0)) {
				
				List<ConversationMessage> messageList = new ArrayList<ConversationMessage>();
				
				// Starting from the stored value keeps the sequence from moving backwards when
				// every message is older.
				long lastUpdated = SyncManager.getTypeSequence(ctx, TYPE);
				
				for (int index=0; index<conversations.length(); index++) {

					JSONObject conversationsObject = conversations.optJSONObject(index);
					String conversationId = conversationsObject.optString("conversation_id");
					JSONArray messagesFromServer = conversationsObject.optJSONArray("messages");
					if (messagesFromServer != null && messagesFromServer.length() > 0) {
						for (int j=0; j<messagesFromServer.length(); j++) {
							ConversationMessage message = new ConversationMessage(messagesFromServer.optJSONObject(j));
							message.conversationId = conversationId;
							messageList.add(message);
							
							// get the maximum time stamp seen in this sync
							if ((message.lastUpdated.getTime() / 1000L) > lastUpdated) lastUpdated = message.lastUpdated.getTime() / 1000L;
						}
					}
				}
				
				// Nothing is saved and the sequence is unchanged when every conversation had an
				// empty or missing messages array.
				if (!messageList.isEmpty()) {
					ConversationManager.saveConversationMessages(ctx, messageList);
					SyncManager.setTypeSequence(ctx, TYPE, (int)lastUpdated);
				}
			}
		}
	}	
}
