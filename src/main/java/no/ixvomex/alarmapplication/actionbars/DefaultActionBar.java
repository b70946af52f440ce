/*
 * Drives the default custom title bar: three navigation buttons, a title in a bundled light font
 * and a home icon, all looked up in the activity's window. setup must run after the title layout
 * is installed and before the other methods, since it fills the view fields they use; only
 * setTitle tolerates an unset field. A navigation click opens the matching screen and closes the
 * current one, while the home icon acts as the back key.
 */
package no.ixvomex.alarmapplication.actionbars;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.MyAlarm;
import no.ixvomex.alarmapplication.activity.MyWorkoutAlarm;
import no.ixvomex.alarmapplication.activity.StatusListAlarmInfo;

public class DefaultActionBar implements IActionBar, View.OnClickListener {
	private Activity context;
	private ImageButton action_alarm, action_training, action_status;
	private TextView titleText;
	private ImageView homeIcon;

	public DefaultActionBar(Activity context) {
		this.context = context;
	}

	/**
	 * Disables the button for the screen being shown so it cannot reopen itself; e.g.
	 * R.id.action_training disables only the training button, and any unknown id enables all
	 * three.
	 */
	public void setActiveAction(int resId) {
		if (resId == R.id.action_findposition) {
			action_alarm.setEnabled(false);
			action_training.setEnabled(true);
			action_status.setEnabled(true);
		} else if (resId == R.id.action_training) {
			action_alarm.setEnabled(true);
			action_training.setEnabled(false);
			action_status.setEnabled(true);
		} else if (resId == R.id.action_status) {
			action_alarm.setEnabled(true);
			action_training.setEnabled(true);
			action_status.setEnabled(false);
		} else {
			action_alarm.setEnabled(true);
			action_training.setEnabled(true);
			action_status.setEnabled(true);
		}
	}

	/**
	 * INVISIBLE rather than GONE, so the buttons keep their space and the title does not shift.
	 */
	public void hideActionButtons() {
		action_alarm.setVisibility(View.INVISIBLE);
		action_training.setVisibility(View.INVISIBLE);
		action_status.setVisibility(View.INVISIBLE);
	}

	public void setHomeIcon(int iconResId) {
		homeIcon.setImageDrawable(context.getResources().getDrawable(iconResId));
	}

	public int getLayoutId() {
		return R.layout.actionbar_top;
	}

	public void setup() {
		action_alarm = (ImageButton) context.findViewById(R.id.action_findposition);
		action_alarm.setOnClickListener(this);

		action_training = (ImageButton) context.findViewById(R.id.action_training);
		action_training.setOnClickListener(this);

		action_status = (ImageButton) context.findViewById(R.id.action_status);
		action_status.setOnClickListener(this);

		titleText = (TextView) context.findViewById(R.id.actionbar_top_title);
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		titleText.setTypeface(tf);

		homeIcon = (ImageView) context.findViewById(R.id.actionbar_top_home_icon);
		homeIcon.setOnClickListener(this);
	}

	public void setTitle(CharSequence text) {
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.actionbar_top_home_icon) {
			context.onBackPressed();
		} else {
			Intent intent = null;

			// NEW_TASK with CLEAR_TOP brings an existing instance of the target forward and drops
			// screens above it instead of stacking another copy.
			if (id == R.id.action_findposition) {
				intent = new Intent(context, MyAlarm.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			} else if (id == R.id.action_training) {
				intent = new Intent(context, MyWorkoutAlarm.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			} else if (id == R.id.action_status) {
				intent = new Intent(context, StatusListAlarmInfo.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			if (intent != null) {
				context.startActivity(intent);
				// Zero resources turn off the switch animation.
				context.overridePendingTransition(0, 0);
			}
			
			// Runs for every non-home click, so the current screen closes even when no intent
			// matched.
			context.finish();
		}
	}

}
