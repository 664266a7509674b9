/*
 * An empty ConstraintLayout subclass with only a context-only constructor.
 */
package ru.pribenia.offroadnavigator;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintLayout;

public class InfoPanel extends ConstraintLayout {

    public InfoPanel(Context context) {
        super(context);
    }

}
