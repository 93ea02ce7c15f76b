package com.brabezo.nscreen.android.components.webview_interface.selvas.data;

/**
   <pre>
   인식 결과 조회용 인터페이스
   </pre>
 */
public interface RecognitionResultI {
    /**
     * Word indexes are zero-based. Each implementation decides how out-of-range indexes behave: it
     * may return null or -1, or throw.
     */
    public String getNormalizedString();

    public String getOriginalString();

    //# word 단위 index 를 받고, 해당 index 의 phoneme 수를 반환
    public int getPhonemeCountInWord(int wordIndex);

    //# word 단위 index 를 받고, 해당 word 의 phoneme 문자열을 반환
    public String getPhonemeInWord(int wordIndex);

    //# word 단위 index 와 phoneme 단위 index 를 받고, phoneme 단위 position 을 반환
    public int[] getPhonemePositionInWord(int wordIndex, int phonemeIndex);

    //# word 단위 index 와 phoneme 단위 index 를 받고, phoneme 단위 score 를 반환
    public int getPhonemeScoreInWord(int wordIndex, int phonemeIndex);

    //# Total Score
    public int getTotalScore();

    //# word 단위 index 를 받고 word 를 반환
    public String getWord(int index);

    //# 검출된 단어의 총 수
    public int getWordCount();

    //# word 단위 index 를 받고, 해당 인덱스 word 의 position 을 반환
    public int[] getWordPosition(int index);

    //# word 단위 index 를 받고, 해당 인덱스 word 의 score 를 반환
    public int getWordScore(int index);
}
