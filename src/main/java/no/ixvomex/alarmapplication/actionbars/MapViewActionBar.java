/*
 * Drives the map screen's title bar, which has one find-position button besides the title and home
 * icon. It keeps a VitusFinderActivity rather than a plain Activity so the button can call its
 * updateUserLocation. As with the default bar, setup must run before the button methods.
 */
package no.ixvomex.alarmapplication.actionbars;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.VitusFinderActivity;

public class MapViewActionBar implements IActionBar, View.OnClickListener {

	private VitusFinderActivity context;
	private ImageButton action_findposition;
	private TextView titleText;
	private ImageView homeIcon;

	public MapViewActionBar(VitusFinderActivity context) {
		this.context = context;
	}

	/**
	 * Only ever disables the button; no id re-enables it once disabled.
	 */
	public void setActiveAction(int resId) {
		if (resId == R.id.action_findposition) {
			action_findposition.setEnabled(false);
		} 
	}

	public void hideActionButtons() {
		action_findposition.setVisibility(View.INVISIBLE);
	}

	public void setHomeIcon(int iconResId) {
		homeIcon.setImageDrawable(context.getResources().getDrawable(iconResId));
	}


	public int getLayoutId() {
		return R.layout.actionbar_top_map;
	}

	public void setup() {
		action_findposition = (ImageButton) context.findViewById(R.id.action_findposition);
		action_findposition.setOnClickListener(this);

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

		// The home icon behaves like the back key; a find-position click refreshes the location
		// and keeps this screen open.
		if (id == R.id.actionbar_top_home_icon) {
			context.onBackPressed();
		} else if (id == R.id.action_findposition) {
			context.updateUserLocation(true);
		}
	}

}
