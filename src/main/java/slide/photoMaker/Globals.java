/*
 * Holds process-wide static settings and storage paths shared across the app. SlideUtil.GetPath
 * computes the folder paths when the class first loads, and the temp and GIF folders sit under
 * MainFolder.
 */
package slide.photoMaker;

import android.os.Environment;
import android.util.DisplayMetrics;

public class Globals
{
    public static final int REQUEST_ALBUM = 1, REQUEST_CAMERA = 2;
    
    public static boolean IsInitializedApp = false;
    public static boolean IsFullVersion = false;
    public static DisplayMetrics DisplayMetrics;
    public static String VersionName = "(unknown)";
    public static String ImageType, MainFolder = SlideUtil.GetPath("/PhotoMaker"), TempFolder     = SlideUtil.GetPath("/PhotoMaker/.temp");
    public static String TempGifFolder      = SlideUtil.GetPath("/PhotoMaker/.temp/.temp_gif");
    public static String TempCameraRawPath  = SlideUtil.GetPath("/PhotoMaker/.temp/img_camera_raw.jpg");
    /**
     * Concatenating with "" turns the Downloads directory File into its path string.
     */
    public static String GetPhotoFolder, PkgName, DownloadFolder = "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    public static boolean IsGooglePlay = true;
}
