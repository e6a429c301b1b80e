/*
 * Robolectric tests for ShareHelper, run through GameActivity. Each test gets a fresh resumed
 * activity with the helper wired in, calls helper methods, and then checks what the shadows
 * recorded: started intents, results, dialogs, toasts, broadcasts and media store statements.
 * Helper methods write a small PNG, name a file that never exists, and route the media store's
 * first row to a real file so the saved bytes can be compared. The one test that changes SDK_INT
 * restores it in finally, because the field is static and later tests read it.
 */
package com.unity3d.player.helpers.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.unity3d.player.R;
import com.unity3d.player.example.GameActivity;
import com.unity3d.player.helpers.share.ShareHelper.OfferType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    /**
     * Replaced in setUp before each test, so no state carries over between tests.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private Context app;
    private ShareHelper shareHelper;

    @Before
    public void setUp() {
        // Each test has a new files folder, but FileProvider keeps the first one's roots.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Built before the helper, because ShareHelper takes the live activity.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        app = activity.getApplicationContext();
        shareHelper = new ShareHelper(activity);
        // Without this link, onResume and onActivityResult would not reach the helper, and the
        // dialog and invite checks would fail.
        activity.shareHelper = shareHelper;
    }

    /**
     * With no apps installed, each follow call is expected to start exactly one VIEW intent
     * carrying a web address. openedPages puts them back in call order.
     */
    @Test
    public void followOpensEachWebPageWhenNoAppIsInstalled() {
        shareHelper.CallSubscribeViber();
        shareHelper.CallFolowOnInstagram();
        shareHelper.CallFolowOnTelegram();
        shareHelper.CallFollowVK();
        shareHelper.CallFollowLine();
        shareHelper.CallFollowOnTwitter();
        shareHelper.CallSubscribeYoutube();
        shareHelper.CallFBLikeCompany();
        shareHelper.CallFBLikePage();
        assertEquals(Arrays.asList("http://hyperurl.co/examplestudioviber", "https://www.instagram.com/examplestudio/",
                "https://telegram.me/ExampleStudio", "http://vkontakte.ru/examplestudio",
                "http://line.me/ti/p/%40examplestudio", "https://twitter.com/ExampleStudio",
                "https://www.youtube.com/channel/UC000000000000000000000A", "https://www.facebook.com/ExampleStudio",
                "https://www.facebook.com/Quizzes-by-ExampleStudio-100000000000002/"), openedPages());
    }

    @Test
    public void followOpensTheAppDeepLinkWhenItsAppIsInstalled() {
        // Installing these three packages is expected to switch four follow calls to app-scheme
        // links. Two of those calls share one package.
        for (String packageName : new String[] {"com.instagram.android", "org.thunderdog.challegram", "com.facebook.katana"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        shareHelper.CallFolowOnInstagram();
        shareHelper.CallFolowOnTelegram();
        shareHelper.CallFBLikeCompany();
        shareHelper.CallFBLikePage();
        assertEquals(Arrays.asList("instagram://user?username=examplestudio", "tg://resolve?domain=ExampleStudio",
                "fb://page/100000000000001", "fb://page/100000000000002"), openedPages());
    }

    @Test
    public void defaultImageShareSendsQuizImageThroughTheFileProviderToTheAppOfItsOffer() throws IOException {
        // The default offer is expected to set no target package, while each of the other three
        // offer types sets exactly one.
        shareHelper.ShareDeafultImage(OfferType.DEFAULT_IMAGE_DEFAULT_SHARE, "Score: 12");

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        assertNull(share.getPackage());
        assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Score: 12", share.getStringExtra(Intent.EXTRA_TEXT));
        assertStreams(share, new File(app.getFilesDir(), "PixelQuiz/Quiz.jpg"));
        // The dialog shown by the share is expected to stay up until the activity resumes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pausing and resuming forwards onResume to the helper, which is expected to dismiss the
        // dialog.
        controller.pause().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shareHelper.ShareDeafultImage(OfferType.DEFAULT_IMAGE_FACEBOOK_SHARE, "");
        assertEquals("com.facebook.katana", shadowOf(activity).getNextStartedActivity().getPackage());
        shareHelper.ShareDeafultImage(OfferType.DEFAULT_IMAGE_TWITTER_SHARE, "");
        assertEquals("com.twitter.android", shadowOf(activity).getNextStartedActivity().getPackage());
        shareHelper.ShareDeafultImage(OfferType.DEFAULT_IMAGE_INSTAGRAM_SHARE, "");
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void imageFileShareWritesTheImageAndEmptiesTheCache() throws IOException {
        // A file in a subfolder checks that the share also empties nested folders of the cache.
        File cached = new File(app.getCacheDir(), "old/share.jpg");
        cached.getParentFile().mkdirs();
        cached.createNewFile();

        shareHelper.ShareImageWithPackage(photo().getPath(), "com.example.chat", "Score: 7");

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.example.chat", share.getPackage());
        assertEquals("Score: 7", share.getStringExtra(Intent.EXTRA_TEXT));
        String name = share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getLastPathSegment();
        // The name must be eight digits followed by three underscore-separated two-digit groups,
        // such as 12345678_01_02_03.jpg.
        assertTrue(name.matches("\\d{8}(_\\d\\d){3}\\.jpg"));
        assertStreams(share, new File(app.getFilesDir(), "PixelQuiz/" + name));
        // The cache folder itself survives; only its contents are gone.
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void imageFileShareLeavesTheTargetOpenOrSendsNothingForAnUnreadableImage() throws IOException {
        // An empty package string is expected to leave the intent without a target package.
        shareHelper.ShareImageWithPackage(photo().getPath(), "", "");
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());

        // With an unreadable image nothing is started, and no dialog is left showing.
        shareHelper.ShareImageWithPackage(missing().getPath(), "com.example.chat", "");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void googleInviteStartsTheInviteScreenAndReportsItsResult() {
        List<OfferType> finished = new ArrayList<>();
        shareHelper.setShareHelperInterface(finished::add);

        shareHelper.CallGoogleInvite();
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        // The invite is started for a result with request code 1000; the results below are fed
        // back under that intent.
        assertEquals(1000, invite.requestCode);
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.intent.getAction());
        assertEquals(app.getString(R.string.invitation_title), invite.intent.getStringExtra("com.google.android.gms.appinvite.TITLE"));
        // The message is the app name followed by a heart character, U+2665.
        assertEquals(app.getString(R.string.app_name) + "\u2665", invite.intent.getStringExtra("com.google.android.gms.appinvite.MESSAGE"));
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_OK, null);
        // RESULT_OK is expected to report GOOGLE_INVITE once to the listener and show no toast.
        assertEquals(Arrays.asList(OfferType.GOOGLE_INVITE), finished);
        assertEquals(0, ShadowToast.shownToastCount());

        shareHelper.CallGoogleInvite();
        // A cancelled invite is expected to add no report and to show the send_failed toast
        // instead.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, finished.size());
        assertEquals(app.getString(R.string.send_failed), ShadowToast.getTextOfLatestToast());

        // A result that comes before the game's scripts set the helper is dropped, not a crash.
        shareHelper.CallGoogleInvite();
        // Clearing the field makes GameActivity's null check skip forwarding, so the listener is
        // not called.
        activity.shareHelper = null;
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(1, finished.size());
    }

    @Test
    public void galleryCopiesTheImageIntoAPublishedMediaStoreRow() throws IOException {
        File photo = photo();
        File saved = new File(app.getFilesDir(), "saved.png");
        ShadowContentResolver mediaStore = mediaStoreWritingTo(saved);

        shareHelper.SaveImageToGallery(app, photo.getPath());

        assertArrayEquals(bytes(photo), bytes(saved));
        ContentValues inserted = mediaStore.getInsertStatements().get(0).getContentValues();
        // The display name must be four digits then five underscore-separated two-digit groups
        // with a .png suffix, such as 1234_01_02_03_04_05.png, while the MIME type is image/jpeg.
        assertTrue(inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("\\d{4}(_\\d\\d){5}\\.png"));
        assertEquals("Pictures/TRIVIA_QUIZ", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/jpeg", inserted.getAsString(MediaStore.Images.Media.MIME_TYPE));
        ShadowContentResolver.UpdateStatement update = mediaStore.getUpdateStatements().get(0);
        assertEquals(firstRow(), update.getUri());
        // The row is expected to be published by an update on row 1 that sets IS_PENDING to false.
        assertFalse(update.getContentValues().getAsBoolean(MediaStore.Images.Media.IS_PENDING));
        // Intents are compared through toUri(0), because Intent has no value-based equals.
        assertEquals(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, firstRow()).toUri(0), shadowOf(activity).getBroadcastIntents().get(0).toUri(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The toast is expected at exactly 1000 ms: nothing after 999 ms, then the message after
        // one more millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(app.getString(R.string.diploma_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryDeletesTheRowOfAMissingImageAndToastsNothing() throws IOException {
        ShadowContentResolver mediaStore = mediaStoreWritingTo(new File(app.getFilesDir(), "saved.png"));

        shareHelper.SaveImageToGallery(app, missing().getPath());

        // For a missing image, the inserted row 1 is expected to be deleted, with no scan
        // broadcast and no toast even after two seconds.
        assertEquals(Arrays.asList(firstRow()), mediaStore.getDeletedUris());
        assertTrue(shadowOf(activity).getBroadcastIntents().isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void galleryBeforeAndroidQWritesIntoThePublicPicturesFolder() throws IOException {
        File photo = photo();
        // The public Pictures folder is created first, so the older-API path has a parent folder
        // to write into.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to P takes the path for versions before Q. It is restored in finally,
        // because the static value would otherwise leak into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            shareHelper.SaveImageToGallery(app, photo.getPath());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Exactly one file is expected under Pictures/TRIVIA_QUIZ, holding the photo's bytes. The
        // scan broadcast is expected to carry its file URI.
        File[] saved = Environment.getExternalStoragePublicDirectory("Pictures/TRIVIA_QUIZ").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(bytes(photo), bytes(saved[0]));
        assertEquals(Uri.fromFile(saved[0]), shadowOf(activity).getBroadcastIntents().get(0).getData());
    }

    @Test
    public void copyAndWriteFileToStreamCopyTheBytesAndFailOnAMissingSource() throws IOException {
        File photo = photo();
        File copy = new File(app.getFilesDir(), "copy.png");
        File written = new File(app.getFilesDir(), "written.png");

        shareHelper.copy(photo, copy);
        assertTrue(shareHelper.WriteFileToStream(photo, new FileOutputStream(written)));
        assertArrayEquals(bytes(photo), bytes(copy));
        assertArrayEquals(bytes(photo), bytes(written));

        // A missing source makes copy throw IOException, while WriteFileToStream reports the same
        // failure by returning false.
        assertThrows(IOException.class, () -> shareHelper.copy(missing(), copy));
        assertFalse(shareHelper.WriteFileToStream(missing(), new FileOutputStream(written)));
    }

    /**
     * Drains the started queue and fails if any intent is not ACTION_VIEW.
     */
    private List<String> openedPages() {
        List<String> pages = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            pages.add(0, intent.getDataString()); // the last started comes first
        }
        return pages;
    }

    /** The shared stream is a content URI of the app's FileProvider that reads the given file. */
    private void assertStreams(Intent share, File file) throws IOException {
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority must match the app's FileProvider. Reading back through the content
        // resolver proves the URI maps to the given file.
        assertEquals("com.triviaquiz.funtriviaquestions.fileProvider", stream.getAuthority());
        // Checked so that an empty file and an empty stream cannot compare as equal.
        assertTrue(file.length() > 0);
        assertArrayEquals(bytes(file), app.getContentResolver().openInputStream(stream).readAllBytes());
    }

    /** The media store's first new row writes its bytes to the given file. */
    private ShadowContentResolver mediaStoreWritingTo(File file) throws IOException {
        ShadowContentResolver mediaStore = shadowOf(app.getContentResolver());
        // The stream is opened right away, so the target file is created at setup even if nothing
        // writes to it.
        mediaStore.registerOutputStream(firstRow(), new FileOutputStream(file));
        return mediaStore;
    }

    private static Uri firstRow() {
        // Row 1 is the URI the helper's first insert is expected to receive.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
    }

    private File photo() throws IOException {
        File photo = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 4x4 bitmap compressed to PNG gives a small, non-empty, real image. Each call
            // overwrites photo.png.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    private static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private File missing() {
        // Never created, so it is missing in every fresh files folder.
        return new File(app.getFilesDir(), "missing.png");
    }
}
