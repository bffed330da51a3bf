package com.tencent.tcgsdk.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.tcgsdk.TLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Audio routing for local audio, in the AppRTC style over android.media.AudioManager: it keeps the
 * set of available devices, routes to the one the user selected when it is there, and puts the
 * system into communication mode while enabled.
 */
public final class AudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        NONE
    }

    public interface DevicesChangedListener {
        void onDevicesChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final android.media.AudioManager audioManager;
    private DevicesChangedListener listener;
    Set<AudioDevice> audioDevices = new HashSet<>();
    /**
     * Package-private so the choice can be set directly; it only takes effect on the next
     * updateAudioDeviceState.
     */
    AudioDevice userSelectedAudioDevice = AudioDevice.NONE;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private boolean enabled = false;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    public AudioManager(Context context) {
        this.context = context;
        this.audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setListener(DevicesChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Saves the system audio state and switches to communication mode; disable restores it.
     */
    public void enable() {
        // Without this guard a second enable would overwrite the saved state with communication
        // mode, and disable could no longer restore it.
        if (enabled) {
            return;
        }
        // The state is saved before setMode, so disable restores what was there before enable.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
        enabled = true;
        updateAudioDeviceState();
    }

    public void disable() {
        if (!enabled) {
            return;
        }
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        enabled = false;
    }

    public void setMuted(boolean muted) {
        audioManager.setMicrophoneMute(muted);
    }

    /**
     * Clearing the devices makes the next update count as a change, although with the listener
     * gone nobody is told.
     */
    public void stop() {
        disable();
        listener = null;
        audioDevices.clear();
        selectedAudioDevice = AudioDevice.NONE;
    }

    /**
     * Rebuilds the available devices (a wired headset replaces the earpiece) and routes to the
     * user's choice when it is available, else to the headset, else to the speakerphone.
     */
    public void updateAudioDeviceState() {
        Set<AudioDevice> devices = new HashSet<>();
        devices.add(AudioDevice.SPEAKER_PHONE);
        // A headset excludes the earpiece; a device without telephony has no earpiece either.
        if (audioManager.isWiredHeadsetOn()) {
            devices.add(AudioDevice.WIRED_HEADSET);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(AudioDevice.EARPIECE);
        }
        // Compared before replacing, so a change in the set alone still reapplies routing and
        // notifies the listener.
        boolean devicesChanged = !audioDevices.equals(devices);
        audioDevices = devices;
        AudioDevice newDevice;
        // The user's choice wins only while it is available; it is kept and applies again once
        // that device returns.
        if (devices.contains(userSelectedAudioDevice)) {
            newDevice = userSelectedAudioDevice;
        } else if (devices.contains(AudioDevice.WIRED_HEADSET)) {
            newDevice = AudioDevice.WIRED_HEADSET;
        } else {
            newDevice = AudioDevice.SPEAKER_PHONE;
        }
        if (newDevice != selectedAudioDevice || devicesChanged) {
            // Speakerphone is on only for SPEAKER_PHONE; the earpiece and the headset both mean
            // off.
            audioManager.setSpeakerphoneOn(newDevice == AudioDevice.SPEAKER_PHONE);
            selectedAudioDevice = newDevice;
            TLog.d(TAG, "New device status: available=" + audioDevices + ", selected=" + newDevice);
            if (listener != null) {
                listener.onDevicesChanged(selectedAudioDevice, audioDevices);
            }
        }
    }
}
