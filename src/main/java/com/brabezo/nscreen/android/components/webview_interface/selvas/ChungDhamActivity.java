/*
 * Runs a speech-practice screen that records microphone audio or loads bundled sample clips, sends
 * the audio with a target sentence to a recognition server, and reports the outcome both in native
 * views and to a JavaScript page in an embedded WebView. The page drives recording through the
 * AndroidApp bridge, whose calls are posted to a main-thread handler and forwarded to a shared
 * recorder singleton. The recorder reports back through mReocrdHandler, which draws waveforms and
 * pushes volume and timeout events to the page. Server replies arrive through an EduServerClient
 * callback and are moved onto the UI thread before views or the page are updated.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabezo.nscreen.android.R;
import com.brabezo.nscreen.android.components.webview_interface.selvas.data.RecognitionResult;
import com.brabezo.nscreen.android.components.webview_interface.selvas.ui.uiWaveView;
import com.brabezo.nscreen.android.components.webview_interface.selvas.util.ALOG;
import com.brabezo.nscreen.android.components.webview_interface.selvas.util.SelvyUtil;
import com.google.gson.Gson;
import com.selvy.stt.MediaLib.Mp3util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Screen that ties three parties together: native test buttons, the recorder singleton and the
 * WebView page. Each one's events update the others through the bridge object.
 */
public class ChungDhamActivity extends Activity implements View.OnClickListener {
    private uiWaveView                 mCanvas               = null;
    private TextView                   mGuideTextView        = null;
    private TextView                   mInputTextEdit        = null;
    private Button                     mBatchFileBtn         = null;
    private Button                     mBatchRecordBtn       = null;
    private Button                     mStartRecordBtn       = null;
    private Button                     mStopRecordBtn        = null;
    private Button                     mPlayBtn              = null;
    private RelativeLayout             mRelativeLayout       = null;
    private TextView                   mResultTextView       = null;
    private EduServerClient            mEduServerClient      = null;
    private WebView mWebView = null;

    /**
     * Raw resources read as 16-bit little-endian PCM by batchFileTest and batchFilePCMtoMP3Test.
     * They are indexed by mContentsIndex, in step with mInputText.
     */
    private int[] mReferenceResID        = {R.raw.ref0, R.raw.ref1, R
            .raw.snd1, R.raw.snd2, R.raw.snd3};
    /**
     * MP3 counterparts of mReferenceResID, in the same order, read by batchFileMP3Test.
     */
    private int[] mReferenceMP3ResID        = {R.raw.mp3_ref0, R.raw.mp3_ref1, R
            .raw.mp3_snd1, R.raw.mp3_snd2, R.raw.mp3_snd3};
    /**
     * Target sentences in the form the server is sent: words separated by ';' and ending with ';'.
     * batchRecordTest rebuilds this form from user-typed text.
     */
    private String[] mInputText           = {
            "This;is;my;family;",
            "I'm;in;deep;trouble;mom;",
            "She;doesn't;like;salad;",
            "Soup;and;salad;are;good;for;you;",
            "Becky;poured;vegetables;in;the;desk;"
    };
    /**
     * Shared index into mReferenceResID, mReferenceMP3ResID and mInputText. Nothing here changes
     * it, so the first entry is always used.
     */
    private int        mContentsIndex = 0;
    /**
     * Passed as the reference id in every sendMessage call made by this class.
     */
    private final int  mNON_REFERENCE_ID    = -1;

    /**
     * Fail code sent to the page when a success reply cannot be parsed. It differs from the
     * RES_INDEX ordinals, which are never negative.
     */
    private static final int R_UNKWON_FAIL    = -1;

	private final String szURL = "wss://recognition.example:9550/";

    private EduServerClient.Callback mEduServerClient_Callback = null;

    /**
     * Created in initRecord and handed to the recorder singleton, which reports record end, PCM
     * chunks and timeouts through it.
     */
    private Handler mReocrdHandler = null;
    
    private final Handler  mWebViewHandler = new Handler();
    private AndroidBridge mWebviewBridge;
    
