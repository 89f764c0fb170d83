/*
 * Uploads local files to the S3 bucket photomaker through one shared static client and reports
 * each outcome as an AWS_Upload notification. AWS_Init must run before AWS_Upload, because the
 * client is created only there.
 */
package slide.photoMaker;

import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;

public class AWSManager
{
    private static AmazonS3Client m_s3Client;
    
    public static void AWS_Init(String accessKey_, String secretKey_)
    {
        AWSCredentials awsCredentials = new BasicAWSCredentials(accessKey_, secretKey_);
        m_s3Client = new AmazonS3Client(awsCredentials);
        // The setting photomaker.s3.endpoint points the client at another S3 server; unset, the
        // SDK's default endpoint stays.
        String endpoint = System.getProperty("photomaker.s3.endpoint");
        if (endpoint != null) m_s3Client.setEndpoint(endpoint);
    }
    
    public static void AWS_Upload(String data_)
    {
        try
        {
            // data_ is localPath`objectKey; for example, /sdcard/a.jpg`shots/a.jpg uploads that
            // file under key shots/a.jpg. A missing backtick or an uninitialized client throws
            // here and is reported as a failure.
            String[] parts = data_.split("`");
            File file = new File(parts[0]);

            Log.d("dd", "cp1 upload " + parts[0] + "," + parts[1]);
            m_s3Client.putObject(new PutObjectRequest("photomaker", parts[1], file));
            // The notification echoes the full data_, prefixed S^ on success or F^ on failure, so
            // the receiver can match it to its request.
            SlideUtil.PostNotificationSafe("AWS_Upload", "S^" + data_, false);
        }
        catch (Exception ex)
        {
            Log.d("dd", "cp1 ex AWS_Upload " + SlideUtil.Stack2String(ex));
            SlideUtil.PostNotificationSafe("AWS_Upload", "F^" + data_, false);
        }
    }
}
