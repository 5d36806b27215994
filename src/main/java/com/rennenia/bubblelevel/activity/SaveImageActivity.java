/*
 * Saves an image, read from the file path in the launching intent's "BitmapPath" extra, as a JPEG
 * and then shows a dialog with the outcome that finishes the activity when dismissed. Below
 * Android Q a background task writes straight into a folder under the public Pictures directory,
 * then posts a delayed media scan and MediaStore insert. On Q and later the user picks a target in
 * the system create-document picker and a second task writes through the returned URI. Both tasks
 * decode with RGB_565, compress at quality 90, share the saveDirectory and savedFilePath fields,
 * show a progress dialog while they run, and pass their result to showResultDialog, where null
 * means failure.
 */
package com.rennenia.bubblelevel.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.rennenia.bubblelevel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import base.BaseActivity;
import dialogs.SavedImageMessageDialog;
import dialogs.SavedImageNameDialog;

public class SaveImageActivity extends BaseActivity {
    /**
     * Source image path from the intent extra. onActivityResult reads it again when the picker
     * returns, so it must be set before launchCreateDocument runs.
     */
    private String bitmapPath;
    /**
     * Built in onCreate on the main thread, so runnables posted to it from a background task run
     * on the main thread.
     */
    private Handler handler;
    /**
     * Overwritten by whichever save task runs. MediaScanNotifier reads savedFilePath when it runs,
     * not when it is posted.
     */
    String saveDirectory = "";
    String savedFilePath = "";

    /**
     * HH is the 24-hour field, so no two times of a day share a name. The same format names files
     * in both save paths.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * A null path means failure and shows the message dialog, and any other text goes to the name
     * dialog. Both dialogs finish the activity on dismiss, so each launch ends after one save
     * attempt.
     */
    private void showResultDialog(String filePath) {
        if (filePath != null) {
            SavedImageNameDialog dialog = new SavedImageNameDialog(this, filePath) {
                @Override
                public void onDismissed() {
                    finish();
                }
            };
            dialog.show();
        } else {
            SavedImageMessageDialog dialog = new SavedImageMessageDialog(this, getApplicationContext().getString(R.string.screenshot_failed_title), getApplicationContext().getString(R.string.screenshot_failed_message)) {

                @Override
                public void onDismissed() {
                    finish();
                }
            };
            dialog.show();
        }
    }

