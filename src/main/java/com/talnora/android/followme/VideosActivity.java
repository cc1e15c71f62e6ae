/*
 * Opens the videos screen as panes. On a fresh start, an AsyncTask builds the fragment list. Its
 * onPostExecute then adds the first fragment as the first pane, and adds a second as the detail
 * pane if one exists and the activity is a FragmentLauncher.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivarix.paneslayout.FragmentLauncher;

import java.util.ArrayList;

public class VideosActivity extends FMPanesActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // Skipped when state is restored, so panes are added only on a fresh start.
        if (savedInstanceState == null) {
        	new VideosTask().execute();
        }
    }
	
	private class VideosTask extends AsyncTask<Void, Void, Void> {
    	ArrayList<Fragment> fragmentsList;
    	
		@Override
		protected Void doInBackground(Void... params) {
            fragmentsList = new ArrayList<Fragment>();
            
			VideosListFragment listFrag = new VideosListFragment();
			fragmentsList.add(listFrag);
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			Fragment originFragment = fragmentsList.get(0);
    		VideosActivity.this.addFirstPanesFragment(originFragment);
    		Activity act = VideosActivity.this;
    		
    		// The list built here holds only the list fragment, so this detail branch does not
    		// run.
    		if (fragmentsList.size() > 1) {
    			Fragment detailsFragment = fragmentsList.get(1);
    			
    			if (detailsFragment != null && act != null && act instanceof FragmentLauncher) {
    				((FragmentLauncher)act).addFragment(originFragment, detailsFragment);
    			}
    		}
		}
	}
}
