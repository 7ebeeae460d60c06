/*
 * Builds a two-button confirmation dialog from an inflated layout at a fixed size, with setters
 * for the title, device name, body text and button labels. Each button always dismisses the dialog
 * after running whatever click listener the caller last supplied, so even the freshly constructed
 * dialog closes on either tap.
 */
package com.lorvolio.mastermoni.widget;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvolio.mastermoni.R;

public class ConfirmDialog extends Dialog {
    private TextView tvDev;
    private TextView tvConfirmTitle;
    private TextView tvConfirmContent;
    private TextView btnLeft;
    private TextView btnRight;

    public ConfirmDialog(Activity context) {
        super(context, R.style.myDialog);
        final View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        // Converts 335 by 356 dp to pixels for the current density; at density 2.0 that gives 670
        // by 712, and the int cast drops any fraction.
        int dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 335, context.getResources().getDisplayMetrics());
        int dialogHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 356, context.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
        setContentView(contentView, lp);
        tvDev = findViewById(R.id.tv_binding_dev);
        tvConfirmTitle = findViewById(R.id.tv_confirm_title);
        tvConfirmContent = findViewById(R.id.tv_confirm_content);
        btnLeft = findViewById(R.id.btn_left);
        // Installs a dismiss-only handler right after the lookup, so the button closes the dialog
        // even if the caller never sets a listener.
        setOnLeftClick(null);
        btnRight = findViewById(R.id.btn_right);
        setOnRightClick(null);
    }

    public void setTitle(String title) {
        tvConfirmTitle.setText(title);
    }

    public void setDevName(String name) {
        tvDev.setText(name);
    }

    public void setContent(String content) {
        tvConfirmContent.setText(content);
    }

    public void setBtnLeft(String content) {
        btnLeft.setText(content);
    }

    /**
     * Each call replaces the earlier handler; a null listener leaves only the dismiss.
     */
    public void setOnLeftClick(final View.OnClickListener onClickListener) {
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
                ConfirmDialog.this.dismiss();
            }
        });
    }

    public void hideBtnLeft() {
        // GONE, unlike INVISIBLE, frees the button's space in the layout.
        btnLeft.setVisibility(View.GONE);
    }

    public void setOnRightClick(final View.OnClickListener onClickListener) {
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
                ConfirmDialog.this.dismiss();
            }
        });
    }

    public void setBtnRight(String content) {
        btnRight.setText(content);
    }

    public void hideBtnRight() {
        btnRight.setVisibility(View.GONE);
    }
}
