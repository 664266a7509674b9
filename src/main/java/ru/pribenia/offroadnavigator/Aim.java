/*
 * Custom ConstraintLayout that inflates the aim layout into itself on demand and lets callers show
 * or hide its save and delete buttons. addView must run before any Show_ or Hide_ method, because
 * only addView assigns the button fields they use. removeView detaches the inflated view and
 * clears it, so a later addView inflates a fresh copy.
 */
package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

public class Aim extends ConstraintLayout {
	private Button btAimDelete, btAimSave;

	public Aim(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public Aim(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Aim(Context context) {
		super(context);
	}

	public View view;

	public void addView() {
		// An existing view makes this a no-op, so repeated calls never add a second copy.
		if (view != null) {
			return;
		}
		view = inflate(getContext(), R.layout.aim, null);
		addView(view);
		btAimSave = findViewById(R.id.btAimSave);
		// Both buttons start hidden until a caller shows them.
		btAimSave.setVisibility(INVISIBLE);
		btAimDelete = findViewById(R.id.btAimDelete);
		btAimDelete.setVisibility(INVISIBLE);
	}

	public void removeView() {
		removeView(view);
		view = null;
	}

	public void Show_btSave() {
		btAimSave.setVisibility(VISIBLE);
	}

	public void Hide_btSave() {
		btAimSave.setVisibility(INVISIBLE);
	}

	public void Show_btDelete() {
		btAimDelete.setVisibility(VISIBLE);
	}

	public void Hide_btDelete() {
		btAimDelete.setVisibility(INVISIBLE);
	}
}
