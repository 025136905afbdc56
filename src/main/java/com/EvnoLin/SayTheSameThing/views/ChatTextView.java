/*
 * Picks the chat-bubble background image to match how many lines the text wraps to. A caller links
 * an ImageView, and whether the message is the user's, through setDataView. After each measure or
 * size change the current line count selects one of six bubble heights, from the "l" set for the
 * user and the "r" set otherwise.
 */
package com.EvnoLin.SayTheSameThing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.R;

public class ChatTextView extends TextView {
	private ImageView imageView = null;
	private boolean isUser = false;

	public ChatTextView(Context context) {
		super(context);
	}
	
	public ChatTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ChatTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Runs after super.onMeasure so the line count comes from the layout just built for the
		// measured width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		updateImage();
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateImage();
	}
	
	/**
	 * Nothing changes until this is called, and the new image shows at the next measure or size
	 * change, not at once.
	 */
	public void setDataView(ImageView image, boolean status) {
		imageView = image;
		isUser = status;
	}
	
	/**
	 * Line counts 1 to 6 each map to a drawable, while 0 or more than 6 lines leave the current
	 * image in place. Example: a user message wrapping to 3 lines gets chat_bubble_l_3.
	 */
	private void updateImage() {
		if (imageView != null) {
			switch (getLineCount()) {
			case 1:
				if (isUser) {
					imageView.setImageResource(R.drawable.chat_bubble_l_1);
				}
				else {
					imageView.setImageResource(R.drawable.chat_bubble_r_1);
				}
				break;
			case 2:
				if (isUser) {
					imageView.setImageResource(R.drawable.chat_bubble_l_2);
				}
				else {
					imageView.setImageResource(R.drawable.chat_bubble_r_2);
				}
				break;
			case 3:
				if (isUser) {
					imageView.setImageResource(R.drawable.chat_bubble_l_3);
				}
				else {
					imageView.setImageResource(R.drawable.chat_bubble_r_3);
				}
				break;
			case 4:
				if (isUser) {
					imageView.setImageResource(R.drawable.chat_bubble_l_4);
				}
				else {
					imageView.setImageResource(R.drawable.chat_bubble_r_4);
				}
				break;
			case 5:
				if (isUser) {
					imageView.setImageResource(R.drawable.chat_bubble_l_5);
				}
				else {
					imageView.setImageResource(R.drawable.chat_bubble_r_5);
				}
				break;
			case 6:
				if (isUser) {
					imageView.setImageResource(R.drawable.chat_bubble_l_6);
				}
				else {
					imageView.setImageResource(R.drawable.chat_bubble_r_6);
				}
				break;
			}
		}
	}
}
