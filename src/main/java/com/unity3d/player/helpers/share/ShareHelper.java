/*
 * Opens social profile pages, shares images through ACTION_SEND, sends app invitations and saves
 * images into the shared Pictures collection, all on behalf of one host Activity. Each public
 * action builds an Intent and starts it on the stored Activity, and most failures are swallowed.
 * Image shares first write a JPEG into the app's files directory under "PixelQuiz" and hand it out
 * as a FileProvider content Uri. One lazily created ProgressDialog is shown by the share and save
 * calls and is hidden on failure, at the end of saving, or when the host calls onResume. The host
 * must also forward onActivityResult so invite results reach the listener.
 */
package com.unity3d.player.helpers.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.unity3d.player.R;
import com.unity3d.player.helpers.utils.UtilsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShareHelper {
    /**
     * Request code passed to startActivityForResult; onActivityResult acts only on results
     * carrying this value.
     */
    private final int REQUEST_GOOGLE_INVITE = 1000;
    private final String GOOGLE_INVITE_CUSTOM_IMAGE_LINK = "https://images.example/feature-image.png";

    /**
     * Facebook, Instagram and Telegram targets come as an app deep link plus a web form; the deep
     * link is chosen only when isPackageInstalled reports a matching app, so the web form is the
     * fallback.
     */
    private final String FACEBOOK_appurlCompany = "fb://page/100000000000001";
    private final String FACEBOOK_weburlCompany = "https://www.facebook.com/ExampleStudio";
    private final String FACEBOOK_appurlPage = "fb://page/100000000000002";
    private final String FACEBOOK_weburlPage = "https://www.facebook.com/Quizzes-by-ExampleStudio-100000000000002/";
    private final String YOUTUBE_url ="https://www.youtube.com/channel/UC000000000000000000000A";
    private final String TWITTER_url ="https://twitter.com/ExampleStudio";
    private final String VK_url ="http://vkontakte.ru/examplestudio";
    private final String LINE_url ="http://line.me/ti/p/%40examplestudio";
    private final String Instagram_weburlPage = "https://www.instagram.com/examplestudio/";
    private final String Instagram_appurlCompany = "instagram://user?username=examplestudio";

    private final String Viber_url = "http://hyperurl.co/examplestudioviber";

    private final String Telegram_web_url = "https://telegram.me/ExampleStudio";
    private final String Telegram_url = "tg://resolve?domain=ExampleStudio";


    /**
     * Shared by ShowProgressDialog and DismissProgresDialog; created on first show and reused
     * afterwards.
     */
    ProgressDialog progresDialog;
    /**
     * May stay null, in which case finished invites are not reported.
     */
    ShareHelperInterface shareHelperInterface = null;
    private Activity activityInstance = null;

    public void setShareHelperInterface(ShareHelperInterface shareHelperInterface) {
        this.shareHelperInterface = shareHelperInterface;
    }

    /**
     * Opens the link with ACTION_VIEW; any exception, such as no app able to handle it, is
     * ignored, so the call then does nothing visible.
     */
    public void CallSubscribeViber() {
        try {
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(Viber_url));
            activityInstance.startActivity(i);
        }
        catch (Exception ex){

        }
    }

    public void CallFolowOnInstagram()
    {
        try {
            String urlToOpen = Instagram_weburlPage;
            if (UtilsHelper.isPackageInstalled("com.instagram.android", activityInstance.getApplicationContext()))
            {
                urlToOpen = Instagram_appurlCompany;
            }
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(urlToOpen));
            activityInstance.startActivity(i);
        }
        catch (Exception ex){

        }
    }

    public void CallFolowOnTelegram()
    {
        try {
            String urlToOpen = Telegram_web_url;
            // Any one of these four packages being installed switches to the tg: link; otherwise
            // the web link is used.
            if ((UtilsHelper.isPackageInstalled("org.telegram.messenger", activityInstance.getApplicationContext()))
                    ||(UtilsHelper.isPackageInstalled("org.thunderdog.challegram", activityInstance.getApplicationContext()))
                    ||(UtilsHelper.isPackageInstalled("org.telegram.multi", activityInstance.getApplicationContext()))
                    ||(UtilsHelper.isPackageInstalled("ru.telegramrus.call", activityInstance.getApplicationContext()))
                    )
            {
                urlToOpen = Telegram_url;
            }
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(urlToOpen));
            activityInstance.startActivity(i);
        }
        catch (Exception ex){

        }
    }

    public void CallFollowVK() {
        try {
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(VK_url));
            activityInstance.startActivity(i);
        }
        catch (Exception ex){

        }
    }

    public void CallFollowLine() {
        try {
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(LINE_url));
            activityInstance.startActivity(i);
        }
        catch (Exception ex){

        }
    }

    public void CallFollowOnTwitter() {
        try {
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(TWITTER_url));
            activityInstance.startActivity(i);
        }
        catch (Exception ex){

        }
    }

    public void CallSubscribeYoutube() {
        try {
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(YOUTUBE_url));
            activityInstance.startActivity(i);
        }
        catch (Exception ex){

        }

    }

    public void CallFBLikeCompany()
    {
        try{

            String urlToOpen = FACEBOOK_weburlCompany;

            if (UtilsHelper.isPackageInstalled("com.facebook.katana", activityInstance.getApplicationContext()))
            {
                urlToOpen = FACEBOOK_appurlCompany;
            }
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(urlToOpen));
            activityInstance.startActivity(i);
        }
        catch (Exception ex){
            // A failure here also hides the shared progress dialog if one exists.
            DismissProgresDialog();
        }
    }

    public void CallFBLikePage()
    {
        try{

            String urlToOpen = FACEBOOK_weburlPage;
            if (UtilsHelper.isPackageInstalled("com.facebook.katana", activityInstance.getApplicationContext()))
            {
                urlToOpen = FACEBOOK_appurlPage;
            }
            Intent i=new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(urlToOpen));
            activityInstance.startActivity(i);
        }
        catch (Exception ex){

        }
    }

    /**
     * Decodes the bundled drawable, writes it to PixelQuiz/Quiz.jpg at quality 100, overwriting
     * the previous copy each time, and sends it with the score as text. On success the progress
     * dialog stays up until onResume or a later dismiss.
     */
    public void ShareDeafultImage(OfferType offerType, String score)
    {
        // A null offerType throws here, before the try block, so the exception reaches the caller.
        Log.i("test_za_share", "offer type:" + offerType.toString() + "text " + score);
        ShowProgressDialog();
        try
        {
            Bitmap bitmap = BitmapFactory.decodeResource(activityInstance.getResources(), R.drawable.default_share_image);
            File mydir = activityInstance.getApplicationContext().getFilesDir();
            File dest = new File(mydir.getAbsolutePath() + "/PixelQuiz");
            // The result of mkdirs is ignored; if the folder cannot be made, opening the stream
            // below throws and the catch hides the dialog.
            dest.mkdirs();

            File localFile = new File(dest,"Quiz.jpg");
            FileOutputStream outputStream = new FileOutputStream(localFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();


            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpg");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, activityInstance.getResources().getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, score);
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority, which ends in the catch.
            shareIntent.putExtra(Intent.EXTRA_STREAM, getUriForShare(localFile.getAbsolutePath()));


            // Only the three DEFAULT_IMAGE_*_SHARE values restrict the target app; for example
            // DEFAULT_IMAGE_DEFAULT_SHARE leaves the package unset, so any app that accepts
            // image/jpg can receive the share.
            if (offerType == OfferType.DEFAULT_IMAGE_FACEBOOK_SHARE) {
                shareIntent.setPackage("com.facebook.katana");
            }
            else if (offerType == OfferType.DEFAULT_IMAGE_TWITTER_SHARE)
            {
                shareIntent.setPackage("com.twitter.android");
            }
            else if (offerType == OfferType.DEFAULT_IMAGE_INSTAGRAM_SHARE)
            {
                shareIntent.setPackage("com.instagram.android");
            }


            activityInstance.startActivity(shareIntent);
        }
        catch (Exception ex){
            DismissProgresDialog();
        }
    }

    public void CallGoogleInvite() {
        try {
        Intent intent = new AppInviteInvitation.IntentBuilder(activityInstance.getString(R.string.invitation_title))
                .setMessage(activityInstance.getString(R.string.app_name) + Html.fromHtml("\u2665"))
                .setCustomImage(Uri.parse(GOOGLE_INVITE_CUSTOM_IMAGE_LINK))
                .setCallToActionText(activityInstance.getString(R.string.invitation_cta))
                .build();
            // The result comes back through the host's onActivityResult, which must forward it to
            // this class.
            activityInstance.startActivityForResult(intent, REQUEST_GOOGLE_INVITE);
        }
        catch (Exception ex){
            // Any failure while building or starting the invite shows send_failed followed
            // directly by the exception message.
            ToastMessage(activityInstance.getString(R.string.send_failed) + ex.getMessage());
        }

    }

    /**
     * The host Activity must forward its result here; only REQUEST_GOOGLE_INVITE is handled, and
     * ShareFinished fires only on RESULT_OK with a listener set.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes fall through untouched, so the host can forward every result here.
        if (requestCode == REQUEST_GOOGLE_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                if (shareHelperInterface != null) {
                    shareHelperInterface.ShareFinished(OfferType.GOOGLE_INVITE);
                }
            } else {
                ToastMessage(activityInstance.getString(R.string.send_failed));
            }
        }
    }


    /**
     * Decodes the image at imageLocationPath, re-encodes it as a timestamped JPEG and shares it.
     * An empty packageName leaves the target open to any app.
     */
    public void ShareImageWithPackage(String imageLocationPath, String packageName, String scoreText)
    {
        ShowProgressDialog();
        try
        {
            // decodeFile returns null for a missing or unreadable file; compress below then
            // throws, and the catch hides the dialog.
            Bitmap bitmap = BitmapFactory.decodeFile(imageLocationPath, null);

            try {
                // Errors from clearing the cache are ignored so the share still goes ahead.
                UtilsHelper.ClearCache(activityInstance);
            } catch (Exception ex) {

            }

            // The name has one-second resolution, so two shares within the same second write to
            // the same file.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date());

            File mydir = activityInstance.getApplicationContext().getFilesDir();
            File dest = new File(mydir.getAbsolutePath() + "/PixelQuiz");
            dest.mkdirs();

            File localFile = new File(dest,"/" + timeStamp + ".jpg");
            // try-with-resources closes the stream even if compress throws.
            try (FileOutputStream outputStream = new FileOutputStream(localFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            }


            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpg");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, activityInstance.getResources().getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, scoreText);
            shareIntent.putExtra(Intent.EXTRA_STREAM, getUriForShare(localFile.getAbsolutePath()));

            // A null packageName throws here and is caught like any other failure.
            if (!packageName.equals("")) {
                shareIntent.setPackage(packageName);
            }

            activityInstance.startActivity(shareIntent);
        }
        catch (Exception ex){
            DismissProgresDialog();
        }
    }

    /**
     * Relative folder under Pictures, used as RELATIVE_PATH on Android Q and later and as the
     * public directory name on older versions.
     */
    String directory = Environment.DIRECTORY_PICTURES + File.separator + "TRIVIA_QUIZ";
    Uri mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Copies the file byte for byte under a timestamped .png name. On success it broadcasts a scan
     * at once and shows a toast after one second; the dialog is dismissed at the end in every
     * case. new Handler() binds to the calling thread's Looper, so this must run on a thread that
     * has one.
     */
    public void SaveImageToGallery(Context applicationContext, String imagePath)
    {
        ShowProgressDialog();

        File file = new File(imagePath);
        // Locale.ENGLISH keeps the digits of the name ASCII whatever the device language.
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date());
        Uri imageResult = saveImageToStorage(file, applicationContext, timeStamp + ".png");
        if (imageResult != null)
        {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ToastMessage(activityInstance.getString(R.string.diploma_saved));
                }
            }, 1000);

            galleryAddPic(imageResult);
        }
        DismissProgresDialog();
    }

    /**
     * Returns the Uri of the saved copy or null; every exception is turned into null rather than
     * thrown.
     */
    private Uri saveImageToStorage(File file, Context context, String filename)
    {
        try
        {
            // RELATIVE_PATH and IS_PENDING exist only from Q on, so newer versions insert a
            // MediaStore row and write through the ContentResolver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); // Only pictures.
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, directory);

                ContentResolver contentResolver = context.getContentResolver();

                Uri locationUri = contentResolver.insert(mediaContentUri, contentValues);
                if (locationUri != null)
                {
                    try {
                        // If the returned stream is not a FileOutputStream, the cast throws and
                        // the catch removes the inserted row.
                        if (WriteFileToStream(file, (FileOutputStream) contentResolver.openOutputStream(locationUri))) {
                            // Everything went well above, publish it!
                            contentValues.put(MediaStore.Images.Media.IS_PENDING, false);
                            // Setting IS_PENDING to false and updating the row publishes the
                            // finished entry.
                            contentResolver.update(locationUri, contentValues, null, null);
                            return locationUri;
                        }
                        else {
                            // Removing the row after a failed copy leaves no empty entry in the
                            // collection.
                            contentResolver.delete(locationUri, null, null);
                            return null;
                        }
                    } catch (Exception ex) {
                        contentResolver.delete(locationUri, null, null);
                        return null;
                    }
                }
                else {
                    return null;
                }
            }
            else
            {
                // Before Q the copy goes straight into the public Pictures folder. mkdir creates
                // only the last level, so if the parent is missing the FileOutputStream below
                // throws and null is returned.
                String targetPath = Environment.getExternalStoragePublicDirectory(directory).getAbsolutePath();
                File dir = new File(targetPath);
                dir.mkdir();
                File destination = new File(dir, filename);

                if (WriteFileToStream(file, new FileOutputStream(destination))) {
                    // A file Uri is returned here, and SaveImageToGallery passes it to the scan
                    // broadcast.
                    return Uri.fromFile(destination);
                }
                else{
                    return null;
                }
            }
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE so the media scanner indexes the saved image.
     */
    private void galleryAddPic(Uri contentUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        activityInstance.sendBroadcast(mediaScanIntent);
    }

    /**
     * Copies the whole source in one transferTo call and closes both streams, whether or not it
     * succeeds. Any exception is turned into false instead of being thrown.
     */
    public Boolean WriteFileToStream(File source, FileOutputStream outStream) throws IOException
    {
        try (FileOutputStream out = outStream; FileInputStream inStream = new FileInputStream(source))
        {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = out.getChannel();
            // Requests the whole source, from position 0 to its current size, in a single
            // transfer.
            inChannel.transferTo(0, inChannel.size(), outChannel);

            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * The host calls this from its own onResume, so returning from a share target hides a dialog
     * left up after a share that started.
     */
    public void onResume(){
        DismissProgresDialog();
    }

    /**
     * Only hides the dialog; the instance is kept for the next show.
     */
    private void DismissProgresDialog() {
        if (progresDialog != null) {
            progresDialog.dismiss();
        }
    }

    /**
     * Created once with the Activity; it cannot be cancelled by back or an outside touch, so only
     * the dismiss calls hide it.
     */
    private void ShowProgressDialog() {
        if (progresDialog == null) {
            progresDialog = new ProgressDialog(activityInstance);
            progresDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progresDialog.setMessage(activityInstance.getString(R.string.please_wait));
            progresDialog.setIndeterminate(true);
            progresDialog.setCanceledOnTouchOutside(false);
            progresDialog.setCancelable(false);
        }
        progresDialog.show();
    }

    /**
     * Short toast on the stored Activity; Toast needs a thread with a Looper.
     */
    private void ToastMessage(String value) {
        Toast.makeText(activityInstance, value, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same channel transfer as WriteFileToStream, but exceptions propagate to the caller instead
     * of becoming false.
     */
    public void copy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * In this class GOOGLE_INVITE is passed to the listener and the three DEFAULT_IMAGE_*_SHARE
     * values pick a target package; no other value is read here.
     */
    public enum OfferType {
        GOOGLE_INVITE,
        DEFAULT_IMAGE_FACEBOOK_SHARE,
        DEFAULT_IMAGE_TWITTER_SHARE,
        DEFAULT_IMAGE_INSTAGRAM_SHARE,
        DEFAULT_IMAGE_DEFAULT_SHARE,
        VISIT_COMPANY_PAGE,
        VISIT_GAME_PAGE,
        SUBSCRIBE_YOUTUBE,
        FOLLOW_TWITTER,

        FOLLOW_VIBER,
        FOLLOW_VK,
        FOLLOW_LINE,
        FOLLOW_INSTAGRAM
    }

    /**
     * Notified once for each invite whose result comes back as RESULT_OK.
     */
    public interface ShareHelperInterface {
        void ShareFinished(ShareHelper.OfferType offerType);
    }

    /**
     * The Activity is used for every intent, resource lookup, dialog and toast, so it must not be
     * null.
     */
    public ShareHelper(Activity activityInstance) {
        this.activityInstance = activityInstance;
    }

    /**
     * Converts an absolute path into a content Uri under this fixed authority, so the receiving
     * app can read a file kept in app-private storage.
     */
    private Uri getUriForShare(String filename){
        File imageFile = new File(filename);
        return FileProvider.getUriForFile(activityInstance, "com.triviaquiz.funtriviaquestions.fileProvider", imageFile);
    }
}
