/*
 * Renders a GIF into a fixed list of AnimationDrawable frames when it is built. Movie decodes the
 * file, each 100 ms position is drawn into its own bitmap, and all frames are added before
 * playback starts, so no decoding happens while the GIF plays.
 */
package com.pritatix.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;

/**
 * The frames of a GIF file, sampled every FRAME_DURATION ms, played as an AnimationDrawable that
 * starts as soon as it is shown.
 */
public class GifAnimationDrawable extends AnimationDrawable {
    private static final int FRAME_DURATION = 100;

    public GifAnimationDrawable(File file, boolean oneShot) throws IOException {
        Movie movie = Movie.decodeFile(file.getPath());
        // A failed decode or an empty size is reported as IOException, so callers handle it like
        // an unreadable file.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            throw new IOException("Cannot decode " + file);
        }
        // A GIF that reports zero duration still yields one frame, taken at time 0.
        int duration = Math.max(movie.duration(), 1);
        for (int time = 0; time < duration; time += FRAME_DURATION) {
            // Each frame needs its own bitmap because its drawable keeps it, at width × height × 4
            // bytes per frame.
            Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            movie.setTime(time);
            movie.draw(new Canvas(frame), 0, 0);
            // The last frame lasts only for the time left: a duration of 250 gives frames at 0,
            // 100 and 200 lasting 100, 100 and 50 ms.
            addFrame(new BitmapDrawable(Resources.getSystem(), frame), Math.min(FRAME_DURATION, duration - time));
        }
        setOneShot(oneShot);
        start();
    }
}
