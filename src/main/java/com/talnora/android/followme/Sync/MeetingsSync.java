/*
 * Meeting sync type. generateRequestObject sends the stored sequence plus every pending local
 * meeting request and keeps that list in pendingRequests. parseResponseObject saves each returned
 * meeting and deletes the pending requests it answers, matched by client or server id. Because
 * parseResponseObject reads pendingRequests, it must follow generateRequestObject on the same
 * instance.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;

import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingRequest;
import com.talnora.android.followme.MeetingManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingsSync implements SyncType {

	List<MeetingRequest> pendingRequests;
	
	public static final String TYPE = "meeting_request";
	
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public JSONObject generateRequestObject(Context ctx) throws JSONException {
		JSONObject requestObject = new JSONObject();
		
		requestObject.put("seq", SyncManager.getTypeSequence(ctx, TYPE));
		
		pendingRequests = MeetingManager.getAllMeetingRequests(ctx);
		JSONArray updateArray = new JSONArray();
		Date updateTime = new Date();
		for (MeetingRequest request : pendingRequests) {
			JSONObject updateObject = new JSONObject();
			updateObject.put("id", request.meetingId);
			// orig_seq is included only for requests that have one.
			if (request.origSeq != null) updateObject.put("orig_seq", request.origSeq);
			// All updates in one request share the same seq, the current time in seconds.
			updateObject.put("seq", (updateTime.getTime() / 1000L));
			updateObject.put("value", request.jsonRequest);
			updateArray.put(updateObject);
		}
		requestObject.put("updates", updateArray);
		
		return requestObject;
	}

	@Override
	public void parseResponseObject(Context ctx, JSONObject responseObject) {
			
		if (responseObject != null) {
			JSONArray dataArray = responseObject.optJSONArray("data");
			if (dataArray != null) {
				
				List<MeetingObject> meetingList = new ArrayList<MeetingObject>();
				Date updateDate = new Date();
				
				// loop over the items in the response
				for (int index=0; index<dataArray.length(); index++) {
					
					MeetingObject meeting =  new MeetingObject(dataArray.optJSONObject(index));
					// Every meeting from this response gets the same local time, not a time from
					// the server.
					meeting.lastUpdated = updateDate;
				
					meetingList.add(meeting);
				}
				
				if (meetingList.size() > 0) {
					MeetingManager.saveMeetingObjects(ctx, meetingList);
				}
				
				// Each pending request is completed at most once, since it is removed from the
				// list when matched, and break limits each meeting to one request.
				if (pendingRequests.size() >= 1) {
					List<MeetingRequest> completeRequests = new ArrayList<MeetingRequest>();
					for (MeetingObject object : meetingList) {
						if (object.clientId != null || object.serverId != null) {
							for (Iterator<MeetingRequest> iter = pendingRequests.iterator(); iter.hasNext(); ) {
								MeetingRequest request = iter.next();
								if (request.meetingId.equals(object.clientId) || request.meetingId.equals(object.serverId)) {
									completeRequests.add(request);
									iter.remove();
									break;
								}
							}
						}
					}
					
					if (completeRequests.size() > 0) {
						// Requests that matched no returned meeting stay stored and are sent again
						// on the next sync.
						MeetingManager.removeMeetingRequests(ctx, completeRequests);
					}
				}
			}
		}
	}	
}
