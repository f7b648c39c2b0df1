/*
 * The resolve methods read one attribute from a context's theme, getThemedContext lays a style
 * over it, and the colour helpers combine these for toolbar controls. Many methods are aliases
 * that return exactly what resolveResourceId or getThemedContext returns. getForegroundColor and
 * getMutedColor work on plain colour ints, with no theme lookup.
 */
package com.mivorio.dev841869.app995612;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles looked up in a screen's theme, for the player controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute (e.g. R.attr.colorPrimary) holds, 0 if none. */
    public static int resolveColor(Context context, int attr) {
        // A one-element attribute array, so index 0 is the requested attribute; recycle returns
        // the TypedArray to the platform's pool, so it must not be read afterwards.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);

        values.recycle();
        return color;
    }

    /** The style that a theme attribute (e.g. R.attr.toolbar_theme) names, 0 if unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int styleId = values.getResourceId(0, 0);

        values.recycle();
        return styleId;
    }

    /**
     * This and the next three return exactly what resolveResourceId returns.
     */
    public static int resolveToolbarTheme(Context context, int attr) { return resolveResourceId(context, attr); }

    public static int getThemeAttribute(Context context, int attr) { return resolveResourceId(context, attr); }

    public static int resolveThemeRef(Context context, int attr) { return resolveResourceId(context, attr); }

    public static int getThemeResId(Context context, int attr) { return resolveResourceId(context, attr); }

    /** The context with the style laid over its theme (a theme overlay such as the toolbar's). */
    public static Context getThemedContext(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /**
     * This and the four that follow return exactly what getThemedContext returns.
     */
    public static Context themeFor(Context context, int styleId) { return getThemedContext(context, styleId); }

    public static Context getThemeSwatch(Context context, int styleId) { return getThemedContext(context, styleId); }

    public static Context createThemedContext(Context context, int styleId) { return getThemedContext(context, styleId); }

    public static Context wrapTheme(Context context, int styleId) { return getThemedContext(context, styleId); }

    public static Context getThemeStyle(Context context, int styleId) { return getThemedContext(context, styleId); }

    /** The foreground (primary text) colour of a themed context, e.g. white on a dark toolbar. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour, faded by the theme's alpha for disabled things: for controls that are off. */
    public static int getDimmedColor(Context themed, int color) {
        TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Uses 0.5 when the theme sets no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);

        values.recycle();
        // Scales the colour's own alpha: an opaque colour (255) with alpha 0.5 becomes
        // round(127.5) = 128.
        return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alpha));
    }

    /** The background colour of a toolbar with the style laid over the context's theme. */
    public static int getBackgroundColor(Context context, int styleId) {
        // The toolbar's style is applied first, so colorPrimary is read from the overlay when it
        // sets one and from the base theme otherwise.
        return resolveColor(getThemedContext(context, styleId), R.attr.colorPrimary);
    }

    /**
     * White or black, whichever stands out more on the background: black from a relative
     * luminance of 0.179 up, where both give the same contrast ratio.
     */
    public static int getForegroundColor(int background) {
        // Example: pure red has a luminance of about 0.2126, at or above 0.179, so black is
        // chosen.
        return ColorUtils.calculateLuminance(background) < 0.179 ? Color.WHITE : Color.BLACK;
    }

    /** The colour halfway towards the background: for controls that are off. */
    public static int getMutedColor(int background, int color) {
        // A 0.5 ratio takes the mean of each channel: white over black gives a grey of about 127
        // per channel.
        return ColorUtils.blendARGB(color, background, 0.5f);
    }
}
