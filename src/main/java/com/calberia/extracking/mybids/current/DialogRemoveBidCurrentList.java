/*
 * Confirmation dialog whose title and body are stored by setters and applied in onCreate, which
 * runs on the first show(), so both must be set before that call. The public ok button is found
 * only in onCreate, so callers attach its listener after show(); cancel simply dismisses.
 */
package com.calberia.extracking.mybids.current;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calberia.extracking.R;

public class DialogRemoveBidCurrentList extends Dialog {
    public String title;
    public String bodyMsg;
    View.OnClickListener onClickListenerOKButton;
    public Button close;
    public Button ok;

    public DialogRemoveBidCurrentList(Context context) {
        super(context);

    }

    public View.OnClickListener getOnClickListenerOKButton() {
        return onClickListenerOKButton;
    }

    public void setOnClickListenerOKButton(View.OnClickListener onClickListenerOKButton) {
        this.onClickListenerOKButton = onClickListenerOKButton;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only stores the text; onCreate later passes it to Dialog.setTitle.
     */
    public void setNewTitle(String title) {
        this.title = title;
    }

    public String getBodyMsg() {
        return bodyMsg;
    }

    public void setBodyMsg(String bodyMsg) {
        this.bodyMsg = bodyMsg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bid_remove);
        TextView dialogBody = (TextView) findViewById(R.id.dialogBody);
        dialogBody.setText(bodyMsg);
        setTitle(title);
        close = (Button) findViewById(R.id.btnCancel);
        ok = (Button) findViewById(R.id.btnOk);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }


}
