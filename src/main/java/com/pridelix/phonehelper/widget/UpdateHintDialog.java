/*
 * Shows a centered update prompt whose visible parts depend on one of three type codes passed to
 * the constructor. The constructor sets the layout, then initView finds the views, fills the hint
 * text and shows or hides the header, hint, two-button row and confirm button for the type, and
 * gives cancel and confirm a listener that dismisses the dialog. The setters then let a caller
 * attach its own click handlers to the update, confirm and cancel buttons.
 */
package com.pridelix.phonehelper.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridelix.phonehelper.R;

public class UpdateHintDialog extends Dialog {

    /**
     * 逻辑类型，控制页面元素展示
     */
    public static final int TYPE_OPTIONAL_UPDATE = 0x1;
    public static final int TYPE_FORCE_UPDATE = 0x2;
    public static final int TYPE_UPDATE_LOADING = 0x3;

    /**
     * Chooses which elements initView shows; a value other than the three type constants leaves
     * every element as the layout defines it.
     */
    private final int mType;
    private final WindowManager.LayoutParams lp;
    private final String mInfo;    //提示信息

    public UpdateHintDialog(Context context, int type, String info) {
        super(context, R.style.dialog);

        mType = type;
        mInfo = info;

        // The content view must be set before initView, because initView looks up its views from
        // this layout.
        setContentView(R.layout.dialog_update_hint);

        initView();

        // Centers the dialog window by updating its existing attributes and applying them back to
        // the window.
        lp = this.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
    }

    private TextView tvHead;
    private TextView tvHint;
    private LinearLayout llOperation;    //两个选项
    private TextView btnUpdate;    //立即更新
    private TextView btnCancel;    //暂不
    private TextView btnConfirm;    //确定

    private void initView() {
        tvHead = (TextView) findViewById(R.id.tv_head);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        tvHint.setText(mInfo);

        llOperation = (LinearLayout) findViewById(R.id.ll_update_operation);
        btnUpdate = (TextView) findViewById(R.id.btn_update);
        btnCancel = (TextView) findViewById(R.id.btn_cancel);
        btnConfirm = (TextView) findViewById(R.id.btn_confirm);

        switch (mType) {
            case TYPE_OPTIONAL_UPDATE:
                tvHead.setVisibility(View.VISIBLE);

                // An empty or null hint hides the hint text, leaving only the header and the
                // update/cancel row.
                tvHint.setVisibility(TextUtils.isEmpty(mInfo) ? View.GONE : View.VISIBLE);
                llOperation.setVisibility(View.VISIBLE);
                btnConfirm.setVisibility(View.GONE);
                break;
            case TYPE_FORCE_UPDATE:
                tvHead.setVisibility(View.VISIBLE);

                tvHint.setVisibility(TextUtils.isEmpty(mInfo) ? View.GONE : View.VISIBLE);
                // A forced update hides the update/cancel row and leaves only the confirm button.
                llOperation.setVisibility(View.GONE);
                btnConfirm.setVisibility(View.VISIBLE);
                break;
            case TYPE_UPDATE_LOADING:
                tvHead.setVisibility(View.GONE);

                // The loading type always shows the hint, even when it is empty, and shows no
                // header or buttons.
                tvHint.setVisibility(View.VISIBLE);
                llOperation.setVisibility(View.GONE);
                btnConfirm.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // Until a caller replaces it, this listener lets cancel and confirm close the dialog; the
        // update button gets no default listener.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        btnCancel.setOnClickListener(onClickListener);
        btnConfirm.setOnClickListener(onClickListener);
    }

    public void setUpdateButtonClick(View.OnClickListener onClickListener) {
        // Clicks on the update button do nothing until this is called.
        btnUpdate.setOnClickListener(onClickListener);
    }

    public void setConfirmButtonClick(View.OnClickListener onClickListener) {
        // This replaces the default dismiss listener, so the new handler must close the dialog
        // itself if it should close.
        btnConfirm.setOnClickListener(onClickListener);
    }

    public void setCancelButtonClick(View.OnClickListener onClickListener) {
        // Like the confirm setter, this drops the built-in dismiss on cancel.
        btnCancel.setOnClickListener(onClickListener);
    }
}