    /**
     * The bridge is built here so it already exists when initLayout registers it with the WebView
     * and when any callback sends to it.
     */
    public ChungDhamActivity() {
        mWebviewBridge = new AndroidBridge();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chung_dham);

        // The permission request is asynchronous, so the initialisation below runs whether or not
        // the user has answered yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    100);
        }

        // Layout comes first because the server and recorder callbacks write to mResultTextView,
        // mCanvas and the WebView.
        initLayout();
        initServerClient();
        initRecord();
    }

    public void initServerClient() {
        // Every event is re-posted with runOnUiThread, so the view and WebView calls inside run on
        // the UI thread whichever thread the client calls from.
        mEduServerClient_Callback = new EduServerClient.Callback() {
            @Override
            public void onMessage(int aType, int aLParam, Message message) {
                ALOG.i("[EDU]onMessage aType : " + aType + ", aLParam : " + aLParam);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (aType) {
                            // Recognition OK
                            case EduServerClient.CALLBACK_VALUE.M_RECOGNITION_OK: {
                                try {
                                    Gson gson = new Gson();
                                    // message.obj must be the reply JSON string. A malformed
                                    // reply, a null result or a missing result_string throws, and
                                    // the catch below reports R_UNKWON_FAIL to the page.
                                    String json = (String)message.obj;
                                    RecognitionResult result = gson.fromJson(json, RecognitionResult.class);

									// To Do Process
									result.toString();

                                    // Shows the first recognised string, then the full parsed
                                    // result.
                                    mResultTextView.setText("M_RECOGNITION_OK Input Text : " + result.result_string[0] + "\n");
                                    mResultTextView.append(result.toString());
                                    
                                    // To webview
                                    mWebviewBridge.sendRecogResult(json);
                                    // For webview console
                                    mWebviewBridge.sendLog(json);
                                    
                                } catch (Exception e) {
                                    ALOG.e("[EDU][FAIL]" + e.toString());
                                    e.printStackTrace();
                                    
                                    // To webview - fail
                                    mWebviewBridge.sendRecogResultFail(R_UNKWON_FAIL);
                                }
                            }
                            break;

                            // Process fail
                            case EduServerClient.CALLBACK_VALUE.M_PROCESS_FAIL: {
                                // This text is used only for the toast at the end of the case.
                                String szMessage = "";
                                switch (aLParam) {
                                    // RECOGNITION
                                    case EduServerClient.PROCESS_TYPE.RECOGNITION: {
                                        szMessage = "M_PROCESS_FAIL - RECOGNITION";
                                    }
                                    break;
                                    default: {
                                        szMessage = "M_PROCESS_FAIL - UNKWON TYPE : " + aLParam;
                                    }
                                    break;
                                }

                                String szResultMessage = (String) message.obj;
                                ALOG.e("[EDU][FAIL] message " + szResultMessage);

                                int RES_INDEX;
                                // The fail text is classified by its prefix up to and including
                                // the first colon. For example, "ERR: detail" passes "ERR:" to
                                // getType. With no colon, indexOf gives -1, so type_pos + 1 is 0,
                                // the test fails and the whole message is passed instead.
                                int type_pos = szResultMessage.indexOf(":");
                                if (type_pos + 1 > 0) {
                                    // The enum ordinal becomes the numeric fail code the page
                                    // receives.
                                    RES_INDEX = com.brabezo.nscreen.android.components.webview_interface.selvas.EduServerClient.RES_INDEX.getType(szResultMessage.substring(0, type_pos + 1)).ordinal();
                                } else {
                                    RES_INDEX = com.brabezo.nscreen.android.components.webview_interface.selvas.EduServerClient.RES_INDEX.getType(szResultMessage).ordinal();
                                }

                                ALOG.e("[EDU][FAIL] RES_INDEX " + RES_INDEX);

                                // To process
                                mResultTextView.setText(szResultMessage);

                                // To webview - fail
                                mWebviewBridge.sendRecogResultFail(RES_INDEX);

                                // For webview console
                                mWebviewBridge.sendLog("[M_PROCESS_FAIL] " + szResultMessage +", Type : "+ RES_INDEX );

                                // Uses the application context, so the toast does not hold on to
                                // the activity.
                                Toast.makeText(getApplicationContext(), szMessage, Toast.LENGTH_SHORT).show();

                            }
                            break;
                            default:
                                break;
                        }
                    }
                });
            }
        };

        // If the URI or the client constructor throws, mEduServerClient stays null. play checks
        // for that before using it.
        try {
            URI uri = new URI(szURL);
            mEduServerClient = new EduServerClient(uri, ChungDhamActivity.this);
            mEduServerClient.setCallback(mEduServerClient_Callback);
        } catch (Exception e) {
            ALOG.e("[EDU]Exception : " + e.toString());
            e.printStackTrace();
        }
    }

    public void initRecord() {
        // A Handler built without an explicit looper uses the current thread's looper. Created
        // from onCreate, it runs handleMessage on the main thread, so it may touch mCanvas
        // directly.
        mReocrdHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int aCallbackType = msg.what;

                switch (aCallbackType) {
                    // Record end
                    case Selvy_Edu_Record_Time.MESSAGE_VALUES.M_RECORD_END: {
                        Toast.makeText(getApplicationContext(), "[EVENT]M_RECORD_END ", Toast.LENGTH_SHORT).show();
                    }
                    break;
                    // PCM buffer for UI
                    case Selvy_Edu_Record_Time.MESSAGE_VALUES.M_RECORD_BUFFER: {
                        // Each chunk is drawn and then reduced to a single volume value for the
                        // page.
                        short[] pcmBuffer = (short[]) msg.obj;
                        mCanvas.pushBuffer(pcmBuffer);

                        // Volume is the mean absolute sample value: {100, -300, 200, 0} gives 600
                        // / 4 = 150.0. An empty chunk gives 0 / 0, which is NaN in float
                        // arithmetic.
                        float sum = 0.0f;
                        for (int i = 0; i < pcmBuffer.length; ++i) sum += Math.abs(pcmBuffer[i]);
                        sum = sum / pcmBuffer.length;

                        // To webview
                        mWebviewBridge.sendVol(sum);
                    }
                    break;
                    // Record time out
                    case Selvy_Edu_Record_Time.MESSAGE_VALUES.M_RECORD_TIME_OUT: {
                        // To webview
                        mWebviewBridge.sendTimeout();
                        
                        // For webview console
                        mWebviewBridge.sendLog("sendTimeout");
                    }
                    break;
                    default:
                        // Returning false lets the Handler fall back to its own handleMessage for
                        // message types it does not know.
                        return false;
                }
                return true;
            }
        });

        // Registers the handler with the recorder singleton, so the events above are delivered
        // here.
        Selvy_Edu_Record_Time.getInstalce().setCallback(mReocrdHandler);
    }

    private void initLayout() {
        mGuideTextView = (TextView) findViewById(R.id.guideText);
        // Turns the stored form into readable text: "This;is;my;family;" becomes "This is my
        // family " with a trailing space.
        String szInputText = mInputText[mContentsIndex].replaceAll(";", " ");
        mGuideTextView.setText(szInputText);
        // The guide label is hidden. The same sentence goes into the editable field, and that
        // field is what batchRecordTest reads.
        mGuideTextView.setVisibility(View.GONE);

        mInputTextEdit = (EditText) findViewById(R.id.inputEdit);
        mInputTextEdit.setText(szInputText);

        mStartRecordBtn = (Button) findViewById(R.id.startRecordBtn);
        mStartRecordBtn.setOnClickListener(this);
        mBatchFileBtn = (Button) findViewById(R.id.testBatchFileBtn);
        mBatchFileBtn.setOnClickListener(this);
        mBatchRecordBtn = (Button) findViewById(R.id.batchRecordBtn);
        mBatchRecordBtn.setOnClickListener(this);
        mPlayBtn = (Button) findViewById(R.id.playBtn);
        mPlayBtn.setOnClickListener(this);

        mStartRecordBtn.setEnabled(true);
        mStopRecordBtn = (Button) findViewById(R.id.stopRecordBtn);
        mStopRecordBtn.setOnClickListener(this);

        mRelativeLayout = (RelativeLayout) findViewById(R.id.resultRL);
        // The result panel is hidden, but mResultTextView is still written by the callbacks.
        mRelativeLayout.setVisibility(View.GONE);
        mResultTextView = (TextView) findViewById(R.id.reaultTV);
        mCanvas = (uiWaveView) findViewById(R.id.canvUIProg);

        // mCanvas was just assigned, so the null guard inside passes and the wave view starts
        // empty.
        restCanvas();

        mWebView = (WebView)findViewById(R.id.webView);
        // JavaScript must be on both for the page's calls into AndroidApp and for the javascript:
        // URLs that runJs loads.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Under this name the page can call only the bridge methods marked @JavascriptInterface:
        // onStartRecord, onStopRecord, onBatch and toString.
        mWebView.addJavascriptInterface(mWebviewBridge, "AndroidApp");
        mWebView.loadUrl("https://staging.example/record_test.html");
    }

    /**
     * Clears the native result text and wave view before a new attempt.
     */
    public void resetResultUI() {
        mResultTextView.setText("");
        restCanvas();
    }

    /**
     * Null-guarded so it can run before the wave view has been looked up.
     */
    private void restCanvas() {
        if (mCanvas != null) {
            mCanvas.resetLine();
            mCanvas.resetBuffer();
            mCanvas.setBarType(2);
        }
    }

    @Override
    public void onClick(View v) {
        // Test-button dispatch. Each branch clears the wave view before starting its run.
        switch (v.getId()) {
            case R.id.testBatchFileBtn: {
                resetResultUI();
                mCanvas.resetLine();
                batchFileMP3Test();
            }
            break;
            case R.id.batchRecordBtn: {
                mCanvas.resetLine();
                batchRecordTest();
            }
            break;
            case R.id.startRecordBtn: {
                resetResultUI();
                recordStart();
            }
            break;
            case R.id.stopRecordBtn: {
                recordStop();
            }
            break;
            case R.id.playBtn:
                play();
                break;
        }
    }

    /**
     * Clears the wave view so new chunks start from an empty display, then returns the recorder's
     * start status. runChungDhamRecord forwards that status to the page.
     */
    public int recordStart() {
        mCanvas.resetLine();
        mCanvas.resetBuffer();
        mCanvas.setBarType(2);

        return Selvy_Edu_Record_Time.getInstalce().Record_Start();
    }
    
    /**
     * Passes the limit to the recorder singleton. runChungDhamRecord calls this just before
     * recordStart.
     */
    public void setTimeOut(int aMaxRecodTime) {
        Selvy_Edu_Record_Time.getInstalce().setTimeOut(aMaxRecodTime);
    }

    /**
     * Returns the recorder's stop status, which onStopRecord forwards to the page.
     */
    public int recordStop() {
        return Selvy_Edu_Record_Time.getInstalce().Record_Stop();
    }

    /**
     * Plays whatever buffer the server client holds. Any failure is only logged.
     */
    public void play() {
        try {
            if (mEduServerClient != null)
                AudioPlay.playMP3(mEduServerClient.getBuffer());
        } catch (Exception e) {
            ALOG.e("[EDU]Exception : " + e.toString());
            e.printStackTrace();
        }
    }
       
    public void batchFileTest() {
        try {
            Resources res = this.getResources();
            // Reads the whole PCM resource; available() supplies the size of the byte array.
            InputStream is = res.openRawResource(mReferenceResID[mContentsIndex]);
            DataInputStream dis = new DataInputStream(is);

            int nSize = dis.available();
            byte[] pBuffer = new byte[nSize];
            dis.read(pBuffer);
            dis.close();

            ByteBuffer byteBuffer = ByteBuffer.allocate(pBuffer.length);
            // The byte order must be set before asShortBuffer, because the view takes the order
            // current at its creation.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put(pBuffer);
            // After put, the position sits at the end. Without this rewind the short view would be
            // empty.
            byteBuffer.position(0);

            // Two bytes make one sample, so an odd trailing byte is dropped. For example, 7 bytes
            // give 3 samples.
            int size = pBuffer.length / 2;
            short[] drawBuffer = new short[size];

            ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
            shortBuffer.get(drawBuffer);

            mCanvas.pushBuffer(drawBuffer);
            // The raw PCM bytes, not the shorts, are what gets sent. The shorts are only drawn.
            mEduServerClient.sendMessage(EduServerClient.PROCESS_TYPE.RECOGNITION, mNON_REFERENCE_ID, mInputText[mContentsIndex], pBuffer);
        } catch (Exception e) {
            ALOG.e("[EDU]Exception : " + e.toString());
            e.printStackTrace();
        }
    }

    public void batchFileMP3Test() {
        try {

            // Selvy Stop
            recordStop();

            Resources res = this.getResources();
            InputStream is = res.openRawResource(mReferenceMP3ResID[mContentsIndex]);
            DataInputStream dis = new DataInputStream(is);

            int nSize = dis.available();
            byte[] pBuffer = new byte[nSize];
            dis.read(pBuffer);
            dis.close();

            Mp3util mMp3util = new Mp3util();
            // The returned shorts are only drawn. The MP3 bytes from the resource are sent
            // unchanged.
            short[] drawBuffer = mMp3util.a(pBuffer);

            mCanvas.pushBuffer(drawBuffer);
            mEduServerClient.sendMessage(EduServerClient.PROCESS_TYPE.RECOGNITION, mNON_REFERENCE_ID, mInputText[mContentsIndex], pBuffer);
        } catch (Exception e) {
            ALOG.e("[EDU]Exception : " + e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Same load-and-draw path as batchFileTest, then the samples are passed through Mp3util and
     * only the bytes it reports are sent.
     */
    public void batchFilePCMtoMP3Test() {
        try {

            // Selvy Stop
            recordStop();

            // Raw Data Load
            Resources res = this.getResources();
            InputStream is = res.openRawResource(mReferenceResID[mContentsIndex]);
            DataInputStream dis = new DataInputStream(is);

            int nSize = dis.available();
            byte[] pBuffer = new byte[nSize];
            dis.read(pBuffer);
            dis.close();
            ALOG.i("[EDU] batchFilePCMtoMP3Test pBuffer.length : " + pBuffer.length);

            // Byte to Short
            ByteBuffer byteBuffer = ByteBuffer.allocate(pBuffer.length);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put(pBuffer);
            byteBuffer.position(0);

            int size = pBuffer.length / 2;
            short[] drawBuffer = new short[size];

            ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
            shortBuffer.get(drawBuffer);

            mCanvas.pushBuffer(drawBuffer);
            ALOG.i("[EDU] batchFilePCMtoMP3Test drawBuffer.length : " + drawBuffer.length);

            // Short to MP3
            Mp3util mMp3util = new Mp3util();
            // The output array is as large as the PCM input, and nRet marks how many bytes are
            // valid.
            byte[] sendBuffer = new byte[pBuffer.length];

            int mInChannel = SelvyUtil.VALUE_MP3_DEFAUL_CHANNELS;
            int mSamplerate = SelvyUtil.VALUE_MP3_DEFAUL_SAMPLERATE;;
            int mBitrate = SelvyUtil.VALUE_MP3_DEFAUL_BITRATE;;
            int mEncodemode = SelvyUtil.VALUE_MP3_DEFAUL_MODE;
            int mQuality = SelvyUtil.VALUE_MP3_DEFAUL_QUALITY;
            // Receives the five SelvyUtil defaults, in the order channels, sample rate, bitrate,
            // mode and quality, before the conversion call.
            mMp3util.a(mInChannel, mSamplerate, mBitrate, mEncodemode, mQuality);

            int nRet = mMp3util.a(drawBuffer, sendBuffer);

            byte[] tempBuffer = new byte[nRet];
            // Keeps only the first nRet bytes. If nRet were 1200 with a 32000-byte array, only
            // 1200 bytes would be sent.
            System.arraycopy(sendBuffer, 0, tempBuffer, 0, tempBuffer.length);
            ALOG.i("[EDU] batchFilePCMtoMP3Test sendBuffer.length : " + tempBuffer.length);

            // encodeMP3
            mEduServerClient.sendMessage(EduServerClient.PROCESS_TYPE.RECOGNITION, mNON_REFERENCE_ID, mInputText[mContentsIndex], tempBuffer);
        } catch (Exception e) {
            ALOG.e("[EDU]Exception : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends the last recording with the sentence the user typed, after stopping the recorder.
     */
    public void batchRecordTest() {
        try {

            // Selvy Stop
            recordStop();

            ALOG.i("[EDU] batchRecordTest start");

            // Record Data to Short
            short[] org_s_Buffer = Selvy_Edu_Record_Time.getInstalce().getBuffer();

            // Short to Byte
            ByteBuffer sendByteBuffer = ByteBuffer.allocate(org_s_Buffer.length * 2);
            sendByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            sendByteBuffer.asShortBuffer().put(org_s_Buffer);
            sendByteBuffer.position(0);

            // Input set
            String szInputText = mInputTextEdit.getText().toString();
            // Rebuilds the stored form: "She likes salad" becomes "She;likes;salad;". Each space
            // becomes one ';', so a double space yields an empty word between ';;'.
            szInputText = szInputText.replaceAll(" ", ";");
            if(!szInputText.endsWith(";")) {
                szInputText = szInputText.concat(";");
            }
            ALOG.i("[EDU] batchRecordTest szInputText : " + szInputText);

            // Short to MP3
            Mp3util mMp3util = new Mp3util();
            // Output array of two bytes per sample. nRet below gives the valid length, which is
            // then copied out trimmed.
            byte[] org_b_Buffer = new byte[org_s_Buffer.length * 2];

            int mInChannel = SelvyUtil.VALUE_MP3_DEFAUL_CHANNELS;
            int mSamplerate = SelvyUtil.VALUE_MP3_DEFAUL_SAMPLERATE;;
            int mBitrate = SelvyUtil.VALUE_MP3_DEFAUL_BITRATE;;
            int mEncodemode = SelvyUtil.VALUE_MP3_DEFAUL_MODE;
            int mQuality = SelvyUtil.VALUE_MP3_DEFAUL_QUALITY;
            mMp3util.a(mInChannel, mSamplerate, mBitrate, mEncodemode, mQuality);

            int nRet = mMp3util.a(org_s_Buffer, org_b_Buffer);
            byte[] tempBuffer = new byte[nRet];
            System.arraycopy(org_b_Buffer, 0, tempBuffer, 0, tempBuffer.length);

            // encodeMP3
            ALOG.i("[EDU] batchRecordTest org_Buffer pMP3Byte.length: " + org_b_Buffer.length);
            mEduServerClient.sendMessage(EduServerClient.PROCESS_TYPE.RECOGNITION, mNON_REFERENCE_ID, szInputText, tempBuffer);
            ALOG.i("[EDU] batchRecordTest encode_Buffer nRet: " + nRet);
        } catch (Exception e) {
            ALOG.e("[EDU]Exception : " + e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Entry point for the page's start request. It sets the time limit first so it applies to the
	 * session recordStart opens, then returns the start status to the page.
	 */
	public void runChungDhamRecord(int aMaxTime) {
        setTimeOut(aMaxTime);
        int ret = recordStart();
        mWebviewBridge.sendRecordResult(ret);
    }

    /**
     * Same encode-and-trim path as batchRecordTest, but the sentence, guide text and voice path
     * come from the page and are sent through the six-argument sendMessage. It has no try block,
     * so exceptions reach the posted Runnable.
     */
    public void runChungDham(String aInputText, String aGuideText, String aVoicePath) {

        // Record Data to Short
        short[] org_s_Buffer = Selvy_Edu_Record_Time.getInstalce().getBuffer();

        // Short to Byte
        ByteBuffer sendByteBuffer = ByteBuffer.allocate(org_s_Buffer.length * 2);
        sendByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        sendByteBuffer.asShortBuffer().put(org_s_Buffer);
        sendByteBuffer.position(0);

        ALOG.i("[EDU] runChungDham input_text : " + aVoicePath);


        // Short to MP3
        Mp3util mMp3util = new Mp3util();
        byte[] org_b_Buffer = new byte[org_s_Buffer.length * 2];

        int mInChannel = SelvyUtil.VALUE_MP3_DEFAUL_CHANNELS;
        int mSamplerate = SelvyUtil.VALUE_MP3_DEFAUL_SAMPLERATE;;
        int mBitrate = SelvyUtil.VALUE_MP3_DEFAUL_BITRATE;;
        int mEncodemode = SelvyUtil.VALUE_MP3_DEFAUL_MODE;
        int mQuality = SelvyUtil.VALUE_MP3_DEFAUL_QUALITY;
        mMp3util.a(mInChannel, mSamplerate, mBitrate, mEncodemode, mQuality);

        int nRet = mMp3util.a(org_s_Buffer, org_b_Buffer);
        byte[] tempBuffer = new byte[nRet];
        System.arraycopy(org_b_Buffer, 0, tempBuffer, 0, tempBuffer.length);

        ALOG.i("[EDU] batchRecordTest org_Buffer pMP3Byte.length: " + org_b_Buffer.length);
        
        mEduServerClient.sendMessage(EduServerClient.PROCESS_TYPE.RECOGNITION, mNON_REFERENCE_ID, aInputText, aGuideText, aVoicePath, tempBuffer);
    }

    /**
     * Two-way link to the page. The annotated on* methods receive calls from JavaScript, and the
     * send* methods call appInterface functions in the page through runJs.
     */
    private class AndroidBridge {
        @JavascriptInterface
        public void onStartRecord(final int aMaxTime) {
            // Moves the call from the WebView's JavaScript thread onto mWebViewHandler's thread
            // before it touches the recorder or the WebView.
            mWebViewHandler.post(new Runnable() {
                @Override
                public void run() {                	
                	runChungDhamRecord(aMaxTime);
                }
            });
        }

        @JavascriptInterface
        public void onStopRecord() {
            mWebViewHandler.post(new Runnable() {
                @Override
                public void run() {
                	int ret = recordStop();
                	// Reports the recorder's stop status back to the page.
                	mWebviewBridge.sendRecordStopResult(ret);                	
                }
            });
        }
        
        @JavascriptInterface
        public void onBatch(final String aInputText, final String aGardeText, final String aVoicePath) {
            mWebViewHandler.post(new Runnable() {
                @Override
                public void run() {
                	runChungDham(aInputText, aGardeText, aVoicePath);
                }
            });
        }

        public void sendRecogResult(String aResult) {
        	// aResult is inserted as-is, so the page receives the JSON as an object literal
        	// argument.
        	runJs("appInterface.RecogResult(" + aResult + ");");
        }

        public void sendRecogResultFail(int aType) {
        	runJs("appInterface.RecogResultFail("+aType+");");
        }
        
        public void sendRecordResult(int aRet) {
        	runJs("appInterface.RecordResult("+ aRet +");");
        }

        public void sendRecordStopResult(int aRet) {
        	runJs("appInterface.RecordStopResult("+ aRet +");");
        }

        public void sendTimeout() {
        	runJs("appInterface.RecordTimeout();");
        }

        public void sendVol(float aVol) {
        	// The float is formatted by string concatenation, so the example mean of 150 arrives
        	// as 150.0.
        	runJs("appInterface.receive_volumn("+ aVol +");");
        }

        public void sendLog(String aLog) {
            // Escape for a single-quoted JavaScript string literal
            String escaped = String.valueOf(aLog).replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
        	runJs("appInterface.log('"+ escaped +"');");
        }

        private void runJs(String aCommand) {
            // Evaluates the call in the loaded page. WebView methods must run on the UI thread,
            // and every caller here reaches it from a UI-thread path.
            mWebView.loadUrl("javascript:" + aCommand);
        }
        
        /**
         * Also exposed to JavaScript, and returns the same name under which the bridge is
         * registered.
         */
        @Override
        @JavascriptInterface
        public String toString() {
            return "AndroidApp";
        }
    }
}
