/*
 * Static helpers that connect the Android side of the app to its native engine: text drawing on a
 * Canvas, shared preferences, file and folder handling, zip packing and unpacking, GIF frame
 * splitting and building, sharing, and background HTTP calls whose results go back to native code.
 * InitApp must run first, because it stores m_context and Globals.DisplayMetrics, which most other
 * methods read. Background threads never call native code directly; they pass results through
 * DownloadFileResultSafe or PostNotificationSafe, which queue the call on mGLView's GL thread when
 * a view is set. Lists handed to native code are flat strings joined with backtick, tilde or pipe
 * separators.
 */
package slide.photoMaker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SlideUtil 
{
	/**
	 * Scratch values used only inside the long DrawText overload; each call overwrites them before
	 * use.
	 */
	private static float m_offsetX;
	private static float m_offsetY;
	
	/**
	 * Set on each DrawText call from the horizontal gravity, then passed to StaticLayout.
	 */
	private static Layout.Alignment m_alignment;
	/**
	 * Chunk size for reads and writes in ZipSubFolder.
	 */
	private static final int BUFFER = 1024;
	
	private static Hashtable<String, String> m_assetList = new Hashtable<String, String>();
	
	/**
	 * GL view that background results are queued onto; while it is null, DownloadFileResultSafe
	 * calls native code on the calling thread and PostNotificationSafe does nothing.
	 */
	public static Cocos2dxGLSurfaceView mGLView;
	/**
	 * Context saved by InitApp and used by the preference getters, intents and sharing; it is cast
	 * to Activity for startActivityForResult and billing, so it must be an Activity.
	 */
	public static Context m_context;
	
  	public static int DPtoPX(int dp_)
  	{
  		// Multiplies dp by the display density and rounds, e.g. 16 dp at density 2.0 gives 32 px;
  		// Globals.DisplayMetrics must already be set by InitApp.
  		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp_, Globals.DisplayMetrics));
  	}	
	
	public static void DrawText(Canvas canvas_, Paint paint_, String text_, RectF rectDraw_, int alignH_, int alignV_)
	{
		DrawText(canvas_, paint_, text_, rectDraw_, alignH_, alignV_, 0, 0);	
	}	
	
	public static void DrawText(Canvas canvas_, Paint paint_, String text_, RectF rectDraw_, int alignH_, int alignV_, float offsetX_, float offsetY_)
	{
		// The float rectangle is cut down to whole pixels by the int casts, e.g. left 10.7 becomes
		// 10.
		DrawText(canvas_, paint_, text_, new Rect((int) rectDraw_.left, (int) rectDraw_.top, (int) rectDraw_.right, (int) rectDraw_.bottom), alignH_, alignV_, offsetX_, offsetY_);	
	}	
	
	public static void DrawText(Canvas canvas_, Paint paint_, String text_, Rect rectDraw_, int alignH_, int alignV_)
	{
		DrawText(canvas_, paint_, text_, rectDraw_, alignH_, alignV_, 0, 0);
	}
	
	public static void DrawText(Canvas canvas_, Paint paint_, String text_, Rect rectDraw_, int alignH_, int alignV_, float offsetX_, float offsetY_)
	{
		// A rectangle 4 px wide or less, or null text, draws nothing.
		if (rectDraw_.width() <= 4 || text_ == null) return;
		
		m_alignment = Layout.Alignment.ALIGN_NORMAL;
        if (alignH_ == Gravity.CENTER)
        {
        	m_alignment = Layout.Alignment.ALIGN_CENTER;
        }
        else if (alignH_ == Gravity.RIGHT)
        {
        	m_alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
         
        // The layout is exactly as wide as the rectangle and wraps the text within it, so
        // getWidth() equals rectDraw_.width(); spacing multiplier 1 and extra 0 keep normal line
        // height.
        StaticLayout layout = new StaticLayout(text_, new TextPaint(paint_), rectDraw_.width(), m_alignment, 1, 0, false);
        
        // Gravity values other than LEFT, CENTER and RIGHT add no rectangle position, so the text
        // lands at the raw offset.
        m_offsetX = offsetX_;
        if (alignH_ == Gravity.LEFT)
        {
        	m_offsetX += rectDraw_.left;
        }
        else if (alignH_ == Gravity.CENTER)
        {
        	// Because the layout width equals the rectangle width, this works out to about
        	// rectDraw_.left; centring within the lines comes from ALIGN_CENTER, not from this
        	// offset.
        	m_offsetX += (rectDraw_.centerX() - layout.getWidth() / 2);
        }
        else if (alignH_ == Gravity.RIGHT)
        {
        	m_offsetX += (rectDraw_.right - layout.getWidth());
        }
        
        m_offsetY = offsetY_;
        if (alignV_ == Gravity.TOP)
        {
            m_offsetY += rectDraw_.top;
        }
        else if (alignV_ == Gravity.CENTER)
        {
            // Centres the whole block of wrapped lines: rectangle top 100 and bottom 300 with
            // layout height 50 gives 200 - 25 = 175.
            m_offsetY += (rectDraw_.centerY() - layout.getHeight() / 2);  
        }
        else if (alignV_ == Gravity.BOTTOM)
        {
            // Text taller than the rectangle gives a result above the top; nothing is clipped.
            m_offsetY += (rectDraw_.bottom - layout.getHeight());  
        }
		
        // save and restore put back the canvas matrix, so the translate does not carry into later
        // drawing.
        canvas_.save();
        canvas_.translate(m_offsetX, m_offsetY);
        layout.draw(canvas_);
        canvas_.restore();
	}	
	
	public static float SafeDivide(float top_, float bottom_)
    {
        // A zero divisor returns the numerator unchanged, e.g. 6 / 0 gives 6, never Infinity or
        // NaN.
        if (bottom_ != 0) return top_ / bottom_; else return top_;
    }
	
	public static void Sleep(int count_)
	{
		try{
			// An interrupt ends the sleep early and is silently swallowed.
			Thread.sleep(count_);
		} catch(InterruptedException e) {
		}		
	}
	
	public static String GetI18NData()
	{
		String rv = "";
		// The month argument is zero-based; only the run of seven days from this start matters, so
		// every weekday name appears once.
		Calendar theDate = new GregorianCalendar(2014, 10, 9);
		DateFormat dateFormat = new SimpleDateFormat("EEE");
		int i;
		
		// Short weekday names, each followed by a backtick; the trailing backtick is removed
		// afterwards.
		for (i = 0; i <= 6; i++)
		{
			rv += dateFormat.format(theDate.getTime()) + "`";
			theDate.add(Calendar.DATE, 1);
		}
		rv = TextRemoveChars(rv, 1) + "~";
		
		dateFormat = new SimpleDateFormat("EEEE");
		// The calendar is already seven days on from the first loop, so the full names come in the
		// same weekday order as the short ones.
		for (i = 0; i <= 6; i++)
		{
			rv += dateFormat.format(theDate.getTime()) + "`";
			theDate.add(Calendar.DATE, 1);
		}
		rv = TextRemoveChars(rv, 1) + "~";
		
		dateFormat = new SimpleDateFormat("MMM");
		// Months are zero-based, so i from 0 to 11 covers all twelve; a new calendar is built for
		// each month.
		for (i = 0; i <= 11; i++)
		{
			rv += dateFormat.format(new GregorianCalendar(2014, i, 1).getTime()) + "`";
		}
		rv = TextRemoveChars(rv, 1) + "~";
		
		dateFormat = new SimpleDateFormat("MMMM");
		for (i = 0; i <= 11; i++)
		{
			rv += dateFormat.format(new GregorianCalendar(2014, i, 1).getTime()) + "`";
		}		
		// Result shape: short days, full days, short months and full months, each group joined by
		// backticks and the groups joined by tildes, in the default locale's language.
		rv = TextRemoveChars(rv, 1);		
		
		return rv;
	}
	
	/**
	 * Runs its body only once per process, guarded by Globals.IsInitializedApp, which is set only
	 * at the end, so an exception part way leaves it unset.
	 */
	public static void InitApp(Context context_)
    {        
		if (!Globals.IsInitializedApp)
        {           
			m_context = context_;
			
			Globals.DisplayMetrics = context_.getResources().getDisplayMetrics();
        	Globals.PkgName = context_.getApplicationContext().getPackageName();
        	// Full version is decided purely by comparing the package name.
        	Globals.IsFullVersion = Globals.PkgName.equals("slide.photoMaker.pro");
        	
        	Log.d("dd", "cp1 IsFullVersion = " + Globals.IsFullVersion);

            // EnsureDirectory uses mkdir, which makes one level only, so MainFolder has to be
            // created before its subfolders.
            EnsureDirectory(Globals.MainFolder);
            EnsureDirectory(Globals.MainFolder + "/previews");
            EnsureDirectory(Globals.MainFolder + "/previews_large");
            EnsureDirectory(Globals.MainFolder + "/effects");
            EnsureDirectory(Globals.MainFolder + "/frames");
            EnsureDirectory(Globals.MainFolder + "/textures");
            EnsureDirectory(Globals.MainFolder + "/stickers");
            EnsureDirectory(Globals.MainFolder + "/stencils");
            EnsureDirectory(Globals.MainFolder + "/users");
            EnsureDirectory(Globals.MainFolder + "/recents");
            EnsureDirectory(Globals.MainFolder + "/recents_mini");
			EnsureDirectory(Globals.MainFolder + "/gifs");
 			EnsureDirectory(Globals.MainFolder + "/contests");
            EnsureDirectory(Globals.MainFolder + "/data");
            EnsureDirectory(Globals.MainFolder + "/PhotoMaker");
            EnsureDirectory(Globals.TempFolder);
			EnsureDirectory(Globals.TempGifFolder);
			
            // The .nomedia markers come after the folders exist, since writing the marker needs
            // its folder.
            EnsureNoMedia(Globals.MainFolder + "/previews");
            EnsureNoMedia(Globals.MainFolder + "/previews_large");
            EnsureNoMedia(Globals.MainFolder + "/frames");
            EnsureNoMedia(Globals.MainFolder + "/textures");
            EnsureNoMedia(Globals.MainFolder + "/stickers");
            EnsureNoMedia(Globals.MainFolder + "/stencils");
          	EnsureNoMedia(Globals.MainFolder + "/users");
          	EnsureNoMedia(Globals.MainFolder + "/recents");
          	EnsureNoMedia(Globals.MainFolder + "/recents_mini");
          	EnsureNoMedia(Globals.MainFolder + "/gifs");
          	EnsureNoMedia(Globals.MainFolder + "/contests");
            EnsureNoMedia(Globals.TempFolder);
            
            // Must run before jniInit, which receives Globals.VersionName.
            GetVersionName(context_);

        	// The language tag is language and country joined by an underscore, e.g. en_US; the
        	// full-version flag goes over as the string Y or N.
        	jniInit(Build.VERSION.SDK_INT, Locale.getDefault().getLanguage() + "_"+ Locale.getDefault().getCountry(), Globals.VersionName, Globals.DisplayMetrics.density, SlideUtil.GetDeviceSizeInches(), Globals.IsFullVersion ? "Y" : "N", Globals.MainFolder, Globals.DownloadFolder, GetI18NData());
        	
        	// Billing setup happens only for the non-full package and needs m_context to be an
        	// Activity.
        	if (!Globals.IsFullVersion) InAppBillingManager.Init((Activity) m_context);

            Globals.IsInitializedApp = true;
        }
    }	
	
    public static void GetVersionName(Context context_)
    {
        try
        {
        	// On failure Globals.VersionName keeps whatever it held before.
        	Globals.VersionName = context_.getPackageManager().getPackageInfo(context_.getPackageName(), 0).versionName;            	
        }
        catch (Exception ex)
        {
        }	       
    }	
	
    public static void EnsureDirectory(String path_)
    {
        File dir = new File(path_);
        // Creates only the last path part; a missing parent makes mkdir fail quietly and leaves no
        // folder.
        if (!dir.isDirectory()) dir.mkdir();
    }       
	
    public static void EnsureNoMedia(String path_)
    {
        // A .nomedia file keeps the folder's images out of the media scanner; an existing one is
        // left alone.
        String fileSpec = path_ + "/.nomedia";
        File file = new File(fileSpec);
        
        if (!file.exists()) WriteFile(fileSpec, "");
    }    	
	
    public static float GetDeviceSizeInches()
    {
    	float x, y;
    	
    	// Pixels divided by pixels per inch give inches per side; the result is the screen
    	// diagonal.
    	x = Globals.DisplayMetrics.widthPixels / Globals.DisplayMetrics.xdpi;
    	y = Globals.DisplayMetrics.heightPixels/ Globals.DisplayMetrics.ydpi;
       
    	// Pythagoras on the two sides, e.g. 1080/400 = 2.7 and 1920/400 = 4.8 give sqrt(7.29 +
    	// 23.04) ≈ 5.51 inches.
    	return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }      
	
    public static void GoToGooglePlayLink(String packageName_)
    {
    	String packageToUse = packageName_;
    	
    	// An empty name opens this app's own store page.
    	if (packageName_.equals("")) packageToUse = Globals.PkgName;
    	
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse("market://details?id=" + packageToUse));
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    	m_context.startActivity(intent);    	
    } 
    
    public static void OpenURL(String url_)
    {
    	// One profile address is first offered to its own app through setPackage, and only if no
    	// activity can take that intent is it opened as a plain web link.
    	if (url_.contains("instagram.com/sampleprofile"))
    	{
    		Uri uri = Uri.parse("http://instagram.com/_u/sampleprofile");
    		Intent insta = new Intent(Intent.ACTION_VIEW, uri);
    		insta.setPackage("com.instagram.android");
    		
    		if (isIntentAvailable(m_context, insta)) 
    		{
    		    m_context.startActivity(insta);
    		} 
    		else 
    		{
    		    m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/sampleprofile")));

    		}
    	}
    	else
    	{
	    	// Any other address goes to whatever activity handles ACTION_VIEW for it.
	    	final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_));
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        m_context.startActivity(intent);    	
    	}
    }       
    
    private static boolean isIntentAvailable(Context ctx, Intent intent) 
    {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity matches with the default category, so startActivity will
        // not fail for lack of a handler.
        return list.size() > 0;
    }      
    
    public static void GoToWebView()
    {
    	 Intent intent = new Intent();   	 
         intent.setClass(m_context, WebViewActivity.class);
         m_context.startActivity(intent);  
    }     
    
    public static String GetPrefString(String name_, String default_)
    {
        // Every getter and setter uses the same preference file, so keys are shared across all
        // value types; reading a key stored under another type throws ClassCastException, which
        // the getters do not catch.
        SharedPreferences sharedPreferences = m_context.getSharedPreferences("PhotoMaker", Context.MODE_MULTI_PROCESS);        
        return sharedPreferences.getString(name_, default_);
    } 
    
    public static long GetPrefLong(String name_, long default_)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences("PhotoMaker", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getLong(name_, default_);
    }        
    
    public static float GetPrefFloat(String name_, float default_)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences("PhotoMaker", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getFloat(name_, default_);
    }    
    
    public static int GetPrefInt(String name_, int default_)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences("PhotoMaker", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(name_, default_);
    }    
    
    public static boolean GetPrefBool(String name_, boolean default_)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences("PhotoMaker", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(name_, default_);
    }        
    
    public static void SetPrefString(String name_, String value_)
    {
    	// Uses m_context, so it needs InitApp; the overload below takes its own context and can be
    	// called earlier.
    	SetPrefString(m_context, name_, value_);
    }
    
    public static void SetPrefString(Context context_, String name_, String value_)
    {
    	try
    	{
	        SharedPreferences sharedPreferences = context_.getSharedPreferences("PhotoMaker", Context.MODE_MULTI_PROCESS);
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        editor.putString(name_, value_);
	        // commit writes synchronously; any failure, including a null context, is swallowed, so
	        // the value may go unsaved without notice.
	        editor.commit();
    	}
    	catch(Exception ex)
    	{    		
    	}    	
    } 
    
    public static void SetPrefLong(String name_, long value_)
    {
    	try
    	{
	        SharedPreferences sharedPreferences = m_context.getSharedPreferences("PhotoMaker", Context.MODE_MULTI_PROCESS);
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        editor.putLong(name_, value_);
	        editor.commit();
    	}
    	catch(Exception ex)
    	{    		
    	}
    }    
    
    public static void SetPrefFloat(String name_, float value_)
    {
    	try
    	{
	        SharedPreferences sharedPreferences = m_context.getSharedPreferences("PhotoMaker", Context.MODE_MULTI_PROCESS);
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        editor.putFloat(name_, value_);
	        editor.commit();
    	}
    	catch(Exception ex)
    	{    		
    	}    	
    }     
    
    public static void SetPrefInt(String name_, int value_)
    {
    	try
    	{
	        SharedPreferences sharedPreferences = m_context.getSharedPreferences("PhotoMaker", Context.MODE_MULTI_PROCESS);
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        editor.putInt(name_, value_);
	        editor.commit();
    	}
    	catch(Exception ex)
    	{    		
    	}
    }  
    
    public static void SetPrefBool(String name_, boolean value_)
    {
    	try
    	{
	        SharedPreferences sharedPreferences = m_context.getSharedPreferences("PhotoMaker", Context.MODE_MULTI_PROCESS);
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        editor.putBoolean(name_, value_);
	        editor.commit();
    	}
    	catch(Exception ex)
    	{    		
    	}
    }       
	
    public static String TextRemoveChars(String text_, int noCharsEnd_)
    {
    	String rv;
    	
    	rv = text_;
    	// Removes the last noCharsEnd_ characters only when the string is longer than that: "a|"
    	// becomes "a", but "|" with a count of 1 stays "|" and "" stays "".
    	if (rv.length() > noCharsEnd_) rv = rv.substring(0, rv.length() - noCharsEnd_);
    	
    	return rv;
    }        
	
    public static void AnalyticsRecordView(String view_)
    {
    }     
  
    public static void AnalyticsRecordEvent(String event_)
    {
    }        
    
    public static void LogException(String tag_, String extraInfo_, Throwable e_)
    {
    	// A null throwable still logs the extra info with a generic line.
    	if (e_ != null)
    	{
    		Log.d(tag_, extraInfo_ + "\n" + Stack2String(e_));
    	}
    	else
    	{
    		Log.d(tag_, extraInfo_ + "\n" + "Exception occurred");
    	}
    }
	
    public static String Stack2String(Throwable e)
    {
        try
        {
            String rv = "";
            int lineNo = 0;
            
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            
            String lines = sw.toString();
            String[] arrLines = lines.split("\n");
            
            for (String line : arrLines)
            {
            	// Keeps the first line, which holds the exception type and message, plus only the
            	// frames that come from the slide package, each ending with a newline.
            	if (lineNo == 0 || line.contains("at slide."))
            	{
            		rv += line + "\n";
            	}
            	
            	lineNo++;
            }            
            
            return rv;
        }
        catch(Exception ex)
        {
            // Any failure while formatting returns a fixed marker string instead of throwing.
            return "bad stack2string";
        }
    }	    
    
    public static String GetPath(String path_)
	{
        // path_ is appended as it stands, so it should begin with a slash, e.g. "/x" gives the
        // storage root followed by "/x".
        return Environment.getExternalStorageDirectory() + path_;
	}    
	
    public static String GetPathFromUri(Context context_, Uri uri_)
    {
        String rv = null;
        
        try
        {
            String fileUri = uri_.toString();
            
            // file: URIs already hold the path; other URIs are looked up through the content
            // resolver's DATA column.
            if (fileUri.startsWith("file:"))
            {
                rv = uri_.getPath();
            }
            else
            {           
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = context_.getContentResolver().query(uri_, filePathColumn, null, null, null);
                
                if (cursor != null)
                {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                        
                    // Reads only when a row exists; a missing column gives index -1, the read then
                    // throws and the catch returns null.
                    if (cursor.getCount() >= 1 && cursor.getColumnCount() >= columnIndex + 1) rv = cursor.getString(columnIndex);
                    
                    cursor.close();
                }                
            }      
        }
        catch(Exception ex)
        {
            rv = null;
        }
        
        return rv;
    }    
	
    public static void GetPhoto(boolean fromLibrary_, String imageType_, String folder_)
    {
    	// Kept in Globals because the picked image comes back later to the activity's result
    	// handler, not to this call.
    	Globals.ImageType = imageType_;
    	Globals.GetPhotoFolder = folder_;
        
        if (fromLibrary_)
        {
	       	try
	    	{
		        Intent i = new Intent(android.content.Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    	((Activity) m_context).startActivityForResult(i, Globals.REQUEST_ALBUM);                	    		
	    	}
	    	catch (Exception ex)
	    	{
	    		Intent i = new Intent();
	    		i.setType("image/*");
	    		i.setAction(Intent.ACTION_GET_CONTENT);
	    		((Activity) m_context).startActivityForResult(i, Globals.REQUEST_ALBUM);
	    	}            	
        }
        else
        {
        	try { 
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes its full-size image to Globals.TempCameraRawPath rather
                // than returning it in the result.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Globals.TempCameraRawPath)));
                ((Activity) m_context).startActivityForResult(cameraIntent, Globals.REQUEST_CAMERA);
            } catch (Exception ex) { Log.d("dd", "cp1 ex " + Stack2String(ex)); }                
        }    	
    }     
    
    public static int getOrientation(Context context, Uri photoUri)
    {
        // 0 when no cursor comes back or the query throws, -1 when the URI matches other than
        // exactly one row, otherwise the stored rotation in degrees.
        int rv = 0;
        
    	try
    	{
	        Cursor cursor = context.getContentResolver().query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
	
	        if (cursor != null)
	        {
	            if (cursor.getCount() != 1) {
	            	rv = -1;
	            } else {
	            	cursor.moveToFirst();
	            	rv = cursor.getInt(0);
	            }
	            cursor.close();
	        }        
    	}
    	catch(Exception ex)
    	{}
        
        return rv;
    }       
    
	public static void TouchFile(String filePath_)
	{
		String tempPath;
        
		try
		{         
			File file = new File(filePath_);
	
			if (file.exists())
			{
				// Copies the file out and back over itself; the contents stay the same but the
				// file is rewritten, so its modification time is updated.
				tempPath = Globals.TempFolder + "/temp.xml";
				CopyFile(filePath_, tempPath);
				CopyFile(tempPath, filePath_);
			}
		}
		catch(Exception ex)
		{
        	Log.d("dd", "cp1 ex " + ex);
		}
	}  	
	
	public static void CopyFile(String src_, String dst_)
    {
        InputStream in = null;
        OutputStream out = null;
        
        try
        {
            in = new FileInputStream(new File(src_));        
            // Opening the destination creates or truncates it, so an existing file is overwritten.
            out = new FileOutputStream(new File(dst_));
    
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        catch(Exception ex)
        {
            // Errors are only logged; a failed copy can leave a partial or empty destination.
            Log.d("dd", "cp1 CopyFile error " + src_ + "," + dst_ + "," + ex);
        }
        finally
        {
            // Closes again on every path, which covers streams left open when an exception skipped
            // the closes above.
            CloseQuietly(in);
            CloseQuietly(out);
        }
    }

    private static void CloseQuietly(Closeable closeable_)
    {
        try
        {
            // A null stream is skipped and close errors are dropped.
            if (closeable_ != null) closeable_.close();
        }
        catch(IOException ex){}
    }       
	
    public static void CopyFolder(String src_, String dst_)
    {
        try
        {
            File dir = new File(src_);
            File[] fileList = dir.listFiles();
            
            if (fileList != null)
            {
	            for (File file : fileList)
	            {
	            	// Only files directly inside src_ are copied; subfolders are skipped, and dst_
	            	// must already exist.
	            	if (!file.isDirectory())
	            	{
		                CopyFile(file.getAbsolutePath(), dst_ + "/" + file.getName());
	            	}
	            }
            }
        }
        catch(Exception ex)
        {
            Log.d("dd", "cp1 CopyFolder error " + src_ + "," + dst_ + "," + ex);
        }
    }     
	
    public static boolean SavePicture(Bitmap bitmap, String filePath_, CompressFormat format_)
    {
    	// JPEG defaults to quality 85 and every other format to 100.
    	return SavePicture(bitmap, filePath_, format_, format_ == CompressFormat.JPEG ? 85 : 100);
    }    
    
    /** Returns false when the picture could not be written. */
    public static boolean SavePicture(Bitmap bitmap, String filePath_, CompressFormat format_, int quality_)
    {
        FileOutputStream out = null;
        boolean rv = false;
        
        try{
            out = new FileOutputStream(filePath_);
            
            int q = quality_;
            // Images under 250000 pixels are always saved at full quality: 400x400 = 160000 uses
            // 100, while 600x600 = 360000 keeps quality_.
            if (bitmap.getWidth() * bitmap.getHeight() < 500 * 500) q = 100;
            
            // The result is whatever compress reports; any exception, such as an unwritable path,
            // returns false.
            rv = bitmap.compress(format_, q, out);
            out.flush();
            out.close();
        } 
        catch (Exception e){
            rv = false;
        } 
        finally {
            CloseQuietly(out);
        }
        
        return rv;
    }       

	public static String ReadFile(String filePath_)
    {
        StringBuilder contents = new StringBuilder();
        
        try {
            BufferedReader input =  new BufferedReader(new FileReader(new File(filePath_)));
            try {
                String line = null; 
                while (( line = input.readLine()) != null){
                    contents.append(line);
                    // Every line, the last one too, gets the system line separator, so "a\nb"
                    // reads back as "a\nb\n"; on error the text read so far, or "", is returned.
                    contents.append(System.getProperty("line.separator"));
                }
            } finally {
                input.close();
            }
        }
        catch (Exception ex){}
      
        return contents.toString();
    }    
	
    public static void WriteFile(String filePath_, String text_)
    {
        try
        {
        	// FileWriter creates or truncates the file; writing "" leaves an empty file, which is
        	// how EnsureNoMedia makes its markers.
        	FileWriter fileWriter = new FileWriter(filePath_);
        	BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        	bufferedWriter.write(text_);
        	bufferedWriter.close();
        }
        catch(Exception ex)
        {
            Log.d("dd", "cp1 error " + ex);
        }
    }     
	
    public static void DeleteFile(String filePath_)
    {
        try
        {
            File fileToDelete = new File(filePath_);
            // delete returns false for a missing file rather than throwing, and the outcome is
            // only logged.
            boolean deleted = fileToDelete.delete();
            Log.d("dd", "cp1 deleted " + filePath_ + "," + deleted);
        }
        catch(Exception ex)
        {
            Log.d("dd", "cp1 error " + ex);
        }
    }  
  
    public static void DeleteFilesInFolder(String folder_)
    {
        if (new File(folder_).exists())
        {
	        File dir = new File(folder_);
	        File[] fileList = dir.listFiles();
	        
	        if (fileList != null)
	        {
		        for (File file : fileList)
		        {
		        	// Only plain files directly in the folder are removed; subfolders and their
		        	// contents stay.
		        	if (!file.isDirectory())
		        	{
		        		file.delete();
		        	}
		        }        
	        }
        }
    }
	
    public static boolean CheckFileExists(String filePath_)
    {
    	return new File(filePath_).exists();
    }        
	
    public static String GetFileLengthRaw(String filePath_)
    {
        String rv = "0";
        
        try{
        	File file = new File(filePath_);
        	if (file.exists())
        	{
        		// The byte count is returned as text; a missing file and an empty file both give
        		// "0".
        		rv = "" + file.length();            		
        	}
        }
        catch(Exception ex){}
        
        return rv;            
    }    

    public static void ZipFolder(String folder_, String zipPath_)
    {
        File sourceFile = new File(folder_);
        ZipOutputStream out = null;
        
        try
        {
            FileOutputStream dst = new FileOutputStream(zipPath_);
            out = new ZipOutputStream(new BufferedOutputStream(dst));                    
            // Passing folder_ as the root makes entry names relative to it; folder_ must not end
            // with a slash, or the prefix in ZipSubFolder will not match and full paths are
            // stored.
            ZipSubFolder(out, sourceFile, folder_);            
            out.close();            
        }
        catch(Exception ex)
        {
            Log.d("dd", "cp1 error " + ex);
        }
        finally
        {
            CloseQuietly(out);
        }
    }    


    private static void ZipSubFolder(ZipOutputStream out, File folder, String rootPath_) throws IOException 
    {
        // An unreadable folder makes listFiles return null and the loop throws, which ZipFolder
        // catches and logs.
        File[] files = folder.listFiles();
        String relativePath;
        
        for (File file : files) 
        {
            if (file.isDirectory()) 
            {
            	// Recurses into subfolders; folders get no entries of their own, so empty folders
            	// are left out of the archive.
            	ZipSubFolder(out, file, rootPath_);
            } 
            else 
            {            
                byte data[] = new byte[BUFFER];
                
                FileInputStream fi = new FileInputStream(file.getPath());
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);          
                // Strips the root and its slash, e.g. root "/a/b" and file "/a/b/c/d.png" give
                // entry "c/d.png".
                relativePath = file.getPath().replace(rootPath_ + "/", "");
                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                int count;
                
                try
                {
                    while((count = origin.read(data, 0, BUFFER)) != -1) {
                       out.write(data, 0, count);
                    }
                }
                finally
                {
                    // Only the file input is closed here; the zip stream stays open for the next
                    // entry.
                    origin.close();
                }
            }
        }
    }              
    
    public static void UnzipFile(String zipPath_, String folder_)
    {      
        ZipFile zfile = null;
        File finalFile;
        InputStream in;
		String prefixRemove;
        int posBad;
        // Marker name whose parent folder in the archive is treated as an extra leading folder to
        // remove.
        String[] testStrs = new String[] { "/effect.xml" };
        
        try
        {        
            zfile = new ZipFile(new File(zipPath_));
			prefixRemove = "";
			// an entry is written only inside folder_, so names such as "../x" are skipped
			String folderPath = new File(folder_).getCanonicalPath() + File.separator;

				// find a leading folder to strip from the entry names
				for (Enumeration<? extends ZipEntry> entries = zfile.entries(); entries.hasMoreElements();) {
					ZipEntry entry = entries.nextElement();
					
					// The first entry holding the marker sets the prefix, up to and including the
					// slash before it: "pack/effect.xml" gives "pack/"; a marker at the archive
					// root gives no prefix.
					if (prefixRemove.length() == 0) 
					{
						for (String testStr : testStrs)
						{
							posBad = entry.getName().indexOf(testStr);
							
							if (posBad != -1) 
							{
								prefixRemove = entry.getName().substring(0, posBad + 1);
								Log.d("dd", "cp1 bad prefix = " + prefixRemove);
							}	
						}
					}
				}
			
            for (Enumeration<? extends ZipEntry> entries = zfile.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                // replace removes the prefix wherever it occurs, not only at the start: with
                // prefix "pack/", "pack/img/a.png" becomes "img/a.png".
                finalFile = new File(folder_, entry.getName().replace(prefixRemove, ""));
                // Adding a separator to both sides makes a sibling folder whose name only begins
                // with folder_ fail the check.
                if (!(finalFile.getCanonicalPath() + File.separator).startsWith(folderPath)) continue;
                if (entry.isDirectory())
                {                    
                    finalFile.mkdirs(); 
                }
                else
                {
                    // Parent folders are created first, since entries may list files before their
                    // folders or not list folders at all.
                    finalFile.getParentFile().mkdirs();
                    
                    in = zfile.getInputStream(entry);
                    
                    try
                    {
                        // Existing files are overwritten; the entry stream is closed by the
                        // finally and the file stream inside copy.
                        copy(in, finalFile);
                    }
                    finally
                    {
                        in.close();
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Log.d("dd", "cp1 error " + ex);
        }
        finally
        {
            CloseQuietly(zfile);
        }
    }    

    public static void copy(InputStream in, OutputStream out) throws IOException 
    {
        byte[] buffer = new byte[1024];

        while (true) 
        {
            // Loops until read reports -1; neither stream is closed here, so the caller keeps
            // ownership of both.
            int readCount = in.read(buffer);
            if (readCount < 0) 
            {
                break;
            }
            out.write(buffer, 0, readCount);
        }      
    }

    public static void copy(InputStream in, File file) throws IOException 
    {
        // Creates or truncates the file and always closes it, but leaves the input stream open.
        OutputStream out = new FileOutputStream(file);
        
        try
        {
            copy(in, out);
        } 
        finally
        {
            out.close();
        }       
    }    
	
    public static String GetNewEffectId()
    {
        int i = 1;
        
        while (new File(Globals.MainFolder + "/effects/u" + i).exists()) i++;
        
        return "u" + i;
    }     
	
    public static String GetImagePathExt(String folder_, String extension_)
    {
        int i = 1;
        
        while (new File(folder_ + "/img" + i + extension_).exists()) i++;
        
        return folder_ + "/img" + i + extension_;
    }     
	
    public static String DecodeAnimatedGif(String path_)
	{
    	String rv = "";
        Bitmap decodedBitmap = null;
        Bitmap scaledBitmap;
        String jpgPath;
        int totalDelay = 0, delayCount = 0;
		// Longest side allowed for a saved frame.
		int sizeMax = 512;
        int maxDim;
		float scaleRatio;
        GifDecoder decoder;
        int numFrames;
        int i;
        FileOutputStream out;
        InputStream in;
        
        try {
            decoder = new GifDecoder();
            
            in = new FileInputStream(new File(path_));
            try {
                // Running out of memory while reading is caught, and decoding goes on with however
                // many frames were read.
                decoder.read(in);
            } catch (java.lang.OutOfMemoryError ex) { 
            	Log.d("dd", "cp1 error"); 
            }
            
            numFrames = decoder.getFrameCount();
            Log.d("dd", "cp1 b " + numFrames + "," + decoder.getLoopCount());
            
            for (i = 0; i < numFrames; i++)
            {
       
                try {
                    decodedBitmap = decoder.getFrame(i);          
					
                    maxDim = Math.max(decodedBitmap.getWidth(), decodedBitmap.getHeight());
					// Scales the longest side down to 512: a 1024x768 frame gives ratio 0.5 and is
					// saved as 512x384; smaller frames keep their size.
					scaleRatio = (float) sizeMax / maxDim;
                    
					if (maxDim > sizeMax)
                    {
                        Log.d("dd", "cp1 RESIZE " + scaleRatio);
                        scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, (int) (decodedBitmap.getWidth() * scaleRatio), (int) (decodedBitmap.getHeight() * scaleRatio), true);
                    }
                    else
                    {
                        scaledBitmap = decodedBitmap;
                    }        
                    
                    // Each frame takes the next free imgN.jpg in Globals.GetPhotoFolder, which
                    // GetPhotoFolder in GetPhoto must have set.
                    jpgPath = GetImagePathExt(Globals.GetPhotoFolder, ".jpg"); 
	                out = new FileOutputStream(jpgPath);
					scaledBitmap.compress(CompressFormat.JPEG, 70, out);
	                out.flush();
	                out.close();
                    
                    if (i < 5) Log.d("dd", "cp1 c" + decodedBitmap.getWidth() + "," + decodedBitmap.getHeight() + "," + decoder.getDelay(i) + "," + jpgPath);
                } catch (Exception ex) {
                    // A frame that fails here is skipped entirely and adds nothing to the name
                    // list or the delay average.
                    continue;
                }
                
                try {
                    scaledBitmap.recycle();
                } catch (Exception ex) {}
            
				if (decodedBitmap != null)
				{
	                try {                    
	                    decodedBitmap.recycle();
	                } catch (Exception ex) {}                    
				}
               
               try {
            	   // Only the file name, without its folder, goes into the list, each followed by
            	   // a backtick.
            	   rv += jpgPath.substring(jpgPath.lastIndexOf("/") + 1) + "`";
                   totalDelay += decoder.getDelay(i);
                   delayCount++;
               } catch (Exception ex) {}
            }
            
            try {
               in.close();                       
            } catch (Exception ex) {}            
        } catch (Exception ex) {}
        
        Log.d("dd", "cp1 d");
		
        // Drops the trailing backtick when any frame was saved.
        if (rv.length() >= 1) rv = rv.substring(0, rv.length() - 1);
        
		int avgDelay = 100;
		// Average delay over saved frames: delays 100, 50 and 60 give 210 / 3 = 70; when the total
		// is 0 the default of 100 stays.
		if (totalDelay > 0) avgDelay = (int) ((float) totalDelay / delayCount);
		// Result shape is delay, pipe, then backtick-joined names, e.g. "70|img1.jpg`img2.jpg";
		// with no frames it is "100|".
		rv = avgDelay + "|" + rv;
        
        Log.d("dd", "cp1 e " + totalDelay + "," + rv);
        
        return rv;
	}    
    
    public static void CreateAnimatedGif(String delays_, String filePath_)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();        
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            
            // Comma-separated delays, one per frame; the token count sets how many frames are
            // read.
            String[] tokens = delays_.split(",");
            int noFrames = tokens.length;            
            int i;
            
            encoder.start(bos);
           
            encoder.setRepeat(0);   // loop count (0 = loop forever)

            for (i = 1; i <= noFrames; i++)
            {
                // Frame files are numbered from 1, so "100,200" loads frame1.png with delay 100
                // and frame2.png with delay 200; a missing frame gives a null bitmap and the call
                // on it throws, so no file is written.
                Bitmap bitmap = BitmapFactory.decodeFile(Globals.TempGifFolder + "/frame" + i + ".png", null);
                encoder.setDelay(Integer.parseInt(tokens[i - 1]));
                encoder.addFrame(bitmap);
                bitmap.recycle();
            }
 
            // The whole GIF is built in memory first and only then written to filePath_ in a
            // single write.
            encoder.finish();
            
            try{
                FileOutputStream outStream = new FileOutputStream( filePath_ );
                outStream.write(bos.toByteArray());
                outStream.close();
            }
            catch(Exception e){
               e.printStackTrace();
            }                                    
        }
        catch(Exception ex){}
    }
    
    public static String GetExtension(String filePath_)
    {
        // Any ".gif" anywhere in the lowercased path counts, e.g. "a.gif.jpg" gives gif;
        // everything else is treated as jpg.
        if (filePath_.toLowerCase().contains(".gif")) return "gif"; else return "jpg";        
    }    
	
    public static String GetMimeType(String filePath_)
    {
        if (filePath_.toLowerCase().contains(".gif")) return "image/gif"; else return "image/jpeg";
    }        
    
    public static void SharePhoto(String filePath_, String subject_, String text_)
    {     
    	Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
    	
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject_);             
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text_);       
        
	    // An empty path shares only the subject and text, yet the type is still set from
	    // GetMimeType, which gives image/jpeg.
	    if (filePath_.length() >= 1)
	    {
	    	Uri fileUri = getImageContentUri(m_context, filePath_);
	    	// A media store content URI is preferred; a plain file URI is used only when none can
	    	// be found or created.
	    	if (fileUri == null) fileUri = Uri.fromFile(new File(filePath_));
	    	Log.d("dd", "cp1 got " + fileUri);
	        sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);   
	    }
        
        // Needed because m_context may not be an Activity task when starting the chooser.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setType(GetMimeType(filePath_));
        m_context.startActivity(Intent.createChooser(sendIntent,"Share ..."));
    }  
    
    public static Uri getImageContentUri(Context context, String filePath_) {
    	Uri rv = null;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
                new String[] { filePath_ }, null);
        // A path already in the media store gives its existing row's URI.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            rv = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else if (new File(filePath_).exists()) {
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.MIME_TYPE, GetMimeType(filePath_));
            values.put(MediaStore.Images.Media.DATA, filePath_);
            rv = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) cursor.close();
        
        return rv;
    }    
	
	public static String SecondsSinceEpoch()
	{
		// Integer division drops the milliseconds, e.g. 1500 ms gives 1.
		return System.currentTimeMillis() / 1000L + "";
	}	
	
    public static Date StripTime(Date date_) 
    {
    	// Midnight is computed in the default time zone.
    	Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date_);
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 00);
        return cal.getTime();
    }    
  
    public static String ColorToHex(int color_)
    {
        // The alpha byte is masked off and six lowercase hex digits are always produced:
        // 0xFF336699 gives 336699 and 0x0000FF gives 0000ff.
        return String.format("%06X", (0xFFFFFF & color_)).toLowerCase();
    } 
    
    public static String EscapeSimple(String text_)
    {
        // Removes the backtick and tilde used as list separators in strings for native code; null
        // gives "".
        return text_ != null ? text_.replace("`", "").replace("~", "") : "";
    }	
    
    public static boolean CheckAppInstalled(String packageName_)
    {
    	return CheckAppInstalled(m_context, packageName_);
    }
    
    public static boolean CheckAppInstalled(Context context_, String packageName_)
    {
        boolean rv;
        PackageManager pm = context_.getPackageManager();
        
        try
        {
            // An unknown package throws NameNotFoundException, which is reported as false.
            rv = pm.getPackageInfo(packageName_, 0) != null;
        }
        catch(PackageManager.NameNotFoundException ex)
        {
            rv = false;
        }
        
        return rv;
    }    
    
    public static void ExecuteUrl(String cmd_, String url_)
    {
        // Runs on a new thread; the result reaches native code only through PostNotificationSafe.
        new Thread(new ExecuteUrlRunnable(cmd_, url_)).start();
    }    
    
    static class ExecuteUrlRunnable implements Runnable
    {
        private String m_url;
        private String m_cmd;
        
        public ExecuteUrlRunnable(String cmd_, String url_)
        {
            m_cmd = cmd_;
            m_url = url_;
        }
        
        @Override
        public void run()
        {
            try
            {
            	// A backtick is not valid in a URL, so it is percent-encoded before parsing.
            	URL url = new URL(m_url.replace("`", "%60"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET"); 
                InputStream in = conn.getInputStream();
                BufferedReader reader=new BufferedReader(new InputStreamReader(in));           
                StringBuilder stringBuilder = new StringBuilder();
                String line = null; 

                while (( line = reader.readLine()) != null){
                    // Response lines are joined with no separator, so newlines in the body are
                    // lost.
                    stringBuilder.append(line);
                }

                reader.close();
                in.close(); 
                // Success is posted as S^cmd^body and failure below as F^cmd^ with an empty body,
                // so native code can tell which request answered.
                PostNotificationSafe("on_execute_url", "S^" + m_cmd + "^" + stringBuilder.toString(), false);
            }
            catch(Exception ex)
            {
                Log.d("dd", "cp1 error " + ex);
                PostNotificationSafe("on_execute_url", "F^" + m_cmd + "^", false);
            }
        }        
    }    
    
    public static void DownloadFile(String url_, String savePath_)
    {
        new Thread(new DownloadFileRunnable(url_, savePath_)).start();
    }    
    
    static class DownloadFileRunnable implements Runnable
    {
        private String m_url;
        private String m_savePath;
        
        public DownloadFileRunnable(String url_, String savePath_)
        {
            m_url = url_;
            m_savePath = savePath_;
        }
        
        @Override
        public void run()
        {
            FileOutputStream out = null;
            
            try
            {
            	URL url = new URL(m_url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                
                InputStream in = conn.getInputStream();
                out = new FileOutputStream(m_savePath);
                byte[] b = new byte[1024];
                int count;
                                       
                // read returns -1 at the end of the stream, which ends the loop.
                while((count = in.read(b)) > 0)
                {
                   out.write(b, 0, count);
                }
                in.close();
                out.close();
                
                // Success carries an empty text; failure below carries the exception text.
                SlideUtil.DownloadFileResultSafe(m_url, m_savePath, true, "");
            }
            catch(Exception ex)
            {
                Log.d("dd", "cp1 error " + ex);
                // a partly written file is removed
                if (out != null)
                {
                    CloseQuietly(out);
                    new File(m_savePath).delete();
                }
                SlideUtil.DownloadFileResultSafe(m_url, m_savePath, false, "" + ex);
            }
        }        
    }    
    
    public static void DownloadFileResultSafe(final String url_, final String savePath_, final boolean isSuccess_, final String text_)
    {
    	if (mGLView != null)
    	{    		
    		// queueEvent runs the callback on the view's GL thread, so the native code runs there
    		// and not on the download thread.
    		mGLView.queueEvent(new Runnable() {
	    		public void run() {
	    			DownloadFileResult(url_, savePath_, isSuccess_, text_);
	    		}
	    	});
    	}
    	else
    	{
    		// With no GL view the callback runs right away on the calling thread.
    		DownloadFileResult(url_, savePath_, isSuccess_, text_);
    	}    	
    }        
    
    public static void PostNotificationSafe(final String name_, final String result_, final boolean forceMainThread_)
    {
    	// Unlike DownloadFileResultSafe, nothing is delivered while mGLView is null.
    	if (mGLView != null)
    	{    		
    		mGLView.queueEvent(new Runnable() {
	    		public void run() {
	    			PostNotification(name_, result_, forceMainThread_);
	    		}
	    	});
    	}    	
    }    
    
    public static String ListFolder(String path_)
    {
        String rv = "";
        
        try
        {
            File dir = new File(path_);
            File[] fileList = dir.listFiles();
            
            if (fileList != null)
            {
                // newest first
                Arrays.sort(fileList, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                      // Compares f2 before f1 to put newer modification times first.
                      return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                      }
                    });            
                
	            for (File file : fileList)
	            {
                    // The .nomedia marker is hidden in any letter case.
                    if (!file.getName().toLowerCase().equals(".nomedia"))
                    {
                    	rv = rv + file.getName() + "|";
                    }
	            }
            }
        }
        catch(Exception ex)
        {
        }
        
        // Names are joined with pipes and the trailing pipe removed; a missing or empty folder
        // gives "".
        return TextRemoveChars(rv, 1);
    }    
    
    public static native void DownloadFileResult(String url, String savePath, boolean isSuccess, String text);
    public static native void PostNotification(String name, String result, boolean forceMainThread);
    public static native void jniInit(int androidAPILevel, String language, String versionName, float deviceDensity, float deviceSizeInches, String isFullVersion, String mainFolder, String downloadFolder, String i18NData);


    public static String GetFileList(String folder_, final String extensions_)
    {
        File folder = new File(folder_);        
        File[] files = folder.listFiles();
        ArrayList<String> folders = new ArrayList<String>();
        String results = "";

        // Adds a "..." parent entry for any path of two or more characters, so "/" gets none.
        if (folder_.length() >= 2) folders.add("...");
        
        if (files != null)
        {
	        for (File file : files) 
	        {
	        	// Folders are always listed; files only when their name ends with one of the
	        	// extensions.
	        	if (file.isDirectory() || (!file.isDirectory() && TestExtensions(file.getName(), extensions_)))
	        	{
	        		folders.add(file.getName());
	        	}
	        }
        }
        
        // The "..." entry is sorted among the names, case-insensitively, like any other string.
        Collections.sort(folders,String.CASE_INSENSITIVE_ORDER);
        
        for (String strFolder : folders)
        {
        	results = results + strFolder + "`";
        }
        
        // Drops the trailing backtick, so the result is backtick-joined names or "".
        if (results.length() >= 1) results = results.substring(0, results.length() - 1);
        
        return results;
    }
    
    public static boolean TestExtensions(String fileName_, String extensionsRaw_)
    {
        // Extensions are backtick-separated and matched against the lowercased name, so they must
        // be lowercase, e.g. ".jpg`.png"; an empty string splits into one empty extension, which
        // every name ends with.
        for (String extension : extensionsRaw_.split("`"))
        {
            if (fileName_.toLowerCase().endsWith(extension)) return true;
        }
        
        return false;    
    }
    
    public static void SavePhotoNewSize(String pathSrc_, String pathDest_, int size_)
    {
    	try
    	{ 
            Bitmap bitmap;
            Bitmap scaledBitmap;            
            Canvas canvas;
            FileOutputStream out;
            Rect rectSrc;
            
            bitmap = BitmapFactory.decodeFile(pathSrc_);
            Log.d("dd", "cp1 SavePhotoNewSize " + size_);
            // The output is always size_ by size_, so a non-square source is stretched and its
            // aspect ratio changes.
            scaledBitmap = Bitmap.createBitmap(size_, size_, Bitmap.Config.ARGB_8888);   
              
            canvas = new Canvas(scaledBitmap);
            // Turns on bitmap filtering so the scaled image is smoothed rather than drawn with
            // nearest pixels.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
            
            rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());            
            
            canvas.drawBitmap(bitmap, rectSrc, new Rect(0, 0, size_, size_), null);              
            out = new FileOutputStream(pathDest_);
            
            // ".jpg" anywhere in the lowercased destination path chooses JPEG at 85; anything else
            // is saved as PNG.
            if (pathDest_.toLowerCase().contains(".jpg"))
            {
            	scaledBitmap.compress(CompressFormat.JPEG, 85, out);
            }
            else
            {
            	scaledBitmap.compress(CompressFormat.PNG, 100, out);
            }
            
            out.flush();
            out.close();
            // Any failure, such as an unreadable source where decodeFile returns null, ends the
            // method quietly without writing a finished file.
            bitmap.recycle();
            scaledBitmap.recycle();
            
            Log.d("dd", "cp1 improved " + pathSrc_);                        
        }
    	catch (Exception ex)
    	{}
    }    
}
