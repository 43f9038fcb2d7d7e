/*
 * Dialog for entering a rate per mile on four digit pickers, read as two whole digits and two
 * decimals, so 0.00 through 99.99. The pickers are found only in onCreate, on the first show(),
 * and getSpinnerData joins their digits into text, parses it, stores it in milesRate and returns
 * it.
 */
package com.calberia.extracking.mybids.current;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.calberia.extracking.R;

public class DialogMilesRate extends Dialog {
    Double milesRate;
    NumberPicker numberPicker1,
            numberPicker2,
            numberPicker3,
            numberPicker4;
    Button close;
    Button ok;
    View.OnClickListener onClickListenerOKButton;


    public DialogMilesRate(Context context) {
        super(context);

    }

    public View.OnClickListener getOnClickListenerOKButton() {
        return onClickListenerOKButton;
    }

    public void setOnClickListenerOKButton(View.OnClickListener onClickListenerOKButton) {
        this.onClickListenerOKButton = onClickListenerOKButton;
    }

    public Double getMilesRate() {
        return milesRate;
    }

    public void setMilesRate(Double milesRate) {
        this.milesRate = milesRate;
    }

    public Double getSpinnerData() {
        try{
            // Digits 0,2,4,5 build "02.45", parsed as 2.45; before onCreate the null pickers
            // throw, which is caught and gives null.
            milesRate = Double.parseDouble("" + numberPicker1.getValue() + numberPicker2.getValue() + "." + numberPicker3.getValue() + numberPicker4.getValue());
            return milesRate;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bid_transactions_miles_rate);
        setTitle("Enter Rate Per Mile");

        close = (Button) findViewById(R.id.btnCancel);
        ok = (Button) findViewById(R.id.btnOk);

        numberPicker1 = (NumberPicker) findViewById(R.id.numberPicker1);
        numberPicker2 = (NumberPicker) findViewById(R.id.numberPicker2);
        numberPicker3 = (NumberPicker) findViewById(R.id.numberPicker3);
        numberPicker4 = (NumberPicker) findViewById(R.id.numberPicker4);

        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(9);
        numberPicker1.setValue(0);
        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(9);
        numberPicker2.setValue(0);
        numberPicker3.setMinValue(0);
        numberPicker3.setMaxValue(9);
        // The first decimal digit starts at 8, so an untouched dialog reads 0.8.
        numberPicker3.setValue(8);
        numberPicker4.setMinValue(0);
        numberPicker4.setMaxValue(9);
        numberPicker4.setValue(0);
    }


}
