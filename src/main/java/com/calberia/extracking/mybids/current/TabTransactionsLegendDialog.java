package com.calberia.extracking.mybids.current;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calberia.extracking.R;

/**
 * Explains the transaction row backgrounds: green for one's own bid when it is first, yellow for
 * one's own bid otherwise, and the default background for other bids. OK closes it.
 */
public class TabTransactionsLegendDialog extends Dialog {
    Button ok;

    public TabTransactionsLegendDialog(Context context) {
        super(context);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.btnOk, or the listener call below throws
        // NullPointerException.
        setContentView(R.layout.dialog_transactions_legend);
        setTitle("Legend");

        // findViewById returns null until the layout is set, so this must stay after
        // setContentView.
        ok = (Button) findViewById(R.id.btnOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }


}
