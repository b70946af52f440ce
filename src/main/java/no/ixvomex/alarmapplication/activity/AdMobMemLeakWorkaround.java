/*
 * Keeps one Activity instance in a static field so ad views can be built on it instead of on the
 * screen that shows them.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class AdMobMemLeakWorkaround extends Activity {
    private static AdMobMemLeakWorkaround INSTANCE;    

    public static AdMobMemLeakWorkaround getInstance() {
        return INSTANCE;
    }

    /**
     * Launches the activity only while no instance exists; the field is set later, when the system
     * constructs it.
     */
    public static void initialize(Activity context) {        
        if (INSTANCE==null)
        {
            Intent i=new Intent();
            i.setComponent(new ComponentName(context.getApplicationContext(), AdMobMemLeakWorkaround.class));
            context.startActivity(i);
        }
    }

    /**
     * A second construction throws IllegalStateException, so the first instance stays the one
     * returned.
     */
    public AdMobMemLeakWorkaround() {
        if (INSTANCE==null)
            INSTANCE=this;
        else
            throw new IllegalStateException();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes at once; the object stays referenced by INSTANCE.
        finish();
    }
}
