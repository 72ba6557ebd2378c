/*
 * Shows one month's income, payment and net totals. When sync is enabled it also shows a strip of
 * tag-style buttons, one per synced device, which toggle whether that device's records are shown.
 * setSums fills the texts and rebuilds the device strip on every call. Clicking a device button
 * flips its visible flag and notifies the static sync listener. devicePanelHeight and getTopBorder
 * report how much vertical space the strip takes.
 */
package com.telvitix.monetal.sharedViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitix.monetal.DateTime;
import com.telvitix.monetal.Device;
import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Sync;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;

public class ViewMonth extends LinearLayout{
    TextView textViewMonth;
    TextView incomeSum, totalSum, paymentSum;
    LinearLayout llDevices;

    public static int devicePanelHeight(){
        // Returns 52 dp converted to pixels when sync is on and 0 otherwise, so callers can
        // reserve room for the device strip.
        return Singleton.data.settings.sync.isEnabled() ? GV.toDIP(52) : 0;
    }

    public ViewMonth(Context context) {
        super(context);
        init();
    }

    public ViewMonth(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewMonth(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this to inflate the layout into this view, so the fields are set
     * however the view is created.
     */
    private void init(){
        inflate(getContext(), R.layout.view_month_panel, this);
        textViewMonth=findViewById(R.id.textViewMonth);
        incomeSum=findViewById(R.id.incomeSum);
        totalSum=findViewById(R.id.totalSum);
        paymentSum=findViewById(R.id.paymentSum);
        paymentSum.setTextColor(MyStyle.getColor(getContext(), R.attr.colorTextPrimary));
        incomeSum.setTextColor(MyStyle.getColor(getContext(), R.attr.colorTextPrimary));
        totalSum.setTextColor(MyStyle.getColor(getContext(), R.attr.colorTextPrimary));
        textViewMonth.setTextColor(MyStyle.getColor(getContext(), R.attr.colorTextPrimary));
        // The texts stay empty until setSums supplies data.
        incomeSum.setText("");

        paymentSum.setText("");

        totalSum.setText("");

        textViewMonth.setText("");
        llDevices=findViewById(R.id.llDevices);
    }

    public final int getTopBorder() {
        // An empty device strip adds no height, so the border is the view's own top.
        if(llDevices.getChildCount()==0)
            return getTop();
        return getTop()+llDevices.getHeight();
    }

    public void setSums(long _incomeSum, long _paymentSum, DateTime month){
        incomeSum.setText("+"+GV.intToMoney(_incomeSum));
        paymentSum.setText("−"+GV.intToMoney(_paymentSum));
        // For income 500 and payments 200, the total 300 gets a plus sign; a zero or negative
        // total gets no sign added here.
        long _total=_incomeSum-_paymentSum;
        if(_total>0)
            totalSum.setText("+"+ GV.intToMoney(_incomeSum-_paymentSum));
        else
            totalSum.setText(GV.intToMoney(_incomeSum-_paymentSum));
        textViewMonth.setText(month.getName(getContext()));
        Context context=incomeSum.getContext();
        Singleton ms= Singleton.getInstance(context);
        Sync sync= Singleton.data.settings.sync;
        // The sums are written above this check, so they still show when sync is off and the strip
        // is hidden.
        if(!sync.isEnabled()){
            llDevices.setVisibility(GONE);
            return;
        }
        else{
            llDevices.setVisibility(VISIBLE);
            // Clearing first keeps repeated calls from stacking duplicate device buttons.
            llDevices.removeAllViews();
        }

        // This device is listed only if it has a name, and it comes before the other devices.
        if(!sync.myDevice.name.isEmpty() && sync.isEnabled()){
            ViewTagButton button;
            Tag deviceAsTag=new Tag(sync.myDevice);
            button=new ViewTagButton(context, deviceAsTag);
            button.setTag(deviceAsTag);
            button.setTransparent(!sync.myDevice.visible);
            button.setOnClickListener((view)->{
                // This toggles the Device object held in the sync settings, so every reader of
                // those settings sees the change.
                sync.myDevice.visible=!sync.myDevice.visible;
                button.invalidate();
                if(Sync.incomesAndPaymentsListener!=null)
                    Sync.incomesAndPaymentsListener.deviceVisibilityChanged();
            });
            llDevices.addView(button);
        }
        for(int i=0; i<sync.otherDevices.size(); i++){

            Tag deviceAsTag;
            ViewTagButton button;
            Device device=sync.otherDevices.get(i);
            deviceAsTag=new Tag(device);
            button=new ViewTagButton(context, deviceAsTag);
            button.setTag(deviceAsTag);
            button.setTransparent(!device.visible);
            button.setOnClickListener((view)->{
                device.visible=!device.visible;
                if(Sync.incomesAndPaymentsListener!=null)
                    Sync.incomesAndPaymentsListener.deviceVisibilityChanged();
            });
            llDevices.addView(button);
        }

    }


}
