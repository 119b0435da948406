/*
 * Moves the attachment Gallery forward by one item on each click and stops at the last attachment.
 */
package com.calvanix.koala.computer;

import android.view.View;
import android.widget.Gallery;

import com.calvanix.koala.computer.adapter.AttachmentAdapter;

class NextAttachmentClickListener implements View.OnClickListener {
	final private QuizActivity.PlaceholderFragment fragment;
	final private Gallery attachments;
	final private AttachmentAdapter adapter;

	NextAttachmentClickListener(QuizActivity.PlaceholderFragment fragment,
			Gallery attachments, AttachmentAdapter adapter) {
		this.fragment = fragment;
		this.attachments = attachments;
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		// The bound is the adapter's last index. With 3 attachments and position 1 selected, 1 <
		// 2, so the selection moves to 2; at position 2 the click does nothing.
		if (this.attachments.getSelectedItemPosition() < this.adapter.getCount() - 1) {
			this.attachments
					.setSelection(this.attachments.getSelectedItemPosition() + 1);
		}
	}

}
