/*
 * Drives ShareHelper on a Robolectric device from system properties. It installs the packages
 * listed in -Dinstalled and routes the media store's first row to a gallery file. It then builds
 * the helper with the GameActivity and invokes the public method picked by -Dcall and the argument
 * count. The -Dargs strings are first converted to that method's parameter types. Afterwards it
 * answers any pending for-result start with -Dresult, idles the main looper, and cycles pause and
 * resume. Last, it prints the started intents, broadcasts, toasts, media store statements and
 * files the device recorded. The helper must be stored in activity.shareHelper before the call, so
 * the activity's callbacks reach it.
 */
package com.unity3d.player.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.helpers.share.ShareHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Does the Unity game's part on a Robolectric device (see README.md): creates ShareHelper with the
 * game's Activity, calls the public method named by -Dcall with the '|'-separated -Dargs, as the
 * game's scripts do, and prints what the device saw.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperExample {

    /**
     * A single test, so the runner supplies a Robolectric device; the results are printed to
     * standard output, not asserted.
     */
    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the later
        // pause().resume() produces a fresh onResume.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        Context application = activity.getApplicationContext();
        // -Dinstalled is a comma list. An absent or empty property splits into one empty string,
        // which the isEmpty check skips. For example, "a,,b" installs a and b.
        for (String packageName : System.getProperty("installed", "").split(",")) {
            if (!packageName.isEmpty()) {
                PackageInfo info = new PackageInfo();
                info.packageName = packageName;
                // Once a package is installed in the shadow package manager, getPackageInfo
                // succeeds for that name, so UtilsHelper.isPackageInstalled reports it as present.
                shadowOf(application.getPackageManager()).installPackage(info);
            }
        }
        // The media store numbers the first row it inserts 1; that row's bytes go to the gallery file.
        File gallery = new File(System.getProperty("gallery", "target/gallery.png"));
        ShadowContentResolver mediaStore = shadowOf(application.getContentResolver());
        // A supplier delays opening the gallery file until the resolver hands out an output stream
        // for row 1.
        mediaStore.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), () -> {
            try {
                return new FileOutputStream(gallery);
            } catch (FileNotFoundException ex) {
                // The supplier cannot throw checked exceptions, so a file that cannot be opened
                // surfaces as UncheckedIOException.
                throw new UncheckedIOException(ex);
            }
        });

        ShareHelper shareHelper = new ShareHelper(activity);
        // The activity forwards onResume and onActivityResult only through this field, so it must
        // be set before any call that shows a dialog or starts for a result.
        activity.shareHelper = shareHelper;
        shareHelper.setShareHelperInterface(offerType -> System.out.println("ShareFinished: " + offerType));

        String call = System.getProperty("call");
        // An absent or empty -Dargs means zero arguments. Otherwise the value is split on an
        // escaped '|' (a bare '|' is regex alternation). The limit -1 keeps trailing empty
        // strings, so "a|" gives two arguments, "a" and "".
        String[] args = System.getProperty("args", "").isEmpty() ? new String[0] : System.getProperty("args").split("\\|", -1);
        Method method = null;
        for (Method candidate : ShareHelper.class.getMethods()) {
            // Only the name and the parameter count are matched. If several overloads fit, the
            // last one listed by getMethods is kept.
            if (candidate.getName().equals(call) && candidate.getParameterCount() == args.length) {
                method = candidate;
            }
        }
        // Also reached when -Dcall is absent, because equals(null) is never true.
        if (method == null) {
            throw new IllegalArgumentException("ShareHelper has no public " + call + " taking " + args.length + " arguments");
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = method.getParameterTypes()[i];
            // Each string is converted by its parameter type: an OfferType constant name through
            // valueOf, which throws on an unknown name; a path for File; a newly opened stream for
            // FileOutputStream; and the application context for Context, whatever the text. Any
            // other type gets the raw string. For example, "DEFAULT_IMAGE_FACEBOOK_SHARE|Hi"
            // becomes an OfferType and a String.
            values[i] = type == ShareHelper.OfferType.class ? ShareHelper.OfferType.valueOf(args[i])
                    : type == File.class ? new File(args[i])
                    : type == FileOutputStream.class ? new FileOutputStream(args[i])
                    : type == Context.class ? application
                    : args[i];
        }
        try {
            // A void method returns null, so nothing is printed for it.
            Object returned = method.invoke(shareHelper, values);
            if (returned != null) {
                System.out.println("returned: " + returned);
            }
        } catch (InvocationTargetException ex) {
            // The helper's own exception arrives wrapped in InvocationTargetException; printing
            // its cause lets the report go on.
            System.out.println("threw: " + ex.getCause());
        }

        // peek leaves the intent in the started queue, so the "started" loop below still prints
        // it.
        ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
        if (forResult != null) {
            // Only the exact value OK gives RESULT_OK; anything else, or no value, gives
            // RESULT_CANCELED. receiveResult goes through GameActivity.onActivityResult and so
            // reaches the helper.
            int resultCode = "OK".equals(System.getProperty("result")) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            shadowOf(activity).receiveResult(forResult.intent, resultCode, null);
        }
        // Runs main-looper tasks posted up to one second ahead, such as delayed toasts, before the
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("dialog showing before onResume: " + dialogShowing());
        // Pausing and resuming calls GameActivity.onResume, which forwards to the helper. The two
        // printed lines show whether that hides the dialog.
        controller.pause().resume();
        System.out.println("dialog showing after onResume: " + dialogShowing());

        // getNextStartedActivity removes each intent as it returns it, so the loop ends once the
        // queue is empty.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + describe(intent));
        }
        for (Intent intent : shadowOf(activity).getBroadcastIntents()) {
            System.out.println("broadcast: " + describe(intent));
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toasts: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
        }
        for (ShadowContentResolver.InsertStatement insert : mediaStore.getInsertStatements()) {
            System.out.println("media store insert: " + insert.getUri() + " " + insert.getContentValues());
            // Only row 1 is routed, so every insert prints the same gallery file.
            printFiles(gallery);
        }
        for (ShadowContentResolver.UpdateStatement update : mediaStore.getUpdateStatements()) {
            System.out.println("media store update: " + update.getUri() + " " + update.getContentValues());
        }
        for (Uri deleted : mediaStore.getDeletedUris()) {
            System.out.println("media store delete: " + deleted);
        }
        // Lists every file under the app's files folder, then each File argument given to the
        // call, so output written to either place shows up.
        printFiles(application.getFilesDir());
        for (Object value : values) {
            if (value instanceof File) {
                printFiles((File) value);
            }
        }
    }

    private static boolean dialogShowing() {
        // False when no dialog has been shown in this run.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /**
     * Gives one header line of action, data, type and package, then one indented line for each
     * extra key and its value.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction()).append(" data=").append(intent.getData())
                .append(" type=").append(intent.getType()).append(" package=").append(intent.getPackage());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
        }
        return text.toString();
    }

    /**
     * Walks folders recursively and prints only existing plain files with their size; a path that
     * does not exist prints nothing.
     */
    private static void printFiles(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                printFiles(child);
            }
        } else if (file.exists()) {
            System.out.println("file: " + file + " (" + file.length() + " bytes)");
        }
    }
}