    /**
     * The suggested title is "BubbleLevel_" plus the formatted current time plus ".jpg". The
     * result comes back to onActivityResult under the same request code 2128.
     */
    public void launchCreateDocument() {
        Date date = new Date();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, "BubbleLevel_" + dateFormat.format(date) + ".jpg");
        startActivityForResult(intent, 2128);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or any other request code, shows the failure dialog and so finishes
        // the activity.
        if (requestCode == 2128 && resultCode == RESULT_OK) {
            // Only a non-null document URI starts a write; the picked location is handed to
            // SaveUriTask together with the stored source path.
            if (data != null && data.getData() != null) {
                SaveUriTask saveUriTask = new SaveUriTask(bitmapPath, data.getData());
                saveUriTask.execute();
            } else {
                showResultDialog(null);
            }
        } else {
            showResultDialog(null);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (handler == null) {
            handler = new Handler();
            // Without the extra no save starts and no dialog is shown.
            if (getIntent().hasExtra("BitmapPath")) {
                bitmapPath = getIntent().getExtras().getString("BitmapPath");
                // Below Q the file is written directly to shared storage; from Q on the write goes
                // through the document picker instead.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
                    SaveBitmapTask saveTask = new SaveBitmapTask();
                    saveTask.execute(bitmapPath);
                } else {
                    launchCreateDocument();
                }
            }
        }
    }


    /**
     * Runs on the main thread through the handler after a save. It broadcasts a scan request for
     * the outer savedFilePath and inserts a MediaStore row for its own filePath; when posted from
     * saveBitmap both hold the same path.
     */
    private class MediaScanNotifier implements Runnable {
        String folderPath;
        String filePath;
        private Context context;

        MediaScanNotifier(Context context, String folderPath, String filePath) {
            this.context = context;
            this.folderPath = folderPath;
            this.filePath = filePath;
        }

        /**
         * The row carries the absolute path in the DATA column, the JPEG MIME type and the current
         * time in milliseconds as the date taken.
         */
        void insertIntoMediaStore(String fullFilePath,
                                  Context context) {
            ContentValues ini = new ContentValues();
            ini.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            ini.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            ini.put(MediaStore.MediaColumns.DATA, fullFilePath);
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ini);
        }

        @Override
        public void run() {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(savedFilePath);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            insertIntoMediaStore(filePath, this.context);
        }
    }

    private class SaveBitmapTask extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;

        /**
         * Builds the target path in steps. With the Pictures directory "P" and folder name "F",
         * the string becomes "P/F/", the directory is "P/F" and the file is "P/F/<time>.jpg".
         */
        protected String saveBitmap(String... paths) {
            Date now = new Date();
            FileOutputStream out = null;
            String androidFilePath;
            String androidDirectory;
            androidFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
            androidFilePath = androidFilePath + getString(R.string.folder_name) + "/";
            // Drops the trailing slash to leave the bare directory path.
            androidDirectory = androidFilePath.substring(0, androidFilePath.length() - 1);
            String fileName = dateFormat.format(now) + ".jpg";

            androidFilePath = androidDirectory + "/" + fileName;
            // Both fields are set before the write starts, so they hold the intended path even
            // when the write then fails.
            saveDirectory = androidDirectory;
            savedFilePath = androidFilePath;
            String bmpPath = paths[0];
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // decodeFile returns null when the file cannot be decoded. The compress call below
                // then throws, and the catch turns that into a null result.
                Bitmap bmp = BitmapFactory.decodeFile(bmpPath, options);
                File dir = new File(androidDirectory);
                // The mkdirs result is not checked. If the directory cannot be made, opening the
                // stream throws and is caught below.
                dir.mkdirs();
                out = new FileOutputStream(androidFilePath);
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                e.printStackTrace();
                // A null result shows the failure dialog; nothing is handed to the media scan.
                return null;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            // Reached only after a successful write. The scan is posted 3000 ms later from this
            // background thread and runs on the main thread.
            handler.postDelayed(new MediaScanNotifier(SaveImageActivity.this, saveDirectory, savedFilePath), 3000);
            return androidFilePath;
        }

        /**
         * Runs on the main thread. The result dialog is shown before the progress dialog is
         * dismissed, and any exception from the dismiss is ignored.
         */
        protected void onSaveResult(String result) {
            super.onPostExecute(result);
            showResultDialog(result);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                //do nothing
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return saveBitmap(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onSaveResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Created on the main thread before doInBackground starts, and dismissed in
            // onSaveResult.
            progressDialog = new ProgressDialog(SaveImageActivity.this);
            progressDialog.setMessage(getString(R.string.saving_image));
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Writes the decoded image to a URI picked in the document picker. It keeps its own copies of
     * the source path and the target URI.
     */
    private class SaveUriTask extends AsyncTask<Void, Integer, String> {
        ProgressDialog progressDialog;
        private String bitmapPath;
        private Uri outputUri;

        public SaveUriTask(String bitmapPath, Uri outputUri) {
            this.bitmapPath = bitmapPath;
            this.outputUri = outputUri;
        }

        protected String saveToUri(Void... ignored) {
            OutputStream out = null;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bmp = BitmapFactory.decodeFile(bitmapPath, options);
                // The stream comes from the content resolver for the picked URI, not from a file
                // path, and it is closed in the finally block.
                out = getContentResolver().openOutputStream(outputUri);
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);

                // The URI path is stored as savedFilePath and its parent as saveDirectory. A picked
                // document is not a file in the media folders, so no MediaScanNotifier is posted.
                savedFilePath = outputUri.getPath();
                // getParent gives the path up to the last separator, or null if the path has none.
                File file = new File(savedFilePath);
                saveDirectory = file.getParent();
            } catch (Exception e) {
                e.printStackTrace();
                // A null result shows the failure dialog.
                return null;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            // After a save the returned text is what the name dialog receives. It is fixed at
            // "no_name" rather than the picked document's path.
            return "no_name";
        }

        /**
         * Same sequence as in SaveBitmapTask: the result dialog is shown first, then the progress
         * dialog is dismissed with any error ignored.
         */
        protected void onSaveResult(String result) {
            super.onPostExecute(result);
            showResultDialog(result);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                //do nothing
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return saveToUri(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onSaveResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SaveImageActivity.this);
            progressDialog.setMessage(getString(R.string.saving_image));
            progressDialog.show();
            super.onPreExecute();
        }
    }
}
