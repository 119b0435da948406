/*
 * Moves the attachment Gallery back by one item on each click and stops at the first attachment.
 */
package com.calvanix.koala.computer;

import android.view.View;
import android.widget.Gallery;

class PreviousAttachmentClickListener implements android.view.View.OnClickListener {
    final private QuizActivity.PlaceholderFragment fragment;
    final private Gallery attachments;

    PreviousAttachmentClickListener(QuizActivity.PlaceholderFragment fragment, Gallery attachments) {
        this.fragment = fragment;
        this.attachments = attachments;
    }

    @Override
    public void onClick(View v) {
        // Position 0 is the first attachment, so a click there does nothing. From position 2, a
        // click selects position 1.
        if (this.attachments.getSelectedItemPosition() > 0) {
            this.attachments.setSelection(this.attachments.getSelectedItemPosition() - 1);
        }
    }

}
