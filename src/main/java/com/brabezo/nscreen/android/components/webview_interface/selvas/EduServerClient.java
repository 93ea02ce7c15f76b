/*
 * Runs one speech-recognition exchange with a scoring server over a TLS WebSocket and reports the
 * outcome through a Callback. A sendMessage overload packs the text, the audio bytes and the
 * options into an EduMessage and posts it to a main-looper Handler, which passes it to
 * processExcute. processExcute stores the request in fields that the socket callbacks share,
 * builds a client pinned to a bundled certificate, and connects. From then on, processOnMessage
 * reads the prefix of each server reply and sends the next command, until a result or a failure
 * reaches the Callback and the socket is closed. setCallback must come before any request, because
 * the result and failure paths call the Callback.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brabezo.nscreen.android.R;
import com.brabezo.nscreen.android.components.webview_interface.selvas.data.EduMessage;
import com.brabezo.nscreen.android.components.webview_interface.selvas.data.EduParam;
import com.brabezo.nscreen.android.components.webview_interface.selvas.util.ALOG;
import com.brabezo.nscreen.android.components.webview_interface.selvas.util.LoadKeyStore;

import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class EduServerClient {
    /**
     * Recreated for every request by createWebSocketClient; endProcess and endFailProcess close
     * whichever client is current at that moment.
     */
    private WebSocketClient mWebSocketClient;
    /**
     * Audio bytes of the current request, sent as one binary frame once the server accepts the
     * text.
     */
    private byte[] mEPDBuffer = null;
    /**
     * Text of the current request, appended after the parameter string and a tab in the set_text
     * command.
     */
    private String mInputText = "";

    /**
     * Server address given to the constructor and reused for every connection and retry.
     */
    private URI mURI = null;

    private EduParam mEudParam = null;
    private Callback mCallback = null;

    /**
     * Needed to read the bundled certificate resources in createWebSocketClient.
     */
    private Context mContext = null;

    /**
     * Reply prefixes as the server sends them. All of them except RES_INIT_VOICE_OK end in a
     * colon, because processOnMessage cuts each reply just after its first colon and compares the
     * part that includes the colon.
     */
    public interface EDU_SERVER_MESSAGE {
        String RES_INIT_VOICE_OK = "init_voice_ok";
        String RES_INIT_VOICE_FAIL = "init_voice_fail:";
        String RES_SET_COMMAND_OK = "req_set_command_ok:";
        String RES_SET_COMMAND_FAIL = "req_set_command_fail:";
        String RES_SET_TEXT_OK = "set_text_return:";
        String RES_R_RESULT_OK = "r_result_return:";
        String RES_FRAME_PROC_RETURN = "frame_proc_return:";
        String RES_SET_REFERENCE_RETURN = "set_ref_return:";
        String RES_REF_ID_RESIST_OK = "req_set_ref_id_ok:";
        String RES_REF_RESIST_FAIL = "req_set_ref_id_fail:";
        String RES_ASSESSMENT_RETURN = "assessment_return:";
        String RES_SET_PARAM_OK = "res_set_params_ok:";
        String RES_SET_PARAM_FAIL = "res_set_params_fail:";
        String RES_GET_PARAM_OK = "res_get_params_ok:";
        String RES_GET_PARAM_FAIL = "res_get_params_fail:";
        String RES_SET_GRADE_OK = "set_grade_ok:";
        String RES_SET_GRADE_FAIL = "set_grade_fail:";
        String RES_SET_VOICE_PATH_OK = "set_voice_path_ok:";
        String RES_SET_VOICE_PATH_FAIL = "set_voice_path_fail:";
    }

    /**
     * Command strings sent to the server; those ending in a colon or a bar get a value appended in
     * processOnMessage.
     */
    public interface EDU_SERVER_COMMAND {
        String REQ_INIT_VOICE = "init_voice";
        /**
         * Prefix of the text command; processOnMessage appends the makeParamString output, a tab
         * and the input text, for example set_text:1|V7L1T30P600 followed by a tab and the text.
         */
        String REQ_SET_TEXT_CHUNK = "set_text:1|";
        String REQ_SET_TEXT_LIST = "set_text:0|";
        String REQ_RECOGNITION = "req_set_command:0";
        String REQ_INTONATION = "req_set_command:1";
        String REQ_REF_REGIST = "req_set_command:2";
        String REQ_SET_REF_ID = "req_set_ref_id:";
        String REQ_USER_ASSESSMENT = "req_set_command:3";
        String REQ_R_RESULT = "r_result";
        String REQ_SET_PARAM = "req_set_params:";
        String REQ_SET_GRADE = "set_grade:";
        String REQ_SET_VOICE_PATH = "set_voice_path:";
        String REQ_GET_PARAM = "req_get_params";

        String REQ_SET_TEXT_DEFAULT_PARAM = "V7L1T30P600";

        /**
         * Appended to set_grade: after init_voice_ok only when a request asks for grading without
         * a voice path.
         */
        String REQ_SET_GRADE_DEFAULT_PARAM = "A 15B 35C 35D 15|";

        // default tab
        String REQ_SET_TEXT_DEFAULT_TAB = "\t";

        String REQ_SET_VOICE_PATH_RELATIVE_DEFAULT_PARAM = "android\\test_sample.mp3";
    }

    /**
     * Enum form of the reply prefixes in EDU_SERVER_MESSAGE, with RES_UNKWON for anything else.
     */
    public enum RES_INDEX {

        RES_UNKWON,             //알수 없는 패킷
        RES_INIT_VOICE_OK,      //WebSocket 연결, 초기화 성공
        RES_INIT_VOICE_FAIL,    //WebSocket 연결, 초기화 실패
        RES_SET_COMMAND_OK,     //Command 설정 성공
        RES_SET_COMMAND_FAIL,   //Command 설정 실패
        RES_SET_TEXT_OK,        //Text 설정 성공
        RES_R_RESULT_OK,        //인식 결과 반환 성공
        RES_FRAME_PROC_RETURN,
        RES_SET_REFERENCE_RETURN,
        RES_REF_ID_RESIST_OK,
        RES_REF_RESIST_FAIL,
        RES_ASSESSMENT_RETURN,
        RES_SET_PARAM_OK,
        RES_SET_PARAM_FAIL,
        RES_GET_PARAM_OK,
        RES_GET_PARAM_FAIL,
        RES_SET_GRADE_OK,
        RES_SET_GRADE_FAIL,
        RES_SET_VOICE_PATH_OK,
        RES_SET_VOICE_PATH_FAIL;
        /**
         * Matches the whole string, so pass only the prefix with its colon: "set_text_return:"
         * gives RES_SET_TEXT_OK, while "set_text_return:1" falls through to RES_UNKWON. A null
         * argument throws NullPointerException, as any switch on a String does.
         */
        public static RES_INDEX getType(String strRecv) {
            RES_INDEX index = RES_UNKWON;

            switch (strRecv) {

                case EDU_SERVER_MESSAGE.RES_INIT_VOICE_OK:
                    index = RES_INIT_VOICE_OK;
                    break;
                case EDU_SERVER_MESSAGE.RES_INIT_VOICE_FAIL:
                    index = RES_INIT_VOICE_FAIL;
                    break;
                case EDU_SERVER_MESSAGE.RES_SET_COMMAND_OK:
                    index = RES_SET_COMMAND_OK;
                    break;
                case EDU_SERVER_MESSAGE.RES_SET_COMMAND_FAIL:
                    index = RES_SET_COMMAND_FAIL;
                    break;
                case EDU_SERVER_MESSAGE.RES_SET_TEXT_OK:
                    index = RES_SET_TEXT_OK;
                    break;
                case EDU_SERVER_MESSAGE.RES_R_RESULT_OK:
                    index = RES_R_RESULT_OK;
                    break;
                case EDU_SERVER_MESSAGE.RES_FRAME_PROC_RETURN:
                    index = RES_FRAME_PROC_RETURN;
                    break;
                case EDU_SERVER_MESSAGE.RES_SET_REFERENCE_RETURN:
                    index = RES_SET_REFERENCE_RETURN;
                    break;
                case EDU_SERVER_MESSAGE.RES_REF_ID_RESIST_OK:
                    index = RES_REF_ID_RESIST_OK;
                    break;
                case EDU_SERVER_MESSAGE.RES_REF_RESIST_FAIL:
                    index = RES_REF_RESIST_FAIL;
                    break;
                case EDU_SERVER_MESSAGE.RES_ASSESSMENT_RETURN:
                    index = RES_ASSESSMENT_RETURN;
                    break;
                case EDU_SERVER_MESSAGE.RES_SET_PARAM_OK:
                    index = RES_SET_PARAM_OK;
                    break;
                case EDU_SERVER_MESSAGE.RES_SET_PARAM_FAIL:
                    index = RES_SET_PARAM_FAIL;
                    break;
                case EDU_SERVER_MESSAGE.RES_GET_PARAM_OK:
                    index = RES_GET_PARAM_OK;
                    break;
                case EDU_SERVER_MESSAGE.RES_GET_PARAM_FAIL:
                    index = RES_GET_PARAM_FAIL;
                    break;
                case EDU_SERVER_MESSAGE.RES_SET_GRADE_OK:
                    index = RES_SET_GRADE_OK;
                    break;
                case EDU_SERVER_MESSAGE.RES_SET_GRADE_FAIL:
                    index = RES_SET_GRADE_FAIL;
                    break;
                case EDU_SERVER_MESSAGE.RES_SET_VOICE_PATH_OK:
                    index = RES_SET_VOICE_PATH_OK;
                    break;
                case EDU_SERVER_MESSAGE.RES_SET_VOICE_PATH_FAIL:
                    index = RES_SET_VOICE_PATH_FAIL;
                    break;
                default:
                    break;
            }
            return index;
        }
    }
    /**
     * Protocol name passed to SSLContext.getInstance when the socket is built.
     */
    private final String TXT_SSL_MODE_TLS = "TLS";

    /**
     * Request types accepted by the handler; RECOGNITION is the only step that processExcute and
     * processOnMessage act on.
     */
    public interface PROCESS_TYPE {

        int RECOGNITION = 1;
    }


    /**
     * Type codes passed to Callback.onMessage; of these, only M_RECOGNITION_OK,
     * M_REFERENCE_RESIST_OK and M_PROCESS_FAIL are sent in this class.
     */
    public interface CALLBACK_VALUE {

        int M_RECOGNITION_OK = 1;
        int M_REFERENCE_RESIST_OK = 2;
        int M_ASSESSMENT_OK = 3;
        int M_PROCESS_FAIL = 4;
        int M_ASSESSMENT_FAIL = 5;
        int M_STOP_FAIL = 6;
    }

    /**
     * Positions in a set_ref_return body split on semicolons: the return flag, then the state
     * flag, then the reference id.
     */
    public interface REF_RESULT_INDEX {

        int RETURN = 0;
        int STATE = 1;
        int OBJ = 2;
    }

    //***********************************************************************************
    // Member variable
    //***********************************************************************************
    private boolean mProcessing = false;
    final int ASSESSMENT_SUCESS_PARAM_LEN = 3;
    /**
     * Body value that means success in set_text_return and frame_proc_return replies.
     */
    public final String TEXT_RETURN_SUCESS = "1";

    /**
     * Set to the request's id in processExcute and replaced by the id from a successful
     * set_ref_return.
     */
    private int mReferenceID = -1;
    /**
     * Current request type. It stays -1 until the first request, then holds the step processExcute
     * last ran. It steers the replies after init, grade and voice path, and it is reported as the
     * value on failure.
     */
    private int mProcessStep = -1;

    //***********************************************************************************
    // Constructor
    //***********************************************************************************
    public EduServerClient(URI uri, Context pContext) {
        try {
            mContext = pContext;
            mURI = uri;

        } catch (Exception e) {
            ALOG.e("[EDU][FAIL]" + e.toString());
            e.printStackTrace();
        }
        mEudParam = new EduParam();
    }

    /**
     * Receives every result and failure report; set it before sending a request.
     */
    public void setCallback(EduServerClient.Callback pCallback) {

        mCallback = pCallback;
    }

    /**
     * Start - Property
     */

    public byte[] getBuffer() {
        return mEPDBuffer;
    }

    public String getInputText() {
        return mInputText;
    }

    /**
     * End - Property
     */

    /*********************************************************************
     * 서버에 전송할 파라메터 생성
     *********************************************************************/
    private String makeParamString(EduParam pEduParam) {

        // Concatenates four EduParam fields, each behind a letter tag, in the order V, L, T, P.
        // For example, v_profile 7, level 1, tm_limit 30 and pause_th 600 give V7L1T30P600, the
        // same shape as REQ_SET_TEXT_DEFAULT_PARAM.
        String param = "";

        EduParam eduParam = pEduParam;

        // 우선 파라메터에 필요한 값을 따로 적지 않고 그대로 뽑아내도록 한다.
        param = param.concat("V"+eduParam.v_profile);
        param = param.concat("L"+eduParam.level);
        param = param.concat("T"+eduParam.tm_limit);
        param = param.concat("P"+eduParam.pause_th);

        return param;
    }

    //***********************************************************************************
    // Public
    //***********************************************************************************

    public boolean sendMessage(int pAction, int iId, String pText, byte[] pBuffer) {

        // Plain request: grade and voice path are off, so after init_voice_ok the client goes
        // straight to the recognition command, and a fresh EduParam supplies the text parameters.
        // pAction must be PROCESS_TYPE.RECOGNITION, since the handler ignores any other what
        // value. The method always returns true; the outcome arrives later through the Callback.
        EduMessage eduMessage = new EduMessage();
        eduMessage.mRefID = iId;
        eduMessage.mInput = pText;
        eduMessage.mBuffer = pBuffer;
        eduMessage.mUseGrade = false;
        eduMessage.mUseVoicePath = false;
        eduMessage.mEduParam = new EduParam();
        Message msg = new Message();
        msg.what = pAction;
        msg.obj = eduMessage;
        // Posting moves the work to the main looper, so the call returns before any connection is
        // made.
        mEduHandler.sendMessage(msg);
        return true;
    }

    /**
     * Same as the plain overload but with both options on. After init_voice_ok the client sends
     * pVoicePath; on set_voice_path_ok it sends pGrade; only after set_grade_ok does it ask for
     * recognition.
     */
    public boolean sendMessage(int pAction, int iId, String pText, String pGrade, String pVoicePath, byte[] pBuffer) {

        EduMessage eduMessage = new EduMessage();
        eduMessage.mRefID = iId;
        eduMessage.mInput = pText;
        eduMessage.mBuffer = pBuffer;
        eduMessage.mUseGrade = true;
        eduMessage.mGradeText = pGrade;
        eduMessage.mUseVoicePath = true;
        eduMessage.mVoicePath = pVoicePath;
        eduMessage.mEduParam = new EduParam();
        Message msg = new Message();
        msg.what = pAction;
        msg.obj = eduMessage;
        mEduHandler.sendMessage(msg);
        return true;
    }

    /**
     * Like the previous overload, except that iModel becomes the level field, which appears after
     * L in the set_text parameters; iModel 2, for example, puts L2 in the parameter string.
     */
    public boolean sendMessage(int pAction, int iId, int iModel, String pText, String pGrade, String pVoicePath, byte[] pBuffer) {

        EduMessage eduMessage = new EduMessage();
        eduMessage.mRefID = iId;
        eduMessage.mInput = pText;
        eduMessage.mBuffer = pBuffer;
        eduMessage.mUseGrade = true;
        eduMessage.mGradeText = pGrade;
        eduMessage.mUseVoicePath = true;
        eduMessage.mVoicePath = pVoicePath;
        eduMessage.mEduParam = new EduParam();
        eduMessage.mEduParam.level = iModel;
        Message msg = new Message();
        msg.what = pAction;
        msg.obj = eduMessage;
        mEduHandler.sendMessage(msg);
        return true;
    }

    //***********************************************************************************
    // Private
    //***********************************************************************************

    private void createWebSocketClient(final URI uri, final EduMessage aEduMessage, final Boolean isNewCert) {

        ALOG.i("[EDU]createWebSocketClient");

        mProcessing = true;

        try {
            // Each call builds a new client and replaces the field, so the socket callbacks and
            // endProcess act on the newest client. The anonymous client captures uri and the
            // request so that a retry can rebuild it.
            mWebSocketClient = new WebSocketClient(uri) {
                // Set once the connection opens; an error before that fails the request.
                boolean mOpened = false;

                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    // Marks that the handshake succeeded, so later errors are no longer reported
                    // as a failed request.
                    mOpened = true;
                    ALOG.i("[EDU]onOpen!! - mGradeText : " + aEduMessage.mGradeText );
                    ALOG.i("[EDU]onMessage send - init_voice");
                    // init_voice is the first command of every exchange; its reply starts the
                    // chain in processOnMessage.
                    mWebSocketClient.send(EDU_SERVER_COMMAND.REQ_INIT_VOICE);
                }

                @Override
                public void onMessage(String pMessage) {
                    processOnMessage(pMessage, aEduMessage);
                }

                @Override
                public void onClose(int i, String s, boolean b) {
                    ALOG.i("[EDU]onClose!! - code : " + i + ", reason : " + s);
                }

                @Override
                public void onError(Exception e) {
                    ALOG.i("[EDU]onError!! - " + e.toString());
                    Log.d("isNewCert", isNewCert.toString());

                    // 새 인증서로 핸드셰이크에 실패하면 기존 인증서로 다시 연결한다.
                    if( e.getClass().getCanonicalName().contains("SSLHandshakeException") && isNewCert ) {
                        // The rebuilt client gets isNewCert false, so the old certificate is tried
                        // once and a second handshake failure takes the else branch.
                        createWebSocketClient(uri,aEduMessage, false);
                        mWebSocketClient.connect();
                    }
                    else {
                        ALOG.i("error type", e.getClass().getCanonicalName());
                        // Errors after onOpen are only logged here; before onOpen, the request is
                        // reported as failed and the socket is closed.
                        if (!mOpened) endFailProcess("[EDU]onError : " + e);
                    }
                }
            };

            LoadKeyStore ServerCert =  new LoadKeyStore(mContext);
            // Chooses the bundled certificate that the keystore holds: crt_new on the first
            // attempt, crt on the retry.
            KeyStore ks = ServerCert.LoadCrt(isNewCert ? R.raw.crt_new : R.raw.crt);

            // The trust managers come from that keystore alone, so the server must present a chain
            // it accepts.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            SSLContext sslContext = SSLContext.getInstance(TXT_SSL_MODE_TLS);

            sslContext.init(null, tmf.getTrustManagers(), null);

            SSLSocketFactory factory = sslContext.getSocketFactory();
            // The client uses this TLS socket rather than opening its own, which is how the
            // certificate choice takes effect.
            mWebSocketClient.setSocket(factory.createSocket());

        } catch ( Exception e) {
            // A setup failure is only logged here; no failure callback is sent from this point.
            ALOG.i("[EDU]Exception!! : " + e.toString());
            e.printStackTrace();
        }
    }

    private void processOnMessage(String pMessage, final EduMessage aEduMessage) {

        ALOG.i("[EDU]processOnMessage!! - " + pMessage + ", length : " + pMessage.length());

        String szPrefixResult = "";
        String szResultString = "";

        StringBuilder sb = new StringBuilder();

        // 서버에서 : 로 구분자를 사용하기 때문에 분리해 줌.
        int splitIndex = pMessage.indexOf(":") + 1; // for remove :, put + 1.
        // splitIndex is one past the first colon. "set_text_return:1" gives 16, so the prefix is
        // "set_text_return:" and the body from index 16 is "1". "init_voice_ok" has no colon, so
        // it gives 0 and the whole reply is used as the prefix.
        if (splitIndex > 0) {
            szPrefixResult = pMessage.substring(0, splitIndex);
        } else {
            szPrefixResult = pMessage;
        }

        ALOG.i("[EDU]onMessage!! -  szPrefixResult :" + szPrefixResult);

        // Each case either sends the next command or ends the exchange; any reply not listed goes
        // to default and fails the request.
        switch (szPrefixResult) {
            case EDU_SERVER_MESSAGE.RES_INIT_VOICE_OK:   //"init_voice_ok":
                // With a voice path the next step is set_voice_path; otherwise, with grading, the
                // default grade is sent; otherwise the recognition command is sent when the
                // current step is RECOGNITION.
                if (aEduMessage.mUseVoicePath) {
                    ALOG.i("[EDU]onMessage send - set_voice_path:" + aEduMessage.mVoicePath);
                    mWebSocketClient.send(EDU_SERVER_COMMAND.REQ_SET_VOICE_PATH + aEduMessage.mVoicePath);
                    break;
                }
                else if (aEduMessage.mUseGrade) {
                    ALOG.i("[EDU]onMessage send set_grade:" + EDU_SERVER_COMMAND.REQ_SET_GRADE_DEFAULT_PARAM);
                    mWebSocketClient.send(EDU_SERVER_COMMAND.REQ_SET_GRADE + EDU_SERVER_COMMAND.REQ_SET_GRADE_DEFAULT_PARAM);
                    break;
                }
                else if(mProcessStep == PROCESS_TYPE.RECOGNITION) {
                    ALOG.i("[EDU]onMessage send " + EDU_SERVER_COMMAND.REQ_RECOGNITION);
                    mWebSocketClient.send(EDU_SERVER_COMMAND.REQ_RECOGNITION);
                    break;
                }
                break;

            case EDU_SERVER_MESSAGE.RES_INIT_VOICE_FAIL: //"init_voice_fail:":
                ALOG.i("eduserver : INIT_VOICE_FAIL");
                endFailProcess(pMessage);
                break;

            case EDU_SERVER_MESSAGE.RES_SET_GRADE_OK: //"set_grade_ok:":
                // The grade was accepted, so the recognition command follows.
                if (mProcessStep == PROCESS_TYPE.RECOGNITION) {
                    ALOG.i("[EDU]onMessage send " + EDU_SERVER_COMMAND.REQ_RECOGNITION);
                    mWebSocketClient.send(EDU_SERVER_COMMAND.REQ_RECOGNITION);
                    break;
                }
                break;

            case EDU_SERVER_MESSAGE.RES_SET_GRADE_FAIL: //RES_SET_GRADE_FAIL
                ALOG.i("eduserver : SER_GRADE_FAIL");
                endFailProcess(pMessage);
                break;

            case EDU_SERVER_MESSAGE.RES_SET_VOICE_PATH_OK://"set_voice_path_ok:":
                // The voice path was accepted, so the request's own grade text goes next, not the
                // default grade used when no path is set.
                if (aEduMessage.mUseGrade) {
                    ALOG.i("[EDU]onMessage send set_grade:"+aEduMessage.mGradeText);
                    mWebSocketClient.send(EDU_SERVER_COMMAND.REQ_SET_GRADE + aEduMessage.mGradeText);
                    break;

                }
                // 만일 SET_GRADE 를 사용하지 않는다면 바로 요청 따라가준다.
                else if(mProcessStep == PROCESS_TYPE.RECOGNITION) {
                    ALOG.i("[EDU]onMessage send " + EDU_SERVER_COMMAND.REQ_RECOGNITION);
                    mWebSocketClient.send(EDU_SERVER_COMMAND.REQ_RECOGNITION);
                    break;
                }
                break;

            case EDU_SERVER_MESSAGE.RES_SET_VOICE_PATH_FAIL: //"set_voice_path_fail:":
                ALOG.i("eduserver : PATH_FAIL");
                endFailProcess(pMessage);
                break;

            // Parameter replies that succeed need no follow-up command.
            case EDU_SERVER_MESSAGE.RES_GET_PARAM_OK: //"res_get_params_ok:":
            case EDU_SERVER_MESSAGE.RES_SET_PARAM_OK: //"res_set_params_ok:":
                break;

            case EDU_SERVER_MESSAGE.RES_GET_PARAM_FAIL: //"res_get_params_fail:":
            case EDU_SERVER_MESSAGE.RES_SET_PARAM_FAIL: //"res_set_params_fail:":
                ALOG.i("eduserver : PARAM_FAIL");
                endFailProcess(pMessage);
                break;

            //요청: req_set_command:0
            case EDU_SERVER_MESSAGE.RES_SET_COMMAND_OK: //"req_set_command_ok:":
                // SET_TEXT 시에는 text 에 param 정보도 넣어주므로 함께 구현해 주어야 함.
                ALOG.i("[EDU]onMessage send " + EDU_SERVER_COMMAND.REQ_SET_TEXT_CHUNK);
                // The parameters come from the request's EduParam, but the text comes from
                // mInputText, which processExcute set for the current request.
                mWebSocketClient.send(EDU_SERVER_COMMAND.REQ_SET_TEXT_CHUNK + makeParamString(aEduMessage.mEduParam) + EDU_SERVER_COMMAND.REQ_SET_TEXT_DEFAULT_TAB + mInputText);
                break;

            case EDU_SERVER_MESSAGE.RES_SET_COMMAND_FAIL: //"req_set_command_fail:":
                ALOG.i("eduserver : SET_COMMANC_FAIL");
                endFailProcess(pMessage);
                break;

            //녹음된 음성 데이터를 서버로 전송한다.
            case EDU_SERVER_MESSAGE.RES_SET_TEXT_OK: //"set_text_return:":
                // A body of "1" means the text was accepted, and the audio then goes out as a
                // single binary frame; any other body fails the request.
                szResultString = pMessage.substring(splitIndex, pMessage.length());
                if (szResultString.equals(TEXT_RETURN_SUCESS)) {

                    ALOG.i("[EDU]onMessage send PCM Buffer, length : " + mEPDBuffer.length);

                    mWebSocketClient.send(mEPDBuffer);



                } else {
                    ALOG.i("[EDU][FAIL] EDU_SERVER_MESSAGE_SET_TEXT_OK" + szResultString);
                    endFailProcess(pMessage);
                }
                break;
            case EDU_SERVER_MESSAGE.RES_FRAME_PROC_RETURN: //"frame_proc_return:":
                ALOG.i("eduserver : " + pMessage);
                // A frame-processing reply of "1" triggers r_result; any other body fails the
                // request.
                szResultString = pMessage.substring(splitIndex, pMessage.length());
                if (szResultString.equals(TEXT_RETURN_SUCESS)) {

                    ALOG.i("[EDU]onMessage send r_result");

                    mWebSocketClient.send(EDU_SERVER_COMMAND.REQ_R_RESULT);
                } else {
                    ALOG.i("eduserver : TEXT_RETURN_IS_FAIL" + szResultString);
                    endFailProcess(pMessage);
                }
                break;

            case EDU_SERVER_MESSAGE.RES_R_RESULT_OK: //                               "r_result_return:":
                // Everything after the colon is the recognition result. It is handed to the
                // Callback as msg.obj with value 0 before the socket is closed, and an exception
                // thrown from the callback becomes a failure report.
                szResultString = pMessage.substring(splitIndex, pMessage.length());
                try {
                    Message msg = new Message();
                    msg.obj = szResultString;

                    mCallback.onMessage(CALLBACK_VALUE.M_RECOGNITION_OK, 0, msg);
                    endProcess("");
                } catch (Exception e) {
                    ALOG.e("[EDU][FAIL]" + e.toString());
                    e.printStackTrace();
                    sb = new StringBuilder().append("[EDU]Exception RecognitionResult : ").append(e.toString());
                    ALOG.i("eduserver : Exception :" + e.toString());
                    endFailProcess(pMessage);
                }

                break;

            // Assessment replies, like reference-id replies below, are accepted without any
            // further command.
            case EDU_SERVER_MESSAGE.RES_ASSESSMENT_RETURN: //                               "assessment_return:":
                break;

            case EDU_SERVER_MESSAGE.RES_REF_RESIST_FAIL: //                                  RES_REF_RESIST_FAIL:
                sb = new StringBuilder().append("[EDU][FAIL]RES_REF_RESIST_FAIL : ").append(pMessage);
                ALOG.i("eduserver : RES_REF_RESIST_FAIL");
                endFailProcess(pMessage);
                break;

            case EDU_SERVER_MESSAGE.RES_REF_ID_RESIST_OK: //                 RES_REF_ID_RESIST_OK:
                break;

            case EDU_SERVER_MESSAGE.RES_SET_REFERENCE_RETURN: //RES_SET_REFERENCE_RETURN:
                // The body is return;state;id. For example, "1;1;42" stores reference id 42 and
                // reports it as the callback value, while anything other than "1" in either flag
                // fails the request.
                szResultString = pMessage.substring(splitIndex, pMessage.length());
                String szResultList[] = szResultString.split(";");
                if (szResultList[REF_RESULT_INDEX.RETURN].equals("1") && szResultList[REF_RESULT_INDEX.STATE].equals("1")) {
                    sb.append("[EDU][SUCESS]onMessage RES_SET_REFERENCE_RETURN : ").append(szResultString);
                    mReferenceID = Integer.parseInt(szResultList[REF_RESULT_INDEX.OBJ]);
                    // The report and the close happen only when a Callback is set.
                    if (mCallback != null) {
                        mCallback.onMessage(CALLBACK_VALUE.M_REFERENCE_RESIST_OK, mReferenceID, null);
                        endProcess(sb.toString());
                    }

                } else {
                    sb.append("[EDU][FAIL]onMessage RES_SET_REFERENCE_RETURN : ").append(szResultString);
                    ALOG.i("eduserver : REF_RESULT_INDEX_IS_NOT_SUCCESS");
                    endFailProcess(pMessage);
                }
                break;
            default:
                // Unknown prefixes are reported as failures, with the whole reply included in the
                // text.
                sb = new StringBuilder().append("[EDU]onMessage default : ").append(pMessage);
                ALOG.i("eduserver : DEFAULT_FAIL");
                endFailProcess(sb.toString());
                break;
        }
    }

    private void processExcute(int processStep, final EduMessage message) {

        ALOG.i("[EDU]processExcute : " + processStep);
        // These fields are shared with the socket callbacks and describe one request at a time; a
        // new request replaces them.
        mReferenceID = message.mRefID;
        mInputText = message.mInput;
        mEPDBuffer = message.mBuffer;
        mProcessStep = processStep;

        switch (processStep) {
            case PROCESS_TYPE.RECOGNITION:

                // Every request starts with the new certificate; onError falls back to the old one
                // after a handshake failure.
                createWebSocketClient(mURI, message, true);
                mWebSocketClient.connect();

                break;
        }
    }

    private void endProcess(String pMessage) {

        ALOG.i("[EDU]endProcess : " + pMessage);
        // Closes without a callback; the success paths report to the Callback before calling this.
        mWebSocketClient.close();
    }

    private void endFailProcess(String pMessage) {
        ALOG.i("[EDU]endFailProcess : " + pMessage);
        Message msg = new Message();
        msg.obj = pMessage;

        // The value is the current step and msg.obj carries the failure text; the socket is closed
        // afterwards.
        mCallback.onMessage(CALLBACK_VALUE.M_PROCESS_FAIL, mProcessStep, msg);
        mWebSocketClient.close();

    }

    /**
     * Bound to the main looper, so sendMessage can be called from any thread while processExcute
     * and connect run on the main thread.
     */
    Handler mEduHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only RECOGNITION requests are handled; any other what value is ignored.
            if (msg.what == PROCESS_TYPE.RECOGNITION) {
                final EduMessage eduMessage = (EduMessage) msg.obj;
                processExcute(PROCESS_TYPE.RECOGNITION, eduMessage);
            }


        }
    };

    public interface Callback {

        /**
         * type is a CALLBACK_VALUE code, and value and msg depend on it. Recognition sends value 0
         * with the result string in msg.obj. Reference registration sends the reference id with a
         * null msg. A failure sends the step with the failure text in msg.obj.
         */
        void onMessage(int type, int value, Message msg);

    }

}
