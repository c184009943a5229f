/*
 * Drives a code-entry screen where typing goes into one hidden EditText and each character is
 * mirrored into its own digit view, with a fake cursor on the next empty slot. The controller
 * watches the hidden field and redraws the digits on every change. It tells its listener once the
 * text is exactly four characters long. Tapping any digit view reopens the soft keyboard on the
 * hidden field.
 */
package com.pritatix.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pritatix.view.FakeCursorTextView;

public class ConfirmationCodeController implements TextWatcher, View.OnClickListener {

  private TextView[] digitViews;
  private EditText hiddenView;
  private ConfirmationCodeListener listener;

  /**
   * At least one digit view is required; the first one shows the cursor before any input.
   */
  public ConfirmationCodeController(EditText hiddenView, TextView... digitViews) {
    this.hiddenView = hiddenView;
    this.digitViews = digitViews;
    hiddenView.addTextChangedListener(this);
    for (TextView digitView : digitViews)
      digitView.setOnClickListener(this);
    if (digitViews[0] instanceof FakeCursorTextView)
      ((FakeCursorTextView) digitViews[0]).setFocus(true);
  }

  public void setListener(ConfirmationCodeListener listener) {
    this.listener = listener;
  }

  /**
   * Example: "12" with four views gives "1", "2", "", "" and moves the cursor to the third view;
   * characters beyond the number of views are not shown.
   */
  public void setCode(String code) {
    int index = 0;
    for (TextView digitView : digitViews) {
      String character = index < code.length() ? String.valueOf(code.charAt(index)) : "";
      digitView.setText(character);
      index++;
      if (digitView instanceof FakeCursorTextView)
        ((FakeCursorTextView) digitView).setFocus(false);
    }
    // For codes shorter than four characters, digitViews must have an entry at index
    // code.length(), or this lookup goes out of range.
    if (code.length() < 4) {
      TextView field = digitViews[code.length()];
      if (field instanceof FakeCursorTextView)
        ((FakeCursorTextView) field).setFocus(true);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable editable) {
    // Redraws on every edit, including deletions, so the digit views always match the hidden
    // field.
    setCode(editable.toString());
    // Fires only at exactly four characters; a longer text does not notify the listener.
    if (editable.length() == 4 && listener != null)
      listener.onCodeInputted(editable.toString());
  }

  @Override
  public void onClick(View view) {
    InputMethodManager imm = (InputMethodManager) hiddenView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Shows the soft keyboard for the hidden field and gives it focus, so typed keys reach this
    // controller's text watcher.
    imm.showSoftInput(hiddenView, 0);
    hiddenView.requestFocus();
  }

  public interface ConfirmationCodeListener {
    void onCodeInputted(String code);
  }
}
