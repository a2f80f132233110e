/*
 * Fragment version of the picture import flow: it takes a photo from the camera or picks one from
 * the gallery, scales it with ImageIntentHelpers.resizeImage, keeps the bitmap and calls the
 * subclass's showImportedPicture. attemptStartCamera and attemptStartGallery check permissions and
 * then start an intent tagged with a request code, and onActivityResult branches on that code.
 * Everything that needs a Context or package-level calls goes through getActivity(), so these
 * methods expect the fragment to be attached. The camera file's path and FileProvider Uri are kept
 * in fields and saved across recreation, because they are needed again when the result returns.
 */
package com.renravia.worldwalking;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.ImageIntentHelpers;
import com.renravia.worldwalking.support.Logger;
import com.renravia.worldwalking.support.PermissionsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public abstract class WWImageCaptureFragment extends WWFragment {

    /**
     * Request codes that separate camera, older gallery and document-picker results. NO_REQUEST is
     * only the starting value of currentRequest.
     */
    public static final int NO_REQUEST = 3000;
    public static final int CAMERA_REQUEST = 3001;
    public static final int GALLERY_REQUEST = 3002;
    public static final int GALLERY_REQUEST_KITKAT = 3003;

    /**
     * The "file:"-prefixed path is read back to open the photo, and the content Uri is handed to
     * the camera app.
     */
    private String photoFilePath;
    private Uri photoFileUri;
    /**
     * Null until an import succeeds, and overwritten by each later successful import.
     */
    private Bitmap profilePictureBitmap = null;
    private int currentRequest = NO_REQUEST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera Uri and the photo's path when the fragment is recreated while the
        // camera app is in front.
        if (savedInstanceState != null && savedInstanceState.containsKey("photoFileUri")) {
            photoFileUri = savedInstanceState.getParcelable("photoFileUri");
            photoFilePath = savedInstanceState.getString("photoFilePath");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only when set, so the Bundle holds no key for a null Uri. The path is set together
        // with the Uri.
        if (photoFileUri != null) {
            savedInstanceState.putParcelable("photoFileUri", photoFileUri);
            savedInstanceState.putString("photoFilePath", photoFilePath);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Anything other than RESULT_OK is ignored, so earlier state is left unchanged.
        if (resultCode == Activity.RESULT_OK) {
            currentRequest = requestCode;

            if (requestCode == CAMERA_REQUEST) {
                // Revokes the access that startCamera gave the camera apps now that the photo has
                // been written.
                removeProviderPermissions(false, photoFileUri);

                // For example, "file:/data/.../Pictures/camera_123456.jpg" yields getPath()
                // "/data/.../Pictures/camera_123456.jpg", which is then opened as a plain file.
                Uri sourceUri = Uri.parse(photoFilePath);

                File file = new File(sourceUri.getPath());

                try {

                    // resizeImage receives two separate streams over the same file plus the file
                    // path. A missing file raises FileNotFoundException and leads to the error
                    // dialog.
                    profilePictureBitmap = ImageIntentHelpers.resizeImage(new FileInputStream(file), new FileInputStream(file), sourceUri.getPath());

                    if (profilePictureBitmap != null) {
                        // Indexes the new photo with the media scanner. The empty callback means
                        // nothing waits for the scan to finish.
                        MediaScannerConnection.scanFile(getActivity(),
                                new String[]{sourceUri.getPath()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });

                        showImportedPicture();
                    } else {
                        showImportError();
                    }
                } catch (IOException e) {
                    Logger.error(e);
                    showImportError();
                }
            }

            if (requestCode == GALLERY_REQUEST) {
                // If the picker returns no data or no Uri, the result is dropped silently.
                if (data != null && data.getData() != null) {
                    Uri sourceUri = data.getData();

                    try {
                        profilePictureBitmap = ImageIntentHelpers.resizeImage(this.getContentResolver().openInputStream(sourceUri), this.getContentResolver().openInputStream(sourceUri), null);

                        if (profilePictureBitmap != null) {
                            showImportedPicture();
                        } else {
                            showImportError();
                        }
                    } catch (IOException e) {
                        Logger.error(e);
                        showImportError();
                    }
                }
            }

            if (requestCode == GALLERY_REQUEST_KITKAT) {
                if (data != null && data.getData() != null) {
                    Uri sourceUri = data.getData();

                    // Masks the returned flags down to read and write, the only bits
                    // takePersistableUriPermission accepts. For example, READ plus PERSISTABLE
                    // becomes READ.
                    final int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // keep access to the picked document
                    this.getContentResolver().takePersistableUriPermission(sourceUri, takeFlags);

                    try {

                        // The document picker gives only a content Uri, so both streams come from
                        // the resolver and the path argument is null.
                        profilePictureBitmap = ImageIntentHelpers.resizeImage(this.getContentResolver().openInputStream(sourceUri), this.getContentResolver().openInputStream(sourceUri), null);

                        if (profilePictureBitmap != null) {
                            showImportedPicture();
                        } else {
                            showImportError();
                        }
                    } catch (IOException e) {
                        Logger.error(e);
                        showImportError();
                    }
                }
            }
        }
    }

    protected abstract void showImportedPicture();

    private void showImportError() {
        // The same message covers a null bitmap and an IOException.
        this.showMessage("Sorry, there was an error importing your picture. Please try again.");
    }

    /**
     * Lets the resolver calls above read the same way as in an activity. getActivity() is null
     * while the fragment is detached, and this call then throws NullPointerException.
     */
    private ContentResolver getContentResolver() {
        return getActivity().getContentResolver();
    }

    // KitKat nuance:
    private void setProviderPermissions(boolean readWrite, Intent intent, Uri file) {

        // Every activity that can handle the capture intent gets the grant, because the camera app
        // is a separate package. readWrite true grants READ plus WRITE, and false grants only
        // READ.
        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        final int perm = readWrite ? Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION;
        for(ResolveInfo resolveInfo: resInfoList){
            final String packageName = resolveInfo.activityInfo.packageName;

            getActivity().grantUriPermission(packageName, file, perm);
        }
    }

    private void removeProviderPermissions(boolean readWrite, Uri file) {

            // Revokes both read and write, which covers the read-write grant from startCamera.
            final int perm = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            getActivity().revokeUriPermission(file, perm);
    }

    private void startCamera() {
        // The file lives in the activity's external files dir, so without mounted storage only a
        // dialog appears and the fields stay as they were.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Helpers.showOneButtonDialog(getActivity(), "No SD Card", "Your SD card is not installed. You need this to take pictures.");
        } else {
            File photoFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera_" + System.currentTimeMillis() + ".jpg");
            // Prefixed with "file:" so that Uri.parse(...).getPath() in onActivityResult returns
            // the absolute path again.
            photoFilePath = "file:" + photoFile.getAbsolutePath();
            // getUriForFile throws IllegalArgumentException when the file is outside the paths
            // configured for this provider authority.
            photoFileUri = FileProvider.getUriForFile(getActivity(), "com.renravia.worldwalking.provider", photoFile);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Must come before the intent starts, or the camera app could not write to the Uri.
            setProviderPermissions(true, cameraIntent, photoFileUri);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
            // Called on the fragment, so the result is delivered to this fragment's
            // onActivityResult with the same request code.
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        }
    }

    private void startGallery() {
        // From KitKat, ACTION_OPEN_DOCUMENT is used because its Uri access can be made persistent,
        // and it reports under its own request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, GALLERY_REQUEST_KITKAT);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, GALLERY_REQUEST);
        }
    }

    /**
     * Below KitKat it requests WRITE_EXTERNAL_STORAGE and starts the camera on any accept
     * callback. A denial shows the storage permission dialog.
     */
    protected void attemptStartCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            startCamera(); // no need to request for write
        } else {
            this.permissionsHelper.handlePermissionActivity(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionsHelper.PermissionsHandlerListener() {

                @Override
                public void permissionAccepted(boolean granted) {
                    startCamera();
                }

                @Override
                public void permissionDenied () {
                    permissionsHelper.showPermissionDeniedDialog(Manifest.permission_group.STORAGE);
                }
            });
        }
    }

    /**
     * READ_EXTERNAL_STORAGE is requested on every Android version before the picker opens.
     */
    protected void attemptStartGallery() {
        this.permissionsHelper.handlePermissionActivity(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionsHelper.PermissionsHandlerListener() {

            @Override
            public void permissionAccepted(boolean granted) {
                startGallery();
            }

            @Override
            public void permissionDenied () {
                permissionsHelper.showPermissionDeniedDialog(Manifest.permission_group.STORAGE);
            }
        });
    }

    /**
     * Null until a picture has been imported successfully.
     */
    protected Bitmap getProfilePictureBitmap() {
        return profilePictureBitmap;
    }

}
