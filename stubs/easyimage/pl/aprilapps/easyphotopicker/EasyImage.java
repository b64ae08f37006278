// Stand-in for EasyImage (pl.aprilapps.easyphotopicker): starts the camera (ACTION_IMAGE_CAPTURE into
// a temp file shared through a FileProvider) or the gallery (ACTION_GET_CONTENT), and on the result
// hands the callback the taken photo or copies of the picked images as Files.
// The camera needs a FileProvider with authority "<package>.easyimage.fileprovider" that shares
// the cache sub-folder "EasyImage/".
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EasyImage {
    public enum ImageSource { GALLERY, CAMERA }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    /**
     * This stub's configuration holds only the gallery multi-pick switch. EasyImage's own
     * configuration also offers further settings, such as the images folder name.
     */
    public static class Configuration {
        private final Context context;

        Configuration(Context context) {
            this.context = context;
        }

        public Configuration setAllowMultiplePickInGallery(boolean allow) {
            prefs(context).edit().putBoolean(KEY_MULTIPLE, allow).apply();
            return this;
        }
    }

    private static final String TAG = "EasyImage";
    // EasyImage's own request codes, which the app's onActivityResult handlers test for.
    private static final int REQ_CAMERA = 9068, REQ_GALLERY = 4972, REQ_CHOOSER = 9063;
    private static final String KEY_TYPE = "type", KEY_PHOTO = "photo", KEY_MULTIPLE = "multiple";

    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    public static void openCamera(Activity activity, int type) {
        try {
            activity.startActivityForResult(cameraIntent(activity, type), REQ_CAMERA);
        } catch (IOException e) {
            Log.e(TAG, "no file for the photo", e);
        }
    }

    public static void openGallery(Activity activity, int type) {
        activity.startActivityForResult(galleryIntent(activity, type), REQ_GALLERY);
    }

    public static void openChooserWithGallery(Activity activity, String title, int type) {
        Intent chooser = Intent.createChooser(galleryIntent(activity, type), title);
        try {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent(activity, type)});
        } catch (IOException e) {
            Log.e(TAG, "no file for the photo, gallery only", e);
        }
        activity.startActivityForResult(chooser, REQ_CHOOSER);
    }

    /** The photo file of the last camera request, if it is still there (e.g. after a cancel). */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = prefs(context).getString(KEY_PHOTO, null);
        return path != null && new File(path).exists() ? new File(path) : null;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_CAMERA && requestCode != REQ_GALLERY && requestCode != REQ_CHOOSER) return;
        SharedPreferences prefs = prefs(activity);
        int type = prefs.getInt(KEY_TYPE, 0);
        boolean picked = data != null && (data.getData() != null || data.getClipData() != null);
        ImageSource source = requestCode == REQ_CAMERA || (requestCode == REQ_CHOOSER && !picked) ? ImageSource.CAMERA : ImageSource.GALLERY;
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        List<File> files = new ArrayList<>();
        try {
            if (source == ImageSource.CAMERA) {
                File photo = new File(prefs.getString(KEY_PHOTO, ""));
                if (photo.length() == 0) throw new IOException("The camera wrote no photo");
                prefs.edit().remove(KEY_PHOTO).apply();
                files.add(photo);
            } else if (data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount(); i++) files.add(copy(activity, clip.getItemAt(i).getUri()));
            } else {
                files.add(copy(activity, data.getData()));
            }
        } catch (IOException | RuntimeException e) {
            callbacks.onImagePickerError(e, source, type);
            return;
        }
        callbacks.onImagesPicked(files, source, type);
    }

    private static Intent cameraIntent(Context context, int type) throws IOException {
        File photo = File.createTempFile("camera_", ".jpg", folder(context));
        prefs(context).edit().putInt(KEY_TYPE, type).putString(KEY_PHOTO, photo.getPath()).apply();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".easyimage.fileprovider", photo);
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static Intent galleryIntent(Context context, int type) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(KEY_TYPE, type).apply();
        return new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, prefs.getBoolean(KEY_MULTIPLE, false));
    }

    private static File copy(Context context, Uri uri) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = File.createTempFile("picked_", "." + (extension == null ? "jpg" : extension), folder(context));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return file;
    }

    private static File folder(Context context) throws IOException {
        File folder = new File(context.getCacheDir(), "EasyImage");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        return folder;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("easyimage", Context.MODE_PRIVATE);
    }
}
