package com.brabezo.nscreen.android.components.webview_interface.selvas.data;

/**
   <pre>
   입력 문자열과 단어 단위 결과 조회용 인터페이스
   </pre>
 */
public interface ResultInfo {
    //# input EPD length
    public int getEpdLen();

    //# input EPD array
    public int[] getEpdPos();

    //# 입력 텍스트 원 문자열
    public String getInputString();

    //# word 단위 index 를 받고, 해당 인덱스 word 를 반환
    public String getWord(int wIdx);

    //# word 단위 index 를 받고, 표시용 word 를 반환
    public String getWord4Display(int wIdx);

    //# 검출된 단어의 총 수
    public int getWordCount();

    //# word 단위 index 를 받고, 해당 인덱스 word 의 position 을 반환
    public int getWordPosition(int wIdx, int pIdx);

    //# word 단위 index 를 받고, 해당 인덱스 word 의 score 를 반환
    public int getWordScore(int wIdx);

    //# word 단위 index 를 받고, 해당 word 의 stress score 를 반환
    public int getWordStressScore(int wIdx);

}
