/*
 * Gates entry to PhotoActivity on the external-storage write permission. onCreate checks the
 * permission once. If it is missing, a dialog explains why and offers to request it, and tapping
 * the main layout repeats the check after a Cancel. The grant arrives in
 * onRequestPermissionsResult, which launches PhotoActivity and closes this screen.
 */
package slide.photoMaker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

public class CheckPermissionsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_permissions);
        
        if (CheckStoragePermissionGranted())
            StartPhotoActivity();
        else
            findViewById(R.id.m_rlMain).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CheckStoragePermissionGranted();
                }
            });
    }
    
    /**
     * Returns true when the permission is held or the device is below API 23, where it is granted
     * at install. Otherwise it returns false at once and shows the dialog. The request itself
     * happens only when OK is pressed, and its answer comes back asynchronously.
     */
    public boolean CheckStoragePermissionGranted()
    {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                Log.d("dd", "cp1 Permission is granted");
            }
            else
            {
                Log.d("dd", "cp1 Permission is revoked");
                result = false;
                // The rationale text uses | to separate paragraphs, and each one is turned into a
                // blank line here.
                new AlertDialog.Builder(this).setMessage(getString(R.string.permission_rationale).replace("|", "\n\n"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(CheckPermissionsActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
            }
        }
        else
            Log.d("dd", "cp1 pre 23 Permission is granted");
        return result;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode_, String permissions_[], int[] grantResults_)
    {
        super.onRequestPermissionsResult(requestCode_, permissions_, grantResults_);
        // Any request code is accepted, and only the first result is checked because a single
        // permission is requested. A denial leaves the user on this screen to tap and retry.
        if (grantResults_.length >= 1 && grantResults_[0] == PackageManager.PERMISSION_GRANTED)
        {
            Log.d("dd", "cp1 permission: " + permissions_[0] + " was " + grantResults_[0]);
            StartPhotoActivity();
        }
    }
    
    private void StartPhotoActivity()
    {
        Intent intent = new Intent();
        intent.setClass(this, PhotoActivity.class);
        startActivity(intent);
        // Finishing drops this screen from the back stack, so Back does not return to the
        // permission prompt.
        finish();
    }
}
