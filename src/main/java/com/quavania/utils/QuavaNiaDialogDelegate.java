package com.quavania.utils;

/**
 * Callbacks for the three buttons of a QuavaNiaDialog; each receives the dialog that was clicked.
 */
public interface QuavaNiaDialogDelegate {
    void onClickPositive(QuavaNiaDialog dialog);
    void onClickNegative(QuavaNiaDialog dialog);
    void onClickNeutral(QuavaNiaDialog dialog);
}
