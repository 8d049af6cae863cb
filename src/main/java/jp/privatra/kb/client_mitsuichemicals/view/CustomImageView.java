/*
 * An ImageView with only the constructor used when inflating from a layout, adding no behavior of
 * its own.
 */
package jp.privatra.kb.client_mitsuichemicals.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * PDFページ表示用のImageView (レイアウトから生成される)
 */
public class CustomImageView extends ImageView {

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
