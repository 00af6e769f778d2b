/*
 * Holds integer codes shared across the app: instrument type IDs, tuning modes, message codes,
 * detection result flags and change notices. Only the values are defined here, and the code that
 * reads them gives them their behavior.
 */
package com.lanririx.pianotunerpro;

public final class TxConstants {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private TxConstants () {}

    // 乐器类型
    public static final int INS_PIANO = 0;
    public static final int INS_ORGAN =3;
    public static final int INS_ACCORDION  =4;
    public static final int INS_ORGAN_Flue  =5;
    public static final int INS_Pipe_Flue  =6;
    public static final int INS_Pipe_Reed  =7;
    public static final int INS_HARMONICTONE  =99;
    public static final int INS_GENERALTONE  =101;
    public static final int INS_GreatHighlandBagpipe = 110;
    /**
     * Private base for the second block. Each entry there is this base plus a distinct offset from
     * 0 to 17, so a new type would take offset 18.
     */
    private static final int INS_UNIVERSAL  =1000;   // 通用乐器ID的起始值

    /**
     * The dulcimer IDs sit apart from both the low IDs and the block based at 1000.
     */
    public static final int INS_DULCIMER  =50;
    public static final int INS_DULCIMER_M402  =51;


    public static final int INS_GUITAR  =INS_UNIVERSAL;
    public static final int INS_CHINESEZITHER21  =INS_UNIVERSAL+1;
    public static final int INS_Ukulele  =INS_UNIVERSAL+2;
    public static final int INS_UkuleleBaritone  =INS_UNIVERSAL+3;
    public static final int INS_DEMO  =INS_UNIVERSAL+4;
    public static final int INS_CALIBRATOR  =INS_UNIVERSAL+5;
    public static final int INS_HARP  =INS_UNIVERSAL+6;
    public static final int INS_Bowed_String = INS_UNIVERSAL+7;
    public static final int INS_Brass        = INS_UNIVERSAL+8;
    public static final int INS_Woodwind     = INS_UNIVERSAL+9;
    public static final int INS_Woodwind_Flute  =INS_UNIVERSAL+10;
    public static final int INS_PIPA  =INS_UNIVERSAL+11;
    public static final int INS_Pipe_Organ  =INS_UNIVERSAL+12;
    public static final int INS_Violin = INS_UNIVERSAL+13;
    public static final int INS_Viola = INS_UNIVERSAL+14;
    public static final int INS_Cello = INS_UNIVERSAL+15;
    public static final int INS_MaleVoice = INS_UNIVERSAL+16;
    public static final int INS_FemaleVoice = INS_UNIVERSAL+17;

    // 调音模式
    public static final int AM_Default =0;
    /**
     * Mode values are not contiguous; 2, 4, 5, 7 and 8 are not assigned here.
     */
    public static final int AM_PitchDetect =1;  //仅音高检测
    public static final int AM_DetectInsIHS =3;
    public static final int AM_InsDiagnosis=6;
    public static final int AM_Calibration=9;
    public static final int AM_DetectNotMutedPitch=10;

    // 消息编码
    public static final int MSG_ChangeString = 4;
    public static final int MSG_ChangeUnison = 8;
    public static final int MSG_ChangeMusicMode = 15;
    public static final int MSG_ChangeTemperament = 14;
    public static final int MSG_ChangePresetDeviation = 12;
    public static final int MSG_ChangeAutoDetectMode = 6;
    public static final int MSG_ChangeHarmonic = 11;
    public static final int MSG_ChangeSensitivity = 13;
    public static final int MSG_NoticeMuteUnison = 10;
    public static final int MSG_UnisonChanged = 9;
    public static final int MSG_StringChanged = 5;
    public static final int MSG_ModeChanged = 7;
    public static final int MSG_Finish = 2;
    public static final int MSG_ResumeDetection = 3;
    public static final int MSG_PauseDetection = 16;
    public static final int Msg_GetBuffer = 1;

    // 检测结果标志
    public static final int DETECTRESULT_NONE = 0;
    public static final int DETECTRESULT_NEWSTRING = 1;
    public static final int DETECTRESULT_EXCEEDRANGE = 2;
    public static final int DETECTRESULT_SAMESTRING = 4;
    public static final int DETECTRESULT_QUICKDET = 8;
    public static final int DETECTRESULT_SIGNAL = 32;
    public static final int DETECTRESULT_AUDIO_B = 16;
    public static final int DETECTRESULT_AUDIO_I = 64;
    public static final int DETECTRESULT_AUDIO_E = 128;
    public static final int DETECTRESULT_AUDIO_AMP = 256;
    public static final int DETECTRESULT_LOWPRICESE = 512;
    public static final int DETECTRESULT_CHANGESTRING = 1024;
    public static final int DETECTRESULT_OVERPULLREADY = 2048;
    public static final int DETECTRESULT_DETECTINSIH = 4096;
    public static final int DETECTRESULT_FINISHDETECTION = 16384;
    public static final int DETECTRESULT_COMPLETE = 32768;

    /**
     * Notice codes run from -1 to -6, so they never equal any of the non-negative codes above.
     */
    public static final int NoticeChangedPlayingKey = -1;
    public static final int NoticeChangedPitchRecognitionMode = -2;
    public static final int NoticeMuteUnison = -3;
    public static final int NoticeTemperChanged = -4;
    public static final int NoticeMusicModeChanged = -5;
    public static final int NoticeChangedUnisonTuningMode = -6;
}
