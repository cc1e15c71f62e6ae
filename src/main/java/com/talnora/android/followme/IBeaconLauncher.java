/*
 * Routes an incoming intent from a beacon event and shows no layout of its own. With "url" and
 * "id" extras, it forwards an ibeaconalert link to ScreenRendererActivity and finishes. With a
 * "surveys" extra, it opens the hunt surveys if the named region is still in range; otherwise it
 * shows a dialog that finishes the activity when dismissed. Intents matching neither case are not
 * acted on.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class IBeaconLauncher extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = this.getIntent().getExtras();

        if ((b != null) && b.containsKey("url") && b.containsKey("id")) {
            Intent i = new Intent(this, ScreenRendererActivity.class);
            // SINGLE_TOP delivers the intent to an existing ScreenRendererActivity already at the
            // top of the stack instead of creating a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Id "7" and url "u" give
            // "<scheme>://ibeaconalert?ibeaconalertid=7&ibeaconalerturl=u", with both values
            // appended as given.
            i.putExtra("beaconurl", SyncEngine.urlscheme(this) + "://ibeaconalert?ibeaconalertid=" + b.getString("id") + "&ibeaconalerturl=" + b.getString("url"));
            startActivity(i);
            finish();
        } else if((b != null) && b.containsKey("surveys")){
            if(FMApplication.isInRegion(b.getString("region"))){
                SurveyFragment.openHuntSurveys(this, b.getStringArrayList("surveys"),
                        b.getStringArrayList("hunts"), b.getLong("goal"), b.getString("goalCode"));
                finish();
            }else{
                AlertDialog.Builder b2 = new AlertDialog.Builder(this);
                b2.setTitle(b.getString("goalName"));
                b2.setMessage(SyncEngine.localizeString(this, "treasureHuntBeaconNoLongerVisible", "Please go back to " + b.getString("goalName") + " to complete the goal."));
                // The dialog cannot be cancelled, so only the OK button closes it and finishes the
                // activity.
                b2.setCancelable(false);
                b2.setPositiveButton(SyncEngine.localizeString(this, "OK") , new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                b2.show();
            }
        }
    }
}
