/*
 * Shows a day-by-day grid of open meeting times, either for one attendee or for all staff pooled
 * together, and opens a meeting request screen when a block is chosen. onActivityCreated reads the
 * arguments and starts a background task; that task loads the meeting JSON through SyncEngine,
 * turns each slot list into MeetingBlock objects, cuts busy times out of the open slots with
 * handleConflicts, and, for all staff, joins overlapping blocks with mergeBlocks. It also builds
 * one label and one Date per distinct day, which feed the day spinner and the ScheduleView, and
 * setSelectedDay picks the day shown first. The fragment registers itself through the static
 * ScheduleView.addListener and removes itself in onDestroy.
 */
package com.talnora.android.followme;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingScheduleFragment extends TimedFragment implements Utils.ScheduleListener, AdapterView.OnItemSelectedListener {
    public static final String TAG = "MeetingScheduleFragment";
    /**
     * Read from the meetingid argument; passed on to the detail fragment in eventScheduled only
     * when set.
     */
    String meetingId;
    /**
     * Built in onPreExecute only when useActionBar is false, and then used by eventScheduled to
     * open the detail screen.
     */
    MessageCenterNav messageCenterNav;
    Bundle args;
    /**
     * Read from the exhibitorserverid argument; it selects which meeting JSON SyncEngine returns
     * and is handed to the ScheduleView and the detail fragment.
     */
    private String exhibitorServerId;
    /**
     * Counts spinner callbacks so that the first one is skipped, leaving the day that
     * onPostExecute already set on the view.
     */
    int onItemSelectedCount = 0;
    /**
     * Zero-based day index; setSelectedDay stores it, and onPostExecute forces negative values up
     * to zero.
     */
    int selectedDay = 0;

    public MeetingScheduleFragment() {
        super();
		fragmentTag = TAG;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.schedule_meeting);
    }
    
    @Override
    public void onDestroy() {
        // Listeners are held through a static ScheduleView method, so this removal pairs with the
        // addListener calls made by the task.
        ScheduleView.removeListener(this);
        super.onDestroy();
    }

    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	this.args = getArguments();
    	
    	if(this.args != null){
    		// A menuFragment argument turns the action bar off; onPreExecute then builds a
    		// MessageCenterNav and eventScheduled opens details through it.
    		if(args.containsKey("menuFragment")){
    			useActionBar = false;
    		}
    	}
    	
    	if(this.args != null){
	        if (this.args != null){
                if (args.containsKey("meetingid")) meetingId = args.getString("meetingid");
            }
    	}
    	// This line needs non-null arguments; the exhibitorserverid value is the key for every
    	// later SyncEngine lookup.
    	exhibitorServerId = this.args.getString("exhibitorserverid");
    	
	    setTimedAction("Meeting Schedule");
	    // Tags the timed screen with an action name and the exhibitor id for the TimedFragment
	    // base.
	    setTimedId(exhibitorServerId);
    	setHasOptionsMenu(true);
	    // Runs after the view hierarchy exists, since onPreExecute looks up views with
	    // findViewById.
	    init();
    }
    
    private void init(){
        new InitializeMeetingScheduleTask().execute();
    }
    
    /**
     * Returns the first staff entry whose attendee_id matches, or null when none does. A failed
     * sync gives an empty list, so null is returned.
     */
    private JSONObject getAttendeeInfo(String attendeeId){
        JSONArray allStaff = getAttendeeInfo();
        for(int i = 0; i < allStaff.length(); i ++){
            try {
                JSONObject jsonObject = allStaff.getJSONObject(i);
                // The first matching entry wins; later entries with the same id are never looked
                // at.
                if(jsonObject.optString("attendee_id").equals(attendeeId)){
                    return jsonObject;
                }
            }
            catch (JSONException e) {
                // A malformed entry is skipped and the search goes on with the next one.
                e.printStackTrace();
            }
        }
        return null;
    }

    
    /**
     * Returns the whole staff array for the exhibitor, or an empty array when the lookup throws or
     * gives null, so callers can loop without a null check.
     */
    private JSONArray getAttendeeInfo(){
        JSONArray meetingJSON = null;
        try {
            meetingJSON = SyncEngine.getMeetingJSON(activity, exhibitorServerId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return meetingJSON != null ? meetingJSON : new JSONArray();
    }

    /**
     * Parses each JSON slot into a MeetingBlock tagged with attendeeId. Entries with start_time
     * read start_time/end_time, the rest read start/end. Each value is tried with the slash-dated
     * pattern, then the dash-dated one, both carrying a numeric zone offset. A slot that fails
     * both patterns, or is not an object, is logged and dropped; the others keep their order.
     */
    public static ArrayList<MeetingBlock> convertToMeetingBlock(JSONArray jsonArray, String attendeeId){
        ArrayList<MeetingBlock> convertedBlocks = new ArrayList<MeetingBlock>();
        Date start ;
        Date end ;
        JSONObject oneBlock;
        SimpleDateFormat curFormatter1 	= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
        SimpleDateFormat curFormatter2 	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        MeetingBlock block;
        for(int i = 0; i < jsonArray.length(); i++){
            try {
                oneBlock = jsonArray.getJSONObject(i);

                curFormatter1.setTimeZone(TimeZone.getTimeZone("UTC"));
                curFormatter2.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The presence of start_time alone decides which key pair is read for both ends of
                // the slot.
                if(oneBlock.has("start_time")){
                    try {
                        // A ParseException from the slash pattern falls through to the dash
                        // pattern; a second failure escapes to the outer catch and drops this
                        // slot.
                        start = curFormatter1.parse(oneBlock.optString("start_time"));
                    }
                    catch(ParseException e){
                        start = curFormatter2.parse(oneBlock.optString("start_time"));
                    }

                    try {
                        end = curFormatter1.parse(oneBlock.optString("end_time"));
                    }
                    catch(ParseException e){
                        end = curFormatter2.parse(oneBlock.optString("end_time"));
                    }
                }
                else {
                    try {
                        start = curFormatter1.parse(oneBlock.optString("start"));
                    }
                    catch(ParseException e){
                        start = curFormatter2.parse(oneBlock.optString("start"));
                    }

                    try {
                        end = curFormatter1.parse(oneBlock.optString("end"));
                    }
                    catch(ParseException e){
                        end = curFormatter2.parse(oneBlock.optString("end"));
                    }
                }
                block = new MeetingBlock(start, end);
                block.attendeeId = attendeeId;
                convertedBlocks.add(block);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertedBlocks;

    }

    /**
     * Takes list of available slots and busy slots and returns list of usable schedules across the board.
     * @param meetingList available slots
     * @param busyList busy slots
     * @param attendeeId attendee whose slots are considered
     * @return the available slots with the busy times cut out
     */
    public static ArrayList<MeetingBlock> handleConflicts(ArrayList<MeetingBlock> meetingList, ArrayList<MeetingBlock> busyList, String attendeeId){
        ArrayList<MeetingBlock> finalSlots = new ArrayList<MeetingBlock>();
        Date b_start;
        Date b_end;
        Date ms_start;
        Date ms_end;
        // Each open slot is checked against every busy block, trimming ms_start and ms_end as it
        // goes; blocks belonging to other attendees in either list are skipped.
        for (MeetingBlock ms : meetingList) {
            if (!ms.attendeeId.equals(attendeeId))
                continue;
            ms_start = ms.start;
            ms_end = ms.end;
            boolean validSlot = true;
            for (MeetingBlock bs : busyList) {
                if (!bs.attendeeId.equals(attendeeId))
                    continue;
                b_start = bs.start;
                b_end = bs.end;
                // Strict overlap test, so blocks that only touch, such as busy 10:00-11:00 against
                // slot 11:00-12:00, leave the slot whole.
                if (b_end.compareTo(ms_start) > 0 && b_start.compareTo(ms_end) < 0) {
                    // Busy block starts inside the slot. If it also ends inside, the part before
                    // it is emitted and the slot continues after it; if it runs past the slot end,
                    // the slot is cut to end where the busy block starts, e.g. slot 9:00-12:00
                    // with busy 11:00-13:00 leaves 9:00-11:00.
                    if (b_start.compareTo(ms_start) > 0) {
                        boolean bIn = b_start.compareTo(ms_start) > 0;
                        boolean bEn = b_end.compareTo(ms_end) < 0;
                        // Example: slot 9:00-12:00 with busy 10:00-10:30 emits 9:00-10:00 and
                        // keeps 10:30-12:00 as the slot that later busy blocks are tested against.
                        if (bIn && bEn) {
                            // busy block within block
                            MeetingBlock block = new MeetingBlock(ms_start, b_start);
                            block.attendeeId = attendeeId;
                            finalSlots.add(block);
                            ms_start = b_end;
                        } else {
                            // busy block overlaps block
                            ms_end = b_start;
                        }
                    } else {
                        // Busy block starts at or before the slot start: if it also ends at or
                        // after the slot end, nothing survives; otherwise the slot now starts when
                        // the busy block ends.
                        if (b_end.compareTo(ms_end) >= 0) {
                            // block entirely within busy block
                            validSlot = false;
                            break;
                        } else {
                            ms_start = b_end;
                        }
                    }
                }
            }
            // Whatever is left of the slot after all busy blocks is added as its last piece.
            if (validSlot) {
                MeetingBlock block = new MeetingBlock(ms_start, ms_end);
                block.attendeeId = attendeeId;
                finalSlots.add(block);
            }
        }

        return finalSlots;
    }

    /**
     * Loads slots off the main thread, then fills the spinner and ScheduleView. formattedDates
     * holds one label per distinct day and the returned list one Date per day; both are sorted
     * ascending so spinner position n is meant to match scheduleView.dates position n.
     */
    private class InitializeMeetingScheduleTask extends AsyncTask<Void, Void, ArrayList<Date>> {
        ScheduleView scheduleView;
        Spinner spinner;
        ArrayList<String> formattedDates;

        public void onPreExecute(){
            // Views are looked up here, on the main thread, before the background work begins.
            this.scheduleView = (ScheduleView)findViewById(R.id.schscheduleview);
            this.scheduleView.setBackgroundColor(Color.WHITE);
            ScheduleView.addListener(MeetingScheduleFragment.this);
            this.spinner = (Spinner) findViewById(R.id.schdaypicker);

            // Title the screen "Schedule Meeting"

            if(useActionBar){
            	setActionBarTitle(SyncEngine.localizeString(activity, "Schedule Meeting"));
            } else {
                messageCenterNav = new MessageCenterNav(MeetingScheduleFragment.this, 
                		parentView.findViewById(R.id.message_center_navbar), 
                		SyncEngine.localizeString(activity, "Schedule Meeting"), false);
            }
        }

        protected ArrayList<Date> doInBackground(Void... params) {
            // Weekday and month-day label in the event time zone; two slots on the same local day
            // get the same label, which is how days are de-duplicated.
            SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE',' MMM d");
            dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

            ArrayList<Date> allDates = new ArrayList<Date>();
            this.formattedDates = new ArrayList<String>();
            ArrayList<MeetingBlock> meetingSlots;
            ArrayList<MeetingBlock> busySlots;

            // With attendeeid only that person's slots are shown; without it, every staff member's
            // slots are pooled and merged.
            if(args.containsKey("attendeeid")){
                String attendeeId = args.getString("attendeeid");
                JSONObject staffMember = getAttendeeInfo(attendeeId);
                // If no staff member matches, there are no slots to show.
                if (staffMember == null) {
                    scheduleView.setMeetingSlots(new ArrayList<MeetingBlock>());
                    return allDates;
                }
                JSONArray jsonArray = staffMember.optJSONArray("meeting_slots");
                meetingSlots  = convertToMeetingBlock(jsonArray, attendeeId);
                jsonArray = staffMember.optJSONArray("busy_slots");
                busySlots = convertToMeetingBlock(jsonArray, attendeeId);
                // The view gets conflict-free slots, but the day list below is built from the raw
                // open slots, so a day is listed even when busy times cover it.
                scheduleView.setMeetingSlots(handleConflicts(meetingSlots, busySlots, attendeeId));

                Date start;
                Date end;
                Date startTimes[] = new Date[meetingSlots.size()];
                Date endTimes[] = new Date[meetingSlots.size()];
                for (int i=0; i< meetingSlots.size(); i++){
                    Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
                    start = meetingSlots.get(i).start;
                    end = meetingSlots.get(i).end;
                    c.setTime(start);
                    // Hour and minute are cleared so the Date marks the start of that day in the
                    // event zone; seconds and milliseconds come from the slot.
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);

                    if(start != null && end != null){
                        startTimes[i] = start;
                        endTimes[i] = end;

                        String startFormatted = dayFormatter.format(start);

                        // The label, not the Date, decides whether a day is new, so only the first
                        // slot seen on each day adds an entry.
                        if(!this.formattedDates.contains(startFormatted)){
                            allDates.add(c.getTime());
                            this.formattedDates.add(startFormatted);
                        }
                    }
                }
                scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);

                // Labels carry no year, so parsed values order by month and day; a label that
                // fails to parse compares as equal.
                Collections.sort(formattedDates, new Comparator<String>() {
                    public int compare(String o1, String o2) {
                        int x = 0;

                        try {
                            x = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
                        }
                        catch (ParseException e) {}
                        return x;
                    }
                });
                // Sorted ascending to line up with the sorted labels.
                Collections.sort(allDates, new Comparator<Date>(){
                    public int compare(Date o1, Date o2) {
                        return o1.compareTo(o2);
                    }});
                // Runs after sorting, since selectedDay is an index into the sorted list.
                setSelectedDay(allDates);

            }
            else{
                JSONArray allStaff = getAttendeeInfo();
                Date start;
                Date end;
                ArrayList<Date> availabilityStartTimes = new ArrayList<Date>();
                ArrayList<Date> availabilityEndTimes = new ArrayList<Date>();
                ArrayList<MeetingBlock> allMeetingSlots = new ArrayList<MeetingBlock>();
                ArrayList<MeetingBlock> oneMemberAvailibility;
                ArrayList<MeetingBlock> oneMemberBusySlots;
                JSONArray oneStaffMeetings, busySlotsArray;
                for(int j=0; j < allStaff.length(); j++){
                    try {
                        JSONObject oneStaff = allStaff.getJSONObject(j);
                        oneStaffMeetings = oneStaff.optJSONArray("meeting_slots");

                        // Each member's slots are tagged with that member's attendee_id so
                        // handleConflicts keeps them.
                        oneMemberAvailibility = convertToMeetingBlock(oneStaffMeetings, oneStaff.optString("attendee_id"));

                        busySlotsArray = oneStaff.optJSONArray("busy_slots");

                        oneMemberBusySlots = convertToMeetingBlock(busySlotsArray, oneStaff.optString("attendee_id"));

                        // Conflict-free slots of every member are pooled here; the day list again
                        // comes from each member's raw open slots.
                        allMeetingSlots.addAll(handleConflicts(oneMemberAvailibility, oneMemberBusySlots, oneStaff.optString("attendee_id")));
                        for (int i=0; i< oneMemberAvailibility.size(); i++){
                            start = oneMemberAvailibility.get(i).start;
                            end = oneMemberAvailibility.get(i).end;

                            Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
                            c.setTime(start);
                            // Only the hour is cleared in this path, so the stored Date keeps the
                            // slot's minutes.
                            c.set(Calendar.HOUR_OF_DAY, 0);

                            if(start != null && end != null){
                                availabilityStartTimes.add(i, start);
                                availabilityEndTimes.add(i, end);

                                String startFormatted = dayFormatter.format(start);

                                if(!this.formattedDates.contains(startFormatted)){
                                    allDates.add(c.getTime());
                                    this.formattedDates.add(startFormatted);
                                }
                            }

                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Overlapping blocks from different members become one block with no attendee,
                // showing when anyone is free.
                ArrayList<MeetingBlock> mergedMeetingSlots = mergeBlocks(allMeetingSlots);
                scheduleView.setMeetingSlots(mergedMeetingSlots);
                // An empty attendee id is passed because merged blocks have no single owner.
                scheduleView.setAttendeeInfo(exhibitorServerId, "");
                ScheduleView.addListener(MeetingScheduleFragment.this);

                Collections.sort(formattedDates, new Comparator<String>() {
                    public int compare(String o1, String o2) {
                        int x = 0;

                        try {
                            x = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
                        }
                        catch (ParseException e) {}
                        return x;
                    }
                });
                Collections.sort(allDates, new Comparator<Date>(){
                    public int compare(Date o1, Date o2) {
                        return o1.compareTo(o2);
                    }});
                setSelectedDay(allDates);
            }
            return allDates;
        }

        public void onPostExecute(ArrayList<Date> allDates) {
            registerForContextMenu(scheduleView);
            // Spinner labels come from formattedDates and view days from allDates; setDates has to
            // run before scheduleView.dates is read below.
            ArrayAdapter<String> dates = new FormattedListArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, this.formattedDates);
            scheduleView.setDates(allDates);
            dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dates);
            spinner.setOnItemSelectedListener(MeetingScheduleFragment.this);

            // The spinner and scheduleView.dates use zero-based positions, like selectedDay. If
            // there are no dates at all, the current date is left unset.
            if (selectedDay < 0) selectedDay = 0;
            spinner.setSelection(selectedDay);
            if (!allDates.isEmpty()) scheduleView.setCurrentDate(scheduleView.dates.get(selectedDay));

            helpManager.trigger("ch_tmpl_meeting_request");

            View parentScrollView = findViewById(R.id.schscrollview);

            // Converts dp to pixels as densityDpi over 160, e.g. 320 dpi gives a scale of 2.0.
            final float scale = (float)(activity.getResources().getDisplayMetrics().densityDpi / 160.0);

            // Each hour row is taken as 44 dp tall, so at scale 2.0 a row is 88 px.
            float dunit = 44 * scale;
            ScheduleView scheduleView = this.scheduleView;

            Calendar scrollTime = Calendar.getInstance();
            scrollTime.setTimeZone(FMDatabase.getTimeZone(activity));
            // Nothing is scrolled when the merged or conflict-free slot list is empty.
            if (scheduleView.meetingSlots.isEmpty()) return;
            scrollTime.setTime(scheduleView.meetingSlots.get(0).start);
            // only the hour of the first slot is used, so the view scrolls to the top of that hour
            int intY = (int)dunit * scrollTime.get(Calendar.HOUR_OF_DAY);

            // Example: a first slot starting in hour 14 at scale 2.0 scrolls to 88 × 14 = 1232 px.
            parentScrollView.scrollTo(0, intY);
        }
    }

    /**
     * Joins blocks that overlap or touch into one block from the earliest start to the latest end,
     * repeating until no pair intersects; e.g. 9-10, 10-11 and 12-13 give 9-11 and 12-13. The list
     * is copied but the MeetingBlock objects are shared, so the inputs' start and end change in
     * place, and each block that enters a comparison has attendeeId set to null.
     */
    private ArrayList<MeetingBlock> mergeBlocks(ArrayList<MeetingBlock> allBlocks){
        ArrayList<MeetingBlock> newBlocks = new ArrayList<MeetingBlock>();
        newBlocks.addAll(allBlocks);

        MeetingBlock iBlock, jBlock;
        int i,j;

        // after a merge the same block is scanned again, since it may now touch blocks it missed before
        for(i=0; i < newBlocks.size() - 1; ){
            boolean foundIntersection = false;
            iBlock = newBlocks.get(i);
            iBlock.attendeeId = null;
            for(j = i + 1; j < newBlocks.size(); ){
                jBlock = newBlocks.get(j);
                jBlock.attendeeId = null;
                // True when any end point of one block lies within the other, bounds included.
                if(	(iBlock.end.compareTo(jBlock.start) >= 0 && iBlock.end.compareTo(jBlock.end) <= 0)||
                        (iBlock.start.compareTo(jBlock.start) >= 0 && iBlock.start.compareTo(jBlock.end) <= 0)||
                        (jBlock.end.compareTo(iBlock.start) >= 0 && jBlock.end.compareTo(iBlock.end) <= 0) ||
                        (jBlock.start.compareTo(iBlock.start) >= 0 &&  jBlock.start.compareTo(iBlock.end) <= 0)){
                    iBlock.start = new Date(Math.min(iBlock.start.getTime(), jBlock.start.getTime()));
                    iBlock.end = new Date(Math.max(iBlock.end.getTime(), jBlock.end.getTime()));
                    newBlocks.remove(jBlock);
                    foundIntersection = true;
                    // j is not advanced after a removal, because the next block has shifted into
                    // position j.
                    continue;
                }
                j++;
            }
            // i moves on only after a full pass over the later blocks finds nothing to join.
            if(!foundIntersection)
                i++;
        }
        return newBlocks;
    }

    // Opens the meeting request details for the chosen block
    public void eventScheduled(MeetingBlock meetingBlock, String exhibitorserverid, String attendeeid){
        int initialBackStackFragment;
        MeetingRequestDetailFragment meetingRequestDetailFragment = new MeetingRequestDetailFragment();
        Bundle args = new Bundle();
        JSONObject oneBlock = new JSONObject();
        try {
            Date startDate, endDate;
            startDate = meetingBlock.start;
            endDate = meetingBlock.end;
            // Times go in as epoch milliseconds, not the formatted strings that
            // convertToMeetingBlock reads.
            oneBlock.put("start_time", startDate.getTime());
            oneBlock.put("end_time", endDate.getTime());
            args.putString("meetingjson", oneBlock.toString());
            args.putString("exhibitorserverid", exhibitorserverid);
            // Uses the block's own attendeeId rather than the attendeeid parameter; merged blocks
            // carry null here.
            args.putString("attendeeid", meetingBlock.attendeeId);

            if(this.meetingId != null)
                args.putString("meetingid", this.meetingId);

            Bundle params = getArguments();
            // An index already given to this screen is passed on unchanged, so the index chosen at
            // the first screen in a chain is kept.
            if(params.containsKey("initialBackstackFragment")){
                args.putInt("initialBackstackFragment", params.getInt("initialBackstackFragment"));
            }
            else{
                FragmentManager manager = activity.getSupportFragmentManager();
                // The top entry's index, or 0 on an empty stack; e.g. 3 entries give 2, none gives
                // 0.
                initialBackStackFragment = (manager.getBackStackEntryCount() > 0)?manager.getBackStackEntryCount()-1:manager.getBackStackEntryCount();
                args.putInt("initialBackstackFragment", initialBackStackFragment);
            }

            meetingRequestDetailFragment.setArguments(args);
            
            if(useActionBar){
                if(activity != null && activity instanceof FragmentLauncher){
                    ((PanesActivity)activity).addFragment(this, meetingRequestDetailFragment);
                }
            }else{
            	messageCenterNav.openInMenu(meetingRequestDetailFragment);
            }

        } catch (Exception e) {
            // Any failure, JSON or navigation, is logged and nothing is opened.
            e.printStackTrace();
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(onItemSelectedCount > 0 ){

            ScheduleView scheduleView = (ScheduleView)this.findViewById(R.id.schscheduleview);
            // Spinner positions index scheduleView.dates directly, since both lists were sorted
            // the same way.
            scheduleView.setCurrentDate(scheduleView.dates.get(position));
        }
        onItemSelectedCount++;

    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The device date is read in the event time zone, but the meeting dates use the default zone.
     * The last date wins when it is on or before today's day of year and year. Otherwise an exact
     * match to today wins, and if nothing matches (before the show), the first index is used.
     */
    private void setSelectedDay(ArrayList<Date> allDates){
        GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        int deviceDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        int deviceYear = cal.get(Calendar.YEAR);

        int meetingDayOfYear;
        int meetingYear;

        boolean targetReached = false;

        Calendar c = Calendar.getInstance();
        // Walks from the last date back so the last-date test is made first; e.g. days 10, 11 and
        // 12 of one month with the device on day 11 select index 1, and with the device on day 20
        // select index 2.
        for(int i = allDates.size() - 1; i>= 0; i--){

            c.setTime(allDates.get(i));

            meetingDayOfYear = c.get(Calendar.DAY_OF_YEAR);
            meetingYear = c.get(Calendar.YEAR);

            if(i == allDates.size() - 1 &&
                    meetingDayOfYear <= deviceDayOfYear &&
                    meetingYear <= deviceYear){
                targetReached = true;
                selectedDay = allDates.size() - 1;

            }
            else if(meetingDayOfYear == deviceDayOfYear &&
                    meetingYear == deviceYear &&
                    !targetReached){
                targetReached = true;
                selectedDay = i;
            }

        }

        if(!targetReached){
            this.selectedDay = 0;
        }

    }
}
