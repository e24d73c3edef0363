// Replacement for the showcase library's centre position: the middle of the activity's window.
package ru.dimorinny.showcasecard.position;

import android.graphics.PointF;
import android.view.View;

public class Center {

    public PointF getPosition(View window) {
        return new PointF(window.getWidth() / 2f, window.getHeight() / 2f);
    }
}
