/*
 * Startup and query glue over the shared TxCorePipe. initialHelper initializes TxCore with the
 * profile path, keeps the Application in a static field and sets harmonic redundancy. The other
 * methods read instrument data from TxCore. getMyPreferences relies on initialHelper having run
 * first, since mApplication is null until then.
 */
package com.lanririx.pianotunerpro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanririx.txcorelib.TxCore;

public class WelcomeHelper {
    // Member variables
    public static Application mApplication; // 应用程序级引用，用于存取配置文件。
    private TxCorePipe mTxCorePipe;

    public WelcomeHelper()
    {
        mTxCorePipe = TxCorePipe.getInstance();
    }

    /**
     * 初始化
     * @param app 应用程序
     * @param sProfilePath 用户配置文件保存的路径
     */
    public void initialHelper(Application app, String sProfilePath)
    {
        mTxCorePipe.initTxCore(sProfilePath);
        mApplication = app;

        // txCore is static, so this reaches the same TxCore that initTxCore just set up.
        mTxCorePipe.txCore.TxSetIHHarmonicRedundancy(0.15f, 0.0f);
    }

    // 返回第一个数量；两个数量相等时返回-1；
    public int getAvailablePianos()
    {
        int [] pianoCount = mTxCorePipe.txCore.getInstrumentCount((short) mTxCorePipe.txCore.TxGetInsType());
        // Compares the first two counts, for example {3, 5} returns 3 and {4, 4} returns -1.
        if (pianoCount[0] != pianoCount[1]) {
            return pianoCount[0];
        } else {
            return -1;
        }
    }

    public String getCurPianoDescription()
    {
        String sDescription = "";

        TxCore.JTxInsInfo defaultIns = mTxCorePipe.txCore.TxGetInsInfo();
        TxCore.JTxInsInfo targetIns = null;

        targetIns = mTxCorePipe.txCore.getInstrument(defaultIns);

        // Returns an empty string when no instrument matches; otherwise the brand, plus the model
        // after a space when the model is non-empty.
        if (targetIns != null) {
            sDescription = targetIns._szInsBrand;

            if (!targetIns._szInsModel.isEmpty()) {
                sDescription += " " + targetIns._szInsModel;
            }
        }

        return sDescription;
    }

    public static SharedPreferences getMyPreferences(String sKeyName)
    {
        return mApplication.getSharedPreferences(sKeyName, Context.MODE_PRIVATE);
    }
}
