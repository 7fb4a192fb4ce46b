/*
 * Shows a text-entry dialog built with DialogCommon.Builder: a hint label and an EditText
 * prefilled with the given text go into the edit-view slot, and the two buttons report the outcome
 * through CommonInterface before dismissing. The dialog cannot be cancelled by the back key or an
 * outside touch, so one of the two buttons is the only way out.
 */
package com.alrato.bpendemojava.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrato.bpendemojava.callback.CommonInterface;
import com.example.flutter_lantalix_pen.R;

public class DialogEditBox {
    /**
     * Result codes passed as the first callback argument: SUBMIT comes with the edited text,
     * CANCLE comes with 0.
     */
    public static final int CANCLE = 0;
    public static  final int SUBMIT = 1;


    public static void showDialog(Context context,String dialog_title,String content_hint,String input_content,boolean isTitleVision,final CommonInterface callback){
        showDialog(context, dialog_title,content_hint,input_content,"确定","取消",callback);
    }


    /**
     * Uses the default button labels 确定 and 取消.
     */
    public static void showDialog(Context context,String dialog_title,String content_hint,String input_content,final CommonInterface callback){
        showDialog(context, dialog_title,content_hint,input_content,"确定","取消",callback);
    }




    public static void showDialog(Context context,String dialog_title,String content_hint,String input_content,String submitStr,String cancleStr,final CommonInterface callback){

        DialogCommon.Builder builder = new DialogCommon.Builder(context);
        builder.setTitle(dialog_title);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edittext,null);
        ((TextView)view.findViewById(R.id.txt_title)).setText(content_hint);
        final EditText edt_detail = view.findViewById(R.id.edt_detail);
        edt_detail.setText(input_content);
        builder.setEditView(view);
        builder.setPositiveButton(submitStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    // The text is read at click time, so it includes the user's edits.
                    String content = edt_detail.getText().toString();
                    callback.callback(SUBMIT,content);
                    dialog.dismiss();

            }
        });

        builder.setNegativeButton(cancleStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.callback(CANCLE,0);
                dialog.dismiss();

            }
        });


        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

    }
}
