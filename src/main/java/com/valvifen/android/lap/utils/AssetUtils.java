/*
 * Loads images and fonts from a folder of the active bundle and reads font, color and size values
 * from settings. Asset paths are built as installation path, then location folder, then file name.
 * The bundle is looked up once in the constructor, so an instance keeps that bundle for its
 * lifetime. The two-name overloads try the primary input first and use the secondary only when the
 * first yields null or 0. The toolbar methods combine these loaders into state lists: a checked
 * variant, a normal image and a half-transparent copy for the disabled state.
 */
package com.valvifen.android.lap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {

    private static final String LOG_TAG = "AssetUtils";
    /**
     * Used to get resources when wrapping scaled or alpha-copied bitmaps.
     */
    private Context mContext;
    private SettingUtils mSettingUtils;
    /**
     * Captured at construction, so assets resolve against the bundle that was active then, not any
     * bundle activated later.
     */
    private LapBundle mActiveLapBundle;

    public AssetUtils(Context context) {
        this.mContext = context;
        this.mSettingUtils = new SettingUtils(context);
        this.mActiveLapBundle = BundleProvider.getActiveLapBundle(context);
    }

    /**
     * Resolves installationPath/locationFolder/fileName and decodes it; for example "icon.png" in
     * "gui" reads gui/icon.png under the bundle folder. Returns null when either argument is null,
     * when the file does not exist, or when decoding fails.
     */
    public Drawable getAssetDrawable(String fileName, String locationFolder) {
        Drawable drawable = null;

        if (fileName != null && locationFolder != null) {
            File lapBundleFolder = new File(mActiveLapBundle.getInstallationPath());
            File guiFileLocation = new File(lapBundleFolder, locationFolder);
            File bitmapLocation = new File(guiFileLocation, fileName);

            // Returning early here skips opening a stream for a file that is not there.
            if (!bitmapLocation.exists()) return null;

            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(bitmapLocation);
                drawable = Drawable.createFromStream(inputStream, null);
            } catch (IOException ex) {
                Log.d(LOG_TAG, Log.getStackTraceString(ex));
            } finally {
                // The stream is closed in finally whether or not decoding succeeded; a close
                // failure is only logged and does not affect the returned drawable.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        Log.d(LOG_TAG, Log.getStackTraceString(ex));
                    }
                }
            }
        }
        return drawable;
    }

    /**
     * Falls back to secondaryFileName in the same folder only when the primary file is missing or
     * does not decode.
     */
    public Drawable getAssetDrawable(String primaryFileName, String
            secondaryFileName, String gui) {
        Drawable drawable = getAssetDrawable(primaryFileName, gui);
        if (drawable == null) {
            drawable = getAssetDrawable(secondaryFileName, gui);
        }
        return drawable;
    }

    /**
     * Decodes the file and then rescales it to exactly width by height with filtering, ignoring
     * the aspect ratio; for example, 64x32 scaled to 48x48 is stretched vertically.
     */
    public Drawable getAssetDrawableWithSize(String fileName, String locationFolder,
                                             int width, int height) {
        Drawable drawable = getAssetDrawable(fileName, locationFolder);

        if (drawable == null) return null;

        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return new BitmapDrawable(mContext.getResources(), scaledBitmap);
    }


    /**
     * Returns null when the font file is absent, so callers can fall back to another setting.
     */
    public Typeface getTypefaceWithFileName(String fileName, String locationFolder) {
        File lapBundleFolder = new File(mActiveLapBundle.getInstallationPath());
        File guiFileLocation = new File(lapBundleFolder, locationFolder);
        File fontLocation = new File(guiFileLocation, fileName);

        if (fontLocation.exists()) {
            return Typeface.createFromFile(fontLocation);
        } else {
            return null;
        }
    }

    /**
     * Font settings are stored as "name;size". For example, "Roboto;14" loads "Roboto.ttf" from
     * locationFolder. A value without a ';' yields null even though only the name part is used.
     */
    public Typeface getTypefaceFromSetting(String settingName, String locationFolder) {
        String setting = mSettingUtils.getSetting(settingName);
        if (setting != null) {
            String[] splitValues = setting.split(";");
            if (splitValues.length >= 2) {
                String fileName = splitValues[0] + ".ttf";
                return getTypefaceWithFileName(fileName, locationFolder);
            }
        }
        return null;
    }

    /**
     * Tries the primary setting and, if it is unset, malformed or names a missing font file, the
     * secondary one.
     */
    public Typeface getTypefaceFromSetting(String primarySettingName, String
            secondarySettingName, String gui) {
        Typeface typeface = getTypefaceFromSetting(primarySettingName, gui);
        if (typeface == null) {
            typeface = getTypefaceFromSetting(secondarySettingName, gui);
        }
        return typeface;
    }

    /**
     * Reads the size part of a "name;size" setting, so "Roboto;14" gives 14.0. A missing setting,
     * a value with no ';' or an unparsable size all give 0.
     */
    public float getTextSizeFromSetting(String settingName) {
        float textSize = 0;

        String setting = mSettingUtils.getSetting(settingName);

        if (setting != null) {
            try {
                String[] splitValues = setting.split(";");
                if (splitValues.length >= 2) {
                    textSize = Float.parseFloat(splitValues[1]);
                }
            } catch (NumberFormatException ex) {
                Log.d(LOG_TAG, "Unable to parse font size from: " + setting);
            }
        }

        return textSize;
    }

    /**
     * 0 is the not-found value here, so a primary setting that explicitly holds size 0 also falls
     * through to the secondary.
     */
    public float getTextSizeFromSetting(String primarySettingName, String
            secondarySettingName) {
        float textSize = getTextSizeFromSetting(primarySettingName);
        if (textSize == 0) {
            textSize = getTextSizeFromSetting(secondarySettingName);
        }
        return textSize;
    }

    /**
     * Settings hold the hex digits without '#', so "FF0000" becomes "#FF0000" and parses to opaque
     * red. Missing or unparsable values give 0.
     */
    public int getColorFromSetting(String settingName) {
        int color = 0;

        String setting = mSettingUtils.getSetting(settingName);

        if (setting != null) {
            try {
                color = Color.parseColor("#" + setting);
            } catch (IllegalArgumentException ex) {
                Log.d(LOG_TAG, "Unable to parse color");
            }
        }

        return color;
    }

    /**
     * A color that parses to 0 (fully transparent black, "00000000") is treated the same as a
     * missing one, and the secondary setting is tried.
     */
    public int getColorFromSetting(String primarySettingName, String
            secondarySettingName) {
        int color = getColorFromSetting(primarySettingName);
        if (color == 0) {
            color = getColorFromSetting(secondarySettingName);
        }
        return color;
    }

    /**
     * Parses a decimal and rounds to the nearest int: "12.4" gives 12 and "12.5" gives 13. Missing
     * or unparsable values give 0.
     */
    public int getSizeFromSetting(String settingName) {
        int size = 0;

        String setting = mSettingUtils.getSetting(settingName);

        if (setting != null) {
            try {
                size = Math.round(Float.parseFloat(setting));
            } catch (NumberFormatException ex) {
                Log.d(LOG_TAG, "Unable to parse size setting: " + settingName);
            }
        }
        return size;
    }

    /**
     * Adds the color only for the pressed and focused states and adds no default entry, so other
     * states draw nothing. A color of 0 leaves the list empty.
     */
    public StateListDrawable getColorStateListFromSetting(String settingName) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        int color = getColorFromSetting(settingName);

        if (color != 0) {
            Drawable drawable = new ColorDrawable(color);
            stateListDrawable.addState(new int[] {android.R.attr.state_pressed},
                    drawable);
            stateListDrawable.addState(new int[] {android.R.attr.state_focused},
                    drawable);
        }

        return stateListDrawable;
    }

    public StateListDrawable getToolbarButtonDrawableWithSize(String drawable,
                                                              String checkedDrawable,
                                                              int width, int height) {
        StateListDrawable drawableButton = new StateListDrawable();
        Drawable buttonDrawable;
        Drawable checkedButtonDrawable;
        // Both dimensions must be positive to scale; if either is 0 or negative, the images are
        // used at their decoded size.
        if (width > 0 && height > 0) {
            buttonDrawable = getAssetDrawableWithSize(drawable, "gui",
                    width, height);
            checkedButtonDrawable = getAssetDrawableWithSize(checkedDrawable,
                    "gui", width, height);
        } else {
            buttonDrawable = getAssetDrawable(drawable, "gui");
            checkedButtonDrawable = getAssetDrawable(checkedDrawable, "gui");
        }

        Drawable buttonDrawableAlpha = null;
        if (buttonDrawable != null) {
            // The disabled look is a copy of the normal image drawn at alpha 127 of 255, about
            // half opacity, into a new ARGB_8888 bitmap of the same size.
            Bitmap bitmap = ((BitmapDrawable) buttonDrawable).getBitmap();
            Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas alphaCanvas = new Canvas(mutableBitmap);
            Paint alphaPaint = new Paint();
            alphaPaint.setAlpha(127);
            alphaCanvas.drawBitmap(bitmap, 0, 0, alphaPaint);
            buttonDrawableAlpha = new BitmapDrawable(mContext.getResources(),
                    mutableBitmap);
        }

        // StateListDrawable uses the first entry whose states match, so checked and selected come
        // before enabled. Without a normal image, the list stays empty even if a checked image was
        // found.
        if (buttonDrawable != null) {
            if (checkedButtonDrawable != null) {
                drawableButton.addState(new int[] {android.R.attr.state_checked},
                        checkedButtonDrawable);
                drawableButton.addState(new int[] {android.R.attr.state_selected},
                        checkedButtonDrawable);
            }
            drawableButton.addState(new int[] {android.R.attr.state_enabled},
                    buttonDrawable);
            // The negative attribute matches views that are not enabled, which then show the
            // half-transparent copy.
            drawableButton.addState(new int[] {-android.R.attr.state_enabled},
                    buttonDrawableAlpha);
            // The empty state array matches any state and acts as the fallback entry.
            drawableButton.addState(new int[]{}, buttonDrawable);
        }
        return drawableButton;
    }

    /**
     * Passing 0 for both sizes selects the unscaled branch.
     */
    public StateListDrawable getToolbarButtonDrawable(String drawable, String
            checkedDrawable) {
        return getToolbarButtonDrawableWithSize(drawable, checkedDrawable, 0, 0);
    }

}
