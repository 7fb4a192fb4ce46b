/*
 * Builds a custom dialog from the dialog_normal_layout view. Callers set the title, message or
 * custom views, button texts and listeners on the Builder, then call create(). create() inflates
 * the layout, shows or hides each part according to what was set, and wires clicks to the stored
 * listeners. Buttons with no text are hidden, and a message takes precedence over a content view.
 * A button click only forwards the dialog and a button constant to its listener, so closing the
 * dialog is left to that listener. Cancel flags and the key and cancel listeners are applied only
 * when set.
 */
package com.alrato.bpendemojava.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.flutter_lantalix_pen.R;

public class DialogCommon extends Dialog {


    public DialogCommon(Context context) {
        super(context);
    }

    /**
     * create() uses this constructor with the normaldialog style.
     */
    public DialogCommon(Context context, int theme) {
        super(context, theme);
    }


    /**
     * Collects settings in fields and touches no view until create(); the one exception is
     * setTitleText, which needs the title view that create() stores.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private View contentView;
        private DialogInterface.OnClickListener
                positiveButtonClickListener, negativeButtonClickListener;
        /**
         * Both default to true and are applied in create() only when switched to false, so
         * otherwise the platform defaults stay in effect.
         */
        private boolean iscanbecancle = true;
        private boolean iscanceledOnTouchOutside = true;
        private String middleButtonText;
        private DialogInterface.OnClickListener
                middleButtonClickListener;
        private DialogInterface.OnCancelListener cancleListener;
        private DialogInterface.OnKeyListener keyListener;
        /**
         * Starts as an empty string rather than null so create() can call equals on it; any
         * non-empty value shows the centre button row.
         */
        private String middle_btn_text = "";
        /**
         * Added to dialog_content in create() before the message or content view is handled.
         */
        private View editView;

