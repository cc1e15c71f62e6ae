/*
 * Lays out overlapping schedule entries side by side. generateLayout sorts the entries and
 * searches for an assignment into the fewest minute-slot columns. It then orders those columns and
 * sets each entry's horizontal rect bounds. assignEntries and assignEntry form a backtracking
 * search: they change shared column state and undo each placement after exploring it, keeping the
 * smallest copy found. The search stops after one second counted from layoutStart, so
 * generateLayout sets layoutStart and currentDate before starting it.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.ScheduleView.DrawingSettings;
import com.talnora.android.followme.ScheduleView.ScheduleEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduleLayout {
	/**
	 * Shared by every ScheduleColumn slot calculation, together with currentDate; its time zone is
	 * set in the constructor.
	 */
	Calendar cal = new GregorianCalendar();
	List<ScheduleColumn> layout;
	List<List<ScheduleEntry>> columns;
	Date currentDate;
	Date layoutStart;
	 
	
	public ScheduleLayout(Context ctx) {
		cal.setTimeZone(FMDatabase.getTimeZone(ctx));
	}
	
	public List<ScheduleEntry> generateLayout(List<ScheduleEntry> entries, DrawingSettings settings, Date date) {
		if(entries.size() < 1){
			return entries;
		}
		currentDate = date;
		layoutStart = new Date();
		// Sorted latest first, so assignEntries, which takes from the end of the list, places the
		// earliest entry first.
		Collections.sort(entries, new EntryComparator());
		List<ScheduleColumn> emptyColumns = new ArrayList<ScheduleLayout.ScheduleColumn>();
		layout = assignEntries(emptyColumns, entries, null);
		Collections.sort(layout, new ColumnComparator());
		entries = resizeEntries(settings);
		return entries;
	}
	
	protected List<ScheduleColumn> assignEntries(List<ScheduleColumn> columns, List<ScheduleEntry> entries, List<ScheduleColumn> bestSolution) {
		Date now = new Date();
		// Once more than 1000 ms have passed since layoutStart, every pending branch returns
		// whatever best solution it already holds.
		if(now.getTime() - layoutStart.getTime() > 1000) {
			return bestSolution;
		}
		if(entries.isEmpty()) {
			// All entries are placed. The columns are deep-copied because backtracking later
			// clears slots in the live ones.
			return copyColumns(columns);
		}
		
		ScheduleEntry entry = entries.get(entries.size() - 1);
		entries.remove(entry);
		
		// Trying existing columns can only improve on the best while the current count is below
		// it; opening a new column needs the count plus one to be below it.
		if(bestSolution == null || columns.size() < bestSolution.size()) {
			for(ScheduleColumn col : columns) {
				bestSolution = assignEntry(entry, col, columns, entries, bestSolution);
			}
		}
		
		if(bestSolution == null || columns.size() + 1 < bestSolution.size()) {
			ScheduleColumn col = new ScheduleColumn();
			List<ScheduleColumn> newColumns = new ArrayList<ScheduleLayout.ScheduleColumn>(columns);
			newColumns.add(col);
			bestSolution = assignEntry(entry, col, newColumns, entries, bestSolution);
		}
		
		// The entry goes back at the end, where it was taken from, so the caller's list is
		// unchanged for its next branch.
		entries.add(entry);
		
		return bestSolution;
	}
	
	protected List<ScheduleColumn> assignEntry(ScheduleEntry entry, ScheduleColumn col, List<ScheduleColumn> columns, List<ScheduleEntry> entries, List<ScheduleColumn> bestSolution) {
		if(col.assignEntryIfFree(entry)){
			List<ScheduleColumn> columnSolution = assignEntries(columns, entries, bestSolution);
			if(bestSolution == null || bestSolution.size() > columnSolution.size()) {
				bestSolution = columnSolution;
			}
			// Undo the placement so sibling branches see the column as it was.
			col.unassignEntry(entry);
		}
		 
		return bestSolution;
	}
	
	public List<ScheduleColumn> copyColumns(List<ScheduleColumn> columns) {
		List<ScheduleColumn> newCols = new ArrayList<ScheduleLayout.ScheduleColumn>();
		for(ScheduleColumn col : columns) {
			newCols.add(new ScheduleColumn(col));
		}
		return newCols;
	}
	
	protected List<ScheduleEntry> resizeEntries(DrawingSettings settings) {
		float skip = settings.timebarScaledWidth;
		// Each column gets an equal share of the width right of the time bar; e.g. screen 1000,
		// time bar 100 and three columns give 300 each.
		float allocatedWidth = (settings.screenWidth - skip) / layout.size();

		List<ScheduleEntry> sessions = new ArrayList<ScheduleEntry>();
		for(int i = 0; i < layout.size(); i++) {
			ScheduleColumn col = layout.get(i);
			float startX = skip + i*allocatedWidth;
			for(ScheduleEntry entry : col.columnEntries) {
				// An entry fills every slot it covers, so it repeats in the array; null slots and
				// entries already sized are skipped.
				if(entry == null || sessions.contains(entry)) {
					continue;
				}
				float allocatedWidth2 = allocatedWidth;
				// The entry widens into each following column that is free over its whole span,
				// stopping at the first occupied one.
				for(int j = i + 1; j <layout.size(); j++) {
					if(layout.get(j).checkSpaceForEntry(entry)) {
						allocatedWidth2 += allocatedWidth;
					}
					else {
						break;
					}
				}
				entry.rect.left = startX;
				entry.rect.right = startX + allocatedWidth2;
				sessions.add(entry);
			}
		}
		return sessions;
	}
	
	class ScheduleColumn {
		/**
		 * One slot per minute of a day, counted from currentDate.
		 */
		ScheduleEntry[] columnEntries = new ScheduleEntry[24*60]; 
		int entryCount = 0;		
		public ScheduleColumn() {
			
		}
		
		public ScheduleColumn(ScheduleColumn source) {
			for(int i = 0; i<columnEntries.length; i++) {
				columnEntries[i] = source.columnEntries[i];
			}
			entryCount = source.entryCount;
		}
		
		/* Check if entry fits, add afterwards */
		public boolean assignEntryIfFree(ScheduleEntry e) {
			cal.setTimeInMillis(e.time*1000);
			int start = 0;
			// Entry times are in seconds, and an entry starting at or before currentDate begins at
			// slot 0. E.g. an entry starting 90 minutes after currentDate with duration 30 covers
			// slots 90 to 119.
			if(cal.getTimeInMillis() > currentDate.getTime()) {
				start = (int)(cal.getTimeInMillis()/1000/60 - currentDate.getTime()/1000/60);
			}
			int end = start + (int)e.duration;
			// Spans running past the day are cut at the last slot index.
			if(end >= columnEntries.length) {
				end = columnEntries.length - 1;
			}
			for(int i = start; i < end; i++) {
				if(columnEntries[i] != null) {
					return false;
				}
			}
			// Slots are filled only after the whole span is checked, so a failed check leaves the
			// column unchanged.
			for(int i = start; i < end; i++) {
				columnEntries[i] = e;
			}
			entryCount += 1;
			return true;
		}
		
		public void unassignEntry(ScheduleEntry e) {
			cal.setTimeInMillis(e.time*1000);
			int start = 0;
			if(cal.getTimeInMillis() > currentDate.getTime()) {
				start = (int)(cal.getTimeInMillis()/1000/60 - currentDate.getTime()/1000/60);
			}
			int end = start + (int)e.duration;
			if(end >= columnEntries.length) {
				end = columnEntries.length - 1;
			}
	
			for(int i = start; i < end; i++) {
				columnEntries[i] = null;
			}
			entryCount -= 1;
		}
		
		public boolean checkSpaceForEntry(ScheduleEntry e) {
			cal.setTimeInMillis(e.time*1000);
			int start = 0;
			if(cal.getTimeInMillis() > currentDate.getTime()) {
				start = (int)(cal.getTimeInMillis()/1000/60 - currentDate.getTime()/1000/60);
			}
			int end = start + (int)e.duration;
			if(end >= columnEntries.length) {
				end = columnEntries.length - 1;
			}
			for(int i = start; i < end; i++) {
				if(columnEntries[i] != null) {
					return false;
				}
			}
			return true;
		}
		
		public boolean isEmpty() {
			if(entryCount < 1) {
				return true;
			}
			return false;
		}
	}
	
	class EntryComparator implements Comparator<ScheduleEntry> {
        public int compare(ScheduleEntry e1, ScheduleEntry e2) {
            // Reverse time order: later entries sort first.
            if(e1.time < e2.time){
                return 1;
            }
            else if(e2.time < e1.time){
                return -1;
            }
            else{
                return 0;
            }
        }        
    }
	
	class ColumnComparator implements Comparator<ScheduleColumn> {
		public int compare(ScheduleColumn c1, ScheduleColumn c2) {
			// Columns with more entries sort first, so fuller columns sit leftmost and entries in
			// sparser columns can widen rightward.
			if(c1.entryCount < c2.entryCount) {
				return 1;
			}
			else if(c2.entryCount < c1.entryCount) {
				return -1;
			}
			else{
				return 0;
			}
		}
	}
}
