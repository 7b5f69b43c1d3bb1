/*
 * Holds one box design's fixed data: a numeric id, a display name and drawable resource ids for
 * two icon frames and three schema images. getIcon builds a new looping two-frame animation from
 * the icon ids on each call, while the other getters hand back the stored values.
 */
package ego.emy.boxmaker;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;

import androidx.annotation.NonNull;

public class Box {
    private final int id;
    private final String name;
    private final int icon1;
    private final int icon2;
    private final int shareSVG;
    private final int sizeSVG;
    private final int camSVG;
    private final int frameDuration = 1000;

    Box(int id, String name, int icon1, int icon2, int sizeSVG, int camSVG, int shareSVG) {
        this.id = id;
        this.name = name;
        this.icon1 = icon1;
        this.icon2 = icon2;
        this.shareSVG = shareSVG;
        this.sizeSVG = sizeSVG;
        this.camSVG = camSVG;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Frames alternate every frameDuration milliseconds, 1000, and setOneShot(false) makes the
     * cycle repeat; an AnimationDrawable does not run until its start() is called.
     */
    public AnimationDrawable getIcon(@NonNull Resources res) {
        AnimationDrawable icon = new AnimationDrawable();
        icon.setOneShot(false);
        icon.addFrame(res.getDrawable(icon1), frameDuration);
        icon.addFrame(res.getDrawable(icon2), frameDuration);
        return icon;
    }

    public int getSizeSVG() {
        return sizeSVG;
    }

    public int getCamSVG() {
        return camSVG;
    }

    public int getShareSVG() {
        return shareSVG;
    }

}
