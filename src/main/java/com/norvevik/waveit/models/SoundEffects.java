/*
 * Downloads sound files into the app's private files directory and plays them through one looping
 * MediaPlayer. A single shared instance is used. init must be called with an Activity before
 * downloadSounds or playSound, since resolveSoundFile reads the files directory from it. Downloads
 * run on a background AsyncTask, while playSound and stopSound act on the shared player from the
 * caller's thread.
 */
package com.norvevik.waveit.models;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class SoundEffects {
    private static final String TAG = SoundEffects.class.toString();
    /**
     * Set by init and used only for its files directory.
     */
    private Activity mContext;
    /**
     * Created lazily by playSound, then released and cleared by stopSound, so the first play after
     * a stop starts with a fresh player.
     */
    private MediaPlayer mediaPlayer;

    private static final SoundEffects INSTANCE = new SoundEffects();

    private SoundEffects() {
    }
    public static SoundEffects getInstance() {
        return INSTANCE;
    }

    public void init(Activity _context) {
        this.mContext = _context;
    }

    public void downloadSounds(final ArrayList<Sound> URLSounds){
        new AsyncTask() {

            protected Object doInBackground(Object[] params) {
                for(Sound sound: URLSounds) {
                    File mySoundFile = null;
                    try {
                        // create a new file, to save the downloaded file
                        mySoundFile = resolveSoundFile(sound.getName());
                        // createNewFile returns false when the file already exists, so sounds
                        // already on disk are skipped rather than downloaded again.
                        if (!mySoundFile.createNewFile()) {
                            continue;
                        }
                        URL url = new URL(sound.getMediaLink());
                        // The length comes from a separate connection and sizes the buffer. A
                        // server that reports no length gives -1, the array allocation throws, and
                        // the catch below removes the empty file.
                        int contentLength = url.openConnection().getContentLength();
                        byte[] mybytearray = new byte[contentLength];

                        try (DataInputStream dis = new DataInputStream(url.openStream())) {
                            // readFully blocks until the whole buffer is filled and throws if the
                            // stream ends early.
                            dis.readFully(mybytearray);
                        }

                        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(mySoundFile))) {
                            dos.write(mybytearray);
                            dos.flush();
                        }

                    } catch (Exception e) {
                        // A failed download leaves no file behind, so a later call tries again.
                        if (mySoundFile != null) {
                            mySoundFile.delete();
                        }
                        Log.e(TAG, e.getMessage() != null && !e.getMessage().isEmpty() ?
                                e.getMessage() : "Empty message");
                    }
                }
                return null;
            }}.execute();
    }

    void playSound(String _soundName, long durationMsec) {
        try {
            String filename = resolveSoundFile(_soundName).getPath();
            FileInputStream fis = new FileInputStream(filename);
            FileDescriptor fd = fis.getFD();
            if (fd != null) {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    // Restarting from the start at each completion loops the sound until stopSound
                    // is called.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mediaPlayer.seekTo(0);
                            mediaPlayer.start();
                        }
                    });
                }

                // While a sound is playing, new requests are ignored rather than switching the
                // source.
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    try {
                        mediaPlayer.setDataSource(fd);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
            } else {
                Log.e(TAG, "Audio file " + filename + " not found");
            }
            // MediaPlayer keeps its own duplicate of the descriptor once setDataSource returns, so
            // closing the stream here does not cut playback.
            fis.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null && !e.getMessage().isEmpty() ?
                    e.getMessage() : "Empty message");
        }
    }

    /**
     * Canonicalizing both paths and requiring the result to sit strictly inside the files
     * directory rejects names that climb out of it; sound.mp3 maps into the directory, while
     * ../sound.mp3 throws IOException.
     */
    private File resolveSoundFile(String soundName) throws IOException {
        File baseDir = mContext.getFilesDir().getCanonicalFile();
        File soundFile = new File(baseDir, soundName).getCanonicalFile();
        if (!soundFile.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("Invalid sound file name: " + soundName);
        }
        return soundFile;
    }

    /**
     * Only a playing player is stopped and released; clearing the field makes the next playSound
     * build a new one.
     */
    public void stopSound() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null && !e.getMessage().isEmpty() ?
                    e.getMessage() : "Empty message");
        }
    }

}
