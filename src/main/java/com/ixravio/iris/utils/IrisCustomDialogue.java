package com.ixravio.iris.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The loading spinner shown over a screen while a page or the organizations load. It cannot be
 * cancelled by the user; the screen hides it when the load is done.
 */
public class IrisCustomDialogue extends Dialog {

    public IrisCustomDialogue(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
