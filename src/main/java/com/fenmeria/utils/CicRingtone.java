/*
 * Holds a named sound, either a content URI or a raw resource, and plays it looping on the ring
 * stream through one MediaPlayer owned by the instance. Call play to start from the beginning and
 * stop to release the player; a later play builds a new one.
 */
package com.fenmeria.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class CicRingtone {
    /**
     * Null until the first play, and null again after stop releases it.
     */
    MediaPlayer player;
    int id;
    
    String name;
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Boolean getIsAndroid() {
        return isAndroid;
    }

    public void setIsAndroid(Boolean isAndroid) {
        this.isAndroid = isAndroid;
    }
    
    public int getId() {
        return id;
    }

    Uri uri;
    
    
    /**
     * Picks the source in play: true reads uri and false reads resourceId. It must match the
     * constructor used, because each constructor leaves the other field unset.
     */
    Boolean isAndroid;
    int resourceId;

    /**
     * Constructor for Android default sounds.
     * @param id
     * @param name
     * @param uri
     * @param isAndroid
     */
    public CicRingtone(int id, String name, Uri uri, Boolean isAndroid) {
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.isAndroid = isAndroid;
    }
    
    /**
     * Constructor for sounds bundled as raw resources.
     * @param id
     * @param name
     * @param resourceId
     * @param isAndroid
     */
    public CicRingtone(int id, String name, int resourceId, Boolean isAndroid) {
        this.id = id;
        this.name = name;
        this.resourceId = resourceId;
        this.isAndroid = isAndroid;
    }
        
    public void play(Context context) {
        try {
            if (player == null) {
                player = new MediaPlayer();
            }
            // Reset returns a reused player to idle, so a repeated play may set its data source
            // again.
            player.reset();
            
            player.setAudioStreamType(AudioManager.STREAM_RING);
            player.setLooping(true);
            
            if (isAndroid) {
                player.setDataSource(context, uri);                
            } else {
                AssetFileDescriptor afd = context.getResources()
                        .openRawResourceFd(resourceId);
                player.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getDeclaredLength());
                // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            }        
            player.prepare();
            player.start();
        } catch (Exception ex) {
            // Any failure, such as a missing source, is only printed and the sound does not start.
            ex.printStackTrace();
        }
    }

    public void stop(Context context) {
        try {                 
            if (player != null) {
                player.stop();
                player.release();
                // Cleared so the next play creates a fresh player instead of touching a released
                // one.
                player = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
