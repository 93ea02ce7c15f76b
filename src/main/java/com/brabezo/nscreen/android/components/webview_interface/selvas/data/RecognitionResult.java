/*
 * Holds one scored speech recognition result as public fields at three levels (sentence, word and
 * phoneme), plus end-point (EPD) positions, SNR, words per minute, and the input settings and text
 * that produced it. Instances are passed as Parcelables: writeToParcel and the Parcel constructor
 * use one fixed field order, 2D int arrays go through a count-prefixed read/write helper pair, and
 * CREATOR links unmarshalling to the constructor. The class is also Serializable. The
 * RecognitionResultI and ResultInfo getters read the fields directly. Some go through
 * checkArrayNIndex, so a bad index yields null or -1, while others index the arrays as is.
 * checkData validates the word-level arrays as a set.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

public class RecognitionResult implements Parcelable, RecognitionResultI, ResultInfo, Serializable {

    /**
     * Kept fixed so Java serialization can still read streams written by this class; changing it
     * makes those streams fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -9104245670811570950L;

    public int nInputLevel;
    public int nInputProfile;
    public int nInputPauseThreshold;
    public int iTextForm;
    /**
     * Starts as "" rather than null, so getOriginalString can replace and trim on a freshly
     * constructed instance; the Parcel constructor can still set it to null if null was written.
     */
    public String szInputText = "";

    // 문장 인식 결과
    public int result_cnt = 0;
    /**
     * Nothing here ties result_cnt to this array's length; toString prints both, so a mismatch
     * shows up there.
     */
    public String result_string[] = null;

    public String score_grade;

    public int result_score[] = null;

    public int total_score = 0;

    // 단어 단위 인식 결과
    public int word_cnt = 0;
    /**
     * Parallel to word_score and word_position: checkData requires all three to be non-null with
     * the same length, while getWordCount reports word_cnt instead of this length.
     */
    public String[] word = null;

    public int[] word_score = null;

    /**
     * One row per word, read as a pair: checkData requires exactly two entries per row, and
     * toString prints only entries 0 and 1 of each row.
     */
    public int[][] word_position = null;

    // 음소 단위 인식 결과
    public String phoneme_in_word[] = null;
    /**
     * Indexed by word; getPhonemeInWord, getPhonemeCountInWord and getPhonemeScoreInWord read
     * these arrays directly, so a null array or out-of-range index throws.
     */
    public int phoneme_cnt_in_word[] = null;
    public int[][] phoneme_score_in_word = null;
    /**
     * One row per word; getPhonemePositionInWord copies two consecutive ints out of a row starting
     * at the given offset.
     */
    public int[][] phoneme_position_in_word = null;

    /**
     * Read element by element by getWordStressScore with no index check.
     */
    public int[] word_stress = null;

    // EPD 정보
    public int bEPD = 0;
    /**
     * getEpdPos hands out this same array reference, so a caller that writes into it changes this
     * result.
     */
    public int[] EPD_position = null;

    // 입력 음성의 SNR 정보
    public int nSNR = 0;

    /**
     * Reported through ResultInfo.getEpdLen.
     */
    public int EPD_sample_cnt = 0;

    public int wpm = 0;

    /** Constructor */
    public RecognitionResult() {
    }

    /**
     * The read order must match writeToParcel field for field, since a Parcel is positional.
     */
    protected RecognitionResult(Parcel in) {
        nInputLevel = in.readInt();
        nInputProfile = in.readInt();
        nInputPauseThreshold = in.readInt();
        iTextForm = in.readInt();
        szInputText = in.readString();
        result_cnt = in.readInt();
        result_string = in.createStringArray();
        result_score = in.createIntArray();
        total_score = in.readInt();
        word = in.createStringArray();
        // word_cnt comes after the word array because writeToParcel writes it there; the count is
        // whatever was stored and is not derived from word.length.
        word_cnt = in.readInt();
        word_score = in.createIntArray();
        // Consumes the row count and rows that write2DintArray produced at the matching point in
        // writeToParcel.
        word_position = read2DintArray(in);
        phoneme_in_word = in.createStringArray();
        phoneme_cnt_in_word = in.createIntArray();
        phoneme_score_in_word = read2DintArray(in);
        phoneme_position_in_word = read2DintArray(in);
        bEPD = in.readInt();
        EPD_sample_cnt = in.readInt();
        nSNR = in.readInt();
        EPD_position = in.createIntArray();
        word_stress = in.createIntArray();
        wpm = in.readInt();
        // score_grade is last on both sides; any new field has to go at the same position in this
        // constructor and in writeToParcel.
        score_grade = in.readString();
    }

    /**
     * Android's Parcel unmarshalling looks up this public static CREATOR field to rebuild
     * instances; createFromParcel simply runs the Parcel constructor.
     */
    public static final Creator<RecognitionResult> CREATOR = new Creator<RecognitionResult>() {
        @Override
        public RecognitionResult createFromParcel(Parcel in) {
            return new RecognitionResult(in);
        }

        @Override
        public RecognitionResult[] newArray(int size) {
            // Returns an array of nulls of the requested size, as Parcel's typed-array reads
            // expect.
            return new RecognitionResult[size];
        }
    };

    @Override
    public String toString() {
        // Builds one line per field. Arrays print as name[length] : {a,b,} with a trailing comma,
        // and null arrays print as name:null; for example, word {"I","am"} gives word[2] :
        // {I,am,}.
        StringBuilder sBuilder = new StringBuilder();

        sBuilder.append("result_cnt : ").append(result_cnt).append("\n");

        if (result_string == null) {
            sBuilder.append("result_string:null");
        } else {
            sBuilder.append("result_string[" + result_string.length + "] : {");
            for (int i = 0; i < result_string.length; i++) {
                sBuilder.append(result_string[i] + ",");
            }
            sBuilder.append("}");
        }
        sBuilder.append("\n");

        sBuilder.append("score_grade : ").append(score_grade).append("\n");

        if (result_score == null) {
            sBuilder.append("result_score:null");
        } else {
            sBuilder.append("result_score[" + result_score.length + "] : {");
            for (int i = 0; i < result_score.length; i++) {
                sBuilder.append(result_score[i] + ",");
            }
            sBuilder.append("}");
        }
        sBuilder.append("\n");

        sBuilder.append("total_score : ").append(total_score).append("\n");

        sBuilder.append("word_cnt : ").append(word_cnt).append("\n");

        if (word == null) {
            sBuilder.append("word:null");
        } else {
            sBuilder.append("word[" + word.length + "] : {");
            for (int i = 0; i < word.length; i++) {
                sBuilder.append(word[i] + ",");
            }
            sBuilder.append("}");
        }
        sBuilder.append("\n");

        if (word_score == null) {
            sBuilder.append("word_score:null");
        } else {
            sBuilder.append("word_score[" + word_score.length + "] : {");
            for (int i = 0; i < word_score.length; i++) {
                sBuilder.append(word_score[i] + ",");
            }
            sBuilder.append("}");
        }
        sBuilder.append("\n");

        if (word_position == null) {
            sBuilder.append("word_position:null");
        } else {
            // The header always shows [2], and each row prints only entries 0 and 1 regardless of
            // its length.
            sBuilder.append("word_position[" + word_position.length + "][2] : {");
            for (int i = 0; i < word_position.length; i++) {
                sBuilder.append("{" + word_position[i][0] + "," + word_position[i][1] + "},");
            }
            sBuilder.append("}");
        }
        sBuilder.append("\n");

        if (phoneme_in_word == null) {
            sBuilder.append("phoneme_in_word:null");
        } else {
            sBuilder.append("phoneme_in_word[" + phoneme_in_word.length + "] : {");
            for (int i = 0; i < phoneme_in_word.length; i++) {
                sBuilder.append(phoneme_in_word[i] + ",");
            }
            sBuilder.append("}");
        }
        sBuilder.append("\n");

        if (phoneme_cnt_in_word == null) {
            sBuilder.append("phoneme_cnt_in_word: null");
        } else {
            sBuilder.append("phoneme_cnt_in_word[" + phoneme_cnt_in_word.length + "] : {");
            for (int i = 0; i < phoneme_cnt_in_word.length; i++) {
                sBuilder.append(phoneme_cnt_in_word[i] + ",");
            }
            sBuilder.append("}");
        }
        sBuilder.append("\n");

        if (phoneme_score_in_word == null) {
            sBuilder.append("phoneme_score_in_word: null");
        } else {
            sBuilder.append("phoneme_score_in_word[" + phoneme_score_in_word.length + "] : {");
            for (int i = 0; i < phoneme_score_in_word.length; i++) {
                sBuilder.append("{");
                // Each row is null-checked on its own because read2DintArray returns null rows
                // when null rows were written.
                if (phoneme_score_in_word[i] == null) {
                    sBuilder.append("null");
                } else {
                    for (int j = 0; j < phoneme_score_in_word[i].length; j++) {
                        sBuilder.append(phoneme_score_in_word[i][j] + ",");
                    }
                }
                sBuilder.append("},");
            }
            sBuilder.append("}");
        }
        sBuilder.append("\n");

        if (phoneme_position_in_word == null) {
            sBuilder.append("phoneme_position_in_word: null");
        } else {
            sBuilder.append("phoneme_position_in_word[" + phoneme_position_in_word.length + "] : {");
            for (int i = 0; i < phoneme_position_in_word.length; i++) {
                sBuilder.append("{");
                if (phoneme_position_in_word[i] == null) {
                    sBuilder.append("null");
                } else {
                    for (int j = 0; j < phoneme_position_in_word[i].length; j++) {
                        sBuilder.append(phoneme_position_in_word[i][j] + ",");
                    }
                }
                sBuilder.append("},");
            }
            sBuilder.append("}");
        }
        sBuilder.append("\n");

        if (word_stress == null) {
            sBuilder.append("word_stress: null");
        } else {
            sBuilder.append("word_stress[" + word_stress.length + "] : {");
            for (int i = 0; i < word_stress.length; i++) {
                sBuilder.append(word_stress[i] + ",");
            }
            sBuilder.append("}");
        }
        sBuilder.append("\n");

        sBuilder.append("bEPD : ").append(bEPD).append("\n");

        if (EPD_position == null) {
            sBuilder.append("EPD_position: null");
        } else {
            sBuilder.append("EPD_position[" + EPD_position.length + "] : {");
            for (int i = 0; i < EPD_position.length; i++) {
                sBuilder.append(EPD_position[i] + ",");
            }
            sBuilder.append("}");
        }
        sBuilder.append("\n");

        sBuilder.append("EPD_sample_cnt : ").append(EPD_sample_cnt).append("\n");

        sBuilder.append("nSNR : ").append(nSNR).append("\n");

        sBuilder.append("wpm : ").append(wpm).append("\n");

        // The input settings are printed last even though writeToParcel writes them first.
        sBuilder.append("nInputLevel : ").append(nInputLevel).append("\n");
        sBuilder.append("nInputProfile : ").append(nInputProfile).append("\n");
        sBuilder.append("nInputPauseThreshold : ").append(nInputPauseThreshold).append("\n");
        sBuilder.append("iTextForm : ").append(iTextForm).append("\n");
        sBuilder.append("szInputText : ").append(szInputText).append("\n");

        return sBuilder.toString();
    }

    /** 2차원 정수 배열 읽기 */
    int[][] read2DintArray(Parcel in) {
        // The layout is a row count followed by one int array per row; a count of -1 is a null
        // array. A null row written by writeIntArray comes back as null from createIntArray.
        int _2DArrayLength = in.readInt();
        // Any negative count, not only the -1 that write2DintArray writes, yields a null array.
        if (_2DArrayLength < 0) return null;
        int[][] ret2DArray = new int[_2DArrayLength][];
        for (int i = 0; i < _2DArrayLength; i++) {
            // createIntArray reads the length prefix that writeIntArray wrote, so rows keep their
            // own lengths; for example, rows {1,2} and {3} come back as lengths 2 and 1.
            ret2DArray[i] = in.createIntArray();
        }
        return ret2DArray;
    }

    /** 2차원 정수 배열 쓰기 */
    void write2DintArray(Parcel out, int[][] source_2DintArray) {
        // Writes the layout read2DintArray expects: the row count, then each row in order. A null
        // array is written as the count -1.
        if (source_2DintArray == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(source_2DintArray.length);
        for (int i = 0; i < source_2DintArray.length; i++) {
            // Rows may differ in length, since writeIntArray writes each row's own length before
            // its elements.
            out.writeIntArray(source_2DintArray[i]);
        }
    }

    /** @INHERIT Parcelable */
    @Override
    public int describeContents() {
        // 0 declares that the parcel contents hold no file descriptors.
        return 0;
    }

    /** @INHERIT Parcelable */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(nInputLevel);
        out.writeInt(nInputProfile);
        out.writeInt(nInputPauseThreshold);
        out.writeInt(iTextForm);
        out.writeString(szInputText);
        out.writeInt(result_cnt);
        out.writeStringArray(result_string);
        out.writeIntArray(result_score);
        out.writeInt(total_score);
        out.writeStringArray(word);
        // The word array is written before word_cnt to match the constructor's read order; moving
        // either one on only one side shifts every later field.
        out.writeInt(word_cnt);
        out.writeIntArray(word_score);
        write2DintArray(out, word_position);
        out.writeStringArray(phoneme_in_word);
        out.writeIntArray(phoneme_cnt_in_word);
        write2DintArray(out, phoneme_score_in_word);
        write2DintArray(out, phoneme_position_in_word);
        out.writeInt(bEPD);
        out.writeInt(EPD_sample_cnt);
        out.writeInt(nSNR);
        out.writeIntArray(EPD_position);
        out.writeIntArray(word_stress);
        out.writeInt(wpm);
        out.writeString(score_grade);
    }

    /** 배열 인덱스 번호 존재 여부 검증 */
    static boolean checkArrayNIndex(Object[] targetArray, int sourceIndex) {
        // Returns true only for a non-null array with 0 <= index < length. For a length-3 array,
        // index 2 gives true while 3 or -1 give false. An int[][] binds to this Object[] overload
        // because its rows are objects.
        if (targetArray == null) {
            return false;
        }
        if (sourceIndex < 0) {
            return false;
        }
        return targetArray.length > sourceIndex;
    }

    /** 배열 인덱스 번호 존재 여부 검증 */
    static boolean checkArrayNIndex(int[] targetArray, int sourceIndex) {
        // A separate overload is needed because an int[] is not an Object[]; the null, negative
        // and length rules are the same.
        if (targetArray == null) {
            return false;
        }
        if (sourceIndex < 0) {
            return false;
        }
        return targetArray.length > sourceIndex;
    }

    /** 단어 관련 결과 배열의 일관성 검증 */
    public static boolean checkData(RecognitionResult sourceResult) {
        // Returns true only when word, word_score and word_position are all non-null, have equal
        // lengths, and every position row has two entries.
        if (sourceResult == null) {
            return false;
        }

        if (sourceResult.word == null) {
            return false;
        }
        int len = sourceResult.word.length;

        if (sourceResult.word_score == null) {
            return false;
        }
        if (sourceResult.word_position == null) {
            return false;
        }
        if (sourceResult.word_score.length != len) {
            return false;
        }
        if (sourceResult.word_position.length != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            // Example: three words with positions {{0,10},{10,20},{20,35}} pass, while a row such
            // as {0,10,12} fails the check.
            if (sourceResult.word_position[i].length != 2) {
                return false;
            }
        }
        return true;
    }

    /** @INHERIT RecognitionResultI */
    @Override
    public String getWord(int sourceIndex) {
        // Returns null both when the word array is null and when the index is outside it.
        if (checkArrayNIndex(word, sourceIndex) == false) {
            return null;
        }
        return word[sourceIndex];
    }

    /** @INHERIT RecognitionResultI */
    @Override
    public int getWordCount() {
        // Returns the stored count, which can differ from word.length because nothing here keeps
        // them equal.
        return word_cnt;
    }

    /** @INHERIT RecognitionResultI */
    @Override
    public int getWordScore(int sourceIndex) {
        if (checkArrayNIndex(word_score, sourceIndex) == false) {
            // -1 is the not-found value, so it cannot be told apart from a stored score of -1.
            return -1;
        }
        return word_score[sourceIndex];
    }

    /** @INHERIT RecognitionResultI */
    @Override
    public int[] getWordPosition(int sourceIndex) {
        if (checkArrayNIndex(word, sourceIndex) == false) {
            return null;
        }
        return word_position[sourceIndex];
    }

    /** @INHERIT RecognitionResultI */
    @Override
    public String getNormalizedString() {
        // Returns the input text unchanged, the same value as getInputString.
        String target = getInputString();
        return target;
    }

    /** @INHERIT RecognitionResultI */
    @Override
    public String getOriginalString() {
        String target = getInputString();
        target = target.replace(";", " ");
        target = target.trim();
        return target;
    }

    /** @INHERIT ResultInfo */
    @Override
    public String getInputString() {
        // Returns the field as is, which may be null after unparcelling a null string.
        return szInputText;
    }

    /** @INHERIT ResultInfo */
    @Override
    public int getEpdLen() {
        return EPD_sample_cnt;
    }

    /** @INHERIT ResultInfo */
    @Override
    public int[] getEpdPos() {
        // Returns the field itself, not a copy.
        return EPD_position;
    }

    /** @INHERIT ResultInfo */
    @Override
    public int getWordPosition(int sourceBlockIndex, int sourcePosnIndex) {
        // Both checks return -1 for a missing row or entry. With word_position {{100,250}}, (0,1)
        // gives 250 while (0,2) or (1,0) give -1.
        if (checkArrayNIndex(word_position, sourceBlockIndex) == false) {
            return -1;
        }
        if (checkArrayNIndex(word_position[sourceBlockIndex], sourcePosnIndex) == false) {
            return -1;
        }
        return word_position[sourceBlockIndex][sourcePosnIndex];
    }

    /** @INHERIT ResultInfo */
    @Override
    public int getWordStressScore(int sourceIndex) {
        // Indexes directly, so a null array or out-of-range index throws instead of returning a
        // sentinel.
        return word_stress[sourceIndex];
    }

    /** @INHERIT ResultInfo */
    @Override
    public String getWord4Display(int sourceIndex) {
        // Delegates to getWord, so it returns null under the same conditions.
        return getWord(sourceIndex);
    }

    /** @INHERIT RecognitionResultI */
    @Override
    public int getTotalScore() {
        return total_score;
    }

    /** @INHERIT RecognitionResultI */
    @Override
    public String getPhonemeInWord(int sourceIndex) {
        // Direct index; a null array or bad index throws.
        return phoneme_in_word[sourceIndex];
    }

    /** @INHERIT RecognitionResultI */
    @Override
    public int getPhonemeCountInWord(int sourceIndex) {
        // Direct index with the same throwing behaviour as getPhonemeInWord.
        return phoneme_cnt_in_word[sourceIndex];
    }

    /** @INHERIT RecognitionResultI */
    @Override
    public int getPhonemeScoreInWord(int sourceIndex0, int sourceIndex1) {
        // Both indexes are applied directly, so a bad word or phoneme index throws.
        return phoneme_score_in_word[sourceIndex0][sourceIndex1];
    }

    /** @INHERIT RecognitionResultI */
    @Override
    public int[] getPhonemePositionInWord(int sourceIndex0, int sourceIndex1) {
        // Copies the two ints starting at offset sourceIndex1 of the word's row.
        // Arrays.copyOfRange pads with 0 past the row's end and throws when the offset is beyond
        // the row length.
        return Arrays.copyOfRange(phoneme_position_in_word[sourceIndex0], sourceIndex1, sourceIndex1 + 2);
    }
}
