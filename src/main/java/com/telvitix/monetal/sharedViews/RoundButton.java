/*
 * Wraps one Button that shows a device's name and flips that device's visible flag on each click.
 * Each click also recolors the text and notifies the static sync listener so dependent lists can
 * refresh.
 */
package com.telvitix.monetal.sharedViews;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvitix.monetal.Device;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Sync;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;

public class RoundButton extends LinearLayout {
    Button button;
    Device device;

    public RoundButton(Context context, Device device) {
        super(context);
        this.device=device;
        init();
    }

    void init(){
        inflate(getContext(), R.layout.view_round_button, this);
        button=findViewById(R.id.button);
        button.setText(device.name);
        // Runs before any click, so the starting color already matches the device's current
        // visibility.
        checkTextColor();
        button.setOnClickListener((view)->{
            device.visible=!device.visible;
            checkTextColor();
            Singleton ms=Singleton.getInstance(view.getContext());
            // The listener is static and may be unset; the flag still flips even when no one is
            // notified.
            if(Sync.incomesAndPaymentsListener!=null)
                Sync.incomesAndPaymentsListener.deviceVisibilityChanged();
        });
    }

    /**
     * Primary text color marks a visible device and secondary marks a hidden one.
     */
    private void checkTextColor(){
        if(device.visible)
            button.setTextColor(MyStyle.getColor(getContext(), R.attr.colorTextPrimary));
        else
            button.setTextColor(MyStyle.getColor(getContext(), R.attr.colorTextSecondary));
    }


}
