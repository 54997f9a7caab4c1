/*
 * Builds the candidate strip as a horizontally scrolling row with one TextView per suggestion,
 * rebuilt from scratch on every setSuggestions call. Each word's click listener keeps its list
 * index and passes it to the service's pickSuggestionManually, so setService has to run before any
 * word is tapped.
 */
package com.DraviVio.android.programmerkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the suggestions in one scrolling row; tapping word i hands i to the service.
 */
public class CandidateView extends HorizontalScrollView {

    private ProgrammerInputMethodService mService;
    /**
     * HorizontalScrollView takes only one direct child, so the words go into this LinearLayout,
     * which lays them out horizontally by default.
     */
    private final LinearLayout mWords;

    public CandidateView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        mWords = new LinearLayout(context);
        addView(mWords);
    }

    public void setService(ProgrammerInputMethodService service) {
        mService = service;
    }

    public void setSuggestions(List<String> suggestions, boolean completions, boolean typedWordValid) {
        // Clears the old words so each call replaces the row rather than adding to it.
        mWords.removeAllViews();
        // A null list counts as size 0 and leaves the row empty.
        for (int i = 0; i < (suggestions != null ? suggestions.size() : 0); i++) {
            // Copied into a final local so that each anonymous listener captures its own index.
            final int index = i;
            TextView word = new TextView(getContext());
            word.setText(suggestions.get(i));
            word.setTextColor(Color.BLACK);
            word.setTextSize(18);
            word.setPadding(24, 16, 24, 16);
            word.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { mService.pickSuggestionManually(index); }
            });
            mWords.addView(word);
        }
    }
}
