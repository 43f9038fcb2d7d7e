/*
 * Dialog for entering an all-in rate on six digit pickers, read as four whole digits and two
 * decimals, so 0.00 through 9999.99. The pickers are found only in onCreate, which runs on the
 * first show(). getSpinnerData then joins their values into text and parses it, storing the result
 * in allInRate and also returning it.
 */
package com.calberia.extracking.mybids.current;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.calberia.extracking.R;

public class DialogAllInRate extends Dialog {

    /**
     * Holds the last value read by getSpinnerData or given to setAllInRate; null until then.
     */
    Double allInRate;
    NumberPicker numberPicker0,
            numberPicker1,
            numberPicker2,
            numberPicker3,
            numberPicker4,
            numberPicker5;
    Button close;
    Button ok;
    View.OnClickListener onClickListenerOKButton;


    public DialogAllInRate(Context context) {
        super(context);

    }

    public View.OnClickListener getOnClickListenerOKButton() {
        return onClickListenerOKButton;
    }

    public void setOnClickListenerOKButton(View.OnClickListener onClickListenerOKButton) {
        this.onClickListenerOKButton = onClickListenerOKButton;
    }

    public Double getAllInRate() {
        return allInRate;
    }

    public void setAllInRate(Double allInRate) {
        this.allInRate = allInRate;
    }

    public Double getSpinnerData() {
        try{
            // Digits 0,1,2,5,7,5 build "0125.75", parsed as 125.75. Called before onCreate, the
            // null pickers throw, the exception is caught, and null is returned while allInRate
            // keeps its old value.
            allInRate = Double.parseDouble("" + numberPicker0.getValue() + numberPicker1.getValue() + numberPicker2.getValue() + numberPicker3.getValue() + "." + numberPicker4.getValue() + numberPicker5.getValue());
            return allInRate;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bid_transactions_allin_rate);
        setTitle("Enter All In Rate");

        close = (Button) findViewById(R.id.btnCancel);
        ok = (Button) findViewById(R.id.btnOk);

        numberPicker0 = (NumberPicker) findViewById(R.id.numberPicker0);
        numberPicker1 = (NumberPicker) findViewById(R.id.numberPicker1);
        numberPicker2 = (NumberPicker) findViewById(R.id.numberPicker2);
        numberPicker3 = (NumberPicker) findViewById(R.id.numberPicker3);
        numberPicker4 = (NumberPicker) findViewById(R.id.numberPicker4);
        numberPicker5 = (NumberPicker) findViewById(R.id.numberPicker5);

        // Each picker covers 0 to 9 and starts at 0, so an untouched dialog reads as 0.0.
        numberPicker0.setMinValue(0);
        numberPicker0.setMaxValue(9);
        numberPicker0.setValue(0);
        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(9);
        numberPicker1.setValue(0);
        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(9);
        numberPicker2.setValue(0);
        numberPicker3.setMinValue(0);
        numberPicker3.setMaxValue(9);
        numberPicker3.setValue(0);
        numberPicker4.setMinValue(0);
        numberPicker4.setMaxValue(9);
        numberPicker4.setValue(0);
        numberPicker5.setMinValue(0);
        numberPicker5.setMaxValue(9);
        numberPicker5.setValue(0);
    }


}
