package de.valvodex.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.chat2.PostDialogs;
import app.net.ServerConnection;

import java.io.File;
import java.io.IOException;

/**
 * Takes one photo with the camera app into the shared photo file (PostDialogs.getPhotoFile).
 * Started with the extras "source" (chat, nofake, stream, pinwall) and "id". A photo sets the
 * stored flag pictureMaked and ends with RESULT_OK and a result Intent carrying both extras;
 * without a photo it ends with RESULT_CANCELED and no Intent.
 */
public class CameraIntentActivity extends AppCompatActivity {

    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_PERMISSION = 2;

    private String source;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = getIntent().getStringExtra("source");
        // Callers pass the id as a String or as an int.
        Object idExtra = getIntent().getExtras() == null ? null : getIntent().getExtras().get("id");
        id = idExtra == null ? null : idExtra.toString();
        Log.i("CameraIntentActivity", "source: " + source + ", id: " + id);

        // A recreated activity is already waiting for the camera's result.
        if (savedInstanceState != null) return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);
        } else {
            takePhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            finishWith(false);
        }
    }

    /**
     * The previous photo is removed first, so a cancelled capture leaves no old photo behind to
     * be sent again.
     */
    private void takePhoto() {
        try {
            File photo = PostDialogs.getPhotoFile();
            photo.getParentFile().mkdirs();
            photo.delete();
            Uri uri = FileProvider.getUriForFile(this, "de.valvodex.provider", photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (IOException | ActivityNotFoundException | IllegalArgumentException e) {
            Log.e("CameraIntentActivity", "No camera: " + e.getMessage());
            finishWith(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;
        boolean taken = false;
        try {
            taken = resultCode == RESULT_OK && PostDialogs.getPhotoFile().length() > 0;
        } catch (IOException e) {
            Log.e("CameraIntentActivity", e.getMessage());
        }
        finishWith(taken);
    }

    private void finishWith(boolean taken) {
        if (taken) {
            new ServerConnection(this).putBoolean("pictureMaked", true);
            Intent result = new Intent();
            result.putExtra("source", source);
            result.putExtra("id", id);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
