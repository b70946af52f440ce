/*
 * Contract through which an activity configures its custom title bar; setup runs before the rest.
 */
package no.ixvomex.alarmapplication.actionbars;

public interface IActionBar {
	public int getLayoutId();
	public void hideActionButtons();
	public void setActiveAction(int resId);
	public void setHomeIcon(int iconResId);
	public void setTitle(CharSequence text);
	public void setup();
}
