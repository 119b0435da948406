/*
 * Opens a PopMenu anchored below the more button each time that button is clicked. Only the menu
 * entry at position 0 is handled here: its row is tinted with popmenu_item_selected and the menu
 * is dismissed 200 ms later, so the tint is visible before the menu closes. Other positions get no
 * handling in this listener.
 */
package com.calvanix.koala.computer;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.calvanix.koala.computer.util.PopMenu;

class MoreButtonClickListener implements View.OnClickListener {
    final private QuizActivity.PlaceholderFragment fragment;
    final private QuizActivity activity;
    final private ImageButton moreButton;

    MoreButtonClickListener(QuizActivity.PlaceholderFragment fragment, QuizActivity activity, ImageButton moreButton) {
        this.fragment = fragment;
        this.activity = activity;
        this.moreButton = moreButton;
    }

    @Override
    public void onClick(View view) {
        // A new PopMenu is built on every click, and the item listener captures it as final so the
        // delayed Runnable dismisses this same instance.
        final PopMenu popMenu = new PopMenu(activity);
        popMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // Highlight the item briefly, then close the menu.
                    view.setBackgroundColor(fragment.getResources().getColor(R.color.popmenu_item_selected));
                    // The Handler is bound to the Looper of the thread running the click callback,
                    // which is the UI thread, so dismiss runs there.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        public void run() {
                            popMenu.dismiss();
                        }
                    }, 200);
                }
            }
        });

        popMenu.showAsDropDown(moreButton);
    }
}
