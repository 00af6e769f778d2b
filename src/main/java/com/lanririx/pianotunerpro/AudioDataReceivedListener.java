/*
 * Callback receiving one block of 16-bit samples, drawn here as a waveform.
 */
package com.lanririx.pianotunerpro;

interface AudioDataReceivedListener {
    void onAudioDataReceived(short[] data);
}