        /** 标题是否显示 */
        public boolean istitleVisible = true;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         *
         * 描述: 设置对话框的内容
         *
         * @param message
         * @return Builder
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }




        /**
         * Returns nothing, so unlike the setters that return Builder it cannot be chained.
         */
        public void setmiddle_btn_text(String text) {

            middle_btn_text = text;

        }

        /**
         *
         * 描述: 设置对话框的内容
         *
         * @param message
         * @return Builder
         */
        public Builder setMessage(int message) {
            // Resolves the resource id to text at once, so the context must already be usable when
            // this is called.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * 设置对话框的标题
         *
         * @param title
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Assigned only inside create(); before that it is null and setTitleText does nothing.
         * After create() it changes the shown title directly but leaves the stored title field
         * unchanged.
         */
        TextView txt_title;
        public Builder setTitleText(String title) {
            if(txt_title != null)
                txt_title.setText(title);
            return this;
        }

        /**
         * 设置对话框的标题
         *
         * @param title
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;

        }

        /**
         * 设置对话框的内容(自定义View)
         *
         * @param v
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }




        public Builder setEditView(View v){
            this.editView = v;
            return this;
        }


        /**
         * 流程：鼠标触摸对话框外是否会被关掉
         *
         * @param iscanceledOnTouchOutside
         */
        public void setCanceledOnTouchOutside(
                boolean iscanceledOnTouchOutside) {
            this.iscanceledOnTouchOutside = iscanceledOnTouchOutside;
        }

        /**
         * 流程：是否可以被取消，取消后不能用了,
         * 系统默认是true
         * @param iscanbecancle
         */
        public void setCanbecancle(boolean iscanbecancle) {
            this.iscanbecancle = iscanbecancle;
        }

        /**
         *
         * 描述: “确定按钮”按钮的监听者
         *
         * @param positiveButtonText
         *            “确定按钮”的文字
         * @param listener
         *            “确定按钮”按钮的监听者
         * @return Builder
         */
        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }


        /**
         * A non-null text here makes create() show the centre button row; the listener is
         * optional.
         */
        public Builder setmiddleButtonClickListener(String middletext,OnClickListener listener){
            this.  middleButtonText = middletext;
            middleButtonClickListener = listener;

            return this;
        }


        public Builder setKeyListener(OnKeyListener listener){
            this.keyListener = listener;
            return this;
        }

        public Builder setCancleListener(OnCancelListener listener){
            this.cancleListener = listener;
            return this;
        }

        /**
         * 描述: “确定按钮”按钮的监听者
         *
         * @param positiveButtonText
         *            “确定按钮”的文字
         * @param listener
         *            “确定按钮”按钮的监听者
         * @return Builder
         */
        public Builder setPositiveButton(String positiveButtonText,
                                         OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * 描述: “取消按钮”按钮的监听者
         *
         * @param negativeButtonText
         *            “取消按钮”的文字
         * @param listener
         *            “取消按钮”按钮的监听者
         * @return Builder
         */
        public Builder setNegativeButton(int negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * 描述: “取消按钮”按钮的监听者
         *
         * @param negativeButtonText
         *            “取消按钮”的文字
         * @param listener
         *            “取消按钮”按钮的监听者
         * @return Builder
         */
        public Builder setNegativeButton(String negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }



        /**
         *
         * 描述: 标题是否显示
         *
         * @param istitleVisible
         */
        public void setTitleVision(boolean istitleVisible) {
            this.istitleVisible = istitleVisible;
        }

        /**
         * 描述: 显示标题,内容和按钮
         *
         * @return DialogCommon
         */
        public DialogCommon create() {
            // The order matters: the edit view is added first, the title and buttons are then
            // shown or hidden, the message or content view is placed, and the cancel flags and
            // listeners are applied before the layout becomes the content.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final DialogCommon dialog = new DialogCommon(context,
                    R.style.normaldialog);
            View layout = inflater.inflate(R.layout.dialog_normal_layout, null);

            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The edit view goes into dialog_content, the same container that a content view uses
            // further down.
            if (editView != null) {
                LinearLayout linearLayout = layout
                        .findViewById(R.id.dialog_content);

                linearLayout.setVisibility(View.VISIBLE);
                linearLayout.addView(editView);
            }

            // Kept so that setTitleText can change the title after the dialog exists.
            txt_title = layout.findViewById(R.id.dialogtitle);

            LinearLayout ll_btncenter = layout.findViewById(R.id.ll_btncenter);
            TextView dialog_middle = layout.findViewById(R.id.dialogmiddle);
            // Uses the text from setmiddle_btn_text; the middleButtonText check further down runs
            // later and sets this row's visibility again.
            if(!middle_btn_text.equals("")){
                ll_btncenter.setVisibility(View.VISIBLE);
                dialog_middle.setText(middle_btn_text);
            }



            // When the title is hidden the stored title is ignored; when it is shown, a null title
            // leaves the view empty.
            if (!istitleVisible) {
                layout.findViewById(R.id.dialogtitle)
                        .setVisibility(View.GONE);
            } else {
                ((TextView) layout.findViewById(R.id.dialogtitle)).setText(title);
            }

            // 设置确定按钮
            if (positiveButtonText != null) {
                ((TextView) layout.findViewById(R.id.dialogsure))
                        .setText(positiveButtonText);
                // With text but no listener, the button is shown but does nothing when tapped.
                if (positiveButtonClickListener != null) {
                    layout.findViewById(R.id.dialogsure)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The listener gets the dialog and BUTTON_POSITIVE, and must
                                    // dismiss the dialog itself if it should close.
                                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // 如果不设置按钮的字，按钮不会显示
                layout.findViewById(R.id.dialogsure).setVisibility(
                        View.GONE);
            }


            // Shows the centre row when a middle text was set through
            // setmiddleButtonClickListener; otherwise the row is hidden here.
            if(middleButtonText != null){
                ll_btncenter.setVisibility(View.VISIBLE);
                dialog_middle.setText(middleButtonText);
                if(middleButtonClickListener != null){
                    dialog_middle
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    middleButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

                                }
                            });
                }
            }else {
                // 如果不设置按钮的字，按钮不会显示
                ll_btncenter.setVisibility(View.GONE);
            }

            // set the cancel button
            if (negativeButtonText != null) {
                ((TextView) layout.findViewById(R.id.dialogcancle))
                        .setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    layout.findViewById(R.id.dialogcancle)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // 如果不设置按钮的字，按钮不会显示
                layout.findViewById(R.id.dialogcancle).setVisibility(
                        View.GONE);
            }

            // set content message
            if (message != null) {
                // A message wins: when both message and contentView are set, only the message
                // appears. Otherwise a content view replaces everything in dialog_content,
                // including any edit view added earlier.
                layout.findViewById(R.id.dialogdetail)
                        .setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.dialogdetail))
                        .setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body

                layout.findViewById(R.id.dialog_content)
                        .setVisibility(View.VISIBLE);
                ((LinearLayout) layout.findViewById(R.id.dialog_content))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.dialog_content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            }



            // Only the false case is applied; true keeps the Dialog default.
            if (!iscanceledOnTouchOutside) {
                dialog.setCanceledOnTouchOutside(false);
            }

            if(!iscanbecancle)
                dialog.setCancelable(false);

            // A key listener gets key events before the dialog's own handling and can consume the
            // back key by returning true.
            if(keyListener != null)
                dialog.setOnKeyListener(keyListener);

            if(cancleListener != null)
                dialog.setOnCancelListener(cancleListener);


            // Sets the inflated layout as the dialog's content; the dialog comes back unshown, so
            // the caller must call show().
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
