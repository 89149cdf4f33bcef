package org.ixvetec.common;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span of text that hands the tap to a listener without arguments.
 */
public class ClickSpan extends ClickableSpan {
	public interface OnClickListener {
		void onClick();
	}

	private OnClickListener listener;

	public ClickSpan(OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		listener.onClick();
	}
}
