package jp.privatra.kb.client_mitsuichemicals.addon.sender.kk;

import java.io.UnsupportedEncodingException;

import jp.privatra.kb.client_mitsuichemicals.addon.sender.KaisakuPartData;

/**
 * 画像、動画情報を書き込む
 * 
 */
public class KKMediaInfoPartData extends KaisakuPartData{
    /**
     * 送信時の文字コード
     */
    public static final String SEND_ENCODING = "Shift-JIS";
    private String name;
    private String time;
    private int no;
    /**
     * コンストラクタ
     * @param no 番号
     * @param name 名
     * @param time 時間
     * @throws UnsupportedEncodingException エンコーディング例外
     */
    public KKMediaInfoPartData(int no, String name, String time) throws UnsupportedEncodingException{
        // For example, no=0, name=A, time=10 gives "aid=1&name=A&time=10". getBytes() uses the
        // platform default charset.
        super(("aid="+(no+1)+"&name=" + name + "&time=" + time).getBytes());
        this.name = name;
        this.time = time;
        this.no = no;
        
        setRequestHeader(KaisakuPartData.HEADER_CONTENT_DISPOSITION, getContentDispositionStr());
        setRequestHeader(KaisakuPartData.HEADER_CONTENT_TYPE, KaisakuPartData.TYPE_FORM_URLENCODED);
        // This counts the bytes of the body in the same default charset used for the body data.
        setRequestHeader(KaisakuPartData.HEADER_CONTENT_LENGTH, getBodyDataStr().getBytes().length);
    }
    
    /**
     * Content-Dispositionヘッダを生成
     * @return Content-Disposition ヘッダ
     */
    private String getContentDispositionStr(){
        // The name uses no as given, so no=0 gives "a3_img_info0" while the body says aid=1.
        return  "form-data; name=\"a3_img_info" + no + "\"; filename=\"a3_img_info" + no + ".txt\"";
    }
    /**
     * ボディデータ文字列を生成
     * @return ボディデータ文字列
     * @throws UnsupportedEncodingException エンコーディング例外
     */
    private String getBodyDataStr() throws UnsupportedEncodingException{
        return  "aid="+(no+1)+"&name=" + name + "&time=" + time;
    }
    
}
