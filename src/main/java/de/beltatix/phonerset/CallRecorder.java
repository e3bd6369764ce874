/*
 * Records microphone audio to a new 3GP file under usb_path from a screen with Record, Stop,
 * Create and Delete buttons. onCreate asks for storage and audio permissions and wires the
 * buttons. Record builds a fresh MediaRecorder through setupMediaRecorder, then prepares and
 * starts it. Stop stops, resets and releases that recorder. The buttons' enabled states keep the
 * Record-then-Stop order. The permission result only produces a toast.
 */
package de.beltatix.phonerset;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.UUID;

public class CallRecorder extends AppCompatActivity {

    private static final String TAG = "CallRecorder";

    /**
     * Assigned by findViewById in onCreate; the click handlers toggle their enabled state to keep
     * recording and stopping in order.
     */
    Button btnRecord, btnStopRec, btnCreate, btnDelete;

    /**
     * A new instance is made for each recording by setupMediaRecorder; the Record handler sets it
     * to null when prepare or start fails, and the Stop handler checks for null.
     */
    MediaRecorder mediaRecorder;
    /**
     * Passed with the permission request and matched in onRequestPermissionsResult, so only the
     * answer to this request is handled there.
     */
    final int REQUEST_PERMISSION_CODE = 1000;
    /**
     * Full path of the most recent output file, rebuilt for every recording.
     */
    String pathSave = "";
    String usb_path = "/mnt/m_internal_storage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_recorder);

        // The request is asynchronous, so onCreate carries on at once; the Record handler checks
        // the permissions again on each click.
        if (!checkPermissionFromDevice())
            requestPermissions();

        btnRecord = findViewById(R.id.btnRecord);
        btnStopRec = findViewById(R.id.btnStoprecord);
        btnCreate = findViewById(R.id.btnCreate);
        btnDelete = findViewById(R.id.btnDelete);

        btnRecord.setOnClickListener(view -> {
            // Checked at click time because the user may have denied the request from onCreate;
            // without both permissions, Record asks again instead of recording.
            if (checkPermissionFromDevice()) {
                setupMediaRecorder();
                try {
                    // prepare must come after the setup in setupMediaRecorder and before start; it
                    // throws IOException, for example when the output file cannot be opened.
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing records: the recorder is freed and the buttons stay as they are.
                    mediaRecorder.release();
                    mediaRecorder = null;
                    return;
                }

                // Record, Create and Delete stay disabled while recording; the Stop handler enables
                // Record and Create again.
                btnRecord.setEnabled(false);
                btnStopRec.setEnabled(true);
                btnCreate.setEnabled(false);
                btnDelete.setEnabled(false);

                Toast.makeText(this, "recording..", Toast.LENGTH_SHORT).show();
            } else {
                requestPermissions();
            }
        });

        btnStopRec.setOnClickListener(view -> {
            if (mediaRecorder != null) {
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid data was
                    // recorded, for example when Stop follows Record at once; catching it lets
                    // reset and release still run.
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                }
                mediaRecorder.reset();
                mediaRecorder.release();
            }
            // Stop disables itself and Delete and enables Record and Create again.
            btnStopRec.setEnabled(false);
            btnCreate.setEnabled(true);
            btnRecord.setEnabled(true);
            btnDelete.setEnabled(false);
        });

        btnCreate.setOnClickListener(view -> {
        });

        btnDelete.setOnClickListener(view -> delete_file());

    }

    void delete_file(){

    }

    private void setupMediaRecorder() {

        // A random UUID makes each file name unique, so a new recording never overwrites an
        // earlier one.
        String uuid = UUID.randomUUID().toString();

        pathSave = usb_path + "/" + uuid + ".3gp";
        mediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: audio source, then output format, then encoder and
        // output file; another order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(pathSave);
    }

    private void requestPermissions() {

        // Both permissions are asked for in one system dialog; the answer arrives in
        // onRequestPermissionsResult with REQUEST_PERMISSION_CODE.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        }, REQUEST_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // Only the first result is read, which belongs to WRITE_EXTERNAL_STORAGE because
                // it comes first in the request. An empty array, as when the dialog is
                // interrupted, shows "permission denied".
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "permission granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "permission denied", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Returns true only when storage and audio permissions are both granted.
     */
    private boolean checkPermissionFromDevice() {
        int write_external_storage_result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int record_audio_result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return write_external_storage_result == PackageManager.PERMISSION_GRANTED &&
                record_audio_result == PackageManager.PERMISSION_GRANTED;
    }
}
