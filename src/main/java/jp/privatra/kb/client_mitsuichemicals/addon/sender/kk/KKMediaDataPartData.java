/*
 * Builds a binary multipart part for one photo or video, numbered no. Its constructor sets every
 * header KaisakuSenderClient will write before the data: Content-Disposition, Content-Type,
 * Content-Length and Content-Transfer-Encoding. Type 1 maps to image/jpeg and type 2 to
 * video/3gpp.
 */
package jp.privatra.kb.client_mitsuichemicals.addon.sender.kk;

import jp.privatra.kb.client_mitsuichemicals.addon.sender.KaisakuPartData;

/**
 * 画像データとか動画データパート
 */
public class KKMediaDataPartData extends KaisakuPartData{
    /**
     * メディアタイプ 画像:1 
     */
    public static final int MEDIATYPE_KING_PHOTO = 1;
    /**
     * メディアタイプ 動画:2 
     */
    public static final int MEDIATYPE_KING_VIDEO = 2;
    /**
     * Content-Type:画像:image/jpeg
     */
    public static String CONTENTTYPE_PHOTO = "image/jpeg";
    /**
     * Content-Type:動画:video/3gpp 
     */
    public static String CONTENTTYPE_VIDEO = "video/3gpp";
    /**
     * Content-Transfer-Encoding 
     */
    public static String HEADER_CONTENT_TRANSFER_ENCODING= "Content-Transfer-Encoding";
    /**
     * バイナリ:binary
     */
    public static String VALUE_BINARY = "binary";
    private int no;
    private int type;
    /**
     * コンストラクタ
     * @param no 番号
     * @param type タイプ(画像:1、動画:2)
     * @param data データ
     */
    public KKMediaDataPartData(int no, int type, byte[] data){
        super(data);
        this.no = no;
        this.type = type;
        // no and type must already be assigned at this point, because the Content-Disposition text
        // is built from them.
        setRequestHeader(KaisakuPartData.HEADER_CONTENT_DISPOSITION, getContentDispositionStr());
        // Any type other than 1 or 2 gets no Content-Type header.
        switch(this.type){
        case KKMediaDataPartData.MEDIATYPE_KING_PHOTO:
            setRequestHeader(KaisakuPartData.HEADER_CONTENT_TYPE, CONTENTTYPE_PHOTO);
            break;
        case KKMediaDataPartData.MEDIATYPE_KING_VIDEO:
            setRequestHeader(KaisakuPartData.HEADER_CONTENT_TYPE, CONTENTTYPE_VIDEO);
            break;
        }
        // The length is the raw byte count of the data; for example, a 2048-byte image gives 2048.
        setRequestHeader(KaisakuPartData.HEADER_CONTENT_LENGTH, this.getData().length);
        setRequestHeader(HEADER_CONTENT_TRANSFER_ENCODING, VALUE_BINARY);
    }
    
    /**
     * Content-Dispositionヘッダを生成 
     * @return Content-Disposition ヘッダ
     */
    private String getContentDispositionStr(){
    	String s = "";
        // For no 3, a photo gives name a3_jpg3 and filename a3_jpg3.jpg, and a video gives a3_3gp3
        // and a3_3gp3.3gp. Any other type gives bare form-data.
        switch(this.type){
        case KKMediaDataPartData.MEDIATYPE_KING_PHOTO:
            s = "form-data; name=\"a3_jpg" + no + "\"; filename=\"a3_jpg" + no + ".jpg\"";
            break;
        case KKMediaDataPartData.MEDIATYPE_KING_VIDEO:
            s = "form-data; name=\"a3_3gp" + no + "\"; filename=\"a3_3gp" + no + ".3gp\"";
            break;
        default:
        	s = "form-data";
        }
        return s;
    }
}
