/*
 * Plain mutable holder with public fields and no methods, bundling an EduParam, input text,
 * grading options, a reference id, an optional voice path and a byte buffer.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas.data;

public class EduMessage {
    public EduParam mEduParam;
    public String mInput;
    public boolean mUseGrade;
    public String mGradeText;
    public int mRefID;

    public boolean mUseVoicePath;
    public String mVoicePath;
    public byte[] mBuffer;
}
