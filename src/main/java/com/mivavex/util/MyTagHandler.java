/*
 * Makes each image in converted Html text clickable. Once conversion reaches the closing html tag,
 * every ImageSpan gets a ClickableSpan over the same range. A click looks the source up in the
 * image cache and shows it full screen in a dialog that closes on tap.
 */
package com.mivavex.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;

import org.xml.sax.XMLReader;

/**
 * 点击文字中的图片时放大显示（图片取自缓存）
 */
public class MyTagHandler implements Html.TagHandler {
	private Context context;
	private int isBig;

	public MyTagHandler(Context context, int isBig) {
		this.context = context;
		this.isBig = isBig;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
		// Opening tags and every other tag are ignored. By the closing html tag, the images inside
		// it already have their ImageSpans.
		if (opening || !"html".equalsIgnoreCase(tag)) {
			return;
		}
		for (ImageSpan span : output.getSpans(0, output.length(), ImageSpan.class)) {
			final String source = span.getSource();
			// The ClickableSpan covers the same start and end as the ImageSpan, so a tap on the
			// picture triggers it.
			output.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					showBig(source);
				}
			}, output.getSpanStart(span), output.getSpanEnd(span),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private void showBig(String source) {
		// Only cached images are shown; a miss does nothing.
		Drawable drawable = new MyImageGetter(isBig).getDrawable(source);
		if (drawable == null) {
			return;
		}
		ImageView image = new ImageView(context);
		// newDrawable gives a separate drawable, so the full-screen view does not change the
		// bounds of the inline one.
		image.setImageDrawable(drawable.getConstantState().newDrawable());
		image.setAdjustViewBounds(true);
		// The whole screen is the dialog, and tapping the image dismisses it.
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(image);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
