/*
 * Starts the app from its launcher under Robolectric and reports what the user would see first. It
 * waits for the welcome screen's loading dialog to close, then lays out and draws the window at a
 * fixed phone size into a PNG. After that it walks the view tree and prints the visible texts.
 * Last, it opens the country chooser and prints each entry it offers.
 */
package no.ixvomex.safetyalarm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host, with the replacement backend serving the address the
 * app is pointed at: opens the launcher, does the system's part for what it starts, draws the screen
 * left showing to target/start.png, prints the texts it shows and the country list it offers.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Activity shown = AppRunner.start();
        // The welcome screen's loading dialog shows until the server's country list is in.
        AppRunner.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The decor view is measured and laid out at exactly 480×800 before it is drawn, because a
        // window that has not been laid out here would draw at zero size.
        View decor = shown.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        // ARGB_8888 keeps full colour and transparency for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen: " + shown.getClass().getSimpleName() + " (picture: " + png.getPath() + ")");
        printTexts(decor);

        // The country button opens an alert dialog, and its list view holds the countries loaded
        // from the server.
        shown.findViewById(R.id.button_choose_country).performClick();
        ListView countries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        System.out.println("Country list (user/GetSupportedCountries at " + AppConfig.URL_SERVER_ADDRESS + "):");
        for (int i = 0; i < countries.getCount(); i++) {
            System.out.println("  " + countries.getItemAtPosition(i));
        }
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE (GONE or INVISIBLE) is
     * skipped together with everything below it.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so an empty username field still shows what
            // it asks for. Buttons and edit texts are TextViews and are printed too.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
