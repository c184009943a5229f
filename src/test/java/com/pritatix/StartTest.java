/*
 * Drives the launcher screen under Robolectric with native graphics, after Host.start has run
 * before each test. Signed out, MainActivity must start LandingActivity and finish. Signed in with
 * one album, MainActivity's list must show the album's name. Both tests end in show, which gathers
 * the visible texts through the recursive collect, prints them and draws the decor view into a
 * PNG.
 */
package com.pritatix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (job 1), and the start command: opens the launcher screen with the host's part, prints
 * the texts it shows and saves a picture of it in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void signedOutTheLauncherLeadsToTheLandingScreen() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        // This is the intent MainActivity started during setup; LandingActivity is then built from
        // that same intent, so it gets whatever extras MainActivity put in.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing is true only after MainActivity called finish, so the launcher screen does
        // not stay behind the landing screen.
        assertTrue(main.isFinishing());
        Activity landing = Robolectric.buildActivity(LandingActivity.class, next).setup().get();
        // A non-empty list means the landing screen showed at least one visible, non-empty text.
        assertTrue(show(landing, "start-signed-out").size() > 0);
    }

    @Test
    public void signedInTheLauncherListsTheAlbums() throws Exception {
        Api ann = Api.register("Ann");
        // The album is created before the app signs in, so the list has this one entry to show.
        ann.service.createGroup("Summer", "[]", "[]", "[]", "[]", "start-" + ann.id, "trip");
        ann.signInApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        Host.runRequested();
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        // getCount counts the adapter's items and getChildCount the rows laid out; both must be
        // positive before the screenshot can show the album.
        Host.waitFor(() -> list.getCount() > 0 && list.getChildCount() > 0);
        assertTrue(show(main, "start-signed-in").contains("Summer"));
    }

    private static Intent launcher() {
        // The same intent a home-screen launcher sends when the app icon is tapped.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Prints the texts on screen and saves the screen as target/NAME.png; returns the texts. */
    static List<String> show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println(activity.getClass().getSimpleName() + " shows: " + texts);
        // A view not yet laid out can measure 0 by 0, and createBitmap rejects a zero size, so
        // each side is at least 1 pixel (a 0x0 root gives a 1x1 bitmap).
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        // Creates target/ when missing; the path is relative to the working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels are collected; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth first, in child order, so the texts come out in the order of the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
