/*
 * Declares native Opus and ADPCM encode and decode entry points backed by the native-lib library.
 * Each init call returns a Long handle that is passed to the matching encode, decode and release
 * calls. adPCMDecodeData takes no handle.
 */
package com.zenrimex.core

class Jni {

    external fun opusEncoderInit(sampleRate: Int, numChannel: Int): Long

    external fun opusEncoderRelease(enc: Long)

    external fun opusEncode(
        enc: Long,
        pcm: ByteArray,
        frameSize: Int,
        opus: ByteArray,
        opusLen: Int
    ): Int

    external fun opusDecoderInit(sampleRate: Int, numChannel: Int): Long

    external fun opusDecoderRelease(dec: Long)

    external fun opusDecode(
        dec: Long,
        decodedData: ByteArray,
        encodedData: ByteArray,
        encodedDataLen: Int,
        numChannels: Int,
        frameSize: Int
    ): Int

    external fun adPCMInit(numChannel: Int): Long

    external fun adPCMRelease(context: Long): Int

    external fun adPCMEncodeData(
        context: Long,
        numChannel: Int,
        pcmData: ByteArray,
        adPCMData: ByteArray
    ): Int

    /**
     * Unlike the other codec calls, this one takes no context handle from adPCMInit.
     */
    external fun adPCMDecodeData(
        decodedData: ByteArray,
        encodedData: ByteArray,
        encodedDataLen: Int,
        numChannels: Int
    ): Int

    companion object {
        // Loads the 'native-lib' library when the class is first used.
        init {
            // Runs once when the Jni class is first initialized, so the library is loaded before
            // any external call can run.
            System.loadLibrary("native-lib")
        }
    }
}
